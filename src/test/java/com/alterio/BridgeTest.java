/*
 * Robolectric tests that start MainActivity and drive the bridge between the game's Unity side and
 * the Android code. Calls go in through SDKManager.invoke or activity methods. Results are read
 * back from log lines tagged Unity, Facebook and others, from started intents and from recorded
 * tracker events. start builds a fresh activity before each test; invoke and waitFor idle the main
 * looper so posted handler work runs before assertions. Static state such as SDKManager fields and
 * Tracker.SENT outlives one activity, so some tests clear Tracker.SENT or ShadowLog before
 * comparing.
 */
package com.alterio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import com.alterio.activity.MainActivity;
import com.alterio.autoupdate.NewRun;
import com.alterio.common.activity.BaseActivity;
import com.alterio.common.activity.BirthdayActivity;
import com.alterio.common.activity.CameraActivity;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.share.AlterioShareWeiBoInterface;
import com.alterio.util.LogWriteFile;
import com.danceup.indonesia.R;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.kochava.base.ReferralReceiver;
import com.kochava.base.Tracker;
import com.zensara.sdk.util.CustomRelativeLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pelrelin.Pelrelin;
import stubs.media.MediaStoreProvider;
import stubs.server.GameServer;

/** Unity bridge and activity jobs, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	private ActivityController<MainActivity> ctl;
	private MainActivity act;
	private MediaStoreProvider media;

	/**
	 * Runs before each test: builds and sets up a fresh MainActivity, which must already have
	 * announced StartGame to Unity.
	 */
	@Before
	public void start() throws Exception {
		GameServer.get();
		// Makes the next activity start count as a new run of the program, which fileLogAndTrim
		// also relies on.
		NewRun.reset();
		// the media store of the devices this code targets takes the file path (_data)
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Static, so it keeps whatever an earlier test's activity left; it is set back before
		// every build.
		BaseActivity.isFirst = true;
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		act = ctl.get();
		assertTrue(unity().contains("UnitySendMessage GameMain StartGame INDONESIA"));
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so posted
	 * work runs; on a timeout the assertion message carries the whole Unity log.
	 */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out; Unity log:\n" + unity(), cond.getAsBoolean());
	}

	/**
	 * Joins messages with newlines, so a test can match several consecutive lines as one string.
	 */
	private static String logs(String tag) {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	private static String unity() {
		return logs("Unity");
	}

	/** Runs a Unity call through SDKManager.invoke and lets its handler run. */
	private static void invoke(Object... args) {
		// The idle afterwards runs whatever the call posted to the main handler before the caller
		// asserts.
		SDKManager.invoke(args);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * notice("OnPause", "0") gives "UnitySendMessage PT_ThirdNoticer OnGetMessageSuc OnPause,0".
	 */
	private static String notice(String callback, String content) {
		return "UnitySendMessage PT_ThirdNoticer OnGetMessageSuc " + callback + "," + content;
	}

	@Test
	public void phoneInfo() throws Exception {
		// getPhoneInfo returns JSON with the device model, the OS release and the channel string.
		JSONObject info = new JSONObject(act.getPhoneInfo());
		assertEquals(Build.MODEL, info.getString("model"));
		assertEquals(Build.VERSION.RELEASE, info.getString("release"));
		assertEquals("INDONESIA", info.getString("channel"));
	}

	/**
	 * Invokes a call, checks that it started BirthdayActivity and builds that activity from the
	 * same intent, so its extras reach it.
	 */
	private BirthdayActivity birthday(Object... call) {
		invoke(call);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(BirthdayActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BirthdayActivity.class, intent).setup().get();
	}

	/**
	 * DatePicker months count from 0, so updateDate(1994, 2, 5) is reported to Unity as month 3;
	 * pressing set must finish the activity.
	 */
	private static void pickAndSet(BirthdayActivity b, int year, int month, int day) {
		((DatePicker) b.findViewById(R.id.dp0)).updateDate(year, month, day);
		b.findViewById(R.id.bir_btn_set).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void birthdayCreateAndChange() throws Exception {
		pickAndSet(birthday("showBirthdaySet"), 1994, 2, 5);
		// Day, month and year arrive as three messages in that order, addressed to UI_CreateRole
		// for a first set.
		assertTrue(unity().contains("UnitySendMessage UI_CreateRole GetAndroidMsgDay 5\n"
				+ "UnitySendMessage UI_CreateRole GetAndroidMsgMonth 3\n"
				+ "UnitySendMessage UI_CreateRole GetAndroidMsgYear 1994\n"));
		// The given date is loaded into the picker; its month 11 comes back as 11, so the string's
		// month counts from 1.
		BirthdayActivity b = birthday("changeBirthdaySet", "1988-11-23");
		DatePicker dp = (DatePicker) b.findViewById(R.id.dp0);
		assertEquals(1988, dp.getYear());
		b.findViewById(R.id.bir_btn_set).performClick();
		// A change goes to ChangeConstellation instead of UI_CreateRole.
		assertTrue(unity().contains("UnitySendMessage ChangeConstellation GetAndroidMsgDay 23\n"
				+ "UnitySendMessage ChangeConstellation GetAndroidMsgMonth 11\n"
				+ "UnitySendMessage ChangeConstellation GetAndroidMsgYear 1988\n"));
	}

	@Test
	public void birthdayYearsWrap() throws Exception {
		// Picking year 2013 reports 1901 and picking 1900 reports 2012; endsWith works because the
		// year is the last message.
		pickAndSet(birthday("showBirthdaySet"), 2013, 5, 1);
		assertTrue(unity().endsWith("UnitySendMessage UI_CreateRole GetAndroidMsgYear 1901\n"));
		pickAndSet(birthday("showBirthdaySet"), 1900, 5, 1);
		assertTrue(unity().endsWith("UnitySendMessage UI_CreateRole GetAndroidMsgYear 2012\n"));
	}

	@Test
	public void captureTextureAndSavePhoto() throws Exception {
		File dir = new File(act.getExternalFilesDir(null), "photos");
		String list = "[{\"photoName\":\"big\",\"widthPixel\":200,\"heightPixel\":200},"
				+ "{\"photoName\":\"small\",\"widthPixel\":50,\"heightPixel\":50}]";
		// type 2 starts a pick from the gallery, and clipwidth 100 becomes the crop's outputX.
		act.captureTexture(new JSONObject().put("type", 2).put("savePath", dir + "/")
				.put("aspetRatioX", 1).put("aspetRatioY", 1).put("clipwidth", 100).put("clipheight", 100)
				.put("photolist", list).toString());
		Intent intent = shadowOf(act).getNextStartedActivity();
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		ShadowActivity sc = shadowOf(cam);
		ShadowActivity.IntentForResult pick = sc.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked image arrives as a content URI; the activity must then ask for a crop.
		sc.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = sc.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(100, crop.intent.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// The crop result carries the bitmap as the data extra; after it Unity gets the photo list
		// back unchanged and the camera activity finishes.
		sc.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(unity().contains(notice("OnCaptureTextureResult", list)));
		assertTrue(cam.isFinishing());
		// smaller than an entry's size: scaled up to it; otherwise kept
		assertEquals(200, BitmapFactory.decodeFile(dir + "/big.jpg").getWidth());
		assertEquals(100, BitmapFactory.decodeFile(dir + "/small.jpg").getHeight());

		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		// savePhoto writes the bytes into DCIM/Camera under the given name, returns the absolute
		// path and records that path in the media store's _data column.
		String path = act.savePhoto(new byte[] {1, 2, 3}, "shot.jpg");
		assertEquals(new File(camera, "shot.jpg").getAbsolutePath(), path);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, media.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
	}

	@Test
	public void cameraShotGoesToCrop() throws Exception {
		// type 1 starts the camera instead of the gallery.
		act.captureTexture(new JSONObject().put("type", 1).put("savePath", "").put("aspetRatioX", 1)
				.put("aspetRatioY", 1).put("clipwidth", 100).put("clipheight", 100).put("photolist", "[]").toString());
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult shot = shadowOf(cam).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// the manifest targets SDK 22: the framework turns the camera's file into a media-store row (targets before 30)
		File temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		assertEquals("content", ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
		assertEquals(temp.getPath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		// The camera result carries no data; the crop still starts, reading temp.jpg through its
		// file URI.
		shadowOf(cam).receiveResult(shot.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(cam).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(temp), crop.intent.getData());
	}

	@Test
	public void lifecycleAndResults() throws Exception {
		// The first resume reports 0; after a 1.4 s pause the next resume reports 1_1.
		assertTrue(unity().contains(notice("OnResume", "0")));
		assertTrue(logs("EasyTracker").contains("activityStart " + MainActivity.class.getName()));
		assertTrue(logs("Facebook").contains("AppEventsLogger activateApp"));
		// Pausing logs deactivateApp to match the activateApp logged on resume.
		ctl.pause();
		assertTrue(unity().contains(notice("OnPause", "0")));
		assertTrue(logs("Facebook").contains("AppEventsLogger deactivateApp"));
		Thread.sleep(1400); // whole seconds in the background, truncated
		ctl.resume();
		assertTrue(unity(), unity().contains(notice("OnResume", "1_1")));

		// Each result check starts from an empty log, so it sees only what its own call wrote.
		ShadowLog.clear();
		// Request code 10001 goes only to the GP result path; the Facebook callback manager does
		// not see it.
		act.onActivityResult(10001, Activity.RESULT_OK, new Intent());
		assertTrue(unity().contains("==MainActivity onActivityResultGP"));
		assertFalse(logs("Facebook").contains("CallbackManager onActivityResult"));
		ShadowLog.clear();
		// ShareDialog's request code goes only to the Facebook callback manager.
		act.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
		assertTrue(logs("Facebook").contains("CallbackManager onActivityResult " + ShareDialog.REQUEST_CODE));
		assertFalse(unity().contains("onActivityResultGP"));
	}

	@Test
	public void unityBridge() throws Exception {
		// setUserInfo: role data kept, account id saved
		invoke("setUserInfo", "{\"user\":{\"accountid\":\"77\",\"username\":\"ann\",\"roleid\":\"r9\",\"serverid\":\"3\","
				+ "\"servername\":\"S3\",\"rolename\":\"Ann\",\"rolelevel\":\"12\",\"pid\":5,\"paymentstring\":\"gp\","
				+ "\"money\":\"0\",\"group\":\"g\",\"viplevel\":\"1\"}}");
		// setUserInfo keeps role id and level and parses server id "3" into the int 3; account id
		// "77" is saved as the int 77 under preferences accountid, key account.
		assertEquals("r9", SDKManager.roleid);
		assertEquals(3, SDKManager.serverid);
		assertEquals("12", SDKManager.rolelevel);
		assertEquals(77, act.getSharedPreferences("accountid", Context.MODE_PRIVATE).getInt("account", 0));
		// Entering the game sends a tracker event carrying the role id.
		assertTrue(Tracker.SENT.toString(), Tracker.SENT.toString().contains("wjpuid name=r9")); // enterGame
		// setExtendData overwrites the same fields: level becomes "30", and the empty zoneId gives
		// server id 0.
		invoke("setExtendData", "{\"roleId\":\"r10\",\"zoneId\":\"\",\"zoneName\":\"Z\",\"roleName\":\"Bo\",\"roleLevel\":\"30\","
				+ "\"pid\":5,\"balance\":\"9\",\"partyName\":\"p\",\"vip\":\"2\"}");
		assertEquals("30", SDKManager.rolelevel);
		assertEquals(0, SDKManager.serverid);

		// clipboardText places the text as the primary clip.
		invoke("clipboardText", "copy me");
		ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(SDKManager.hasThirdExit()); // the SDK has no exit screen of its own; logout follows
		// Idling lets the posted handler message run; its code 4 then shows in the Unity log.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(unity().contains("====m_Handler==code:4"));
	}

	/** An SDK class that records what SDKManager hands it (name or bundle). */
	public static class RecordingSdk implements SDKInterface {
		/**
		 * Static, so the test can read the record whatever instance SDKManager makes; init empties
		 * it.
		 */
		static final List<Object> got = new ArrayList<Object>();
		public void init() { got.clear(); }
		public void changeAccount() {}
		public void eventTrack(Bundle b) {}
		/**
		 * A handler message is recorded as "code " plus its what value, for example "code 9".
		 */
		public void expandMessage(Message m) { got.add("code " + m.what); }
		public void facebookInviter(Bundle b) {}
		public void facebookShare(Bundle b) {}
		public void logWriteFile(Bundle b) {}
		public void login() { got.add("login"); }
		public void logout() {}
		public void monthPay(Bundle b) { got.add(b); }
		public void pay(int type, Context c) {}
		public void showBirthdaySet() { got.add("showBirthdaySet"); }
		public void clipboardText(String t) { got.add("clipboardText " + t); }
	}

	/**
	 * Checks the lookup order and argument matching of SDKManager.invoke.
	 */
	@Test
	public void invokeLookupAndArgumentCount() throws Exception {
		// found on the activity (neither the SDK class nor SDKManager has it) and run
		invoke("showBirthdaySet");
		// With no SDK class set, showBirthdaySet is found on the activity and starts
		// BirthdayActivity.
		assertNotNull(shadowOf(act).getNextStartedActivity());
		// wrong argument count: counted as found, nothing run
		ShadowLog.clear();
		invoke("showBirthdaySet", "extra");
		assertNull(shadowOf(act).getNextStartedActivity());
		assertTrue(unity().contains("-->>SDKManager invoke: showBirthdaySet ok"));
		// An unknown name is logged as not found, and nothing runs.
		invoke("noSuchMethod");
		assertTrue(unity().contains("method \"noSuchMethod\" not found"));

		// the SDK class comes before the activity and before SDKManager
		SDKManager.init(RecordingSdk.class);
		invoke("showBirthdaySet");
		invoke("clipboardText", "mine");
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(List.of("showBirthdaySet", "clipboardText mine"), RecordingSdk.got);
		// SendUnityMessage("<code>") becomes a handler code for the SDK
		invoke("SendUnityMessage", "1");
		invoke("SendUnityMessage", "9");
		assertEquals(List.of("login", "code 9"), RecordingSdk.got.subList(2, 4));
	}

	@Test
	public void monthPayParsesStrings() throws Exception {
		SDKManager.init(RecordingSdk.class);
		// the SDK's monthPay(Bundle) cannot take the string, so SDKManager's monthPay(String) runs
		invoke("monthPay", "{\"productId\":\"card30\",\"type\":\"month\",\"price\":\"6.0\",\"diamond\":\"60\"}");
		// Price "6.0" and diamond "60" arrive as a double and an int in the Bundle handed to the
		// SDK class.
		Bundle b = (Bundle) RecordingSdk.got.get(0);
		assertEquals("card30", b.getString("productId"));
		assertEquals("month", b.getString("type"));
		assertEquals(6.0, b.getDouble("price"), 0);
		assertEquals(60, b.getInt("diamond"));
	}

	@Test
	public void facebookShareAndInvite() throws Exception {
		waitFor(() -> unity().contains("========StartGame end")); // fbinviteurl is taken here
		// An 8×8 PNG in the cache directory serves as the local photo to share.
		File png = new File(act.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A local file with "2" opens ShareDialog; a result with a postId reports success together
		// with the scene name.
		new AlterioShareWeiBoInterface().sharePhoto(png.getPath(), "look", "2", "scene");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult share = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(ShareDialog.ACTION, share.intent.getAction());
		shadowOf(act).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putExtra("postId", "p1"));
		assertTrue(unity().contains(notice("OnFacebookShare", "{\"result\":\"success\",\"changjing\":\"scene\"}")));

		// A URL with "0" opens AppInviteDialog with the invite URL as applinkUrl and the given URL
		// as preview; a cancelled result reports cancel.
		new AlterioShareWeiBoInterface().sharePhoto("http://x/y.png", "look", "0", "scene");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult invite = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(AppInviteDialog.ACTION, invite.intent.getAction());
		assertEquals(MainActivity.fbinviteurl, invite.intent.getStringExtra("applinkUrl"));
		assertEquals("http://x/y.png", invite.intent.getStringExtra("previewImageUrl"));
		shadowOf(act).receiveResult(invite.intent, Activity.RESULT_CANCELED, null);
		assertTrue(unity().contains(notice("OnFacebookInvite", "{\"result\":\"cancel\",\"changjing\":\"scene\"}")));
	}

	@Test
	public void eventsAndReferrer() throws Exception {
		// Cleared so that index 0 is this test's event.
		Tracker.SENT.clear();
		// "level_up" becomes the tracker event's eventName and "12" its name.
		SDKManager.event("level_up", "12");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("level_up", Tracker.SENT.get(0).eventName);
		assertEquals("12", Tracker.SENT.get(0).name);

		// setPackage sends the broadcast to this app, whose ReferralReceiver keeps the referrer
		// string.
		act.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(act.getPackageName())
				.putExtra("referrer", "utm_source=test"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=test", ReferralReceiver.lastReferrer);
	}

	private File logFile() {
		return new File(act.getExternalFilesDir(null), "config/ddlpt_log.txt");
	}

	@Test
	public void fileLogAndTrim() throws Exception {
		// The written line holds two-digit date and time fields, then the tag and the message,
		// each set off by five spaces, ending in CRLF.
		LogWriteFile.writeLogFile("hello file", "Bridge");
		shadowOf(Looper.getMainLooper()).idle();
		String text = new String(Files.readAllBytes(logFile().toPath()), "UTF-8");
		assertTrue(text, text.matches("(?s).*\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d     Bridge     hello file\r\n.*"));

		// a log of 20 KB or more is dropped on the next start, a new run of the program
		Files.write(logFile().toPath(), new byte[20 * 1024]);
		// 20 * 1024 = 20480 bytes, exactly the limit; a new run and a fresh activity start must
		// remove the file or leave it shorter.
		NewRun.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(!logFile().exists() || logFile().length() < 20 * 1024);
	}

	@Test
	public void pelrelinLogs() {
		ShadowLog.clear();
		// Each call logs fixed marker lines; startPlay logs both its own line and stopPlay's.
		Pelrelin p = new Pelrelin();
		p.GotyeaLogin("ann", "127.0.0.1", "9000");
		p.startTa();
		p.stopTo();
		p.startPlay("7");
		assertTrue(unity().contains("GotyeaLogin-------------->\nGotyeaLogin-------------++++++->\n"));
		assertTrue(unity().contains("startTa-------------->\n"));
		assertTrue(unity().contains("stopTo------------------------>\n"));
		assertTrue(unity().contains("startPlay------------------------>\nstopPlay------------===========-->\n"));
	}

	@Test
	public void webViewLayout() {
		// The layout's WebView fills it in both directions and is found by the id it was given.
		CustomRelativeLayout layout = new CustomRelativeLayout(act);
		WebView web = layout.getTheWebView();
		assertSame(web, layout.findViewById(R.attr.uiCompass));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, lp.width);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, lp.height);
	}
}
