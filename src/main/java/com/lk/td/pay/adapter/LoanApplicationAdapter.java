/*
 * Shows loan products as rows with a title, description, amount range and an icon loaded by Glide.
 * Rows are inflated once, and LoanViewHolder caches the four child views in the row tag for reuse.
 * Each role is filled from a general-purpose DetailBean field.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lk.td.pay.beans.DetailBean;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;

/**
 * 贷款申请Adapter
 */
public class LoanApplicationAdapter extends BaseAdapter {

    private Context                   context;
    private ArrayList<DetailBean> items;

    public LoanApplicationAdapter(ArrayList<DetailBean> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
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
        LoanViewHolder loansHolder;
        if (convertView == null) {
            loansHolder = new LoanViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_loansapplicationlist, null);
            loansHolder.title = (TextView) convertView.findViewById(R.id.item_credit_tv);
            loansHolder.description = (TextView) convertView.findViewById(R.id.item_credit_tv_desc);
            loansHolder.range = (TextView) convertView.findViewById(R.id.item_credit_tv_range);
            loansHolder.icon = (ImageView) convertView.findViewById(R.id.item_credit_iv);
            convertView.setTag(loansHolder);
        } else {
            loansHolder = (LoanViewHolder) convertView.getTag();

        }
        DetailBean item;
        item = items.get(position);

        loansHolder.title.setText(item.getTitle());
        // Bean fields are mapped by role: status is the description, remark the amount range, and
        // subtitle holds the icon URL passed to Glide below.
        loansHolder.description.setText(item.getStatus());
        loansHolder.range.setText(item.getRemark());
        // Glide loads asynchronously and center-crops into the icon; binding into a recycled row's
        // ImageView replaces the earlier request.
        Glide.with(context).load(item.getSubtitle()).centerCrop().into(loansHolder.icon);
        return convertView;
    }

    class LoanViewHolder {
        TextView  title; //标题
        ImageView icon; // 图标
        TextView  description; //描述
        TextView  range; // 额度范围
    }

}
