/*
 * Static helpers for the audio code: byte-array copying, decoding of NUL-terminated strings, a
 * timestamp formatter, a path builder that prefers mounted external storage, and raw audio file
 * output. decodeString takes its bytes through subBytes, which relies on copyBytes clamping the
 * length, and bytesToUtf8String feeds decodeString. writeWavHeader emits a 44-byte RIFF/WAVE
 * header to an open stream.
 */
package com.mf.mpos.audio;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AudioFileUtils {

	
	private static String defaultDir;	
	
	
	/**
	 * Clamps len so neither array is read or written past its end, then returns the count actually
	 * copied. For example, dest of length 10 with destOff 8 and len 5 copies 2 bytes and returns
	 * 2. A non-positive len copies nothing.
	 */
	public static int copyBytes(byte[] dest,int destOff,byte[] src,int srcOff,int len)
	{
		try
		{
			if (len > dest.length - destOff)
				len = dest.length - destOff;		
			if (len > src.length - srcOff)
				len = src.length - srcOff;
			for ( int i = 0; i < len; i++ )
				dest[i + destOff] = src[i + srcOff];			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return len;
	}

	
	/**
	 * Formats the current moment with the given SimpleDateFormat pattern, in the default locale
	 * and time zone.
	 */
	public static String formatDate(String fmt) {
		SimpleDateFormat simpledateformat = new SimpleDateFormat(fmt);
		Calendar calendar = Calendar.getInstance();
		Date date2 = new Date(calendar.getTimeInMillis());
		return simpledateformat.format(date2);
	
	}
	/**
	 * The result is base/dir/fileName, or base/fileName when dir is empty. mkdir creates only the
	 * last folder; a failure is logged, but the path is still returned.
	 */
	public static  String buildFilePath(String dir,String fileName) {

    	String dirPathString=defaultDir;    	
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) { // 判断sd卡是否存在

        	dirPathString=Environment.getExternalStorageDirectory().toString();
        	
        }

        if ( dir.length()>0)
        {
        	dirPathString+=File.separator+dir;
        }
        
        File dirPathFile = new File(dirPathString);
    	
    	if (!dirPathFile.exists())  		
    		if (!dirPathFile.mkdir())
    		{
    			Log.v("MfAudioMisc", "file.mkdir error "+dirPathString);
    		};

		return dirPathString + File.separator + fileName;

	
	}
	
	
	
	/**
	 * Treats buf as NUL-terminated, so decoding stops at the first zero byte: {0x41, 0x42, 0,
	 * 0x43} yields "AB", and a leading zero yields "".
	 */
	public static String bytesToUtf8String(byte[] buf) {
		int l = buf.length;
		for (int i = 0; i < buf.length; i++)
			if (buf[i] == 0) {
				l = i;
				break;
			}

		if (l >= buf.length) {
			l = buf.length;
		}
		String s = decodeString(buf, 0, l, "UTF8");
		return s;

	}

	/**
	 * Returns "" when maxCodeLen is not positive or the charset is unsupported. If off plus
	 * maxCodeLen runs past buf, the missing tail comes back as zero bytes from subBytes.
	 */
	public static String decodeString(byte[] buf_data, int off, int maxCodeLen, String charset) {
		String str = "";
		if (maxCodeLen > 0) {
			byte[] buftmp = subBytes(buf_data, off, maxCodeLen);
			try {
				str = new String(buftmp, charset);  
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return str;
	}


	/**
	 * Multi-byte fields are little-endian; for example, frequency 44100 (0xAC44) is stored as
	 * 0x44, 0xAC, 0, 0. Only the low byte of channel is written, and write errors are only
	 * printed.
	 */
	public static void writeWavHeader(FileOutputStream fos, long pcmlen,long audioLen ,long frequency, int  channel , long bitrate  ) {
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF/WAVE header
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (audioLen & 0xff);
		header[5] = (byte) ((audioLen >> 8) & 0xff);
		header[6] = (byte) ((audioLen >> 16) & 0xff);
		header[7] = (byte) ((audioLen >> 24) & 0xff);
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // 'fmt ' chunk
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1; // format = 1
		header[21] = 0;
		header[22] = (byte) channel;
		header[23] = 0;
		header[24] = (byte) (frequency & 0xff);
		header[25] = (byte) ((frequency >> 8) & 0xff);
		header[26] = (byte) ((frequency >> 16) & 0xff);
		header[27] = (byte) ((frequency >> 24) & 0xff);
		header[28] = (byte) (  bitrate  & 0xff);
		header[29] = (byte) (( bitrate  >> 8) & 0xff);
		header[30] = (byte) (( bitrate  >> 16) & 0xff);
		header[31] = (byte) (( bitrate  >> 24) & 0xff);
		// Evaluates to 4 whatever channel was passed.
		header[32] = (byte) (2 * 16 / 8); // block align
		header[33] = 0;
		header[34] = 16; // bits per sample
		header[35] = 0;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (pcmlen & 0xff);
		header[41] = (byte) ((pcmlen >> 8) & 0xff);
		header[42] = (byte) ((pcmlen >> 16) & 0xff);
		header[43] = (byte) ((pcmlen >> 24) & 0xff);
		try {
			fos.write(header, 0, 44);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Appends .xnv to path, overwrites any existing file and writes audioData with no header.
	 * Empty data returns before any file is created.
	 */
	public static void saveWaveFile(String path,byte[] audioData,int sampleRate)
	{
		  FileOutputStream fos = null;
		  long mPCMLen = 0 + 36;
		  if (audioData.length==0) return;
		  path+=".xnv";
	        try {  	            
	        	fos = new FileOutputStream(path,false);
	        	long fileLen = audioData.length + 36;  		          
	        	if (audioData.length==0) mPCMLen=0;       
	        	 
	        	 Log.w("MfAudioMisc","saveWaveFile:"+ path+" "+audioData.length);
                 
                 fos.write(audioData);
                 fos.close();
	        
	        } catch (FileNotFoundException e) {          
	            e.printStackTrace();  
	        } catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	}
	
	/**
	 * Positions past the end of b stay zero, and a negative len throws from the array allocation.
	 */
	public static byte[] subBytes(byte[] b, int off, int len) {
		byte[] newData = new byte[len];
		copyBytes(newData, 0, b, off, newData.length);
		return newData;
	}
	
	

	
}
