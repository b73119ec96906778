/*
 * Shows the receipt for a POS trade taken from the TradeBean in the "data" extra, after clearing
 * PosData. If a signature image path exists, it shows the signature panel with the image loaded
 * from a fixed base URL plus that path. It also turns the title bar's "more" text into a send
 * action that runs SmsSendTask with that URL and writes an SMS from the result. Without a path, or
 * if that setup throws, it shows the text receipt filled by fillSlipFields instead. The back key
 * passes through, and other keys are consumed.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.toast.ImageLoaderHelper;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.SmsUtil;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.DateUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.task.SmsSendTask;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * 创建pos交易小票
 */
public class SalesSlipPOSActivity extends BaseActivity{
	/**
	 * Set in onCreate before loadSlipImage runs, because loadSlipImage uses it.
	 */
	private ImageLoaderHelper imageLoader;
	/**
	 * No slip upload runs on this screen, so the back key is passed on from the start.
	 */
	private boolean canExit = true;
	
	private TradeBean tradeBean;
	/**
	 * The full signature URL built in loadSlipImage and passed to SmsSendTask. It stays null when
	 * no image path exists, and in that case the send listener is not attached.
	 */
	private String imageUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tradesales_slip_pos);
		
		imageLoader = ImageLoaderHelper.getInstance(this);
		PosData.getInstance().clear();
		
		tradeBean = (TradeBean) getIntent().getSerializableExtra("data");
		
		// Called after tradeBean is read, since every branch inside it uses tradeBean.
		loadSlipImage();
	}
	
	private void loadSlipImage() {
		CommonTitleBar titlebar = (CommonTitleBar) findViewById(R.id.titlebar_sales);
        titlebar.init(this, true);
        
		ImageView slipImageView = (ImageView) findView(R.id.tradesales_iv);
		String imgUrl = tradeBean.getPaySignImg();
		// The literal string "null" is treated the same as an empty path.
		if (!TextUtils.isEmpty(imgUrl) && !"null".equals(imgUrl)) {// 如果有签名图片则显示电签
			try {
				findView(R.id.tradesales_view).setVisibility(View.GONE);
				findView(R.id.trade_pos_sc_dianqian).setVisibility(View.VISIBLE);
				imageUrl = "http://203.0.113.11:8080/dfposp/" +imgUrl;
				imageLoader.displayImage(imageUrl,
						slipImageView);

                //显示发送电签
                titlebar.getMoreTextView().setText(R.string.send_sales);
                titlebar.getTv_more().setOnClickListener(titleMoreListener);

			} catch (Exception e) {
				e.printStackTrace();
				// On any exception, falls back to the text receipt panel.
				findView(R.id.tradesales_view).setVisibility(View.VISIBLE);
				findView(R.id.trade_pos_sc_dianqian).setVisibility(View.GONE);
				fillSlipFields();
			}
		} else {
			findView(R.id.tradesales_view).setVisibility(View.VISIBLE);
			findView(R.id.trade_pos_sc_dianqian).setVisibility(View.GONE);
			fillSlipFields();
		}

	}
	
	/**
	 * Fills each receipt text view from tradeBean. busType must not be null, because equals is
	 * called on it: "01", "02" and "03" map to string resources, and any other value shows "--".
	 */
	private void fillSlipFields() {
		((TextView) findViewById(R.id.pos_slip_merchant_custID)).setText(tradeBean
				.getCustNo());
		((TextView) findViewById(R.id.pos_slip_merchant_custName)).setText(tradeBean
				.getCustName());
		((TextView) findViewById(R.id.pos_slip_ord_date)).setText(tradeBean
				.getTarnTime());
		((TextView) findViewById(R.id.pos_slip_ord_amt)).setText(AmountFormatter
				.format(nullToEmpty(tradeBean.getTranAmt())) + "元");
		((TextView) findView(R.id.pos_slip_posSN)).setText(tradeBean.getTerNo());
		((TextView) findView(R.id.pos_slip_bank)).setText(tradeBean.getIssNam());
		((TextView) findView(R.id.pos_slip_shou_bank)).setText(tradeBean.getOrdTrspdt());
		((TextView) findView(R.id.pos_slip_bankNO)).setText(StringUtils.maskBankCard(tradeBean
				.getAgentId()));
		TextView orderType = (TextView) findView(R.id.pos_slip_ord_style);
		String busType = tradeBean.getBusType();
		if (busType.equals("01")) {
			orderType.setText(getString(R.string.pos_receipt));
		} else if (busType.equals("02")) {
			orderType.setText(getString(R.string.consumption));
		} else if (busType.equals("03")) {
			orderType.setText(getString(R.string.withdraw));
		} else {
			orderType.setText("--");
		}

		TextView setProid = (TextView) findView(R.id.pos_slip_proid);

		// Example: "202512" becomes "2025/12". Values of 4 characters or fewer leave the view as
		// laid out.
		if (tradeBean.getOrdExpdat().length() > 4) {

			setProid.setText(tradeBean.getOrdExpdat().substring(0, 4) + "/"
					+ tradeBean.getOrdExpdat().substring(4, 6));
		}
		((TextView) findView(R.id.pos_slip_piciNo)).setText(tradeBean.getOrdTrsvdat());
		((TextView) findView(R.id.pos_slip_pingzhengNO)).setText(tradeBean.getOrdseqNo());
		((TextView) findView(R.id.pos_slip_shouquanma)).setText(tradeBean.getOrdAutcod());
		((TextView) findView(R.id.pos_slip_cankaoNO)).setText(tradeBean.getCardType());
		((TextView) findView(R.id.pos_slip_ord_date)).setText(DateUtil.formatDateTime(tradeBean
				.getTarnTime()));

		TextView orderAmount = (TextView) findView(R.id.pos_slip_ord_amt);

		// Overwrites the amount set earlier on the same view. Values with or without a '0' are
		// formatted as given, keeping their decimals.
		if (!TextUtils.isEmpty(tradeBean.getTranAmt())) {
			if (tradeBean.getTranAmt().contains("0")) {
				orderAmount.setText(AmountFormatter.format(tradeBean.getTranAmt()) + " 元");
			} else {
				orderAmount.setText(AmountFormatter.format(tradeBean.getTranAmt())
						+ " 元");
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// canExit is never changed in this class, so back always goes to super, and every other
		// key is consumed.
		if (canExit && keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}
	}

    // 处理 null 值的辅助方法
    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The debounced listener plus SystemUtils.isFastClick both guard against repeated taps, and
     * only common_title_more acts. The callback receives an image URL from SmsSendTask and writes
     * an SMS with the card's last four digits, the date in Chinese format and the amount.
     */
    private DebouncedClickListener titleMoreListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()){
                case R.id.common_title_more:
                    if (!SystemUtils.isFastClick()) {
                        //显示短信发送

                        new SmsSendTask(
                                new SmsSendTask.SmsCallback() {

                                    @Override
                                    public void onResult(String imgUrl) {
                                        SmsUtil.sendSms(currentActivity, imgUrl, getString(R.string.your_last_num)
                                                + StringUtils.getLastFourDigits(tradeBean.getAgentId())
                                                + getString(R.string.de_bankbard_yu)
                                                + DateUtil.formatChineseDateTime(tradeBean.getTarnTime())
                                                + getString(R.string.pay_rmb)
                                                + AmountFormatter.format(nullToEmpty(tradeBean.getTranAmt()))
                                                + getString(R.string.rmb_word) + getString(R.string.sms_content));
                                    }

                                }).execute(imageUrl);
                    }
                    break;
                default:
                    //do nothing
                    break;
            }
        }
    };


}
