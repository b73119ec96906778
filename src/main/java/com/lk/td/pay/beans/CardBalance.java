/*
 * Parses a card balance query response. After the base processing succeeds, it reads "balance"
 * from the response body.
 */
package com.lk.td.pay.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银行卡余额查询的返回：在BasicResponse之外取出余额（分）
 */
public class CardBalance extends BasicResponse {

	private String balance;

	public CardBalance(JSONObject response) {
		super(response);
	}

	@Override
	public CardBalance process() throws JSONException {
		// A null result from the base processing is passed on as null. If "balance" is absent,
		// optString yields an empty string.
		if (super.process() == null) {
			return null;
		}
		balance = getBody().optString("balance");
		return this;
	}

	public String getBalance() {
		return balance;
	}
}
