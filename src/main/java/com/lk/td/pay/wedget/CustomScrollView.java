/*
 * A ScrollView that reacts to its own scrolling. Near the bottom, it shows an optional Toast and
 * calls an optional CloseCallback. Over the first 200 px it cross-fades two views that were set
 * from outside.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lk.td.pay.callback.CloseCallback;

public class CustomScrollView extends ScrollView {
	private CloseCallback scrollViewListener;
	private Toast toast;
	private View view1;
	private View view2;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		// The first child holds the scrolled content, so its measured height is the full
		// scrollable height.
		View view = getChildAt(0);
		if (view != null) {
			// 滚动到接近底部
			if (view.getMeasuredHeight() <= getScrollY() + getHeight()+80) {
				if (toast != null) {
					toast.show();
				}
				if (scrollViewListener != null) {
					scrollViewListener.onClose();
				}
			}
		}
		// view2 is used without a null check, so it must be set whenever view1 is.
		if (view1 != null) {
			// 透明渐变，判断滑动到某个位置相应 view 的透明度
			if (y <= 200) {
				// At y = 100 both alphas are 0.5 and view1 stays visible; below y = 60, F < 0.3
				// hides view1 and shows view2. Past y = 200 nothing changes.
				float F = y / 200f;
				view1.setAlpha(F);
				view2.setAlpha(1 - (y / 200f));
				if(F<0.3){
					view1.setVisibility(View.GONE);
					view2.setVisibility(View.VISIBLE);
				}else{
					view1.setVisibility(View.VISIBLE);
					view2.setVisibility(View.GONE);
				}
			}
		}
	}

	public void setScrollViewListener(CloseCallback scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}
	
	public void setToast(Toast toast){
		this.toast = toast;
	}
	
	public void setview1(View view){
		this.view1 = view;
	}
	
	public void setview2(View view){
		this.view2 = view;
	}
}
