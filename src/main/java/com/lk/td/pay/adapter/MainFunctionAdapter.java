/*
 * Shows a grid with one cell per entry of a string array resource, each paired with the icon at
 * the same index in a fixed icon table. The constructor builds the item list once, and getView
 * reuses recycled cells through a holder kept in each view's tag.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lk.td.pay.beans.FunctionItem;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;

public class MainFunctionAdapter extends BaseAdapter{
	
	private Context  context;
	ArrayList<FunctionItem>adaval = new ArrayList<FunctionItem>();
	
	private String[]  names = new String[] {};
	
	/**
	 * Icons are matched to names by index. The resource array must have no more entries than this
	 * four-icon table, because the constructor reads drawable_id[i] for every name.
	 */
	private int drawable_id[] = new int[] { R.drawable.main_icon_balance_inquiry,R.drawable.main_icon_finance,R.drawable.main_icon_super_maney,R.drawable.main_icon_other_funation };
	
	public MainFunctionAdapter(Context context){
		this.context = context;
		names = context.getResources().getStringArray(com.pax.haike.R.id.spBtMac);
		for(int i = 0 ; i < names.length ; i++) {
			FunctionItem temp = new FunctionItem();
			// The id is the index as text, for example "2", and the order equals the index, so the
			// list keeps the order of the resource.
			temp.setId(i+"");
			temp.setName(names[i]);
			temp.setDes("");
			temp.setOrder(i);
			temp.setImage(drawable_id[i]);
			adaval.add(temp);
		}
	}

	@Override
	public int getCount() {
		return adaval == null ? 0 : adaval.size();
	}

	@Override
	public Object getItem(int position) {
		return adaval.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview_layout, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.item_g_img);
			holder.tv = (TextView)convertView.findViewById(R.id.item_g_name);
			// Storing the holder in the tag lets the else branch skip the findViewById lookups
			// when the grid hands back this recycled cell.
			convertView.setTag(holder);
		}else{
			holder= (ViewHolder) convertView.getTag();
		}
		FunctionItem bean = adaval.get(position);
		holder.tv.setText(StringUtils.object2String(bean.getName()));
		holder.iv.setBackgroundResource(bean.getImage());
		return convertView;
	}
	
	class ViewHolder{
		ImageView iv;
		TextView tv;
	}

}
