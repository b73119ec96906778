/*
 * Runs the MF Controller against an MfReader registered by address in BluetoothPeer.BY_ADDRESS,
 * which ReaderSocketShadow attaches to the RFCOMM socket the SDK opens. Before each test the
 * Controller is initialised for Bluetooth. After each test it is disconnected, its message channel
 * is reset and the address registration is removed, so one test's reader does not carry into the
 * next. One test reads an IC card through open, EMV start and the transaction TLV. The other
 * alters a reply's sequence id and expects the SDK to time out.
 */
package com.mf.mpos.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.result.DataResult;
import com.mf.mpos.pub.result.EmvStartResult;
import com.mf.mpos.pub.result.SwipeResult;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothPeer;
import standin.MfReader;
import standin.ReaderSocketShadow;
import standin.StandInCard;

/**
 * The MF SDK over its Bluetooth channel, with the stand-in reader on the far end of the socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ReaderSocketShadow.class)
public class ControllerTest {
	private static final String MAC = "00:11:22:33:44:55";

	@Before
	public void setUp() {
		Controller.init(RuntimeEnvironment.getApplication(), CONNECTMODE.BLUETOOTH, 5);
	}

	@After
	public void tearDown() {
		Controller.disconnectPos();
		Controller.resetMessageChannel();
		BluetoothPeer.BY_ADDRESS.remove(MAC);
	}

	@Test
	public void readsAnIcCardThroughTheFrames() {
		BluetoothPeer.BY_ADDRESS.put(MAC, new MfReader());
		assertTrue(Controller.connectPos(MAC).success);
		assertEquals(StandInCard.readerSerial(), Controller.queryDeviceInfo().serialNumber);

		SwipeResult opened = Controller.openCard("消费", 12345, 60, OPENCARDTYPE.COMBINED, "");
		assertEquals(SWIPECARDTYPE.ICCARD, opened.swipeCardType);
		EmvStartResult started = Controller.startEmvTransaction(12345, 0, TRANSTYPE.FUNC_SALE,
				ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL, FORCEONLINE.YES);
		assertEquals(STARTEMVRESULT.ONLINE, started.emvResult);

		DataResult card = Controller.sendTransactionTlv(TRANSTYPE.FUNC_SALE, true);
		assertEquals(COMMRET.NOERROR, card.result);
		// The DataResult fields are compared crosswise: number holds the PAN, name the card
		// sequence, label the expiry and expiry the track 2 hex.
		assertEquals(StandInCard.pan(), card.number);
		assertEquals(StandInCard.seq(), card.name);
		assertEquals(StandInCard.expiry(), card.label);
		assertEquals(StandInCard.track2Hex(), card.expiry);
		assertEquals(card.data.length, card.length);
		// field 55 carries the amount the EMV start sent
		assertTrue(com.mf.mpos.util.ByteUtils.bytesToHex(card.data, card.data.length * 2, 0).contains("9F0206000000012345"));
	}

	@Test
	public void dropsAReplyThatDoesNotCarryTheNextSequenceId() {
		final AtomicBoolean wrongId = new AtomicBoolean(false);
		BluetoothPeer.BY_ADDRESS.put(MAC, (fromApp, toApp) -> new MfReader().serve(fromApp, new FilterOutputStream(toApp) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (wrongId.get()) {
					// Incrementing byte 7 of every chunk the reader writes changes the id the
					// reply carries, so it no longer matches the next sequence id the Controller
					// waits for.
					b[off + 7]++;
				}
				out.write(b, off, len);
			}
		}));
		assertTrue(Controller.connectPos(MAC).success);
		// A first checkReady with untouched replies shows the link works, so the later TIMEOUT can
		// only come from the altered byte.
		assertTrue(Controller.checkReady().success);

		wrongId.set(true);
		assertEquals(COMMRET.TIMEOUT, Controller.checkReady().result);
	}
}
