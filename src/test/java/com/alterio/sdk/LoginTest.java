package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterio.activity.MainActivity;
import com.alterio.autoupdate.NewRun;
import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.ThreadPoolManager;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import stubs.server.GameServer;
import stubs.server.Passport;
import stubs.server.UpdateFiles;

/** Login and account jobs through MainActivity against the passport stand-in, and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTest.RecordingWebView.class)
public class LoginTest {

	/**
	 * The apiUrl the game hands to the page, and the base URL pageLogin posts to; loginThroughPage
	 * checks both uses.
	 */
	private static final String API = "http://test-bill.gamesdk.example:82/api/";
	private static final String PW = "e5e86212b9af265ceaa0d65f329d0f32"; // MD5 of "secret1", as the page sends it

	/**
	 * Shared across tests; its requests list is searched as one string by the assertions.
	 */
	private GameServer server;
	private MainActivity game;

	@Before
	public void setUp() throws Exception {
		server = GameServer.get();
		NewRun.reset();
		AlteRioSDK.sdk = null; // the SDK keeps its state in statics; each test starts a new program
		AlteRioSDK.gpPayManager = null;
		// Clears any Facebook token a test set, so only facebookLogin, which sets its own, has
		// one.
		LoginManager.setTestAccessToken(null);
		// Strings.getDeviceId reads the phone's id
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		LoginManager.setTestAccessToken(null);
		AccessToken.setCurrentAccessToken(null);
	}

	// no stored account -> login page; the page's login -> user kept, slot 0, welcome, game told
	@Test
	public void loginThroughPage() throws Exception {
		String uid = Passport.addAccount("alice", PW, "1", "1", "1");
		startGame();
		SDKManager.SendUnityMessage(1);
		idle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(UserSystemActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(API, intent.getStringExtra("apiUrl"));
		UserSystemActivity page = open(intent);
		// modalInit is loaded only after open fires onPageFinished, so this checks the native
		// page-ready call.
		assertJs(page, "javascript:modalInit('" + API + "')");
		// a Sina login that gets no reply (no Weibo host here) ends its loading
		int shown = ShadowDialog.getShownDialogs().size();
		call(page, "sinaLogin?state=s&code=c");
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		// The failed reply arrives off the main thread, so this polls instead of asserting after a
		// single idle.
		waitFor("loading ended", () -> !ShadowDialog.getLatestDialog().isShowing());

		// A refused reply has no UId, so pageLogin skips the saveValue calls and only forwards the
		// reply.
		pageLogin(page, "Login", "UserName", "alice", "Password", "bad"); // refused: the page reports it
		assertTrue(unity().contains("OnGetMessageSuc OnLoginFailed,"));
		assertTrue(ShadowLog.getLogsForTag("DDLLog").toString().contains("==>Kochava evnet: sdk_login_failed="));
		assertFalse(page.isFinishing());
		JSONObject reply = pageLogin(page, "Login", "UserName", "alice", "Password", PW);
		assertEquals(uid, reply.getString("UId"));
		assertTrue(page.isFinishing());
		assertEquals(uid, AlteRioSDK.getInstance().getUserInfo().getUserId());
		assertTrue(unity().contains("OnGetMessageSuc OnLoginSuc,{\"uid\":\"" + uid + "\",\"token\":\"" + reply.getString("Token") + "\""));
		assertEquals("Welcome, alice", welcome());
		// Runs the page's pause, stop and destroy before the float menu is read.
		closePage(page);
		assertEquals("[Account, Hide]", floatMenu().toString());
		assertTrue(server.requests.toString().contains("UserName=alice"));
	}

	// stored account -> auto-login POST, float window shown without the page
	@Test
	public void autoLogin() throws Exception {
		String uid = Passport.addAccount("bob", PW, "1", "1", "1");
		storeAccount("bob", PW, "1", "1");
		startGame();
		// a stopped pool takes no more work; the login's background work gets a new one
		ThreadPoolManager pool = ThreadPoolManager.sharedManager();
		pool.stop();
		try {
			// The empty task only probes the pool: it must throw RejectedExecutionException, and
			// reaching fail means the stopped pool accepted work.
			pool.start(() -> { });
			fail("a stopped pool ran work");
		} catch (RejectedExecutionException e) {
		}
		SDKManager.SendUnityMessage(1);
		waitFor("login told", () -> unity().contains("OnLoginSuc"));
		assertTrue(unity().contains("\"uid\":\"" + uid + "\""));
		// Null here means auto-login never opened the login page.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals("[Account, Hide]", floatMenu().toString());
		assertTrue(server.requests.toString().contains("POST /api/Login"));
		assertTrue(server.requests.toString().contains("Password=" + PW));
	}

	// rule: auto-login is taken only from a reply with UId and ChangedPassword not "0"
	@Test
	public void autoLoginAcceptance() throws Exception {
		Passport.addAccount("carol", PW, "1", "0", "1");
		storeAccount("carol", PW, "1", "1");
		startGame();
		SDKManager.SendUnityMessage(1);
		// peek leaves the intent in place for the getNextStartedActivity check on the next line.
		waitFor("login page after ChangedPassword 0", () -> shadowOf(game).peekNextStartedActivity() != null);
		assertEquals(UserSystemActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// A wrong stored password makes the reply a refusal: no OnLoginSuc is logged and no user
		// is kept.
		storeAccount("carol", "wrong", "1", "1");
		SDKManager.SendUnityMessage(1);
		waitFor("login page after a refusal", () -> shadowOf(game).peekNextStartedActivity() != null);
		assertFalse(unity().contains("OnLoginSuc"));
		assertNull(AlteRioSDK.getInstance().getUserInfo());
		// The request count is kept so the next step can show it sends nothing.
		int posts = server.requests.size();

		SharedPreferencesUtil.removeValue(game, "ChangedPassword"); // never logged in: no request
		SDKManager.SendUnityMessage(1);
		idle();
		assertNotNull(shadowOf(game).getNextStartedActivity());
		assertEquals(posts, server.requests.size());

		// no reply at all (the release passport is out of reach here): the login page too
		shadowOf(game).clearNextStartedActivities();
		AlteRioSDK.setSandbox(false);
		storeAccount("carol", PW, "1", "1");
		SDKManager.SendUnityMessage(1);
		waitFor("login page without a reply", () -> shadowOf(game).peekNextStartedActivity() != null);
	}

	// rule: a guest (type 50) logs in through Guest/GuestLogin and gets Bind in slot 0
	@Test
	public void guestGetsBindSlot() throws Exception {
		startGame();
		String device = Strings.getDeviceId(game);
		// Empty name and password with user type 50: no Passport account is added, because the
		// guest path logs in by device id.
		storeAccount("", "", "50", "1");
		SDKManager.SendUnityMessage(1);
		waitFor("guest login", () -> unity().contains("OnLoginSuc"));
		assertTrue(server.requests.toString().contains("POST /api/Guest/GuestLogin"));
		// The request body is form-encoded, where a space becomes '+', so the expected text
		// replaces spaces the same way.
		assertTrue(server.requests.toString().contains("DeviceId=" + device.replace(" ", "+")));
		assertTrue(unity().contains("\"usertype\":\"50\""));
		assertEquals("Welcome, Guest", welcome());
		assertEquals("[Bind, Hide]", floatMenu().toString());
		// Bind opens the bind page
		floatItem(0).performClick();
		Intent bind = shadowOf(game).getNextStartedActivity();
		assertTrue(bind.getBooleanExtra("showBindAccount", false));
	}

	// rule: tmsg in the version XML shows the tip dialog; login starts once it is closed
	@Test
	public void tipDialogBeforeLogin() throws Exception {
		server.put("/version.xml", UpdateFiles.versionXml("tmsg", "Maintenance tonight"));
		startGame();
		SDKManager.SendUnityMessage(1);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Maintenance tonight", String.valueOf(shadowOf(d).getMessage()));
		// While the tip dialog is open, login has not started any page.
		assertNull(shadowOf(game).getNextStartedActivity());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(UserSystemActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	// rule: account history keeps at most 5, newest first, no repeats; the page gets it in base64
	@Test
	public void accountHistory() throws Exception {
		startGame();
		SDKManager.SendUnityMessage(1);
		idle();
		UserSystemActivity page = open(shadowOf(game).getNextStartedActivity());
		// Eight saves of seven names, with u2 saved again. Newest first, that gives u7, u6, u5,
		// u4, u2, u3, u1, since the second u2 moves it ahead of u3. The cap of 5 then drops u3 and
		// u1.
		for (String name : new String[] { "u1", "u2", "u3", "u2", "u4", "u5", "u6", "u7" }) {
			call(page, "saveValue?key=username&value=" + name);
			call(page, "saveValue?key=pwMD5&value=pw" + name);
			call(page, "saveAccountHistory");
		}
		JSONArray history = new JSONArray(SharedPreferencesUtil.getValue(page, "accountsHistory", ""));
		assertEquals(5, history.length());
		String[] expected = { "u7", "u6", "u5", "u4", "u2" };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], history.getJSONObject(i).getString("username"));
		}
		call(page, "setAllUsername");
		// Names reach the page base64-encoded; b64 uses NO_WRAP, so there is no trailing newline
		// to break the match.
		assertJs(page, "setAllUsernameCallBack('[{\"username\":\"" + b64("u7") + "\"");
		// a stored value the page asks for comes back to it
		call(page, "getValue?key=username&defaultValue=none");
		// The stored u7 comes back, not the defaultValue, because the loop saved a username.
		assertJs(page, "javascript:getValueCallback('u7')");
	}

	// account center from the float menu with the page's calls, switch page from the welcome banner,
	// bind page by code 5 and a guest's bind reported to the game
	@Test
	public void accountScreens() throws Exception {
		startGame();
		storeAccount("", "", "50", "1");
		SDKManager.SendUnityMessage(1);
		waitFor("guest login", () -> unity().contains("OnLoginSuc"));
		String uid = AlteRioSDK.getInstance().getUserInfo().getUserId();

		SDKManager.SendUnityMessage(5);
		idle();
		Intent bindIntent = shadowOf(game).getNextStartedActivity();
		assertTrue(bindIntent.getBooleanExtra("showBindAccount", false));
		UserSystemActivity bind = open(bindIntent);
		// The bind page gets the user as JSON, and the next check finds this guest's uid in it.
		assertJs(bind, "javascript:showBindAccount('{");
		assertJs(bind, "\"uid\":\"" + uid + "\"");
		call(bind, "setApp");
		// App id 10001 is the same value pageLogin adds as AppId.
		assertJs(bind, "javascript:setAppCallback('10001','ddl-test-appkey')");
		// Token, bind type and username are sent before bindSuccessCallback, whose effect on the
		// kept user is checked below.
		call(bind, "updateToken?token=t2");
		call(bind, "updateBindType?bindType=1");
		call(bind, "saveValue?key=username&value=dave");
		call(bind, "bindSuccessCallback?username=dave&userType=1");
		assertTrue(unity().contains("OnGetMessageSuc OnBindSuc,1"));
		assertEquals("t2", AlteRioSDK.getInstance().getUserInfo().getToken());
		assertEquals("dave", AlteRioSDK.getInstance().getUserInfo().getUserName());
		closePage(bind);
		// After the bind, slot 0 of the menu reads Account instead of Bind.
		assertEquals("[Account, Hide]", floatMenu().toString());

		floatItem(0).performClick();
		Intent center = shadowOf(game).getNextStartedActivity();
		assertTrue(center.getBooleanExtra("showUserInfo", false));
		UserSystemActivity page = open(center);
		assertJs(page, "javascript:showUserCenter('{\"username\":\"" + b64("dave") + "\"");
		call(page, "setAutoLoginCheckbox");
		assertJs(page, "javascript:setAutoLoginCheckboxCallback('checked')");
		// no switch of its own that the game is not told of: the page shows its login view only when asked
		String html = new String(page.getAssets().open("www/ddlUserManager.html").readAllBytes(), "UTF-8");
		// split with limit -1 keeps trailing empty parts, so parts minus one is the exact number
		// of occurrences; here it must be one.
		assertEquals(1, html.split("showLoginView\\(", -1).length - 1);

		// Tapping the welcome banner starts the page with isSwitchAccount set.
		welcomeView().performClick();
		assertTrue(shadowOf(game).getNextStartedActivity().getBooleanExtra("isSwitchAccount", false));
	}

	// code 4 -> float window closed, user cleared, the game told; code 6 switches account
	@Test
	public void logout() throws Exception {
		Passport.addAccount("erin", PW, "1", "1", "1");
		storeAccount("erin", PW, "1", "1");
		startGame();
		SDKManager.SendUnityMessage(1);
		waitFor("login", () -> unity().contains("OnLoginSuc"));
		assertNotNull(floatView());
		SDKManager.SendUnityMessage(4);
		idle();
		assertTrue(unity().contains("OnGetMessageSuc OnLogout,"));
		assertNull(AlteRioSDK.getInstance().getUserInfo());
		assertNull(floatView());
		// code 6 (switch account): logged out, then the login page instead of the auto-login
		SDKManager.SendUnityMessage(1);
		// Auto-login finishes in the background, so this waits for the kept user instead of the
		// log line, which an earlier login already wrote.
		waitFor("login again", () -> AlteRioSDK.getInstance().getUserInfo() != null);
		SDKManager.SendUnityMessage(6);
		idle();
		assertNull(AlteRioSDK.getInstance().getUserInfo());
		// The same split count as above: two OnLogout lines, one from code 4 and one from code 6.
		assertEquals(2, unity().split("OnLogout,", -1).length - 1);
		// the page's own logout, after a page login
		UserSystemActivity page = open(shadowOf(game).getNextStartedActivity());
		pageLogin(page, "Login", "UserName", "erin", "Password", PW);
		// A user-center page is opened directly with showUserInfo, as the float menu's Account
		// entry would open it.
		page = open(new Intent(game, UserSystemActivity.class).putExtra("apiUrl", API).putExtra("uri", "ddlUserManager.html").putExtra("showUserInfo", true));
		call(page, "logout");
		assertNull(AlteRioSDK.getInstance().getUserInfo());
		assertEquals(3, unity().split("OnLogout,", -1).length - 1);
		assertTrue(page.isFinishing());
	}

	// menu Hide -> toast, window gone until showFloatWindow (code 8); code 9 hides it
	@Test
	public void floatWindow() throws Exception {
		Passport.addAccount("finn", PW, "1", "1", "1");
		storeAccount("finn", PW, "1", "1");
		startGame();
		SDKManager.SendUnityMessage(1);
		waitFor("login", () -> unity().contains("OnLoginSuc"));
		// Index 1 is Hide.
		floatItem(1).performClick();
		idle();
		assertEquals(game.getString(com.danceup.indonesia.R.string.ddl_usersys_hide_toast), ShadowToast.getTextOfLatestToast());
		assertNull(floatView());
		// Calling show directly after Hide does not bring the window back; only code 8 does.
		AlteRioSDK.getFloatWindowManager().show();
		idle();
		assertNull(floatView());
		SDKManager.SendUnityMessage(8);
		idle();
		assertNotNull(floatView());
		SDKManager.SendUnityMessage(9);
		idle();
		assertNull(floatView());
	}

	// the page's ThirdFacebookLogin -> Facebook token to thirdlogin, user kept, page closed, welcome,
	// game told; first login reported as the Facebook register event
	@Test
	public void facebookLogin() throws Exception {
		// The user id 4242 reappears in the welcome text as fb4242.
		LoginManager.setTestAccessToken(new AccessToken("fb-token-1", "fb-app", "4242"));
		startGame();
		// the page logs the app's signature hash first
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures = new Signature[] { new Signature("00") };
		SDKManager.SendUnityMessage(1);
		idle();
		final UserSystemActivity page = open(shadowOf(game).getNextStartedActivity());
		call(page, "ThirdFacebookLogin");
		waitFor("facebook login", () -> unity().contains("OnLoginSuc"));
		assertTrue(server.requests.toString().contains("POST /api/thirdlogin {"));
		assertTrue(server.requests.toString().contains("\"AccessToken\":\"fb-token-1\""));
		assertEquals("4", AlteRioSDK.getInstance().getUserInfo().getUserType());
		assertTrue(page.isFinishing());
		assertEquals("Welcome, fb4242", welcome());
		String events = ShadowLog.getLogsForTag("DDLLog").toString();
		assertTrue(events.contains("==>Kochava evnet: wjfbzc="));
		assertTrue(events.contains("==>Kochava evnet: sdk_fblogin_success="));
		// rule: a JSON post (as thirdlogin's) keeps non-Latin text
		Strings.jsonWithContentsOfURL(API + "thirdlogin", new JSONObject().put("UserName", "小明"));
		assertTrue(server.requests.toString().contains("\"UserName\":\"小明\""));
	}

	// ---- helpers ----

	private void startGame() throws Exception {
		// setup runs create, start and resume; the game counts as started only once UnityPlayer is
		// the content view.
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("game start", () -> shadowOf(game).getContentView() instanceof UnityPlayer);
	}

	/** What the account page leaves after a login (its saveValue calls). */
	private void storeAccount(String name, String pw, String userType, String changedPassword) {
		android.content.Context c = RuntimeEnvironment.getApplication();
		SharedPreferencesUtil.saveValue(c, "username", name);
		SharedPreferencesUtil.saveValue(c, "pwMD5", pw);
		SharedPreferencesUtil.saveValue(c, "userType", userType);
		SharedPreferencesUtil.saveValue(c, "ChangedPassword", changedPassword);
		SharedPreferencesUtil.saveValue(c, "autoLoginChecked", "checked");
	}

	/**
	 * Keeps each page's controller, so closePage can drive that page's lifecycle.
	 */
	private final Map<Activity, ActivityController<UserSystemActivity>> pages = new HashMap<Activity, ActivityController<UserSystemActivity>>();

	private UserSystemActivity open(Intent intent) {
		ActivityController<UserSystemActivity> c = Robolectric.buildActivity(UserSystemActivity.class, intent).setup();
		UserSystemActivity page = c.get();
		pages.put(page, c);
		WebView web = web(page);
		// Calling onPageFinished by hand fires the native side's page-ready JavaScript, such as
		// modalInit, which the tests then assert on.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/www/ddlUserManager.html");
		idle();
		return page;
	}

	private void closePage(UserSystemActivity page) {
		pages.get(page).pause().stop().destroy();
		idle();
	}

	/** The page's XHR to the passport, then (on success) its saveValue calls, and ddl://loginCallBack. */
	private JSONObject pageLogin(UserSystemActivity page, String api, String... fields) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		// fields are name and value pairs; an odd count would throw on fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			form.put(fields[i], fields[i + 1]);
		}
		// Every replayed login carries AppId 10001, the app id setAppCallback reports.
		form.put("AppId", "10001");
		JSONObject reply = Strings.jsonWithContentsOfURL(API + api, form);
		if (reply.has("UId")) {
			call(page, "saveValue?key=username&value=" + reply.getString("UserName"));
			call(page, "saveValue?key=ChangedPassword&value=" + reply.getString("ChangedPassword"));
		}
		// The reply JSON is URL-encoded twice before it goes into the ddl URL, so "{" becomes %7B
		// and then %257B.
		call(page, "loginCallBack?ret=" + enc(enc(reply.toString())));
		idle();
		return reply;
	}

	private void call(UserSystemActivity page, String ddl) {
		WebView web = web(page);
		// true means the native client took the ddl URL as a call instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ddl://" + ddl));
		idle();
	}

	private static WebView web(Activity page) {
		// Only direct children of the content view are searched; a nested web view would raise the
		// AssertionError.
		ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) {
				return (WebView) content.getChildAt(i);
			}
		}
		throw new AssertionError("no web view");
	}

	private static void assertJs(Activity page, String part) {
		// The whole recorded JavaScript is the failure message, so a mismatch shows what was
		// actually loaded.
		assertTrue(js(page), js(page).contains(part));
	}

	/** Every javascript: URL the native side loaded into the page. */
	private static String js(Activity page) {
		return ((RecordingWebView) Shadow.extract(web(page))).urls.toString();
	}

	/** Keeps every URL a web view loads (the account page's JS calls). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * One list per shadow, so each web view records only its own page's calls.
		 */
		final List<String> urls = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			// The super call keeps ShadowWebView's own handling of the URL.
			super.loadUrl(url);
		}
	}

	private List<View> windows() {
		return WindowManagerGlobal.getInstance().getWindowViews();
	}

	private LinearLayout floatView() {
		for (View v : windows()) {
			// The float window is found by shape: a LinearLayout whose second of two children is a
			// LinearLayout holding the menu entries.
			if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() == 2 && ((LinearLayout) v).getChildAt(1) instanceof LinearLayout) {
				return (LinearLayout) v;
			}
		}
		return null;
	}

	private List<String> floatMenu() {
		// Throws NullPointerException when no float window is shown, so call it only while one
		// exists.
		LinearLayout menu = (LinearLayout) floatView().getChildAt(1);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			names.add(((TextView) menu.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private View floatItem(int i) {
		floatView().getChildAt(0).performClick(); // open the menu
		// The float view is looked up again after the click that opens the menu.
		return ((LinearLayout) floatView().getChildAt(1)).getChildAt(i);
	}

	private WelcomeView welcomeView() {
		for (View v : windows()) {
			if (v instanceof WelcomeView) {
				return (WelcomeView) v;
			}
		}
		return null;
	}

	private String welcome() {
		WelcomeView w = welcomeView();
		// The welcome text is the banner's first child; null means no banner is shown.
		return w == null ? null : ((TextView) w.getChildAt(0)).getText().toString();
	}

	private static String unity() {
		// Messages to the game are logged under the "Unity" tag; tests search the whole log as one
		// string.
		return ShadowLog.getLogsForTag("Unity").toString();
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String b64(String s) {
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	private static void idle() {
		// Runs only the tasks already due on the main looper; it does not wait for background
		// threads, which is what waitFor is for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 20 ms for up to 15 seconds. Each pass runs the main looper, so callbacks posted
	 * from background threads get to run; when time runs out the test fails naming what it waited
	 * for.
	 */
	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
			idle();
		}
	}
}
