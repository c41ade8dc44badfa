/*
 * Pins the status codes of NativeLib's native AES file routine, runs one encrypt and decrypt round
 * trip, checks that refused calls leave no output behind, and probes ZeroFile.
 */
package com.raldadex.Crypt4AllLite;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class NativeLibTest extends AppTest {
	@Test
	public void nativeLibraryRefusesWhatItCannotDo() throws Exception {
		start();
		NativeLib nativeLib = new NativeLib();
		String plain = file("p.txt", CONTENT).getPath();
		String encrypted = plain + ".aes";
		String back = folder.getRoot() + "/back";
		// An unknown mode or a null token gives 2, a missing input or output folder gives 3, and
		// an empty input gives 7.
		assertEquals(2, nativeLib.AESFile("ZIP", "token", "secret", plain, encrypted, ""));
		assertEquals(2, nativeLib.AESFile("ENC", null, "secret", plain, encrypted, ""));
		assertEquals(3, nativeLib.AESFile("ENC", "token", "secret", plain + ".gone", encrypted, ""));
		assertEquals(3, nativeLib.AESFile("ENC", "token", "secret", plain, folder.getRoot() + "/no/such", ""));
		assertEquals(7, nativeLib.AESFile("ENC", "token", "secret", file("empty", new byte[0]).getPath(), encrypted, ""));
		assertFalse(new File(encrypted).exists());

		assertEquals(0, nativeLib.AESFile("ENC", "token", "secret", plain, encrypted, ""));
		// A different token, or the output cut to its first 40 bytes, fails with 3 and writes
		// nothing.
		assertEquals(3, nativeLib.AESFile("DEC", "other token", "secret", encrypted, back, ""));
		byte[] whole = Files.readAllBytes(new File(encrypted).toPath());
		assertEquals(3, nativeLib.AESFile("DEC", "token", "secret", file("cut.aes", Arrays.copyOf(whole, 40)).getPath(), back, ""));
		assertFalse(new File(back).exists());
		// With "*" as the last argument, a successful decryption also leaves no encrypted file.
		assertEquals(0, nativeLib.AESFile("DEC", "token", "secret", encrypted, back, "*"));
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(back).toPath()));
		assertFalse(new File(encrypted).exists());

		CommonClass.PACKAGE_NAME = "com.example.other";
		// The static package name now differs for the rest of this method, and encryption refuses
		// with 1.
		assertEquals(1, nativeLib.AESFile("ENC", "token", "secret", plain, encrypted, ""));
		assertFalse(new File(encrypted).exists());
		assertEquals(0, nativeLib.ZeroFile(plain + ".gone"));
		assertNotEquals(0, nativeLib.ZeroFile("/sys/devices/system/cpu/online"));
	}
}
