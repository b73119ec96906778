package com.lk.td.pay.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lk.td.pay.beans.AngelDetailBean;

import java.util.List;

/**
 * 已上传的天使图片表格：每格一张图片和它的名称，图片加载完成前只显示名称
 */
public class DFAngelAdapter extends BaseAdapter {

	private Context context;
	private List<AngelDetailBean> items;

	public DFAngelAdapter(Context context, List<AngelDetailBean> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			holder.imageView = new ImageView(context);
			holder.imageView.setAdjustViewBounds(true);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			layout.addView(holder.imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.nameView = new TextView(context);
			holder.nameView.setGravity(Gravity.CENTER);
			layout.addView(holder.nameView);
			convertView = layout;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AngelDetailBean bean = items.get(position);
		// 复用的格子先清掉上一张图片
		holder.imageView.setImageBitmap(bean.getImgBitmap());
		holder.nameView.setText(bean.getName());
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView nameView;
	}
}
