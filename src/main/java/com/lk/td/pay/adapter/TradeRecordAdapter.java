/*
 * Renders transaction history rows: a name derived from the business type code, the formatted
 * amount, the trade time, and a status label coloured by outcome. Both codes are two-digit strings
 * compared literally; unknown business types show "--", and unknown states leave the status view
 * as it was. Rows are recycled through a holder in the view tag, so any field not set on a path
 * keeps the recycled row's value. setTrades swaps the list without notifying.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DateUtil;
import com.lk.td.pay.zxb.R;

import java.util.List;

public class TradeRecordAdapter extends BaseAdapter {
    private List<TradeBean> trades;
    private Context context;

    class TradeRecordViewHolder {
        TextView nameView;
        TextView amountView;
        TextView statusView;
        TextView monthView;
    }

    public TradeRecordAdapter(Context context, List<TradeBean> list) {
        this.context = context;
        this.trades = list;
    }

    /**
     * Replaces the reference only; call notifyDataSetChanged afterwards.
     */
    public void setTrades(List<TradeBean> trades) {
        this.trades = trades;
    }

    @Override
    public int getCount() {
        return trades.size();
    }

    @Override
    public Object getItem(int position) {
        return trades.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TradeRecordViewHolder holder = null;
        // Only set for business type 07, where it names the top-up channel.
        String type = null;
        if (convertView != null) {
            holder = (TradeRecordViewHolder) convertView.getTag();
        } else {
            holder = new TradeRecordViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.deal_record_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_deal_record_name);
            holder.amountView = (TextView) convertView.findViewById(R.id.tv_deal_record_amount);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_deal_record_status);
            holder.monthView = (TextView) convertView.findViewById(R.id.item_trade_tv_month);
            convertView.setTag(holder);
        }
        // toText turns a null code into an empty string so equals never sees null; an empty code
        // falls through to "--".
        String busType = toText(trades.get(position).getBusType());
        if (busType.equals("01")) {
            holder.nameView.setText(context.getString(R.string.receipt));
        } else if (busType.equals("02")) {
            holder.nameView.setText(context.getString(R.string.consumption));//消费
        } else if (busType.equals("03")) {
            holder.nameView.setText(context.getString(R.string.withdraw));//提现
        } else if (busType.equals("04")) {
            holder.nameView.setText(context.getString(R.string.xiao_fei_che_xiao));//消费撤销
        } else if (busType.equals("05")) {
            holder.nameView.setText(context.getString(R.string.xiao_fei_tui_kuan));//消费退款
        } else if (busType.equals("06")) {
            holder.nameView.setText(context.getString(R.string.charge));//充值
        } else if (busType.equals("07")) {
            // For top-ups, order remark 03 means the quick-pay channel and any other remark the
            // card-swipe channel; a null remark becomes "" and gives 充值 (手刷).
            String i = toText(trades.get(position).getOrdRemark());
            if (i.equals("03")) {
                type = "快捷";
            } else {
                type = "手刷";
            }
            holder.nameView.setText("充值" + " (" + type + ")");
        } else {
            holder.nameView.setText("--");
        }

        TradeBean data = trades.get(position);
        // A null or empty amount clears the view, so a reused row does not show another trade's
        // amount.
        if (trades.get(position).getTranAmt() != null && !TextUtils.isEmpty(trades.get(position).getTranAmt())) {
            // An amount string containing any 0 digit is parsed as a double and truncated to whole
            // units before formatting, so "120.50" becomes 120. Amounts with no 0, such as "12.5",
            // go to AmountFormatter unchanged. Parsing throws NumberFormatException for
            // non-numeric text.
            if (trades.get(position).getTranAmt().contains("0")) {
                int amt = (int) Double.parseDouble(trades.get(position).getTranAmt());
                String money = amt + "";
                holder.amountView.setText(AmountFormatter.format(money));
            } else {
                holder.amountView.setText(AmountFormatter.format(trades.get(position).getTranAmt()));
            }
        } else {
            holder.amountView.setText("");
        }
        holder.monthView.setText(DateUtil.formatDateTime(trades.get(position).getTarnTime()));
        // getTranState is compared without a null check, so each trade must carry a state; 01 is
        // the only state drawn in the success colour.
        if (data.getTranState().equals("01")) {
            holder.statusView.setText(context.getString(R.string.trade_success));
            holder.statusView.setTextColor(getStatusColor(true));
        } else if (data.getTranState().equals("02")) {
            holder.statusView.setText(R.string.trade_fail);
            holder.statusView.setTextColor(getStatusColor(false));
        } else if (data.getTranState().equals("03")) {
            holder.statusView.setText(context.getString(R.string.suspiciousss));
            holder.statusView.setTextColor(getStatusColor(false));
        } else if (data.getTranState().equals("00")) {
            if (!busType.equals("03")) {
                if (data.isShou()) {
                    holder.statusView.setText(context.getString(R.string.untransaction));
                } else {
                    holder.statusView.setText(context.getString(R.string.untreated));
                }
            } else {
                holder.statusView.setText(context.getString(R.string.untreated));
            }
            holder.statusView.setTextColor(context.getResources().getColor(R.color.gray));
        } else if (data.getTranState().equals("04")) {
            holder.statusView.setText(context.getString(R.string.being_processed));
            holder.statusView.setTextColor(getStatusColor(false));
        } else if (data.getTranState().equals("05")) {
            holder.statusView.setText(context.getString(R.string.cancled));
            holder.statusView.setTextColor(getStatusColor(false));

        } else if (data.getTranState().equals("06")) {
            holder.statusView.setText(context.getString(R.string.non_payment));
            holder.statusView.setTextColor(getStatusColor(false));
        } else if (data.getTranState().equals("07")) {
            holder.statusView.setText(context.getString(R.string.returned));
            holder.statusView.setTextColor(getStatusColor(false));
        } else if (data.getTranState().equals("08")) {
            holder.statusView.setText(context.getString(R.string.returning));
            holder.statusView.setTextColor(getStatusColor(false));
        } else if (data.getTranState().equals("09")) {
            holder.statusView.setText(context.getString(R.string.chexiao));
            holder.statusView.setTextColor(getStatusColor(false));
        } else if (data.getTranState().equals("13")) {
            holder.statusView.setText(context.getString(R.string.tuikuan));
            holder.statusView.setTextColor(getStatusColor(false));
        }
        // setMinimumHeight takes raw pixels, so 70 is not scaled for screen density.
        convertView.setMinimumHeight(70);
        return convertView;
    }

    /**
     * 获取状态颜色
     *
     * @param isSuccess 是否成功
     * @return 颜色值
     */
    private int getStatusColor(boolean isSuccess) {
        // Success uses the title bar colour; every other state passed here gets the trade list
        // red.
        return isSuccess ? context.getResources().getColor(R.color.titlebar_background)
                : context.getResources().getColor(R.color.tradelist_red);
    }

    /**
     * string转换
     *
     * @param text 原string
     * @return 转换后的string
     */
    private String toText(Object text) {
        // Null-tolerant toString used for the code comparisons in getView.
        return text == null ? "" : text.toString();
    }

}
