/*
 * Binds a card reader by opening a reader SDK, waiting for it to be plugged in, reading its device
 * information on a background thread and passing the first device-info value to a confirmation
 * screen. onCreate sets up the views and handler, then initZxbSdk registers the listeners and
 * opens the manager. A plug-in event sets mIsPlugIn and starts a CommandSendThread that fills
 * mDeviceInfo and posts the result to MyHandler. On success the handler stores mDeviceInfo[0] in
 * trmmodno and jumps to EquAddConfirmActivity, finishing this screen, and onDestroy closes the
 * manager.
 */
package com.lk.td.pay.swing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeza.xswipe.dfh.controller.AudioController;
import com.zenmeza.xswipe.dfh.controller.POSManage;
import com.zenmeza.xswipe.dfh.controller.StatusListener;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.ErrorHint;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.lang.ref.SoftReference;

public class BindDeviceActivity extends Activity {

	private static final int MSG_DEVICEINFO = 1;
	private static final int MSG_REQUEST_SWIPECARD = 2;
	private static final int MSG_GET_DATA55 = 3;
	private static final int MSG_GET_DATANO55 = 4;
	private static final int MSG_WRITE_ID_KEY = 8;
	private static final int MSG_SWITCH_TO_UPGRADEMODE = 9;
	private static final int MSG_WRITE_TRANSKEY = 11;
	private static final int MSG_ERROR = -1;
	private static final int MSG_PLUG_CHANGED = -100;
	private static final int MSG_NOT_PLUGIN = -99;
	private static final boolean DEBUG_TAG = true;

	/**
	 * Filled in place by getDeviceInfo on the worker thread and read by MyHandler on the main
	 * thread; index 0 becomes trmmodno, and indices 1 and 2 are only logged.
	 */
	private String[] mDeviceInfo = new String[3];
	private String[] mMagenticData = new String[4];
	private String[] mICData = new String[5];
	private LinearLayout cashin_step_two_layout;
	private TextView cashin_show_msg_text, txt_name;
	private TextView cashin_account_text;
	private TextView showText;
	private String enTrack2lenght;
	private String enTrack3lenght;
	private boolean mIsPlugIn;
	private POSManage mSwipeCardManager;
	private TextView text;
	private MyHandler mHandler;
	private PosData data;
	private String trmmodno;
	private String posType;
	private CommonTitleBar titlebar_swing_ldcard;
	private TextView restBtn;
	private int action;
	public final static int ACTION_SWING_PAY = 0;
	public final static int ACTION_QUERY_BALANCE = 1;
	public final static int ACTION_BIND_DEVICE = 2;
	public final static int MSG_DIALOG_DISMISS = -10;
	private  String mRandom;
	private String intent;

	/**
	 * For every message it sets the status text to msg.obj cast to String; neither switch branch
	 * does anything further.
	 */
	public Handler updateUI = new Handler() {
		public void handleMessage(android.os.Message msg) {
			text.setText((String) msg.obj);
			switch (msg.what) {
			case MSG_DEVICEINFO:

				break;
			case MSG_REQUEST_SWIPECARD:

				break;
			default:
				break;
			}
		};
	};
	private ListView appListView;
	private Button btn;
	private int type = 10;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swing_card);
		action = getIntent().getIntExtra("action", 0);
		data = PosData.getPosData();
		// Forwarded as the "type" extra; a missing extra gives 4, replacing the field's initial
		// 10.
		type = getIntent().getIntExtra("type", 4);
		cashin_step_two_layout = (LinearLayout) findViewById(R.id.cashin_step_two_layout);
		cashin_step_two_layout.setVisibility(View.GONE);
		cashin_show_msg_text = (TextView) findViewById(R.id.cashin_show_msg_text);

		titlebar_swing_ldcard = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
		txt_name = titlebar_swing_ldcard.getTv_name();
		txt_name.setText("设备绑定");
		restBtn = titlebar_swing_ldcard.showTvMore();
		restBtn.setText("重置");
		restBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-runs the device-info read; if no reader is plugged in, the thread only posts
				// MSG_NOT_PLUGIN.
				text.setText("正在获取设备信息，请稍等！");
				new CommandSendThread(MSG_DEVICEINFO).start();
			}
		});
		titlebar_swing_ldcard.getBtn_back().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.panel_swingcard).setVisibility(View.GONE);

		// Must be assigned before MyHandler is built, because the handler keeps its own reference
		// to this TextView for error text.
		text = cashin_show_msg_text;
		mHandler = new MyHandler(this, text);

		// Runs last, after mHandler exists, because plug events from the SDK post to mHandler at
		// once.
		initZxbSdk();
	}

	private void jump() {

		gotoBoundMobilePos();

	}

	private void initZxbSdk() {
		mSwipeCardManager = POSManage.getInstance(this);
		// The listeners are registered before open() so that plug and error events reach
		// SwipeCardListener.
		mSwipeCardManager.setListener(this, new SwipeCardListener());
		mSwipeCardManager.setSendListener(new DataListener());
		mSwipeCardManager.setDebugMode(DEBUG_TAG);
		mSwipeCardManager.open();
	}

	public void onSwipeCard() {
		mMagenticData = new String[4];
		mICData = new String[5];
	}

	/**
	 * 去绑定手机pos
	 */
	private void gotoBoundMobilePos() {
		Intent it = new Intent(this, EquAddConfirmActivity.class);
		it.putExtra("ksn", trmmodno);
		it.putExtra("type", type);
		startActivity(it);
		// Ending this activity triggers onDestroy, which closes the reader manager.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from close is printed and not rethrown, so teardown goes on.
		try {
			mSwipeCardManager.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the plug and error callbacks act; the card-data and adapter callbacks are left empty on
	 * this screen.
	 */
	private class SwipeCardListener implements StatusListener {
		@Override
		public void onPlugIn() {
			mIsPlugIn = true;
			mHandler.sendEmptyMessage(MSG_PLUG_CHANGED);
			text.setText("正在获取设备信息，请稍等！");
			// Each plug-in event starts a new thread, so repeated plug-ins can run several reads.
			new CommandSendThread(MSG_DEVICEINFO).start();
		}

		@Override
		public void onPlugOut() {
			mIsPlugIn = false;
			mHandler.sendEmptyMessage(MSG_PLUG_CHANGED);
			text.setText("请插入刷卡器！");
		}

		@Override
		public void onGetICDataNo55(String icCardNumber, String encTrack,
				String icSerialNo, String cardExpire, String random) {
		}

		@Override
		public void onGetICData55(String data55) {
		}

		@Override
		public void onCardData(String encTrack2, String encTrack3, String random) {
		}

		@Override
		public void onCardNum(String enTrack2, String enTrack3) {
		}

		@Override
		public void onFinishAdapte(boolean success) {

		}

		@Override
		public void onICCard(String icCardNumber) {

		}

		@Override
		public void onStartAdapte() {

		}

		@Override
		public void onDetectICCard() {

		}

		@Override
		public void onError(int code) {

			// Only codes that have an entry in ErrorHint.errorMap change the status text; other
			// codes leave it as it is.
			if (ErrorHint.errorMap.get(code) != null) {
				text.setText(ErrorHint.errorMap.get(code));
			}
		}
	}

	/**
	 * Runs one reader command off the UI thread and reports the outcome to mHandler as a Message.
	 */
	private class CommandSendThread extends Thread {

		private int mMsgType;

		public CommandSendThread(int msgType) {
			mMsgType = msgType;
		}

		@Override
		public void run() {
			if (mIsPlugIn) {
				// Starting at -1 means any type other than MSG_DEVICEINFO goes to the error
				// branch: for example, MSG_REQUEST_SWIPECARD posts MSG_ERROR with "执行失败,错误码:-1".
				int result = -1;
				switch (mMsgType) {
				case MSG_DEVICEINFO:
					try {
						// Waits 2 seconds after plug-in before querying the reader.
						Thread.sleep(2 * 1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					result = mSwipeCardManager.getDeviceInfo(mDeviceInfo);
					break;
				default:
					break;
				}

				// A zero result posts the command's own type with no payload; the handler reads
				// mDeviceInfo straight from the activity.
				if (result == 0) {
					Message msg = Message.obtain(mHandler, mMsgType);
					msg.sendToTarget();
				} else {
					Message msg = Message.obtain(mHandler, MSG_ERROR, "执行失败,错误码:" + result);
					msg.sendToTarget();
				}
			} else {
				mHandler.sendEmptyMessage(MSG_NOT_PLUGIN);
			}
		}
	}

	/**
	 * Static, and it holds the activity only through a SoftReference; the TextView is passed in
	 * separately.
	 */
	private static class MyHandler extends Handler {
		private SoftReference<BindDeviceActivity> mRef;
		private TextView mTvShowMsg;

		public MyHandler(BindDeviceActivity act, TextView tvShowMsg) {
			mRef = new SoftReference<BindDeviceActivity>(act);
			mTvShowMsg = tvShowMsg;
		}

		@Override
		public void handleMessage(Message msg) {
			BindDeviceActivity act = mRef.get();

			switch (msg.what) {
			case MSG_PLUG_CHANGED:
				System.out.println("MSG_PLUG_CHANGED=" + act.mIsPlugIn);
				break;
			case MSG_NOT_PLUGIN:
				System.out.println("请插入刷卡器!");
				break;
			case MSG_DIALOG_DISMISS:
				act.mSwipeCardManager.cancelSwipeCard();
				break;
			case MSG_ERROR:
				mTvShowMsg.setText("获取信息失败！");
				System.out.println("" + msg.obj);
				break;
			case MSG_DEVICEINFO:
				// The device number is copied before jump(), because gotoBoundMobilePos sends
				// trmmodno as the "ksn" extra.
				act.trmmodno = new String(act.mDeviceInfo[0]);
				act.jump();
				System.out.println("=====设备编号：======" + act.trmmodno);
				System.out.println("获取设备信息");
				System.out.println(new String(act.mDeviceInfo[0]));

				System.out.println("==========设备信息==========");
				System.out.println("设备号：" + act.mDeviceInfo[0]);
				System.out.println("设备类型：" + act.mDeviceInfo[1]);
				System.out.println("电量等级：" + act.mDeviceInfo[2]);
				System.out.println("==========设备信息==========");
				break;

			// Falls through to default and only logs.
			case MSG_REQUEST_SWIPECARD:
				System.out.println("---请求刷卡---");
			default:
				break;
			}

			// Every message except these three prints the success line afterwards, including
			// MSG_PLUG_CHANGED and MSG_DEVICEINFO.
			if (msg.what != MSG_ERROR && msg.what != MSG_NOT_PLUGIN
					&& msg.what != MSG_DIALOG_DISMISS) {
				System.out.println("执行成功!");
				if (msg.what == MSG_REQUEST_SWIPECARD) {
					System.out.println("请刷卡或插入IC卡");
				}
			}
		}
	}

	/**
	 * Logs each raw string from the SDK's send listener, posted onto the UI thread.
	 */
	private class DataListener implements AudioController.SendListener {

		@Override
		public void onData(final String str) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					System.out.println(str);
				}
			});
		}

	}

}
