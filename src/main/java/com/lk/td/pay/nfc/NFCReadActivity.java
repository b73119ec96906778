/*
 * Screen that waits for a contactless card, reads it in the background and then passes the card's
 * data on to the balance confirmation screen. Foreground dispatch is on in onResume and off in
 * onPause, so a tapped card arrives here as a new intent. onNewIntent hands it to
 * NfcForegroundHelper, which starts the read with a progress dialog as its listener. When the
 * dialog reports that it has finished, submitNfcPayment copies values from the static CardData
 * into the PosData singleton, builds the IC data string and moves on to the next screen.
 */
package com.lk.td.pay.nfc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.CardData;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.nfc.progress.NfcProgressDialog;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AnimationUtils2;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NFCReadActivity extends BaseActivity {

    private String aid;
    private NfcForegroundHelper nfcHelper;

    /**
     * Fills PosData partly from CardData fields set outside this class; if issuerAppData is empty,
     * it only shows a toast and the screen stays open.
     */
    private void submitNfcPayment() {
        PosData.getInstance().setTransCode(CardData.transCode);
        PosData.getInstance().setReadMode("02");
        PosData.getInstance().setDeviceSn("20151124000008");
        PosData.getInstance().setEntryMode("02");
        String str3 = CardData.cardNo;
        // Removes F padding: when the number ends in F, every F in it is removed, so 6222001234F
        // becomes 6222001234.
        if (str3.endsWith("F"))
            str3 = str3.replace("F", "");
        PosData.getInstance().setCardNo(str3);
        PosData.getInstance().setEncryptedData("159867BFE9A10AAE");
        PosData.getInstance().setCardSequence("02");
        PosData.getInstance().setTerminalId(CardData.terminalId);
        PosData.getInstance().setMerchantId(CardData.merchantId);
        if (TextUtils.isEmpty(CardData.issuerAppData)) {
            ToastUtil.showLongToastOnUi(this.activity, (CharSequence) getString(R.string.unuse_card));
        } else {
            // Today's date as a six-digit year-month-day string, which is inserted into the IC
            // data below.
            String str21 = new SimpleDateFormat("yyMMdd").format(new Date());
            // Joins fixed hex segments with the card's cryptogram, transaction counter,
            // interchange profile and issuer data, the formatted aid and the date, in a fixed
            // order. Each inserted value must have the hex length that its prefix states, or the
            // string will not split correctly as TLV.
            String str7 = "9F2608"
                    + CardData.appCryptogram + "9F3704" + "B1716EEF"
                    + "9F3602" + CardData.appTransactionCounter + "8202" + CardData.appInterchangeProfile + "9F1013" + CardData.issuerAppData + "950580800400009F3303" + "E0F1C8" + "9F0206" + this.aid + "9F03060000000000009A03" + str21 + "9C01609F2701809F1A0201565F2A0201569F34033F00009F1E08313233343536373884089F350122" + CardData.terminalType + "9F090200309F410400001029";
            Logger2.printWithTag("icdata", str7);
            PosData.getInstance().setIcData(str7);
            PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
            Intent intent = new Intent(this, CardBalanceConfirmActivity.class);
            intent.putExtra("isNFC", true);
            CardData.track = "";
            this.activity.startActivity(intent);
            // Finishing this screen means that Back from the confirmation screen does not return
            // to the reading screen.
            this.activity.finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_nfcread);
        AnimationUtils2.slideAcross(findViewById(R.id.activity_nfcread_iv_lefthand));
        CommonTitleBar localCommonTitleBar = (CommonTitleBar) findViewById(R.id.titlebar_readnfc);
        localCommonTitleBar.setActivity(this.activity, true);
        localCommonTitleBar.setTitle(getString(R.string.NFC_read));
        this.aid = "1";
        if (TextUtils.isEmpty(this.aid))
            finish();
        // The formatted value is later placed into the IC data string after its fixed prefix.
        this.aid = AmountFormatter.formatAmount(this.aid);
        this.nfcHelper = new NfcForegroundHelper(this);
        // Also handles the intent that started the activity; if that intent has no tag,
        // handleIntent returns false and nothing is read.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new progress dialog is made for each intent, and its finish callback is the only
        // trigger for submitNfcPayment.
        this.nfcHelper.handleIntent(intent, new NfcProgressDialog(this, new NfcProgressDialog.OnFinishListener() {
            @Override
            public void onFinished() {
                NFCReadActivity.this.submitNfcPayment();
            }
        }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases dispatch while the screen is paused; onResume turns it on again, so the two
        // calls stay paired.
        this.nfcHelper.stopForegroundDispatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.nfcHelper.startForegroundDispatch();
    }

    @Override
    public void onWindowFocusChanged(boolean paramBoolean) {
    }

    @Override
    public void setIntent(Intent paramIntent){
        super.setIntent(paramIntent);
    }

}
