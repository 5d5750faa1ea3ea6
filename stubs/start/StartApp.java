/*
 * The start: launches MainActivity under Robolectric (the host this shell runs on here) with the
 * game-server stand-in on 127.0.0.1, prints the app's log (Unity messages included) and ends once
 * the game has started (StartGame) or a message box stops it. Run: mvn -B -q -Pstart test
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.alterio.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// the device this host stands for has its storage mounted, with room to spare
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
		GameServer.get();
		Robolectric.buildActivity(MainActivity.class).setup();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
				if (item.msg.startsWith("========StartGame end")) {
					System.out.println("== started: the game is running");
					return;
				}
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				TextView message = (TextView) dialog.findViewById(android.R.id.message);
				System.out.println("== stopped by a message box: " + (message == null ? "" : message.getText()));
				return;
			}
			Thread.sleep(50);
		}
		System.out.println("== no StartGame and no message box within 60 s");
	}
}
