/*
 * Global settings shared through static fields: a version label, a file save directory, a playback
 * buffer size, timeouts, logging and debug switches, and a map from analysis method names to
 * numeric ids.
 */
package com.renveZa.config;

import java.util.HashMap;

public class Config {
	public static String version="V0.0.91b";
	public static String fileSaveDirPath=null;
	public static int	trackPlayBufferSize=80000;
	
	private static boolean isUseAdapterList=true;
	public static final int parseAudioDataTimeOut=4000;
	public static final int readWavTimeOut=3000;
	public static boolean isNeedWriteAudioDataToCsvFile=true;
	public static boolean isNeedWriteParseLogToFile=false;
	public static boolean isNeedWritePCMFile=false;
	 public static boolean DEBUG_1=true;
	 public static boolean DEBUG_2=true;

	 /**
	  * Creates the single instance lazily on the first call, without locking; setUseAdapterList is
	  * an instance method, so callers reach it through this.
	  */
	 public static Config getIntance(){
		 if(config==null){
			 config=new Config();
		 }
		 return config;
		 
	 }
	 public static boolean isUseAdapterList(){
		 return isUseAdapterList;
	 }
	private static Config config=null;
	
	public static HashMap<String,Integer> analysisMethodMap=new HashMap<String,Integer>(){
		{
			put("方波解析",1);
			put("正弦波解析",2);
		}
	};
	public static  StringBuilder writeBin=null;
	public void setUseAdapterList(boolean isUseAdapterList) {
		Config.isUseAdapterList = isUseAdapterList;
	}

}
