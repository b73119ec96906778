/*
 * Fetches images by URL into a file cache and into the shared BitmapCache. loadCachedBitmap maps
 * the URL to a local file, calls downloadBitmap when that file is missing or empty, then decodes
 * it and caches the bitmap under the URL. downloadBitmap streams the response into a ".temp"
 * sibling. It renames that file to the final name only when the byte count reaches Content-Length,
 * or, with no length given, when the stream ends.
 */
package com.lk.td.pay.utils;

import android.graphics.Bitmap;

import com.lk.td.pay.golbal.AppPaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {


    /**
     * 读取本地缓存文件中的图片并放入缓存,如果本地没有指定url的图片则先下载
     *
     * @param cache 缓存
     * @param url   图片下载地址
     */
    public static Bitmap loadCachedBitmap(BitmapCache cache, String url) {
        File file=new File(getCachePath(url));
        // 如果本地没有指定url的图片，则先下载

        if (!file.exists() ||file.length()==0) {
            downloadBitmap(cache, url);

        }
        if (url != null) {
            Bitmap b = BitmapCache.decodeSampledBitmap(file.getPath());
            // If decoding fails, for example because a failed download left no final file, null is
            // returned and nothing is cached.
            if (b != null) {
                // After a fresh download, downloadBitmap has already cached this key, so putBitmap
                // keeps that earlier bitmap while this newly decoded one is returned.
                cache.putBitmap(url,b);
                return b;
            }
        }
        return null;
    }

    /**
     * 本地保存图片的缓存地址
     *
     * @param url 网络URL
     * @return 本地缓存地址
     */
    public static String getCachePath(String url) {
        // The file name is the text after the last '/', so ".../img/logo.png" maps to
        // "<cachePath>/logo.png". A URL without '/' is used whole, and two URLs ending in the same
        // name share one file.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String cachePath = AppPaths.cachePath;
        File destDir = new File(cachePath);
        if (!destDir.exists()) {
            // Creates the cache directory on first use so the returned path can be written.
            destDir.mkdirs();
        }
        return cachePath + "/" + fileName;
    }

    /**
     * 下载图片获取到本地缓存
     *
     * @param cache
     * @param url
     */
    public static void downloadBitmap(BitmapCache cache, String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        long len =0 ;
        File f = new File(getCachePath(url));
        // Bytes go to "<name>.temp" first, and the final file appears only through the renames
        // below.
        File fTemp = new File(getCachePath(url)+".temp");
        try {
            fTemp.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            URL url1 = new URL(url);
            conn = (HttpURLConnection) url1.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // getContentLength gives -1 when the server sends no length, which the check after the
            // loop relies on.
            long contentLength = conn.getContentLength();
            in = new BufferedInputStream(conn.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(fTemp));
            byte[] b = new byte[1024];
            int i = -1;
            while ((i = in.read(b)) != -1) {
                out.write(b, 0, i);

                len += i;
                // 下载完整后将临时文件改为正式文件名
                if (contentLength ==  len){
                    fTemp.renameTo(f);
                }
                out.flush();
            }
            // 服务器未给出长度（分块传输）时，读完即为完整
            if (contentLength < 0) {
                fTemp.renameTo(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                if (conn != null)
                    conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Decoding yields null when no final file exists, so a failed download caches nothing.
        if (f != null) {
            bitmap = BitmapCache.decodeSampledBitmap(f.getPath());
            if (bitmap != null) {
                cache.putBitmap(url, bitmap);
            }
        }
    }

}
