/*
 * Lists the cards bound to the current account and lets the user add one, make one the default
 * settlement card or unbind one. Each onResume calls loadBankCards, which sends the sy0015
 * request, refills bankCardList and the parallel bankCardNos from the response, refreshes the
 * adapter and hides the add button at three cards. Once that request finishes, it starts one image
 * loader per card. Tapping a row stores selectedPosition and shows a popup whose options follow
 * that card's use state; the chosen option goes through onClick to submitCardOperation, which
 * sends sy0008 and reloads the list on success. When the stored lockcanusepwd flag is true, adding
 * a card and both card operations wait for a passed password check.
 */
package com.lk.td.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lk.td.pay.adapter.BankCardAdapter;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.task.BankImageLoader;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountBankListActivity extends BaseActivity implements
        View.OnClickListener {
    LinearLayout backButton;
    ImageView addCardButton;
    TextView isDefaultTextView,defaultTextView, unbindTextView;
    ListView bankListView;
    /**
     * Shared with bankCardAdapter; initViews replaces it with the instance the adapter is built
     * on, and loadBankCards clears and refills that same instance rather than assigning a new one.
     */
    List<BankCardItem> bankCardList = new ArrayList<BankCardItem>();
    BankCardAdapter bankCardAdapter;
    /**
     * Created on the first row tap by initPopupWindow and reused afterwards; the three option
     * views above exist only once it has been built.
     */
    PopupWindow popupWindow;
    String[] cardNames = {};
    private Context context;
    private String userAccount;
    /**
     * 锁卡的时候是否使用的是支付密码
     */
    private boolean lockCanUsePwd = false;
    /**
     * Row index of the last tapped card, set in the item click listener and read by
     * submitCardOperation to pick the card to change.
     */
    private int selectedPosition;
    /**
     * Card numbers in the same order as bankCardList, rebuilt together with it; the add-card
     * button passes up to three of them to BindBankCardActivity as N0, N1 and N2.
     */
    private ArrayList<String> bankCardNos;

    /**
     * Message what 1 refreshes the list on the main thread; every other code is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    bankCardAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }

    };
    /**
     * Stores the tapped position, shows the popup below the row, then sets which popup options are
     * visible from the card's use state: 1 (default card) shows only the is-default notice, 0
     * shows set-default and unbind, -1 (unusable) shows only unbind. Any other value leaves the
     * options as they were after the previous tap.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            selectedPosition = position;
            if(bankCardList.size()!= 0){
                // The popup is built lazily here so its option views exist before the visibility
                // switch below touches them.
                if (popupWindow == null) {
                    initPopupWindow(context);
                }
                popupWindow.showAsDropDown(view);
            }
            if (bankCardList.get(position).getUseState() == 1) {
                defaultTextView.setVisibility(View.GONE);
                unbindTextView.setVisibility(View.GONE);
                isDefaultTextView.setVisibility(View.VISIBLE);
            } else if (bankCardList.get(position).getUseState() == 0) {
                defaultTextView.setVisibility(View.VISIBLE);
                unbindTextView.setVisibility(View.VISIBLE);
                isDefaultTextView.setVisibility(View.GONE);
            }else if(bankCardList.get(position).getUseState() == -1){
                defaultTextView.setVisibility(View.GONE);
                unbindTextView.setVisibility(View.VISIBLE);
                isDefaultTextView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_banklist_layout);
        // The activity itself is kept as the context for the popup inflater and the adapter.
        context = this;
        userAccount = MApplication.preferences.getString("userAccount");
        // Both preference values are read only here, so a change to lockcanusepwd made elsewhere
        // applies only once this activity is created again.
        lockCanUsePwd = MApplication.preferences.getBoolean("lockcanusepwd", false);
        bankCardNos = new ArrayList<>();
        initViews();
    }

    private void initViews() {
        addCardButton = (ImageView) findViewById(R.id.add_card);
        backButton = (LinearLayout) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // With the password lock on, the same routing runs inside the check dialog callback and
        // only when verification returns true. With no cards the bind screen opens plainly;
        // otherwise getlist is true and N0 to N2 carry the known card numbers, padding absent
        // slots with empty strings, so two cards give N0 and N1 set and N2 empty. With four or
        // more numbers none of the N extras is set.
        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockCanUsePwd) {
                    DialogUtils.showCheckPwdDialog(AccountBankListActivity.this, new DialogUtils.CheckPwdCallback() {
                        @Override
                        public void onVerified(boolean result) {
                            if (result) {
                                if (bankCardNos.size() == 0) {
                                    startActivity(new Intent(AccountBankListActivity.this,
                                            BindBankCardActivity.class));
                                } else {
                                    Intent intent = null;
                                    intent = new Intent(AccountBankListActivity.this,
                                            BindBankCardActivity.class);
                                    intent.putExtra("getlist", true);
                                    if (bankCardNos.size() == 1) {
                                        intent.putExtra("N0", bankCardNos.get(0));
                                        intent.putExtra("N1", "");
                                        intent.putExtra("N2", "");
                                    } else if (bankCardNos.size() == 2) {
                                        intent.putExtra("N0", bankCardNos.get(0));
                                        intent.putExtra("N1", bankCardNos.get(1));
                                        intent.putExtra("N2", "");
                                    } else if (bankCardNos.size() == 3) {
                                        intent.putExtra("N0", bankCardNos.get(0));
                                        intent.putExtra("N1", bankCardNos.get(1));
                                        intent.putExtra("N2", bankCardNos.get(2));
                                    }

                                    startActivity(intent);
                                }
                            }
                        }
                    });
                } else {
                    if (bankCardNos.size() == 0) {
                        startActivity(new Intent(AccountBankListActivity.this,
                                BindBankCardActivity.class));
                    } else {
                        Intent intent = null;
                        intent = new Intent(AccountBankListActivity.this,
                                BindBankCardActivity.class);
                        intent.putExtra("getlist", true);
                        if (bankCardNos.size() == 1) {
                            intent.putExtra("N0", bankCardNos.get(0));
                            intent.putExtra("N1", "");
                            intent.putExtra("N2", "");
                        } else if (bankCardNos.size() == 2) {
                            intent.putExtra("N0", bankCardNos.get(0));
                            intent.putExtra("N1", bankCardNos.get(1));
                            intent.putExtra("N2", "");
                        } else if (bankCardNos.size() == 3) {
                            intent.putExtra("N0", bankCardNos.get(0));
                            intent.putExtra("N1", bankCardNos.get(1));
                            intent.putExtra("N2", bankCardNos.get(2));
                        }

                        startActivity(intent);
                    }
                }
            }
        });
        bankListView = (ListView) findViewById(R.id.bank_listview);
        // The list is recreated here before the adapter is built, so the adapter and the list
        // field share this instance from now on.
        bankCardList = new ArrayList<BankCardItem>();
        bankCardAdapter = new BankCardAdapter(context, bankCardList, false);
        bankListView.setAdapter(bankCardAdapter);
        bankListView.setOnItemClickListener(itemClickListener);
        // Returning true consumes the long press, so it neither opens the popup nor triggers the
        // item click.
        bankListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up cards added or changed on screens opened from here,
        // such as BindBankCardActivity.
        loadBankCards();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 101 reads a pwd extra, staying empty when no data came back; result code 10
        // closes this list as well.
        if (resultCode == 101) {
            String pwd = "";
            if (data != null) {
                pwd = data.getStringExtra("pwd");
            }


        } else if (resultCode == 10) {
            finish();
        }

    }

    /**
     * Sends the card list request with no extra parameters. Unlike submitCardOperation, onStart
     * shows no loading dialog, while onFinish still dismisses one.
     */
    private void loadBankCards() {
        HashMap<String, String> params = new HashMap<String, String>();
        ApiClient.sendSignedRequest(this, JsonFileNames.sy0015Json, params,
                new ResultListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(String error) {
                        // A failed request leaves the current list and add button state untouched.
                        showNetworkError();
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger2.logToFile("GET_BANKCARD_LIST", json);
                        try {
                            BasicResponse response = new BasicResponse(json).process();
                            if (response.isSuccess()) {
                                JSONArray bankCardArray = response.getBody().optJSONArray("bankCardList");
                                // Both lists are emptied before refilling so they stay
                                // index-aligned with the response array and a reload does not
                                // duplicate rows.
                                if(bankCardList.size()>0){
                                    bankCardList.clear();
                                }
                                bankCardNos.clear();
                                for (int i = 0; i < bankCardArray.length(); i++) {
                                    JSONObject object = bankCardArray.getJSONObject(i);
                                    BankCardItem item = new BankCardItem();
                                    item.setBankName(object.optString("issnam"));//bankCardName
                                    item.setCardName(object.optString("issno"));//cardName
                                    item.setCardNo(object.optString("cardNo"));
                                    item.setCnapsCode(object.optString("cnapsCode"));
                                    bankCardNos.add(object.optString("cardNo"));
                                    item.setBankCode(object.optString("issno"));//bankCode
                                    // isuse sets two flags: 1 marks the default card, -1 marks an
                                    // unusable one, and anything else, such as 0, is a usable
                                    // non-default card; for example isuse -1 gives defaultCard
                                    // false and usable false.
                                    int need = object.optInt("isuse");
                                    item.setUseState(need);

                                    if (need == 1) {
                                        item.setDefaultCard(true);
                                        // When several cards carry isuse 1 the last one wins; when
                                        // none does, AppConfig.selectedCard keeps whatever it held
                                        // before.
                                        AppConfig.selectedCard = item;
                                    } else if (need == -1) {
                                        item.setDefaultCard(false);
                                        item.setUsable(false);
                                    } else {
                                        item.setDefaultCard(false);
                                    }

                                    // Usability is set here for every card from isuse alone, so
                                    // this line decides the final value for each state.
                                    item.setUsable(need != -1);
                                    bankCardList.add(item);
                                }
                                if (bankCardAdapter == null) {
                                    bankCardAdapter = new BankCardAdapter(context, bankCardList, true);
                                    bankListView.setAdapter(bankCardAdapter);
                                } else {
                                    bankCardAdapter.setItems(bankCardList);
                                    bankCardAdapter.notifyDataSetChanged();
                                }


                                // Three or more bound cards hide the add button, matching the
                                // three N slots the add handler can pass on.
                                if (bankCardList.size() >= 3) {
                                    addCardButton.setVisibility(View.GONE);
                                } else {
                                    addCardButton.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                        for (int i = 0; i < bankCardList.size(); i++) {
                            final BankCardItem item = bankCardList.get(i);
                            BankImageLoader bankImageLoader = new BankImageLoader(item, new BankImageLoader.ImageLoadCallback() {
                                @Override
                                public void onLoaded() {
                                    bankCardAdapter.notifyDataSetChanged();
                                }
                            });
                            bankImageLoader.execute(new String[]{"http://203.0.113.10:8080/mpcctp/file/bankimg/" + item.getImageName() + ".jpg"});
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    /**
     * Builds the popup from pop_banlcard, wiring all three option views to this activity's
     * onClick. The layout is inflated with the context field, not the parameter. A background
     * drawable is set together with outside touch so a tap outside the popup dismisses it.
     */
    public void initPopupWindow(Context context) {
        View popupWindow_view = LayoutInflater.from(this.context).inflate(
                R.layout.pop_banlcard, null, false);
        popupWindow = new PopupWindow(popupWindow_view, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        defaultTextView = (TextView) popupWindow_view.findViewById(R.id.tv_bc_default);
        isDefaultTextView = (TextView) popupWindow_view.findViewById(R.id.tv_bc_is_default);
        isDefaultTextView.setOnClickListener(this);
        defaultTextView.setOnClickListener(this);
        unbindTextView = (TextView) popupWindow_view.findViewById(R.id.tv_bc_unbind);
        unbindTextView.setOnClickListener(this);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View v) {
        // Every option dismisses the popup first. The is-default notice only shows a toast; set
        // default maps to operation 3 and unbind to 4, each behind the password check when the
        // lock flag is on.
        switch (v.getId()) {
            case R.id.tv_bc_is_default:
                popupWindow.dismiss();
                ToastUtil.showLongToastOnUi(activityContext, "已是默认结算卡");
                break;
            case R.id.tv_bc_default:
                popupWindow.dismiss();
                if (lockCanUsePwd) {
                    DialogUtils.showCheckPwdDialog(this, new DialogUtils.CheckPwdCallback() {
                        @Override
                        public void onVerified(boolean result) {
                            if (result) {
                                submitCardOperation(3);
                            }
                        }
                    });
                }else {
                    submitCardOperation(3);
                }
                break;
            case R.id.tv_bc_unbind:
                popupWindow.dismiss();
                if (lockCanUsePwd) {
                    DialogUtils.showCheckPwdDialog(this, new DialogUtils.CheckPwdCallback() {
                        @Override
                        public void onVerified(boolean result) {
                            if (result) {
                                submitCardOperation(4);
                            }
                        }
                    });
                } else {
                    submitCardOperation(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends sy0008 for the card at selectedPosition with its card number and issno. An empty card
     * number sends nothing. Any operType other than 4 is sent as 3. On a successful response a
     * toast is shown and loadBankCards refreshes the list, including default flags and the add
     * button.
     */
    private void submitCardOperation(int operType){
        String bankCardNo = bankCardList.get(selectedPosition).getCardNo();
        if (!TextUtils.isEmpty(bankCardNo)) {
            HashMap<String, String> params = new HashMap<String, String>();
            if(operType == 4){
                params.put("operType", "4");
            }else{
                params.put("operType", "3");
            }
            params.put("cardNo", bankCardNo);
            params.put("issno", bankCardList.get(selectedPosition).getIssNo());
            ApiClient.sendSignedRequest(this, JsonFileNames.sy0008Json, params, new ResultListener() {
                @Override
                public void onStart() {
                    showLoadingDialog();
                }

                @Override
                public void onError(String error) {
                    showNetworkError();
                }

                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        BasicResponse response = new BasicResponse(json).process();
                        if (response.isSuccess()) {
                            ToastUtil.showLongToastOnUi(AccountBankListActivity.this, "操作成功");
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
}
