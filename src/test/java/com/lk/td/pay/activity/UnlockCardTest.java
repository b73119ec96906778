/*
 * Runs a card-unlock request from the photo screen to the audit list, checking the backend's card
 * record and the merchant's unlock requests directly. setUp registers MediaStoreProvider under the
 * media store authority before the app starts, so the screen's camera request has a provider to
 * ask. takePhoto plays the camera app's part by writing a picture file and returning RESULT_OK.
 * The test locks the card, sends two photos, confirms, and then deletes the finished request from
 * the audit list.
 */
package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.pay.Session.logIn;
import static com.lk.td.pay.activity.pay.Session.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.utils.FileUtils;
import com.lk.td.pay.zxb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.StandInCard;
import standin.backend.CardPayments.Card;
import standin.backend.Merchants.Merchant;

/** A card its issuer locked after wrong PINs: the holder asks for it to be unlocked with two photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnlockCardTest {
	private AppDriver app;
	private Merchant merchant;

	/** The phone's media store, which hands the camera app the file the picture goes to. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every method is answered the same way: arg is taken as a file path and returned as a
			// file Uri under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true lets the provider be used; it has nothing to set up.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The screens here do not need the remaining operations, so they answer null or 0.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Registered before AppDriver starts the app, so the provider is in place when a screen
		// reaches the media store.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		logIn(merchant);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** Taps a photo and takes the picture the camera app is asked for. */
	private static void takePhoto(Activity screen, int photo, int colour) throws Exception {
		tap(screen.findViewById(photo));
		// The tap must have started an activity for result. The test takes that request from the
		// shadow instead of running a camera.
		IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The picture is 320 by 240 in a single colour. The two calls use different colours so the
		// two photos differ.
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		// Written as a JPEG at quality 90 to black.jpg under the storage path. Try-with-resources
		// closes the file before the result is delivered.
		try (FileOutputStream out = new FileOutputStream(FileUtils.storagePath + "black.jpg")) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK comes with no data, so the screen must find the picture through its file.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void aLockedCardIsUnlockedOnTheHoldersRequestAndTheRequestWithdrawn() throws Exception {
		Card card = app.backend.merchants.cardPayments.card(StandInCard.pan());
		// Locked in the backend's record, which the test reads again later to see it unlocked.
		card.locked = true;
		Activity unlock = app.start(new Intent(RuntimeEnvironment.getApplication(), UnlockBlackListActivity.class)
				.putExtra("cardNo", card.pan));
		// Before any photo is taken, the screen shows the card number and the merchant's ID
		// number.
		assertTrue(app.visibleTexts().contains(card.pan));
		assertTrue(app.visibleTexts().contains(merchant.idNo));

		takePhoto(unlock, R.id.unlock_black_iv_hold_idcard, Color.BLUE);
		takePhoto(unlock, R.id.unlock_black_iv_hold_bankcard, Color.GREEN);
		tap(unlock.findViewById(R.id.unlock_black_btn_comfirm));
		app.settle();
		// Confirming finishes the screen, and the backend unlocks the card and stores a request
		// with auditStatus 1.
		assertTrue(unlock.isFinishing());
		assertFalse(card.locked);
		Map<String, Object> request = merchant.unlockRequests.get(0);
		assertEquals(card.pan, request.get("cardNo"));
		assertEquals(1, request.get("auditStatus"));

		Activity audits = app.start(new Intent(RuntimeEnvironment.getApplication(), BlackCardAuditListActivity.class));
		// The audit list shows the request as approved.
		assertTrue(app.visibleTexts().contains("审核通过"));
		ListView rows = (ListView) audits.findViewById(R.id.audit_state_lv);
		// Populated so that row 0 exists for the long click.
		shadowOf(rows).populateItems();
		// The long-click listener is called directly. It opens a popup whose delete entry removes
		// the request.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.pop_tv_delete).performClick();
		app.settle();
		assertTrue(merchant.unlockRequests.isEmpty());
	}
}
