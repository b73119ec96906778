/*
 * Lists the user's quick-pay bank cards and lets them add a card, unbind one or set a default.
 * onResume reloads the list from the server every time, so returning from the bind screen, or
 * finishing an unbind or default change, shows fresh data. A long press records the card's
 * position in selectedPosition and opens a lazily built popup. Its buttons send the unbind or
 * set-default request for that position, optionally behind a payment password check. When the
 * screen is opened with fromTrade, a tap returns the chosen card to the caller instead.
 */
package com.lk.td.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lk.td.pay.adapter.BankCardAdapter2;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.task.BankImageLoader;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AppConfigChecker;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *快捷账户 银行卡列表界面
 */
public class KuaiJieBankListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read from the lockcanusepwd preference in onCreate. When true, adding a card, unbinding and
	 * setting a default first require a verified payment password dialog.
	 */
	private boolean needPasswordCheck = false;
	/**
	 * Set from the fromTrade intent extra; only then does tapping a card return it as the activity
	 * result.
	 */
	private boolean fromTrade = false;

	private ImageView addCardButton;
	private List<BankCardItem> bankCards = new ArrayList<BankCardItem>();

	private Context context;
	/**
	 * Position of the last long-pressed card; the unbind and set-default requests read bankCards
	 * at this index.
	 */
	private int selectedPosition;

	private ListView bankListView;
	private BankCardAdapter2 bankCardAdapter;
	/**
	 * Created on the first long press and reused afterwards.
	 */
	private PopupWindow cardOptionsPopup;

	TextView unbindButton, setDefaultButton, defaultHintView;

	LinearLayout backButton;

	/**
	 * 初始化视图，对控件进行赋值操作
	 */
	private void initViews() {
		addCardButton = (ImageView) findViewById(R.id.add_card);
		backButton = (LinearLayout) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addCardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If no payment password is set, or it equals a fixed sentinel value, the user is
				// sent to set one instead of binding a card.
				if (TextUtils.isEmpty(AppConfig.payPwd) || AppConfig.payPwd.equals("d41d8cd98f00b204e9800998ecf8427e")) {
					DialogUtils.showSetPayPwdDialog(activity, false);
				} else {
					// With the check enabled, the bind screen opens only after the dialog reports
					// verification; when the app ID is missing, the pay password setup screen is
					// started as well, before the bind screen.
					if (needPasswordCheck) {
						DialogUtils.showCheckPwdDialog(KuaiJieBankListActivity.this, new DialogUtils.CheckPwdCallback() {
							@Override
							public void onVerified(boolean verified) {
								if (verified) {
									if (AppConfigChecker.isAppIdMissing()) {
										startActivity(new Intent(context, SetPayPwdActivity.class).putExtra("firstSetting", true)
												.putExtra("fromtrade", true));
									}
									startActivity(new Intent(KuaiJieBankListActivity.this, BindKuaiJieActivity.class));

								}
							}
						});
					} else {
						startActivity(new Intent(KuaiJieBankListActivity.this, BindKuaiJieActivity.class));
					}
				}
			}
		});
		bankListView = (ListView) findViewById(R.id.bank_listview);
		// Replaces the field's initial list. The adapter is given this list, and loadBankCards
		// refills it and passes it again through setCards.
		bankCards = new ArrayList<BankCardItem>();
		bankCardAdapter = new BankCardAdapter2(context, bankCards, false);
		bankListView.setAdapter(bankCardAdapter);
		// 点击激活控件
		bankListView.setOnItemClickListener(onItemClickListener);
		// 长按激活控件
		bankListView.setOnItemLongClickListener(onItemLongClickListener);
		TextView titleName = (TextView) findViewById(R.id.common_title_name);
		titleName.setText(R.string.kuaijie_wallet);
	}

	/**
	 * 加载银行卡
	 */
	private void loadBankCards() {
		// The card list request carries no parameters of its own.
		HashMap<String, String> params = new HashMap<String, String>();
		ApiClient.sendSignedRequest(this, JsonFileNames.quick0007Json, params, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String errorMessage) {
				showRequestFailed();
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					BasicResponse resp = new BasicResponse(jsonObject);
					resp = resp.process();
					if (resp.isSuccess()) {
						// optJSONArray returns null when cardList is absent, which reads as no
						// cards.
						JSONArray prodList = resp.getBody().optJSONArray("cardList");
						// Cleared first so that a reload after an unbind or default change does
						// not append duplicates of cards already shown.
						if (bankCards.size() > 0) {
							bankCards.clear();
						}
						for (int index = 0; prodList != null && index < prodList.length(); index++) {
							JSONObject currentJson = prodList.getJSONObject(index);
							BankCardItem card = new BankCardItem();
							card.setBankName(currentJson.optString("bankName"));
							card.setCardName(currentJson.optString("cardName"));
							card.setIssno(currentJson.optString("issno"));
							card.setDefault(currentJson.optInt("isDefault", 0) == 1);
							card.setCardNo(currentJson.optString("cardNo"));
							card.setCnapsCode(currentJson.optString("cnapsCode"));
							card.setIssuerNo(currentJson.optString("issno"));
							card.setPhoneNo(currentJson.optString("cardPhoneNo"));
							card.setCvn2(currentJson.optString("cvn2"));
							card.setValidate(currentJson.optString("validate"));
							card.setIdNo(currentJson.optString("cardIdNo"));
							card.setSingleLimit(AmountFormatter.format(currentJson.optString("singleLimit")));
							card.setDayLimit(AmountFormatter.format(currentJson.optString("dayLimit")));
							// cardType "02" is a credit card (dcflag 02), as the pay screens read it.
							card.setCreditCard(currentJson.optString("cardType").equals("02"));
							// isDefault is read twice. The int is stored as the flag, and a value
							// of 1 also makes this card AppConfig.selectedCard; if several cards
							// report 1, the last one in the array wins.
							int isDefault = currentJson.optInt("isDefault");
							card.setDefaultFlag(isDefault);
							if (isDefault == 1) {
								card.setDefault(true);
								AppConfig.selectedCard = card;
							} else {
								card.setDefault(false);
							}
							// Every card from this list is marked as a quick-pay card.
							card.setKuaiJie(true);
							bankCards.add(card);
						}
						if (bankCardAdapter == null) {
							bankCardAdapter = new BankCardAdapter2(context, bankCards, true);
							bankListView.setAdapter(bankCardAdapter);
						} else {
							bankCardAdapter.setCards(bankCards);
							bankCardAdapter.notifyDataSetChanged();
						}
						// The add button is made visible once a load succeeds.
						addCardButton.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
				dismissLoadingDialog();
				// Starts one image loader per loaded card, fetching an image named by the card's
				// bank image code; each finished load redraws the whole list through the adapter.
				for (int i = 0; i < bankCards.size(); i++) {
					final BankCardItem item = bankCards.get(i);
					BankImageLoader loader = new BankImageLoader(item, new BankImageLoader.ImageLoadCallback() {
						@Override
						public void onLoaded() {
							bankCardAdapter.notifyDataSetChanged();
						}
					});
					loader.execute(new String[] { "http://203.0.113.10:8080/mpcctp/file/bankimg/" + item.getBankImgCode() + ".jpg" });
				}
			}
		});
	}

	/**
	 * 删除选中卡
	 */
	private void unbindSelectedCard() {
		// Reads the card at selectedPosition, set by the last long press; a card with an empty
		// number sends no request.
		String cardNo = bankCards.get(selectedPosition).getCardNo();
		if (!TextUtils.isEmpty(cardNo)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("cardNo", cardNo);
			ApiClient.sendSignedRequest(this, JsonFileNames.quick0005Json, params, new ResultListener() {

				@Override
				public void onStart() {
					showLoadingDialog();
				}

				@Override
				public void onError(String errorMessage) {
					showRequestFailed();
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Logger2.logToFile("KUAIJIE_UNBIND_CARD", jsonObject);
					try {
						BasicResponse resp = new BasicResponse(jsonObject);
						resp = resp.process();
						if (resp.isSuccess()) {
							ToastUtil.showShortSuccessToast(context, "操作成功");
							// The reload refreshes the list and its default flags after the server
							// accepts the unbind.
							loadBankCards();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish() {
					dismissLoadingDialog();
				}

			});
		}
	}

	/***
	 * 设置默认卡
	 */
	private void setSelectedCardAsDefault() {

		// Same guard as unbinding: an empty card number means no request is sent.
		String cardNo = bankCards.get(selectedPosition).getCardNo();

		if (!TextUtils.isEmpty(cardNo)) {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("cardNo", cardNo);

			ApiClient.sendSignedRequest(this, JsonFileNames.quick0009Json, params, new ResultListener() {

				@Override
				public void onStart() {
					showLoadingDialog();
				}

				@Override
				public void onError(String errorMessage) {
					showRequestFailed();
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Logger2.logToFile("KUAIJIE_SET_DEFAULT", jsonObject);
					try {
						BasicResponse resp = new BasicResponse(jsonObject);
						resp = resp.process();
						if (resp.isSuccess()) {
							ToastUtil.showShortSuccessToast(context, "操作成功");
							// The reload brings back the new default flag, which moves
							// AppConfig.selectedCard to this card if the server now reports it as
							// the default.
							loadBankCards();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFinish() {
					dismissLoadingDialog();
				}
			});

		}
	}

	public void initPopupWindow(Context context) {
		// 绑定布局
		View popupWindow = LayoutInflater.from(this.context).inflate(R.layout.pop_banlcard, null);
		// The trailing true makes the popup focusable so it takes input while shown.
		cardOptionsPopup = new PopupWindow(popupWindow, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// 注册各个控件
		setDefaultButton = (TextView) popupWindow.findViewById(R.id.tv_bc_default);
		defaultHintView = (TextView) popupWindow.findViewById(R.id.tv_bc_is_default);
		defaultHintView.setOnClickListener(this);
		setDefaultButton.setOnClickListener(this);

		unbindButton = (TextView) popupWindow.findViewById(R.id.tv_bc_unbind);
		unbindButton.setOnClickListener(this);
		// 配置PopupWindow
		cardOptionsPopup.setFocusable(true);
		cardOptionsPopup.setOutsideTouchable(true);
		// A background drawable is set so that outside touches can close the popup.
		cardOptionsPopup.setBackgroundDrawable(new BitmapDrawable());
	}

	/*
	 * 点击激活操作
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Outside trade mode a tap has no effect; a long press is the way to act on a card.
			BankCardItem card = (BankCardItem) parent.getItemAtPosition(position);
			if (fromTrade) {
				Bundle bundle = new Bundle();
				// The caller reads the card back under the bankCardItem key, along with RESULT_OK.
				bundle.putSerializable("bankCardItem", (BankCardItem) card);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
	/*
	 * 长按激活操作
	 */
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Stored first so that the popup's buttons act on the card that was pressed.
			selectedPosition = position;
			if (bankCards.size() != 0) {
				if (cardOptionsPopup == null) {
					initPopupWindow(context);
				}
				cardOptionsPopup.showAsDropDown(view);
			}
			// For the default card only the already-default hint shows, so it cannot be unbound or
			// set again from here; other cards show set-default and unbind.
			if ((bankCards.get(position)).isDefault()) {
				setDefaultButton.setVisibility(View.GONE);
				unbindButton.setVisibility(View.GONE);
				defaultHintView.setVisibility(View.VISIBLE);
			} else {
				setDefaultButton.setVisibility(View.VISIBLE);
				unbindButton.setVisibility(View.VISIBLE);
				defaultHintView.setVisibility(View.GONE);
			}
			// Returning true consumes the long press so it is not also delivered as a normal item
			// click.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_banklist_layout);
		// context must be set before initViews, which passes it to the adapter.
		this.context = this;
		fromTrade = getIntent().getBooleanExtra("fromTrade", false);
		needPasswordCheck = MApplication.preferences.getBoolean("lockcanusepwd", false);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the list each time the screen comes back
		// into view, such as after binding a card.
		loadBankCards();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 101) {
			if (data != null) {
				data.getStringExtra("pwd");
			}
		} else if (resultCode == 10) {
			// A result code of 10 from a launched screen closes this list too.
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Every option dismisses the popup before acting; the hint option only reminds the user
		// that the card is already the default settlement card.
		switch (v.getId()) {
		case R.id.tv_bc_is_default:
			cardOptionsPopup.dismiss();
			ToastUtil.showLongToastOnUi(activity, "已是默认结算卡");
			break;
		case R.id.tv_bc_default:
			cardOptionsPopup.dismiss();
			// Setting a default and unbinding share the same gate: with the password check
			// enabled, the request runs only on a verified dialog result.
			if (needPasswordCheck) {
				DialogUtils.showCheckPwdDialog(this, new DialogUtils.CheckPwdCallback() {
					@Override
					public void onVerified(boolean verified) {
						if (verified) {
							setSelectedCardAsDefault();
						}
					}
				});
			} else {
				setSelectedCardAsDefault();
			}
			break;
		case R.id.tv_bc_unbind:
			cardOptionsPopup.dismiss();
			if (needPasswordCheck) {
				DialogUtils.showCheckPwdDialog(this, new DialogUtils.CheckPwdCallback() {
					@Override
					public void onVerified(boolean verified) {
						if (verified) {
							unbindSelectedCard();
						}
					}
				});
			} else {
				unbindSelectedCard();
			}
			break;
		}
	}
}
