/*
 * Runs the same lookup as BankImageLoader: it checks BitmapCache, calls
 * ImageDownloader.loadCachedBitmap on a miss and returns ImageDownloader.getCachePath for the URL.
 * Unlike BankImageLoader, it passes the path straight to SmsCallback instead of storing it on a
 * card item. An empty or null URL returns null and the callback is skipped; a load failure is only
 * printed and the path is still returned.
 */
package com.lk.td.pay.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lk.td.pay.utils.BitmapCache;
import com.lk.td.pay.utils.ImageDownloader;

public class SmsSendTask extends AsyncTask<String, String, String> {

    private SmsCallback callback;
    private String url;
    private BitmapCache bitmapCache;

    public SmsSendTask(SmsCallback callback) {
        this.callback = callback;
        bitmapCache = BitmapCache.getInstance();
    }

    @Override
    protected String doInBackground(String... params) {
        return load(params);
    }

    protected String load(String... params) {
        url = params[0];
        String path = null;
        if (!TextUtils.isEmpty(url)) {
            Bitmap bitmap = bitmapCache.getBitmap(url);
            // A cached bitmap skips loading, but the result is the cache path either way, never
            // the bitmap.
            if (bitmap == null) {
                try {
                	ImageDownloader.loadCachedBitmap(bitmapCache, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            path = ImageDownloader.getCachePath(url);
        }
        return path;
    }

    @Override
    protected void onPostExecute(String path) {
        deliver(path);
    }

    protected void deliver(String path) {
        if (path != null) {
            callback.onResult(path);
        }
    }

    public interface SmsCallback {
        public void onResult(String path);
    }
}
