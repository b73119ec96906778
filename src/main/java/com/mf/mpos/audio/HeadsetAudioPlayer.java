/*
 * Sends bytes to a device as a square wave played through an AudioTrack on the headset output.
 * init must run first: it builds the wave shapes, the track and the staging buffer, and registers
 * the plug receiver that gates powerOnPlay. sendData frames each message with encodeMessage.
 * playBuffer turns every bit into one wave period in deviceBuffer, then writes the whole buffer to
 * the track at once. waveState carries the ending level from one bit into the next.
 */
package com.mf.mpos.audio;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.mf.mpos.util.ByteUtils;

public class HeadsetAudioPlayer {
	
	static Context context;

	public static HeadsetPlugReceiver headsetReceiver=null;
	private static int sampleRate;
	private static int minBufferSize;
	public static AudioTrack audioTrack;
	private static short[] bitZeroWave;
	private static short[] bitOneWave;
	private static short[] bitZeroWave2;
	private static short[] bitOneWave2;
	/**
	 * Holds 135000 samples, which is 13500 bits at 10 samples a bit. With the default 400 preamble
	 * and trailer bits and 9 bits per byte, one frame fits at most 1455 bytes, that is 1450 data
	 * bytes.
	 */
	private static short[] deviceBuffer;
	private static int deviceBufferIndex=0;
	private static int waveState;

	static boolean markerReached = false;

	public static boolean poweredOn=false;

	public static int preambleBits=300;
	public static int trailerBits=100;
	public static int volumePercent=100;

	
	/**
	 * At 0, data goes out as a single frame. Otherwise it is split into frames of at most
	 * chunkSize bytes, sent 100 ms apart.
	 */
	public static  int chunkSize=0;
	public static  int powerOnMode=0;
	
	static void  unregisterHeadsetReceiver()
	{
		if (headsetReceiver!=null)
		{
			try{
				context.unregisterReceiver(headsetReceiver);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		headsetReceiver=null;
	}
	
	static private void writeOnes(int cnt)
	{
		for(int i=0;i<cnt;i++)
			writeBit(1);
	}
	
	public static void init(Context ctx)
	{
		waveState=1;
		deviceBuffer=new short[135000];
		

		sampleRate = 44100;
		// 44100 / 4410 gives 10 samples per bit, so 4410 bits a second; the first five samples of
		// each shape form its first half.
		int bitWaveLength=sampleRate/4410;
		bitZeroWave = new short[bitWaveLength];
		bitOneWave = new short[bitWaveLength];
		bitZeroWave2 = new short[bitWaveLength];
		bitOneWave2 = new short[bitWaveLength];
		for (int i=0;i<bitWaveLength;i++){
			if(i<(bitWaveLength/2)){
				bitZeroWave[i] = Short.MIN_VALUE;
				bitZeroWave2[i] = Short.MIN_VALUE;
				bitOneWave[i] = Short.MAX_VALUE;
				bitOneWave2[i] = Short.MAX_VALUE;
			}else{
				bitZeroWave[i] = Short.MAX_VALUE;
				bitZeroWave2[i] = Short.MIN_VALUE;
				bitOneWave[i] = Short.MIN_VALUE;
				bitOneWave2[i] = Short.MAX_VALUE;
			}
		}
		// The constants are STREAM_MUSIC (3), CHANNEL_OUT_MONO (4), ENCODING_PCM_16BIT (2) and
		// MODE_STREAM (1).
		minBufferSize=AudioTrack.getMinBufferSize(sampleRate,
                4,
                2);
		if (audioTrack != null) {
			audioTrack.release();
		}
		audioTrack = new AudioTrack(3,
				sampleRate,
				4,
				2, minBufferSize,1);

		audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener(){

			@Override
			public void onMarkerReached(AudioTrack track) {
				markerReached=true;
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
				
			}
			
		});
		
		HeadsetAudioPlayer.context = ctx;

		if (HeadsetAudioPlayer.context != null) {
			if (context instanceof Activity) {
				((Activity)context).runOnUiThread(new  Runnable() {
					@Override
					public void run() {
						unregisterHeadsetReceiver();
						registerHeadsetReceiver();
					}
				});
			} else {
				unregisterHeadsetReceiver();
				registerHeadsetReceiver();
			}
		}
		
	}

	/**
	 * Sends the 8 bits least significant first, then an even-parity bit when parity is set, and
	 * returns the count of 1 bits. For example, 0x03 sends 1,1,0,0,0,0,0,0, then 0.
	 */
	private static int encodeByte(byte inbyte,boolean parity)
	{
		String data="";
		int count=0;
		for(int i=0;i<8;i++)
		{	                   	
			int b=(inbyte>>i)&1;
			writeBit(b);
			count+=b;
			data=String.valueOf(b)+data;
		}	                		
		if (parity)
		{
			if (count%2==0)
			{
				writeBit(0);
				data="0"+data;
			}
			else
			{
				writeBit(1);
				data="1"+data;					
			}
		}
		return count;

	}

	/**
	 * For example, 300 bytes with chunkSize 128 go out as frames of 128, 128 and 44 bytes, each
	 * with its own header and checksum.
	 */
	public static void sendData(byte[] data) {
		if (powerOnMode==1)
		{
			powerOnPlay();
		}
		
		if (chunkSize==0)
		{
			playBuffer(encodeMessage(data));
		}
		else
		{
			int len=0;
			while (data.length>len)
			{
				int l=data.length-len;
				if (l>chunkSize) l=chunkSize;
				byte[] newdata=new byte[l];
				System.arraycopy(data, len, newdata, 0, newdata.length);
				byte[] msgBuffer = encodeMessage(newdata);
				playBuffer(msgBuffer);
				len+=newdata.length;
				ByteUtils.sleep(100L);
			}
			
		}
		AudioRecordManager.decodeReady=false;
	}

	
	static void  registerHeadsetReceiver()
	{
		try
		{
		AudioManager audioManager= (AudioManager) context.getApplicationContext().getSystemService("audio");;
		 headsetReceiver=new HeadsetPlugReceiver(audioManager);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        context.registerReceiver(headsetReceiver, filter);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	static private void writeBit(int b) {
		if (b == 1){
			writeHighPulse();
		}	            		
		else if(b == 0) {
			writeLowPulse();
		}
				
	}

	/**
	 * Callers must keep deviceBufferIndex + len within the 135000-sample buffer, or the copy
	 * throws.
	 */
	static private int copyToDeviceBuffer(short[] src,int offset,int len)
	{
		for(int i=0;i<len;i++)
		{			
			deviceBuffer[deviceBufferIndex]=src[i];
			deviceBufferIndex++;
		}
		return len;
	
	}

	/**
	 * Always restarts at the start of the buffer. Preamble, bytes and trailer are all staged
	 * before play, and stop runs after the blocking write returns.
	 */
	private static void playBuffer(byte[] sendBuffer) {
		
		deviceBufferIndex=0;
		writeOnes(preambleBits);
		for (int i = 0; i < sendBuffer.length; i++) {	            		
			int count=0;
			if (i>0 && i<sendBuffer.length-1) {	   
				count=encodeByte(sendBuffer[i],true);
			}
			else {	            			
				count=encodeByte(sendBuffer[i],true);
			}
		}
		writeOnes(trailerBits);
		audioTrack.play();
		flushDeviceBuffer();
		audioTrack.stop();
	}

	public static boolean isPoweredOn(){
		return poweredOn;
	}
	
	/**
	 * The frame is 0xAA, then the bps base in the top two bits plus the length's high bits, the
	 * length's low byte, the data, an XOR of bytes 1 to len+2, and 0xFF. For example, data {0x01,
	 * 0x02} with bps base 1 gives AA 40 02 01 02 41 FF.
	 */
	private static  byte[] encodeMessage(byte[] data){
		int crc=0;
		int bps_code=(AudioRecordManager.getBpsBase()); 
		  
	
		int len=data.length;
		byte[] sendbuf=new byte[len+5];
		sendbuf[0]= (byte) 0xAA;
		sendbuf[1]=(byte)((bps_code<<6)+(len>>8));
		
		
		
		sendbuf[2]=(byte)(len);
		System.arraycopy(data, 0, sendbuf, 3, len);
		for(int i=1;i<sendbuf.length-2;i++){
        		crc ^= sendbuf[i];
        }
		
		sendbuf[len+3]=(byte)crc;
		
		sendbuf[len+4]=(byte)0xFF;
		
		return sendbuf;
	}

	public static void releaseReceiver() {
		if (context != null) {
			if (context instanceof Activity) {
				((Activity)context).runOnUiThread(new  Runnable() {
					@Override
					public void run() {
						unregisterHeadsetReceiver();
					}
				});
			} else {
				unregisterHeadsetReceiver();
			}
		}
	}


	/**
	 * The target is the stream maximum scaled by volumePercent when that is 11 to 100; for
	 * example, 80% of 15 gives 12. If setting it doesn't stick, three raise steps are tried.
	 */
	static void adjustVolume(){

		AudioManager audioManager= (AudioManager) context.getApplicationContext().getSystemService("audio");;
		int curVol = audioManager.getStreamVolume(3);
		int maxVol = audioManager.getStreamMaxVolume(3);
		if (volumePercent>10 && volumePercent<=100)
		{
			maxVol = maxVol * volumePercent / 100;
		}
//第三个参数标记是否弹出音量设置UI界面，0 不弹出, 1 弹出
		if (Math.abs(curVol-maxVol)>0){
			audioManager.setStreamVolume(3,maxVol , 0);
			Log.w("mf.audio.track" , "audioManager.setStreamVolume " + maxVol);
		}
		curVol = audioManager.getStreamVolume(3);
		if (Math.abs(curVol-maxVol)>0) {	
			audioManager.adjustStreamVolume(3,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			audioManager.adjustStreamVolume(3,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			audioManager.adjustStreamVolume(3,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			Log.w("mf.audio.track", "audioManager.adjustStreamVolume ");
		}
	}

	/**
	 * Returns false without playing unless the receiver reports plugged. Otherwise it plays 1000
	 * pairs of 0 and 1 bits, which is 2000 bits or 20000 samples.
	 */
	public static boolean powerOnPlay()
	{
		if (headsetReceiver==null||headsetReceiver.plugged==false)
		{
			poweredOn=false;
			return poweredOn;
		}
		adjustVolume();
		audioTrack.play();
		int i=0;
		
		while(i<1000)
		{
			  writeBit(0);
			  writeBit(1);			
			  i++;
		}
		flushDeviceBuffer();
		audioTrack.stop();
		Log.w("mf.audio.track" , "powerOnPlay "); 
		poweredOn=true;

		return poweredOn;
	}

	static private void  flushDeviceBuffer() 
	{
		int n=audioTrack.write(deviceBuffer, 0, deviceBufferIndex);
		Log.d("mf.audio.track" , "writeDev devBuffIndex="+deviceBufferIndex+" n="+n);
		deviceBufferIndex=0;
	}
	
	/**
	 * Every bit starts with a level change at its boundary. A 1 adds a second change mid-bit, so
	 * it ends at its starting level and waveState stays the same.
	 */
	static private void writeHighPulse() {
		if(waveState==0){//wave has ended with falling edge
			copyToDeviceBuffer(bitOneWave, 0, bitOneWave.length);
			waveState = 0; //wave ends with falling edge
		}else{//wave has ended with rising edge
			copyToDeviceBuffer(bitZeroWave, 0, bitZeroWave.length);
			waveState = 1; //wave ends with rising edge
		}
	}

	/**
	 * A 0 holds the new level for the whole bit, so waveState flips.
	 */
	static private void writeLowPulse() {
		if(waveState==0){//wave has ended with falling edge
			copyToDeviceBuffer(bitOneWave2, 0, bitOneWave2.length);
			waveState = 1; //wave ends with rising edge
		}else{//wave has ended with rising edge
			copyToDeviceBuffer(bitZeroWave2, 0, bitZeroWave2.length);
			waveState = 0; //wave ends with falling edge
		}
	}
	
}
