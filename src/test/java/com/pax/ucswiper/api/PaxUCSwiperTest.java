/*
 * Exercises PaxUCSwiper over Bluetooth against a PaxReader served through ReaderSocketShadow, with
 * the reader's output wrapped to record and tamper with its frames. The test connects, checks for
 * a card, then starts PBOC. Each step reports through a listener that writes its outcome into an
 * AtomicReference, and await runs the main looper until that reference is set. The first data
 * frame reaches the app with a spoilt LRC byte, so it must be requested again; the resent copy is
 * the one taken.
 */
package com.pax.ucswiper.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.pax.commonlib.convert.Convert;
import com.pax.ucswiper.listener.UCheckCardListener;
import com.pax.ucswiper.listener.UConnectListener;
import com.pax.ucswiper.listener.UStartPBOCListener;
import com.pax.ucswiper.mis.UCtrlFlag;
import com.pax.ucswiper.mis.UTransResult;
import com.pax.ucswiper.mis.UTransactionInfo;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothPeer;
import standin.PaxReader;
import standin.ReaderSocketShadow;
import standin.StandInCard;

/**
 * The SDK over CommBluetooth against the stand-in reader: a reply frame whose LRC fails on the way is NAKed
 * and taken when sent again, and the card read parses from the key=value replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSocketShadow.class, application = Application.class)
public class PaxUCSwiperTest {
	private static final String MAC = "00:11:22:33:44:55";

	@After
	public void tearDown() {
		PaxUCSwiper.getInstance(RuntimeEnvironment.getApplication()).disConnect();
		BluetoothPeer.BY_ADDRESS.remove(MAC);
	}

	@Test
	public void frameFailingLrcIsNakedAndResent() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter.getRemoteDevice(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
		// the reader's data frames as written; the first one reaches the app with its LRC spoilt
		final List<byte[]> dataFrames = Collections.synchronizedList(new ArrayList<byte[]>());
		final PaxReader reader = new PaxReader(MAC);
		BluetoothPeer.BY_ADDRESS.put(MAC, (fromApp, toApp) -> reader.serve(fromApp, new FilterOutputStream(toApp) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				byte[] frame = Arrays.copyOfRange(b, off, off + len);
				// The short read from bytes 2 and 3 marks a data frame when it is 1000 or more.
				// Smaller values pass through unrecorded and untouched.
				if (Convert.byteArray2Short(frame, 2) >= 1000) {
					dataFrames.add(frame.clone());
					if (dataFrames.size() == 1) {
						// Only the first data frame is spoilt, by XOR-ing its second-to-last byte.
						// The clean copy was saved just above, so the resent frame can be compared
						// with it.
						frame[len - 2] ^= 0x5A;
					}
				}
				out.write(frame);
			}
		}));
		PaxUCSwiper swiper = PaxUCSwiper.getInstance(RuntimeEnvironment.getApplication());
		final AtomicReference<String> outcome = new AtomicReference<String>();

		swiper.connect(MAC, new UConnectListener() {
			@Override
			public void onSucc() {
				outcome.set("connected");
			}

			@Override
			public void onError(int code, String msg) {
				outcome.set(code + " " + msg);
			}
		});
		assertEquals("connected", await(outcome));

		// outcome is cleared so that await waits for the checkCard result instead of returning the
		// earlier "connected" at once.
		outcome.set(null);
		swiper.checkCard("SI", 20, new UCheckCardListener() {
			@Override
			public void onCheckCardSuccess(String cardType) {
				outcome.set(cardType);
			}

			@Override
			public void onError(int code, String msg) {
				outcome.set(code + " " + msg);
			}

			@Override
			public void onWaitingForCard() {
			}
		});
		assertEquals("I", await(outcome));
		// Exactly two data frames must have been written, the spoilt one and its resend, and the
		// resend must equal the original byte for byte.
		assertEquals(2, dataFrames.size());
		assertArrayEquals(dataFrames.get(0), dataFrames.get(1));

		UTransactionInfo info = new UTransactionInfo();
		info.setAmout("000000000123");
		info.setTransType("00");
		info.setDateTime("20260101120000");
		final AtomicReference<Object> pboc = new AtomicReference<Object>();
		swiper.startPBOC(new UCtrlFlag(), (byte) 0, "NUL".getBytes(), info, new UStartPBOCListener() {
			@Override
			public void onStartPboc(UTransResult result) {
				pboc.set(result);
			}

			@Override
			public void onError(int code, String msg) {
				pboc.set(code + " " + msg);
			}
		});
		Object result = await(pboc);
		assertTrue(String.valueOf(result), result instanceof UTransResult);
		UTransResult card = (UTransResult) result;
		assertEquals(StandInCard.pan(), card.pan);
		assertEquals(StandInCard.track2Hex(), Convert.bcd2Str(card.track2));
		assertTrue(Convert.bcd2Str(card.emvDataInfo).contains("9F0206000000000123"));
	}

	/**
	 * Polls for up to 20 seconds, idling the main looper each round so callbacks posted there run.
	 * It returns null if nothing arrived, which then fails the caller's assertion.
	 */
	private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (ref.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return ref.get();
	}
}
