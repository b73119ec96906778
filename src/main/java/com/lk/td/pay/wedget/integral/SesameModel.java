/*
 * Plain data holder for the score dial: the score, the range it is drawn against, the band list
 * and the text lines, with getters and setters that store values as given.
 */
package com.lk.td.pay.wedget.integral;

import java.util.ArrayList;

/**
 * 积分仪表盘的数据：分数、分数范围、各分数段与显示的文字。
 */
public class SesameModel {

	/** 当前分数 */
	private int score;
	/** 分数下的等级描述 */
	private String levelDesc;
	/**
	 * minScore and maxScore set the two ends of the dial. Scores outside them are drawn at the
	 * nearest end, and equal values are treated as a range of 1.
	 */
	private int minScore;
	private int maxScore;
	/** 分数上方的小标签 */
	private String badgeText;
	/** 标语 */
	private String slogan;
	/** 评估时间 */
	private String assessTime;
	/** 各分数段 */
	private ArrayList<SesameItemModel> itemModels;

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getLevelDesc() {
		return levelDesc;
	}

	public void setLevelDesc(String levelDesc) {
		this.levelDesc = levelDesc;
	}

	public int getMinScore() {
		return minScore;
	}

	public void setMinScore(int minScore) {
		this.minScore = minScore;
	}

	public int getMaxScore() {
		return maxScore;
	}

	public void setMaxScore(int maxScore) {
		this.maxScore = maxScore;
	}

	public String getBadgeText() {
		return badgeText;
	}

	public void setBadgeText(String badgeText) {
		this.badgeText = badgeText;
	}

	public String getSlogan() {
		return slogan;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	public String getAssessTime() {
		return assessTime;
	}

	public void setAssessTime(String assessTime) {
		this.assessTime = assessTime;
	}

	/**
	 * May be null, and then the panel draws no bands.
	 */
	public ArrayList<SesameItemModel> getItemModels() {
		return itemModels;
	}

	public void setItemModels(ArrayList<SesameItemModel> itemModels) {
		this.itemModels = itemModels;
	}
}
