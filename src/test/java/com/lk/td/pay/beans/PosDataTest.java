package com.lk.td.pay.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/**
 * Each swipe screen stores the card under its own setter names; the confirm, signature and slip
 * screens read them under theirs. Every family must land on the one value its readers see.
 */
public class PosDataTest {

	@After
	public void tearDown() {
		PosData.getInstance().clear();
	}

	@Test
	public void aChipReadStoredUnderOneScreensNamesIsWhatThePaymentRequestReads() {
		// the block a ZC reader screen writes
		PosData data = PosData.getInstance();
		data.setPan("6222020200000000001");
		data.setTrackData("ENC2|ENC3");
		data.setRandom("1A2B");
		data.setEntryMode("05");
		data.setExpDate("2912");
		data.setIcSeq("001");
		data.setField55("9F2608AABBCCDD");
		data.setTerminalType("02");

		// what SignaturePadActivity and CashInConfirmActivity put into the request
		PosData read = PosData.getPosData();
		assertEquals("6222020200000000001", read.getCardNo());
		assertEquals("ENC2|ENC3", read.getTrack());
		assertEquals("1A2B", read.getRandom());
		assertEquals("05", read.getMediaType());
		assertEquals("2912", read.getPeriod());
		assertEquals("001", read.getCrdnum());
		assertEquals("001", read.getCrdNum());
		assertEquals("9F2608AABBCCDD", read.getIcdata());
		assertEquals("02", read.getTermType());
	}

	@Test
	public void theAmountEnteredBeforeSwipingIsTheAmountEveryReaderScreenSees() {
		PosData.getInstance().setAccountId("12300");

		PosData data = PosData.getInstance();
		assertEquals("12300", data.getPayAmt());
		assertEquals("12300", data.getTradeAmount());
		assertEquals("12300", data.getAccount());
		assertEquals("12300", data.getPayAmount());
	}

	@Test
	public void theUpgradeTradeTypeIsNotOverwrittenByTheRateTypeSetBesideIt() {
		// UpdateSVipActivity: setTradeMode(1) then setTradeType("4")
		PosData data = PosData.getInstance();
		data.setTradeMode(1);
		data.setTradeType("4");

		assertEquals(1, data.getTradeType());
		assertEquals("4", data.getRateType());
	}

	@Test
	public void clearEmptiesTheStateAHolderOfTheInstanceReads() {
		PosData held = PosData.getInstance();
		held.setCardNo("6222020200000000001");
		held.setPinBlock("0123456789ABCDEF");
		held.setPosType(PosData.POSTYPE.NEWLAND);
		held.setTradeMode(1);

		PosData.getInstance().clear();

		assertSame(held, PosData.getInstance());
		assertNull(held.getCardNo());
		assertNull(held.getPinblk());
		assertNull(held.getPosType());
		assertEquals(0, held.getTradeType());
	}
}
