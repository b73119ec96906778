/*
 * Lists province or city names in rows striped gray and white. Each row inflates item_auto_layout
 * and adds a TextView created in code, which ProvinceCityViewHolder keeps so it is built only once
 * per row. setItems swaps the list without notifying the list view.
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

import com.lk.td.pay.utils.DimensionUtils;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ProvinceCityAdapter extends BaseAdapter {

	private ArrayList<HashMap<String,Object>>	items;
	private Context context;
	private LayoutInflater inflater;

	public ProvinceCityAdapter(Context context, ArrayList<HashMap<String,Object>> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}
	
	public void setItems(ArrayList<HashMap<String,Object>> items){
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return items==null?0:items.size();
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
		ProvinceCityViewHolder holder;
		if (convertView == null) {
			holder = new ProvinceCityViewHolder();
			convertView = inflater.inflate(R.layout.item_auto_layout, null);
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.auto_adapter_layout);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			layout.setGravity(Gravity.CENTER_VERTICAL);
			// Minimum height is 30 dp converted to pixels by DimensionUtils, so it scales with
			// screen density, unlike the raw-pixel padding below.
			layout.setMinimumHeight(DimensionUtils.dipToPx(30));
			layout.setOrientation(LinearLayout.VERTICAL);
			// The text view is built only on first inflation, so a reused row does not get a
			// second one.
			holder.textView = new TextView(context);
			holder.textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			holder.textView.setGravity(Gravity.CENTER);
			holder.textView.setTextSize(14);
			// Raw pixels: 15 left, 15 top, 0 right, 10 bottom.
			holder.textView.setPadding(15, 15, 0, 10);

			layout.addView(holder.textView);
			convertView.setTag(holder);
		} else {
			holder = (ProvinceCityViewHolder) convertView.getTag();
		}
		
		// Name falls back from provName to cityName to ""; e.g. provName null with cityName "B"
		// shows "B". Both values are cast to String.
		String name=(String)(items.get(position).get("provName"));//省份名称
		if(TextUtils.isEmpty(name)){
			name=(String)(items.get(position).get("cityName"));//城市名称
			name = TextUtils.isEmpty(name) ? "" : name;
		}
		// Even positions gray, odd white, reset on every bind because rows are recycled.
		if(position%2==0){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.mcc_gray));
		}else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		holder.textView.setText(name);
		return convertView;
	}
	
	class ProvinceCityViewHolder {
		TextView	textView;
	}

}
