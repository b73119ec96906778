package com.zenmeza.xswipe.dfh.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件日志: 打开后每条记录带时间追加到应用目录下的 xswipe_log.txt.
 */
public class Lw {

	private static final String FILE_NAME = "xswipe_log.txt";
	private static boolean isWrite = false;

	/**
	 * 是否写文件日志
	 */
	public static void setWrite(boolean write) {
		isWrite = write;
	}

	/**
	 * 写一条日志; 未打开或没有 Context 时不写, 写失败只打印.
	 */
	public static synchronized void WriteLog(Context context, String msg) {
		if (!isWrite || context == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true);
			writer.write(time + " " + msg + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
