/*
 * File helpers. They sum the byte size of a file or directory tree, turn an image file into a
 * Base64 JPEG string, and write text to a .txt file with any earlier text kept below the new text.
 * BitmapCache uses getFolderSize to choose its decode sample size.
 */
package com.lk.td.pay.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
	public static String storagePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "";

	/**
	 * Returns 0 for a null or missing file and the length of a plain file. For a directory it
	 * returns the sum over all nested files, recursing into subdirectories; a directory whose
	 * listFiles is null adds nothing.
	 */
	public static long getFolderSize(File file) {
		long size = 0;
		if (file != null && file.exists()) {

		} else {
			return size;
		}
		if (file.isDirectory()) {
			File fileList[] = file.listFiles();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].isDirectory()) {
						size = size + getFolderSize(fileList[i]);

					} else {
						size = size + fileList[i].length();

					}
				}
			}

		} else {
			size = file.length();
		}
		return size;
	}

	/**
	 * 将图片转换成字符串 如果图片过大，转换后的字符串也会过大。 最后 统一将图片质量压缩到原来的60%。
	 * 
	 * @return 成功：Base64串，失败：null
	 */

	public static String encodeImageToBase64(String imgPath) {
		String base64 = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 5;
		options.inJustDecodeBounds = true;
		// The bitmap from ScreenUtils.decodeScaledFile is compressed as JPEG at quality 60 and
		// then Base64-encoded. A null decode makes the method return null. Base64.DEFAULT output
		// contains line breaks.
		Bitmap bitImg = ScreenUtils.decodeScaledFile(imgPath, 540,960);
		if (bitImg != null) {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			// 压缩到60%再转成字符串，防止图片过大后的字符串过大
			bitImg.compress(Bitmap.CompressFormat.JPEG, 60, bas);
			byte[] bytes = bas.toByteArray();
			base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
			System.out.println(base64);
		}
		return base64;
	}

	/**
	 * 将内容写入sd卡文件，文件已存在时原内容接在新内容之后
	 * 
	 * @param fileName
	 *            末尾不带.txt时，自动添加后缀
	 * @param content
	 * @throws IOException
	 */
	public static void appendToFile(String fileName, String content)
			throws IOException {
		if (!fileName.endsWith(".txt")) {
			fileName = fileName + ".txt";
		}
		// The name's characters are taken as ISO-8859-1 bytes and read again as UTF-8, which
		// restores a name whose UTF-8 bytes arrived as separate Latin-1 characters.
		byte temp[] = fileName.getBytes("iso8859-1");
		String fileCode = new String(temp, "utf-8");// 得到正确的文件名
		File f = new File(fileCode);

		// 如果文件已经存在，读取原文件内容，并将原文件内容添加到新内容的下面，并加上时间标记
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len = 0;
			while ((len = fis.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			fis.close();
			baos.close();

			SimpleDateFormat sdf = new SimpleDateFormat(
					"");

			// The order becomes new content, then a time stamp, then the old file text. The
			// FileOutputStream below truncates the file, so this combined string is the file's
			// whole content, written with the platform default charset.
			content += "" + sdf.format(new Date()) + ""
					+ baos.toString();
		} else {
			f.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(content.getBytes());
		fos.close();
	}
}
