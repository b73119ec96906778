/*
 * Wraps the Universal Image Loader library behind a lazily created holder that configures the
 * library's shared loader once and then displays images from URLs. Caching is turned off, and one
 * placeholder drawable covers loading, an empty URL and failure.
 */
package com.lk.td.pay.toast;

import android.content.Context;
import android.widget.ImageView;

import com.lk.td.pay.zxb.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 开源UIL组件的包装工具类
 *
 *
 */
public class ImageLoaderHelper {
    /**
     * This is set only by the constructor, so displayImage needs getInstance to have run first.
     */
    private static ImageLoader imageLoader;
    private static ImageLoaderHelper instance;

    private ImageLoaderHelper(Context context) {
        setImageLoader(createImageLoader(context));
    }

    /**
     * There is no synchronization here. The context is used only on the call that creates the
     * instance.
     */
    public static ImageLoaderHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoaderHelper(context);
            return instance;
        }
        return instance;
    }

    /**
     * 设置ImageLoader属性
     *
     * @param imageLoader
     */
    private static void setImageLoader(final ImageLoader imageLoader) {
        ImageLoaderHelper.imageLoader = imageLoader;
    }

    /**
     * 创建ImageLoader
     *
     * @param appContext
     * @return
     */
    private static ImageLoader createImageLoader(Context appContext) {
        DisplayImageOptions options;
        ImageLoaderConfiguration configuration;
        ImageLoader imageLoader;

        // With memory and disk caching off, every display fetches and decodes the image again.
        options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(false)
                .showStubImage(R.drawable.image_holder).showImageForEmptyUri(R.drawable.image_holder)
                .showImageOnFail(R.drawable.image_holder).build();
        configuration = new ImageLoaderConfiguration.Builder(appContext).defaultDisplayImageOptions(options)
                .build();
        // This is the library's process-wide loader, so init configures that shared object rather
        // than a private copy.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);

        return imageLoader;
    }

    /**
     * 异步加载图片
     *
     * @param imageUrl  图片的网络地址URL
     * @param imageview 显示图片的imageview
     */
    public void displayImage(String imageUrl, ImageView imageview) {
        imageLoader.displayImage(imageUrl, imageview);
    }
}
