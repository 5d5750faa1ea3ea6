/*
 * Robolectric tests of the auto-update flow. Each launch builds a new MainActivity, which reads
 * the version document from GameServer, downloads or unpacks resources, and then either starts the
 * Unity player or stops on a message box. Tests change the served files between launches and poll
 * with waitFor, which idles the main looper until a condition holds or 15 seconds pass. Some tests
 * call helpers such as Piece, AppStateSaved and XMLConfig directly. launch and idle count
 * SecurityExceptions so apkUpdate, which makes System.exit throw, can see each exit.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.alterio.activity.MainActivity;
import com.alterio.sdk.AlteRioSDK;
import com.alterio.util.CommonUtils;
import com.alterio.util.Strings;
import com.danceup.indonesia.R;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import alterio.phone.message.PhoneGLSurfaceView;
import stubs.server.GameServer;
import stubs.server.UpdateFiles;

/** Auto-update jobs through MainActivity against the update-server stand-in, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

	private GameServer server;
	/**
	 * Counts System.exit calls turned into SecurityException by apkUpdate's security manager.
	 */
	private int exits;

	@Before
	public void setUp() throws Exception {
		server = GameServer.get();
		NewRun.reset();
	}

	// no network: GL loading view, StartGame(channel) to Unity, SDK set up, dialog with Settings / Exit
	@Test
	public void startWithoutNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Cleared so that the GpPay log checked below has to come from this launch creating the
		// manager.
		AlteRioSDK.gpPayManager = null;
		MainActivity a = launch();
		assertTrue(unityLogged("UnitySendMessage GameMain StartGame INDONESIA"));
		LinearLayout layout = (LinearLayout) a.findViewById(R.id.activity_layout);
		// While offline, the GL loading view is the first child of the activity layout.
		assertTrue(layout.getChildAt(0) instanceof PhoneGLSurfaceView);
		assertTrue(ShadowLog.getLogsForTag("Kochava").toString().contains("configure appGuid="));
		assertTrue(ShadowLog.getLogsForTag("Facebook").toString().contains("sdkInitialize com.danceup.indonesia"));
		assertTrue(ShadowLog.getLogsForTag("GpPay").toString().contains("GPPayManager Instance"));
		assertNotNull(AlteRioSDK.getFloatWindowManager());
		// The offline dialog's positive button opens system Settings and its negative button reads
		// Exit.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.ddl_net_prompt), shadowOf(d).getMessage().toString());
		assertEquals(a.getString(R.string.ddl_exit), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// With no network, no request reached the server.
		assertTrue(server.requests.isEmpty());
		// Wi-Fi counts once joined, not while the radio is merely on
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(CommonUtils.isWifiConnected(a));
	}

	// up to date -> Unity player, fbinviteurl and payLevelLimit; maintenance / closed boxes;
	// iver -> testverurl; Config/urlxml.txt override; pre-registration page
	@Test
	public void versionCheckAndGameStart() throws Exception {
		// With the default version document the game starts and takes the values that document
		// carries.
		final MainActivity a = launch();
		waitFor("game start", () -> started(a));
		assertEquals(UpdateFiles.HOST + "/invite", MainActivity.fbinviteurl);
		assertEquals(10, MainActivity.payLevelLimit);
		// the loading screen's slideshow ends with it
		assertFalse(((Handler) NewRun.field(WelcomeLoadingView.class, "mHandler").get(AutoUpdate.dialog)).hasMessages(0));

		// Each box check serves a changed version.xml and launches a new activity that must stop
		// on the message.
		server.put("/version.xml", UpdateFiles.versionXml("ismaintain", "1"));
		assertMessageBox("The server is under maintenance.");
		server.put("/version.xml", UpdateFiles.versionXml("isopen", "0"));
		assertMessageBox("The server is not open yet.");

		// With apkver 0 the launch also fetches /testversion.xml and takes the invite URL ending
		// in /test.
		server.put("/version.xml", UpdateFiles.versionXml("apkver", "0"));
		final MainActivity b = launch();
		waitFor("game start from the test server", () -> started(b));
		assertTrue(server.requests.toString().contains("GET /testversion.xml"));
		assertEquals(UpdateFiles.HOST + "/invite/test", MainActivity.fbinviteurl);

		// The first line of Config/urlxml.txt names another version document; the one served here
		// turns on pre-registration.
		write(AutoUpdate.getSDPath() + "/xdjwt/Config/urlxml.txt", UpdateFiles.HOST + "/other.xml\n");
		server.put("/other.xml", UpdateFiles.versionXml("mmpreregistration", "1", "mmpreregistrationurl", UpdateFiles.HOST + "/prereg"));
		final MainActivity c = launch();
		waitFor("pre-registration page", () -> shadowOf(c).peekNextStartedActivity() != null);
		Intent web = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(UpdateFiles.HOST + "/prereg", web.getDataString());
		// The pre-registration page opens as a view intent, and the game does not start.
		assertFalse(started(c));
	}

	// first run unpacks assets/xdjwt/all.zip, records version8.txt, isFirst and the package type
	@Test
	public void firstRunUnpack() throws Exception {
		final MainActivity a = launch();
		waitFor("game start", () -> started(a));
		// After the unpack, version8.txt holds 3, Res/data.bin has its 4096 bytes, and nothing is
		// downloaded.
		String base = AutoUpdate.getSDPath() + "/xdjwt/";
		assertEquals("3", read(base + "Config/version8.txt"));
		assertEquals(4096, new File(base + "Res/data.bin").length());
		assertTrue(new File(base + "Config/isFirst11.txt").exists());
		assertFalse(new File(base + "Config/version.txt").exists());
		// a large package leaves no AppState.txt
		assertFalse(new File(base + "Config/AppState.txt").exists());
		assertFalse(a.isBasePackage());
		assertFalse(server.requests.toString().contains(".zip"));
	}

	// rule: an unpack without room keeps its own message; a package without Config/version.txt is no unpack
	@Test
	public void unpackFailures() throws Exception {
		// 100 blocks with one free leave too little room, so the launch shows the no-room message
		// with 0.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100, 1, 1);
		final MainActivity a = launch();
		waitFor("no-room box", () -> a.getString(R.string.ddl_extract_sd_failed, 0L).equals(message()));
		// unZip is called directly once room is restored; the isFirst.txt asset has no
		// Config/version.txt, so it fails with its own error text.
		AssetsResToSdCardTask task = new AssetsResToSdCardTask(3);
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1000000, 1000000, 1000000);
		assertFalse(task.unZip(a, "isFirst.txt", AutoUpdate.getSDPath() + "/xdjwt"));
		assertEquals(a.getString(R.string.ddl_allzip_no_versiontxt_failed), task.errorText);
	}

	// rule: a package's Config/version.txt may carry spaces around its number
	@Test
	public void versionFileWithSpaces() throws Exception {
		// " 4 \n" must be read as 4; the md5res4 entry matches the served zip, so the download is
		// accepted.
		byte[] res4 = UpdateFiles.zip("Config/version.txt", " 4 \n".getBytes(), "Res/patch4.bin", new byte[100]);
		server.put("/xdjwt/res/4.zip", res4);
		server.put("/version.xml", UpdateFiles.versionXml("resver", "4", "md5res4", UpdateFiles.md5(res4)));
		final MainActivity a = launch();
		waitFor("game start", () -> started(a));
		assertEquals("4", read(AutoUpdate.getSDPath() + "/xdjwt/Config/version8.txt"));
	}

	// incremental 4.zip and 5.zip, then the full all.zip (> 1 MB: confirm dialog) in pieces
	@Test
	public void resourceUpdate() throws Exception {
		// Local version 3 and server version 5: both 4.zip and 5.zip are applied in turn.
		server.put("/version.xml", UpdateFiles.versionXml("resver", "5"));
		final MainActivity a = launch();
		waitFor("game start", () -> started(a));
		String base = AutoUpdate.getSDPath() + "/xdjwt/";
		assertEquals("5", read(base + "Config/version8.txt"));
		assertTrue(new File(base + "Res/patch4.bin").exists() && new File(base + "Res/patch5.bin").exists());
		// The downloaded zip is removed after unpacking.
		assertFalse(new File(base + "Config/5.zip").exists());

		// With allresver 6, version 6 comes as the full all.zip, whose size needs confirmation
		// first.
		server.put("/version.xml", UpdateFiles.versionXml("resver", "6", "allresver", "6"));
		a.startPatch();
		waitFor("confirm dialog", () -> message() != null && message().contains("MB"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("version 6", () -> "6".equals(read(base + "Config/version8.txt")));
		waitFor("game start again", () -> count(ShadowLog.getLogsForTag("Unity").toString(), "StartGame end") == 2);
		// big.bin is 1200 × 1024 = 1,228,800 bytes and comes from the full package.
		assertEquals(1200 * 1024, new File(base + "Res/big.bin").length());
		// length request, init request and one request per piece (3 threads)
		assertTrue(count(server.requests.toString(), "GET /xdjwt/all.zip") >= 5);
	}

	// apk downloaded, MD5-checked, install intent; a Play Store apkurl gives the confirm dialog and the market intent
	@Test
	public void apkUpdate() throws Exception {
		// Keeps the current manager so that finally can restore it.
		SecurityManager old = System.getSecurityManager();
		// The replacement allows every permission but makes System.exit throw, so the JVM keeps
		// running and launch or idle counts the exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkPermission(Permission p, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			server.put("/version.xml", UpdateFiles.versionXml("apkver", "2"));
			final MainActivity a = launch();
			// The apk is downloaded, MD5-checked and handed to the installer, and then the app
			// exits.
			waitFor("install", () -> exits == 1);
			Intent install = shadowOf(a).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			assertEquals(UpdateFiles.md5(UpdateFiles.APK), MD5Util.getFileMD5String(apk));
			assertFalse(started(a));

			server.put("/version.xml", UpdateFiles.versionXml("apkver", "2", "apkurl", "https://play.google.com/store/apps/details?id=com.danceup.indonesia"));
			final MainActivity b = launch();
			waitFor("Play Store dialog", () -> b.getString(R.string.ddl_new_gp_apk_update).equals(message()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("exit", () -> exits == 2);
			assertEquals("market://details?id=com.danceup.indonesia", shadowOf(b).getNextStartedActivity().getDataString());
		} finally {
			System.setSecurityManager(old);
		}
	}

	// extra package size, download with progress (cancel asks first), Unity OnPackageDownloaded
	@Test
	public void extraPackage() throws Exception {
		final MainActivity a = launch();
		waitFor("game start", () -> started(a));
		assertFalse(a.isBasePackage());
		// The size is the same text that Strings.getUnitFileSize gives for the zip's length.
		assertEquals(Strings.getUnitFileSize(UpdateFiles.EXT_ZIP.length), a.getExtraPackageSize());
		// a package not on the server yet: the download waits, and Back asks before cancelling
		server.remove("/xdjwt/extall.zip");
		a.showDownloadExtraPackage();
		idle();
		final Dialog loading = ShadowDialog.getLatestDialog();
		// Back on the loading dialog asks for confirmation; OK closes it without reporting the
		// package to Unity.
		loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.ddl_cancel_extpackage_tip), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("cancelled", () -> !loading.isShowing());
		assertFalse(unityLogged("OnPackageDownloaded"));
		// with no network nothing has started downloading; the cancel still ends it
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		a.showDownloadExtraPackage();
		idle();
		// Offline, the loading view's dialog field is read through NewRun.field.
		final WelcomeLoadingView offline = AutoUpdate.dialog;
		((Dialog) NewRun.field(WelcomeLoadingView.class, "dialog").get(offline)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.ddl_cancel_extpackage_tip), String.valueOf(shadowOf(cancel).getMessage()));
		cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("cancelled offline", () -> !offline.isShowing());
		// The network comes back before the real download.
		shadowOf(cm).setActiveNetworkInfo(net);

		server.put("/xdjwt/extall.zip", UpdateFiles.EXT_ZIP);
		a.showDownloadExtraPackage();
		// Once downloaded and unpacked, Unity gets OnPackageDownloaded and the loading dialog is
		// closed.
		waitFor("package downloaded", () -> unityLogged("UnitySendMessage MainLogic OnPackageDownloaded "));
		assertTrue(new File(AutoUpdate.getSDPath() + "/xdjwt/Res/ext.bin").exists());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// getAPKInfo sends the versions to Unity
	@Test
	public void apkInfo() throws Exception {
		final MainActivity a = launch();
		waitFor("game start", () -> started(a));
		server.put("/version.xml", UpdateFiles.versionXml("resver", "4"));
		a.getAPKInfo();
		waitFor("GetAPKInfo", () -> unityLogged("OnGetMessageSuc GetAPKInfo,"));
		String log = ShadowLog.getLogsForTag("Unity").toString();
		// The reply is a flat JSON object, so the text up to the first } after the name is the
		// whole object.
		int at = log.indexOf("GetAPKInfo,") + "GetAPKInfo,".length();
		JSONObject info = new JSONObject(log.substring(at, log.indexOf('}', at) + 1));
		assertEquals("1", info.getString("localapkver"));
		assertEquals("4", info.getString("localresver"));
		assertEquals(1, info.getInt("apkver"));
		assertEquals(3, info.getInt("resver"));
		// no version document: Unity still gets its reply
		server.remove("/version.xml");
		// Without a version document getAPKInfo still answers; a second message makes the count 2.
		a.getAPKInfo();
		waitFor("second GetAPKInfo", () -> count(ShadowLog.getLogsForTag("Unity").toString(), "OnGetMessageSuc GetAPKInfo,") == 2);
	}

	// servers from the version properties; ismaintain=1 overrides every state
	@Test
	public void serverList() throws Exception {
		// ismaintain=1 overrides the state and text of every server, including section 2 given
		// here.
		server.put("/version.xml", UpdateFiles.versionXml("ismaintain", "1", "section", "2", "sectionname2", "Bali",
				"sectionip2", "10.0.0.9:9000", "sectionstate2", "0", "sectionstatestr2", "Open", "sectionrecommend2", "0",
				"sectionsortid2", "2", "sectionid2", "102"));
		final MainActivity a = launch();
		waitFor("maintenance box", () -> "The server is under maintenance.".equals(message()));
		JSONObject json = new JSONObject(a.getServers());
		JSONArray servers = json.getJSONArray("servers");
		assertEquals(2, servers.length());
		assertEquals("Bali", servers.getJSONObject(1).getString("name"));
		assertEquals("10.0.0.9:9000", servers.getJSONObject(1).getString("ip"));
		for (int i = 0; i < 2; i++) {
			assertEquals("1", servers.getJSONObject(i).getString("state"));
			assertEquals("The server is under maintenance.", servers.getJSONObject(i).getString("str"));
			// Server ids follow list order, 1 and 2.
			assertEquals(String.valueOf(i + 1), servers.getJSONObject(i).getString("serverid"));
		}
		assertEquals("9100", json.getJSONArray("upload").getJSONObject(0).getString("port"));
		assertEquals("10.0.0.3", json.getJSONArray("download").getJSONObject(0).getString("ip"));
		assertEquals("1.0", json.getString("versioncode"));
	}

	// rule: a free loader takes the unread second half of a piece; small pieces are not split
	@Test
	public void pieceSplit() {
		// The unread range 1000..100999 holds 100000 bytes; half of it, 50000, puts the cut at
		// 51000, and p keeps 1000..50999.
		Piece p = new Piece(0, 1000, 100999);
		Piece q = p.cutPiece();
		assertEquals(51000, q.getStart());
		assertEquals(51000, q.getPos());
		assertEquals(100999, q.getEnd());
		assertEquals(50999, p.getEnd());
		// A 10000-byte unread range is not split, so cutPiece returns null.
		assertNull(new Piece(0, 0, 9999).cutPiece());
	}

	// rule: a stopped download goes on from its _config file; the saved part is not fetched again
	@Test
	public void resumeFromConfigFile() throws Exception {
		final MainActivity a = launch();
		waitFor("game start", () -> started(a));
		byte[] res4 = UpdateFiles.RES_4;
		int half = res4.length / 2;
		String save = AutoUpdate.getSDPath() + "/xdjwt/Config/4.zip";
		// Saved state for 4.zip in two pieces: the first, whose position is past its end, is done,
		// and the second is untouched.
		Config config = ConfigFactory.createConfig("1", "4", UpdateFiles.RES_URL + "4.zip", save, res4.length, 2);
		config.savePieces(new Vector<Piece>(Arrays.asList(new Piece(0, half, half - 1), new Piece(half, half, res4.length - 1))));
		// The first half of the bytes is already in the partial file whose name ends in an
		// underscore.
		FileOutputStream out = new FileOutputStream(save + "_");
		out.write(res4, 0, half);
		out.close();
		// the server's first half differs: only a resumed download gives the right MD5
		byte[] served = res4.clone();
		Arrays.fill(served, 0, half, (byte) 0);
		server.put("/xdjwt/res/4.zip", served);
		server.put("/version.xml", UpdateFiles.versionXml("resver", "4"));
		a.startPatch();
		waitFor("version 4", () -> "4".equals(read(AutoUpdate.getSDPath() + "/xdjwt/Config/version8.txt")));
		assertTrue(new File(AutoUpdate.getSDPath() + "/xdjwt/Res/patch4.bin").exists());
		// The _config file is deleted once the download completes.
		assertFalse(new File(save + "_config").exists());
	}

	// rule: a piece that fails stops the download with the retry dialog; its place stays saved for Retry
	@Test
	public void failedPieceGivesRetryDialog() throws Exception {
		final int[] requests = { 0 };
		// the two length requests are answered, the pieces are not
		server.handle("/xdjwt/res/4.zip", form -> ++requests[0] <= 2 ? new String(new char[UpdateFiles.RES_4.length]) : null);
		server.put("/version.xml", UpdateFiles.versionXml("resver", "4"));
		final MainActivity a = launch();
		waitFor("retry dialog", () -> a.getString(R.string.ddl_down_error).equals(message()));
		// The piece state stays on disk, and the game does not start.
		assertTrue(new File(AutoUpdate.getSDPath() + "/xdjwt/Config/4.zip_config").exists());
		assertFalse(started(a));
	}

	// rule: a wrong MD5 gives the retry dialog; Retry downloads again
	@Test
	public void md5MismatchGivesRetryDialog() throws Exception {
		// The 5.zip bytes served as 4.zip fail the MD5 check.
		server.put("/xdjwt/res/4.zip", UpdateFiles.RES_5);
		server.put("/version.xml", UpdateFiles.versionXml("resver", "4"));
		final MainActivity a = launch();
		waitFor("retry dialog", () -> a.getString(R.string.ddl_md5_error).equals(message()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.ddl_retry), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(started(a));
		// Serving the right bytes and pressing Retry downloads again and starts the game.
		server.put("/xdjwt/res/4.zip", UpdateFiles.RES_4);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("game start", () -> started(a));
		assertEquals("4", read(AutoUpdate.getSDPath() + "/xdjwt/Config/version8.txt"));
	}

	// rule: only a server version above the local one is downloaded
	@Test
	public void versionComparison() throws Exception {
		// Server resver 2 and apkver 1 are not above the local 3 and 1, so nothing under /xdjwt/
		// is requested.
		server.put("/version.xml", UpdateFiles.versionXml("resver", "2", "apkver", "1"));
		final MainActivity a = launch();
		waitFor("game start", () -> started(a));
		assertEquals("3", read(AutoUpdate.getSDPath() + "/xdjwt/Config/version8.txt"));
		assertFalse(server.requests.toString().contains("/xdjwt/"));
	}

	// rule: the package type lives in Config/AppState.txt; LARGE is the missing file
	@Test
	public void appStatePackageType() throws Exception {
		// A temporary directory is used as the storage root, so no earlier state is present.
		File sd = Files.createTempDirectory("sd").toFile();
		new File(sd, "xdjwt/Config").mkdirs();
		AppStateSaved.newInstance(sd.getPath(), "/xdjwt/");
		File state = new File(sd, "xdjwt/Config/AppState.txt");
		// Without AppState.txt the type reads LARGE, and reading it creates no file.
		assertEquals(AppStateSaved.RES_TYPE_LARGE, AppStateSaved.getString(AppStateSaved.KEY_RES_PACKAGE_TYPE));
		assertFalse(state.exists());
		assertFalse(AppStateSaved.isWithBaseRes());
		AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_BASE);
		// refresh writes the file as KEY=VALUE with CRLF; after reset, isWithBaseRes reads BASE
		// from it.
		AppStateSaved.refresh();
		assertEquals("RES_PACKAGE_TYPE=BASE\r\n", read(state.getPath()));
		AppStateSaved.reset();
		assertTrue(AppStateSaved.isWithBaseRes());
	}

	// rule: MD5 by index is null outside 1..resver
	@Test
	public void md5ResByIndexBounds() {
		XMLConfig c = new XMLConfig();
		c.svrresver = 2;
		c.md5Res = new String[] {"m0", "m1", "m2"};
		// Index 0 gives null although md5Res has an entry there; valid indexes run from 1 to
		// svrresver.
		assertNull(c.GetMd5ResByIndex(0));
		assertEquals("m1", c.GetMd5ResByIndex(1));
		assertEquals("m2", c.GetMd5ResByIndex(2));
		assertNull(c.GetMd5ResByIndex(3));
	}

	/**
	 * Builds and sets up a new MainActivity; a SecurityException from setup counts as an exit, and
	 * the activity is returned either way.
	 */
	private MainActivity launch() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
		try {
			c.setup();
		} catch (SecurityException e) {
			exits++; // System.exit called while the activity starts
		}
		return c.get();
	}

	private void assertMessageBox(final String text) throws Exception {
		final MainActivity m = launch();
		// The launch must stop on this message without starting the game.
		waitFor(text, () -> text.equals(message()));
		assertFalse(started(m));
	}

	/**
	 * Runs pending main-looper work; an exit thrown there is counted instead of failing the test.
	 */
	private void idle() {
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException e) {
			exits++; // System.exit called on the main thread
		}
	}

	/**
	 * Idles, then checks done, every 20 ms until 15 s have passed; checking after each idle means
	 * posted work is seen.
	 */
	private void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	private static boolean started(MainActivity a) {
		// The game counts as started once the content view is the Unity player.
		return shadowOf(a).getContentView() instanceof UnityPlayer;
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no dialog exists or the latest one is closed, so waitFor conditions can
		// compare without a null check.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static boolean unityLogged(String text) {
		return ShadowLog.getLogsForTag("Unity").toString().contains(text);
	}

	private static int count(String s, String part) {
		// The -1 limit keeps trailing empty strings: "aXbX" split on X gives 3 parts, so 2 hits;
		// quote makes part match literally.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static String read(String path) throws Exception {
		File f = new File(path);
		// null for a missing file, so "6".equals(read(...)) can poll before the file exists.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
	}

	private static void write(String path, String text) throws Exception {
		// Parent folders such as xdjwt/Config are created first.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes("UTF-8"));
	}
}
