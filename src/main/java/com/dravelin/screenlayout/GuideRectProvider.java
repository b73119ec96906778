/*
 * Builds a face-detection guide rectangle from a layout based on a 480-pixel width. The layout is
 * scaled by the real screen width and its bottom is raised by part of the navigation-bar height.
 * The constructor reads the width and fills screenRect in screen pixels. getGuideRect builds the
 * same box in base units once and caches it.
 */
package com.dravelin.screenlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.dravelin.facedetectv1small.FaceDetect;

public class GuideRectProvider {
    private FaceDetect.GuideRect screenRect;
    private FaceDetect.GuideRect guideRect;
    private int screenWidth; // 屏幕宽度
    private int navigationBarHeight; // 底部虚拟键盘高度, 有就返回具体值, 没有就是返回0

    private float xRatio;

    private static final String tag = GuideRectProvider.class.getSimpleName();
    public GuideRectProvider(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // Both axes are scaled by this width ratio. Example: a width of 1080 gives 2.25, so left
        // 51 becomes (int) 114.75 = 114.
        xRatio = (float) screenWidth / 480; // 基准480, 四个角顶点坐标需要
        Log.d(tag, "widthPixels = " + screenWidth + " , xRatio = " + xRatio);
        initRect2(context);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //获取NavigationBar的高度
        int height = resources.getDimensionPixelSize(resourceId);
        Log.d(tag , "getNavigationBarHeight , height = " + height);
        return height;
    }

    //获取是否存在NavigationBar
    @SuppressLint("NewApi")
    public static boolean hasNavigationBar(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // A navigation bar is assumed only when the device has neither a permanent menu key nor a
        // back key.
        if (!hasMenuKey && !hasBackKey) {
            // 这个设备有一个导航栏
            return true;
        }
        return false;
    }

    private void initRect2(Context context) {
        boolean hasNavigationBar = hasNavigationBar(context);
        Log.d(tag, "initRect() , hasNavigationBar = " + hasNavigationBar);
        if (hasNavigationBar) {
            // Without a detected bar the height stays 0 and neither bottom edge is raised.
            navigationBarHeight = getNavigationBarHeight(context);
        }
        Log.d(tag, "navigationBarHeight = " + navigationBarHeight);
        screenRect = new FaceDetect.GuideRect();
        screenRect.left = (int) (51 * xRatio);
        screenRect.top = (int) (85 * xRatio);
        screenRect.right = (int) (424 * xRatio);
        // The bottom is lifted by 4/7 of the bar height using integer math. Example: a 126-pixel
        // bar gives 72, so with xRatio 2.25 the bottom is 1109 - 72 = 1037.
        screenRect.bottom = (int) ( 493 * xRatio) - navigationBarHeight * 4 / 7;
    }

    public FaceDetect.GuideRect getGuideRect() {
        if (guideRect == null) {
            guideRect = new FaceDetect.GuideRect();
            guideRect.left = 51;
            guideRect.top = 85;
            guideRect.right = 424;
            // Converts the same 4/7 lift back to base units. The integer division runs before
            // dividing by xRatio. Example: bar 126 and xRatio 2.25 give 72 / 2.25 = 32, so the
            // bottom is 461.
            int h = (int) (navigationBarHeight * 4 / 7 / xRatio);
            Log.d(tag , "getGuidRect,bottom = " + h);
            guideRect.bottom = 493 - h;
        }
        return guideRect;
    }

}
