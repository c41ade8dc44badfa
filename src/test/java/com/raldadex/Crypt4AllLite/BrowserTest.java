/*
 * Drives the file browser that the main screen opens. Each test writes files under the temporary
 * folder and hands one to the main screen as an activity result, so the browser starts in that
 * file's folder. It then taps rows, opens context menus and confirms dialogs. The checks cover
 * listing order, icons, size and date cells, folder navigation, returning a chosen file, key-file
 * and output-folder selection, rename, delete, wipe and recreation. Rows are found by name through
 * names(), so every helper depends on the entries being in the displayed order.
 */
package com.raldadex.Crypt4AllLite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class BrowserTest extends AppTest {
	Crypt4AllLite main;
	ActivityController<FileDirectoryPickerActivity> controller;
	FileDirectoryPickerActivity browser;

	/** Opens the browser from the main screen's browse button, after the given file was chosen. */
	void browse(File chosen) {
		main = start();
		if (chosen != null) {
			// Request code 1, with the path in the fP extra, is the form the main screen accepts
			// as a browser result; it sets the folder the browser opens in.
			main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("fP", chosen.getPath()));
		}
		// Clears any earlier started intents so that opened gets the one the browse button fires.
		shadowOf(main).clearNextStartedActivities();
		click(main, R.id.Button0r);
		controller = opened(main, FileDirectoryPickerActivity.class);
		browser = controller.get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (Object entry : browser.entries) {
			names.add(((File) entry).getName());
		}
		return names;
	}

	View row(String name) {
		ListView list = browser.getListView();
		// getChildAt counts only rows that currently exist on screen, so the entry index is
		// shifted by the first visible position; a row scrolled out of view gives null.
		return list.getChildAt(names().indexOf(name) - list.getFirstVisiblePosition());
	}

	/** The row as the list's adapter draws it now. */
	View drawn(String name) {
		// A null convertView makes the adapter build a fresh row, so state changes such as a newly
		// set key file show without waiting for the list to redraw.
		return browser.listAdapter.getView(names().indexOf(name), null, browser.getListView());
	}

	int icon(String name) {
		// Compares drawables by the resource id they were created from, since the drawables
		// themselves cannot be compared usefully.
		return shadowOf(((ImageView) drawn(name).findViewById(R.id.folderimage)).getDrawable()).getCreatedFromResId();
	}

	String current() {
		return text(browser, R.id.currentpath);
	}

	void tap(String name) {
		int position = names().indexOf(name);
		browser.getListView().performItemClick(row(name), position, position);
		idle();
	}

	String cell(String name, int id) {
		return ((TextView) drawn(name).findViewById(id)).getText().toString();
	}

	/** Opens the row's context menu and picks the item; false when the item is not offered. */
	boolean pick(String name, int itemId) {
		browser.openContextMenu(row(name));
		return choose(itemId);
	}

	static boolean choose(int itemId) {
		// The context menu shows up as the latest AlertDialog, and its list items are MenuItem
		// objects.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				items.performItemClick(null, i, i);
				idle();
				return true;
			}
		}
		// Closes the menu that lacks the item so that it does not stay open over the browser.
		menu.dismiss();
		return false;
	}

	/** Confirms the dialog the last menu item opened. */
	static AlertDialog confirm() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the positive button is pressed; the dialog is returned so that a caller can still
		// read its views.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void listsFoldersThenFilesWithIconSizeAndDate() throws Exception {
		// 1536 bytes is 1.5 × 1024, so the size cell should read 1.50 kB.
		File chosen = file("tree/b.txt", new byte[1536]);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:mm");
		// The modified time is set to a known minute so that the date cell can be compared exactly
		// in this format.
		chosen.setLastModified(format.parse("2024-03-05 7:08").getTime());
		file("tree/A.aes", CONTENT);
		file("tree/song.MP3", CONTENT);
		file("tree/readme", new byte[3]);
		file("tree/key.dat", CONTENT);
		RandomAccessFile video = new RandomAccessFile(new File(chosen.getParent(), "film.mkv"), "rw");
		// setLength gives 1.5 × 1048576 bytes without writing any data, which should read 1.50 MB.
		video.setLength(3 * 1048576 / 2);
		video.close();
		folder.newFolder("tree", "sub");
		folder.newFolder("tree", "Docs");
		// Makes key.dat the current key file, which is what gives it the key-file icon below.
		prefs().edit().putString("txtKeyFile", chosen.getParent() + "/key.dat").commit();
		browse(chosen);

		assertEquals(chosen.getParent(), current());
		// The expected order is the parent entry, then folders, then files, each group sorted
		// without regard to case, as Docs before sub and A.aes before b.txt show.
		assertEquals(Arrays.asList("..", "Docs", "sub", "A.aes", "b.txt", "film.mkv", "key.dat", "readme", "song.MP3"), names());
		// readme has no extension and gets the unknown-file icon.
		int[] icons = { R.drawable.liofimagefolder, R.drawable.liofimagefolder, R.drawable.liofimagefolder,
				R.drawable.liofimageencfile, R.drawable.liofimagetextfile, R.drawable.liofimagevideofile,
				R.drawable.liofimagekeyfile, R.drawable.liofimageunknownfile, R.drawable.liofimageaudiofile };
		for (int i = 0; i < icons.length; i++) {
			assertEquals(names().get(i), icons[i], icon(names().get(i)));
		}
		assertEquals("1.50 kB", cell("b.txt", R.id.size));
		assertEquals("1.50 MB", cell("film.mkv", R.id.size));
		assertEquals("3 B", cell("readme", R.id.size));
		assertEquals("2024-03-05 7:08", cell("b.txt", R.id.lastmodified));
		// Folder rows hide their size cell.
		assertEquals(View.GONE, drawn("sub").findViewById(R.id.size).getVisibility());

		// With no chosen file, the browser starts in the external storage directory.
		browse(null);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), current());
	}

	@Test
	public void navigatesFoldersAndMenuItems() throws Exception {
		File start = file("top/mid/file.txt", CONTENT);
		String mid = start.getParent();
		folder.newFolder("top", "mid", "inner");
		browse(start);
		// Entering a folder lists its contents; an empty folder still shows the parent entry.
		tap("inner");
		assertEquals(mid + "/inner", current());
		assertEquals(Arrays.asList(".."), names());
		tap("..");
		assertEquals(mid, current());
		// Going up stores the index of the folder just left in lastSelectedItemPosition, and the
		// back key does the same one level higher.
		assertEquals(names().indexOf("inner"), CommonClass.lastSelectedItemPosition);
		browser.onBackPressed();
		assertEquals(folder.getRoot() + "/top", current());
		assertEquals(names().indexOf("mid"), CommonClass.lastSelectedItemPosition);

		file("top/new.txt", CONTENT);
		// Refresh reads the folder again, so a file written after the listing appears.
		shadowOf(browser).clickMenuItem(R.id.btnrefresh);
		assertTrue(names().contains("new.txt"));
		String storage = CommonClass.DEFAULT_INITIAL_DIRECTORY;
		File stored = new File(storage, "stored.txt");
		stored.getParentFile().mkdirs();
		Files.write(stored.toPath(), CONTENT);
		shadowOf(browser).clickMenuItem(R.id.btnsdcard);
		assertEquals(storage, current());
		// Each back press climbs one level until the filesystem root, where no parent entry is
		// listed.
		while (!current().equals("/")) {
			browser.onBackPressed();
		}
		assertFalse(names().contains(".."));
		shadowOf(browser).clickMenuItem(R.id.btnsdcard);
		// After the jump to storage, home returns to /, and back at / finishes the activity
		// instead of climbing.
		shadowOf(browser).clickMenuItem(R.id.btnhome);
		assertEquals("/", current());
		assertFalse(browser.isFinishing());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());

		// Without root access the browser stays inside the storage folder.
		prefs().edit().putBoolean("cbAllowRootAccess", false).commit();
		// With root access off, the storage folder is the top: its listing has no parent entry,
		// back there finishes the browser, and starting from a folder outside it finishes the
		// browser at once.
		browse(stored);
		assertEquals(Arrays.asList("stored.txt"), names());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
		browse(start);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void aTappedFileFillsTheMainScreen() throws Exception {
		File other = file("pick/other.txt", CONTENT);
		File chosen = file("pick/data.bin.aes", CONTENT);
		// With menu-on-touch off, tapping a file returns it to the main screen straight away.
		prefs().edit().putBoolean("cbOpenContextMenuTouch", false).commit();
		browse(other);
		tap("data.bin.aes");
		assertTrue(browser.isFinishing());
		// The browser's result is passed to the main screen by hand, since nothing routes it there
		// in this test.
		main.onActivityResult(1, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertEquals(chosen.getPath(), text(main, R.id.txtFile));
		// The .aes ending switches the main screen to decryption, and the 45-byte CONTENT gives
		// the 45.0B estimate.
		assertEquals(string(R.string.tTitleDec), text(main, R.id.btnRun));
		assertEquals("File size: 45.0B\nDecryption time: <1sec", text(main, R.id.TextViewOutExtra));

		// With menu-on-touch on, the same tap opens the context menu instead, and its item 0
		// returns the file with RESULT_OK.
		prefs().edit().putBoolean("cbOpenContextMenuTouch", true).commit();
		browse(other);
		tap("data.bin.aes");
		assertFalse(browser.isFinishing());
		assertTrue(choose(0));
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(chosen.getPath(), shadowOf(browser).getResultIntent().getStringExtra("fP"));
	}

	@Test
	public void opensFilesAndSelectsKeyFiles() throws Exception {
		File notes = file("keys/notes.txt", CONTENT);
		file("keys/tiny", new byte[5]);
		file("keys/huge", new byte[2051]);
		browse(notes);
		// Item 1 starts a view intent with the file URI and the text/plain type for a .txt file.
		assertTrue(pick("notes.txt", 1));
		Intent open = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(notes), open.getData());
		assertEquals("text/plain", open.getType());

		// Item 2 makes the file the key file; a 5-byte file is refused with a toast and nothing is
		// stored.
		assertTrue(pick("tiny", 2));
		assertEquals(string(R.string.message_keyfiletoosmall), toast());
		assertEquals("", prefs().getString("txtKeyFile", ""));
		// The 2051-byte file is not offered item 2 at all, and item 3 (clear) is not offered while
		// no key file is set.
		assertFalse(pick("huge", 2));
		assertFalse(pick("notes.txt", 3));
		// Accepting a key file updates both the preference and the main screen's keyFilePath, and
		// the row is redrawn with the key icon.
		assertTrue(pick("notes.txt", 2));
		assertEquals(notes.getPath(), prefs().getString("txtKeyFile", null));
		assertEquals(notes.getPath(), main.keyFilePath);
		assertEquals(R.drawable.liofimagekeyfile, icon("notes.txt"));
		// Once the key file is set, item 2 is no longer offered but item 3 is, and clearing stores
		// an empty string.
		assertFalse(pick("notes.txt", 2));
		assertTrue(pick("notes.txt", 3));
		assertEquals("", prefs().getString("txtKeyFile", null));
		assertEquals(R.drawable.liofimagetextfile, icon("notes.txt"));
	}

	@Test
	public void renamesAndDeletes() throws Exception {
		File draft = file("work/draft.txt", CONTENT);
		File renamed = new File(draft.getParent(), "final.txt");
		File full = file("work/full/inner.txt", CONTENT).getParentFile();
		folder.newFolder("work", "empty");
		browse(draft);
		// Item 4 opens a rename dialog filled in with the current name.
		assertTrue(pick("draft.txt", 4));
		EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.txtRename);
		assertEquals("draft.txt", name.getText().toString());
		name.setText("final.txt");
		confirm();
		assertFalse(draft.exists());
		assertTrue(renamed.isFile());
		assertTrue(names().contains("final.txt"));
		pick("final.txt", 4);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtRename)).setText("no/such/folder");
		// The name with slashes points into folders that do not exist, so the rename fails with a
		// toast.
		confirm();
		assertEquals(string(R.string.message_renamefailure), toast());

		// Item 5 deletes after confirmation. Files and folders get different success messages,
		// each followed by the name, and the media scanner is given the deleted file's path.
		pick("final.txt", 5);
		confirm();
		assertEquals(string(R.string.message_deletefilesuccess) + ":\nfinal.txt", toast());
		assertFalse(renamed.exists());
		assertFalse(names().contains("final.txt"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(renamed.getPath()));
		pick("empty", 5);
		confirm();
		assertEquals(string(R.string.message_deletesuccess) + ":\nempty", toast());
		// A folder that is not empty is refused until recursive delete is turned on.
		pick("full", 5);
		confirm();
		assertEquals(string(R.string.message_deletefailure), toast());
		assertTrue(full.isDirectory());
		prefs().edit().putBoolean("cbRecursiveDelete", true).commit();
		pick("full", 5);
		confirm();
		assertEquals(string(R.string.message_deletesuccess) + ":\nfull", toast());
		assertFalse(full.exists());
	}

	@Test
	public void wipesAFile() throws Exception {
		File secret = file("wipe/secret.txt", CONTENT);
		File link = new File(folder.getRoot(), "link");
		// A hard link shares the file's data, so after the wipe it shows what was written over the
		// content before deletion: zero bytes of the same length.
		Files.createLink(link.toPath(), secret.toPath());
		browse(secret);
		// Item 6 wipes the file; the work runs as a background task, which is why finishTasks
		// comes before the checks.
		assertTrue(pick("secret.txt", 6));
		confirm();
		finishTasks();
		assertFalse(secret.exists());
		assertArrayEquals(new byte[CONTENT.length], Files.readAllBytes(link.toPath()));
		assertFalse(names().contains("secret.txt"));
		assertEquals(string(R.string.message_deletefilesuccess) + ":\nsecret.txt", toast());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(secret.getPath()));
	}

	@Test
	public void choosesOutputFolders() throws Exception {
		File any = file("out/any.txt", CONTENT);
		// Chosen output folders are stored with a trailing slash.
		String enc = any.getParent() + "/enc/";
		folder.newFolder("out", "enc");
		folder.newFolder("out", "dec");
		browse(any);
		// Item 7 (set the encryption folder) is offered only on folders, and item 8 (clear it)
		// only on the folder that is currently set.
		assertFalse(pick("any.txt", 7));
		assertFalse(pick("enc", 8));
		assertTrue(pick("enc", 7));
		assertEquals(enc, prefs().getString("txtEncDir", null));
		assertEquals(enc, main.encryptDirectory);
		assertEquals(R.drawable.liofimageencfolder, icon("enc"));
		// Item 9 sets the decryption folder. A folder holding both roles gets the highlighted
		// icon, and a folder that loses its role goes back to the plain icon.
		assertTrue(pick("dec", 9));
		assertEquals(any.getParent() + "/dec/", main.decryptDirectory);
		assertEquals(R.drawable.liofimagedecfolder, icon("dec"));
		assertTrue(pick("enc", 9));
		assertEquals(R.drawable.liofimagehighlightedfolder, icon("enc"));
		assertEquals(R.drawable.liofimagefolder, icon("dec"));

		// With cbSameDir on, the decryption-folder items 9 and 10 are not offered and
		// decryptDirectory follows the encryption folder: clearing it empties both, and setting
		// another folder sets both.
		prefs().edit().putBoolean("cbSameDir", true).commit();
		assertFalse(pick("dec", 9));
		assertFalse(pick("enc", 10));
		assertTrue(pick("enc", 8));
		assertEquals("", prefs().getString("txtEncDir", null));
		assertEquals(R.drawable.liofimagefolder, icon("enc"));
		assertEquals("", main.decryptDirectory);
		assertTrue(pick("dec", 7));
		assertEquals(any.getParent() + "/dec/", main.decryptDirectory);
	}

	@Test
	public void keepsItsFolderAcrossRotation() throws Exception {
		File any = file("rot/a/any.txt", CONTENT);
		browse(any);
		// Going up first shows that the folder reached by navigation, not the starting one, is
		// what survives recreation.
		browser.onBackPressed();
		controller.recreate();
		browser = controller.get();
		idle();
		assertEquals(folder.getRoot() + "/rot", current());
		assertEquals(Arrays.asList("..", "a"), names());
	}
}
