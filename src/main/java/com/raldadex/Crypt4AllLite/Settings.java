/*
 * Builds the settings screen from the preferences XML and fills four read-only summaries with the
 * Android release, the app's version name, the device serial from CommonClass and the device
 * model. All steps share one try block, so an exception is logged and the summaries after the
 * failing step stay empty.
 */
package com.raldadex.Crypt4AllLite;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

/**
 * Settings screen. Its keys are the ones CommonClass names; Crypt4AllLite's preference listener
 * reacts to each change. The lbl... entries only show values.
 */
public class Settings extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			CommonClass.HandleLanguage(this, 1);

			if (CommonClass.fullscreenApp)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			addPreferencesFromResource(R.xml.preferences);

			findPreference(CommonClass.LBL_ANDROID_VERSION).setSummary(Build.VERSION.RELEASE);
			// getPackageInfo declares a checked NameNotFoundException, which the catch below
			// handles like any other failure.
			findPreference(CommonClass.LBL_VERSION_NUMBER).setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			findPreference(CommonClass.LBL_DEVICE_SERIAL).setSummary(CommonClass.getSerialNumber(this));
			findPreference(CommonClass.LBL_MODEL_NUMBER).setSummary(Build.MODEL);
		} catch (Exception e) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	}
}
