/*
 * Static lookup from the card reader SDK's integer error codes to user-facing Chinese hint text.
 * The table is filled once when the class is first loaded and is read by code lookup.
 */
package com.lk.td.pay.golbal;

import com.zenmeza.xswipe.dfh.controller.ErrorCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 音频刷卡器错误码对应的提示（文字取自ErrorCode的注释）
 */
public class ErrorHint {
	/**
	 * get returns null for a code not listed here, so callers need their own fallback text.
	 * Different codes can share one text; for example, SECRET_KEY_IS and Device_encrypt_1 both map
	 * to the same key-error hint. If two ErrorCode constants held the same integer, the later put
	 * would replace the earlier text.
	 */
	public static Map<Integer, String> errorMap = new HashMap<Integer, String>();

	static {
		errorMap.put(ErrorCode.SUCCESS, "成功");
		errorMap.put(ErrorCode.VOID_PACKAGE, "垃圾报文");
		errorMap.put(ErrorCode.NO_INPUT, "没有输入数据");
		errorMap.put(ErrorCode.PROTOCAL_ERR, "通信中接收到错误报文");
		errorMap.put(ErrorCode.INTERRPUTED, "程序中断");
		errorMap.put(ErrorCode.MUST_NOT_CMD_NORMAL_REQUEST, "不能在正常请求中输入该命令");
		errorMap.put(ErrorCode.DEVICE_RECV_ERR, "适配后，连续三次接受包均收到错误数据");
		errorMap.put(ErrorCode.CHECK_FAILED, "磁盘适配检测失败");
		errorMap.put(ErrorCode.CANNOT_PLAY_TRACK, "无法播放track");
		errorMap.put(ErrorCode.WRITE_EXCEPTION, "写入数据异常");
		errorMap.put(ErrorCode.INPUT_ERROR, "输入参数错误");
		errorMap.put(ErrorCode.AUDIO_TRACK_NOT_INIT, "播放器:AudioTrack未完成初始化");
		errorMap.put(ErrorCode.AUDIO_RECORD_IS_STOP, "录音对象处于停止或暂停工作的状态，需重新开启");
		errorMap.put(ErrorCode.PARSE_TIMEOUT, "解析超时");
		errorMap.put(ErrorCode.AUDIO_RECORD_NOT_INIT, "录音对象未完成初始化");
		errorMap.put(ErrorCode.READ_WAV_TIMEOUT, "读取wav超时");
		errorMap.put(ErrorCode.CAPTRUE_HEAD_FAILED, "捕捉文件头失败的错误");
		errorMap.put(ErrorCode.DATA_LOST, "数据丢帧");
		errorMap.put(ErrorCode.DATA_INCOMPLETE, "数据不全");
		errorMap.put(ErrorCode.AUDIO_VOLUME_LIMITED, "系统音量调整受限");
		errorMap.put(ErrorCode.SYSTEM_BUSY, "系统繁忙");
		errorMap.put(ErrorCode.GET_DEVICE_INFO_FAIL, "获取磁头版本信息失败");
		errorMap.put(ErrorCode.CRC_ERROR, "CRC错误：请重新刷卡");
		errorMap.put(ErrorCode.COMMAND_NOT_IMPLEMENTED, "命令未实现");
		errorMap.put(ErrorCode.SECRET_KEY_IS, "秘钥错误");
		errorMap.put(ErrorCode.SECRET_KEY_NO, "未获取秘钥");
		errorMap.put(ErrorCode.ENCRYPT_FAIL, "加密操作失败");
		errorMap.put(ErrorCode.SWIPE_CARD_FAIL, "请刷卡");
		errorMap.put(ErrorCode.NOT_OPEN_DEVICE, "未打开设备");
		errorMap.put(ErrorCode.UNKNOW_ERROR, "未知异常");
		errorMap.put(ErrorCode.DEVICE_IS_OPEN, "设备已经打开");
		errorMap.put(ErrorCode.NOT_SWIPER_LISTENER, "未设置监听");
		errorMap.put(ErrorCode.INPUT_PARAMS, "输入的参数错误");
		errorMap.put(ErrorCode.RECV_DATA_NOT_ENOUGH, "收到的数据长度不足");
		errorMap.put(ErrorCode.RECV_DATA_ERROR, "接收的数据包异常");
		errorMap.put(ErrorCode.ERR_DEVICE_UNKOWN, "设备未知异常");
		errorMap.put(ErrorCode.Common_Interrupt, "被中断");
		errorMap.put(ErrorCode.Common_TIMEOUT, "超时");
		errorMap.put(ErrorCode.AudioManager_NULL, "AudioManager为空");
		errorMap.put(ErrorCode.Device_encrypt_NULL, "秘钥为空");
		errorMap.put(ErrorCode.brand_NULL, "音频设备语句库中无此品牌");
		errorMap.put(ErrorCode.Device_Card_NULL, "卡信息为空");
		errorMap.put(ErrorCode.powerDevice_ERROR, "音频设备供电电源设置错误");
		errorMap.put(ErrorCode.Device_encrypt_1, "秘钥错误");
		errorMap.put(ErrorCode.brand_nothing, "该终端不在适配列表中，请手动设置速率。");
	}
}
