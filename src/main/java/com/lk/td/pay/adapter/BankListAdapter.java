/*
 * Feeds a ListView with BankOption rows, each showing the option's label plus the rmb_per string
 * and an icon that is visible only for selected options. Rows are recycled through a ViewHolder
 * kept in the view's tag, so inflation and findViewById run only when no reusable view is passed
 * in. The list reference from the constructor is read on every call, so edits to it appear after
 * notifyDataSetChanged.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lk.td.pay.beans.BankOption;
import com.lk.td.pay.zxb.R;

import java.util.List;

public class BankListAdapter extends BaseAdapter {

	private List<BankOption> items;
	private Context context;
	private Drawable drawable;
	
	public BankListAdapter(Context context, List<BankOption> items) {
		this.context = context;
		this.items = items;
		drawable = context.getResources().getDrawable(R.drawable.banklist_icon_ok);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Positions serve as IDs, so an ID follows the row's place in the list, not the option
		// itself.
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		BankOption option = items.get(position);
		
		ViewHolder holder;
		
		if(view==null){
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_small_free_pwd,null);
			holder.icon = (ImageView) view.findViewById(R.id.item_small_free_pwd_iv);
			holder.label = (TextView) view.findViewById(R.id.item_small_free_pwd_tv);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		
		holder.label.setText(option.getLabel()+context.getString(R.string.rmb_per));
		
		// Both branches are needed because a recycled row still carries the previous option's icon
		// visibility.
		if(option.isSelected()){
			holder.icon.setVisibility(View.VISIBLE);
		}else{
			holder.icon.setVisibility(View.GONE);
		}
		return view;
	}

	public class ViewHolder{
		ImageView icon;
		TextView label;
	}
}
