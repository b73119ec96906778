/*
 * Shows the details of one trade record passed as the serializable extra "data". The amount,
 * status label and bank name go into fixed views. The order number, time, fee and masked card
 * number are appended as key/value rows to a list layout. Without the extra, only the title bar is
 * set up.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DateUtil;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * 交易详情：没有签购单的记录（提现等）显示金额、状态与明细
 */
public class WithdrawDetailsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_details);
		((CommonTitleBar) findViewById(R.id.titlebar_dealdetail)).setTitleText(getString(R.string.order_detail))
				.setBackButton(this, true);
		TradeBean trade = (TradeBean) getIntent().getSerializableExtra("data");
		// With no record passed, the method returns early and every detail field stays empty.
		if (trade == null) {
			return;
		}
		((TextView) findViewById(R.id.tv_withdraw_detail_orderAmount)).setText(AmountFormatter.format(trade.getTranAmt()));
		((TextView) findViewById(R.id.tv_withdraw_detail_orderStatus)).setText(stateText(trade.getTranState()));
		((TextView) findViewById(R.id.trade_detail_yinhang)).setText(trade.getIssNam());
		LinearLayout rows = findView(R.id.ll_withdraw_detail);
		addRow(rows, getString(R.string.order_no_colon), trade.getPrdNo());
		addRow(rows, getString(R.string.date_time_n), DateUtil.formatDateTime(trade.getTarnTime()));
		addRow(rows, getString(R.string.trade_fee), AmountFormatter.format(trade.getFee()));
		addRow(rows, getString(R.string.card_no_n), StringUtils.maskBankCard(trade.getBankCardNo()));
	}

	/**
	 * Maps the trade state code to a label: "01" success, "02" failure and "04" processing. Any
	 * other code, including null, shows as untreated; for example "03" gives the untreated label.
	 */
	private String stateText(String state) {
		if ("01".equals(state)) {
			return getString(R.string.trade_success);
		} else if ("02".equals(state)) {
			return getString(R.string.trade_fail);
		} else if ("04".equals(state)) {
			return getString(R.string.being_processed);
		}
		return getString(R.string.untreated);
	}

	/**
	 * Inflates with rows as the parent so the row gets that parent's layout params, but attaches
	 * it by hand. Each call therefore appends one row, and rows appear in call order.
	 */
	private void addRow(LinearLayout rows, String key, String value) {
		View row = LayoutInflater.from(this).inflate(R.layout.deal_detail_item_explain, rows, false);
		((TextView) row.findViewById(R.id.deal_detail_explain_key)).setText(key);
		((TextView) row.findViewById(R.id.deal_detail_explain_value)).setText(value);
		rows.addView(row);
	}
}
