/*
 * Base class for the Robolectric tests of the app. Before each test it routes AsyncTask work to a
 * paused executor and resets the static CommonClass flags. After each test it drains that executor
 * and then the main looper. The helpers launch the main activity through its launch intent, open
 * whichever screen an activity started last, write files under a per-test temporary folder and
 * drive views by id. run chains these into one encrypt or decrypt attempt.
 */
package com.raldadex.Crypt4AllLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the launcher does and lets its background tasks run on demand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * AsyncTask work waits in this queue until runAll is called, so a test can check state while a
	 * task is still pending.
	 */
	final PausedExecutorService background = new PausedExecutorService();
	static final byte[] CONTENT = "The quick brown fox jumps over the lazy dog.\n".getBytes();

	@Before
	public void resetApp() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		// These statics belong to no activity, so values left by an earlier test would otherwise
		// carry into the next one.
		CommonClass.isEncryption = true;
		CommonClass.fullscreenApp = false;
		CommonClass.languageChanged = false;
		CommonClass.cameFromOtherActivity = false;
		CommonClass.lastSelectedItemPosition = 0;
	}

	/** Lets every started background task finish and its result reach the screen. */
	@After
	public void finishTasks() {
		// Background tasks run first so that the results they post to the main looper exist before
		// the looper is idled; the reverse order would leave those posts unhandled.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	Crypt4AllLite start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	Crypt4AllLite start(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), Crypt4AllLite.class);
		// setup takes the activity through create, start, resume and visible, as a real launch
		// would.
		return Robolectric.buildActivity(Crypt4AllLite.class, intent).setup().get();
	}

	/** Opens the screen that the given one started last, as Android would. */
	static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent it returns, so a second call for the same
		// start finds nothing.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup();
	}

	File file(String name, byte[] content) throws Exception {
		File file = new File(folder.getRoot(), name);
		// Names may contain slashes, as in tree/b.txt, so the parent folders are created first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Types the path and both passwords, runs, and returns the report line. */
	String run(Crypt4AllLite activity, File input, String password, String repeat) {
		type(activity, R.id.txtFile, input.getPath());
		type(activity, R.id.txtPassword, password);
		type(activity, R.id.txtPasswordCheck, repeat);
		click(activity, R.id.btnRun);
		// A click only queues the task; draining the queue here makes the report text final before
		// it is read.
		finishTasks();
		return text(activity, R.id.TextViewOut);
	}

	static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
