/*
 * Holds the integer status codes returned by the audio controller as bytes through Utils.IntToHex,
 * with zero meaning success. The 7663–7679 run plus 8680 and 7580 cover software and audio errors.
 * The 10100 block covers controller and swipe failures, and the 20000–21200 values cover audio
 * setup, keys, card data, interrupt and timeout. AudioController adds Hbyte, 0x1E00 = 7680, to raw
 * device and volume codes, so a raw 4 comes back as 7684.
 */
package com.zenmeza.xswipe.dfh.controller;

/**
 * 错误码
 */
public class ErrorCode {
	/** 成功 */
	public static final int SUCCESS = 0;

    //----------------软件错误码--------------------//
    public static final int Hbyte = 0x1E00;// 7680
    public static final int VOID_PACKAGE = 8680;//垃圾报文 8680
    public static final int NO_INPUT = 7663;//没有输入数据
    public static final int PROTOCAL_ERR = 7664;                    //通信中接收到错误报文
    public static final int INTERRPUTED = 7665;                    //程序中断
    public static final int MUST_NOT_CMD_NORMAL_REQUEST = 7666;//不能在正常请求中输入该命令
    public static final int DEVICE_RECV_ERR = 7667; //适配后，连续三次接受包均收到错误数据
    public static final int CHECK_FAILED=7668;//磁盘适配检测失败
    public static final int CANNOT_PLAY_TRACK=7669;//无法播放track
    public static final int WRITE_EXCEPTION = 7670;//写入数据异常
    public static final int INPUT_ERROR = 7671;//输入参数错误
    public static final int AUDIO_TRACK_NOT_INIT=7672;//播放器:AudioTrack未完成初始化
    public static final int AUDIO_RECORD_IS_STOP = 7673;//录音对象处于停止或暂停工作的状态，需重新开启
    public static final int PARSE_TIMEOUT = 7674;//解析超时
    public static final int AUDIO_RECORD_NOT_INIT = 7675;//录音对象未完成初始化
    public static final int READ_WAV_TIMEOUT = 7676;//读取wav超时
    public static final int CAPTRUE_HEAD_FAILED= 7677;//捕捉文件头失败的错误
    public static final int DATA_LOST = 7678;//数据丢帧
    public static final int DATA_INCOMPLETE = 7679;//数据不全
    /**
     * 7580 sits below the 7663–7679 run; getCSwiper returns it when no volume modifier exists.
     */
    public static final int AUDIO_VOLUME_LIMITED=7580;//系统音量调整受限


    /**
     * Returned by getCSwiper when an exchange is already running, and passed on unshifted when the
     * device reports busy.
     */
    public static final int SYSTEM_BUSY = 10100;//系统繁忙 10100
    public static final int GET_DEVICE_INFO_FAIL = 10101;//获取磁头版本信息失败
    /**
     * Set by SendThread when all three attempts get replies that fail the CRC check.
     */
    public static final int CRC_ERROR = 10102;//CRC错误：请重新刷卡
    public static final int COMMAND_NOT_IMPLEMENTED = 10103;//命令未实现
    public static final int SECRET_KEY_IS = 10104;//秘钥错误
    public static final int PARAMETER_IS_ERROR = 10105;
    public static final int SECRET_KEY_NO = 10106;//未获取秘钥
    public static final int ENCRYPT_FAIL = 10107;//加密操作失败
    public static final int NOT_SWIPE_CARD = 10108;
    public static final int SWIPE_CARD_FAIL = 10109;//请刷卡
    /**
     * Returned when the jack is unplugged or the device fails to open.
     */
    public static final int NOT_OPEN_DEVICE = 10110;//未打开设备
    public static final int UNKNOW_ERROR = 10111; //未知异常
    public static final int DEVICE_IS_OPEN = 10112; //设备已经打开
    public static final int NOT_SWIPER_LISTENER = 10113; //未设置监听
    public static final int INPUT_PARAMS = 10114;//输入的参数错误
    public static final int RECV_DATA_NOT_ENOUGH = 10115; //收到的数据长度不足
    /**
     * Used for a reply with null data and when no result exists after a finished exchange.
     */
    public static final int RECV_DATA_ERROR = 10116; //接收的数据包异常
    /**
     * Replaces the flag when SendThread throws, for example on a reply shorter than two bytes.
     */
    public static final int ERR_DEVICE_UNKOWN = 10117;// "设备未知异常",
    /**
     * This and Common_TIMEOUT are what beginCSwiper reports for a cancelled exchange and for a
     * wait that ran out.
     */
    public static final int Common_Interrupt = 21100; //被中断
    public static final int Common_TIMEOUT = 21200; //超时
    public static final int AudioManager_NULL = 20000; //AudioManager为空
    public static final int Device_encrypt_NULL = 20800; //秘钥为空
    public static final int brand_NULL = 20300; //音频设备语句库中无此品牌
    public static final int Device_Card_NULL = 21000;//卡信息为空
    public static final int powerDevice_ERROR = 20700;//音频设备供电电源设置错误
    public static final int Device_encrypt_1 = 20900;//秘钥错误

    public static final int brand_nothing = 20400;//该终端不在适配列表中，请手动设置速率。

}
