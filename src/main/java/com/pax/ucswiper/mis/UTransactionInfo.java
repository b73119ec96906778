package com.pax.ucswiper.mis;

/**
 * Plain holder of transaction strings. Nothing is parsed or checked, so each field stays null
 * until set.
 */
public class UTransactionInfo {
    private String transType;
    private String dateTime;
    private String amount;
    private String currencyCode;
    private String transNum;

    /* Return the transaction type. */
    public String getTransType() {
        return this.transType;
    }

    /* Set the transaction type. */
    public void setTransType(String transactionType) {
        this.transType = transactionType;
    }

    /* Return the transaction date and time */
    public String getDateTime() {
        return this.dateTime;
    }

    /* Set the transaction date and time */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /* Return the transaction amount */
    public String getAmount() {
        return this.amount;
    }

    /* Set the transaction amount */
    public void setAmout(String amount) {
        this.amount = amount;
    }

    /* Return the transaction currency code */
    public String getCurrencyCode() {
        return this.currencyCode;
    }

    /* Set the transaction currency code */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /* Return the transaction number */
    public String getTransNum() {
        return this.transNum;
    }

    /* Set the transaction number */
    public void setTransNum(String transNum) {
        this.transNum = transNum;
    }
}
