package com.lk.td.pay.golbal;

/**
 * 经MyHttpClient上送的接口名（拼在文件服务地址之后）
 */
public class Urls {
	/** 上传天使图片 */
	public static String UPLOADANGEL = "UPLOADANGEL.json";
	/** 查询已上传的天使图片 */
	public static String GETANGELPHOTO = "GETANGELPHOTO.json";
	/** 白名单卡查询，与kb0002同一个接口 */
	public static String ISWHITECARD = JsonFileNames.kb0002Json;
}
