package com.lk.td.pay.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lk.td.pay.activity.IdcardCustPwdVerifyActivity;
import com.lk.td.pay.adapter.RepaymentDetailAdapter;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.wedget.SecurityPasswordEditText;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayDetailFragment extends DialogFragment {

	/**
	 * Card whose holder, ID, phone, CVN2 and validity fields go into both payment requests. It
	 * starts as the "data" argument and is replaced whenever a row in the bank list is tapped.
	 */
	private BankCardItem bankCard;

	/**
	 * Created on the first successful card-list response and reused afterwards, so later responses
	 * only swap its data and refresh.
	 */
	private RepaymentDetailAdapter bankCardAdapter;

	private RelativeLayout payWayLayout;
	private RelativeLayout payDetailLayout;
	private RelativeLayout balanceLayout;

	private TextView amountText;
	private TextView payWayText;
	/**
	 * Kept in step with bankCard by initViews and the list click handler; used only to build the
	 * pay-way label.
	 */
	private String selectedBankName;
	/**
	 * Sent as the "cardNo" request value, so it must match bankCard for both values to describe
	 * the same card.
	 */
	private String selectedCardNo;

	/**
	 * Set only inside the password-complete callback, right before a payment method runs. Each pay
	 * method upper-cases it, so it must not be null by then.
	 */
	private String payPassword;
	private LinearLayout payWayPage;
	private LinearLayout passwordPage;

	private ImageView closeOneButton;
	private ImageView closeTwoButton;
	private ImageView closeThreeButton;
	private ImageView backButton;

	private ListView bankListView;
	private Button confirmButton;
	private SecurityPasswordEditText passwordEdit;


	/**
	 * Optional callback. Every call is null-checked, so a dialog with no listener still pays and
	 * dismisses.
	 */
	private OnPayDoneListener payListener;
	/**
	 * Refilled in place on each card-list response. The same list object is handed to the adapter
	 * when it is first created.
	 */
	private List<BankCardItem> bankCards = new ArrayList<BankCardItem>();

	/**
	 * Read from the "isZHI" argument. It decides whether the finished password goes to payWithCard
	 * or payWithCharge.
	 */
	private boolean chargeZhi = false;

	//动画
	private Animation detailExitAnim;
	/**
	 * The exit and enter animations are shared. Detail-page exit is reused both for going to the
	 * pay-way page and for going to the password page.
	 */
	private Animation detailEnterAnim;
	private Animation wayExitAnim;
	private Animation wayEnterAnim;

	// Switches between the detail, pay-way and password pages, or closes the dialog
	DebouncedClickListener closeClickListener = new DebouncedClickListener() {

		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
				// Detail page out, pay-way list in. re_balance and back_two below both undo
				// exactly this transition.
				case R.id.re_pay_way:
					payDetailLayout.startAnimation(detailExitAnim);
					payDetailLayout.setVisibility(View.GONE);
					payWayPage.startAnimation(wayEnterAnim);
					payWayPage.setVisibility(View.VISIBLE);
					break;
				case R.id.re_balance:
					payDetailLayout.startAnimation(detailEnterAnim);
					payDetailLayout.setVisibility(View.VISIBLE);
					payWayPage.startAnimation(wayExitAnim);
					payWayPage.setVisibility(View.GONE);
					break;
				// Confirming only moves to the password page. The request itself is sent once the
				// password field reports completion.
				case R.id.btn_confirm_pay:
					payDetailLayout.startAnimation(detailExitAnim);
					payDetailLayout.setVisibility(View.GONE);
					passwordPage.startAnimation(wayEnterAnim);
					passwordPage.setVisibility(View.VISIBLE);
					break;
				case R.id.back_two:
					payDetailLayout.startAnimation(detailEnterAnim);
					payDetailLayout.setVisibility(View.VISIBLE);
					payWayPage.startAnimation(wayExitAnim);
					payWayPage.setVisibility(View.GONE);
					break;

				// All three close icons dismiss the same dialog. Any page can close it without
				// resetting the others.
				case R.id.close_one:
					getDialog().dismiss();
					break;
				case R.id.close_two:
					getDialog().dismiss();
					break;
				case R.id.close_three:
					getDialog().dismiss();
					break;
				case R.id.paydetail_fragmet_forget:

					// Opens identity and password verification with firstSetting=true and
					// fromtrade=false. The dialog stays open underneath.
					startActivity(new Intent(getActivity(), IdcardCustPwdVerifyActivity.class).putExtra("firstSetting", true)
							.putExtra("fromtrade", false));

					break;
			}
		}
	};

	/**
	 * Picking a card changes the displayed choice, the "cardNo" request value and bankCard, the
	 * source of every other card field sent.
	 */
	AdapterView.OnItemClickListener bankItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			BankCardItem cardItem = (BankCardItem) parent.getItemAtPosition(position);

			selectedBankName = cardItem.getBankName();
			selectedCardNo = cardItem.getCardNo();
			bankCard = cardItem;

			// Shows the bank name followed by the result of getLastFourDigits in brackets, e.g.
			// bank "X" and a card ending 1234 give "X(1234)".
			payWayText.setText(selectedBankName + "(" + StringUtils.getLastFourDigits(selectedCardNo) + ")");


			payDetailLayout.startAnimation(detailEnterAnim);
			payDetailLayout.setVisibility(View.VISIBLE);
			payWayPage.startAnimation(wayExitAnim);
			payWayPage.setVisibility(View.GONE);


		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The request is asynchronous. Its success handler uses bankListView, which initViews
		// assigns when the dialog is built. The view returned here comes from Fragment's default,
		// since the content is set on the Dialog in onCreateDialog.
		loadCardList();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Fetches the user's cards with a signed request and turns each "cardList" entry into a
	 * BankCardItem for the pay-way list. Errors and start/finish events are ignored, so a failed
	 * load leaves the list as it was.
	 */
	private void loadCardList() {
		HashMap<String, String> params = new HashMap<>();
		//贷记卡：02
		params.put("cardType", "02");

		ApiClient.sendSignedRequest(getActivity(), JsonFileNames.quick0007Json, params, new ResultListener() {
			@Override
			public void onError(String error) {

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onSuccess(JSONObject responseData) {
				try {
					BasicResponse response = new BasicResponse(responseData).process();
					if (response.isSuccess()) {
						// optJSONArray gives null when "cardList" is absent. The loop condition
						// then skips parsing, and the adapter is still set up with an empty list.
						JSONArray cardList = response.getBody().optJSONArray("cardList");
						// Clearing before refilling keeps a repeated load from appending duplicate
						// rows.
						if (bankCards.size() > 0) {
							bankCards.clear();
						}
						for (int j = 0; cardList != null && j < cardList.length(); j++) {
							JSONObject jsonObject = cardList.getJSONObject(j);
							BankCardItem bankCard = new BankCardItem();
							bankCard.setBankName(jsonObject.optString("bankName"));
							bankCard.setCardName(jsonObject.optString("cardName"));
							// bankCode and issno both come from "issno". bankCode is then used to
							// build the card's image file name.
							bankCard.setBankCode(jsonObject.optString("issno"));
							bankCard.setSelected((jsonObject.optInt("isDefault", 0) == 1) ? true : false);
							bankCard.setCardNo(jsonObject.optString("cardNo"));
							bankCard.setCnapsCode(jsonObject.optString("cnapsCode"));
							bankCard.setIssno(jsonObject.optString("issno"));
							bankCard.setCardPhoneNo(jsonObject.optString("cardPhoneNo"));
							bankCard.setCvn2(jsonObject.optString("cvn2"));
							bankCard.setValidate(jsonObject.optString("validate"));
							bankCard.setCardIdNo(jsonObject.optString("cardIdNo"));
							// Limits are formatted for display here. They are not the values sent
							// in requests.
							bankCard.setSingleLimit(AmountFormatter.formatForDisplay(jsonObject.optString("singleLimit")));
							bankCard.setDayLimit(AmountFormatter.formatForDisplay(jsonObject.optString("dayLimit")));
							bankCard.setImageUrl("http://203.0.113.10:8080/mpcctp/file/bankimg/" + bankCard.getBankCode() + ".jpg");
							// optString returns an empty string for a missing field, so the
							// comparison cannot throw. Only an exact "02" marks a credit card.
							bankCard.setCreditCard(jsonObject.optString("cardType").equals("02"));

							// optInt without a fallback gives 0 when "isDefault" is missing. The
							// final selected flag below is therefore true only for an explicit 1.
							int isDefault = jsonObject.optInt("isDefault");

							bankCard.setIsDefault(isDefault);

							//如果为默认卡 selected为true
							if (isDefault == 1) {
								bankCard.setSelected(true);
							}else {
								bankCard.setSelected(false);
							}
							bankCard.setVisible(true);

							bankCards.add(bankCard);
						}
						//实例化一个bankListView的Adapter
						if (bankCardAdapter == null) {
							// The adapter receives the same bankCards instance that later
							// responses refill.
							bankCardAdapter = new RepaymentDetailAdapter(getActivity(),
									bankCards, true);
							bankListView.setAdapter(bankCardAdapter);

						} else {
							bankCardAdapter.setCards(bankCards);
							bankCardAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Must run before any click reaches closeClickListener or bankItemClickListener, since both
	 * call startAnimation with these fields. onCreateDialog calls it before returning the dialog.
	 */
	private void loadAnimations() {
		detailExitAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left);
		wayExitAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_right);
		wayEnterAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_to_left);
		detailEnterAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left_in);
	}

	private void initViews(Dialog dialog) {
		// The arguments must hold a BankCardItem under "data". A missing one makes the getBankName
		// call below fail.
		bankCard = (BankCardItem) getArguments().getSerializable("data");
		chargeZhi = getArguments().getBoolean("isZHI",false);
		// Every view is looked up on the dialog, not on a fragment view, because the layout is set
		// with dialog.setContentView.
		payWayLayout = (RelativeLayout) dialog.findViewById(R.id.re_pay_way);
		payDetailLayout = (RelativeLayout) dialog.findViewById(R.id.re_pay_detail);
		payWayPage = (LinearLayout) dialog.findViewById(R.id.lin_pay_way);
		bankListView = (ListView) dialog.findViewById(R.id.lv_bank);
		balanceLayout = (RelativeLayout) dialog.findViewById(R.id.re_balance);
		confirmButton = (Button) dialog.findViewById(R.id.btn_confirm_pay);
		passwordEdit = (SecurityPasswordEditText) dialog.findViewById(R.id.pass_view);
		passwordPage = (LinearLayout) dialog.findViewById(R.id.lin_pass);

		closeOneButton = (ImageView) dialog.findViewById(R.id.close_one);
		closeTwoButton = (ImageView) dialog.findViewById(R.id.close_two);
		closeThreeButton = (ImageView) dialog.findViewById(R.id.close_three);
		backButton = (ImageView) dialog.findViewById(R.id.back_two);

		amountText = (TextView) dialog.findViewById(R.id.re_pay_amount);
		payWayText = (TextView) dialog.findViewById(R.id.fragment_dialog_payway);

		payWayLayout.setOnClickListener(closeClickListener);
		balanceLayout.setOnClickListener(closeClickListener);
		confirmButton.setOnClickListener(closeClickListener);
		backButton.setOnClickListener(closeClickListener);

		closeOneButton.setOnClickListener(closeClickListener);
		closeTwoButton.setOnClickListener(closeClickListener);
		closeThreeButton.setOnClickListener(closeClickListener);
		bankListView.setOnItemClickListener(bankItemClickListener);

		dialog.findViewById(R.id.paydetail_fragmet_forget).setOnClickListener(closeClickListener);
		
		// The same PosData amount is sent later, passed through AmountFormatter.formatForRequest.
		amountText.setText("¥ " + PosData.getInstance().getAmount());
		selectedBankName = bankCard.getBankName();
		selectedCardNo = bankCard.getCardNo();

		payWayText.setText(selectedBankName + "(" + StringUtils.getLastFourDigits(selectedCardNo) + ")");

		passwordEdit.setSecurityEditCompleListener(new SecurityPasswordEditText.PasswordCompleteListener() {
			@Override
			public void onComplete(String password) {
				// The password is encrypted before use. Only the encrypted form is stored and
				// upper-cased when sent.
				payPassword = CryptoUtil.encrypt(password);

				// The card number comes from the current selection at the moment of completion, so
				// choosing another card after opening still takes effect.
				if (!chargeZhi) {
					payWithCard(selectedCardNo, PosData.getInstance().getAmount());
				}else {
					payWithCharge(selectedCardNo, PosData.getInstance().getAmount());
				}

			}

			@Override
			public void onDelete(String text) {
			}
		});
	}

	/**
	 * The first parameter, whatever its name, is sent as "cardNo", the card picked in the list.
	 * The bankCard* fields come from the chosen card.
	 */
	private void payWithCard(String consumePhone, String amount) {

		HashMap<String, String> payParams = new HashMap<>();
		payParams.put("cardNo", consumePhone);
		payParams.put("amount", AmountFormatter.formatForRequest(amount));
		payParams.put("bankCardNo", bankCard.getCardNo());
		payParams.put("bankCardName", bankCard.getCardName());
		payParams.put("bankCardIdNo", bankCard.getCardIdNo());
		payParams.put("bankCardPhoneNo", bankCard.getCardPhoneNo());
		payParams.put("cvn2", bankCard.getCvn2());
		payParams.put("valiDate", bankCard.getValidate());
		payParams.put("payPwd", payPassword.toUpperCase());

		// Response codes "000000" and "333333" follow the same path: a fixed toast, listener
		// notification, then dismiss. Any other code shows RSPMSG in a message dialog.
		ApiClient.sendSignedRequest(getActivity(), JsonFileNames.svip0001Json, payParams, new ResultListener() {
			@Override
			public void onError(String error) {
				Logger2.printWithTag("onFailure", error);
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}


			@Override
			public void onSuccess(JSONObject responseData) {
				Logger2.logToFile("PAY_VIP", responseData);
				try {
					// The result of process() is not checked. The outcome is decided only by
					// RSPCOD inside "REP_BODY".
					new BasicResponse(responseData).process();
					JSONObject body = responseData.optJSONObject("REP_BODY");
					// getString throws JSONException when RSPCOD is missing. The catch below only
					// prints it, so the user sees nothing and the dialog stays open.
					if (body.getString("RSPCOD").equals("000000") || body.getString("RSPCOD").equals("333333")) {
						ToastUtil.showLongToastOnUi(getActivity(), "升级成功");
						if (payListener != null){
							payListener.onPayFinished();
						}
						getDialog().dismiss();
					}else {
						DialogUtils.showMessage(getActivity(), body.optString("RSPMSG"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Builds the same parameters as payWithCard but sends them to the zvip0001 request. It treats
	 * "333333" differently from "000000".
	 */
	private void payWithCharge(String consumePhone, String amount) {

		HashMap<String, String> payParams = new HashMap<>();
		payParams.put("cardNo", consumePhone);
		payParams.put("amount", AmountFormatter.formatForRequest(amount));
		payParams.put("bankCardNo", bankCard.getCardNo());
		payParams.put("bankCardName", bankCard.getCardName());
		payParams.put("bankCardIdNo", bankCard.getCardIdNo());
		payParams.put("bankCardPhoneNo", bankCard.getCardPhoneNo());
		payParams.put("cvn2", bankCard.getCvn2());
		payParams.put("valiDate", bankCard.getValidate());
		payParams.put("payPwd", payPassword.toUpperCase());

		ApiClient.sendSignedRequest(getActivity(), JsonFileNames.zvip0001Json, payParams, new ResultListener() {
			@Override
			public void onError(String error) {
				Logger2.printWithTag("onFailure", error);
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onSuccess(JSONObject responseData) {
				Logger2.logToFile("CHARGEZHI", responseData);
				try {
					new BasicResponse(responseData).process();
					JSONObject body = responseData.optJSONObject("REP_BODY");
					// "000000" gets the fixed toast. "333333" instead shows the server's RSPMSG as
					// the toast, but both notify the listener and dismiss.
					if (body.getString("RSPCOD").equals("000000")) {
						ToastUtil.showLongToastOnUi(getActivity(), "升级成功");
						if (payListener != null){
							payListener.onPayFinished();
						}
						getDialog().dismiss();
					}else if (body.getString("RSPCOD").equals("333333")){
						ToastUtil.showLongToastOnUi(getActivity(), body.optString("RSPMSG"));
						if (payListener != null){
							payListener.onPayFinished();
						}
						getDialog().dismiss();
					} else {
						// Any other code leaves the dialog on the password page, behind the server
						// message.
						DialogUtils.showMessage(getActivity(), body.optString("RSPMSG"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}


	/**
	 * Must be set before a payment succeeds for the caller to hear about it. Setting it again
	 * replaces the previous listener.
	 */
	public void setPayListener(OnPayDoneListener payListener) {
		this.payListener = payListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_pay_detail);
		// Tapping outside closes the dialog on any page without notifying payListener.
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.AnimBottom);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.BOTTOM;
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Integer arithmetic multiplies before dividing, so a 1920 px display gives 1920*3 = 5760,
		// then 5760/5 = 1152 px.
		wl.height = getActivity().getWindowManager().getDefaultDisplay().getHeight() * 3 / 5;
		window.setAttributes(wl);
		// initViews must follow setContentView, since every findViewById depends on the inflated
		// layout.
		initViews(dialog);
		loadAnimations();
		return dialog;
	}


	/**
	 * Called once after a payment response carries one of the accepted codes, just before the
	 * dialog is dismissed.
	 */
	public interface OnPayDoneListener {
		public void onPayFinished();
	}

}
