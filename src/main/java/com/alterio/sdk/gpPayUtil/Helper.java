/*
 * Static helpers that describe the running device as text: the manufacturer and model, the Android
 * release string, and the screen's pixel size with its physical diagonal. Each call reads the
 * platform again, and nothing is cached.
 */
package com.alterio.sdk.gpPayUtil;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class Helper {
	
	public static final String getClientDevice() {

		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}
	
	public static final String getClientOsVersion() {
		
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * The diagonal comes from each axis's pixel count divided by that axis's density. For example,
	 * 1080 px at 480 xdpi is 2.25 in and 1920 px at 480 ydpi is 4.0 in, so the diagonal is
	 * sqrt(2.25² + 4²) = sqrt(21.0625), about 4.59 in.
	 */
	public static final String getClientScreen(Context context) {
		
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		Display display = window.getDefaultDisplay();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		display.getMetrics(displayMetrics);
		
		int width = displayMetrics.widthPixels;
        
        int height = displayMetrics.heightPixels;

        double x = Math.pow(width / displayMetrics.xdpi, 2);
        
        double y = Math.pow(height / displayMetrics.ydpi, 2);
        
        double screenSize = Math.sqrt(x + y);
		
		// %s prints the double unrounded, so the inches part carries all of its fractional digits.
		return String.format("%s x %s pixels, %s inches", width, height, screenSize);
	}
}
