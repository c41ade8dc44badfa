package com.raldadex.Crypt4AllLite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class MainScreenTest extends AppTest {
	static final byte[] CONTENT = "The quick brown fox jumps over the lazy dog.\n".getBytes();

	@Test
	public void mainScreenOpensBound() {
		Crypt4AllLite activity = start();

		assertEquals(string(R.string.tTitleEnc), text(activity, R.id.btnRun));
		assertTrue(visible(activity, R.id.txtPasswordCheck));
		assertTrue(((RadioButton) activity.findViewById(R.id.rbEncrypt)).isChecked());
		assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
		assertEquals("com.raldadex.Crypt4AllLite", CommonClass.PACKAGE_NAME);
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
		assertEquals("AES", new String(stored, 0, 3));
		assertFalse(new String(stored).contains("quick brown fox"));
		assertEquals(activity.getColor(R.color.text_report_ok), activity.TextViewOut.getCurrentTextColor());
		assertTrue(((RadioButton) activity.findViewById(R.id.rbDecrypt)).isChecked());
		assertEquals(string(R.string.tTitleDec), text(activity, R.id.btnRun));
		assertEquals(encrypted.getPath(), text(activity, R.id.txtFile));
		assertFalse(visible(activity, R.id.txtPasswordCheck));
		assertEquals(2, prefs().getInt("intActionNumber", 0));

		assertTrue(plain.delete());
		assertEquals(string(R.string.tEncTitle), run(activity, encrypted, "secret password", ""));
		assertArrayEquals(CONTENT, Files.readAllBytes(plain.toPath()));
		assertEquals(plain.getPath(), text(activity, R.id.txtFile));
		assertEquals(3, prefs().getInt("intActionNumber", 0));

		File other = file("other.txt", "another file".getBytes());
		assertEquals(string(R.string.tDecTitle), run(activity, other, "secret password", "secret password"));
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

		assertEquals(string(R.string.tAESInitFailedD), run(activity, renamed, "wrong password", ""));
		assertFalse(new File(renamed.getPath() + ".decrypted").exists());
		assertEquals(string(R.string.tAESInitFailedD), toast());

		byte[] damaged = Files.readAllBytes(renamed.toPath());
		damaged[damaged.length - 20] ^= 1;
		File broken = file("broken.aes", damaged);
		assertEquals(string(R.string.tAESInitFailedD), run(activity, broken, "secret password", ""));
		assertFalse(new File(folder.getRoot(), "broken").exists());

		assertEquals(string(R.string.tEncTitle), run(activity, renamed, "secret password", ""));
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(renamed.getPath() + ".decrypted").toPath()));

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
		for (byte[] key : Arrays.asList(utf8, bom, "Schl\u00fcssel \u00e4\u00f6".getBytes("UTF-16"))) {
			File keyFile = file("key" + round, key);
			prefs().edit().putString("txtKeyFile", keyFile.getPath()).commit();
			File plain = file("plain" + round++ + ".txt", CONTENT);
			click(activity, R.id.rbEncrypt);
			assertEquals(string(R.string.tDecTitle), run(activity, plain, "", ""));
			assertTrue(plain.delete());
			assertEquals(string(R.string.tEncTitle), run(activity, new File(plain.getPath() + ".aes"), "", ""));
			assertArrayEquals(CONTENT, Files.readAllBytes(plain.toPath()));
		}
		// Only the first line, without its byte order mark, is the password.
		assertTrue(new File(folder.getRoot(), "plain1.txt").delete());
		click(activity, R.id.rbDecrypt);
		prefs().edit().putString("txtKeyFile", "").commit();
		assertEquals(string(R.string.tEncTitle), run(activity, new File(folder.getRoot(), "plain1.txt.aes"), "first line key", ""));

		prefs().edit().putString("txtKeyFile", file("small", new byte[5]).getPath()).commit();
		assertEquals(string(R.string.message_keyfiletoosmall), toast());
		assertEquals(string(R.string.message_keyfiletoosmall), string(2131427342));
		assertEquals("", activity.keyFilePath);
		prefs().edit().putString("txtKeyFile", file("large", new byte[2051]).getPath()).commit();
		assertEquals(string(2131427341), toast());
		prefs().edit().putString("txtKeyFile", new File(folder.getRoot(), "missing").getPath()).commit();
		assertEquals(string(R.string.tFileUnavailable), toast());
		assertEquals(string(R.string.tPasswordShortFile), run(activity, file("x.aes", CONTENT), "", ""));
	}
}
