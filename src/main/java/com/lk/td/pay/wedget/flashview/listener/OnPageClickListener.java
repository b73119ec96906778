package com.lk.td.pay.wedget.flashview.listener;

/**
 * 轮播图点击回调
 */
public interface OnPageClickListener {
	/**
	 * @param position 被点击的图片在 setImageUris 列表中的位置
	 */
	void onPageClick(int position);
}
