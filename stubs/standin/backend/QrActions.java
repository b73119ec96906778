package standin.backend;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.backend.Merchants.Merchant;
import standin.backend.QrOrders.Order;

/**
 * Stand-in platform actions for QR collection (WeChat, Alipay: QRPY*, UnionPay: UNION*), the sales slips of
 * those trades, quick pay without a card (QUICK*) and the quick-pay codes between two merchants (QUICKQR*,
 * QRF_/QRS_/payPwd_QUICK0001). Orders are kept in {@link Merchants#qrOrders}. Part of the backend stand-in.
 */
final class QrActions {
	/** Above this amount (fen) a trade is reported with riskFlag 1: its funds arrive late. */
	static final long RISK_AMOUNT = 500000;
	/** Up to this amount (fen) a quick payment needs no pay password, unless the merchant chose another amount. */
	static final long FREE_PWD_AMOUNT = 50000;

	private QrActions() {
	}

	static void install(final Backend b) {
		final Merchants ms = b.merchants;
		final QrOrders orders = ms.qrOrders;
		// WeChat / Alipay: a code for the amount
		b.on("QRPY0001", call -> createCodeOrder(call, ms, orders, "QR",
				"WEIXIN".equals(call.get("payWay")) || "ALIPAY".equals(call.get("payWay"))));
		b.on("UNION0001", call -> createCodeOrder(call, ms, orders, "UN", "UNION".equals(call.get("payWay"))));
		// the status of a code order
		b.on("QRPY0006", call -> queryCodeOrder(call, orders));
		b.on("UNION0006", call -> queryCodeOrder(call, orders));
		// revoking a code order nobody paid
		b.on("QRPY0005", call -> revoke(call, orders));
		b.on("UNION0005", call -> revoke(call, orders));
		// the payer's payment code, scanned by the merchant
		b.on("QRPY0011", call -> payByAuthCode(call, ms, orders, "QR", walletOf(call.get("authCode"))));
		b.on("UNION0011", call -> payByAuthCode(call, ms, orders, "UN",
				call.get("authCode").matches("62[0-9]{17}") ? "UNION" : ""));
		// the sales slips of these trades
		b.on("QRUP0001", call -> keepReceipt(call, orders, call.get("qrPayordno")));
		b.on("UNIUP0001", call -> keepReceipt(call, orders, call.get("qrPayordno")));
		b.on("QUICKUP0001", call -> keepReceipt(call, orders, call.get("quickPayOrdno")));
		// the merchant's quick-pay cards
		b.on("QUICK0007", call -> {
			Merchant m = ms.byId(call.get("custId"));
			if (m == null) {
				call.code("888888", "请重新登录");
			} else {
				call.put("cardList", m.quickCards);
			}
		});
		// quick pay without a card: the merchant charges one of its quick-pay cards
		b.on("QUICK0001", call -> {
			Merchant m = ms.byId(call.get("custId"));
			if (m == null) {
				call.code("888888", "请重新登录");
				return;
			}
			if (!chargeable(call, m)) {
				return;
			}
			Order o = orders.add("KJ", "QUICK", m.custId, call.get("amount"));
			o.bankCardNo = call.get("bankCardNo");
			o.status = QrOrders.PAID;
			call.put("quickPayOrdno", o.ordNo);
		});
		b.on("QUICK0003", call -> {
			Order o = orders.byNo(call.get("quickPayOrdno"));
			if (o == null || !o.custId.equals(call.get("custId"))) {
				call.code("000305", "订单不存在");
			} else {
				call.put("quickPayOrdno", o.ordNo).put("ordCreateTime", o.createTime).put("amount", o.amount)
						.put("payBankNo", o.bankCardNo).put("custId", o.custId).put("ordStatus", o.status)
						.put("orderType", o.payWay);
			}
		});
		// a payer's pay code (the code shows "custId:paycodeId:F")
		b.on("QUICKQR0001", call -> {
			Merchant m = ms.byId(call.get("custId"));
			if (m == null) {
				call.code("888888", "请重新登录");
			} else {
				Order o = orders.add("PC", "QRQUICK", "", "");
				o.payerId = m.custId;
				call.put("paycodeId", o.ordNo);
			}
		});
		// a pay code and the payment made on it, if any
		b.on("QUICKQR0002", call -> {
			Order o = payCode(orders, call.get("payCodeId"));
			if (o == null) {
				call.code("000305", "付款码无效");
			} else if (!o.custId.isEmpty()) {
				Map<String, Object> inf = new LinkedHashMap<String, Object>();
				inf.put("payStatus", o.status);
				inf.put("amount", o.amount);
				inf.put("custIdF", o.payerId);
				inf.put("custIdS", o.custId);
				call.put("orderInf", inf);
			}
		});
		// the merchant collects on a payer's pay code it scanned
		b.on("QRF_QUICK0001", call -> {
			Order o = payCode(orders, call.get("payCodeId"));
			Merchant collector = ms.byId(call.get("custIdS"));
			if (o == null || !o.payerId.equals(call.get("custIdF"))) {
				call.code("000305", "付款码无效");
			} else if (!o.custId.isEmpty()) {
				call.code("000306", "付款码已使用");
			} else if (collector == null || collector.custId.equals(o.payerId)) {
				call.code("000201", "收款方不存在");
			} else if (!isAmount(call.get("amount"))) {
				call.code("000301", "金额不正确");
			} else {
				o.custId = collector.custId;
				o.amount = call.get("amount");
				// small amounts are paid at once; above them the payer confirms with the pay password
				o.status = Long.parseLong(o.amount) <= FREE_PWD_AMOUNT ? QrOrders.PAID : QrOrders.WAITING;
			}
		});
		// the payer confirms a payment on its pay code with the pay password
		b.on("PAYPWD_QUICK0001", call -> {
			Order o = payCode(orders, call.get("payCodeId"));
			Merchant payer = ms.byId(call.get("custIdF"));
			if (o == null || payer == null || !o.payerId.equals(payer.custId) || o.custId.isEmpty()) {
				call.code("000305", "付款码无效");
			} else if (!QrOrders.WAITING.equals(o.status)) {
				call.code("000306", "付款码已使用");
			} else if (payer.payPwd.isEmpty() || !payer.payPwd.equals(call.get("payPwd"))) {
				call.code("000307", "支付密码错误");
			} else {
				o.status = QrOrders.PAID;
			}
		});
		// the payer pays a merchant's collection code with one of its quick-pay cards
		b.on("QRS_QUICK0001", call -> {
			Merchant payer = ms.byId(call.get("custIdF"));
			Merchant collector = ms.byId(call.get("custIdS"));
			if (payer == null) {
				call.code("888888", "请重新登录");
			} else if (collector == null || collector == payer) {
				call.code("000201", "收款方不存在");
			} else if (chargeable(call, payer)) {
				Order o = orders.add("QK", "QRQUICK", collector.custId, call.get("amount"));
				o.payerId = payer.custId;
				o.bankCardNo = call.get("bankCardNo");
				o.status = QrOrders.PAID;
			}
		});
	}

	/** A new QR collection order for the logged-in merchant, with the code the payer scans. */
	private static void createCodeOrder(Backend.Call call, Merchants ms, QrOrders orders, String prefix,
			boolean wayOk) {
		Merchant m = collecting(call, ms, wayOk, "不支持的支付方式");
		if (m != null) {
			Order o = orders.add(prefix, call.get("payWay"), m.custId, call.get("amount"));
			o.codeUrl = "https://qr.standin.invalid/" + o.payWay.toLowerCase() + "/" + o.ordNo;
			call.put("qrPayordno", o.ordNo).put("codePayUrl", o.codeUrl).put("riskFlag", risk(o));
		}
	}

	/** The logged-in merchant collecting a valid amount in a valid way, or null with the refusal on the call. */
	private static Merchant collecting(Backend.Call call, Merchants ms, boolean wayOk, String wayRefused) {
		Merchant m = ms.byId(call.get("custId"));
		if (m == null) {
			call.code("888888", "请重新登录");
		} else if (!wayOk) {
			call.code("000302", wayRefused);
		} else if (!isAmount(call.get("amount"))) {
			call.code("000301", "金额不正确");
		} else {
			return m;
		}
		return null;
	}

	private static void queryCodeOrder(Backend.Call call, QrOrders orders) {
		Order o = ownOrder(call, orders, call.get("qrPayordno"));
		if (o == null) {
			call.code("000305", "订单不存在");
		} else {
			call.put("qrPayordno", o.ordNo).put("orderStatus", o.status).put("amount", o.amount)
					.put("ordCreateTime", o.createTime).put("payWay", o.payWay).put("custId", o.custId);
		}
	}

	private static void revoke(Backend.Call call, QrOrders orders) {
		Order o = ownOrder(call, orders, call.get("qrPayordno"));
		if (o == null) {
			call.code("000305", "订单不存在");
		} else if (QrOrders.PAID.equals(o.status)) {
			call.code("000303", "订单已支付，不能撤销");
		} else {
			o.status = QrOrders.CLOSED;
		}
	}

	/** The merchant scanned a payer's payment code: the payer's wallet pays the amount at once. */
	private static void payByAuthCode(Backend.Call call, Merchants ms, QrOrders orders, String prefix,
			String wallet) {
		Merchant m = collecting(call, ms, !wallet.isEmpty() && wallet.equals(call.get("payWay")), "付款码无效");
		if (m == null) {
			return;
		}
		if (!orders.useAuthCode(call.get("authCode"))) {
			call.code("000306", "付款码已使用");
		} else {
			Order o = orders.add(prefix, wallet, m.custId, call.get("amount"));
			o.status = QrOrders.PAID;
			Map<String, Object> inf = new LinkedHashMap<String, Object>();
			inf.put("qrPayordno", o.ordNo);
			inf.put("ordCreateTime", o.createTime);
			inf.put("amount", o.amount);
			inf.put("payWay", o.payWay);
			inf.put("custName", m.name);
			inf.put("custId", m.custId);
			inf.put("riskFlag", risk(o));
			call.put("payInf", inf);
		}
	}

	private static void keepReceipt(Backend.Call call, QrOrders orders, String ordNo) {
		Order o = ownOrder(call, orders, ordNo);
		if (o == null) {
			call.code("000305", "订单不存在");
		} else if (call.get("payReceiptContent").isEmpty()) {
			call.code("000301", "小票内容为空");
		} else {
			o.receipt = call.get("payReceiptContent");
		}
	}

	/**
	 * Checks a quick payment from one of the merchant's quick-pay cards: a bound card, the amount within its
	 * single limit, the card's details, and the pay password above the password-free amount.
	 */
	static boolean chargeable(Backend.Call call, Merchant m) {
		Map<String, Object> card = null;
		for (Map<String, Object> c : m.quickCards) {
			if (call.get("bankCardNo").equals(c.get("cardNo"))) {
				card = c;
			}
		}
		if (card == null) {
			call.code("000308", "银行卡未绑定快捷支付");
		} else if (!isAmount(call.get("amount"))) {
			call.code("000301", "金额不正确");
		} else if (Long.parseLong(call.get("amount")) > Long.parseLong(String.valueOf(card.get("singleLimit")))) {
			call.code("000270", "超过单笔限额");
		} else if (!call.get("bankCardPhoneNo").equals(card.get("cardPhoneNo"))
				|| !call.get("bankCardIdNo").equals(card.get("cardIdNo"))
				|| ("02".equals(card.get("cardType")) && (!call.get("cvn2").equals(card.get("cvn2"))
						|| !call.get("valiDate").equals(card.get("validate"))))) {
			call.code("000309", "银行卡信息不符");
		} else if (Long.parseLong(call.get("amount")) > m.payPwdMoney
				&& (m.payPwd.isEmpty() || !m.payPwd.equals(call.get("payPwd")))) {
			call.code("000307", "支付密码错误");
		} else {
			return true;
		}
		return false;
	}

	/** The order, if it is the logged-in merchant's. */
	private static Order ownOrder(Backend.Call call, QrOrders orders, String ordNo) {
		Order o = orders.byNo(ordNo);
		return o != null && o.custId.equals(call.get("custId")) ? o : null;
	}

	/** A pay code issued by QUICKQR0001 (its number starts "PC"). */
	private static Order payCode(QrOrders orders, String payCodeId) {
		Order o = orders.byNo(payCodeId);
		return o != null && o.ordNo.startsWith("PC") ? o : null;
	}

	/** The wallet of a payer's 18-digit payment code: WeChat codes start 10-15, Alipay codes 25-30. */
	private static String walletOf(String authCode) {
		if (!authCode.matches("[0-9]{18}")) {
			return "";
		}
		int head = Integer.parseInt(authCode.substring(0, 2));
		return head >= 10 && head <= 15 ? "WEIXIN" : head >= 25 && head <= 30 ? "ALIPAY" : "";
	}

	private static boolean isAmount(String fen) {
		return fen.matches("[1-9][0-9]{0,11}");
	}

	private static int risk(Order o) {
		return Long.parseLong(o.amount) > RISK_AMOUNT ? 1 : 0;
	}
}
