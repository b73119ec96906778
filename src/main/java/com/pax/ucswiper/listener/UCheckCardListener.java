/*
 * Callbacks for card checking: a waiting notice, the detected card type string, or an error.
 */
package com.pax.ucswiper.listener;

public interface UCheckCardListener {
	public void onWaitingForCard();

	public void onCheckCardSuccess(String cardType);

	public void onError(int errCode, String message);
}
