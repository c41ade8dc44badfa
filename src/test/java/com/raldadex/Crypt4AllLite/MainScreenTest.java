/*
 * Exercises the main encryption screen from end to end. Each test launches the activity, types a
 * path and passwords, presses run, drains the background task, then reads the report line, toasts
 * and written files. The tests cover round trips, wrong or damaged input, key files, output-folder
 * settings, deleting originals, the order of input checks, size and time estimates, files handed
 * over by other apps, the options menu, the back key and recreation. Settings change by writing
 * shared preferences while the activity is alive, and the expected toasts follow each commit at
 * once.
 */
package com.raldadex.Crypt4AllLite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.app.ActionBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTest {
	@Test
	public void mainScreenOpensBound() {
		Crypt4AllLite activity = start();

		assertEquals(string(R.string.tTitleEnc), text(activity, R.id.btnRun));
		assertTrue(visible(activity, R.id.txtPasswordCheck));
		assertTrue(((RadioButton) activity.findViewById(R.id.rbEncrypt)).isChecked());
		// The action bar title is hidden.
		assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
		assertEquals("com.raldadex.Crypt4AllLite", CommonClass.PACKAGE_NAME);
		// Launching asks for storage write permission.
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void encryptsAFileAndDecryptsItBack() throws Exception {
		File plain = file("notes.txt", CONTENT);
		File encrypted = new File(plain.getPath() + ".aes");
		Crypt4AllLite activity = start();

		assertEquals(string(R.string.tDecTitle), run(activity, plain, "secret password", "secret password"));
		byte[] stored = Files.readAllBytes(encrypted.toPath());
		// The encrypted output starts with the three ASCII bytes AES and no longer contains the
		// plain text.
		assertEquals("AES", new String(stored, 0, 3));
		assertFalse(new String(stored).contains("quick brown fox"));
		// Success is drawn in the ok colour. The screen then switches to decryption, takes the new
		// file as its path and hides the repeat field.
		assertEquals(activity.getColor(R.color.text_report_ok), activity.TextViewOut.getCurrentTextColor());
		assertTrue(((RadioButton) activity.findViewById(R.id.rbDecrypt)).isChecked());
		assertEquals(string(R.string.tTitleDec), text(activity, R.id.btnRun));
		assertEquals(encrypted.getPath(), text(activity, R.id.txtFile));
		assertFalse(visible(activity, R.id.txtPasswordCheck));
		// The stored run counter reads 2 after this run and 3 after the next one.
		assertEquals(2, prefs().getInt("intActionNumber", 0));

		assertTrue(plain.delete());
		// Decryption needs no repeated password; it rebuilds notes.txt from notes.txt.aes and
		// switches the path back.
		assertEquals(string(R.string.tEncTitle), run(activity, encrypted, "secret password", ""));
		assertArrayEquals(CONTENT, Files.readAllBytes(plain.toPath()));
		assertEquals(plain.getPath(), text(activity, R.id.txtFile));
		assertEquals(3, prefs().getInt("intActionNumber", 0));

		// As on a device, the task runs on a thread of its own, and the progress text changes on
		// the UI thread.
		File other = file("other.txt", "another file".getBytes());
		type(activity, R.id.txtFile, other.getPath());
		// The password field still holds the value typed for the decryption, so only the repeat
		// field is filled.
		type(activity, R.id.txtPasswordCheck, "secret password");
		click(activity, R.id.btnRun);
		TextView progress = activity.progressDialog.findViewById(android.R.id.custom).findViewById(android.R.id.message);
		// Running the queued task on another thread shows that the progress text is posted rather
		// than set directly: it keeps the waiting text until the main looper is idled.
		Thread worker = new Thread(background::runAll);
		worker.start();
		worker.join();
		assertEquals(string(R.string.tPleaseWait), progress.getText().toString());
		finishTasks();
		assertEquals(string(R.string.tProgEnc), progress.getText().toString());
		assertEquals(string(R.string.tDecTitle), text(activity, R.id.TextViewOut));
		assertTrue(new File(other.getPath() + ".aes").isFile());
	}

	@Test
	public void decryptionNamesItsOutputAndRefusesWrongInput() throws Exception {
		File plain = file("photo.jpg", CONTENT);
		Crypt4AllLite activity = start();
		run(activity, plain, "secret password", "secret password");
		File encrypted = new File(plain.getPath() + ".aes");
		File renamed = new File(folder.getRoot(), "photo.bin");
		assertTrue(encrypted.renameTo(renamed));

		// The file has no .aes ending. A wrong password is both reported and toasted with the same
		// message, and no .decrypted file is created.
		assertEquals(string(R.string.tAESInitFailedD), run(activity, renamed, "wrong password", ""));
		assertFalse(new File(renamed.getPath() + ".decrypted").exists());
		assertEquals(string(R.string.tAESInitFailedD), toast());

		byte[] damaged = Files.readAllBytes(renamed.toPath());
		// One bit flipped 20 bytes before the end must still fail with the correct password, and
		// no output named broken may remain.
		damaged[damaged.length - 20] ^= 1;
		File broken = file("broken.aes", damaged);
		assertEquals(string(R.string.tAESInitFailedD), run(activity, broken, "secret password", ""));
		assertFalse(new File(folder.getRoot(), "broken").exists());

		// With the correct password, a name without .aes gets .decrypted appended instead of
		// losing an extension.
		assertEquals(string(R.string.tEncTitle), run(activity, renamed, "secret password", ""));
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(renamed.getPath() + ".decrypted").toPath()));

		// Decryption is forced with the radio button because never.txt has no .aes ending; a file
		// not in the expected format gets tNonStandardAES.
		click(activity, R.id.rbDecrypt);
		assertEquals(string(R.string.tNonStandardAES), run(activity, file("never.txt", CONTENT), "secret password", ""));
		assertFalse(new File(folder.getRoot(), "never.txt.decrypted").exists());
	}

	@Test
	public void keyFilesReplaceTheTypedPassword() throws Exception {
		byte[] utf8 = "first line key\nsecond line".getBytes("UTF-8");
		byte[] bom = new byte[utf8.length + 3];
		bom[0] = (byte) 0xEF;
		bom[1] = (byte) 0xBB;
		bom[2] = (byte) 0xBF;
		System.arraycopy(utf8, 0, bom, 3, utf8.length);
		Crypt4AllLite activity = start();
		int round = 0;
		// Each round writes the key in one encoding, sets it as the key file and leaves both
		// password fields empty, so the key file alone must encrypt and then decrypt.
		for (byte[] key : Arrays.asList(utf8, bom, "Schl\u00fcssel \u00e4\u00f6".getBytes("UTF-16"))) {
			File keyFile = file("key" + round, key);
			prefs().edit().putString("txtKeyFile", keyFile.getPath()).commit();
			// round goes up after naming the plain file, giving plain0, plain1 and plain2; round 1
			// uses the key with the marked header.
			File plain = file("plain" + round++ + ".txt", CONTENT);
			click(activity, R.id.rbEncrypt);
			assertEquals(string(R.string.tDecTitle), run(activity, plain, "", ""));
			assertTrue(plain.delete());
			assertEquals(string(R.string.tEncTitle), run(activity, new File(plain.getPath() + ".aes"), "", ""));
			assertArrayEquals(CONTENT, Files.readAllBytes(plain.toPath()));
		}
		// Only the first line, without its byte order mark, is the password.
		assertTrue(new File(folder.getRoot(), "plain1.txt").delete());
		// plain1 was encrypted with that marked key, so typing its first line with no key file set
		// must decrypt it.
		click(activity, R.id.rbDecrypt);
		prefs().edit().putString("txtKeyFile", "").commit();
		assertEquals(string(R.string.tEncTitle), run(activity, new File(folder.getRoot(), "plain1.txt.aes"), "first line key", ""));

		// Each key-file preference is checked when it changes: 5 bytes is too small, 2051 bytes
		// too large and a missing path unavailable, and a rejected file leaves keyFilePath empty.
		prefs().edit().putString("txtKeyFile", file("small", new byte[5]).getPath()).commit();
		assertEquals(string(R.string.message_keyfiletoosmall), toast());
		assertEquals("", activity.keyFilePath);
		prefs().edit().putString("txtKeyFile", file("large", new byte[2051]).getPath()).commit();
		assertEquals(string(R.string.message_keyfiletoolarge), toast());
		prefs().edit().putString("txtKeyFile", new File(folder.getRoot(), "missing").getPath()).commit();
		assertEquals(string(R.string.tFileUnavailable), toast());
		// The last key file was rejected, so with empty fields the password counts as too short.
		assertEquals(string(R.string.tPasswordShortFile), run(activity, file("x.aes", CONTENT), "", ""));
	}

	@Test
	public void outputFoldersFromSettings() throws Exception {
		File encryptFolder = folder.newFolder("encrypted");
		File decryptFolder = folder.newFolder("decrypted");
		File plain = file("in/report.pdf", CONTENT);
		Crypt4AllLite activity = start();
		// Output folders are set before the run: encryption writes report.pdf.aes into one, and
		// decryption removes .aes and writes into the other.
		prefs().edit().putString("txtEncDir", encryptFolder.getPath()).putString("txtDecDir", decryptFolder.getPath()).commit();

		run(activity, plain, "secret password", "secret password");
		File encrypted = new File(encryptFolder, "report.pdf.aes");
		assertEquals(encrypted.getPath(), text(activity, R.id.txtFile));
		assertEquals(string(R.string.tEncTitle), run(activity, encrypted, "secret password", ""));
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(decryptFolder, "report.pdf").toPath()));

		// With cbSameDir on, decrypted files go to the encryption folder and follow it when it
		// changes.
		prefs().edit().putBoolean("cbSameDir", true).commit();
		click(activity, R.id.rbDecrypt);
		assertEquals(string(R.string.tEncTitle), run(activity, file("in/copy.pdf.aes", Files.readAllBytes(encrypted.toPath())), "secret password", ""));
		assertTrue(new File(encryptFolder, "copy.pdf").isFile());
		File other = folder.newFolder("other");
		prefs().edit().putString("txtEncDir", other.getPath()).commit();
		click(activity, R.id.rbDecrypt);
		assertEquals(string(R.string.tEncTitle), run(activity, file("in/other.pdf.aes", Files.readAllBytes(encrypted.toPath())), "secret password", ""));
		assertTrue(new File(other, "other.pdf").isFile());
		// While cbSameDir is on, setting txtDecDir leaves decryptDirectory on the encryption
		// folder, and an encryption folder that is really a file clears it.
		prefs().edit().putString("txtDecDir", decryptFolder.getPath() + "/").commit();
		assertEquals(other.getPath() + "/", activity.decryptDirectory);
		prefs().edit().putString("txtEncDir", plain.getPath()).commit();
		assertEquals("", activity.decryptDirectory);
		prefs().edit().putString("txtEncDir", encryptFolder.getPath()).commit();
		// With cbSameDir off again, decryption goes back to txtDecDir, and a new activity reads
		// the encryption folder from the preferences.
		prefs().edit().putBoolean("cbSameDir", false).commit();
		click(activity, R.id.rbDecrypt);
		assertEquals(string(R.string.tEncTitle), run(activity, new File(folder.getRoot(), "in/copy.pdf.aes"), "secret password", ""));
		assertTrue(new File(decryptFolder, "copy.pdf").isFile());
		run(start(), file("letter.txt", CONTENT), "secret password", "secret password");
		assertTrue(new File(encryptFolder, "letter.txt.aes").isFile());

		// A missing folder is toasted and cleared, both in the running activity and on a new
		// launch. A file used as the decryption folder is also unavailable, and a folder that
		// cannot be written gets its own message.
		prefs().edit().putString("txtEncDir", new File(folder.getRoot(), "none").getPath()).commit();
		assertEquals(string(R.string.tDirectoryUnavailable), toast());
		assertEquals("", activity.encryptDirectory);
		assertEquals("", start().encryptDirectory);
		prefs().edit().putString("txtDecDir", plain.getPath()).commit();
		assertEquals(string(R.string.tDirectoryUnavailable), toast());
		prefs().edit().putString("txtEncDir", "/proc/sys").commit();
		assertEquals(string(R.string.tFileOutPutDirectoryNoWrite), toast());
		assertEquals("", activity.encryptDirectory);
	}

	@Test
	public void deletesTheOriginalAfterARun() throws Exception {
		File plain = file("secret.doc", CONTENT);
		// cbDelOriginal removes the source once encryption succeeds.
		prefs().edit().putBoolean("cbDelOriginal", true).putString("txtEncDir", folder.getRoot().getPath() + "/").commit();
		Crypt4AllLite activity = start();

		assertEquals(string(R.string.tDecTitle), run(activity, plain, "secret password", "secret password"));
		assertFalse(plain.exists());
		assertTrue(new File(plain.getPath() + ".aes").isFile());

		// A kernel attribute file can be read but never wiped or deleted.
		click(activity, R.id.rbEncrypt);
		File attribute = new File("/sys/devices/system/cpu/online");
		// The earlier success switched the screen to decryption, hence the click back to
		// encryption. The run still writes online.aes, but the report says the original could not
		// be deleted, and it remains.
		assertEquals(string(R.string.tNonDeletable), run(activity, attribute, "secret password", "secret password"));
		assertTrue(attribute.exists());
		assertTrue(new File(folder.getRoot(), "online.aes").isFile());
	}

	@Test
	public void runButtonChecksItsInputFirst() throws Exception {
		File plain = file("a.txt", CONTENT);
		file("b.txt", CONTENT);
		file("b.txt.aes", CONTENT);
		Crypt4AllLite activity = start();
		// The cases follow the order in which the checks run: empty path, missing file, a folder,
		// zero bytes, password too short, passwords that differ, more than 1024 characters, then
		// output that already exists. Each case must set the report, toast the same text and queue
		// no task.
		String[][] cases = {
				{ "", "secret password", "secret password", string(R.string.tFileEmpty) },
				{ plain.getPath() + "x", "secret password", "secret password", string(R.string.tFileUnavailable) },
				{ folder.getRoot().getPath(), "secret password", "secret password", string(R.string.tFileDirectory) },
				{ file("empty.txt", new byte[0]).getPath(), "secret password", "secret password", string(R.string.tFileSizeZero) },
				{ plain.getPath(), "", "", string(R.string.tPasswordShortFile) },
				{ plain.getPath(), "12345", "12345", string(R.string.tPasswordShortFile) },
				{ plain.getPath(), "secret password", "secret passw0rd", string(R.string.tPasswordMismatch) },
				{ plain.getPath(), new String(new char[1025]).replace('\0', 'x'), "", string(R.string.tKeyFileTooLong) },
				{ new File(folder.getRoot(), "b.txt").getPath(), "secret password", "secret password", string(R.string.tFileOutPutExists) } };
		for (String[] check : cases) {
			assertEquals(check[3], run(activity, new File(check[0]), check[1], check[2]));
			assertEquals(check[3], toast());
			assertFalse(check[3], background.hasQueuedTasks());
		}
		assertFalse(new File(plain.getPath() + ".aes").exists());

		// Each key file is set before a new launch and the passwords are left empty; 5 bytes
		// reports too short and 2051 bytes too long.
		for (int size : new int[] { 5, 2051 }) {
			prefs().edit().putString("txtKeyFile", file("key" + size, new byte[size]).getPath()).commit();
			assertEquals(string(size < 6 ? R.string.tPasswordShortFile : R.string.tKeyFileTooLong), run(start(), plain, "", ""));
		}
		File removed = folder.newFolder("removed");
		prefs().edit().putString("txtEncDir", removed.getPath()).commit();
		activity = start();
		// The folder is removed after launch, so only the check at run time catches it, and the
		// report adds the path to the message.
		removed.delete();
		assertEquals(string(R.string.tFileOutPutDirectoryNoWrite) + ":\n" + removed.getPath(), run(activity, plain, "secret password", "secret password"));
	}

	@Test
	public void estimatesSizeAndTime() throws Exception {
		Crypt4AllLite activity = start();
		RandomAccessFile large = new RandomAccessFile(new File(folder.getRoot(), "large.iso"), "rw");
		large.setLength(100L * 1048576);
		large.close();
		File empty = folder.newFolder("empty");
		file("zero/a", new byte[0]);
		file("two/a", new byte[600]);
		file("two/b", new byte[1000]);
		file("two/sub/c", new byte[9000]);
		file("one/mega", new byte[1048576]);
		// Worked expectations: 1536 bytes is 1.50kB, 5 MiB takes 4sec and 100 MiB 1min 10sec.
		// Folder two counts only its direct files of 600 and 1000 bytes, 1600 bytes or 1.56kB with
		// a count of 2, and skips sub/c. Exactly 1048576 bytes still shows as 1024.00kB.
		String[][] cases = {
				{ file("bytes", new byte[100]).getPath(), "File size: 100.0B\nEncryption time: <1sec" },
				{ file("kilo", new byte[1536]).getPath(), "File size: 1.50kB\nEncryption time: <1sec" },
				{ file("mega", new byte[5 * 1048576]).getPath(), "File size: 5.00MB\nEncryption time: 4sec" },
				{ folder.getRoot() + "/large.iso", "File size: 100.00MB\nEncryption time: 1min 10sec" },
				{ folder.getRoot() + "/two", "File size: 1.56kB (2)\nEncryption time: <1sec" },
				{ folder.getRoot() + "/one/mega", "File size: 1024.00kB\nEncryption time: <1sec" },
				{ folder.getRoot() + "/one", "File size: 1024.00kB (1)\nEncryption time: <1sec" },
				{ empty.getPath(), string(R.string.tFolderEmpty) },
				{ folder.getRoot() + "/zero", string(R.string.tFolderAllFilesZero) },
				{ folder.getRoot() + "/zero/a", string(R.string.tFileSizeZero) } };
		for (String[] estimate : cases) {
			type(activity, R.id.txtFile, estimate[0]);
			click(activity, R.id.rbEncrypt);
			assertEquals(estimate[1], text(activity, R.id.TextViewOutExtra));
		}
		// A decryption estimate gives the same time as encryption for the same size.
		type(activity, R.id.txtFile, folder.getRoot() + "/large.iso");
		click(activity, R.id.rbDecrypt);
		assertEquals("File size: 100.00MB\nDecryption time: 1min 10sec", text(activity, R.id.TextViewOutExtra));
	}

	@Test
	public void switchesModeAndClearsThePath() throws Exception {
		Crypt4AllLite activity = start();
		click(activity, R.id.rbDecrypt);
		assertEquals(string(R.string.tTitleDec), text(activity, R.id.btnRun));
		assertFalse(visible(activity, R.id.txtPasswordCheck));
		assertFalse(CommonClass.isEncryption);
		click(activity, R.id.rbEncrypt);
		assertEquals(string(R.string.tTitleEnc), text(activity, R.id.btnRun));
		assertTrue(visible(activity, R.id.txtPasswordCheck));
		assertTrue(CommonClass.isEncryption);

		// A 5-character password fails and fills the report, so the clear button has a path and
		// both report lines to empty.
		run(activity, file("a.txt", CONTENT), "short", "short");
		click(activity, R.id.ibDelFile);
		assertEquals("", text(activity, R.id.txtFile));
		assertEquals("", text(activity, R.id.TextViewOut));
		assertEquals("", text(activity, R.id.TextViewOutExtra));
	}

	/**
	 * Content provider under the authority media that answers any query with one row holding path,
	 * so a content URI resolves to a file on disk. The single value fits a caller that asks for
	 * one column.
	 */
	public static class MediaProvider extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
	}

	@Test
	public void opensFilesHandedOverByOtherApps() throws Exception {
		File spaced = file("my file.txt.aes", CONTENT);
		// A file URI whose name contains a space must come back as the plain path, and the .aes
		// ending selects decryption.
		Crypt4AllLite activity = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(spaced)));
		assertEquals(spaced.getPath(), text(activity, R.id.txtFile));
		assertEquals(string(R.string.tTitleDec), text(activity, R.id.btnRun));
		assertTrue(CommonClass.cameFromOtherActivity);

		MediaProvider.path = file("song.mp3", CONTENT).getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// The content URI is resolved through MediaProvider, and the .mp3 file selects encryption.
		activity = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/7")));
		assertEquals(MediaProvider.path, text(activity, R.id.txtFile));
		assertEquals(string(R.string.tTitleEnc), text(activity, R.id.btnRun));

		File viewed = file("view.txt", CONTENT);
		// A view intent carries its URI as data instead of an extra, and it also produces an
		// estimate.
		activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(viewed)));
		assertEquals(viewed.getPath(), text(activity, R.id.txtFile));
		assertTrue(visible(activity, R.id.txtPasswordCheck));
		assertEquals("File size: 45.0B\nEncryption time: <1sec", text(activity, R.id.TextViewOutExtra));
	}

	@Test
	public void optionsMenuAndBackButton() throws Exception {
		File plain = file("share.txt", CONTENT);
		Crypt4AllLite activity = start();
		// Share wraps an ACTION_SEND intent holding the file URI in a chooser; a folder or a
		// missing path is toasted and starts nothing.
		assertEquals(5, shadowOf(activity).getOptionsMenu().size());
		shadowOf(activity).clearNextStartedActivities();
		type(activity, R.id.txtFile, plain.getPath());
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(plain), share.getParcelableExtra(Intent.EXTRA_STREAM));
		type(activity, R.id.txtFile, folder.getRoot().getPath());
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		assertEquals(string(R.string.tFileDirectory), toast());
		type(activity, R.id.txtFile, plain.getPath() + ".gone");
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		assertEquals(string(R.string.tFileUnavailable), toast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		int[] items = { R.id.menu_features, R.id.menu_about, R.id.menu_settings };
		Class<?>[] screens = { Features.class, About.class, Settings.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		// Exit finishes the activity and clears the key file unless cbPersistentKeyFile is set.
		prefs().edit().putString("txtKeyFile", plain.getPath()).commit();
		click(activity, R.id.rbDecrypt);
		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		assertTrue(activity.isFinishing());
		assertEquals("", prefs().getString("txtKeyFile", null));

		prefs().edit().putString("txtKeyFile", plain.getPath()).putBoolean("cbPersistentKeyFile", true).commit();
		activity = start();
		// A new launch is in encryption mode even though decryption was chosen before exiting.
		assertEquals(string(R.string.tTitleEnc), text(activity, R.id.btnRun));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(plain.getPath(), prefs().getString("txtKeyFile", null));

		// With cbBackButtonExits off, back only moves the task behind others and keeps the key
		// file; with it on, back finishes the activity and clears the key file as exit does.
		prefs().edit().putBoolean("cbPersistentKeyFile", false).putBoolean("cbBackButtonExits", false).commit();
		activity = start();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertEquals(plain.getPath(), prefs().getString("txtKeyFile", null));
		prefs().edit().putBoolean("cbBackButtonExits", true).commit();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals("", prefs().getString("txtKeyFile", null));
	}

	@Test
	public void chosenPathSurvivesRotation() throws Exception {
		File chosen = file("kept.txt.aes", CONTENT);
		ActivityController<Crypt4AllLite> controller = Robolectric.buildActivity(Crypt4AllLite.class).setup();
		// The browser result sets the path before recreation, which must restore the text field,
		// filePathInternalBrowser and the estimate.
		controller.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("fP", chosen.getPath()));
		controller.recreate();
		Crypt4AllLite activity = controller.get();
		assertEquals(chosen.getPath(), text(activity, R.id.txtFile));
		assertEquals(chosen.getPath(), activity.filePathInternalBrowser);
		assertEquals("File size: 45.0B\nDecryption time: <1sec", text(activity, R.id.TextViewOutExtra));
	}
}
