/*
 * Lists bank cards for a repayment view, showing the bank name, a shortened card number in
 * parentheses and a logo loaded by Glide from the card's own URL. Rows are inflated once and their
 * views cached in RepaymentViewHolder through the view tag. setCards swaps the list without
 * notifying the list view.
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

import com.bumptech.glide.Glide;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.zxb.R;

import java.util.List;

/**
 * <银行卡列表适配器>
 */
public class RepaymentDetailAdapter extends BaseAdapter {

	private Context					context;
	/**
	 * Must not be null: getCount calls size() on it without a check.
	 */
	private List<BankCardItem>	cards;
	Drawable okIcon;

	public RepaymentDetailAdapter(Context context, List<BankCardItem> cards, boolean showDefault) {
		this.context = context;
		this.cards = cards;
		okIcon = context.getResources().getDrawable(R.drawable.banklist_icon_ok);
		okIcon.setBounds(0, 0, okIcon.getMinimumWidth(), okIcon.getMinimumHeight());
	}


	public void setCards(List<BankCardItem> cards) {
		this.cards = cards;
	}

	@Override
	public int getCount() {
		return cards.size();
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
		BankCardItem item = cards.get(position);
		RepaymentViewHolder holder;
		// Recycled rows skip inflation and reuse the holder from their tag.
		if (convertView == null) {
			holder = new RepaymentViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.repayment_detail_item, null);
			holder.bankIcon = (ImageView) convertView.findViewById(R.id.iv_bankc_img);
			holder.bankName = (TextView) convertView.findViewById(R.id.item_tv_bc_name);
			holder.cardNo = (TextView) convertView.findViewById(R.id.item_tv_bc_no);
			convertView.setTag(holder);
		} else {
			holder = (RepaymentViewHolder) convertView.getTag();
		}
		holder.bankName.setText(item.getBankName());
		// The short form comes from StringUtils.shortCardNo and is wrapped as "(" + short number +
		// ")".
		holder.cardNo.setText("(" + StringUtils.shortCardNo((item.getCardNo())) + ")");
		// The logo URL comes from the bean itself rather than being built from the bank code.
		Glide.with(context).load(item.getBankLogoUrl()).centerCrop().into(holder.bankIcon);
		return convertView;
	}
	
	/**
	 *  <银行卡列表ViewHolder>
	 */
	class RepaymentViewHolder {
		ImageView	bankIcon;		// 银行标志image
		TextView	bankName;		// 银行名称
		TextView	cardNo;		// 银行卡号
	}

}
