/*
 * Runs a question-and-answer chat screen backed by one shared list, messages, which the ListView
 * adapter displays. The list starts with a greeting, and each question the user sends is added as
 * an OUTPUT entry. askQuestion then posts the question to the sos001 endpoint and adds the
 * server's reply as one INPUT entry carrying the matched questions. New entries reach the screen
 * through refreshHandler, which a broadcast with the "chat" action also triggers. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.lk.td.pay.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lk.td.pay.adapter.ChatMessageAdapter;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.ChatMessage;
import com.lk.td.pay.beans.ChatMsg;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天交互界面
 *
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	private ListView chatListView;
	private ChatMessageAdapter chatAdapter;
	private EditText messageInput;

	private String versionName = "1.0.1";
	/**
	 * Shared by the adapter, the refresh handler and the request callback. It is never empty once
	 * initViews has added the greeting, so the index size() - 1 used for scrolling is at least 0.
	 */
	private List<ChatMsg> messages = new ArrayList<ChatMsg>();
	private List<ChatMessageAdapter.BtnStrBean> buttons = new ArrayList<ChatMessageAdapter.BtnStrBean>();

	public String chatAction = "chat";

	/**
	 * On a "chat" broadcast it hands the current list to the adapter again and asks refreshHandler
	 * to redraw and scroll to the newest entry.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(chatAction)) {
				chatAdapter.setMessages(messages);
				refreshHandler.sendEmptyMessage(1);
			}
		}
	};

	// 动态注册信息广播接收器
	public void registerChatReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(chatAction);
		registerReceiver(messageReceiver, intentFilter);
	}

	/**
	 * The Handler is created during activity construction, so it runs on the main thread. It
	 * ignores the message's what and obj fields, so any message it receives means "redraw and jump
	 * to the last row".
	 */
	private Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			chatAdapter.notifyDataSetChanged();
			chatListView.setSelection(messages.size() - 1);
		}
	};


	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// 注册广播接收器
		registerChatReceiver();
		CommonTitleBar titleBar=(CommonTitleBar)this.findViewById(R.id.titlebar_aboutme);
		titleBar.init(this, true);

		// If the package lookup fails, versionName keeps its initial value "1.0.1".
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// initViews must run before the adapter is built, so the greeting is already in the list
		// on first display.
		initViews();

		chatAdapter = new ChatMessageAdapter(this, messages);
		chatListView.setAdapter(chatAdapter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	/**
	 * 初始化控件和首条消息
	 */
	private void initViews() {
		chatListView = (ListView) findViewById(R.id.id_chat_listView);
		messageInput = (EditText) findViewById(R.id.id_chat_msg);
		messages.add(new ChatMsg(ChatMsg.Type.INPUT, getString(R.string.im_dou)));
	}

	/**
	 * 发送消息
	 * 
	 * @param view
	 */
	public void sendMessage(View view) {
		String question = messageInput.getText().toString();
		// Two checks: the empty check catches "", and the second catches input made only of
		// spaces, e.g. "   " becomes "" after removing spaces, giving length 0. Only the space
		// character is removed here.
		if (TextUtils.isEmpty(question)){
			Toast.makeText(ChatActivity.this,R.string.question_cant_null,Toast.LENGTH_SHORT).show();
			return;
		}else if(question.replace(" ","").length()<1){
			Toast.makeText(ChatActivity.this,R.string.question_cant_null,Toast.LENGTH_SHORT).show();
			return;
		}

		ChatMsg to = new ChatMsg(ChatMsg.Type.OUTPUT, question);
		to.setDate(new Date());
		// The question is shown and the input is cleared before the request is sent, so the user's
		// line appears even if the request fails.
		messages.add(to);
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(messages.size() - 1);
		messageInput.setText("");
		InputMethodManager inputManager = (InputMethodManager) ChatActivity.this
				.getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is toggled only when the input method manager reports it is active.
		if (inputManager.isActive()) {
			inputManager.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		askQuestion(question);
	}

	/**
	 * The request is asynchronous, so the returned ChatMsg is an empty object; the real reply
	 * reaches the list only in onSuccess. The returned entity is also attached to the refresh
	 * message.
	 */
	private ChatMsg askQuestion(String question) {
		final ChatMsg entity = new ChatMsg();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("question", question);

		ApiClient.sendSignedRequest(ChatActivity.this, JsonFileNames.sos001Json, params,
									new ResultListener() {
										@Override
								        public void onStart()
								        {
											showLoadingDialog();
								        }
										@Override
										public void onError(String errorMsg) {
											showRequestError();
										}

										@Override
										public void onSuccess(JSONObject data) {
											try {
												BasicResponse response = new BasicResponse(data).process();
												if (response.isSuccess()) {
													JSONArray datas = response.getBody().getJSONArray("answer");

													List<ChatMessage> adapterdatas = new ArrayList<ChatMessage>();
													ChatMsg reply = new ChatMsg();
													reply.setType(ChatMsg.Type.INPUT);
													reply.setDate(new Date());
													// Each array element becomes one ChatMessage with
													// keywords, serviceId and question. The reply text
													// is always read from element 0's "answer": with
													// three elements, the reply holds three ChatMessages
													// and the first element's answer.
													for (int i = 0; i < datas.length(); i++)
													{
														JSONObject dataobject = datas.getJSONObject(i);
														JSONObject datajsons = datas.getJSONObject(0);

														ChatMessage data2 = new ChatMessage();
														data2.setKeywords(dataobject.optString("keywords"));
														data2.setServiceId(dataobject.optString("serviceId"));
														data2.setQuestion(dataobject.optString("question"));
														reply.setMsg(datajsons.optString("answer"));
														adapterdatas.add(data2);
													}

													// When the array is empty, no ChatMessage is built
													// and a fixed "no matching answer" text is used
													// instead.
													if(datas.length()==0)
													{
														reply.setMsg("没有找到符合您的答案呀~");
													}
													reply.setChatMessages(adapterdatas);
													messages.add(reply);

													Message messagem = Message.obtain();
													messagem.obj = entity;
													refreshHandler.sendMessage(messagem);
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
		return entity;
	}
}
