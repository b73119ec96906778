package standin.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in platform state: the orders of QR collection (WeChat, Alipay, UnionPay), of quick pay without a
 * card, and of the quick-pay codes between two merchants, kept for the status queries and the trade records.
 * Part of the backend stand-in.
 */
public final class QrOrders {

	/** Order status as the app reads it. */
	public static final String WAITING = "00";
	public static final String PAID = "01";
	public static final String FAILED = "02";
	/** Timed out; a revoked order is closed with this status too. */
	public static final String CLOSED = "11";

	/** One order (or, for QRQUICK, a payer's pay code and the payment made on it). */
	public static final class Order {
		public String ordNo;
		/** WEIXIN, ALIPAY or UNION (QR collection), QUICK (quick pay without a card), QRQUICK (pay code or code between two merchants) */
		public String payWay;
		/** The merchant who collects; empty for a pay code nobody has collected on yet. */
		public String custId = "";
		/** The paying merchant of a QRQUICK order. */
		public String payerId = "";
		/** In fen. */
		public String amount = "";
		public String status = WAITING;
		/** yyyyMMddHHmmss */
		public String createTime;
		/** The code shown for a QR collection order, as the payer's wallet reads it. */
		public String codeUrl = "";
		/** The card charged (quick pay). */
		public String bankCardNo = "";
		/** The sales slip image the app uploaded (base64). */
		public String receipt = "";
	}

	private final Map<String, Order> byNo = new LinkedHashMap<String, Order>();
	private final Set<String> usedAuthCodes = new HashSet<String>();
	private int seq;

	synchronized Order add(String prefix, String payWay, String custId, String amount) {
		Order o = new Order();
		o.createTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		o.ordNo = prefix + o.createTime + String.format("%06d", ++seq);
		o.payWay = payWay;
		o.custId = custId;
		o.amount = amount;
		byNo.put(o.ordNo, o);
		return o;
	}

	/** Records a payer's payment code as used; false if it was used before. */
	synchronized boolean useAuthCode(String authCode) {
		return usedAuthCodes.add(authCode);
	}

	public synchronized Order byNo(String ordNo) {
		return byNo.get(ordNo);
	}

	/** The orders this merchant collected, oldest first (the trade records). */
	public synchronized List<Order> of(String custId) {
		List<Order> list = new ArrayList<Order>();
		for (Order o : byNo.values()) {
			if (o.custId.equals(custId)) {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * A payer's wallet paying the code shown for a QR collection order: a waiting order becomes paid.
	 * Returns false for a code the platform did not issue or an order no longer waiting.
	 */
	public synchronized boolean payCode(String codeUrl) {
		for (Order o : byNo.values()) {
			if (o.codeUrl.equals(codeUrl) && !codeUrl.isEmpty() && WAITING.equals(o.status)) {
				o.status = PAID;
				return true;
			}
		}
		return false;
	}
}
