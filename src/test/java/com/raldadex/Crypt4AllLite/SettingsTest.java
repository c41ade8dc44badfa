/*
 * Exercises the Settings screen reached from the main screen under Robolectric. Each test opens
 * screens through menu items with open and changes preferences through check or the preference
 * objects. It then reads the effect back from the running main screen, from newly started screens
 * or from the stored preferences. Language switching, fullscreen mode and the About and Features
 * pages are covered too.
 */
package com.raldadex.Crypt4AllLite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.text.InputType;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {
	/** Picks the main screen's menu item and opens the screen it starts. */
	static <T extends Activity> T open(Activity from, int item, Class<T> screen) {
		// Clearing the started-activity queue first means the screen picked up afterwards is the
		// one this menu click starts, not one queued earlier.
		shadowOf(from).clearNextStartedActivities();
		shadowOf(from).clickMenuItem(item);
		return opened(from, screen).get();
	}

	/**
	 * Setting the checkbox stores its value, and the tests then look for the effect on other
	 * screens.
	 */
	static void check(Settings settings, String key, boolean on) {
		((CheckBoxPreference) settings.findPreference(key)).setChecked(on);
	}

	@Test
	public void settingsScreenShowsEveryPreference() {
		Settings settings = open(start(), R.id.menu_settings, Settings.class);
		String[] keys = { "cbClearText", "cbDelOriginal", "cbPointToOriginalFile", "cbBackButtonExits", "cbFullscreen",
				"cbSameDir", "cbPersistentKeyFile", "cbShowFullFileName", "cbOpenContextMenuTouch", "cbRecursiveDelete",
				"cbAllowRootAccess", "txtEncDir", "txtDecDir", "txtKeyFile", "listLang" };
		for (String key : keys) {
			assertNotNull(key, settings.findPreference(key));
		}
		assertTrue(prefs().getBoolean("cbOpenContextMenuTouch", false));
		assertFalse(prefs().getBoolean("cbDelOriginal", true));
		assertEquals(Build.VERSION.RELEASE, settings.findPreference("lblAndroidVersion").getSummary());
		assertEquals("1.0", settings.findPreference("lblVersionNumber").getSummary());
		assertEquals(CommonClass.getSerialNumber(settings), settings.findPreference("lblDeviceID").getSummary());
		assertEquals(Build.MODEL, settings.findPreference("lblModelNumber").getSummary());
		assertFalse(settings.findPreference("lblModelNumber").isSelectable());
	}

	@Test
	public void everySettingReachesTheMainScreen() throws Exception {
		Crypt4AllLite main = start();
		Settings settings = open(main, R.id.menu_settings, Settings.class);
		check(settings, "cbClearText", true);
		// Clear text gives both password fields plain input without suggestions, on the open main
		// screen and on one started afterwards, and turning it off restores the password type.
		assertEquals(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, main.txtPassword.getInputType());
		assertEquals(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, main.txtPasswordCheck.getInputType());
		assertEquals(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, start().txtPassword.getInputType());
		check(settings, "cbClearText", false);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, main.txtPasswordCheck.getInputType());

		// With both options on, an encryption removes the plain file, yet the file field still
		// shows its path and the run button carries the encrypt title.
		check(settings, "cbPointToOriginalFile", true);
		check(settings, "cbDelOriginal", true);
		File plain = file("a.txt", CONTENT);
		assertEquals(string(R.string.tDecTitle), run(main, plain, "secret password", "secret password"));
		assertFalse(plain.exists());
		assertEquals(plain.getPath(), text(main, R.id.txtFile));
		assertEquals(string(R.string.tTitleEnc), text(main, R.id.btnRun));

		((EditTextPreference) settings.findPreference("txtEncDir")).setText(folder.getRoot().getPath());
		check(settings, "cbSameDir", true);
		// With the same-directory option, the decrypt directory follows the encrypt directory plus
		// a trailing slash.
		assertEquals(folder.getRoot() + "/", main.decryptDirectory);
		((EditTextPreference) settings.findPreference("txtKeyFile")).setText(file("k", new byte[3000]).getPath());
		// A 3000 byte key file is refused with a toast, and the encrypted file then serves as the
		// key file.
		assertEquals(string(R.string.message_keyfiletoolarge), toast());
		((EditTextPreference) settings.findPreference("txtKeyFile")).setText(plain.getPath() + ".aes");
		check(settings, "cbPersistentKeyFile", true);
		// Back with the exit option off only moves the task back; with it on the main screen
		// finishes, and the persistent key file path stays stored.
		check(settings, "cbBackButtonExits", false);
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		check(settings, "cbBackButtonExits", true);
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(plain.getPath() + ".aes", prefs().getString("txtKeyFile", null));
	}

	@Test
	public void languageChoiceRecreatesTheScreens() {
		ActivityController<Crypt4AllLite> controller = Robolectric.buildActivity(Crypt4AllLite.class).setup();
		// One controller is kept across both languages, so "en" after "de" also checks the switch
		// back.
		for (String language : new String[] { "de", "en" }) {
			Crypt4AllLite main = controller.get();
			Settings settings = open(main, R.id.menu_settings, Settings.class);
			// Main is stopped while Settings is in front and resumed after the language changes,
			// at which point it finishes and starts a new main screen that the controller then
			// follows.
			controller.pause().stop();
			((ListPreference) settings.findPreference("listLang")).setValue(language);
			controller.restart().resume();
			assertTrue(main.isFinishing());
			controller = opened(main, Crypt4AllLite.class);
			String encrypt = language.equals("de") ? "Verschlüsseln" : "Encrypt";
			assertEquals(encrypt, text(controller.get(), R.id.btnRun));
			assertEquals(encrypt, text(controller.get(), R.id.rbEncrypt));
			settings = open(controller.get(), R.id.menu_settings, Settings.class);
			assertEquals(language.equals("de") ? "Sprache" : "Language", settings.findPreference("listLang").getTitle());
			// The file picker opened through Button0r shows its popup menu in the chosen language
			// as well.
			click(controller.get(), R.id.Button0r);
			FileDirectoryPickerActivity browser = opened(controller.get(), FileDirectoryPickerActivity.class).get();
			assertEquals(language.equals("de") ? "Auswählen" : "Select", browser.getResources().getStringArray(R.array.popup_menu)[0]);
		}
	}

	@Test
	public void fullscreenSettingCoversEveryScreen() {
		Crypt4AllLite main = start();
		check(open(main, R.id.menu_settings, Settings.class), "cbFullscreen", true);
		// Every screen opened after the option is set carries the fullscreen flag, a second main
		// screen among them, as does the picker opened by Button0r.
		Activity[] screens = { start(), open(main, R.id.menu_about, About.class), open(main, R.id.menu_features, Features.class),
				open(main, R.id.menu_settings, Settings.class) };
		click(main, R.id.Button0r);
		for (Activity screen : screens) {
			assertNotEquals(screen.toString(), 0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		FileDirectoryPickerActivity browser = opened(main, FileDirectoryPickerActivity.class).get();
		assertNotEquals(0, browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void aboutAndFeaturesShowTheirPages() throws Exception {
		Crypt4AllLite main = start();
		String[] pages = { "about.html", "features.html" };
		Activity[] screens = { open(main, R.id.menu_about, About.class), open(main, R.id.menu_features, Features.class) };
		for (int i = 0; i < pages.length; i++) {
			// Each page loads from the app's assets with JavaScript off, and each asset holds an
			// h1 heading.
			WebView page = screens[i].findViewById(R.id.webView1);
			assertEquals("file:///android_asset/" + pages[i], shadowOf(page).getLastLoadedUrl());
			assertFalse(page.getSettings().getJavaScriptEnabled());
			assertTrue(new String(screens[i].getAssets().open(pages[i]).readAllBytes()).contains("<h1>"));
		}
	}
}
