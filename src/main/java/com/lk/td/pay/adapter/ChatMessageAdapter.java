/*
 * Drives a question-and-answer chat list with two row layouts: incoming answers (Type.INPUT),
 * which carry a column of option buttons, and outgoing messages. Binding an incoming message with
 * more than one option builds one button per option after the first and records each in
 * buttonBeans. Tapping a button appends an outgoing message with the button text, redraws, and
 * requests an answer for that option's id through a signed API call. On success the answer is
 * appended to the shared message list and the whole list is broadcast with action "chat".
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.ChatMessage;
import com.lk.td.pay.beans.ChatMsg;
import com.lk.td.pay.beans.ChatMsg.Type;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.zxb.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageAdapter extends BaseAdapter {
     private List<ChatMsg> messages;
	 private LayoutInflater inflater;
	 private Context context;
	 
	  private class MessageHolder {
		  public TextView dateView;
		  public TextView contentView;
		  public LinearLayout addParent;
	  }
	  /**
	   * Holds the buttons made by the latest bind of a message with options, each paired with its
	   * option keyword string; ButtonClickListener matches clicks against it. It is cleared only
	   * when a row with more than one option is bound.
	   */
	  private List<BtnStrBean> buttonBeans=new ArrayList<BtnStrBean>();
	  public ChatMessageAdapter(Context context, List<ChatMsg> messages) {
		  inflater = LayoutInflater.from(context);
		  this.messages = messages;
		  this.context=context;
	  }
	  
	  public void setMessages(List<ChatMsg> messages) {
		 this.messages = messages;
	  }
	 
	  @Override
	  public int getCount() {
	     return messages.size();
	  }
	  
	  @Override
	  public Object getItem(int position) {
	      return messages.get(position);
	  }
	  
	  @Override
	  public long getItemId(int position) {
	      return position;
	  }
	  
	  @Override
	  public int getItemViewType(int position) {
	      // Returns 1 for incoming answers and 0 for outgoing messages, matching the two layouts
	      // inflated in getView and the count of 2 from getViewTypeCount, so a recycled row always
	      // has the holder shape its type needs.
	      return messages.get(position).getType() == Type.INPUT ? 1 : 0;
	  }
	  
	  /**
	   * 1:参数serviceId 
	   * 2 内容
	   * 功能说明:根据猜你的条件查询聊天内容
	   * @param serviceId
	   */
	  private ChatMsg requestAnswer(String serviceId,String serviceCotent) {
		  // The returned ChatMsg is created empty and handed back at once; the real answer arrives
		  // later in onSuccess, which appends to messages. Only serviceId is put into the request
		  // map.
		  final ChatMsg fromMessage = new ChatMsg();
	      HashMap<String, String> maps = new HashMap<String, String>();
          maps.put("serviceId", serviceId);
          ApiClient.sendSignedRequest(context, JsonFileNames.sos002Json, maps, new ResultListener() {
              @Override
              public void onStart() {
              }

              @Override
              public void onSuccess(JSONObject response) {
                  try {
                      // process() reads the response envelope; only a successful response builds
                      // an answer, while other outcomes and onError leave the message list
                      // unchanged.
                      BasicResponse modle = new BasicResponse(response).process();
                      if (modle.isSuccess()) {
                      	JSONObject body = modle.getBody();
                      	JSONArray jsonTempArray = body.getJSONArray("answer");
                      	
                      	List<ChatMessage> listooptions = new ArrayList<ChatMessage>();
                      	ChatMsg answerMessage = new ChatMsg();
                      	answerMessage.setType(Type.INPUT);
                        answerMessage.setDate(new Date());
                        
                          // Every entry becomes a ChatMessage option holding keywords, serviceId
                          // and question, while the answer text is always taken from entry 0; a
                          // three-entry array yields three options and the answer of the first
                          // entry.
                          for (int i = 0; i < jsonTempArray.length(); i++) {
                        	  JSONObject listjson=jsonTempArray.getJSONObject(i);
                        	  JSONObject content=jsonTempArray.getJSONObject(0);
                        	  ChatMessage chatMessage=new ChatMessage();
                        	  chatMessage.setKeywords(listjson.optString("keywords"));
                        	  chatMessage.setServiceId(listjson.optString("serviceId"));
                        	  
                        	  chatMessage.setQuestion(listjson.optString("question"));
                        	  answerMessage.setContent(content.optString("answer"));
                        	  listooptions.add(chatMessage);
						}
                          // An empty array gets a fixed fallback text and an empty options list.
                          if(jsonTempArray.length()==0){
                          		answerMessage.setContent("没有找到符合您的答案呀~");
                          }
                          answerMessage.setOptions(listooptions);
                      	  // The answer is appended to the adapter's own list, and no
                      	  // notifyDataSetChanged is called here; the list goes out in a broadcast
                      	  // instead. The Serializable cast requires the list passed to this
                      	  // adapter to be a serializable List implementation, or it throws
                      	  // ClassCastException.
                      	  messages.add(answerMessage);
                  		  Intent intent = new Intent("chat");
                  		  intent.putExtra("yaner", (Serializable)messages);
                  		  context.sendBroadcast(intent);
                      }
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
              }

              @Override
              public void onFinish() {
              }

              @Override
              public void onError(String reason) {
              }
          });
          return fromMessage;
	   }
	  /**
	   * 增加下方选项按钮内容
	   * @param btnSerId,服务ID
	   */
	  private void addOptionButton(int btnSerId, LinearLayout addParent,String buttonText,String serviceId) {
			// The option keyword becomes the button id and tag, and the keyword string is kept
			// both as the hint and in buttonBeans; that pairing is how a click is mapped back to
			// its option.
			Button button = new Button(context);//创建一个按钮
			ButtonClickListener clickListerner = new ButtonClickListener();
			button.setTag(btnSerId);
			button.setTextSize(14);
			button.setId(btnSerId);//设置按钮ID
			button.setText(buttonText);//设置按钮Text
			button.setHint(serviceId);
			button.setTextColor(Color.BLUE);
			// Resource 0 removes the default button background, so the options render as plain
			// blue text.
			button.setBackgroundResource(0);	//设置按钮背景
			button.setGravity(Gravity.LEFT);
			button.setOnClickListener(clickListerner);
			LinearLayout.LayoutParams lLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lLayParams.gravity = Gravity.CENTER_HORIZONTAL;
			button.setLayoutParams(lLayParams);  
			addParent.addView(button);//将按钮添加到容器中
			BtnStrBean bean=new BtnStrBean();
			bean.setButton(button);
			bean.setHint(serviceId);
			buttonBeans.add(bean);
		}
		/**
		 * 按钮的点击监听
		 */
	  private class ButtonClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				Logger2.printWithTag("view id", id);
				if (buttonBeans.size()>0) {
					// Scans buttonBeans from the end and compares the clicked view's id with each
					// bean's hint parsed as an integer; each matching bean appends an outgoing
					// message and fires a request. Hints must be decimal integers, or new Integer
					// throws NumberFormatException.
					for(int i=buttonBeans.size()-1;i>=0;i--){
						Logger2.printWithTag("点击得到getSerId",new Integer(buttonBeans.get(i).getHint()));
						if (v.getId()==new Integer(buttonBeans.get(i).getHint())) {
							// 如果点击的Id等于从从服务器请求到的服务ID，则生成一个自己的聊天信息，更新数据
							ChatMsg toMessage = new ChatMsg(Type.OUTPUT, buttonBeans.get(i).getButton().getText().toString());
							toMessage.setDate(new Date());
							messages.add(toMessage);
							// 发送http请求
							requestAnswer(buttonBeans.get(i).getHint(),buttonBeans.get(i).getButton().getText().toString());
						}
					}
					// Redraws right after the outgoing message is added; the answer shows up
					// later, after the broadcast.
					notifyDataSetChanged();
				}else {
					// An empty buttonBeans means no row with options has been bound yet.
					Toast.makeText(context, "信息获取失败请重新输入...", Toast.LENGTH_LONG).show();
				}
			}
		}
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	      ChatMsg message = messages.get(position);
	      MessageHolder holder = null;
	      // The layout is chosen by message type only when a row is inflated; reuse relies on
	      // getItemViewType, so convertView always comes from the same type.
	      if(convertView==null) {
	       	holder = new MessageHolder();
	 		if(message.getType()==Type.INPUT) {
	 			// Only the incoming layout has the button container, so addParent is set only for
	 			// incoming holders and read only for incoming rows.
	 			convertView = inflater.inflate(R.layout.main_chat_from_msg, parent, false);
	 			holder.addParent=(LinearLayout)convertView.findViewById(R.id.ll_addparent);
	 			holder.dateView = (TextView) convertView.findViewById(R.id.chat_from_createDate);
	 			holder.contentView = (TextView) convertView.findViewById(R.id.chat_from_content);
	 			convertView.setTag(holder);
	 		} else {
	 			convertView = inflater.inflate(R.layout.main_chat_send_msg, null);
	 			holder.dateView = (TextView) convertView.findViewById(R.id.chat_send_createDate);
	 			holder.contentView = (TextView) convertView.findViewById(R.id.chat_send_content);
	 			convertView.setTag(holder);
	 		}
	 		}else {
	 		holder = (MessageHolder) convertView.getTag();
	 		}
		     if(message.getType()==Type.INPUT) {
			     holder.contentView.setText(message.getContent());
			     holder.dateView.setText(message.getDate());
			    // Old buttons are removed first because a recycled row may still hold the buttons
			    // of a different message.
			    holder.addParent.removeAllViews();
			     // Buttons are shown only when there are at least two options, and the first
			     // option is skipped: with three options, buttons are built from indexes 1 and 2.
			     // Each shown option's keywords must parse as an integer, which becomes the button
			     // id.
			     if(message.getOptions().size()>1){
			    	if(buttonBeans.size()>0){
			    		// Clearing here makes buttonBeans track only the buttons of the last bound
			    		// row with options, so clicks are matched against those hints.
			    		buttonBeans.clear();
			    	}
			    	for(int i = 0;i < message.getOptions().size()-1;i++){
			    		//将中间的选项添加到页面上
			   		   int serviceId=new Integer(message.getOptions().get(i+1).getKeywords());
			   		   addOptionButton(serviceId,holder.addParent,message.getOptions().get(i+1).getQuestion() ,message.getOptions().get(i+1).getKeywords());
				     }
			     }
		     } else {
		  		holder.contentView.setText(message.getContent());
		  		holder.dateView.setText(message.getDate());
		     }
	           return convertView;
	}

		@Override
		public int getViewTypeCount() {
			// Two layouts, matching the 0 and 1 values returned by getItemViewType.
			return 2;
		}
		
		/**
		 * Pairs a created button with its option keyword string, the value onClick parses and
		 * compares with the clicked view's id.
		 */
		public class BtnStrBean implements Serializable{
			private Button button;
			private String hint;
			public String getHint() {
				return hint;
			}
			public void setButton(Button button) {
				this.button = button;
			}
			public void setHint(String hint) {
				this.hint = hint;
			}
			public Button getButton() {
				return button;
			}
		}
}
