/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by a string, and decodes local image
 * files at a sample size chosen from the file's size on disk. getInstance creates the single
 * instance on first use, and its constructor builds the shared cache that getBitmap and putBitmap
 * then use.
 */
package com.lk.td.pay.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import java.io.File;

/**
 * Bitmap调用缓存类
 *
 */
public class BitmapCache {

    /**
     * Assigned only by the constructor, and left null when the SDK level is below 12.
     */
    private static LruCache<String, Bitmap> bitmapCache;

    private   static BitmapCache instance;

    @SuppressLint("NewApi")
    private BitmapCache() {
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The budget is one fifth of the heap limit in bytes. Because sizeOf reports each bitmap's
        // byte count, least-recently-used entries are evicted once the total exceeds this.
        int cacheSize = maxMemory / 5;

        if (Build.VERSION.SDK_INT >= 12) {
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

                @SuppressLint("NewApi")
                protected int sizeOfBitmap(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }

                @Override
                @SuppressLint("NewApi")
                protected int sizeOf(String key, Bitmap bitmap) {
                    // 在每次存入缓存的时候调用
                    return sizeOfBitmap(key, bitmap);
                }
            };
        }
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * 对本地图片进行压缩，返回压缩过后的Bitmap
     *
     * @param imagePath
     * @return
     */
    public static Bitmap decodeSampledBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Sample size follows the file length. Above 5 MB it is 9, above 1 MB it is 2, and
        // otherwise it is 1 (full size). A 3 MB file fails the first test, passes the second and
        // decodes at 2.
        if (FileUtils.getFolderSize(new File(imagePath)) > 5 * 1024 * 1024) {
            options.inSampleSize = 9;
        } else if (FileUtils.getFolderSize(new File(imagePath)) > 1 * 1024 * 1024) {
            options.inSampleSize = 2;

        } else {
            options.inSampleSize = 1;
        }

        options.inTempStorage = new byte[16 * 1024];
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    public Bitmap getBitmap(String resPathKey) {
        return bitmapCache.get(resPathKey);
    }

    public void putBitmap(String resPathKey, Bitmap bitmap) {
        // An existing entry for the key is kept, so a later put with a different bitmap is
        // ignored.
        if (getBitmap(resPathKey) == null) {
            bitmapCache.put(resPathKey, bitmap);
        }

    }
}
