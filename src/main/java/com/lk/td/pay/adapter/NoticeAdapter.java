/*
 * Lists notices with a title, a shortened message and a date split into time, day, month and week
 * fields. For each row, DateUtil.parseToDateInfo turns the notice's date into a DateBean that
 * fills the four date views. Rows reuse their NoticeViewHolder from the view tag. setNotices
 * replaces the list without notifying the list view.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lk.td.pay.beans.DateBean;
import com.lk.td.pay.beans.NoticeBean;
import com.lk.td.pay.utils.DateUtil;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <公告列表适配器>
 */
public class NoticeAdapter extends BaseAdapter {

	private Context				context;
	private List<NoticeBean>	notices;
	/**
	 * Scratch value overwritten on each getView; nothing is carried between rows.
	 */
	private DateBean			noticeDate;

	public NoticeAdapter(Context context, ArrayList<NoticeBean> notices) {
		this.context = context;
		this.notices = notices;
	}

	public void setNotices(ArrayList<NoticeBean> notices) {
		this.notices = notices;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return notices == null ? 0 : notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeViewHolder holder;
		if (convertView == null) {
			holder = new NoticeViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.items_nitoce_msg, null);
			holder.title = (TextView) convertView.findViewById(R.id.item_tv_notice_title);
			holder.message = (TextView) convertView.findViewById(R.id.item_tv_notice_msg);
			holder.time = (TextView) convertView.findViewById(R.id.item_tv_notice_time);
			holder.day = (TextView) convertView.findViewById(R.id.item_notice_tv_day);
			holder.month = (TextView) convertView.findViewById(R.id.item_notice_tv_month);
			holder.week = (TextView) convertView.findViewById(R.id.item_notice_tv_week);
			convertView.setTag(holder);
		} else {
			holder = (NoticeViewHolder) convertView.getTag();
		}
		holder.title.setText(notices.get(position).getTitle());
		// 内容过长时只显示前65个字符
		String message = notices.get(position).getMessage();
		// Messages longer than 65 characters are cut to the first 65 plus "..."; a 70-character
		// message shows 65 characters then "...", while one of exactly 65 is shown whole.
		if (message.length() > 65) {
			holder.message.setText(message.substring(0, 65) + "...");
		} else {
			holder.message.setText(message);
		}

		// All four date views are filled from one parse of the notice's date.
		noticeDate = DateUtil.parseToDateInfo(notices.get(position).getDate());
		holder.time.setText(noticeDate.getTime());
		holder.day.setText(noticeDate.getDay());
		holder.month.setText(noticeDate.getMonth());
		holder.week.setText(noticeDate.getWeek());
		return convertView;
	}

	class NoticeViewHolder {
		TextView	title;
		TextView	message;
		TextView	time;
		TextView	day;
		TextView	month;
		TextView	week;
	}
}
