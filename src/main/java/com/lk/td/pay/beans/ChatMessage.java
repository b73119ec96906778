package com.lk.td.pay.beans;

import java.io.Serializable;

/**
 * Serializable content, sender and receiver record. It is the element type of ChatMsg's message
 * list.
 */
public class ChatMessage implements Serializable {
    private String content;
    private String sender;
    private String receiver;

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
}
