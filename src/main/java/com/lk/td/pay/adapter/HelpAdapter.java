/*
 * Lists help topics, one title per row, from a list of HelpBean. Each row is inflated once and its
 * single TextView is cached in a HelpViewHolder stored in the view tag for reuse.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lk.td.pay.beans.HelpBean;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;

public class HelpAdapter extends BaseAdapter {

	private ArrayList<HelpBean>		items;
	private Context						context;

	public HelpAdapter(ArrayList<HelpBean> items, Context context) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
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
		HelpViewHolder holder;
		if (convertView == null) {
			holder = new HelpViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_helplist, null);
			holder.text = (TextView) convertView.findViewById(R.id.item_helplist_tv);
			convertView.setTag(holder);
		} else {
			holder = (HelpViewHolder) convertView.getTag();

		}
		HelpBean item;
		// The title is rebound on every call, since a recycled row still holds the text of another
		// position.
		item = items.get(position);

		holder.text.setText(item.getTitle());

		return convertView;
	}

	class HelpViewHolder {
		TextView text;
	}

}
