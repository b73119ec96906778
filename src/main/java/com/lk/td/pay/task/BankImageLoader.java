/*
 * Resolves a card's icon on a background thread and hands the result to the UI thread. load looks
 * the URL up in the shared BitmapCache, calls ImageDownloader.loadCachedBitmap on a miss, then
 * returns ImageDownloader.getCachePath for the URL. deliver stores a non-null path on the
 * BankCardItem and only then calls onLoaded. A null or empty URL yields null, so neither of these
 * happens.
 */
package com.lk.td.pay.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.utils.BitmapCache;
import com.lk.td.pay.utils.ImageDownloader;

public class BankImageLoader extends AsyncTask<String, String, String> {

    private BankCardItem item;
    private ImageLoadCallback callback;
    private String url;
    private BitmapCache bitmapCache;

    public BankImageLoader(BankCardItem item, ImageLoadCallback callback) {
        this.item = item;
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
            if (bitmap == null) {
                try {
                	ImageDownloader.loadCachedBitmap(bitmapCache, url);
                } catch (Exception e) {
                    // The failure is only printed; getCachePath still runs, so the returned path
                    // does not show whether loading succeeded.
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
            item.setIconPath(path);
            callback.onLoaded();
        }
    }

    public interface ImageLoadCallback {
        public void onLoaded();
    }
}
