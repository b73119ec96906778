package com.lk.td.pay.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The card lists fill BankCardItem under several names; the pay screens and adapters read it
 * under others.
 */
public class BankCardItemTest {

	@Test
	public void aQuickPayCardFromTheListIsWhatThePayRequestSends() {
		// KuaiJieBankListActivity / UpdateVipActivity fill it...
		BankCardItem card = new BankCardItem();
		card.setPhoneNo("13800000000");
		card.setIdNo("110101199001011234");
		card.setValidate("1229");
		card.setIssuerNo("0102");

		// ...KuaiJiePayActivity and PayDetailFragment send it
		assertEquals("13800000000", card.getCardPhoneNo());
		assertEquals("13800000000", card.getPhone());
		assertEquals("110101199001011234", card.getCardIdNo());
		assertEquals("110101199001011234", card.getIdCardNo());
		assertEquals("1229", card.getValidDate());
		assertEquals("0102", card.getBankImgCode());
	}

	@Test
	public void theDefaultFlagSetAsNumberIsFollowedByTheYesNoSetter() {
		BankCardItem card = new BankCardItem();
		card.setIsDefault(1);
		assertTrue(card.isDefault());

		card.setSelected(false);
		assertEquals(0, card.getDefaultFlag());
		assertFalse(card.isDefault());
	}

	@Test
	public void markingTheCardUsableKeepsItsServerState() {
		// AccountBankListActivity stores "isuse" and then marks every card usable
		BankCardItem card = new BankCardItem();
		card.setUseState(-1);
		card.setUsable(true);

		assertEquals(-1, card.getState());
		assertEquals(-1, card.getUseState());
	}

	@Test
	public void aDebitCardIsNotACreditCard() {
		BankCardItem card = new BankCardItem();
		card.setCredit(true);
		card.setDebitCard(true);

		assertFalse(card.isCreditCard());
	}
}
