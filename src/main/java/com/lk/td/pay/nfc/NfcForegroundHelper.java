/*
 * Wraps the device's NFC adapter for one activity. It sends discovered tags to that activity while
 * it is in the foreground and starts an asynchronous card read for a tag found in an intent. The
 * activity calls startForegroundDispatch on resume and stopForegroundDispatch on pause; the
 * pending intent targets the same activity class, so tags come back through onNewIntent. Each
 * adapter call checks for a null adapter, as on devices without NFC, and then does nothing.
 */
package com.lk.td.pay.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.os.Build;

public final class NfcForegroundHelper {

    private static String[][] techLists;
    private static IntentFilter[] techFilters;
    private final Activity activity;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private int nfcState;

    static {
        try {
            // Only tags that offer IsoDep or NfcF are dispatched; each inner array is one accepted
            // alternative.
            techLists = new String[][]{{IsoDep.class.getName()}, {NfcF.class.getName()}};
            techFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")};
        } catch (Exception localException) {
        }
    }

    public NfcForegroundHelper(Activity activity) {
        this.activity = activity;
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // 536870912 = FLAG_ACTIVITY_SINGLE_TOP
        pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(536870912), 0);
        // Registers the push message once, and only on API 14 or later; below that,
        // setForegroundNdefPush handles push on each resume.
        pushNdefMessage(true);
        nfcState = queryNfcState();
    }

    @SuppressLint("NewApi")
    private void pushNdefMessage(boolean paramBoolean) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if ((nfcAdapter != null) && (sdkVersion >= 14) && (paramBoolean))
            nfcAdapter.setNdefPushMessage(buildNdefMessage(), this.activity);
    }

    /**
     * Acts only on API 10 through 13, where push is switched on and off together with foreground
     * dispatch.
     */
    private void setForegroundNdefPush(boolean paramBoolean) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if ((nfcAdapter != null) && (sdkVersion >= 10) && (sdkVersion < 14))
            if (paramBoolean)
                nfcAdapter.enableForegroundNdefPush(this.activity, buildNdefMessage());
            else
                nfcAdapter.disableForegroundNdefPush(this.activity);
    }

    /**
     * Returns -1 when there is no adapter, 1 when NFC is on and 0 when it is off.
     */
    private int queryNfcState() {
        if (nfcAdapter == null)
            return -1;
        if (nfcAdapter.isEnabled())
            return 1;
        return 0;
    }

    public void stopForegroundDispatch() {
        setForegroundNdefPush(false);
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(activity);
    }

    /**
     * Returns false when the intent has no tag extra; otherwise it starts the background read and
     * returns true before the read completes.
     */
    public boolean handleIntent(Intent paramIntent, NfcEventListener paramNfcEventListener) {
        Tag tag = (Tag) paramIntent.getParcelableExtra("android.nfc.extra.TAG");
        if (tag != null) {
            NfcReadTask.startReading(tag, paramNfcEventListener);
        } else {
            return false;
        }
        return true;
    }

    public void startForegroundDispatch() {
        setForegroundNdefPush(true);
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, techFilters, techLists);
    }

    NdefMessage buildNdefMessage() {
        byte[] arrayOfByte = "80A80000238321".getBytes();
        // Replaces the first character's byte with the value 3 and keeps the rest of the string's
        // bytes as they are.
        arrayOfByte[0] = 3;
        // TNF 1 is the well-known type; with the URI record type and no id, the byte array is the
        // record's payload.
        NdefRecord localNdefRecord = new NdefRecord((short) 1, NdefRecord.RTD_URI, null, arrayOfByte);
        return new NdefMessage(new NdefRecord[]{localNdefRecord});
    }

}
