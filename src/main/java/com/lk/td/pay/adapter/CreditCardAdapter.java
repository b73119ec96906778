/*
 * Lists credit-card offers, with each row showing a DetailBean's title and an image that Glide
 * loads from the bean's subtitle value. Rows are recycled through a holder kept in the view tag.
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
 * 信用卡
 */
public class CreditCardAdapter extends BaseAdapter {
    private ArrayList<DetailBean> cards;
    private Context context;

    public CreditCardAdapter(ArrayList<DetailBean> cards, Context context) {
        this.cards = cards;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing; getItem and
        // getView are only called for positions below this count.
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
        CreditCardViewHolder holder = null;
        if (convertView == null) {
            holder = new CreditCardViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_creditcardapplicationlist, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_credit_tv);
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_credit_iv);
            convertView.setTag(holder);
        }else{
            holder = (CreditCardViewHolder) convertView.getTag();
        }
        DetailBean bean = cards.get(position);
        holder.nameView.setText(bean.getTitle());
        // The subtitle field is used as the image source. Glide clears any earlier load on the
        // recycled ImageView, so a row does not keep another card's picture.
        Glide.with(context).load(bean.getSubtitle()).centerCrop().into(holder.imageView);
        return convertView;
    }


    /**
     * Cached title and image views for one row.
     */
    class CreditCardViewHolder{
        TextView nameView;
        ImageView imageView;
    }

}
