/*
 * Gives an activity swipe-to-go-back behaviour. attach clears the window backgrounds and inflates
 * a SwipeBackLayout with a listener; attachLayout then moves the activity's content into that
 * layout. While a swipe is underway the activity is made translucent through reflection on
 * non-public Activity methods, so the activity below can be seen, and it becomes opaque again once
 * the layout is back at rest. attach has to be called before attachLayout or findViewById, because
 * both depend on the inflated layout.
 */
package com.lk.td.pay.swingback;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.lk.td.pay.zxb.R;

import java.lang.reflect.Method;

/**
 * 一键滑动返回视图帮助类
 *
 */
public class SwipeBackHelper {

    private Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null until attach has inflated the layout.
     */
    public View findViewById(int id) {
        if (swipeBackLayout != null) {
            return swipeBackLayout.findViewById(id);
        }

        return null;
    }

    /**
     * 去掉窗口背景并加载滑动返回布局
     *
     */
    public void attach() {
        // 删除Activity的背景，使滑动时能看到下面的Activity
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        activity.getWindow().getDecorView().setBackgroundDrawable(null);

        // 加载SwipeBackLayout并设置滑动监听
        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(activity).inflate(R.layout.swipeback_layout, null);
        swipeBackLayout.setSwipeListener(new SwipeBackLayout.SwipeListener() {

            @Override
            public void onScrollStateChanged(int state) {
                // 滑动状态变化时使Activity透明
                makeTranslucent();
            }

            @Override public void onScrollStarted() {}
            // A position and offset that are both zero mean the layout has settled back at its
            // starting place.
            @Override public void onScrolled(int pos, float px) {
                // 回到原位时恢复不透明
                if (pos == 0 && px == 0) {
                    restoreOpacity();
                }
            }
        });
    }


    /**
     * 应用DecorView和ContentView
     *
     */

    public void attachLayout() {
        // 将Activity的内容移入SwipeBackLayout
        swipeBackLayout.attachToActivity(activity);

        // 恢复Activity的不透明度
        restoreOpacity();
    }


    /**
     * 恢复Activity的不透明度
     *
     */

    public void restoreOpacity() {
        try {
            // convertFromTranslucent is not public, so it is found by reflection; any failure is
            // swallowed and the activity simply keeps its current opacity.
            Method m = Activity.class.getDeclaredMethod("convertFromTranslucent");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }


    /**
     * 使Activity背景透明
     *
     */

    public void makeTranslucent() {
        try {
            Class<?> translucentListenerClass = null;

            // 查找TranslucentConversionListener内部类（取最后一个匹配项）
            Class[] innerClasses = Activity.class.getDeclaredClasses();
            // The loop does not break, so when several inner classes match, the last one found is
            // used.
            for (Class innerClass : innerClasses) {
                if (innerClass.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentListenerClass = innerClass;
                }
            }

            // 通过反射调用convertToTranslucent使Activity透明
            Method m = Activity.class.getDeclaredMethod("convertToTranslucent", translucentListenerClass);
            m.setAccessible(true);
            // The null is wrapped in an array so that varargs invoke passes a single null argument
            // instead of treating null as the whole argument array.
            m.invoke(activity, new Object[] {null});
        } catch (Throwable ignored) {
        }
    }

}
