/*
 * Captures 16-bit mono PCM on one background thread, from the microphone or from a file when
 * fileNameInput is set, and passes each chunk to the native decoder, which queues decoded bytes in
 * recordedData2. recordState carries the handshake: startRecord waits for idle (0), launches
 * RecordThread and waits for running (1); stopRecord clears isRecording, waits for finished (2),
 * then resets to idle. savePCM keeps chunks for a file written at stop, and decodeByByte also
 * queues raw chunks.
 */
package com.mf.mpos.audio;

import android.media.AudioRecord;
import android.util.Log;

import com.mf.audio.decode.NativeAudioDecode;
import com.mf.mpos.util.ByteUtils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioRecordManager {
	
	
	 public static String fileSuffix;
		
	 private static int sampleRate=44100;
	 private static int channelConfig=16;
	 private static int audioFormat=2;
	 /**
	  * Written by the caller thread and polled by RecordThread on each loop.
	  */
	 private static volatile boolean isRecording=false;

	 /**
	  * Filled by RecordThread while recording; saveRecording reads it only after stopRecord has
	  * seen state 2.
	  */
	 private static  ArrayList<short[]> recordedData = new ArrayList<short[]>();

	 public static ConcurrentLinkedQueue<Byte> recordedData2=new ConcurrentLinkedQueue<Byte>();	
	 /**
	  * Raw chunks; the thread empties the whole queue once it holds over 100 chunks, which bounds
	  * memory.
	  */
	 public static ConcurrentLinkedQueue<short[]> recordedData3=new ConcurrentLinkedQueue<short[]>();

	 private static boolean recordData2Enabled=false;
	 private static boolean recordData3Enabled=false;
	 
	 // 0: idle, 1: running, 2: finished
	 private  static volatile int recordState=0;
	 private static RecordThread recordThread;

	 public static int totalSamples=0;
	 public static int bufferCount=0;
	 public static int errorCount=0;
	 public static int frameCount=0;

	 public static int overflowCount = 0;
	 
	 public static String fileNamePrefix = "";
	 /**
	  * Passed to the native decoder at init, and placed in the top two bits of each outgoing
	  * frame's second byte by HeadsetAudioPlayer.
	  */
	 private static int bpsBase=1;
	 /**
	  * Element 0 holds a 1-based decode mode, which getDecodeMode converts. File playback writes 3
	  * into it, which also changes any array handed in through setDecodeModeRef.
	  */
	 private static int[] decodeModeRef=new int[]{1, 0};
	 
	 
	
	
		public static boolean decodeReady=false;

	static String fileNameInput=null;

	public static int audioSource=1;

	static public void  initDecodeMode()
	{
		Log.w("mf.audio.record","decode_mode_init "+getDecodeMode()+" "+bpsBase);
		NativeAudioDecode.decode_mode_init(getDecodeMode(),bpsBase);		
	}

	public static int getBpsBase() {
		return bpsBase;
	}


	/**
	 * The native call writes decoded bytes into bytes and their count into bytesLenRes[0]. A
	 * return of 1 marks the decoder ready.
	 */
	public static int decodeChunk(	short[] sample_buffer,
									int sample_count,
									byte[] bytes,
									int[] bytesLenRes) {
		return NativeAudioDecode.decode_mode_proc(getDecodeMode(),
			sample_buffer, //  sample_buffer
			sample_count,  //  sample_count
			bytes,         //  bytes
			bytesLenRes)   //  bytesLenRes
		;
	}

	public static void setBpsBase(int bpsBase) {
		AudioRecordManager.bpsBase = bpsBase;
		Log.w("mf.audio.record","setBpsBase "+bpsBase);
	}

	/**
	 * Waits up to 100 × 100 ms for an earlier session to reach idle and proceeds anyway on
	 * timeout. It then starts a new thread and waits up to another 10 s for running. It returns
	 * even if the thread fails and goes straight to state 2.
	 */
	static public void startRecord(boolean savePCM,boolean decodeByByte) 
	{
		Log.i("mf.audio.record", "startRecord ");		
		
		int waitRecordCount=100;
		while ((recordState)!=0&&waitRecordCount>0)
		{			
			ByteUtils.sleep(100L);
			Log.e("mf.audio.record", "startRecord wait status " + recordState);
			waitRecordCount--;
		}
		
		recordData2Enabled=decodeByByte;
		recordData3Enabled=savePCM;
		isRecording=true;
		decodeReady=false;		
		recordedData.clear();		
		 resetState();
		 flushBuffers();
		 byte[] libver=new byte[64];
		 NativeAudioDecode.lib_ver(libver);		 
		 Log.w("mf.audio.record", "lib ver:"+AudioFileUtils.bytesToUtf8String(libver));
			 
		recordState=0;
		recordThread=new RecordThread();
        	recordThread.start();
        	int waitStartCount=100;
        	while ((recordState)!=1&&waitStartCount>0)
			{
        		ByteUtils.sleep(100L);
					Log.i("mf.audio.record", "startRecord wait status2 " + recordState);
				waitStartCount--;
			}
	}
	
	public static void setDecodeModeRef(int[] decodeModeRef) {
		AudioRecordManager.decodeModeRef = decodeModeRef;
	}


	public static void onPcmChunk(short[] data)
	{
		decodeAndQueue(data);
	}


	public static void resetState()
	{  
	}


	/**
	 * Decoded output for one chunk must fit the 4096-byte buffer; each byte is boxed into
	 * recordedData2 in order.
	 */
	private static void decodeAndQueue(short[] data)
	{
		byte[] bytes=new byte[4096];
		int[] lenRes=new int[1];
		int ret_b=decodeChunk(data, data.length,bytes, lenRes);
		if (ret_b==1) decodeReady=true;
	
		if (lenRes[0] > 0 )
		{
			for(int i=0;i<lenRes[0];i++){ 
				recordedData2.add(bytes[i]);
			}
			Log.d("mf.audio.record", "recv data1:"+lenRes[0]);	
		}
		
	}

	public static void flushBuffers()
	{
	}

	/**
	 * Does nothing unless a session is active. Waits up to 100 × 300 ms for the thread to finish,
	 * saves the kept PCM if requested, then resets to idle so the next startRecord does not wait.
	 */
	public static void stopRecord()
	{
		if (isRecording)
		{
			isRecording=false;
			int waitStopCount=100;
			while (recordState!=2&&waitStopCount>0)
			{
				ByteUtils.sleep(300L);
				Log.i("mf.audio.record", "stopRecord wait status " + recordState);
				waitStopCount--;
			}
			if (recordData3Enabled)
			{
				saveRecording();
				recordedData.clear();
			}
			recordState=0;
		}
	}
	
	private static class RecordThread extends Thread 
	{  		 	
	
		@SuppressWarnings("deprecation")
		AudioRecord createAudioRecord() {
			AudioRecord audioRecord = new AudioRecord(	audioSource,
															sampleRate,
															channelConfig, 
															audioFormat,
															bufferSize);
			
			
			Log.i("mf.audio.record", "mAudioRecord.getState() " + audioRecord.getState());
				int trycount=10;
				while (audioRecord.getState()==0)
				{
					trycount--;
					if (trycount>0)
					{
						audioRecord.release();  
						ByteUtils.sleep(500L);
						Log.e("mf.audio.record", "new AudioRecord  trycount="+trycount);
						audioRecord=new AudioRecord(	audioSource,	
								sampleRate,                    
								channelConfig, 
								audioFormat,
								bufferSize);	
						
					}
					else
					{
						break;
					}
				} 		
			return audioRecord;
		}


		public  RecordThread() 
		{

		}

		/**
		 * getMinBufferSize returns bytes, but here the value counts shorts, so each read buffer
		 * holds twice that many bytes.
		 */
		int bufferSize=AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat)*10;

		@Override
		public void run() 
		{    
			FileInputStream fileInputStream=null;
			try {
				recordState=0;
				
				if (fileNameInput!=null)
				{
					decodeModeRef[0]=3;
					bpsBase=1;
				}
			
				initDecodeMode();

				short[] buffer = new short[bufferSize];    

				AudioRecord audioRecord=null;
				
				if (fileNameInput==null)
				{
					 try
		             {  
						
				            audioRecord =createAudioRecord();
				            
				            audioRecord.startRecording();
		             }
					 catch(Exception e)
					 {
		            	    e.printStackTrace();
		            	    if (audioRecord!=null) audioRecord.release();
		            	    throw e;
					 } 
			
				}
				else
				{			
					String fileInputPath=AudioFileUtils.buildFilePath("audio",fileNameInput);	
					fileInputStream = new FileInputStream(fileInputPath);  
				}
					
				
					
				// Set only after the source has opened, which lets startRecord's second wait end.
				recordState=1;
				while(true) 
				{  			
				
				
					if (!isRecording)
					{
						break;
					}
					int bufferReadResult=0;
					
					if (fileNameInput!=null)
					{   
				    byte[] buf=new byte[bufferSize*2]; 
				    int len=fileInputStream.read(buf, 0, buf.length); 
				    if(len==-1)   break;   
				    else   
				    {   
				    	bufferReadResult=len/2;
				    	for(int i=0;i<len;i+=2)
						{
							// Joins a little-endian byte pair into one sample: 0x34, 0x12 gives
							// 0x1234. The low byte is masked so its sign cannot spread into the
							// high bits.
							buffer[i/2]=(short)((buf[i+1]<<8)|(buf[i+0]&  0xff));							
						}
				    	
				    } 
					}
					else					
					{												
						bufferReadResult = audioRecord.read(buffer, 0, bufferSize);									
					}
					
					if (bufferReadResult>0)
					{
						{
							short[] newbuffer=new short[bufferReadResult];
							System.arraycopy(buffer, 0, newbuffer, 0, bufferReadResult);
							buffer=newbuffer;
						}

						totalSamples+=bufferReadResult;
							
						if (recordData3Enabled)
						{					
							recordedData.add(buffer);
						}
						
						if (recordData2Enabled)
						{					
							recordedData3.add(buffer);
							if (recordedData3.size()>100) recordedData3.clear();
						}
						onPcmChunk(buffer);	
						buffer=new short[bufferSize];
					}
					
				}
				if (fileNameInput==null)
				{
					try
					{
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
						{
							audioRecord.stop();  

							while (audioRecord.getRecordingState()!=AudioRecord.RECORDSTATE_STOPPED)    
							{						
								Log.w("mf.audio.record" , " wait ! AudioRecord.RECORDSTATE_STOPPED ");
								 ByteUtils.sleep(100L);
							}
						}
						else  
						{
							Log.w("mf.audio.record" , "stop mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
						}
							audioRecord.release(); 
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}					
				}
				else
				{
					fileInputStream.close();
				}
						
			
			}
            catch(Throwable   t)   
            { Log.e("mf.audio.record",t.toString());
              if (fileInputStream!=null)
              {
                  try { fileInputStream.close(); } catch (Exception e) { e.printStackTrace(); }
              }
            }        
			recordState=2;
			
		
	}
	}

	static int getDecodeMode()
	{
		return  decodeModeRef[0]-1;
	}

	
	/**
	 * Joins the kept chunks into little-endian bytes, so sample -2 (0xFFFE) becomes 0xFE, 0xFF,
	 * and writes them to audio/<timestamp>-<fileSuffix>.xnv. The size check logs if the list
	 * changed between counting and copying.
	 */
	private static void saveRecording()
	{
		int recordedDataCount=recordedData.size();
		int recordedDataSize=0;
		for(int idx=0;idx<recordedDataCount;idx++)
		{
			recordedDataSize+=recordedData.get(idx).length;
		}    
		byte[] data2 = new byte[recordedDataSize*2];

		if (recordedDataCount!=recordedData.size()) Log.w("mf.audio.record","save error");
		 int wpos=0;
		for(int idx=0;idx<recordedDataCount;idx++)
		{
			short[] data1=recordedData.get(idx);
			for(int i=0;i<data1.length;i++)
			{					
				data2[ (wpos+1)] = (byte)((data1[i] >> 8)  &   0xff);
				data2[ wpos] =(byte)( data1[i] & 0xff);
				wpos+=2;
			}	
		}

		String dir="audio";
		String date=AudioFileUtils.formatDate("yyyyMMddHHmmss");
		String path=AudioFileUtils.buildFilePath(dir,date+"-"+fileSuffix);
		
		AudioFileUtils.saveWaveFile(path, data2, sampleRate);

	}
	

	
}
