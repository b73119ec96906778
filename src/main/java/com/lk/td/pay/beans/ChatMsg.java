/*
 * One chat bubble with a direction (INPUT or OUTPUT), text, a time and a list of option messages.
 * The two-argument constructor stamps the current time, while the empty constructor leaves date
 * and dateText null until setDate runs; setDate is the only place dateText is recomputed. getDate
 * returns the formatted text, setMsg sets content, and getOptions, setOptions and setChatMessages
 * all share the messages list.
 */
package com.lk.td.pay.beans;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatMsg implements Serializable {

	private Type type;
	private String content;
	private String dateText;
	private Date date;
    /**
     * Starts as an empty list, so getMessages returns null only after a caller sets null.
     */
    private List<ChatMessage> messages = new ArrayList<>();

	public ChatMsg(){
		
	}
	
	public ChatMsg(Type type,String content){
		this.type = type;
		this.content = content;
		setDate(new Date());
	}

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void setType(Type type) {
		this.type = type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDate(Date date) {
	this.date = date;
	dateText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public String getContent() {
		return content;
	}

	public String getDateText() {
		return dateText;
	}
	
	public enum Type{
		INPUT,OUTPUT
	}

	public Type getType() {
		return type;
	}
	
	

	public String getDate() {
		return dateText;
	}

	public void setMsg(String content) {
		setContent(content);
	}

	public List<ChatMessage> getOptions() {
		return messages;
	}

	public void setOptions(List<ChatMessage> messages) {
		setMessages(messages);
	}

	public void setChatMessages(List<ChatMessage> messages) {
		setMessages(messages);
	}
}
