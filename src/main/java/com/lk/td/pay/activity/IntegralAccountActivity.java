/*
 * Shows the user's points account as a credit-style gauge panel. On creation it sets up the title
 * bar, picks a level label from AppConfig.creditLevel, and gives the panel a model built from
 * AppConfig.integral and that label. Each time, the model fixes the scale and its three bands and
 * stamps today's date as the assessment time.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.integral.SesameCreditPanel;
import com.lk.td.pay.wedget.integral.SesameItemModel;
import com.lk.td.pay.wedget.integral.SesameModel;
import com.lk.td.pay.zxb.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class IntegralAccountActivity extends BaseActivity {

	/**
	 * Produces dates as a four-digit year, two-digit month and two-digit day separated by dots.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy.MM.dd");

	/**
	 * Builds a fresh model on each call. Only the score and level text vary; the 100 to 850 scale,
	 * badge, slogan and band list are fixed.
	 */
	private SesameModel model(int score, String message) {
		SesameModel mSesameModel = new SesameModel();
		mSesameModel.setScore(score);
		mSesameModel.setLevelDesc(message);
		mSesameModel.setMinScore(100);
		mSesameModel.setMaxScore(850);
		mSesameModel.setBadgeText("BETA");
		mSesameModel.setSlogan("小积分 大作用");
		mSesameModel.setAssessTime("评估时间:"
				+ simpleDateFormat.format(new Date(System.currentTimeMillis())));

		// The three bands cover the scale with shared endpoints: 100–450, 450–650 and 650–850, so
		// 450 and 650 each end one band and begin the next.
		ArrayList<SesameItemModel> mSesameItemModels = new ArrayList<SesameItemModel>();
		SesameItemModel mSesameItemModel = new SesameItemModel();
		mSesameItemModel.setLevelName("良好");
		mSesameItemModel.setMin(100);
		mSesameItemModel.setMax(450);
		mSesameItemModels.add(mSesameItemModel);
		SesameItemModel mSesameItemModel2 = new SesameItemModel();
		mSesameItemModel2.setLevelName("优秀");
		mSesameItemModel2.setMin(450);
		mSesameItemModel2.setMax(650);
		mSesameItemModels.add(mSesameItemModel2);
		SesameItemModel mSesameItemModel3 = new SesameItemModel();
		mSesameItemModel3.setLevelName("极好");
		mSesameItemModel3.setMin(650);
		mSesameItemModel3.setMax(850);
		mSesameItemModels.add(mSesameItemModel3);
		mSesameModel.setItemModels(mSesameItemModels);

		return mSesameModel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_account);
		CommonTitleBar titlebar = (CommonTitleBar) findViewById(R.id.integral_title);
		titlebar.setTitleText(getString(R.string.integral_account));
		titlebar.bindBackButton(activity, true);

		String uiType;
		// Maps creditLevel 1–4 to a label. Any other value, including 0, gets the same label as 2.
		if (AppConfig.creditLevel == 1) {
			uiType = "信用较差";
		} else if (AppConfig.creditLevel == 2) {
			uiType = "信用良好";
		} else if (AppConfig.creditLevel == 3) {
			uiType = "信用优秀";
		} else if (AppConfig.creditLevel == 4) {
			uiType = "信用极好";
		} else {
			uiType = "信用良好";
		}

		SesameCreditPanel mSesameCreditPanel = (SesameCreditPanel) findViewById(R.id.panel);
		// The score shown is AppConfig.integral, paired with the label chosen above.
		mSesameCreditPanel.setDataModel(model(AppConfig.integral, uiType));
	}

}
