/*
 * Result carrying up to four separate byte arrays, each null until a caller assigns it.
 */
package com.mf.mpos.pub.result;

public class ByteArrayResult extends BaseResult {
    public byte[] firstBlock;
    public byte[] secondBlock;
    public byte[] thirdBlock;
    public byte[] fourthBlock;
}
