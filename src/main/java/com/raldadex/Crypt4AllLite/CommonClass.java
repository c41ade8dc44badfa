/*
 * Holds app-wide constants, preference keys and mutable static state that activities read and
 * write directly, so values such as fullscreenApp, selectedLanguage and isEncryption last for the
 * process lifetime. It also provides helpers for switching the locale, looking up the device
 * serial, loading ads, showing centered toasts and logging behind a debug gate. The outer catch
 * blocks report exceptions through LogFunction, tagged with the name of the method where the
 * exception was raised.
 */
package com.raldadex.Crypt4AllLite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.Locale;

public class CommonClass {
	public final static String EMPTY_SPACE = " ";
	public final static String CB_SHOW_FULL_FILENAME = "cbShowFullFileName"; 
	public final static String CB_PERISTENT_KEY_FILE = "cbPersistentKeyFile"; 
	public final static String CB_SAME_DIRECTORY = "cbSameDir"; 
	public final static String CB_POINT_TO_ORIGINAL_FILE = "cbPointToOriginalFile"; 
	public final static String CB_CLEAR_TEXT = "cbClearText"; 
	public final static String CB_ALLOW_ROOT_ACCESS = "cbAllowRootAccess"; 
	public final static String CB_RECURSIVE_DELETE = "cbRecursiveDelete"; 
	public final static String CB_DELETE_ORIGINAL = "cbDelOriginal"; 
	public final static String CB_FULLSCREEN = "cbFullscreen"; 
	public final static String CB_BACK_BUTTON_EXITS = "cbBackButtonExits";
	public final static String TXT_DECRYPT_DIRECTORY = "txtDecDir";
	public final static String TXT_ENCRYPT_DIRECTORY = "txtEncDir"; 
	public final static String TXT_KEY_FILE = "txtKeyFile"; 
	public final static String CB_OPEN_CONTEXT_MENU = "cbOpenContextMenuTouch";
	public final static String INT_ACTION_NUMBER = "intActionNumber";	
	public final static String SAVED_FILE_PATH = "fS"; 
	public final static String LANGUAGE_LIST = "listLang";
	public final static String LBL_ANDROID_VERSION = "lblAndroidVersion";
	public final static String LBL_VERSION_NUMBER = "lblVersionNumber";
	public final static String LBL_DEVICE_SERIAL = "lblDeviceID";
	public final static String LBL_MODEL_NUMBER = "lblModelNumber";
	public static final String defaultEncryptExtension = ".aes";
	public static final String defaultDecryptExtension = ".decrypted";
	/**
	 * Resolved once, at class load, from the external storage root.
	 */
	public static final String DEFAULT_INITIAL_DIRECTORY = Environment.getExternalStorageDirectory().getPath();	

	public static int lastSelectedItemPosition = 0;
	public static Boolean fullscreenApp = false;
	public static Boolean languageChanged = false;
	public static String selectedLanguage = "";
	public static Boolean cameFromOtherActivity = false;
	public static final int REQUEST_PICK_FILE = 1;
	public static Boolean isEncryption = true;
	public static String PACKAGE_NAME = "";
	public static String TokenFile = "";
	public static final int MIN_PASSWORD_LENGTH = 6;
	public static final int MAX_PASSWORD_LENGTH = 1024;			
	public static final int MAX_FILEPATH_LENGTH = 1024;			
	/**
	 * Integer.MAX_VALUE bytes is 2147483647, just under 2048 MegaByte units.
	 */
	public static final long MAX_FILE_SIZE = Integer.MAX_VALUE;
	public final static int KiloByte = 1024;
	/**
	 * 1024 * 1024 = 1048576.
	 */
	public final static int MegaByte = KiloByte * KiloByte;	
	
	/**
	 * Gates all LogFunction output; it is private and never reassigned, so LogFunction emits
	 * nothing.
	 */
	private static Boolean isDebug = false; 
	/**
	 * Applies the chosen locale to the Resources of the given object, whose type intType selects:
	 * 0 is PreferenceFragment (API 11+ only), 1 is PreferenceActivity, 2 is Activity and 3 is
	 * ListActivity. Unless languageChanged is set, the language comes from the LANGUAGE_LIST
	 * preference, and the device default locale is used when that value is blank.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void HandleLanguage(Object activity, Integer intType)
	{
		try
		{		
			if (!languageChanged)
			{
				selectedLanguage = Crypt4AllLite.settings.getString(CommonClass.LANGUAGE_LIST, "");
				if (selectedLanguage.trim().length() == 0)
				{
					selectedLanguage = Locale.getDefault().toString();
				}
			}
			if (selectedLanguage.trim().length() > 0)
			{
				Resources res = null;
				// On older APIs, or with an intType outside 0 to 3, res stays null and
				// getConfiguration throws; the catch only logs this, so the locale stays
				// unchanged.
				if (intType == 0 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
				{
				    PreferenceFragment tmpPrefFragment = (PreferenceFragment)activity;
					res = tmpPrefFragment.getResources();
				}
				else if (intType == 1)
				{
					PreferenceActivity tmpPrefActivity = (PreferenceActivity)activity;
					res = tmpPrefActivity.getResources();
				}
				else if (intType == 2)
				{
					Activity tmpPrefActivity = (Activity)activity;
					res = tmpPrefActivity.getResources();
				}
				else if (intType == 3)
				{
					ListActivity tmpPrefListActivity = (ListActivity)activity;
					res = tmpPrefListActivity.getResources();
				}
				Configuration conf = res.getConfiguration();
				Locale locale;
				// Splits at the first underscore: pt_BR gives Locale("pt", "BR"), while de gives
				// Locale("de").
				if (selectedLanguage.contains("_"))
				{
					Integer indexofUnderscore = selectedLanguage.indexOf("_");
					String first = selectedLanguage.substring(0, indexofUnderscore);
					String second = selectedLanguage.substring(indexofUnderscore + 1, selectedLanguage.length());
					locale = new Locale(first, second);
				}
				else
					locale = new Locale(selectedLanguage);
				
				// Both the JVM default and the resource configuration are updated, so later
				// Locale.getDefault() reads and resource lookups use the new language.
				Locale.setDefault(locale);
				conf.locale = locale;
				res.updateConfiguration(conf,res.getDisplayMetrics());
			}
		}
		catch (Exception e) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	}
	
	public enum LogLevelCustom{
		Verbose, 
		Debug,
		Info,
		Warning,
		Error,
		Assert
	}
	
	/**
	 * Tries successive sources for ro.serialno and moves on whenever the result is empty or
	 * contains unknown. The order is a JVM system property, then SystemProperties.get via
	 * reflection, then a reflective call by method index, and finally Build.SERIAL. Inner failures
	 * are swallowed so that the next source is tried.
	 */
	public static String getSerialNumber(Context context) {
		String serialnum="";

	    try {
	    	serialnum = System.getProperty("ro.serialno", "");
	        if (serialnum.length() == 0 || serialnum.contains("unknown"))
	        {
	        	try {
			        Class<?> c = Class.forName("android.os.SystemProperties");	        
			        Method get = c.getMethod("get", String.class, String.class);
			        serialnum = (String) (get.invoke(c, "ro.serialno", ""));
				} catch (Exception e) {
					// fall through to the next lookup
				}
	        }
	        if (serialnum.length() == 0 || serialnum.contains("unknown"))
	        {
	        	try {
			        Class<?> c = Class.forName("android.os.SystemProperties");
			        Method mthd[] = c.getMethods();
			        Object params[] = {"ro.serialno", ""};
			        serialnum = (String)mthd[2].invoke(c, params);
				} catch (Exception e) {
					// fall through to the next lookup
				}
	        }

	        if (serialnum.length() == 0 || serialnum.contains("unknown"))
	        {
	        	// This is the last resort; its value is returned even if it is also empty or
	        	// unknown.
	        	serialnum = Build.SERIAL;
	        }
	    }
	    catch (Exception e) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	    return serialnum;
	}	
	
	/**
	 * Has no catch, unlike the other helpers, so a missing or wrong view throws to the caller.
	 */
	public static void putAds(View view, int resourceID)
	{
		AdView mAdView;
		mAdView = (AdView) view.findViewById(resourceID);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
	}
	
	/**
	 * Shows a short toast centered on screen and also centers the text of its first child. If the
	 * toast view is not a LinearLayout, the cast throws, and the toast is logged but not shown.
	 */
	public static void showToastMessage(Context context, String message)
	{
		try
		{
			Toast msg = Toast.makeText(context, message, Toast.LENGTH_SHORT);
	        LinearLayout msgLayout = (LinearLayout) msg.getView();
	        if (msgLayout.getChildCount() > 0)
	        {
		        TextView msgText = (TextView) msgLayout.getChildAt(0);
		        msgText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	        }
	        msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
	        msg.show();
		}
		catch (Exception e) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	}

	/**
	 * Maps each LogLevelCustom to the matching android.util.Log call and prefixes the message with
	 * "Log: "; Assert uses Log.wtf.
	 */
	public static void LogFunction(LogLevelCustom enumNumber, String TAG, String message)
	{									
		if (isDebug)
		{
			if (enumNumber == LogLevelCustom.Verbose)
			{
			    Log.v(TAG, "Log: " + message);
			}
			else if (enumNumber == LogLevelCustom.Debug)
			{
			    Log.d(TAG, "Log: " + message);
			}
			else if (enumNumber == LogLevelCustom.Info)
			{
			    Log.i(TAG, "Log: " + message);
			}
			else if (enumNumber == LogLevelCustom.Warning)
			{
			    Log.w(TAG, "Log: " + message);
			}
			else if (enumNumber == LogLevelCustom.Error)
			{
				Log.e(TAG, "Log: " + message);
			}
			else if (enumNumber == LogLevelCustom.Assert)
			{
				Log.wtf(TAG, "Log: " + message);
			}
		}
	}
}
