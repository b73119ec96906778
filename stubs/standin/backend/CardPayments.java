package standin.backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInCard;

/**
 * Stand-in platform state for card payments through a card reader: the terminals the platform issued and the
 * ones each merchant bound, the working keys of each terminal's sign-in, the orders of card payments with their
 * signatures (the trade records of paid ones), the merchants' limits, the cards each merchant authenticated and
 * its organisation merchants, and the issuer's cards (PIN, balance, lock). Part of the backend stand-in.
 */
public final class CardPayments {

	/** Terminal types as the app reads them: a card reader bound by Bluetooth, a POS terminal bound by its serial. */
	public static final String READER = "1", POS = "3";
	/** Order status as the app reads it (ordstatus). */
	public static final String WAITING = "00", PAID = "01";

	/** A terminal: issued by the platform, bound to a merchant (custId) or not yet. */
	public static final class Terminal {
		/** The serial number; the platform's terminal number (termNo) too. */
		public String sn;
		/** READER or POS */
		public String type;
		/** The model code (terminalCom), e.g. BF02; "POS" for a POS terminal. */
		public String com;
		public String macAddress = "";
		/** The agent that issued it. */
		public String agentId = "";
		/** The merchant it is bound to; empty while it is not. */
		public String custId = "";
		/** yyyyMMddHHmmss */
		public String bindTime = "";
	}

	/** The working keys a terminal received at its last sign-in, in the clear (16 bytes each). */
	public static final class Keys {
		public byte[] pin;
		public byte[] track;
		public byte[] mac;
	}

	/** A card payment's order, and once paid, its trade. */
	public static final class Order {
		public String ordNo;
		public String custId;
		/** 01 a sale; 02 a membership upgrade paid by card (ZVIP0002). */
		public String prdordType;
		/** In fen. */
		public long amount;
		public String cardNo;
		public String city;
		public String province;
		/** The token handed out with the order, which the payment must bring back. */
		public String channelTip;
		public String status = WAITING;
		/** yyyyMMddHHmmss */
		public String createTime;
		/** The signature image (JPEG) and the path it is served at, relative to the image host's /mpcctp/. */
		public byte[] signature;
		public String signaturePath = "";
		public String termNo = "";
		public String merNo = "";
		/** The merchant's fee, in fen. */
		public long fee;
		public String payTime = "";
	}

	/** A card as its issuer holds it. */
	public static final class Card {
		public String pan;
		public String pin;
		/** In fen. */
		public long balance;
		public int wrongPins;
		public boolean locked;
	}

	/** A merchant's limits for card payments, in fen. */
	public static final class Limits {
		public long single = 5000000;
		public long daily = 20000000;
		/** Above this a card the merchant has not authenticated is sent to be authenticated. */
		public long unauthenticated = 200000;
	}

	/** Card payments a card may make a day, over all merchants. */
	public static final int CARD_TRADES_A_DAY = 10;
	/** Wrong PINs in a row before the issuer locks a card. */
	public static final int MAX_WRONG_PINS = 3;
	/** The merchant's fee on a card payment, per ten thousand. */
	public static final int FEE_RATE = 60;

	private final Map<String, Terminal> terminals = new LinkedHashMap<String, Terminal>();
	private final Map<String, Keys> keys = new HashMap<String, Keys>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final Map<String, Card> cards = new HashMap<String, Card>();
	private final Map<String, Limits> limits = new HashMap<String, Limits>();
	private final Map<String, Set<String>> authenticated = new HashMap<String, Set<String>>();
	private final Map<String, List<Map<String, Object>>> orgMerchants = new HashMap<String, List<Map<String, Object>>>();
	private final SecureRandom random = new SecureRandom();
	private int seq;

	/** The platform issues a terminal (its agent sells it); a merchant can then bind it by its serial number. */
	public synchronized Terminal issue(String sn, String type, String com, String macAddress, String agentId) {
		Terminal t = new Terminal();
		t.sn = sn;
		t.type = type;
		t.com = com;
		t.macAddress = macAddress == null ? "" : macAddress;
		t.agentId = agentId == null ? "" : agentId;
		terminals.put(sn, t);
		return t;
	}

	public synchronized Terminal terminal(String sn) {
		return terminals.get(sn);
	}

	/** Binds a terminal to a merchant (a card reader with its Bluetooth address, as SY0040 does). */
	public synchronized Terminal bind(String custId, String sn, String type, String com, String macAddress) {
		Terminal t = terminals.get(sn);
		if (t == null) {
			t = issue(sn, type, com, macAddress, "");
		}
		t.type = type;
		t.com = com;
		if (macAddress != null && !macAddress.isEmpty()) {
			t.macAddress = macAddress;
		}
		t.custId = custId;
		t.bindTime = now();
		return t;
	}

	/** The terminals bound to this merchant, in the order they were bound. */
	public synchronized List<Terminal> terminals(String custId) {
		List<Terminal> list = new ArrayList<Terminal>();
		for (Terminal t : terminals.values()) {
			if (t.custId.equals(custId)) {
				list.add(t);
			}
		}
		return list;
	}

	/** The working keys of this terminal, issued at its first sign-in and kept. */
	public synchronized Keys signIn(String termNo) {
		Keys k = keys.get(termNo);
		if (k == null) {
			k = new Keys();
			k.pin = randomKey();
			k.track = randomKey();
			k.mac = randomKey();
			keys.put(termNo, k);
		}
		return k;
	}

	/** The keys of the terminal's sign-in, or null when it never signed in. */
	public synchronized Keys keys(String termNo) {
		return keys.get(termNo);
	}

	synchronized Order newOrder(String custId, String prdordType, long amount, String cardNo, String city,
			String province) {
		Order o = new Order();
		o.createTime = now();
		o.ordNo = "PD" + o.createTime + String.format("%06d", ++seq);
		o.custId = custId;
		o.prdordType = prdordType;
		o.amount = amount;
		o.cardNo = cardNo;
		o.city = city;
		o.province = province;
		o.channelTip = StandInCard.hex(randomKey()).substring(0, 12);
		orders.put(o.ordNo, o);
		return o;
	}

	public synchronized Order order(String ordNo) {
		return orders.get(ordNo);
	}

	/** This merchant's card-payment orders, oldest first; the paid ones are its trades (the trade records). */
	public synchronized List<Order> orders(String custId) {
		List<Order> list = new ArrayList<Order>();
		for (Order o : orders.values()) {
			if (o.custId.equals(custId)) {
				list.add(o);
			}
		}
		return list;
	}

	/** The total paid today (fen) by this merchant (custId) or with this card (cardNo), and how many payments. */
	synchronized long[] paidToday(String custId, String cardNo) {
		String today = now().substring(0, 8);
		long[] sumAndCount = new long[2];
		for (Order o : orders.values()) {
			if (PAID.equals(o.status) && o.payTime.startsWith(today)
					&& (custId == null || o.custId.equals(custId)) && (cardNo == null || o.cardNo.equals(cardNo))) {
				sumAndCount[0] += o.amount;
				sumAndCount[1]++;
			}
		}
		return sumAndCount;
	}

	/** The issuer adds a card. */
	public synchronized Card addCard(String pan, String pin, long balance) {
		Card c = new Card();
		c.pan = pan;
		c.pin = pin;
		c.balance = balance;
		cards.put(pan, c);
		return c;
	}

	/**
	 * The card the issuer holds under this number, or null. The card in the stand-in readers (StandInCard: its
	 * PAN, its PIN, and standin.card.balance in fen, 1000000 by default) is known from its first use.
	 */
	public synchronized Card card(String pan) {
		Card c = cards.get(pan);
		if (c == null && pan != null && pan.equals(StandInCard.pan())) {
			c = addCard(pan, StandInCard.pin(), Long.parseLong(System.getProperty("standin.card.balance", "1000000")));
		}
		return c;
	}

	public synchronized Limits limits(String custId) {
		Limits l = limits.get(custId);
		if (l == null) {
			l = new Limits();
			limits.put(custId, l);
		}
		return l;
	}

	/** Records a card the merchant authenticated as its holder's. */
	public synchronized void authenticate(String custId, String cardNo) {
		Set<String> set = authenticated.get(custId);
		if (set == null) {
			set = new HashSet<String>();
			authenticated.put(custId, set);
		}
		set.add(cardNo);
	}

	synchronized boolean isAuthenticated(Merchants.Merchant m, String cardNo) {
		for (Map<String, Object> card : m.cards) {
			if (cardNo.equals(card.get("cardNo"))) {
				return true;
			}
		}
		Set<String> set = authenticated.get(m.custId);
		return set != null && set.contains(cardNo);
	}

	/** The organisation merchants a trade of this merchant may be routed to, each with merNo and merName. */
	public synchronized List<Map<String, Object>> orgMerchants(String custId) {
		List<Map<String, Object>> list = orgMerchants.get(custId);
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			orgMerchants.put(custId, list);
		}
		return list;
	}

	/** The merchant's own acquiring merchant number. */
	static String merNo(String custId) {
		return "8981000" + custId.substring(Math.max(0, custId.length() - 8));
	}

	private byte[] randomKey() {
		byte[] k = new byte[16];
		random.nextBytes(k);
		return k;
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
