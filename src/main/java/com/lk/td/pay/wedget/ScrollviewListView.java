/*
 * A ListView that measures itself at the full height of all its rows, so an enclosing scroll
 * container can scroll it as one block.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

//嵌套在ScrollView中时让ListView完全显示
public class ScrollviewListView extends ListView {

    public ScrollviewListView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollviewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollviewListView(Context context) {
        super(context);
    }

    /*
     * 重写onMeasure方法，不要用set指定listview的高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by 2 keeps the size within the bits MeasureSpec leaves for size; AT_MOST
        // lets the list report its full content height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
