/*
 * Saves a bitmap as JPEG, lowering quality step by step until the data is at most about 200 KB or
 * quality reaches 0, then asks the media scanner to index the file. The two constants name an
 * image cache folder and a fixed face-image file under external storage.
 */
package com.lk.td.pay.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片工具类
 */
public class ImageFileUtils {

    /**
     * 图片缓存目录
     */
    public static final String IMAGE_CACHE_DIR = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/DouFu/imagecache";

    /**
     * 人脸识别图片路径
     */
    public static final String FACE_IMAGE_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/DouFu/imagecache/face.jpg";


    /**
     * 保存图片
     *
     * @param bm
     * @param imgPath
     * @param context
     */
    public static void saveBitmap(Bitmap bm, String imgPath, Context context) {
        // A null bitmap or an empty path makes the call do nothing.
        if (bm != null && !TextUtils.isEmpty(imgPath)) {
            File f = new File(imgPath);
            File dir = new File(f.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 90;
            bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);

            // Because of integer division, the loop continues only while the data is at least 201
            // × 1024 = 205,824 bytes. Quality steps 90, 80, … down to 0, so there are at most nine
            // re-compressions.
            while (baos.toByteArray().length / 1024 > 200 && quality > 0) { //循环判断压缩后图片是否大于200KB,大于继续压缩（质量最低到0）
                baos.reset(); //重置baos即清空baos
                quality -= 10;
                bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);//质量再降低10，把压缩后的数据存放到baos中

            }
            try {
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                // A write failure is only printed, and the scan broadcast below is still sent.
                e.printStackTrace();
            }

            Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(imgPath)));
            // The media-scan broadcast lets gallery apps see the new file.
            context.sendBroadcast(intent);
        }
    }

}
