/*
 * Serializable chat entry with content, sender, receiver, keywords and a service id. Question and
 * content are a single field: getQuestion and setQuestion read and write content, so setting
 * either replaces the other. Sender and serviceId can be set but have no getters here.
 */
package com.lk.td.pay.beans;

import java.io.Serializable;

public class ChatMessage implements Serializable {
    private String content;
    private String sender;
    private String receiver;
    private String keywords;
    private String serviceId;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /** 选项的问题即这条消息的内容 */
    public String getQuestion() {
        return content;
    }

    public void setQuestion(String question) {
        this.content = question;
    }
}
