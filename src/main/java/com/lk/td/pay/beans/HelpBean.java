/*
 * Serializable question-and-answer pair for a help list; getTitle returns the question field, so
 * title and question cannot differ.
 */
package com.lk.td.pay.beans;

import java.io.Serializable;

public class HelpBean implements Serializable {

    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /** 列表中显示的标题即问题 */
    public String getTitle() {
        return question;
    }
}
