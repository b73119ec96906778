package com.newland.me;

import android.content.Context;

import com.newland.conn.bluetooth.DeviceAddress;
import com.newland.mtype.DeviceConnection;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.c_2;
import com.newland.mtype.conn.DeviceParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.pin.b_2;
import com.newland.mtype.module.common.swiper.SwipeResult;

import java.math.BigDecimal;

import standin.PairedReaders;
import standin.Me3xReader;

/**
 * Stand-in for the Newland ME3x reader's driver (its SDK driver is not served), loaded by name by the
 * device manager. It reaches the reader at the Bluetooth address of a paired device while Bluetooth is on;
 * the reader itself is standin.Me3xReader, one for each address, keeping its working keys between links.
 */
public class ME3xDriver implements DeviceDriver {

	@Override
	public DeviceConnection connect(Context context, DeviceParams params, DeviceEventListener<Object> listener) {
		String mac = params instanceof DeviceAddress ? ((DeviceAddress) params).getRemoteAddress() : null;
		if (!PairedReaders.inReach(mac)) {
			throw new DeviceRTException(-1, "no paired reader at " + mac);
		}
		return new Link(Me3xReader.at(mac));
	}

	/** One open link to the reader; after close every call fails as the link is gone. */
	private static class Link implements DeviceConnection {
		private final Me3xReader reader;
		private volatile boolean closed;

		Link(Me3xReader reader) {
			this.reader = reader;
		}

		@Override
		public void close() {
			closed = true;
		}

		@Override
		public c_2 getDeviceInfo() {
			return new c_2(up().serial());
		}

		@Override
		public void loadWorkingKey(WorkingKeyType type, b_2 index, byte[] workingKey, byte[] checkValue) {
			if (!up().loadKey(type == WorkingKeyType.PININPUT, index.getIndex(), workingKey, checkValue)) {
				throw new DeviceRTException(-3, "working key refused: check value mismatch");
			}
		}

		@Override
		public SwipeResult readCard(OpenCardType[] types, String message, BigDecimal amount, long timeoutMillis,
				CardRule rule) {
			boolean stripe = false;
			boolean chip = false;
			for (OpenCardType t : types) {
				stripe |= t == OpenCardType.SWIPER;
				chip |= t == OpenCardType.ICCARD || t == OpenCardType.NCCARD;
			}
			Me3xReader.Card card = up().readCard(stripe, chip, rule == CardRule.ALLOW_LOWER, timeoutMillis);
			if (card == null) {
				return null;
			}
			return new SwipeResult(new com.newland.mtype.module.common.swiper.TrackData(card.pan), card.track2,
					card.track3, card.serviceCode, card.sequence, card.pinBlock);
		}

		@Override
		public byte[] encryptPin(b_2 index, String pin, String accountNo) {
			byte[] block = up().encryptPin(index.getIndex(), pin, accountNo);
			if (block == null) {
				throw new DeviceRTException(-4, "no PIN key at index " + index.getIndex() + " or PIN not digits");
			}
			return block;
		}

		private Me3xReader up() {
			if (closed) {
				throw new DeviceRTException(-1, "link closed");
			}
			return reader;
		}
	}
}
