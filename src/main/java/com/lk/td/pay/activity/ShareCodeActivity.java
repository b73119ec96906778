/*
 * All the work happens in onCreate; the activity keeps no fields and reads the code from the
 * shared AppConfig each time it is created.
 */
package com.lk.td.pay.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.utils.WxImageSharer;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * Shows AppConfig.custId as the share code and copies it to the clipboard on every create. The
 * button captures share_code_rl and passes it to WxImageSharer.
 */
public class ShareCodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_code);
		CommonTitleBar titlebar = (CommonTitleBar) findViewById(R.id.titlebar_share_code);
		titlebar.bindBackButton(this, true);

		TextView myFenXiang = (TextView) findViewById(R.id.share_code_tv_my_fenxiang);
		myFenXiang.setText(AppConfig.custId);
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The clipboard is overwritten on every create with a plain-text clip whose label is null,
		// replacing whatever the user had copied.
		cmb.setPrimaryClip(ClipData.newPlainText(null, AppConfig.custId));

		findViewById(R.id.share_code_btn_comfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The snapshot is taken at click time from the share_code_rl layout, so it
				// includes the code text set above; the true flag is passed to shareImage as is.
				Bitmap bitmap = ScreenUtils.captureView(activity, findViewById(R.id.share_code_rl));
				WxImageSharer wxImageSharer = new WxImageSharer(activity);
				wxImageSharer.shareImage(bitmap, true);
			}
		});
	}
}
