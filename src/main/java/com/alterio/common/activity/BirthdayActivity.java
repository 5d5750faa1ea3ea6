/*
 * Shows a dimmed birthday picker and sends the chosen day, month and year to Unity. A single
 * static calendar holds the date. It is reset to 1 January 1990 if it lies past the end of
 * LAST_YEAR. In "change" mode it can be overwritten from the "birthday" extra, and it then seeds
 * the DatePicker. The change listener keeps the calendar and the text label in step, wrapping
 * years outside 1901–2012. On Set, the picker's current value is pushed through the listener
 * first, then three messages go to one of two Unity objects and the screen closes.
 */
package com.alterio.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alterio.autoupdate.ResourceUtil;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.CommonUtils;
import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class BirthdayActivity extends Activity {
	TextView m_TextView; 
	DatePicker m_DatePicker; 
	Button m_BtnSet; 
	Button m_BtnClose; 
	/**
	 * The listener accepts years only from FIRST_YEAR to LAST_YEAR and wraps any other year to the
	 * opposite end; DEFAULT_YEAR is used when the starting date lies past LAST_YEAR.
	 */
	private final static int FIRST_YEAR = 1901;
	private final static int LAST_YEAR = 2012; 
	private final static int DEFAULT_YEAR = 1990;
	/**
	 * Static, so every instance shares this one calendar and it keeps the last chosen date between
	 * launches; on first use it holds the time the class was loaded.
	 */
	private static final Calendar m_Calendar = Calendar.getInstance();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Layout and view ids are looked up by name through ResourceUtil against
		// SDKManager.currentActivity, not against this activity.
		setContentView(ResourceUtil.getLayoutId(SDKManager.currentActivity, "birthday")); 
		final String type = getIntent().getStringExtra("type");
		String birthday = getIntent().getStringExtra("birthday");
		// Only a date later than 31 December 2012 is reset here, for example the load-time date on
		// a current device; an earlier stored date is left as it is.
		if(isDateAfter(m_Calendar)){ 
			m_Calendar.set(DEFAULT_YEAR,Calendar.JANUARY,1); 
		}
		m_TextView = (TextView) findViewById(ResourceUtil.getId(SDKManager.currentActivity,"tv0"));
		m_DatePicker = (DatePicker) findViewById(ResourceUtil.getId(SDKManager.currentActivity,"dp0"));
		// An existing yyyy-MM-dd birthday replaces the calendar only in "change" mode; if parsing
		// fails the calendar keeps its earlier value, and the parsed year is not range-checked
		// here.
		if("change".equals(type) && CommonUtils.isNotEmpty(birthday)) {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			try {
				Date birthdayDate = sf.parse(birthday);
				m_Calendar.setTime(birthdayDate);
			} catch (ParseException e) {
				e.printStackTrace();
			} 
		}
		m_DatePicker.init(m_Calendar.get(Calendar.YEAR),m_Calendar.get(Calendar.MONTH),m_Calendar.get(Calendar.DAY_OF_MONTH),m_Listener); 
		setBirthday(); 
		SetTextSize(m_DatePicker);
		 m_BtnSet = (Button) findViewById(ResourceUtil.getId(SDKManager.currentActivity,"bir_btn_set"));
		 m_BtnSet.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View view) {
				 tryNotifyDateSet(); 
				 Log.d("Unity", "========bir set button1 type:" + type);
				 // Calendar.MONTH is zero-based, hence the +1: March is MONTH 2 and is sent as
				 // "3".
				 if("change".equals(type)) { 
					 UnityPlayer.UnitySendMessage("ChangeConstellation", "GetAndroidMsgDay", String.valueOf(m_Calendar.get(Calendar.DAY_OF_MONTH)));
					 UnityPlayer.UnitySendMessage("ChangeConstellation", "GetAndroidMsgMonth",  String.valueOf(m_Calendar.get(Calendar.MONTH) + 1));
					 UnityPlayer.UnitySendMessage("ChangeConstellation", "GetAndroidMsgYear", String.valueOf(m_Calendar.get(Calendar.YEAR)));
				 }else{
					 UnityPlayer.UnitySendMessage("UI_CreateRole", "GetAndroidMsgDay",String.valueOf(m_Calendar.get(Calendar.DAY_OF_MONTH)));
					 UnityPlayer.UnitySendMessage("UI_CreateRole", "GetAndroidMsgMonth",String.valueOf(m_Calendar.get(Calendar.MONTH) + 1));
					 UnityPlayer.UnitySendMessage("UI_CreateRole", "GetAndroidMsgYear",String.valueOf(m_Calendar.get(Calendar.YEAR)));
				 }
				    finish(); 
			 } 
		 });
		 m_BtnClose = (Button) findViewById(ResourceUtil.getId(SDKManager.currentActivity,"bir_btn_cancel"));
		 m_BtnClose.setOnClickListener(new View.OnClickListener() { 
				@Override 
			 public void onClick(View view) { 
				 finish(); 
			 } 
		 });
	}
	/**
	 * Wrapping example: scrolling the year to 2013 re-inits the picker at 1901 with the same month
	 * and day and stores 1901; scrolling below 1901 gives 2012.
	 */
	private DatePicker.OnDateChangedListener m_Listener = new DatePicker.OnDateChangedListener(){ 
		public void onDateChanged(DatePicker view, int year, int month, int day) { 
			// years outside the supported range wrap around to the other end
			if(year > LAST_YEAR){ 
			 year = FIRST_YEAR; 
			 view.init(FIRST_YEAR, month, day,this); 
			} 
			if(year < FIRST_YEAR){ 
			 year = LAST_YEAR; 
			 view.init(LAST_YEAR, month, day,this); 
			}		 
			m_Calendar.set(Calendar.YEAR, year); 
			m_Calendar.set(Calendar.MONTH, month); 
			m_Calendar.set(Calendar.DAY_OF_MONTH, day); 
			setBirthday(); 
			}
	};
	/**
	 * Example: 1 January 1990 is shown as "90-01-01 Mon".
	 */
	private void setBirthday(){ 
		SimpleDateFormat m_Format = new SimpleDateFormat("yy-MM-dd EE",Locale.ENGLISH); 
		m_TextView.setText(m_Format.format(m_Calendar.getTime())); 
	} 
	/**
	 * The limit is built from the current time with only the date changed, so it is 31 December
	 * 2012 at today's time of day, not at midnight.
	 */
	private boolean isDateAfter(Calendar date){ 
		Calendar m_maxDate = Calendar.getInstance(); 
		m_maxDate.set(LAST_YEAR,Calendar.DECEMBER, 31); 
		if(date.after(m_maxDate)){ 
			return true; 
		}else{ 
			return false; 
		} 
	} 
	/**
	 * Focus is cleared first so the picker can take in a value still being typed. The listener
	 * then applies the year wrap and updates the calendar from the picker before the values are
	 * sent.
	 */
	private void tryNotifyDateSet() { 
		if (m_Listener != null) { 
			m_DatePicker.clearFocus(); 
			m_Listener.onDateChanged(m_DatePicker, m_DatePicker.getYear(), m_DatePicker.getMonth(),m_DatePicker.getDayOfMonth()); 
		} 
	} 
	 /**
	  * Depth-first search: NumberPickers found at this level are collected. The first LinearLayout
	  * child whose search finds any picker returns that result at once, dropping any gathered
	  * here. A null group gives an empty list, never null.
	  */
	 private static List<NumberPicker> findNumberPicker(ViewGroup dp) {
		   List<NumberPicker> npList=new ArrayList<NumberPicker>();
		   if(dp!=null){
		    for (int i = 0; i < dp.getChildCount(); i++) {
		     View child = dp.getChildAt(i); 
		     if(child instanceof NumberPicker ){
		      npList.add((NumberPicker)child);
		     }else if(child instanceof LinearLayout){
		      List<NumberPicker> result=findNumberPicker((ViewGroup)child);
		      if(result.size()>0){
		       return result;
		      }
		     }
		    }
		   }
		   return npList;
		 }
	 /**
	  * Returns the first direct EditText child of the spinner, or null when there is none or np is
	  * null.
	  */
	 private static EditText findEditText(NumberPicker np) {
	  if (np != null) {
	   for (int i = 0; i < np.getChildCount(); i++) {
	    View child = np.getChildAt(i);
	    if (child instanceof EditText) {
	     return (EditText) child;
	    }
	   }
	  }
	  return null;
	 }
	 private static void SetTextSize(ViewGroup dp){
		 List<NumberPicker> npList = findNumberPicker(dp);
		 if(npList!=null){	
			 for (int i = 0; i < npList.size(); i++) { 
				 NumberPicker np = npList.get(i);
				 EditText et = findEditText(np);
				 if (et != null) {
					 // Without a unit, setTextSize uses scaled pixels, so this is 22sp.
					 et.setTextSize(22); 
				 } 
			 } 
		 }  
	 }
}
