package com.newland.mtype.module.common.swiper;

/**
 * 磁道信息 in clear: the card number.
 */
public class TrackData {

    private final String cardNumber;

    public TrackData(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
