/*
 * Abstract checked exception carrying a numeric code: the int constructor looks the code up
 * through ExceptionCodeParser for its message, while the String constructor leaves the code at 0.
 */
package com.pax.commonlib.exception;

public abstract class CommonException extends Exception {

    private static final long serialVersionUID = 1L;

    private int exceptionCode = 0;

    public CommonException(int code) {
        super(buildMessage(code));
        exceptionCode = code;
    }

    public CommonException(String message) {
        super(message);
    }

    private static String buildMessage(int code) {
        String msg = ExceptionCodeParser.getInstance().code2String(code);
        // For code -131073 the suffix is (-0x20001).
        msg += String.format("(-0x%x)", (-code));
        return msg;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    @Override
    public void printStackTrace() {
        System.err.println("Exception Code : " + exceptionCode);
        super.printStackTrace();
    }
}
