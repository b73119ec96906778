/*
 * Shows feedback entries as list rows with four text fields: the question, its time, the handling
 * reply and its time, each taken from an ItemBean. Rows are inflated once and reused through a
 * FeedbackViewHolder kept in the view tag. setItems replaces the list and calls
 * notifyDataSetChanged itself, so the list redraws at once.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lk.td.pay.beans.ItemBean;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;

/**
 * <问题列表适配器>
 */
public class FeedbackAdapter extends BaseAdapter {

	private Context				context;
	/**
	 * Must not be null: getCount calls size() on it without a check.
	 */
	private ArrayList<ItemBean>	items;

	public FeedbackAdapter(Context context, ArrayList<ItemBean> items) {
		this.context = context;
		this.items = items;
	}

	public void setItems(ArrayList<ItemBean> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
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
		// Recycled rows skip inflation and reuse the holder stored in their tag.
		FeedbackViewHolder holder;
		if (convertView == null) {
			holder = new FeedbackViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.feedback_list_item, null);
			holder.question = (TextView) convertView.findViewById(R.id.feedback_list_item_question);
			holder.questionTime = (TextView) convertView
					.findViewById(R.id.feedback_list_item_question_time);
			holder.dealText = (TextView) convertView.findViewById(R.id.feedback_list_item_deal_string);
			holder.dealTime = (TextView) convertView.findViewById(R.id.feedback_list_item_deal_time);
			convertView.setTag(holder);
		} else {
			holder = (FeedbackViewHolder) convertView.getTag();
		}
		// The bean's generic fields are mapped by role: code is the question text, name its time,
		// extra the handling text and value the handling time.
		holder.question.setText(items.get(position).getCode());
		holder.questionTime.setText(items.get(position).getName());
		holder.dealText.setText(items.get(position).getExtra());
		holder.dealTime.setText(items.get(position).getValue());
		return convertView;
	}

	class FeedbackViewHolder {
		TextView	question;
		TextView	questionTime;
		TextView	dealText;
		TextView	dealTime;
	}
}
