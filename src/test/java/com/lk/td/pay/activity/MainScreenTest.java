/*
 * Drives the logged-in main screen through an AppDriver, whose backend serves the merchant looked
 * up by MOBILE, and checks what each tab shows and which screen each entry starts. Every test logs
 * in through logIn, switches tab by clicking it, then calls app.settle so pending work and replies
 * can finish before asserting. The tap helpers either take the started intent from the screen's
 * shadow, leaving the target unstarted, or leave that intent queued so the next app.settle() is
 * expected to yield the new screen. The view-walking helpers read texts, buttons, dialogs and
 * drawn canvas text, since several screens draw or pop up what they show.
 */
package com.lk.td.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.pay.GatheringCodeActivity;
import com.lk.td.pay.activity.pay.UnionAndQRInputMoneyActivity;
import com.lk.td.pay.dialog.LoadingDialog;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.utils.ValidationCode;
import com.lk.td.pay.wedget.flashview.FlashView;
import com.lk.td.pay.zxb.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.MainActions;
import standin.backend.Merchants.Merchant;

/**
 * The main screen after log in and what its tabs open, with the backend stand-in up: each tab, the notices,
 * the banner, help, the agent's rates, the customer service robot, credit-card offers, the points, the
 * gathering code and the share code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	/**
	 * Login and lookup number of the merchant used by every test; the masked form the account and
	 * gathering-code screens show keeps its first three and last four digits.
	 */
	private static final String MOBILE = "13800138000";

	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		// A fresh driver per test, stopped in tearDown, so changes a test makes to the merchant or
		// to backend replies stay within that test.
		app = new AppDriver();
		// Tests change fields of this merchant before logIn and expect the screens to show the
		// changed values.
		merchant = app.backend.merchants.byMobile(MOBILE);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void eachTabShowsAndItsEntriesOpenTheScreensTheyName() throws Exception {
		MainTabActivity main = logIn();
		// the pay tab first: amount keys, the ways to collect, the latest notice
		assertTrue(app.visibleTexts().contains("刷卡收款"));

		main.findViewById(R.id.main_tab_new).performClick();
		app.settle();
		assertTrue(app.visibleTexts().contains("信用卡办理"));
		assertOpens(main, R.id.notice_main, NoticeActivity.class);
		assertOpens(main, R.id.merchant_ll_integral_account, IntegralAccountActivity.class);
		assertOpens(main, R.id.merchant_ll_credit_card, CreditCardApplicationActivity.class);
		// The WeChat entry must open the money-input screen with the weixin order action;
		// assertOpens returns the intent so its action can be checked.
		Intent wechat = assertOpens(main, R.id.main_item_ll_wechat, UnionAndQRInputMoneyActivity.class);
		assertEquals(UnionAndQRInputMoneyActivity.ACTION_WEIXIN_ORDER, wechat.getAction());

		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		List<String> texts = app.visibleTexts();
		assertTrue(texts.contains(merchant.name));
		assertTrue(texts.contains("138****8000"));
		assertOpens(main, R.id.merchant_help_layout, HelpListActivity.class);
		assertOpens(main, R.id.merchant_agent_fee_layout, AgentFeeActivity.class);
		assertOpens(main, R.id.merchant_iv_service, ChatActivity.class);
		assertOpens(main, R.id.merchant_ll_gathering_code, GatheringCodeActivity.class);
		assertOpens(main, R.id.merchant_ll_trade_recode, TradeListActivity.class);
		// the share code is for the top merchant class only
		assertNull(tap(main, R.id.merchant_ll_share_code));
		assertEquals(main.getString(R.string.need_vip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPublishedNoticeHeadsTheHomeTabAndTheListAndOpens() throws Exception {
		// Published before logging in, so the home tab's notice line shows this notice's body at
		// first display.
		MainActions.Notice notice = app.backend.main.publish("银联二维码收款上线", "即日起可在“应用”页使用银联二维码收款。");
		MainTabActivity main = logIn();
		assertEquals(notice.body, ((TextView) main.findViewById(R.id.main_tv_notice)).getText().toString());

		main.findViewById(R.id.main_tab_new).performClick();
		app.settle();
		// follow is true, so the intent stays queued and the following settle() returns the notice
		// list.
		tap(main, R.id.notice_main, true);
		Activity list = app.settle();
		assertTrue(list instanceof NoticeActivity);
		ListView notices = (ListView) list.findViewById(R.id.lv_notice);
		// Two rows means one other notice besides the published one, and the published notice is
		// first.
		assertEquals(2, notices.getAdapter().getCount());
		View first = notices.getChildAt(0);
		assertEquals(notice.title, ((TextView) first.findViewById(R.id.item_tv_notice_title)).getText().toString());

		notices.performItemClick(first, 0, 0);
		Activity detail = app.settle();
		assertTrue(detail instanceof NoticeDetailActivity);
		assertEquals(notice.title, ((TextView) detail.findViewById(R.id.tv_msg_title)).getText().toString());
		assertEquals(notice.body, ((TextView) detail.findViewById(R.id.tv_msg_content)).getText().toString());
	}

	@Test
	public void theBannerShowsTheStandInsImagesAndItsOfferAsksForTheRealName() throws Exception {
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_new).performClick();
		app.settle();
		// The ViewPager is the FlashView's first child; its adapter count must equal the backend's
		// banner count.
		ViewPager pager = (ViewPager) ((FlashView) main.findViewById(R.id.cycleview_main)).getChildAt(0);
		List<MainActions.Banner> banners = app.backend.main.banners();
		assertEquals(banners.size(), pager.getAdapter().getCount());
		// the middle page keeps both neighbours: every page is laid out
		pager.setCurrentItem(1, false);
		Set<Integer> served = new HashSet<Integer>();
		for (MainActions.Banner banner : banners) {
			served.add(banner.rgb);
		}
		assertEquals(served, shownColours(pager, banners.size()));

		// a plain banner does nothing; the offer asks this merchant (no membership yet) to complete the real name
		int promo = -1;
		for (int i = 0; i < banners.size(); i++) {
			if (banners.get(i).promo) {
				promo = i;
			}
		}
		int messages = messages().size();
		// Picks a plain page next to the promo: page 1 when the promo is page 0, otherwise page 0;
		// its click must add no message dialog.
		pageView(pager, promo == 0 ? 1 : 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(messages, messages().size());
		pageView(pager, promo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<Dialog> shown = messages();
		assertEquals(messages + 1, shown.size());
		assertTrue(textsOf(shown.get(shown.size() - 1).getWindow().getDecorView())
				.contains(main.getString(R.string.please_update_vip_approve)));
		// The offer answers with a dialog only and starts no screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void helpListsThePlatformsQuestionsAndATapShowsTheAnswer() throws Exception {
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		tap(main, R.id.merchant_help_layout, true);
		Activity help = app.settle();
		assertTrue(help instanceof HelpListActivity);
		assertTrue(app.visibleTexts().contains("交易款项何时到账？"));

		ListView list = (ListView) help.findViewById(R.id.helplist_lv);
		// Clicks the second question; its answer arrives as the latest message dialog, so only the
		// last one is searched.
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		List<Dialog> shown = messages();
		List<String> texts = textsOf(shown.get(shown.size() - 1).getWindow().getDecorView());
		assertTrue(texts.contains("T0交易提现后当日到账，T1交易在下一个工作日到账。"));
	}

	@Test
	public void agentFeeShowsTheRatesOfTheMerchantsAgent() throws Exception {
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		tap(main, R.id.merchant_agent_fee_layout, true);
		Activity fee = app.settle();
		assertTrue(fee instanceof AgentFeeActivity);
		// The rates come from the merchant's agent and are shown already formatted, as percentages
		// and yuan per transaction.
		assertEquals("0.38%", text(fee, R.id.agent_fee_doufu_fee));
		assertEquals("2.00元/笔", text(fee, R.id.agent_fee_doufu_withdraw));
		assertEquals("0.50%", text(fee, R.id.agent_fee_quick_fee));
		assertEquals("0.55%", text(fee, R.id.agent_fee_qrquick_discounts_fee));
		assertEquals("2.00元/笔", text(fee, R.id.agent_fee_pos_withdraw_discounts));
		// the rates of the perfect bill are for its members only
		assertEquals(View.GONE, fee.findViewById(R.id.agent_trade_fee_ll_perfect).getVisibility());
	}

	@Test
	public void aMerchantWithoutAnAgentIsToldToBindOneInsteadOfSeeingRates() throws Exception {
		// An empty agent id is the case where the fee entry starts nothing and toasts
		// please_bind_agent.
		merchant.agentId = "";
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		assertNull(tap(main, R.id.merchant_agent_fee_layout));
		assertEquals(main.getString(R.string.please_bind_agent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRobotAnswersFromItsTableAndOffersWhatElseMatches() throws Exception {
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		tap(main, R.id.merchant_iv_service, true);
		Activity chat = app.settle();
		assertTrue(chat instanceof ChatActivity);
		assertTrue(app.visibleTexts().contains(chat.getString(R.string.im_dou)));

		ask(chat, "刷卡设备连接不上怎么办");
		List<String> texts = app.visibleTexts();
		// The reply to a question that matches an entry is that entry's answer text.
		assertTrue(texts.contains("请确认手机蓝牙已打开、设备电量充足，并在设备列表中重新选择。"));
		// the other entry the question matches is offered; choosing it brings its answer
		Button other = button(chat.findViewById(R.id.id_chat_listView), "如何绑定刷卡设备？");
		other.performClick();
		app.settle();
		assertTrue(app.visibleTexts().contains("在“收款”页点击左上角的设备名称，选择设备型号后按提示连接即可。"));

		ask(chat, "你们公司在哪里");
		// A question matching no entry gets the fixed not-found reply.
		assertTrue(app.visibleTexts().contains("没有找到符合您的答案呀~"));
	}

	@Test
	public void aSubAccountWithoutItsT0BalanceStillCountsInTheTotal() throws Exception {
		// Overrides the GB0001 reply: main balance 10000 with all of it T0, plus a QR sub-account
		// that has a balance but no acT0. The shown total is (10000 + 2550) / 100 = 125.50, so the
		// sub-account counts even without its T0 field.
		app.backend.on("GB0001", call -> call.put("acBal", 10000).put("acT0", 10000)
				.put("qrAccount", Collections.singletonMap("acBal", 2550)));
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		assertEquals("125.50", text(main, R.id.tv_uaccount_balance));
	}

	@Test
	public void leavingTheChatReleasesItsReceiver() throws Exception {
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		tap(main, R.id.merchant_iv_service, true);
		Activity chat = app.settle();
		assertTrue(chat instanceof ChatActivity);
		// While the chat is open a receiver for the "chat" action is registered; after finish and
		// settle none may remain.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("chat")));
		chat.finish();
		app.settle();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("chat")));
	}

	@Test
	public void leavingWhileTheAccountTabIsQueriedDoesNotCrash() throws Exception {
		logIn();
		// A second main screen built and driven by a controller, so the test can destroy it while
		// its account query is still pending.
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
		// The log size before the tab click marks where this screen's requests start.
		int before = app.backend.log().size();
		main.get().findViewById(R.id.main_tab_account).performClick();
		main.pause().stop().destroy();
		// the account's answers come after the screen is gone
		app.settle();
		List<String> log = app.backend.log();
		assertTrue(log.subList(before, log.size()).toString().contains("UNIGB0001"));
	}

	@Test
	public void creditCardOffersOpenTheirApplicationPage() throws Exception {
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_new).performClick();
		app.settle();
		tap(main, R.id.merchant_ll_credit_card, true);
		Activity offers = app.settle();
		assertTrue(offers instanceof CreditCardApplicationActivity);
		assertTrue(app.visibleTexts().contains("招商银行信用卡"));

		ListView list = (ListView) offers.findViewById(R.id.credit_card_application_lv);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// An offer row starts the web screen directly, carrying its page address in the wb_url
		// extra, which the web view must then load.
		Intent page = shadowOf(offers).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://203.0.113.10:8080/mpcctp/business/01/2.html", page.getStringExtra("wb_url"));
		Activity web = app.start(page);
		assertTrue(app.visibleTexts().contains("招商银行信用卡"));
		assertEquals("http://203.0.113.10:8080/mpcctp/business/01/2.html",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.chrome_webView)).getLastLoadedUrl());
	}

	@Test
	public void theIntegralAccountShowsTheMerchantsPointsAndTheirLevel() throws Exception {
		// The points value set here must be drawn on the panel, together with the level text shown
		// for it.
		merchant.integral = 520;
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		tap(main, R.id.merchant_account_jifen, true);
		Activity integral = app.settle();
		assertTrue(integral instanceof IntegralAccountActivity);
		// The panel draws its text on a canvas rather than in TextViews, so drawnText records the
		// drawText calls.
		String drawn = drawnText(integral.findViewById(R.id.panel));
		assertTrue(drawn, drawn.contains("520"));
		assertTrue(drawn, drawn.contains("信用优秀"));
	}

	@Test
	public void theGatheringCodeIsAQrCodeOfTheMerchantsId() throws Exception {
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		tap(main, R.id.merchant_ll_gathering_code, true);
		Activity code = app.settle();
		assertTrue(code instanceof GatheringCodeActivity);
		Bitmap qr = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.activity_gathering_code_iv)).getDrawable())
				.getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// the code is drawn on the screen's white card
			pixels[i] = pixels[i] >>> 24 == 0 ? 0xFFFFFFFF : pixels[i];
		}
		String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		// The decoded QR text must be the merchant's customer id.
		assertEquals(merchant.custId, read);
		assertTrue(app.visibleTexts().contains("138****8000"));
	}

	@Test
	public void theShareCodeIsCopiedAndCanBeSharedToWeChat() throws Exception {
		// With this class the share entry opens ShareCodeActivity instead of the need_vip toast
		// seen in the first test.
		merchant.merclass = 4;
		MainTabActivity main = logIn();
		main.findViewById(R.id.main_tab_account).performClick();
		app.settle();
		tap(main, R.id.merchant_ll_share_code, true);
		Activity share = app.settle();
		assertTrue(share instanceof ShareCodeActivity);
		assertEquals(merchant.custId, text(share, R.id.share_code_tv_my_fenxiang));
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Opening the share screen copies the customer id to the clipboard as the first clip item.
		assertEquals(merchant.custId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// WeChat is not on this phone: the share goes to the SDK, which sends nothing, and the screen stays
		share.findViewById(R.id.share_code_btn_comfirm).performClick();
		// settle() must still return the share screen, since no other screen was started.
		assertTrue(app.settle() == share);
	}

	/** Logs the stand-in's merchant in through the login screen, as a user does, and returns the main screen. */
	private MainTabActivity logIn() {
		// Launch may stop at the guide pages, which finishGuide steps through before the login
		// form.
		Activity screen = app.launch();
		if (screen instanceof GuidePageActivity) {
			screen = app.finishGuide();
		}
		if (screen instanceof MainTabActivity) {
			// the app kept the merchant's log in from an earlier start and logged in again by itself
			return (MainTabActivity) screen;
		}
		((EditText) screen.findViewById(R.id.et_login_username)).setText(MOBILE);
		((EditText) screen.findViewById(R.id.et_login_pwd)).setText("abc12345");
		((EditText) screen.findViewById(R.id.verifycode)).setText(drawnText(screen.findViewById(R.id.validationCode)));
		screen.findViewById(R.id.btn_login).performClick();
		Activity main = app.settle();
		// The failure message names the screen reached instead of the main screen.
		assertTrue(String.valueOf(main), main instanceof MainTabActivity);
		return (MainTabActivity) main;
	}

	/** Taps a tab entry and returns the screen it starts (null for none), leaving it unstarted. */
	private Intent tap(Activity screen, int id) {
		return tap(screen, id, false);
	}

	/**
	 * With follow false the started intent is taken from the shadow, so nothing is started; with
	 * follow true it stays queued and null is returned.
	 */
	private Intent tap(Activity screen, int id, boolean follow) {
		ReaderJobs.tap(screen.findViewById(id));
		shadowOf(Looper.getMainLooper()).idle();
		return follow ? null : shadowOf(screen).getNextStartedActivity();
	}

	private Intent assertOpens(Activity screen, int id, Class<? extends Activity> expected) {
		Intent intent = tap(screen, id);
		// On failure the message is the entry's resource name, which tells which entry started
		// nothing.
		assertNotNull(screen.getResources().getResourceEntryName(id), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Types the question and sends it, then settles so the robot's reply is in the list before the
	 * caller reads texts.
	 */
	private void ask(Activity chat, String question) {
		((EditText) chat.findViewById(R.id.id_chat_msg)).setText(question);
		chat.findViewById(R.id.id_chat_send).performClick();
		app.settle();
	}

	/** The colours of the banner pages once their images have come. */
	private static Set<Integer> shownColours(ViewPager pager, int pages) {
		Set<Integer> colours = new HashSet<Integer>();
		// Polls up to 100 times, advancing the main looper 100 ms each time, until the pages show
		// as many distinct colours as there are pages or the polls run out.
		for (int wait = 0; wait < 100 && colours.size() < pages; wait++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Starts afresh each round, so only colours currently shown count.
			colours.clear();
			for (int i = 0; i < pager.getChildCount(); i++) {
				Drawable d = ((ImageView) pager.getChildAt(i)).getDrawable();
				if (d instanceof BitmapDrawable) {
					// Alpha is masked off so colours compare with the banners' RGB values.
					colours.add(((BitmapDrawable) d).getBitmap().getPixel(1, 1) & 0xFFFFFF);
				}
			}
			colours.remove(0xDDDDDD);
		}
		return colours;
	}

	/** The page view of this position among the pager's children. */
	private static View pageView(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// Decor children are not pages and are skipped.
			if (((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
				continue;
			}
			// A page's left edge is its offset from the current item times the pager width, plus
			// the scroll offset. With current item 1 and width w, position 0 sits w to the left of
			// scrollX and position 2 sits w to the right.
			if (child.getLeft() == (position - pager.getCurrentItem()) * pager.getWidth() + pager.getScrollX()) {
				return child;
			}
		}
		throw new AssertionError("no page " + position);
	}

	/** The dialogs shown so far that tell the user something (not the loading ones). */
	private static List<Dialog> messages() {
		List<Dialog> out = new ArrayList<Dialog>();
		// Loading dialogs are left out, so counts and the last element refer to dialogs that carry
		// a message.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!(d instanceof LoadingDialog)) {
				out.add(d);
			}
		}
		return out;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Button button(View root, String label) {
		// Depth-first search; returns the first Button whose text equals the label, or null if
		// none does.
		if (root instanceof Button && label.equals(((Button) root).getText().toString())) {
			return (Button) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i), label);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static List<String> textsOf(View root) {
		List<String> out = new ArrayList<String>();
		// TextView subclasses such as Button and EditText are included, in depth-first order.
		if (root instanceof TextView) {
			out.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(textsOf(((ViewGroup) root).getChildAt(i)));
			}
		}
		return out;
	}

	/** The text a view draws, as the user reads it. */
	private static String drawnText(View view) {
		final StringBuilder sb = new StringBuilder();
		// A bitmap needs width and height of at least 1, so a view not yet laid out still gets a
		// 1x1 canvas.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		// The canvas subclass records every string passed to drawText, in drawing order, and still
		// draws it.
		view.draw(new Canvas(bitmap) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				sb.append(text);
				super.drawText(text, x, y, paint);
			}
		});
		return sb.toString();
	}
}
