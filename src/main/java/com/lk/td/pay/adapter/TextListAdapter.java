/*
 * Shows plain strings in rows striped gray and white. Each row inflates item_auto_layout and adds
 * a TextView created in code to its container. TextListViewHolder caches that text view, so it is
 * built only once per row.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lk.td.pay.zxb.R;

import java.util.ArrayList;

public class TextListAdapter extends BaseAdapter {
	private Context							context;
	private ArrayList<String>		strings;
	private LayoutInflater			inflater;

	public TextListAdapter(Context context, ArrayList<String> strings) {
		this.context = context;
		this.strings = strings;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return strings == null ? 0 : strings.size();
	}

	@Override
	public Object getItem(int position) {
		return strings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextListViewHolder holder;
		if (convertView == null) {
			holder = new TextListViewHolder();
			convertView = inflater.inflate(R.layout.item_auto_layout, null);
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.auto_adapter_layout);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Container and text view both get a minimum height of 100 raw pixels, so short
			// strings still give tall rows.
			layout.setMinimumHeight(100);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setOrientation(LinearLayout.VERTICAL);
			// The text view is created only on first inflation, so a reused row does not get a
			// second one.
			holder.textView = new TextView(context);
			holder.textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			holder.textView.setGravity(Gravity.CENTER);

			holder.textView.setTextSize(14);
			holder.textView.setMinimumHeight(100);
			holder.textView.setPadding(10, 10, 10, 10);

			layout.addView(holder.textView);
			convertView.setTag(holder);
		} else {
			holder = (TextListViewHolder) convertView.getTag();
		}
		// Even positions gray, odd white, reset on every bind because rows are recycled.
		if(position%2==0){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.mcc_gray));
		}else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		String cardId = strings.get(position);
		// A null or empty string becomes "", so setText always gets a non-null value.
		cardId = TextUtils.isEmpty(cardId) ? "" : cardId;
		holder.textView.setText(cardId);
		return convertView;
	}

	class TextListViewHolder {
		TextView	textView;
	}
}
