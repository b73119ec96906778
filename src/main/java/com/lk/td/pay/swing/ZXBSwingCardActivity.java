/*
 * Drives a card reader SDK to read a magnetic-stripe or IC card, then routes the card data to
 * payment or balance query. onCreate binds the views and opens the SDK with a SwipeCardListener. A
 * plug-in event starts a worker thread that reads device info and posts the result to MyHandler.
 * For pay or balance, MyHandler then starts a second thread that requests a swipe. SDK callbacks
 * fill the card arrays, the scalar fields and the shared PosData singleton, then call jump. For
 * payment, jump checks the card's white-list status over HTTP before opening the signature pad;
 * for a balance query it opens the balance confirmation screen.
 */
package com.lk.td.pay.swing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.xswipe.dfh.controller.POSManage;
import com.zenmeza.xswipe.dfh.controller.StatusListener;
import com.lk.td.pay.activity.NameIDcardCheckActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.ErrorHint;
import com.lk.td.pay.golbal.Urls;
import com.lk.td.pay.async.AsyncHttpCilentUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The intent extra "action" picks one of the three ACTION_ modes, and inDate, jump and MyHandler
 * each branch on that mode.
 */
public class ZXBSwingCardActivity extends Activity {

	/**
	 * The "action" extra defaults to 0, so an intent without it runs as a swipe payment.
	 */
	public static final int ACTION_SWING_PAY = 0x0000;
	public static final int ACTION_QUERY_BALANCE = 0x0001;
	public static final int ACTION_BIND_DEVICE = 0x0002;
	/**
	 * Message codes for MyHandler. MSG_ERROR, MSG_NOT_PLUGIN and MSG_DIALOG_DISMISS are the codes
	 * excluded from the success log at the end of handleMessage.
	 */
	public static final int MSG_DIALOG_DISMISS = -10;
	private int action;
	private PosData data;
	private static final int MSG_ERROR = -1;
	private static final int MSG_NOT_PLUGIN = -99;
	private static final int MSG_PLUG_CHANGED = -100;
	private static final int MSG_REQUEST_SWIPECARD = 2;
	private static final int MSG_GET_DATA55 = 3;
	private static final boolean DEBUG_TAG = true;
	private static final int MSG_DEVICEINFO = 1;
	/**
	 * Set only by the plug-in and plug-out callbacks. CommandSendThread checks it before sending
	 * any SDK command and posts MSG_NOT_PLUGIN when it is false.
	 */
	private boolean mIsPlugIn;
	private final String BRUSH_PAY = "刷卡支付";
	private final String BALANCE_QUERY = "余额查询";
	private final String BOUNDMOBILEPOS = "绑定刷卡头";
	private POSManage mSwipeCardManager;
	private String mRandom;
	private String mediaType = "";
	private String payType;
	private String trmmodno;
	private String rateType;
	private String amount;
	private String ICnumber;
	private String Random;
	private String period;
	private String DCdata;
	private Button btn;
	/**
	 * Filled by getDeviceInfo. Index 0 is logged as the device number and becomes trmmodno and the
	 * PosData term number; indexes 1 and 2 are only logged.
	 */
	private String[] mDeviceInfo = new String[3];
	/**
	 * [磁条卡卡号,磁条卡服务代码,磁条卡2磁加密数据,磁条卡3磁加密数据]
	 */
	private String[] mMagenticData = new String[4];
	/**
	 * [IC卡卡号,55域加密数据,非55域加密数据,非55域IC卡序列号,非55域有效期]
	 */
	private String[] mICData = new String[5];
	/**
	 * Created while the activity is constructed, so it is bound to the looper of the thread that
	 * builds the activity.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Static so the static updateUI handler can reach it; onDestroy clears it.
	 */
	private static TextView text;

	private CommonTitleBar titlebar_swing_ldcard;
	private TextView restBtn;
	private TextView cashin_account_text;
	private TextView cashin_show_msg_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swing_card);

		action = getIntent().getIntExtra("action", 0);
		data = PosData.getPosData();
		data.setPostype(PosData.POSTYPE.NORMAL);

		// The pay amount is treated as fen and is shown in yuan through fenToYuan.
		amount = PosData.getPosData().getPayAmt();
		cashin_account_text = (TextView) findViewById(R.id.cashin_account_text);
		cashin_account_text.setText(AmountFormatter.fenToYuan(amount) + "元");
		cashin_show_msg_text = (TextView) findViewById(R.id.cashin_show_msg_text);
		titlebar_swing_ldcard = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
		restBtn = titlebar_swing_ldcard.showTvMore();
		titlebar_swing_ldcard.setActName("余额查询");
		restBtn.setText("重置");
		// The reset button requests a new swipe, which first empties both card arrays.
		restBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSwipeCard();
			}
		});
		titlebar_swing_ldcard.setCanClickDestory(ZXBSwingCardActivity.this, true);
		text = cashin_show_msg_text;

		// Views and the shared text field are bound before the SDK opens, because listener
		// callbacks write to them.
		inDate();

		initZxbSdk();

	}

	private void inDate() {
		// Balance query hides the swipe panel. Bind mode only changes the title.
		if (action == ZXBSwingCardActivity.ACTION_QUERY_BALANCE) {

			findViewById(R.id.panel_swingcard).setVisibility(View.GONE);
			titlebar_swing_ldcard.setActName("余额查询");

		} else if (action == ZXBSwingCardActivity.ACTION_SWING_PAY) {

			titlebar_swing_ldcard.setActName("刷卡支付");
		} else if (action == ZXBSwingCardActivity.ACTION_BIND_DEVICE) {

			titlebar_swing_ldcard.setActName("绑定刷卡头");
		}

	}

	/**
	 * Called after a complete read: onCardData for magnetic cards and onGetICDataNo55 for IC
	 * cards. Bind mode does nothing further here.
	 */
	private void jump() {
		data.setTermType("02");
		if (action == ZXBSwingCardActivity.ACTION_SWING_PAY) {
			checkCardWhite();
		} else if (action == ZXBSwingCardActivity.ACTION_QUERY_BALANCE) {
			gotoBalanceQuery();
		} else if (action == ZXBSwingCardActivity.ACTION_BIND_DEVICE) {

		}
	}

	/**
	 * Posts the card number, customer id, amount and media type. RSPCOD "1" goes straight to
	 * payment and "0" asks the user first; any other code leaves the screen as it is.
	 */
	private void checkCardWhite() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cardNo", cardNo);
		params.put("custId", AppConfig.custId);
		params.put("payAmt", amount);
		params.put("mediaType", mediaType);
		AsyncHttpCilentUtil.getInstance().post(this, Urls.ISWHITECARD, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String content = new String(responseBody);
				try {
					// A body without a REP_BODY object or an RSPCOD key throws JSONException,
					// which is shown as a parse-failure toast.
					JSONObject obj = new JSONObject(content).getJSONObject("REP_BODY");
					if (obj.getString("RSPCOD").equals("1")) {
						gotoPay();
					} else if (obj.getString("RSPCOD").equals("0")) {
						isWhiteCardDialog();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ZXBSwingCardActivity.this, "数据解析失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(ZXBSwingCardActivity.this, "网络请求失败，请重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * "否" continues to the signature pad. "是" opens the name and ID check with the upgrade level
	 * as a string and leaves this activity open.
	 */
	private void isWhiteCardDialog() {
		// 自定义对话框,弹出信息内容
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//设置弹出框的标题
		builder.setTitle("提示");
		//设置弹出框的消息
		builder.setMessage("请确认是否秒到");
		//设置否的按钮
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoPay();
			}
		});
		//设置确认按钮
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(ZXBSwingCardActivity.this,NameIDcardCheckActivity.class).putExtra("USER_LEVEL", AppConfig.upgrade+""));
			}
		});
		// The dialog is kept fully opaque and placed at the bottom of the screen.
		AlertDialog dialog = builder.create();
		//获得当前窗体
		Window window = dialog.getWindow();
		//获得布局参数对象
		WindowManager.LayoutParams LP = window.getAttributes();
		//设置显示的透明度
		LP.alpha = 1.0f;
		//设置窗体显示的位置
		window.setGravity(Gravity.BOTTOM);
		//给窗体设置布局参数
		window.setAttributes(LP);
		//显示窗体
		dialog.show();
	}

	/**
	 * The SDK stays open for the life of the activity; onDestroy closes it.
	 */
	private void initZxbSdk() {
		mSwipeCardManager = POSManage.getInstance(this);
		//设置监听器
		mSwipeCardManager.setListener(ZXBSwingCardActivity.this, new SwipeCardListener());
		//设置是否打印debug Log
		mSwipeCardManager.setDebugMode(false);
		//初始化
		mSwipeCardManager.open();
	}

	/**
	 * Only the two card arrays are reset. Scalar fields such as cardNo, period or DCdata keep
	 * values from an earlier read until a new callback overwrites them.
	 */
	public void onSwipeCard() {
		//清空之前的数据
		mMagenticData = new String[4];
		mICData = new String[5];

		// The swipe request runs on a CommandSendThread instead of the calling thread.
		new CommandSendThread(MSG_REQUEST_SWIPECARD).start();
	}

	private void updataMsg(String msg) {
		// Null or empty text is ignored, so the previous message stays on screen.
		if (!TextUtils.isEmpty(msg)) {
			cashin_show_msg_text.setText(msg);
		}
	}

	/**
	 * The card data is already in PosData, so no extras are passed. Finishing here keeps Back from
	 * returning to the reader screen.
	 */
	private void gotoPay() {
		System.out.println("=============================================================");
		System.out.println(PosData.getPosData().toString());
		System.out.println("=============================================================");
		Intent in = new Intent(this, SignaturePadActivity.class);
		startActivity(in);
		finish();
	}

	private String cardNo;
	private String track;

	/**
	 * Forwards the fields gathered by the listener as extras, with the transaction type fixed at
	 * "06". A field the current card path did not set is passed as whatever it already holds.
	 */
	private void gotoBalanceQuery() {
		Intent in = new Intent(this, CardBalanceConfirmActivity.class);
		in.putExtra("CardNo", cardNo);
		in.putExtra("TRACK", track);
		in.putExtra("DCdata", DCdata);
		in.putExtra("tratyp", "06");
		in.putExtra("ICnumber", ICnumber);
		in.putExtra("trmmodno", trmmodno);
		in.putExtra("RATE_TYPE", rateType);
		in.putExtra("PAY_TYPE", payType);
		in.putExtra("randomNum", Random);
		in.putExtra("PERIOD", period);
		startActivity(in);
		finish();
	}

	/**
	 * The magnetic path fills mMagenticData through onCardNum and onCardData. The IC path fills
	 * mICData through onICCard, onGetICData55 and onGetICDataNo55.
	 */
	private class SwipeCardListener implements StatusListener {

		@Override
		public void onCardNum(String cardNum, String srvNum) {
			mMagenticData[0] = cardNum;//磁条卡卡号
			mMagenticData[1] = srvNum;//服务代码
			cardNo = cardNum;
			data.setCardNo(cardNum);
		}

		@Override
		public void onCardData(String trackTwo, String trackThree, String random) {
			text.setText("正在读取数据...");
			mMagenticData[2] = trackTwo;//二磁数据
			mMagenticData[3] = trackThree;
			Random = random;
			payType = "01";
			// Both tracks are joined into one string, for example "A" and "B" become "A|B".
			data.setTrack(trackTwo + "|" + trackThree);
			data.setRandom(random);
			// Media type "01" marks a magnetic read and "02" an IC read; checkCardWhite sends the
			// same value.
			data.setMediaType("01");
			mediaType = "01";
			System.out.println("=====磁条卡加密数据=====");
			System.out.println("随机数 " + random);
			System.out.println("=====磁条卡加密数据=====");
			jump();
		}

		@Override
		public void onPlugIn() {
			mIsPlugIn = true;
			Toast.makeText(ZXBSwingCardActivity.this, "刷卡器插入", Toast.LENGTH_SHORT).show();
			// Plugging in the reader starts the chain: device info, then MyHandler, then a swipe
			// request.
			new CommandSendThread(MSG_DEVICEINFO).start();
		}

		@Override
		public void onPlugOut() {
			mIsPlugIn = false;
			Toast.makeText(ZXBSwingCardActivity.this, "未检测到刷卡器,请确保刷卡器插入", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinishAdapte(boolean isSuccess) {
		}

		@Override
		public void onStartAdapte() {
		}

		@Override
		public void onGetICData55(String result) {
			text.setText("正在读卡，请稍后...");
			mICData[1] = result;
			DCdata = result;
			payType = "02";
			data.setIcdata(result);
			System.out.println("55域密文数据 = " + result);
		}

		@Override
		public void onGetICDataNo55(final String icCardNum, final String result, String icSeqNum,
				String validDate, String random) {
			text.setText("正在读卡，请稍后...");
			mICData[2] = result;
			mICData[3] = icSeqNum;
			mICData[4] = validDate;
			ICnumber = icSeqNum;
			// The card number comes from mICData[0], which is set only in onICCard, so cardNo
			// stays null if onGetICDataNo55 runs without it.
			cardNo = mICData[0];
			Random = random;
			period = validDate;
			System.out.println("==========非55域数据==========");
			System.out.println("random = " + random);
			System.out.println("==========非55域数据==========");
			data.setMediaType("02");
			mediaType = "02";
			data.setTrack(result);
			data.setCrdnum(icSeqNum);
			data.setPeriod(validDate);
			data.setRandom(random);
			jump();
		}

		@Override
		public void onICCard(String cardNum) {
			mICData[0] = cardNum;
			data.setCardNo(cardNum);
			System.out.println("????????????????????????????");
		}

		@Override
		public void onDetectICCard() {
			updataMsg("正在读卡，请稍后.");
			System.out.println("=========================");
			System.out.println("=========onDetectICCard=============");
		}

		@Override
		public void onError(int errorCode) {
			// The error code is looked up in ErrorHint.errorMap, and the mapped hint is shown
			// before the retry text.
			updataMsg(ErrorHint.errorMap.get(errorCode) + ":读取失败，请重试.");
		}
	}

	/**
	 * Writes the message object to the shared text view when one is attached; the message code is
	 * ignored.
	 */
	private static Handler updateUI = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String message = (String) msg.obj;
			if (text != null) {
				text.setText(message);
			}
			return false;
		}
	});

	private static class MyHandler extends Handler {
		/**
		 * A soft reference, so queued messages do not hold the activity strongly.
		 */
		private SoftReference<ZXBSwingCardActivity> mRef;

		public MyHandler(ZXBSwingCardActivity act) {
			mRef = new SoftReference<ZXBSwingCardActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			ZXBSwingCardActivity act = mRef.get();
			switch (msg.what) {
				case MSG_DIALOG_DISMISS:
					act.mSwipeCardManager.cancelSwipeCard();
					break;
				case MSG_PLUG_CHANGED:
					System.out.println("MSG_PLUG_CHANGED=" + act.mIsPlugIn);
					break;

				case MSG_NOT_PLUGIN:
					updateUI.sendMessage(updateUI.obtainMessage(MSG_DEVICEINFO, "请重新插入刷卡器."));
					System.out.println("请插入刷卡器!");
					break;
				case MSG_ERROR:
					act.updataMsg("" + msg.obj);
					System.out.println("" + msg.obj);

					break;
				case MSG_DEVICEINFO:
					System.out.println("==========设备信息==========");
					System.out.println("设备号：" + act.mDeviceInfo[0]);
					System.out.println("设备类型：" + act.mDeviceInfo[1]);
					System.out.println("电量等级：" + act.mDeviceInfo[2]);
					System.out.println("==========设备信息==========");
					// After recording the device number, pay and balance modes request a swipe
					// right away; bind mode stops here.
					act.data.setTermNo(act.mDeviceInfo[0]);

					if (act.action == ZXBSwingCardActivity.ACTION_QUERY_BALANCE || act.action == ZXBSwingCardActivity.ACTION_SWING_PAY) {
						act.onSwipeCard();
					}

					break;
				case MSG_REQUEST_SWIPECARD:
					System.out.println("---请求刷卡---");
					break;

				case MSG_GET_DATA55:

					break;

				default:

					break;
			}
			// Logs success for every code except the three failure or cancel codes, and adds a
			// swipe prompt for MSG_REQUEST_SWIPECARD.
			if (msg.what != MSG_ERROR && msg.what != MSG_NOT_PLUGIN && msg.what != MSG_DIALOG_DISMISS) {
				System.out.println("执行成功!");
				if (msg.what == MSG_REQUEST_SWIPECARD) {
					System.out.println("请刷卡或插入IC卡");
				}
			}
		}
	}

	/**
	 * 不插入刷卡器，无法使用操作按钮，插入刷卡器后可用
	 */
	private class CommandSendThread extends Thread {
		private int mMsgType;

		public CommandSendThread(int msg) {
			mMsgType = msg;
		}

		@Override
		public void run() {
			// Each thread sends one command. A result of 0 counts as success; result starts at -1,
			// so a type with no SDK call reports failure. For example, MSG_ERROR shows "请重试.." and
			// then posts "执行失败,错误码:-1".
			if (mIsPlugIn) {

				int result = -1;
				switch (mMsgType) {

					case MSG_REQUEST_SWIPECARD:
						result = mSwipeCardManager.requestSwipeCard("1");
						break;
					case MSG_DEVICEINFO:
						System.out.println("--------------开始获取设备信息------------------------");
						try {
							// Waits 2000 ms before querying the device. An interrupt is only
							// logged and the query still runs.
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// trmmodno is taken only when the SDK returns 0. An exception leaves
							// result at -1, which is reported as an error.
							result = mSwipeCardManager.getDeviceInfo(mDeviceInfo);
							if (result == 0) {
								trmmodno = mDeviceInfo[0];
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					case MSG_ERROR:
						updataMsg("请重试..");
						break;

					default:
						break;
				}
				if (result == 0) {
					// On success, updateUI shows the swipe prompt and mHandler receives the
					// original command type.
					updateUI.sendMessage(updateUI.obtainMessage(MSG_DEVICEINFO, "请刷卡或插入IC卡"));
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static view only if it still points at this instance's view, so a newer
		// instance's view is kept.
		if (text == cashin_show_msg_text) {
			text = null;
		}
		try {
			// A failure while closing the SDK is only logged, so onDestroy still completes.
			mSwipeCardManager.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
