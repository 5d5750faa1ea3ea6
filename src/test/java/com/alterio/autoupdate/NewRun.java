/*
 * Resets the Robolectric environment and the update code's static state, so that each test starts
 * as a new program run. reset mounts storage, registers a root file system with free space, nulls
 * the statics and clears the saved key-value map, reaching private fields through the field and
 * setStatic helpers.
 */
package com.alterio.autoupdate;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Timer;

/** Each test is a new run of the program: storage mounted, and none of an earlier run's update state. */
public class NewRun {

	public static void reset() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
		// the update classes keep their state in statics
		setStatic(AutoUpdate.class, "resPath", null);
		setStatic(AutoUpdate.class, "context", null);
		AutoUpdate.config = null;
		AutoUpdate.needInstallApk = false;
		AutoUpdate.extpackageDownloading = false;
		// The loader's timer is cancelled before the singleton is dropped, so tasks scheduled in
		// an earlier test stop instead of running on into this one.
		Object loader = field(ResourceLoader.class, "instance").get(null);
		if (loader != null && field(ResourceLoader.class, "timer").get(loader) != null) {
			((Timer) field(ResourceLoader.class, "timer").get(loader)).cancel();
		}
		setStatic(ResourceLoader.class, "instance", null);
		setStatic(AppStateSaved.class, "instance", null);
		setStatic(AppStateSaved.class, "path", null);
		((HashMap<?, ?>) field(AppStateSaved.class, "kvs").get(null)).clear();
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		field(c, name).set(null, value);
	}
}
