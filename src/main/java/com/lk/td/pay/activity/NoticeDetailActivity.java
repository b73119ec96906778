/*
 * Shows one notice's title, content and date from the NoticeBean passed as the "data" extra.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.lk.td.pay.beans.NoticeBean;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * 公告详情
 */
public class NoticeDetailActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_detail_layout);
		((CommonTitleBar) findViewById(R.id.titlebar_notice_detail)).setTitleText(getString(R.string.notice))
				.setBackButton(this, true);
		NoticeBean notice = (NoticeBean) getIntent().getSerializableExtra("data");
		// Without the extra, the title bar still shows and the three text views keep their layout
		// text.
		if (notice != null) {
			((TextView) findViewById(R.id.tv_msg_title)).setText(notice.getTitle());
			((TextView) findViewById(R.id.tv_msg_content)).setText(notice.getMessage());
			((TextView) findViewById(R.id.tv_msg_time)).setText(notice.getDate());
		}
	}
}
