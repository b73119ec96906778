/*
 * Reads a card over IsoDep on a background thread and reports progress to a listener on the UI
 * thread. startReading creates a task and runs it; doInBackground passes the Tag to readCard.
 * readCard's publishProgress calls arrive in onProgressUpdate and go to the listener as READING
 * and then IDLE, or as ERROR if the read throws. The result is null in every case, and
 * onPostExecute reports FINISHED even after an ERROR.
 */
package com.lk.td.pay.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import com.lk.td.pay.beans.CardData;
import com.lk.td.pay.nfc.pboc.StandardPboc;

public final class NfcReadTask extends AsyncTask {

    private NfcEventListener listener;

    private NfcReadTask(NfcEventListener paramNfcEventListener) {
        this.listener = paramNfcEventListener;
    }

    private CardData readCard(Tag tag) {

        try {
            publishProgress(new MYNFC.EVENT[]{MYNFC.EVENT.READING});
            IsoDep localIsoDep = IsoDep.get(tag);
            // A tag without IsoDep support is skipped, and IDLE is still reported.
            if (localIsoDep != null) {
                StandardPboc.readCard(localIsoDep);
            }
            publishProgress(new MYNFC.EVENT[]{MYNFC.EVENT.IDLE});

        } catch (Exception e) {
            publishProgress(new MYNFC.EVENT[]{MYNFC.EVENT.ERROR});
        }

        return null;
    }

    public static void startReading(Tag paramTag, NfcEventListener paramNfcEventListener) {
        new NfcReadTask(paramNfcEventListener).execute(new Tag[]{paramTag});
    }

    protected CardData readCards(Tag... paramArrayOfTag) {
        return readCard(paramArrayOfTag[0]);
    }

    protected void deliverResult(CardData paramCardData) {
        super.onPostExecute(paramCardData);
        if (this.listener != null)
            this.listener.onEvent(MYNFC.EVENT.FINISHED);
    }

    protected void dispatchEvent(MYNFC.EVENT... paramArrayOfEVENT) {
        if (this.listener != null)
            this.listener.onEvent(paramArrayOfEVENT[0]);
    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        // The cast works because startReading passes a Tag[] as the varargs array; the same is
        // true for the EVENT[] that arrives in onProgressUpdate.
        return readCards((Tag[]) arg0);
    }

    @Override
    protected void onPostExecute(Object arg0) {
        deliverResult((CardData) arg0);
    }

    @Override
    protected void onProgressUpdate(Object[] arg0) {
        dispatchEvent((MYNFC.EVENT[]) arg0);
    }

}
