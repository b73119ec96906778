/*
 * Gives each request code's JSON file name a public static field, and callers read these fields to
 * get the file name. The fields are not final, so any code can reassign one at runtime, and every
 * later reader then gets the new name. Most values are an upper-case code followed by the .json
 * extension.
 */
package com.lk.td.pay.golbal;

public class JsonFileNames {

    /**
     * Each field name is the file stem in lower case with Json appended, so ceb0005Json holds
     * CEB0005.json.
     */
    public static String ceb0005Json = "CEB0005.json";
    public static String ceb0004Json = "CEB0004.json";
    public static String sy0003Json = "SY0003.json";
    public static String sy0002Json = "SY0002.json";
    public static String sy0001Json = "SY0001.json";
    public static String sy0013Json = "SY0013.json";
    public static String sy0004Json = "SY0004.json";
    public static String sy0005Json = "SY0005.json";
    public static String te0001Json = "TE0001.json";
    public static String sg0002Json = "SG0002.json";
    public static String sy0011Json = "SY0011.json";
    public static String sy0009Json = "SY0009.json";
    public static String sy0010Json = "SY0010.json";
    public static String te0002Json = "TE0002.json";
    public static String kb0001Json = "KB0001.json";
    public static String sy0008Json = "SY0008.json";
    public static String sy0015Json = "SY0015.json";
    public static String od0001Json = "OD0001.json";
    public static String tr0001Json = "TR0001.json";
    public static String py0001Json = "PY0001.json";
    public static String py0003Json = "PY0003.json";
    public static String sy0012Json = "SY0012.json";
    public static String py0004Json = "PY0004.json";
    public static String sy0007Json = "SY0007.json";
    public static String sy0014Json = "SY0014.json";
    public static String up0001Json = "UP0001.json";
    public static String gb0001Json = "GB0001.json";
    public static String gb0002Json = "GB0002.json";
    public static String sy0020Json = "SY0020.json";
    public static String ms0020Json = "MS0020.json";
    public static String kb0002Json = "KB0002.json";
    public static String up0002Json = "UP0002.json";
    public static String sy0023Json = "SY0023.json";
    public static String sy0024Json = "SY0024.json";
    public static String sy0025Json = "SY0025.json";
    public static String sy0026Json = "SY0026.json";
    public static String rp0002Json = "RP0002.json";
    public static String rp0001Json = "RP0001.json";
    public static String sy0027Json = "SY0027.json";
    public static String sy0028Json = "SY0028.json";
    public static String sy0029Json = "SY0029.json";
    /**
     * Longer prefixes follow the same rule as the two-letter ones, so qrpy0001Json would hold
     * QRPY0001.json.
     */
    public static String qrpy0001Json = "QRPY0001.json";
    public static String qrpy0006Json = "QRPY0006.json";
    public static String qrpy0005Json = "QRPY0005.json";
    public static String union0005Json = "UNION0005.json";
    public static String qrup0001Json = "QRUP0001.json";
    public static String qrpy0011Json = "QRPY0011.json";
    public static String sy0030Json = "SY0030.json";
    public static String sy0040Json = "SY0040.json";
    public static String qrtr0001Json = "QRTR0001.json";
    /**
     * QRT0001.json differs from QRTR0001.json on the line above only by the R, so the two fields
     * name separate files.
     */
    public static String qrt0001Json = "QRT0001.json";
    public static String qrt0002Json = "QRT0002.json";
    public static String qrgb0002Json = "QRGB0002.json";
    public static String qrpy0004Json = "QRPY0004.json";
    public static String pos0005Json = "POS0005.json";
    /**
     * Holds the same string as sy0040Json, so both fields name one file; reassigning one of them
     * leaves the other unchanged.
     */
    public static String sy0040AltJson = "SY0040.json";
    public static String pos0002Json = "POS0002.json";
    public static String pos0001Json = "POS0001.json";
    public static String pos0006Json = "POS0006.json";
    public static String pos0007Json = "POS0007.json";
    public static String ocr0001Json = "OCR0001.json";
    public static String ydbs0002Json = "YDBS0002.json";
    public static String ydbs0001Json = "YDBS0001.json";
    /**
     * The SOS codes have three digits, as in SOS001, not the four digits used by most other codes
     * here.
     */
    public static String sos001Json = "SOS001.json";
    public static String sos002Json = "SOS002.json";
    public static String sy0041Json = "SY0041.json";
    public static String pos0008Json = "POS0008.json";
    public static String ezf0006Json = "EZF0006.json";
    public static String ezf0001Json = "EZF0001.json";
    public static String ezf0005Json = "EZF0005.json";
    public static String ezfgb0002Json = "EZFGB0002.json";
    public static String ezf0004Json = "EZF0004.json";
    public static String ezfup0001Json = "EZFUP0001.json";
    public static String ezf0002Json = "EZF0002.json";
    public static String ezftr0001Json = "EZFTR0001.json";
    public static String union0006Json = "UNION0006.json";
    public static String union0011Json = "UNION0011.json";
    public static String uniup0001Json = "UNIUP0001.json";
    public static String union0001Json = "UNION0001.json";
    public static String unigb0001Json = "UNIGB0001.json";
    public static String unigb0002Json = "UNIGB0002.json";
    public static String union0004Json = "UNION0004.json";
    public static String unitr0001Json = "UNITR0001.json";
    public static String sy0071Json = "SY0071.json";
    public static String pos0009Json = "POS0009.json";
    public static String pos0011Json = "POS0011.json";
    public static String pos0010Json = "POS0010.json";
    public static String pos0012Json = "POS0012.json";
    public static String pos0013Json = "POS0013.json";
    public static String pos0014Json = "POS0014.json";
    public static String pos0015Json = "POS0015.json";
    public static String sy0032Json = "SY0032.json";
    public static String pos0016Json = "POS0016.json";
    public static String pos0017Json = "POS0017.json";
    public static String route0001Json = "ROUTE0001.json";
    public static String sy0033Json = "SY0033.json";
    public static String sy0034Json = "SY0034.json";
    public static String quicktr0001Json = "QUICKTR0001.json";
    public static String quick0001Json = "QUICK0001.json";
    public static String quick0004Json = "QUICK0004.json";
    public static String quick0002Json = "QUICK0002.json";
    public static String quick0003Json = "QUICK0003.json";
    public static String quick0006Json = "QUICK0006.json";
    public static String quickup0001Json = "QUICKUP0001.json";
    public static String quick0005Json = "QUICK0005.json";
    public static String quick0007Json = "QUICK0007.json";
    public static String rb0002Json = "RB0002.json";
    public static String rb0003Json = "RB0003.json";
    public static String quick0008Json = "QUICK0008.json";
    public static String quick0009Json = "QUICK0009.json";

    public static String pos0018Json = "POS0018.json";
    public static String pos0019Json = "POS0019.json";

    public static String rb0001Json = "RB0001.json";
    public static String sy0042Json = "SY0042.json";
    /**
     * Underscores in the stem carry over into the field name, so qrs_quick0001Json holds
     * QRS_QUICK0001.json.
     */
    public static String qrs_quick0001Json = "QRS_QUICK0001.json";
    public static String qrf_quick0001Json = "QRF_QUICK0001.json";
    public static String qr_quick0003Json = "QR_QUICK0003.json";

    public static String qr_quick0004Json = "QR_QUICK0004.json";
    public static String qr_quicktr0001Json = "QR_QUICKTR0001.json";

    public static String shlb0011Json = "SHLB0011.json";
    public static String quickqr0001Json = "QUICKQR0001.json";
    public static String quickqr0002Json = "QUICKQR0002.json";
    /**
     * Unlike the fields around it, this stem keeps mixed case, payPwd_QUICK0001; on a
     * case-sensitive file system a name with different case would not match.
     */
    public static String paypwd_quick0001Json = "payPwd_QUICK0001.json";
    public static String ag0016Json = "AG0016.json";
    public static String pwdmoneny0001Json = "PWDMONENY0001.json";
    public static String pwdmoneny0002Json = "PWDMONENY0002.json";
    public static String lf0001Json = "LF0001.json";
    public static String pos0020Json = "POS0020.json";
    public static String sy0016Json = "SY0016.json";
    public static String tjsvip0002Json = "TJSVIP0002.json";
    public static String svip0001Json = "SVIP0001.json";
    public static String svip0002Json = "SVIP0002.json";
    public static String tjsvip0001Json = "TJSVIP0001.json";
    public static String pos0021Json = "POS0021.json";
    public static String ca0001Json = "CA0001.json";
    public static String sy0036Json = "SY0036.json";
    public static String zvip0001Json = "ZVIP0001.json";
    public static String zy0001Json = "ZY0001.json";
    public static String zvip0002Json = "ZVIP0002.json";
    public static String zviptr0001Json = "ZVIPTR0001.json";
    /**
     * From here on the naming rule changes: these first three fields take the upper-case stem
     * itself as the field name and have no Json suffix.
     */
    public static String GET_USER_INFO = "GET_USER_INFO.json";
    public static String GET_KAIHU_ZHIHANG = "GET_KAIHU_ZHIHANG.json";
    public static String MAIN_AD_IMG = "MAIN_AD_IMG.json";
    /**
     * changePosPayType and unlockAccount also match their stems exactly, in camel case, while the
     * other fields in this block add Json to the name.
     */
    public static String changePosPayType = "changePosPayType.json";
    public static String posFixedModeJson = "posFixedMode.json";
    public static String setPayPwdJson = "setPayPwd.json";
    public static String terminalApplyJson = "terminalApply.json";
    public static String unlockAccount = "unlockAccount.json";
    /**
     * Here the field name is in camel case but the stem is upper case, so findPwdJson holds
     * FINDPWD.json, and the same holds for the lines that follow.
     */
    public static String findPwdJson = "FINDPWD.json";
    public static String revisePwdJson = "REVISEPWD.json";
    public static String helpListJson = "HELPLIST.json";
    public static String feedbackJson = "FEEDBACK.json";
    public static String verifyIdentityJson = "VERIFYIDENTITY.json";
}
