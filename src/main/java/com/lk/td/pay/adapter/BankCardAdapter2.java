/*
 * Binds a list of bank cards to list rows that show each card's bank name, masked number, single
 * and daily limits, card type, default-card state and a bank logo that Glide loads from a URL
 * built from the bank code. getView inflates a row only once. It caches the row's child views in a
 * BankCardViewHolder stored as the row's tag and reuses that holder whenever the list hands back a
 * recycled row. setCards replaces the backing list without calling notifyDataSetChanged, so the
 * list redraws only when notifyDataSetChanged is called separately.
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

/**
 * <银行卡列表适配器>
 */
public class BankCardAdapter2 extends BaseAdapter {

    private Context context;
    /**
     * Backing list shared with the caller; getCount calls size() on it directly, so it must not be
     * null.
     */
    private List<BankCardItem> cards;
    private boolean showDefault = false;
    Drawable okIcon;

    public BankCardAdapter2(Context context, List<BankCardItem> cards,
                            boolean showDefault) {
        this.context = context;
        this.cards = cards;
        this.showDefault = showDefault;
        okIcon = context.getResources().getDrawable(R.drawable.banklist_icon_ok);
        okIcon.setBounds(0, 0, okIcon.getMinimumWidth(), okIcon.getMinimumHeight());
    }

    // 格式化卡号
    private String formatCardNo(String cardNo) {
        return StringUtils.maskCardNo(cardNo);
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
        // Ids are plain positions, so they point at a different card after setCards swaps the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The card is read once up front so that every field bound below comes from the same item.
        BankCardItem item = cards.get(position);
        BankCardViewHolder holder;
        // Only a new row needs inflating and findViewById lookups; a recycled row already carries
        // its holder as tag, and that holder's fields point into that same row.
        if (convertView == null) {
            holder = new BankCardViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.kj_card_list_item, null);
            holder.bankIcon = (ImageView) convertView.findViewById(R.id.iv_bankc_img);
            holder.bankName = (TextView) convertView.findViewById(R.id.item_tv_bc_name);
            holder.cardNo = (TextView) convertView.findViewById(R.id.item_tv_bc_no);
            holder.cardInfo = (TextView) convertView.findViewById(R.id.item_tv_bc_info);
            holder.cardType = (TextView) convertView.findViewById(R.id.item_tv_bc_type);
            holder.defaultIcon = (ImageView) convertView.findViewById(R.id.item_iv_default);
            holder.itemBackground = (LinearLayout) convertView.findViewById(R.id.bank_list_item_background);
            convertView.setTag(holder);
        } else {
            holder = (BankCardViewHolder) convertView.getTag();
        }
        // Every field is rewritten on each call because a recycled row still shows the previous
        // card's values.
        holder.bankName.setText(item.getBankName());
        holder.cardNo.setText(formatCardNo(item.getCardNo()));
        // Limit text is built as single-limit label, amount, currency word, a comma, daily-limit
        // label, amount, currency word; e.g. limits 5000 and 20000 give "<single-limit
        // label>5000<currency word>,<daily-limit label>20000<currency word>".
        holder.cardInfo.setText(context.getString(R.string.single_limite) + item.getSingleLimit() + context.getString(R.string.rmb_word) + "," +
                                context.getString(R.string.day_limite) + item.getDayLimit() + context.getString(R.string.rmb_word));


        if (position == 0) {
            holder.itemBackground.setBackgroundResource(R.drawable.bank_item_shape_default);
        } else {
            holder.itemBackground.setBackgroundResource(R.drawable.bank_item_shape);
        }

        // Flag 1 marks the default card and gets the default icon and highlighted background; -1
        // gets the "false" state icon, any other value the "none" icon, and both non-default cases
        // set the plain background again so a recycled highlighted row does not keep its look.
        int defaultCardFlag = item.getDefaultFlag();
        if (defaultCardFlag == 1) {
            holder.defaultIcon.setImageResource(R.drawable.bankcard_state_daulft);
            holder.itemBackground.setBackgroundResource(R.drawable.bank_item_shape_default);
        } else {
            if (defaultCardFlag == -1) {
                holder.defaultIcon.setImageResource(R.drawable.bankcard_state_false);
            } else {
                holder.defaultIcon.setImageResource(R.drawable.bankcard_state_none);
            }
            holder.itemBackground.setBackgroundResource(R.drawable.bank_item_shape);
        }

        // Only two types are told apart: credit card, otherwise debit (储蓄卡) label.
        if (item.isCreditCard()) {
            holder.cardType.setText(context.getString(R.string.credit_card_kuohao));
        } else {
            holder.cardType.setText(context.getString(R.string.chuxuka_kuohao));
        }
        // Logo URL is the server's bank image folder plus the bank code plus ".jpg"; Glide loads
        // it asynchronously, center-crops it, and binding into a recycled ImageView replaces that
        // view's earlier request.
        Glide.with(context).load("http://203.0.113.10:8080/mpcctp/file/bankimg/" + item.getBankCode() + ".jpg").centerCrop().into(holder.bankIcon);
        return convertView;
    }

    /**
     * Holds one row's child views so rebinding a recycled row skips findViewById.
     */
    class BankCardViewHolder {
        ImageView bankIcon; // 银行标志image
        TextView bankName; // 银行名称
        TextView cardNo; // 银行卡号
        TextView cardInfo; // 单笔、日限额信息
        TextView cardType; // 银行卡类型
        ImageView defaultIcon; // 默认卡标志
        LinearLayout itemBackground;
    }

}
