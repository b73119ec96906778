/*
 * Lists bank-card records by bank name and time with a bank logo, in rows striped gray and white.
 * One LayoutInflater is created in the constructor and reused for every inflate. Child views are
 * cached in MccViewHolder through the row tag.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;

public class MccListAdapter extends BaseAdapter {
	private Context							context;
	private ArrayList<BankCardItem>		cards;
	private LayoutInflater					inflater;

	public MccListAdapter(Context context, ArrayList<BankCardItem> cards) {
		this.context = context;
		this.cards = cards;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return cards == null ? 0 : cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MccViewHolder holder;
		if (convertView == null) {
			holder = new MccViewHolder();
			convertView = inflater.inflate(R.layout.item_mcc_new_list, null);
			holder.name = (TextView) convertView.findViewById(R.id.item_mcc_new_tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.item_mcc_new_time);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_mcc_new_iv_pic);
			convertView.setTag(holder);
		} else {
			holder = (MccViewHolder) convertView.getTag();
		}
		
		// Even positions are gray and odd ones white, e.g. 0 and 2 gray, 1 and 3 white; the color
		// is set on every bind since a recycled row keeps its old background.
		if(position%2==0){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.mcc_gray));
		}else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		BankCardItem item = cards.get(position);
		String cardId = item.getBankName();
		// A null or empty bank name becomes "", so setText always gets a non-null string.
		cardId = TextUtils.isEmpty(cardId) ? "" : cardId;
		holder.name.setText(cardId);
		holder.time.setText(item.getTime());
		// Logo URL is the bank image folder plus the bank code plus ".jpg", the same scheme as the
		// bank card list.
		Glide.with(context).load("http://203.0.113.10:8080/mpcctp/file/bankimg/" + item.getBankCode() + ".jpg")
			.centerCrop().into(holder.icon);
		return convertView;
	}

	class MccViewHolder {
		TextView	name;
		TextView	time;
		ImageView	icon;
	}
}
