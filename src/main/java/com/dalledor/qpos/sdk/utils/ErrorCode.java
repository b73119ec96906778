/*
 * Defines the SDK's integer status codes as public static constants, with no methods or state, so
 * callers compare a received or returned code against these values. Zero means success, the
 * byte-range codes run from 1 to 0xFF, and the connection-side codes are negative, from -1 to -8.
 * Several names share a value (10, 0x8D, 140), so a number cannot always be mapped back to a
 * single name.
 */
package com.dalledor.qpos.sdk.utils;

/**
 * Holds constants only and is never instantiated for its values; each field is a compile-time
 * constant, so its value is copied into the code that uses it.
 */
public class ErrorCode {

    /**
     * Zero is the only success value; every other constant here is nonzero.
     */
    public static final int SUCCESS = 0;

    public static final int AUTH_FAILURE = 2;

    public static final int COMMAND_EXECUTE_TIMEOUT = 1;

    public static final int ELECTRICITY_FAILURE = 3;

    public static final int OPERATION_FAILURE = 4;

    /**
     * 0x0F is 15, which falls between the decimal codes 4 and 10 above it.
     */
    public static final int EXCEPTION = 0x0F;
    //刷卡界面，点“Back”返回时，返回该错误码
    public static final int USER_EXIT = 10;

    /**
     * USER_EXIT, ERROR_ESC_KEY and ERROR_ESC_APP all equal 10, so a switch can use only one of
     * them as a case label; a second one is a duplicate-label compile error.
     */
    public static final int ERROR_ESC_KEY = 10;

    public static final int ERROR_ESC_APP = 10; //添加应用，"取消"或“超时”，均认为取消。

    public static final int ENCRYPTION_FAILURE = 0x0C;

    public static final int MAC_FAILURE = 0x0B;

    public static final int LETTER_ATTESTATION = 0x0D;

    public static final int SELF_DESTRUCTION = 0x0E;

    public static final int WORK_DEFICIENCY_ERROR = 0x12;

    public static final int CONFIG_PUBLIC_KEY_DEFICIENCY_ERROR = 0x11;

    public static final int MANAGE_DEFICIENCY_ERROR = 0x10;

    public static final int KEY_DEFICIENCY_ERROR = 0x13;

    public static final int NO_ACTIVATION_DEFICIENCY_ERROR = 0x14;

    public static final int SLEEP_10_DEFICIENCY_ERROR = 0x15;

    public static final int TERMINAL_DEFICIENCY_ERROR = 0x16;

    public static final int PSAMID_DEFICIENCY_ERROR = 0x17;

    public static final int BANKID_DEFICIENCY_ERROR = 0x18;

    public static final int MISMATCH_COMMAND = 0x20;

    public static final int MISMATCH_SUB_COMMAND = 0x21;

    public static final int BATTERY_VOLTAGE_ERROR = 0x50;

    public static final int SWIPE_JS2_CARD = 0x80;

    /**
     * A byte holding 0xFF reads as -1 in Java, so it must be masked with & 0xff before comparison;
     * for example, (byte)0xFF == CHECKSUM_ERROR is false, but ((byte)0xFF & 0xff) ==
     * CHECKSUM_ERROR is true.
     */
    public static final int CHECKSUM_ERROR = 0xFF;

    public static final int TERMINAL_ID_ERROR = 0xFD;

    public static final int DATA_CONTENT_WRONG = 0xFC;

    public static final int DATA_LENGTH_ERROR = 0xF7;

    public static final int NOT_DISTINGUISH_COMMAND = 0xf1;

    /**
     * The uppercase 0X prefix is valid Java hex, so this is 243.
     */
    public static final int VERSION_NOT_COMMAND = 0Xf3;

    public static final int NOT_DISTINGUISH_SUB_COMMAND = 0xf2;

    public static final int NOT_DISTINGUISH_HEADER = 0xf0;

    public static final int RANDOM_LENGTH_ERROR = 0xf4;

    public static final int NOT_SUPPORT_COMPONENTS = 0xf5;

    public static final int NOT_SUPPORT_MODE = 0xf6;

    public static final int RETRANSMISSION_DATA_INVALID = 0xE0;

    /**
     * The negative codes, -1 through -8, lie outside 0..255, so they can never equal any of the
     * byte-sized codes.
     */
    public static final int PARAMS_LENGTH_ERROR = -7;

    //蓝牙无法连接
    public static final int CREATE_SOCKET_FAILED = -1;

    //蓝牙已经断开
    public static final int BLUETOOTH_DISCONNECT = -3;

    //蓝牙底层连接失败
    public static final int CONNECT_FAILED = -2;

    //传输数据占用问题
    public static final int TRANSFER_DATA_BUSY = -4;

    //解析数据失败
    public static final int PARSE_DATA_ERROR = -6;
    public static final int BLUETOOTH_NOT_SUPPORT = -5;

    //未知交易类型;
    public static final int UNKNOWN_TRADE_TYPE = -8;

    /**--------------------------------------------------------usb-----------------------**/
    /**
     * 函数入参错误
     */
    public static final int ERROR_FORMAL_PARAMETER  = 112;

    /* 更新工作密钥
    */
    public static final int ERROR_UPDATE_TCK  = 115;


    /* 读取工作密钥示值*/
    public static final int ERROR_READ_TCK = 117;

    public static final int ERROR_CREATE_KEY_FILE = 116;

    public static final int ERROR_SELECT_KEY_FILE = 114;


    /*解密工作密钥出错*/
    public static final int ERROR_DECRYPT_TCK = 113;


    public static final int ERROR_UPDATE_TRACK_KEY = 121;

    public static final int ERROR_CHECK_TRACK_KEY = 120;

    public static final int ERROR_DECRYPT_TRACK_KEY = 118;

    public static final int ERROR_TRACK_ENCRYPT_BY_TRACK_KEY = 119;

    /**
     * 0x90 is 144; the related 0x91 and 0x92 below are 145 and 146.
     */
    public static final int ERROR_55_ENCRYPT_BY_TRACK_KEY = 0x90;

    public static final int ERROR_UPDATE_PIN_KEY = 0x7d;

    public static final int ERROR_CHECK_PIN_KEY = 0x7c;


    /**
     * Written in hex, 0x7a, 0x7c and 0x7d are 122, 124 and 125; together with the decimal values
     * around them, this block fills every number from 112 to 129.
     */
    public static final int ERROR_DECRYPT_PIN_KEY = 0x7a;

    public static final int ERROR_ENCRYPT_BY_PIN_KEY = 123;


    public static final int ERROR_UPDATE_MAC_KEY = 129;

    public static final int ERROR_CHECK_MAC_KEY = 128;

    public static final int ERROR_DECRYPT_MAC_KEY = 126;

    public static final int ERROR_ENCRYPT_BY_MAC_KEY = 127;

    public static final int ERROR_ENCRYPT_BY_PACK_KEY = 0x92;

    public static final int ERROR_SYS_TIME = 0x91;


    /**
     * 0x82, 0x83 and 0x84 are 130, 131 and 132, just below the decimal IC and PIN codes from 135
     * upward.
     */
    public static final int ERROR_CHALLENGE_LENGTH = 0x82;
    public static final int ERROR_AMOUNT_LENGTH = 0x83;
    public static final int ERROR_EXTRA_LENGTH = 0x84;

    /**
     * 0x8D (141) is also the value of ANALYSIS_LETTER_ERROR, so the two cannot be told apart by
     * value.
     */
    public static final int ERROR_AMOUNT_COMPRESSION = 0x8D;
    public static final int ERROR_AMOUNT_TRANSFORM_SHOW= 0x8E;
    public static final int ERROR_GET_CHALLENGE= 0x8F;

    /**
     * 设备标准格式错误
     */
    public static final int ANALYSIS_LETTER_ERROR   = 0x8D;

    //刷IC卡
    public static final int PLUG_IC_CARD   = 140;
    //复位刷IC卡失败
    public static final int ERROR_RESET_ICCARD   = 140;
    //未检测到IC卡
    public static final int ERROR_NO_ICCARD   = 139;

    //pin的长度有问题
    public static final int ERROR_PIN_LENGTH   =  138;

    //获取pin失败
    public static final int ERROR_GET_PIN   =  137;

    //选择支付方式错误或者不支持
    public static final int ERROR_PAY_METHOD   =  136;

    /**
     * 135 is separate from COMMAND_EXECUTE_TIMEOUT (1), so a check against one of them does not
     * match the other.
     */
    public static final int ERROR_TIMEOUT   =  135;

    //IC卡没有插好或者设备对ic卡的检测不准确，可以再次尝试上电；如果上电时ic没有插好，请拔出ic排查问题
    //如果没有使用到ic卡功能时，就不会报这个错误
    public static final int ERROR_POWER_ON_IC_NOT_PLUGIN   =  148;

}
