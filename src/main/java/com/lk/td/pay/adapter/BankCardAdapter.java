/*
 * Shows bank cards in a list, with rows recycled through a holder kept in the view tag. Each row
 * gets the bank name, the card number masked through StringUtils, a state icon with a matching
 * background, and a bank logo that Glide loads from a server path built from the bank code. A
 * check icon is loaded and sized once in the constructor.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.zxb.R;

import java.util.List;

public class BankCardAdapter extends BaseAdapter {

    private Context context = null;

    private List<BankCardItem> items = null;

    private boolean showSelected = false;

    Drawable checkIcon;

    /**
     * Delegates to StringUtils so card numbers here are masked the same way as elsewhere that
     * helper is used.
     */
    private String maskCardNo(String cardNo) {
        return StringUtils.maskBankCard(cardNo);
    }

    public BankCardAdapter(Context context, List<BankCardItem> items,
                           boolean showSelected) {
        this.context = context;
        this.items = items;
        this.showSelected = showSelected;
        checkIcon = context.getResources().getDrawable(R.drawable.banklist_icon_ok);
        // Drawables loaded from resources start with empty bounds; setting them to the minimum
        // size lets the icon be drawn by setters that do not size the drawable themselves.
        checkIcon.setBounds(0, 0, checkIcon.getMinimumWidth(), checkIcon.getMinimumHeight());
    }


    /**
     * Replaces the list reference without notifying; call notifyDataSetChanged afterwards.
     */
    public void setItems(List<BankCardItem> items) {
        this.items = items;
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
        BankCardViewHolder holder = null;
        BankCardItem item = items.get(position);
        if (convertView == null) {
            holder = new BankCardViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.bank_card_list_item, null);
            holder.bankImage = (ImageView) convertView.findViewById(R.id.iv_bankc_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_bc_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.item_tv_bc_no);
            holder.defaultIcon = (ImageView) convertView.findViewById(R.id.item_iv_default);
            holder.background = (LinearLayout) convertView.findViewById(R.id.bank_list_item_background);
            convertView.setTag(holder);
        } else {
            holder = (BankCardViewHolder) convertView.getTag();
        }
        holder.nameView.setText(item.getBankName());
        holder.numberView.setText(maskCardNo(item.getCardNo()));
        // State 1 marks the default card with its own icon and highlighted background, -1 gets the
        // failure icon, and any other value gets the neutral icon. Both non-default branches reset
        // the background, so a recycled row that once showed the default card loses its highlight.
        if (item.getState() == 1) {
            holder.defaultIcon.setImageResource(R.drawable.bankcard_state_daulft);
            holder.background.setBackgroundResource(R.drawable.bank_item_shape_default);
        } else {
            if (item.getState() == -1) {
                holder.defaultIcon.setImageResource(R.drawable.bankcard_state_false);
            } else {
                holder.defaultIcon.setImageResource(R.drawable.bankcard_state_none);
            }
            holder.background.setBackgroundResource(R.drawable.bank_item_shape);
        }
        // The image name is the bank code plus .jpg. Glide clears any earlier load bound to the
        // same recycled ImageView before starting this one, so fast scrolling does not leave
        // another bank's logo in the row.
        Glide.with(context).load("http://203.0.113.10:8080/mpcctp/file/bankimg/" + item.getBankCode() + ".jpg").centerCrop().into(holder.bankImage);
        return convertView;
    }

    /**
     * Per-row view cache stored in the row's tag.
     */
    class BankCardViewHolder {
        ImageView bankImage;
        TextView nameView;
        TextView numberView;
        ImageView defaultIcon;
        LinearLayout background;
    }
}
