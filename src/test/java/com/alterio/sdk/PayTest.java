/*
 * Runs the SDK's pay flow end to end under Robolectric. Each test logs a player in, sends the
 * game's pay message and then builds the screen that was asked for from its recorded Intent,
 * because Robolectric records started activities but does not launch them. The server's request
 * log is parsed back into form maps to check the posted order fields. The billing, tracker and log
 * buffers confirm the side effects. start() resets the shared singletons before each test so no
 * purchase history or pay manager carries over.
 */
package com.alterio.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.alterio.activity.MainActivity;
import com.alterio.autoupdate.NewRun;
import com.alterio.common.activity.BaseActivity;
import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.gpPayUtil.PayConstant;
import com.alterio.sdk.util.UtilMD5;
import com.android.vending.billing.InAppBillingService;
import com.danceup.indonesia.R;
import com.kochava.base.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubs.server.GameServer;
import stubs.server.Passport;
import stubs.server.PayServer;

/** Payment jobs and their rules, from the game's pay calls (codes 2 and 204). */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * Records each request as "METHOD path body"; lastPost and the channel-list checks rely on
	 * that shape.
	 */
	private GameServer server;
	private MainActivity act;
	/**
	 * Set by login; later tests build the expected order ids and tracker strings from it.
	 */
	private String uid;

	@Before
	public void start() throws Exception {
		server = GameServer.get();
		NewRun.reset();
		// Denies billing and also clears owned and consumed purchases, so a test that buys must
		// call setPaid(true) itself before paying.
		InAppBillingService.setPaid(false);
		// one process per test: no Google Pay manager left bound to an earlier test's activity
		GPPayManager.mInstance = null;
		AlteRioSDK.gpPayManager = null;
		BaseActivity.isFirst = true;
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs main-looper tasks posted during activity setup, so each test begins with creation
		// finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps (about 10 s), idling the main looper between checks
	 * so posted work can run. The assignment in the loop condition stops the loop as soon as cond
	 * holds. The last idle runs whatever the final check queued, then the test fails with "timed
	 * out" if cond never held.
	 */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		boolean ok = false;
		for (int i = 0; i < 200 && !(ok = cond.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", ok);
	}

	private static String logs(String tag) {
		// Joins the messages of every log entry under the tag, one per line, so a test can match
		// them with contains().
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	/** A logged-in player (the passport's answer kept by the SDK), then the game's role data at the given level. */
	private void login(String bindType, int roleLevel) throws Exception {
		// Passport stores the account with the MD5 of the password; the returned id is reused as
		// user id and inside the token "t" + uid.
		uid = Passport.addAccount("dancer", UtilMD5.getMD5("secret"), "1", "1", bindType);
		UserInfo user = new UserInfo();
		user.setUserName("dancer");
		user.setUserId(uid);
		user.setToken("t" + uid);
		user.setChangedPassword("1");
		user.setBindType(bindType);
		user.setUserType("1");
		AlteRioSDK.getInstance().setUserInfo(user);
		// Role id r42 reappears in the order ids and extras checked below; the role level and bind
		// type decide what code 2 does: "" is refused, 12 gets the channel list, 3 gets the Google
		// Pay screen.
		SDKManager.invoke("setUserInfo", "{\"user\":{\"accountid\":\"777\",\"username\":\"dancer\",\"roleid\":\"r42\","
				+ "\"serverid\":\"3\",\"servername\":\"S3\",\"rolename\":\"Rin\",\"rolelevel\":\"" + roleLevel + "\",\"pid\":1,"
				+ "\"paymentstring\":\"\",\"money\":\"0\",\"group\":\"\",\"viplevel\":\"0\"}}");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Code 2 from the game; returns the pay screen it opens. */
	private Intent pay() throws Exception {
		SDKManager.SendUnityMessage(2);
		final Intent[] started = new Intent[1];
		// Each poll takes the next recorded started Intent; the one-element array carries it out
		// of the lambda, which can only capture effectively final locals.
		waitFor(() -> (started[0] = shadowOf(act).getNextStartedActivity()) != null);
		return started[0];
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Fails here if the wrong screen was started, rather than later with a cast error.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private String lastPost(String path) {
		String last = null;
		for (String r : server.requests) {
			// Keeps the last matching POST, and returns null when there is none, which
			// unpaidPurchaseShowsBillingUnavailable relies on.
			if (r.startsWith("POST " + path)) {
				// Searching for a space from index 5 skips "POST " and finds the space that ends
				// the path: "POST /pay/codapay/txn a=1&b=2" gives "a=1&b=2".
				last = r.substring(r.indexOf(' ', 5) + 1);
			}
		}
		return last;
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		// Each pair must contain '='; key and value are URL-decoded, and a repeated key keeps its
		// last value.
		for (String pair : body.split("&")) {
			f.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
					URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		return f;
	}

	private AlteRioPaywaySwitchActivity channelScreen() throws Exception {
		// An email-bound player at role level 12 is the case that opens the channel list.
		login("email", 12);
		return open(AlteRioPaywaySwitchActivity.class, pay());
	}

	private static void tapRow(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.ddl_pay_switch_list);
		// performItemClick needs a row view, so the adapter builds a fresh one; the id passed is
		// the position too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void payAtLimitOpensChannelListBelowGooglePay() throws Exception {
		AlteRioPaywaySwitchActivity sw = channelScreen();
		// The trailing space matches a GET recorded with an empty body.
		assertTrue(server.requests.contains("GET /pay/channels.xml "));
		// The default server list keeps this order, and all five entries get rows.
		assertEquals("[google, codapaynormal, codapayatm, codapayalfamart, unipin]",
				String.valueOf(sw.getIntent().getStringArrayListExtra("channel_key")));
		assertEquals(5, ((ListView) sw.findViewById(R.id.ddl_pay_switch_list)).getAdapter().getCount());
		// Lowering the role level to 3 makes the next code 2 open the Google Pay screen directly.
		SDKManager.invoke("setExtendData", "{\"roleId\":\"r42\",\"zoneId\":\"3\",\"zoneName\":\"S3\",\"roleName\":\"Rin\","
				+ "\"roleLevel\":\"3\",\"pid\":1,\"balance\":\"0\",\"partyName\":\"\",\"vip\":\"0\"}");
		shadowOf(Looper.getMainLooper()).idle();
		AlteRioGooglePayActivity gp = open(AlteRioGooglePayActivity.class, pay());
		assertEquals("r42", gp.getIntent().getStringExtra("extra_date_key"));
		assertTrue(gp.getIntent().getBooleanExtra("sandbox_key", false));
	}

	@Test
	public void unboundAccountIsRefused() throws Exception {
		login("", 12);
		SDKManager.SendUnityMessage(2);
		// The refusal comes before any channel list is fetched, as the assertion on the request
		// log below confirms.
		waitFor(() -> "Please bind your account before topping up.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(act).getNextStartedActivity());
		assertFalse(server.requests.contains("GET /pay/channels.xml "));
	}

	@Test
	public void channelRowsOpenTheirOwnChannel() throws Exception {
		// disabled channels are dropped; a name the screen does not know gets no row
		server.put("/pay/channels.xml", PayServer.channelList(new String[][] { { "google", "0" },
				{ "paypal", "1" }, { "unipin", "1" }, { "codapayatm", "1" } }));
		AlteRioPaywaySwitchActivity sw = channelScreen();
		// Enabled entries keep the server's order, and paypal stays in the extra but gets no row,
		// so row 0 is unipin and row 1 is codapayatm.
		assertEquals("[paypal, unipin, codapayatm]", String.valueOf(sw.getIntent().getStringArrayListExtra("channel_key")));
		assertEquals(2, ((ListView) sw.findViewById(R.id.ddl_pay_switch_list)).getAdapter().getCount());
		tapRow(sw, 0);
		assertEquals(AlteRioUnipinActivity.class.getName(), shadowOf(sw).getNextStartedActivity().getComponent().getClassName());
		tapRow(sw, 1);
		Intent atm = shadowOf(sw).getNextStartedActivity();
		assertEquals(AlteRioCodapayActivity.class.getName(), atm.getComponent().getClassName());
		assertEquals(PayConstant.CodapyChannel.ATM, atm.getSerializableExtra("codapay_channel_key"));
	}

	@Test
	public void googlePayScreenPurchase() throws Exception {
		// Must come before paying, because setPaid also wipes the purchase history.
		InAppBillingService.setPaid(true);
		login("email", 3);
		AlteRioGooglePayActivity gp = open(AlteRioGooglePayActivity.class, pay());
		gp.findViewById(R.id.ddl_google_pay_item_2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the Play purchase screen answers the activity that asked for it
		ShadowActivity.IntentSenderRequest buy = shadowOf(gp).getLastIntentSenderRequest();
		// The same request code is then used to replay the recorded purchase-screen result into
		// the activity.
		assertEquals(10001, buy.requestCode);
		shadowOf(gp).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, InAppBillingService.purchaseScreenResult());
		waitFor(() -> "Purchase successful.".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> f = form(lastPost("/pay/google/callback"));
		// Item 2 posts product diamond300 at price 4.99 for 300 coins.
		assertEquals("com.danceup.indonesia.diamond300", f.get("ProductId"));
		assertEquals("4.99", f.get("Price"));
		assertEquals("300", f.get("Gamecoins"));
		// Exactly one consumed token shows the bought item was consumed once.
		assertEquals(1, InAppBillingService.consumedTokens().size());
		waitFor(() -> Tracker.SENT.toString().contains("sdk_google_pay_android name={\"price\":\"4.99\",\"puid\":\"uid" + uid + "\"}"));
		assertTrue(logs("Facebook").contains("logEvent Android_Google_pay 4.99"));
	}

	/**
	 * Buys diamond60 at 0.99 for 60 diamonds through the game's monthPay call.
	 */
	private void monthPay() {
		SDKManager.invoke("monthPay", "{\"productId\":\"com.danceup.indonesia.diamond60\",\"type\":\"month\","
				+ "\"price\":\"0.99\",\"diamond\":\"60\"}");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unpaidPurchaseShowsBillingUnavailable() throws Exception {
		login("email", 3);
		monthPay();
		// With billing unpaid the service answers code 3, which shows as an alert dialog, and no
		// callback is posted.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Billing is not available on this device or account.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(lastPost("/pay/google/callback"));
	}

	@Test
	public void monthPayPaidSendsSignedOrderThroughMainActivity() throws Exception {
		InAppBillingService.setPaid(true);
		login("email", 3);
		monthPay();
		// This purchase is requested from the main activity, so its result goes straight to
		// act.onActivityResult.
		ShadowActivity.IntentSenderRequest buy = shadowOf(act).getLastIntentSenderRequest();
		act.onActivityResult(buy.requestCode, Activity.RESULT_OK, InAppBillingService.purchaseScreenResult());
		// The test waits on consumption before it reads the callback form.
		waitFor(() -> InAppBillingService.consumedTokens().size() == 1);
		Map<String, String> f = form(lastPost("/pay/google/callback"));
		// order id: gamecode_a_extra_puid_millis_sandbox (0 = sandbox)
		assertTrue(f.get("OrderId"), f.get("OrderId").matches("danceupid_a_r42_" + uid + "_\\d{13}_0"));
		// Sign is the MD5 of OrderId, ThirdOrderId, uid, price, diamonds and the salt, joined with
		// no separators.
		assertEquals(UtilMD5.getMD5(f.get("OrderId") + f.get("ThirdOrderId") + uid + "0.99" + "60" + "SIGN_SALT_PLACEHOLDER"),
				f.get("Sign"));
		// ThirdOrderId is the orderId inside the purchase JSON returned by billing.
		assertTrue(f.get("INAPPPURCHASEDATA").contains("\"orderId\":\"" + f.get("ThirdOrderId") + "\""));
		assertEquals(InAppBillingService.purchaseScreenResult().getStringExtra("INAPP_DATA_SIGNATURE"), f.get("INAPPDATASIGNATURE"));
		waitFor(() -> "Purchase successful.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Channel row -> Codapay item 1 -> txn request; returns the posted form. */
	private Map<String, String> codapayItem(AlteRioPaywaySwitchActivity sw, int row) throws Exception {
		tapRow(sw, row);
		// Each call reads the next started Intent from the same channel screen, so rows can be
		// tried one after another.
		AlteRioCodapayActivity cp = open(AlteRioCodapayActivity.class, shadowOf(sw).getNextStartedActivity());
		cp.findViewById(R.id.ddl_codaday_pay_item_1).performClick();
		final Intent[] web = new Intent[1];
		// The txn form is read only once the next screen has started.
		waitFor(() -> (web[0] = shadowOf(cp).getNextStartedActivity()) != null);
		return form(lastPost("/pay/codapay/txn"));
	}

	@Test
	public void codapayPayTypes() throws Exception {
		AlteRioPaywaySwitchActivity sw = channelScreen();
		// Rows follow the default list: 1 codapaynormal gives paytype 1, 2 codapayatm gives 220, 3
		// codapayalfamart gives 221; the code sent for item 1 differs by channel.
		Map<String, String> dcb = codapayItem(sw, 1);
		assertEquals("1", dcb.get("paytype"));
		assertEquals("ID_DCB_50", dcb.get("code"));
		assertEquals("220", codapayItem(sw, 2).get("paytype"));
		Map<String, String> alfa = codapayItem(sw, 3);
		assertEquals("221", alfa.get("paytype"));
		assertEquals("ID_DIAMOND_150", alfa.get("code"));
		assertTrue(alfa.get("orderid").matches("danceupid_a_r42_" + uid + "_\\d{13}_0"));
	}

	@Test
	public void codapayTxnOpensPage() throws Exception {
		AlteRioPaywaySwitchActivity sw = channelScreen();
		tapRow(sw, 2);
		AlteRioCodapayActivity cp = open(AlteRioCodapayActivity.class, shadowOf(sw).getNextStartedActivity());
		cp.findViewById(R.id.ddl_codaday_pay_item_3).performClick();
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(cp).getNextStartedActivity()) != null);
		// Item 3 on the ATM row posts the name "1000 Diamonds".
		assertEquals("1000 Diamonds", form(lastPost("/pay/codapay/txn")).get("name"));
		String txn = started[0].getStringExtra("codapay_txn_key");
		AlteRioCodapayWebActivity web = open(AlteRioCodapayWebActivity.class, started[0]);
		shadowOf(Looper.getMainLooper()).idle();
		WebView view = (WebView) web.findViewById(R.id.ddl_pay_web_view);
		String url = shadowOf(view).getLastLoadedUrl();
		// The web screen loads the page with the txn id passed in codapay_txn_key.
		assertEquals("http://test-bill.gamesdk.example:82/pay/codapay/page?type=3&browser_type=mobile-web&txn_id=" + txn, url);
		// the page's title as a browser would report it
		String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		String title = html.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
		assertEquals("OSTopUp", title);
		// Reporting the title to the chrome client is what records both tracker events checked
		// below.
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
		assertTrue(Tracker.SENT.toString().contains("sdk_codapay_pay_android name={\"price\":\"100000.0\",\"puid\":\"uid" + uid + "\"}"));
		assertTrue(Tracker.SENT.toString().contains("sdk_codapay_pay_android_us name={\"price\":\"7.7\""));
	}

	@Test
	public void unipinPageWithOrderId() throws Exception {
		AlteRioPaywaySwitchActivity sw = channelScreen();
		// Row 4 is unipin in the default list.
		tapRow(sw, 4);
		AlteRioUnipinActivity up = open(AlteRioUnipinActivity.class, shadowOf(sw).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf((WebView) up.findViewById(R.id.ddl_pay_web_view)).getLastLoadedUrl();
		// The page URL carries an order id of the same form as the other channels.
		assertTrue(url, url.matches("http://test-bill\\.gamesdk\\.example:82/pay/unipin/page\\?orderid=danceupid_a_r42_" + uid + "_\\d{13}_0"));
		String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(html.contains("Order danceupid_a_r42_" + uid));
	}
}
