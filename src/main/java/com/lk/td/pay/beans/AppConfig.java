package com.lk.td.pay.beans;

import java.util.List;

/**
 * Application-wide static state.
 */
public class AppConfig {
    public static String qrBalance;
    public static String qrT0Balance;
    public static String quickBalance;
    public static String quickT0Balance;
    public static String unionBalance;
    public static String unionT0Balance;
    public static String dfQrBalance;
    public static String dfQrT0Balance;
    public static String rebateBalance;
    public static boolean loggedIn;
    public static String appName;
    public static String ezfBalance;
    public static String ezfT0Balance;
    public static int width;
    public static int upgrade;
    public static int density;
    public static int whiteCount;
    public static int maxRetry;
    public static int maxItems;
    public static int auditStatus;
    public static int modeSelective;
    public static int posFlag;
    public static int modeFlag;
    public static String policeIdentifypic;
    public static int statusCode;
    public static int creditLevel;
    public static String resultMsg;
    public static String errorMsg;
    public static boolean offline;
    public static String bankCode;
    public static String bankName;
    public static int cacheTtl;
    public static String idcardNo;
    public static int quickCardNum;
    public static int sessionTtl;
    public static String expressStatus;
    public static String expressId;
    public static String expressDate;
    public static String queryType;
    public static int queryPage;
    public static int queryLimit;
    public static String custLogin;
    public static String terminalNo;
    public static String custId;
    public static String custName;
    public static int retryCount;
    public static int agentDgr;
    public static int custStatus;
    public static int pageIndex;
    public static int maxAmount;
    public static int minAmount;
    public static List<BankBean> bankList;
    public static String cardT0Balance;
    public static String cardT1Balance;
    public static String cardT1YBalance;
    public static String cardBalance;
    public static String exedFee;
    public static String exingFee;
    public static BankCardItem selectedCard;
    public static boolean secureMode;
    public static String exingAmt;
    public static String exedAmt;
    public static String frozenBalance;
    public static int integral;
    public static String posT0Balance;
    public static String posBalance;
    /** 本次登录是否短信验证码登录 */
    public static boolean isSmsLogin;
    public static String realNameFailMsg;
    public static String agentName;
    public static String agentNo;
    public static String agentMobile;
    public static int billingType;
    public static int svipFlag;
    public static int vipEntryFlag;
    public static int settleStatus;
    /**
     * Only these trailing fields and defaultChannel have explicit initial values. Every other
     * field starts as null, 0 or false.
     */
    public static boolean loaded = false;
    public static boolean debugMode = false;
    public static boolean noTerminalBound = false;
    public static String defaultChannel = "001";
    public static int paraCodeFlag = 0;
    public static double payPwdMoney = 0;
    public static int cardStatus = 0;
    public static int idcardImgExist = 0;
    /**
     * payPwd starts as an empty string rather than null, and reset leaves it unchanged while it
     * nulls token.
     */
    public static String payPwd = "";
    public static int lastCode = 0;

    /**
     * Clears only session and trade state: cardStatus, loaded, the merchant's login data (custLogin,
     * terminalNo, custId, custName), pageIndex, custStatus, maxAmount, minAmount, bankList,
     * cardBalance, cardT0Balance, cardT1Balance and selectedCard.
     * Configuration fields, the other balances, idcardImgExist, paraCodeFlag, payPwd and lastCode keep
     * their values. Any new field that must start clean for a new session has to be added here.
     */
    public static void reset() {
        cardStatus = 0;

        loaded = false;

        custLogin = null;
        terminalNo = null;
        custId = null;

        custName = null;

        // These return to 0, not to any configured default, so readers must set them again before
        // use.
        pageIndex = 0;
        custStatus = 0;
        maxAmount = 0;
        minAmount = 0;

        bankList = null;

        cardT0Balance = null;
        cardT1Balance = null;
        cardBalance = null;
        selectedCard = null;
    }
}
