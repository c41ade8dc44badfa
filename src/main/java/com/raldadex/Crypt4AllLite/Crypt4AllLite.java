/*
 * Drives the single screen of a file encrypt/decrypt tool. The user picks or receives a file and
 * enters a password, or relies on a key file named in the settings; the run button then hands
 * mode, password and paths to NativeLib.AESFile on a background task, whose result code showReport
 * turns into messages and a switch of mode. Preferences are read in onCreate and kept current by
 * prefListener, which also checks the output folders and the key file. The mode lives in the
 * static CommonClass.isEncryption, which the radio buttons, the picker result, incoming intents
 * and showReport switch together with the run button label and the confirm field. refreshView
 * inflates the layout and looks up the widget fields, so it must run before any code that touches
 * them.
 */
package com.raldadex.Crypt4AllLite;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen state lives in instance fields and process-wide flags in CommonClass statics; the inner
 * EncryptFileAsync writes back into this instance's fields, and showReport reads them on the UI
 * thread.
 */
public class Crypt4AllLite extends Activity {

	private static final char letterA = 'a';
	private static final char letterB = 'b';
	private static final char letterC = 'c';
	private static final char letterD = 'd';
	private static final char letterE = 'e';
	private static final char letterF = 'f';
	private static final char letterG = 'g';
	private static final char letterH = 'h';
	private static final char letterI = 'i';
	private static final char letterJ = 'j';
	private static final char letterK = 'k';
	private static final char letterL = 'l';
	private static final char letterM = 'm';
	private static final char letterN = 'n';
	private static final char digitZero = '0';
	private static final char digitOne = '1';
	private static final char digitTwo = '2';
	private static final char digitThree = '3';
	private static final char digitFour = '4';
	private static final char digitFive = '5';
	private static final char digitSix = '6';
	private static final char digitSeven = '7';
	private static final char digitEight = '8';
	private static final char digitNine = '9';
	private static final char letterO = 'o';
	private static final char letterP = 'p';
	private static final char letterQ = 'q';
	private static final char letterR = 'r';
	private static final char letterS = 's';
	private static final char atSign = '@';
	private static final char exclamationMark = '!';
	private static final char asterisk = '*';
	private static final char hashSign = '#';
	private static final char dollarSign = '$';
	private static final char percentSign = '%';
	private static final char ampersand = '&';
	private static final char percentSignAlt = '%';
	private static final char questionMark = '?';
	private static final char tilde = '~';
	private static final char period = '.';
	private static final char comma = ',';
	private static final char hyphen = '-';
	private static final char underscore = '_';
	private static final char pipe = '|';
	private static final char equalsSign = '=';
	private static final char slash = '/';
	private static final char plusSign = '+';
	private static final char letterT = 't';
	private static final char letterU = 'u';
	private static final char letterV = 'v';
	private static final char letterW = 'w';
	private static final char letterX = 'x';
	private static final char letterY = 'y';
	private static final char letterZ = 'z';

	// Application global class variables
	ProgressDialog progressDialog;
	private ImageButton btnDeleteFilePath;
	private Button btnBrowseForFileDirectory;
	/**
	 * Looked up again from the current layout by several listeners before they change its label,
	 * so the label follows the mode the listener just set.
	 */
	Button btnRun;
	TextView TextViewOut;
	TextView TextViewOutExtra;
	private RadioButton rbDecrypt;
	private RadioButton rbEncrypt;

	/**
	 * The run button reads its input path from this field's view at click time; extInFileString is
	 * updated only on picks, intents and restore, so the two can differ.
	 */
	EditText txtFilePath;
	EditText txtPassword;
	EditText txtPasswordCheck;

	/**
	 * Static and assigned in onCreate; prefListener, showReport and the key file clearing on exit
	 * all read this field, so none of them may run before onCreate has assigned it.
	 */
	public static SharedPreferences settings;

	// Keeps the activity in sync with changes made on the settings screen
	SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		// Each key updates one cached field or static; onCreate also calls this method directly
		// for the folder keys, so the same checks run at start as after a change on the settings
		// screen.
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			try {
				// The clear-text input type carries no password variation, so the typed characters
				// are not masked; the other path sets the password variation on both fields.
				if (key.equals("cbClearText")) {
					clearTextPassword = settings.getBoolean("cbClearText", false);
					if (clearTextPassword) {
						txtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						txtPasswordCheck.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						return;
					}
					txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					txtPasswordCheck.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					return;
				}
				if (key.equals("cbDelOriginal")) {
					deleteOriginal = settings.getBoolean("cbDelOriginal", false);
					return;
				}
				if (key.equals("cbPointToOriginalFile")) {
					pointToOriginalFile = settings.getBoolean("cbPointToOriginalFile", false);
					return;
				}
				if (key.equals("cbBackButtonExits")) {
					backButtonExits = settings.getBoolean("cbBackButtonExits", false);
					return;
				}
				if (key.equals("cbFullscreen")) {
					// Only the static is updated; refreshView applies the fullscreen flag the next
					// time it builds the layout.
					CommonClass.fullscreenApp = settings.getBoolean("cbFullscreen", false);
					return;
				}
				if (key.equals("txtEncDir")) {
					// A directory that does not exist, is not a folder or is not writable is reset
					// to "". Outputs then go next to the input file. A valid one always ends with
					// "/". With the same-directory option on, the decrypt directory follows the
					// checked encrypt directory, "" included.
					if (sameDirectory) {
						// Cleared first so that the early returns below for a bad encrypt folder
						// leave the decrypt folder "" as well.
						decryptDirectory = "";
					}
					encryptDirectory = settings.getString("txtEncDir", "").trim();
					if (encryptDirectory.trim().length() > 0) {
						// Example: "/sdcard/out" becomes "/sdcard/out/", so the run button can
						// append a file name directly to build the output path.
						if (!encryptDirectory.endsWith("/")) {
							encryptDirectory = encryptDirectory + "/";
						}
						File directory = new File(encryptDirectory);
						if (!directory.exists() || !directory.isDirectory()) {
							encryptDirectory = "";
							CommonClass.showToastMessage(getApplicationContext(), getString(R.string.tDirectoryUnavailable));
							return;
						}
						if (!directory.canWrite()) {
							encryptDirectory = "";
							CommonClass.showToastMessage(getApplicationContext(), getString(R.string.tFileOutPutDirectoryNoWrite));
							return;
						}
					}
					if (sameDirectory) {
						decryptDirectory = encryptDirectory;
					}
				} else if (key.equals("txtDecDir")) {
					// With the same-directory option on, the decrypt directory stays the encrypt
					// directory.
					if (sameDirectory) {
						decryptDirectory = encryptDirectory;
						return;
					}
					decryptDirectory = settings.getString("txtDecDir", "").trim();
					if (decryptDirectory.trim().length() > 0) {
						if (!decryptDirectory.endsWith("/")) {
							decryptDirectory = decryptDirectory + "/";
						}
						File directory = new File(decryptDirectory);
						if (!directory.exists() || !directory.isDirectory()) {
							decryptDirectory = "";
							CommonClass.showToastMessage(getApplicationContext(), getString(R.string.tDirectoryUnavailable));
							return;
						}
						if (!directory.canWrite()) {
							decryptDirectory = "";
							CommonClass.showToastMessage(getApplicationContext(), getString(R.string.tFileOutPutDirectoryNoWrite));
							return;
						}
					}
				} else if (key.equals("cbSameDir")) {
					sameDirectory = settings.getBoolean("cbSameDir", false);
					// The txtDecDir branch sets the decrypt directory for either state: the encrypt
					// directory ("" included) with the option on, txtDecDir with it off.
					onSharedPreferenceChanged(sharedPreferences, "txtDecDir");
				} else {
					if (key.equals("cbPersistentKeyFile")) {
						persistentKeyFile = settings.getBoolean("cbPersistentKeyFile", false);
						return;
					}
					if (key.equals("txtKeyFile")) {
						// Example: a 4-byte file gives message_keyfiletoosmall, a 3000-byte file
						// message_keyfiletoolarge and a missing path tFileUnavailable; in all
						// three keyFilePath becomes "". A regular file of 6 to 2050 bytes is kept
						// as entered, and an empty setting leaves keyFilePath "".
						keyFilePath = settings.getString("txtKeyFile", "").trim();
						if (keyFilePath.trim().length() > 0) {
							File keyFile = new File(keyFilePath);
							if (!keyFile.exists() || !keyFile.isFile() || keyFile.length() < 6L || keyFile.length() > 2050L) {
								keyFilePath = "";
								String keyFileMessage = "";
								if (keyFile.exists() && keyFile.isFile()) {
									if (keyFile.length() < 6L) {
										keyFileMessage = getString(R.string.message_keyfiletoosmall);
									} else if (keyFile.length() > 2050L) {
										keyFileMessage = getString(R.string.message_keyfiletoolarge);
									}
								} else {
									keyFileMessage = getString(R.string.tFileUnavailable);
								}
								if (keyFileMessage.trim().length() > 0) {
									CommonClass.showToastMessage(getApplicationContext(), keyFileMessage);
								}
								return;
							}
						}
					} else if (key.equals("listLang") && settings.getString("listLang", "").trim().length() > 0) {
						// Only a flag is set here; onResume sees it and restarts the activity so
						// that refreshView applies the new language to a fresh layout.
						CommonClass.languageChanged = true;
					}
				}
			} catch (Exception ex) {
				// Logs the method name of the throwing frame and the message; a failure leaves the
				// remaining fields of this call as they were.
				CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
			}
		}
	};

	/**
	 * Both are reset at the start of each run click and set by the output checks; a task starts
	 * only with fileExists false and outputWritable true.
	 */
	Boolean fileExists = false;
	Boolean outputWritable = true;
	/**
	 * Cached preference values; the defaults here match the getBoolean defaults used in onCreate,
	 * which overwrites them before the layout is built.
	 */
	Boolean clearTextPassword = false;
	Boolean deleteOriginal = false;
	Boolean pointToOriginalFile = false;
	Boolean backButtonExits = true;
	Boolean sameDirectory = false;
	Boolean persistentKeyFile = false;

	/**
	 * Set by the run checks or by showReport, shown, then reset to "" so a later click starts
	 * empty; after the run checks an empty value means a task was started.
	 */
	String outputMessage = "";
	/**
	 * Holds the size and time estimate built by printOutFileSize; the run button shows it again on
	 * each click and showReport clears it after a switch of mode.
	 */
	String outputMessageExtra = "";

	/**
	 * Reference to the last task started by the run button.
	 */
	AsyncTask myAsyncTask;
	/**
	 * Output path of the running task, written by doInBackground and read by showReport to point
	 * the file field at the new file; showReport clears it after switching modes.
	 */
	String myAsyncTaskFile;

	/**
	 * Path taken from the picker, an incoming intent or saved state; onSaveInstanceState stores it
	 * under "fS" and onCreate reads it back from there.
	 */
	String extInFileString = "";
	private Intent extIntent;
	/**
	 * Last selected path; the browse button opens the picker in the folder that holds it.
	 */
	String filePathInternalBrowser = "";

	/**
	 * Each is "" (write next to the input file) or an existing writable folder ending in "/", as
	 * prefListener enforces.
	 */
	String decryptDirectory = "";
	String encryptDirectory = "";
	String keyFilePath = "";
	/**
	 * Count of successful runs, loaded from "intActionNumber" in onCreate and written back there
	 * by showReport after each success.
	 */
	private int numberOfActions = 1;

	// Native library doing the file encryption
	NativeLib nativeLib;

	// Static token passed to the native library together with the password
	String TokenFile = "TOKEN_FILE_PLACEHOLDER";

	private String junkString = Character.toString(letterG)+Character.toString(letterH)+Character.toString(letterI)+Character.toString(letterJ)
            +Character.toString(letterK)+Character.toString(letterL)+Character.toString(letterM)+Character.toString(letterN)
			+Character.toString(letterO)+Character.toString(letterP)+Character.toString(letterQ)+Character.toString(letterR)
            +Character.toString(letterS)+Character.toString(letterT)+Character.toString(letterU)+Character.toString(letterV)
			+Character.toString(letterW)+Character.toString(letterX)+Character.toString(letterY)+Character.toString(letterZ)
            +Character.toString(period)+Character.toString(comma)+Character.toString(hyphen)+Character.toString(underscore)
			+Character.toString(pipe)+Character.toString(equalsSign)+Character.toString(slash)+Character.toString(plusSign)
            +Character.toString(asterisk)+Character.toString(hashSign)+Character.toString(dollarSign)+Character.toString(percentSign)
			+Character.toString(ampersand)+Character.toString(percentSignAlt)+Character.toString(questionMark)+Character.toString(tilde);

    /**
     * Builds the size and estimated run time text for a file or folder, labelled by the current
     * mode, and shows it in TextViewOutExtra. Kilobyte and megabyte thresholds come from
     * CommonClass.KiloByte and CommonClass.MegaByte.
     */
    final void printOutFileSize(String inString) {
		File fileCur = new File(inString);
		String encryptMessage = "";
		// Read once so that every label below matches the mode at the moment of the call.
		boolean isEnc = CommonClass.isEncryption;

		try {
            // The run button label is set before the existence check, so it follows the mode even
            // when the path does not exist and the method returns early.
            if (isEnc) {
				btnRun.setText(getString(R.string.tTitleEnc));
			} else {
				btnRun.setText(getString(R.string.tTitleDec));
			}

			double fileBytes;
			double mbValue;
			outputMessageExtra = "";
			if (fileCur.exists() && !fileCur.isDirectory()) {
				fileBytes = fileCur.length();
				// Example: a 512-byte file prints "512.0B" because fileBytes is a double, followed
				// by the under-one-second estimate; a zero-byte file prints only tFileSizeZero.
				if (fileBytes <= CommonClass.MegaByte) {
					if (fileBytes == 0.0d) {
						encryptMessage = outputMessageExtra + getString(R.string.tFileSizeZero);
					} else {
						if (fileBytes >= CommonClass.KiloByte && fileBytes <= CommonClass.MegaByte) {
							outputMessageExtra += getString(R.string.tFileSize) + ": " + String.format("%.2f", fileBytes / CommonClass.KiloByte) + "kB\n";
						} else if (fileBytes < CommonClass.KiloByte) {
							outputMessageExtra += getString(R.string.tFileSize) + ": " + String.valueOf(fileBytes) + "B\n";
						}

						// Files up to one MB take less than a second
						if (isEnc) {
							encryptMessage = outputMessageExtra + getString(R.string.tRunTimeEnc) + ": <1sec";
						} else {
							encryptMessage = outputMessageExtra + getString(R.string.tRunTimeDec) + ": <1sec";
						}
					}
				} else {
					// Example: a file of 200 MB gives 0.7 × 200 = 140 seconds, shown as "2min
					// 20sec"; a file of 50 MB gives 35 seconds, shown as "35sec".
					mbValue = fileBytes / CommonClass.MegaByte;
					// Estimated run time: 0.7 seconds per MB
                    int secondsConversionRound = (int) Math.round(0.7d * mbValue);
					// The division is done on ints and floors before rounding, so 140 / 60 gives
					// 2, and the remainder 140 % 60 gives the 20 seconds.
					int minutes = Math.round(secondsConversionRound / 60);
					int seconds = secondsConversionRound % 60;
					String mbString = String.format("%.2f", mbValue);
					outputMessageExtra += getString(R.string.tFileSize) + ": " + mbString + "MB\n";

					if (minutes > 0) {
						if (isEnc) {
							encryptMessage = outputMessageExtra + getString(R.string.tRunTimeEnc) + ": " + String.valueOf(minutes) + "min " + String.valueOf(seconds) + "sec";
						} else {
							encryptMessage = outputMessageExtra + getString(R.string.tRunTimeDec) + ": " + String.valueOf(minutes) + "min " + String.valueOf(seconds) + "sec";
						}
					} else if (isEnc) {
						encryptMessage = outputMessageExtra + getString(R.string.tRunTimeEnc) + ": " + String.valueOf(seconds) + "sec";
					} else {
						encryptMessage = outputMessageExtra + getString(R.string.tRunTimeDec) + ": " + String.valueOf(seconds) + "sec";
					}
				}
			} else if (fileCur.exists()) {
				// Directory: sum up the sizes of the files it directly contains
				fileBytes = 0.0d;
				int fileCount = 0;
				// Only entries for which isFile is true count; subfolders add nothing to either
				// the size or the count. Example: two empty files give fileBytes 0 and fileCount
				// 2, so the text is tFolderAllFilesZero.
				for (int i = 0; i < fileCur.listFiles().length; i++) {
					if (fileCur.listFiles()[i].isFile()) {
						fileBytes += fileCur.listFiles()[i].length();
						fileCount++;
					}
				}

                if (fileBytes > CommonClass.MegaByte) {
					mbValue = fileBytes / CommonClass.MegaByte;
                    int secondsConversion = (int) Math.round(0.7d * mbValue);
					int minutes = Math.round(secondsConversion / 60);
					int seconds = secondsConversion % 60;

					String mbString = String.format("%.2f", mbValue);
					// The number of files goes in parentheses after the size, for example "3.50MB
					// (4)".
					outputMessageExtra += getString(R.string.tFileSize) + ": " + mbString + "MB (" + String.valueOf(fileCount) + ")\n";

					if (minutes > 0) {
						if (isEnc) {
							encryptMessage = outputMessageExtra + getString(R.string.tRunTimeEnc) + ": " + String.valueOf(minutes) + "min " + String.valueOf(seconds) + "sec";
						} else {
							encryptMessage = outputMessageExtra + getString(R.string.tRunTimeDec) + ": " + String.valueOf(minutes) + "min " + String.valueOf(seconds) + "sec";
						}
					} else if (isEnc) {
						encryptMessage = outputMessageExtra + getString(R.string.tRunTimeEnc) + ": " + String.valueOf(seconds) + "sec";
					} else {
						encryptMessage = outputMessageExtra + getString(R.string.tRunTimeDec) + ": " + String.valueOf(seconds) + "sec";
					}
				} else if (fileBytes == 0.0d && fileCount > 0) {
					encryptMessage = outputMessageExtra + getString(R.string.tFolderAllFilesZero);
				} else if (fileBytes == 0.0d && fileCount == 0) {
					encryptMessage = outputMessageExtra + getString(R.string.tFolderEmpty);
				} else {
					if (fileBytes >= CommonClass.KiloByte && fileBytes <= CommonClass.MegaByte) {
						outputMessageExtra = outputMessageExtra + getString(R.string.tFileSize) + ": " + String.format("%.2f", fileBytes / CommonClass.KiloByte) + "kB (" + String.valueOf(fileCount) + ")\n";
					} else if (fileBytes < CommonClass.KiloByte) {
						outputMessageExtra = outputMessageExtra + getString(R.string.tFileSize) + ": " + String.valueOf(fileBytes) + "B (" + String.valueOf(fileCount) + ")\n";
					}

					if (isEnc) {
						encryptMessage = outputMessageExtra + getString(R.string.tRunTimeEnc) + ": <1sec";
					} else {
						encryptMessage = outputMessageExtra + getString(R.string.tRunTimeDec) + ": <1sec";
					}
				}
			} else {
				// Nothing to show for a path that doesn't exist
				return;
			}

			// The full text, estimate included, replaces outputMessageExtra so the run button can
			// show it again; TextViewOut is cleared because its earlier result belongs to another
			// file or mode.
			outputMessageExtra = encryptMessage;
			TextViewOut = (TextView) findViewById(R.id.TextViewOut);
			TextViewOut.setText("");
			TextViewOutExtra = (TextView) findViewById(R.id.TextViewOutExtra);
			TextViewOutExtra.setText("");
			TextViewOutExtra.setText(outputMessageExtra);
			TextViewOutExtra.setGravity(Gravity.LEFT);
			TextViewOutExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }
	}

	/**
	 * Turns a task result code into messages and, on success, into a switch of mode; onPostExecute
	 * calls it on the UI thread once the native call has returned.
	 */
	final void showReport(Integer resultsCode) {
        Boolean isEncryption = CommonClass.isEncryption;

        try {
			// Informing user
            TextViewOut.setTextColor(getResources().getColor(R.color.text_report));
            TextViewOut.setTypeface(null, Typeface.BOLD);
            // 0 is success; any other value is an error code from AESFile, or -1 when
            // doInBackground threw before or during the call.
            if (resultsCode == 0) {
				// Count the successful action
				numberOfActions = numberOfActions + 1;
				// commit writes synchronously, so the updated count is stored before the method
				// goes on.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("intActionNumber", numberOfActions);
				editor.commit();

                TextViewOutExtra.setText("");
                TextViewOut.setTextColor(getResources().getColor(R.color.text_report_ok));

                if (isEncryption) {
                    outputMessage = getString(R.string.tDecTitle);
                } else {
                    outputMessage = getString(R.string.tEncTitle);
                }

				// Switch to the opposite mode and point to the file just written
				if (!pointToOriginalFile) {
					// After an encryption the success text is tDecTitle and after a decryption
					// tEncTitle. With pointToOriginalFile on, mode, path and myAsyncTaskFile are
					// left as they were. Example: after encrypting /sdcard/a.txt the field shows
					// /sdcard/a.txt.aes in decrypt mode, so the next run reverses the step.
					if (isEncryption) {
						rbDecrypt.setChecked(true);
						txtPasswordCheck.setEnabled(false);
						txtPasswordCheck.setVisibility(View.INVISIBLE);
						CommonClass.isEncryption = false;
						btnRun.setText(getString(R.string.tTitleDec));
					} else {
						rbEncrypt.setChecked(true);
						txtPasswordCheck.setEnabled(true);
						txtPasswordCheck.setVisibility(View.VISIBLE);
						CommonClass.isEncryption = true;
						btnRun.setText(getString(R.string.tTitleEnc));
					}

					// Force UI to update E/D path info to selected (E/D) file
					filePathInternalBrowser = myAsyncTaskFile;
					// filePathInternalBrowser follows the new path too, so the browse button then
					// opens the output's folder.
					txtFilePath.setText(myAsyncTaskFile);
					txtFilePath.setSelection(txtFilePath.getText().length());

					// Reset variables for new use
					myAsyncTaskFile = "";
					outputMessageExtra = "";
				}
            } else {
                // Map the error code returned by the native library to a message
				if (resultsCode == 1) {
					outputMessage = getString(R.string.tAESInitWrongY);
				} else if (resultsCode == 2) {
					outputMessage = getString(R.string.tAESInitWrongNULL);
				} else if (resultsCode == 3) {
                    if (isEncryption) {
                        outputMessage = getString(R.string.tAESInitFailedE);
                    } else {
                        outputMessage = getString(R.string.tAESInitFailedD);
                    }
				} else if (resultsCode == 4) {
					outputMessage = getString(R.string.tMemAllocFailed);
				} else if (resultsCode == 6) {
					outputMessage = getString(R.string.tMemCallocFailed);
				} else if (resultsCode == 7) {
					outputMessage = getString(R.string.tFileSizeZero);
				} else if (resultsCode == 8) {
					outputMessage = getString(R.string.tNonStandardAES);
				} else if (resultsCode == 9) {
					outputMessage = getString(R.string.tNonDeletable);
				} else if (isEncryption) {
					outputMessage = getString(R.string.tUnknownErrorE) + "(" + Integer.toString(resultsCode) + ")";
				} else {
					outputMessage = getString(R.string.tUnknownErrorD) + "(" + Integer.toString(resultsCode) + ")";
				}
            }

			// Success and error text both go to a toast and to TextViewOut.
			CommonClass.showToastMessage(getApplicationContext(), outputMessage);

            TextViewOut.setText(outputMessage);
			outputMessage = "";
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }
    }

	// <!-- Listeners ---------------------------------------------------------------------------------------------
	public void addListenerOnBrowseButton() {
		// Attaches the picker launch; the chosen path comes back in onActivityResult under
		// REQUEST_PICK_FILE as the "fP" extra, the same key used here for the start folder.
		final Crypt4AllLite activity = this;

		try {
			btnBrowseForFileDirectory = (Button) findViewById(R.id.Button0r);
			btnBrowseForFileDirectory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(arg0.getContext(),FileDirectoryPickerActivity.class);

					// Default start folder is the external storage root
					String startPath =  Environment.getExternalStorageDirectory().getAbsolutePath();

					// Start in the folder of the last selected item if it still exists
					if (activity.filePathInternalBrowser.trim().length() > 0) {
						File selectedFile = new File(activity.filePathInternalBrowser);
						if (selectedFile.exists()){
							// Cutting at the last occurrence of the name keeps the parent path
							// with its slash: /sdcard/docs/a.txt gives /sdcard/docs/. A selected
							// folder likewise starts the picker in its parent.
							startPath = selectedFile.getAbsolutePath().substring(0, selectedFile.getAbsolutePath().lastIndexOf(selectedFile.getName()));
					    }
					}

					// Call the FilePicker
					intent.putExtra("fP", startPath);
					activity.startActivityForResult(intent, CommonClass.REQUEST_PICK_FILE);
				}
			});
        }catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }
	}

    /**
     * Handles clicks on the decrypt radio button; nothing changes unless the click left it
     * checked. Decrypt mode hides the confirm field, since getPassword compares the two fields
     * only when encrypting.
     */
    public void addListenerOnDecryptRB() {
		final Crypt4AllLite activity = this;
		final RadioButton button;

        try {
			button = (RadioButton) findViewById(R.id.rbDecrypt);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					activity.btnRun = (Button) activity.findViewById(R.id.btnRun);

					if (button.isChecked()) {
						CommonClass.isEncryption = false;
						activity.btnRun.setText(activity.getString(R.string.tTitleDec));
						activity.TextViewOut = (TextView) activity.findViewById(R.id.TextViewOut);
						activity.TextViewOut.setText("");
						activity.txtPasswordCheck.setEnabled(false);
						activity.txtPasswordCheck.setVisibility(View.INVISIBLE);

						String edittxtFilePath = activity.txtFilePath.getText().toString().trim();

						// Recomputes the size text so the estimate reads tRunTimeDec; for a path
						// that does not exist printOutFileSize returns early and TextViewOutExtra
						// keeps its old text.
						activity.printOutFileSize(edittxtFilePath);
					}
				}
			});
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }
	}
	
	/**
	 * Clears the chosen path and the state derived from it; a field that is empty or holds only
	 * spaces is left as it is.
	 */
	public void addListenerOnDeleteButton() {
		final Crypt4AllLite activity = this;

        try {
			btnDeleteFilePath = (ImageButton) findViewById(R.id.ibDelFile);
			btnDeleteFilePath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editFilePath = (EditText) activity.findViewById(R.id.txtFile);
					String filePath = editFilePath.getText().toString().trim();
				    int filePathLength = filePath.length();
				    if (filePathLength != 0) {
						editFilePath.setText("");
					    activity.extInFileString = "";
					    activity.filePathInternalBrowser = "";
					    activity.outputMessageExtra = "";
					    activity.TextViewOut = (TextView) activity.findViewById(R.id.TextViewOut);
					    activity.TextViewOut.setText("");
						activity.TextViewOutExtra = (TextView) activity.findViewById(R.id.TextViewOutExtra);
						activity.TextViewOutExtra.setText("");
						CommonClass.lastSelectedItemPosition = 0;
					}
				}
			});
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }
	}
	
	/**
	 * Mirror of the decrypt handler: sets encryption mode, shows and enables the confirm field
	 * that getPassword requires to match, and redraws the size text with the encryption label.
	 */
	public void addListenerOnEncryptRB() {
		final Crypt4AllLite activity = this;
		final RadioButton button;

        try {
			button = (RadioButton) findViewById(R.id.rbEncrypt);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					activity.btnRun = (Button) activity.findViewById(R.id.btnRun);

					if (button.isChecked()) {
						CommonClass.isEncryption = true;
						activity.btnRun.setText(activity.getString(R.string.tTitleEnc));
						activity.TextViewOut = (TextView) activity.findViewById(R.id.TextViewOut);
						activity.TextViewOut.setText("");
						activity.txtPasswordCheck.setEnabled(true);
						activity.txtPasswordCheck.setVisibility(View.VISIBLE);

						// Show the size of the selected file for the new mode
						String edittxtFilePath = activity.txtFilePath.getText().toString().trim();

						activity.printOutFileSize(edittxtFilePath);
					}
				}
			});
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }
	}

    /**
     * Wires the run button: it validates input and output, starts one EncryptFileAsync when all
     * checks pass, and otherwise shows the first reason the run cannot start.
     */
    public void addListenerOnRunButton() {
		final Crypt4AllLite activity = this;

        try {
			// Created here, before any task; the EncryptFileAsync constructor configures this
			// dialog, so it must exist first. Each refreshView creates a new one.
			progressDialog = new ProgressDialog(this);
			btnRun = (Button) findViewById(R.id.btnRun);
			btnRun.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String EncryptionMode = "";
                    Boolean isEncryption = CommonClass.isEncryption;

					// The mode string is fixed from the static flag at click time and travels to
					// the task as its first parameter.
					if (isEncryption) {EncryptionMode = "ENC";} else {EncryptionMode = "DEC";}
					EditText txtFilePath = (EditText) activity.findViewById(R.id.txtFile);
					// getPassword returns "" when neither the fields nor the key file give a
					// usable password; an empty result sends the click to the diagnostics below
					// instead of a run.
					String edPassword = getPassword();
					String edittxtFilePath = txtFilePath.getText().toString().trim();
					activity.outputMessage = "";
					activity.fileExists = false;
					activity.outputWritable = true;
					activity.TextViewOut = (TextView) activity.findViewById(R.id.TextViewOut);
					activity.TextViewOut.setText(activity.outputMessage);
					activity.TextViewOut.setTextColor(activity.getResources().getColor(R.color.text_report));
					activity.TextViewOut.setTypeface(null, Typeface.BOLD);
					activity.TextViewOutExtra = (TextView) activity.findViewById(R.id.TextViewOutExtra);
					// The size text from printOutFileSize is shown again here, since showReport
					// clears TextViewOutExtra after a success.
					activity.TextViewOutExtra.setText(activity.outputMessageExtra);

					File inPutFile = new File(edittxtFilePath);
					// Input checks
                    if (edPassword.length() > 0 && edittxtFilePath.length() > 0 && inPutFile.exists() && !inPutFile.isDirectory()) {
						// A zero-byte input stops here with tFileSizeZero and does not reach the
						// native library.
						if (inPutFile.length() != 0) {
							String outputFilePath = "";
							// Example: /sdcard/a.txt with no encrypt folder gives
							// /sdcard/a.txt.aes; with /sdcard/out/ set it gives
							// /sdcard/out/a.txt.aes.
							if (EncryptionMode == "ENC") {
								// E
								if (activity.encryptDirectory.trim().length() > 0)	{
									outputFilePath = activity.encryptDirectory+inPutFile.getName()+".aes";
								} else {
									outputFilePath = edittxtFilePath+".aes";
								}
							} else if (EncryptionMode == "DEC") {
								// D
								if (edittxtFilePath.contains(".aes")) {
									// The .aes test looks anywhere in the full path and replace
									// removes every occurrence: /sdcard/b.pdf.aes decrypts to
									// /sdcard/b.pdf, or to /sdcard/out/b.pdf with that decrypt
									// folder. A path without .aes gets .decrypted appended
									// instead.
									if (activity.decryptDirectory.trim().length() > 0) {
										outputFilePath = activity.decryptDirectory+inPutFile.getName().replace(".aes","");
									} else {
										outputFilePath = edittxtFilePath.replace(".aes","");
									}
								} else {
									if (activity.decryptDirectory.trim().length() > 0) {
										outputFilePath = activity.decryptDirectory+inPutFile.getName()+".decrypted";
									} else {
										outputFilePath = edittxtFilePath+".decrypted";
									}
								}
							}

							// Do some file checks before processing...
							// 1) output file must not exist, 2) output directory must be writable
							if (outputFilePath.trim().length() > 0) {
								// An existing output stops the run with tFileOutPutExists; the
								// check against the parent folder follows, so when both fail the
								// folder message replaces this one.
								File outputFile = new File(outputFilePath);
								if (outputFile.exists()) {
									activity.fileExists = true;
									activity.outputMessage = getString(R.string.tFileOutPutExists);
								}
								File outputDirectory = outputFile.getParentFile();
								if (!outputDirectory.canWrite()) {
									activity.outputWritable = false;
									activity.outputMessage = getString(R.string.tFileOutPutDirectoryNoWrite)+":\n"+outputDirectory.getAbsolutePath();
								}
							}

							if (activity.fileExists != true && activity.outputWritable == true) {
								// The fifth parameter is "*" with the delete-original setting on
								// and "" otherwise; AESFile receives it as its last argument.
								if (activity.deleteOriginal) {
									activity.myAsyncTask = new EncryptFileAsync(activity).execute(EncryptionMode, edPassword, edittxtFilePath, outputFilePath, "*");
	                            } else {
	                                activity.myAsyncTask = new EncryptFileAsync(activity).execute(EncryptionMode, edPassword, edittxtFilePath, outputFilePath, "");
	                            }
							}
						} else {
							activity.outputMessage = getString(R.string.tFileSizeZero);
						}
					} else if (edittxtFilePath.length()  == 0) {
						// Reached when the first test failed; the branches report the first reason
						// in order: no path, a missing file, then the password for a regular file,
						// and otherwise the path is a folder.
						activity.outputMessage = getString(R.string.tFileEmpty);
					} else if (!inPutFile.exists()) {
						activity.outputMessage = getString(R.string.tFileUnavailable);
					} else if (!inPutFile.isDirectory()) {
						if (edPassword.length() == 0) {
							// Check if key file is still available
							inPutFile = new File(activity.keyFilePath);

							// Without a key file the typed fields explain why getPassword returned
							// "". Example: a 3-character entry gives tPasswordShortFile; a long
							// enough entry that differs from the confirm field gives
							// tPasswordMismatch.
							if (!inPutFile.isFile()) {
								// No key file: explain what is wrong with the entered password
								String enteredPassword = ((EditText) activity.findViewById(R.id.txtPassword)).getText().toString().trim();
								String enteredPasswordCheck = ((EditText) activity.findViewById(R.id.txtPasswordCheck)).getText().toString().trim();
								if (enteredPassword.length() >= CommonClass.MIN_PASSWORD_LENGTH) {
									if (enteredPassword.length() > CommonClass.MAX_PASSWORD_LENGTH) {
										activity.outputMessage = getString(R.string.tKeyFileTooLong);
									} else if (enteredPassword.compareTo(enteredPasswordCheck) != 0) {
										activity.outputMessage = getString(R.string.tPasswordMismatch);
									} else if (enteredPassword.length() == 0) {
										activity.outputMessage = getString(R.string.tPasswordShort);
									}
								} else {
									activity.outputMessage = getString(R.string.tPasswordShortFile);
								}
							} else {
								// Read keyfile size
								Long keyFileLength = inPutFile.length();

								//  Check if it contains data. If not show indicator
								if (keyFileLength != 0) {
									// Key file must be 6 to 2050 bytes long
									if (keyFileLength < 6) {
                                        activity.outputMessage = getString(R.string.tPasswordShortFile);
									} else if (keyFileLength > 2050 || (edPassword.length() != 0)) {
                                        activity.outputMessage = getString(R.string.tKeyFileTooLong);
									} else {
										// Sizes from 6 to 2050 bytes land here. Example: a
										// 1500-byte UTF-8 key file passes this check, but
										// getPassword reads UTF-8 files only below 1024 bytes, so
										// it returned "" and the message is tPasswordShort.
										activity.outputMessage = getString(R.string.tPasswordShort);
									}
								} else {
                                    activity.outputMessage = getString(R.string.tPasswordShort);
								}
							}
						}
					} else {
						activity.outputMessage = getString(R.string.tFileDirectory);
					}
				
					// if something needs to be done
					if (activity.outputMessage.trim().length() > 0) {
						// Shown in the view and as a toast, then reset so the next click starts
						// with an empty message.
						activity.TextViewOut.setText(activity.outputMessage);
						activity.TextViewOutExtra.setText(activity.outputMessageExtra);
						CommonClass.showToastMessage(getApplicationContext(), activity.outputMessage);
						activity.outputMessage = "";
					}
				}
			});
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }
	}

	/**
	 * Returns the typed password when it is usable and otherwise the content of the key file, or
	 * "" when neither qualifies. The typed field wins whenever it holds 1 to MAX_PASSWORD_LENGTH
	 * characters; the key file is read only when the field is empty or longer than that.
	 */
	public String getPassword() {
        String password = "";

        try {
			Boolean isEncryption = CommonClass.isEncryption;
			EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
			EditText txtPasswordCheck = (EditText) findViewById(R.id.txtPasswordCheck);
			File keyFile = new File(keyFilePath);
			String edPassword = txtPassword.getText().toString().trim();
            String edPasswordCheck = txtPasswordCheck.getText().toString().trim();

            if (edPassword.length() > 0 && edPassword.length() <= CommonClass.MAX_PASSWORD_LENGTH) {
				// Read value from Password field; when encrypting both entries must match and have at least 6 characters
                if (isEncryption && edPassword.compareTo(edPasswordCheck) == 0 && edPassword.length() >= CommonClass.MIN_PASSWORD_LENGTH || !isEncryption) {
                    password = edPassword;
                }
            } else if (keyFile.isFile() && keyFile.length() >= 6 && keyFile.length() <= 2050) {
				// Use Keyfile Value
                Long keyFileLength = keyFile.length();

				if (keyFileLength <= 2050) {
					String charset;
					int offset;
					FileInputStream fistream = new FileInputStream(keyFile.getAbsoluteFile());
					PushbackInputStream pstream = new PushbackInputStream(fistream);
					// Up to four bytes are read to detect a byte order mark; read holds how many
					// arrived, which is 4 for any key file that passed the 6-byte minimum.
					byte[] bom = new byte[4];
					int read = pstream.read(bom);
					pstream.close();

					// Detect the encoding from the byte order mark
					switch(read) {
						// Cases fall through when their pattern does not match: four bytes failing
						// the four-byte test are tried as a three-byte mark, then as a two-byte
						// mark, and end as UTF-8 with offset 0. The two four-byte patterns are
						// themselves handled as UTF-8 with offset 0.
						case 4:
							if (((byte) 0xFF == bom[0] && (byte) 0xFE == bom[1] && (byte) 0x00 == bom[2] && (byte) 0x00 == bom[3])
									|| ((byte) 0x00 == bom[0] && (byte) 0x00 == bom[1] && (byte) 0xFE == bom[2] && (byte) 0xFF == bom[3])) {
								charset = "UTF-8";
								offset = 0;
								break;
							}
						case 3:
							if ((byte) 0xEF == bom[0] && (byte) 0xBB == bom[1] && (byte) 0xBF == bom[2]) {
								charset = "UTF-8";
								// Read as UTF-8, the three mark bytes become one leading
								// character, which offset 1 strips from the first line.
								offset = 1;
								break;
							}
						case 2:
							if (((byte) 0xFF == bom[0] && (byte) 0xFE == bom[1]) || ((byte) 0xFE == bom[0] && (byte) 0xFF == bom[1])) {
								// Offset stays 0 for UTF-16; the mark stays in the bytes handed to
								// new String, whose UTF-16 decoder uses it to pick the byte order.
								charset = "UTF-16";
								offset = 0;
								break;
							}
							charset = "UTF-8";
							offset = 0;
							break;
						default:
							charset = "UTF-8";
							offset = 0;
							break;
					}

					// Limits differ by encoding: UTF-8 files must be under 1024 bytes and UTF-16
					// files under 2050; a larger file leaves password "". Example: a 1500-byte
					// UTF-8 file yields "".
					if ((charset.equals("UTF-8") && keyFileLength < 1024) || (charset.equals("UTF-16") && keyFileLength < 2050)) {
						if (charset.equals("UTF-8")) {
							StringBuilder text = new StringBuilder();

							try {
								BufferedReader br = new BufferedReader(new FileReader(keyFile));
								String line;
								// Only the first line is used; a file with the password on line
								// one and notes below gives just line one, without its line break.
								if ((line = br.readLine()) != null) {
									text.append(line);
								}
								br.close();
							} catch (IOException e) {
								CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(),  e.getMessage());
							}

							if (offset != 0) {
								password = text.toString().substring(offset);
							} else {
								password = text.toString();
							}
						} else {
							fistream = new FileInputStream(keyFile.getAbsoluteFile());
							pstream = new PushbackInputStream(fistream);
							// The whole file fits one buffer, since keyFileLength is at most 2050
							// bytes on this path.
							byte[] buffer = new byte[keyFileLength.intValue()];
							pstream.read(buffer);
							pstream.close();
							password = new String(buffer, charset);
						}
					}
				}
        	}
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }

		if (password.length() > CommonClass.MAX_PASSWORD_LENGTH) {
			password = ""; // Passwords longer than 1024 characters are rejected
		}

		return password;
	}

	/**
	 * Looks up the "_data" column of the first row the resolver returns for a content Uri, which
	 * holds a file system path; onCreate uses it for shared media/external content. Any failure,
	 * such as a null cursor or an empty result, is logged and "" is returned.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	public String getRealPathFromURI(Uri contentUri) {
        String res = "";
        Cursor cursor;

        try {
            final String dataColumn = "_data";
            String[] proj = {dataColumn };

            // Below API 11 the activity-managed query is used; from API 11 on, the content
            // resolver is queried directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Call deprecated function for versions lower than Android 3.x.x (API 11)
                cursor = managedQuery(contentUri, proj, null, null, null);
            } else {
                // Android 3.x.x or higher
                cursor = getContentResolver().query(contentUri, proj, null, null, null);
            }

            int columnIndex = cursor.getColumnIndexOrThrow(dataColumn);
            cursor.moveToFirst();
            res = cursor.getString(columnIndex);
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }

        return res;
    }

	/**
	 * Applies a path returned by the file picker: a name ending in ".aes" selects decrypt mode,
	 * anything else encrypt mode, and the size text is redrawn for that mode. Other request codes,
	 * cancelled picks and results without "fP" change nothing.
	 */
	@Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			if ((resultCode == RESULT_OK) && (requestCode == CommonClass.REQUEST_PICK_FILE)){
				if(data.hasExtra("fP")){
					File savedFile = new File(data.getStringExtra("fP"));
					extInFileString = savedFile.getAbsolutePath();

					// Refresh / apply
					if (savedFile.getName().endsWith(".aes")) {
						rbDecrypt.setChecked(true);
						txtPasswordCheck.setEnabled(false);
						txtPasswordCheck.setVisibility(View.INVISIBLE);
						CommonClass.isEncryption = false;
						btnRun.setText(getString(R.string.tTitleDec));
					} else {
						rbEncrypt.setChecked(true);
						txtPasswordCheck.setEnabled(true);
						txtPasswordCheck.setVisibility(View.VISIBLE);
						CommonClass.isEncryption = true;
						btnRun.setText(getString(R.string.tTitleEnc));
					}

					txtFilePath.setText(extInFileString);
					txtFilePath.setSelection(txtFilePath.getText().length());
					filePathInternalBrowser = extInFileString;
					printOutFileSize(extInFileString);
				}
	        }
		} catch (Exception ex) {
	        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
	    }
	}

    /**
     * Finishes the activity when it was opened by another app or when the back-button setting says
     * to exit, clearing the stored key file path unless key file persistence is on; otherwise it
     * only moves the task to the background.
     */
    @Override
	public void onBackPressed() {

        if (CommonClass.cameFromOtherActivity == true) {
    		CommonClass.cameFromOtherActivity = false;

    		// On back press, delete keyfile information!
			// Leave key file information intact if persistence is enabled
    		if (!persistentKeyFile) {
				// commit also notifies prefListener, whose txtKeyFile branch then sets keyFilePath
				// to "".
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("txtKeyFile", "");
				editor.commit();
    		}

	        this.finish();
	        return;
        } else if (backButtonExits) {
            CommonClass.cameFromOtherActivity = false;

            // On back press, delete keyfile information!
            // Leave key file information intact if persistence is enabled
            if (!persistentKeyFile) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("txtKeyFile", "");
                editor.commit();
            }

            this.finish();
            return;
        } else {
            // With backButtonExits off and no external caller, the task goes to the background and
            // the activity keeps its state.
            moveTaskToBack(true);
		}
    }

	/**
	 * Sets up the screen in a fixed order: permissions, preferences and folder checks, then
	 * refreshView, then restored state or the incoming intent, and last the size text. Everything
	 * after refreshView uses the widget fields it assigns.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            // Initialize the Mobile Ads SDK with the App ID
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

            // Dangerous permissions for Marshmallow+ needs prompting!
            List<String> requiredDangerousPermissionGroupRequest = new ArrayList<>();
            // Only the external storage write permission is checked; the request is made only when
            // it is missing, and its answer is not awaited here.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Device does not have permission yet to read and write external storage (SDCard)
                requiredDangerousPermissionGroupRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (requiredDangerousPermissionGroupRequest.size() > 0) {
                // Ask for permissions
                ActivityCompat.requestPermissions(this, requiredDangerousPermissionGroupRequest.toArray(new String[requiredDangerousPermissionGroupRequest.size()]), 0);
            }

			// Cleared so a new instance has no task output for showReport to point at.
			myAsyncTask = null;
			myAsyncTaskFile = "";

	        CommonClass.PACKAGE_NAME = getApplicationContext().getPackageName();

	        // Init the native library used for encryption
	        nativeLib = new NativeLib();

	        extIntent = getIntent();
	        String comingAction = extIntent.getAction();

			// Listen for settings changes
			settings = PreferenceManager.getDefaultSharedPreferences(this);
            // settings is assigned just above; every prefListener branch reads the static field
            // rather than its parameter, so the direct calls below depend on this order.
            settings.registerOnSharedPreferenceChangeListener(prefListener);

			// Read settings
			clearTextPassword = settings.getBoolean("cbClearText", false);
			deleteOriginal = settings.getBoolean("cbDelOriginal", false);
			pointToOriginalFile = settings.getBoolean("cbPointToOriginalFile", false);
            backButtonExits = settings.getBoolean("cbBackButtonExits", true);
			sameDirectory = settings.getBoolean("cbSameDir", false);
			persistentKeyFile = settings.getBoolean("cbPersistentKeyFile", false);

            // The folders are checked as a change on the settings screen is. The cbSameDir
            // branch sets the decrypt directory through the txtDecDir branch.
            prefListener.onSharedPreferenceChanged(settings, "txtEncDir");
            prefListener.onSharedPreferenceChanged(settings, "cbSameDir");
            // Read without the size and existence checks of the txtKeyFile branch; getPassword
            // repeats its own checks on each run.
            keyFilePath = settings.getString("txtKeyFile", "");

            numberOfActions = settings.getInt("intActionNumber", 1);
            CommonClass.fullscreenApp = settings.getBoolean("cbFullscreen", false);

	        // Refresh UI
	        refreshView();

			// refreshView ran just above, so the views used from here on exist.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Hide the title text by removing the title options flag
				final ActionBar ab = getActionBar();
				ab.setDisplayShowTitleEnabled(false);
			}

	        // Restore saved state for last FilePath / maintain FilePath state between screen rotations...
			if (savedInstanceState != null) {
	        	// filePath
	        	extInFileString = savedInstanceState.getString("fS");
	        	// Restored from the key written in onSaveInstanceState. The mode stays whatever
	        	// CommonClass.isEncryption held, and printOutFileSize at the end sets the run
	        	// button label to match it.
	        	filePathInternalBrowser = extInFileString;
	        } else {
	        	// No saved state, FilePath is empty and the mode is encryption, as the layout shows...
	        	extInFileString = "";
	        	CommonClass.isEncryption = true;
	        }

	        // Figure out what to do based on the intent type
	        if(Intent.ACTION_SEND.equals(comingAction)) {
				// Marks the activity as opened by another app; onBackPressed then finishes it
				// instead of moving it to the background.
				CommonClass.cameFromOtherActivity = true;
				
				// Handle a file shared from another app
				extInFileString = getIntent().getExtras().get(Intent.EXTRA_STREAM).toString();

				// Clear file:// or content://" from resultant file to obtain full path
				if (extInFileString.contains("file://")) {
					extInFileString = extInFileString.substring(7, extInFileString.length());
					if (extInFileString.contains("%")) {
						// Decode twice
						extInFileString = Uri.decode(Uri.decode(extInFileString));
					}
				} else if (extInFileString.contains("content://")) {
	                extInFileString = extInFileString.substring(10, extInFileString.length());
	                String uriString = "";

                    // Check if it's a media/external path, in that case query the real path
                    if (extInFileString.indexOf("media/external") == 0 && extInFileString.contains("media/external")) {
                        // Only streams starting with media/external are resolved through a query,
                        // and the query uses the Uri from the intent, not the stripped string; a
                        // failed lookup leaves uriString "".
                        Uri streamUri = extIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (streamUri != null) {
                            uriString = getRealPathFromURI(streamUri);
                        }
                    } else {
                        // Not a media/external type of content, take the path as we got it from the intent...
                        uriString = extInFileString.substring(extInFileString.indexOf("/"),extInFileString.length());
                    }

                    extInFileString = uriString;
	            } else {
					// Streams with any other scheme select no file.
					extInFileString = "";
				}
				
	        	// Update info
				if (extInFileString.trim().length() > 0) {
					// The mode is chosen by the .aes suffix, as in onActivityResult.
					if (extInFileString.endsWith(".aes")) {
						rbDecrypt.setChecked(true);
						txtPasswordCheck.setEnabled(false);
						txtPasswordCheck.setVisibility(View.INVISIBLE);
						CommonClass.isEncryption = false;
						btnRun.setText(getString(R.string.tTitleDec));
					} else {
						rbEncrypt.setChecked(true);
						txtPasswordCheck.setEnabled(true);
						txtPasswordCheck.setVisibility(View.VISIBLE);
						CommonClass.isEncryption = true;
						btnRun.setText(getString(R.string.tTitleEnc));
					}

					txtFilePath.setText(extInFileString);
					txtFilePath.setSelection(txtFilePath.getText().length());
					filePathInternalBrowser = extInFileString;

					// Go directly to password field
					txtPassword.requestFocus();
				}
	        } else if (extIntent != null && extIntent.getData() != null) {
				// Opened with a data Uri; its path is used as given, and only a path to an
				// existing file or folder is selected.
				CommonClass.cameFromOtherActivity = true;
	        	// Opened with a file ...
				String filePath = extIntent.getData().getPath().trim();

                if (filePath.length() != 0) {
                    File file = new File(filePath);

                    if (file.exists()) {
                        // Determine which action page to use
                        if (filePath.endsWith(".aes")) {
                            rbDecrypt.setChecked(true);
                            txtPasswordCheck.setEnabled(false);
                            txtPasswordCheck.setVisibility(View.INVISIBLE);
                            CommonClass.isEncryption = false;
                            btnRun.setText(getString(R.string.tTitleDec));
                        } else {
                            rbEncrypt.setChecked(true);
                            txtPasswordCheck.setEnabled(true);
                            txtPasswordCheck.setVisibility(View.VISIBLE);
                            CommonClass.isEncryption = true;
							btnRun.setText(getString(R.string.tTitleEnc));
						}

                        extInFileString = file.getAbsolutePath();
                        filePathInternalBrowser = extInFileString;
                        // The field gets the Uri path as given, while extInFileString holds the
                        // absolute form used for saved state and the size text.
                        txtFilePath.setText(filePath);
                        txtFilePath.setSelection(txtFilePath.getText().length());

                        // Go directly to password field
                        txtPassword.requestFocus();
                    }
                }
		    }
	        
	        // Finally print out file size if we got data back out
	        printOutFileSize(extInFileString);

			// Set up the adView Banner Ad
			View adView = this.getWindow().getDecorView();
			CommonClass.putAds(adView, R.id.adView1);
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }
    }

    /**
     * Chooses the compat menu below API 11 and the action bar menu otherwise; the super call's
     * result decides whether the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	try {
            // Inflate the menu; this adds items to the action bar if it is present.
			MenuInflater inflater = getMenuInflater();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				inflater.inflate(R.menu.main_compat, menu);
			} else {
				inflater.inflate(R.menu.main,menu);
			}
		} catch (Exception ex) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
		}

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregistered here to match the registration in onCreate; the static cameFromOtherActivity
     * flag is cleared so a later instance does not start with it set.
     */
    @Override
    public void onDestroy() {
		CommonClass.cameFromOtherActivity = false;
		settings.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

	/**
	 * Share sends the file named in the path field through a chooser; that branch does not return,
	 * so the method ends with false. Exit finishes the activity after clearing the static flags
	 * and, unless key file persistence is on, the stored key file path.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            if (item.getItemId() == R.id.menu_share) {
            	// Get the filename that was selected to resend
            	EditText txtFilePath = (EditText) findViewById(R.id.txtFile);

            	// Get the filename
    			String filePathShare = txtFilePath.getText().toString().trim();
    			File fileShare = new File(filePathShare);
	            if (fileShare.exists() && !fileShare.isDirectory()) {
	    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("*/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileShare));
					startActivity(Intent.createChooser(shareIntent, getString(R.string.tShare)));
	            } else {
			        // It is a dir or an non-existant file ...
	            	if (fileShare.isDirectory()) {
				        // It is a dir
	            		CommonClass.showToastMessage(getApplicationContext(), getString(R.string.tFileDirectory));
	            	} else {
	            		// Non-existant
	            		CommonClass.showToastMessage(getApplicationContext(), getString(R.string.tFileUnavailable));
	            	}
	            }
            }

            if (item.getItemId() == R.id.menu_features) {
            	// Start the Features Activity
  	          	Intent i = new Intent(this, Features.class);
  	          	startActivity(i);
              	return true;
            }

            if (item.getItemId() == R.id.menu_about) {
            	// Start the About Activity
  	          	Intent i = new Intent(this, About.class);
  	          	startActivity(i);
              	return true;
            }

            if (item.getItemId() == R.id.menu_settings) {
            	// Start the Settings Activity
  	          	Intent i = new Intent(this, Settings.class);
  	          	startActivity(i);
              	return true;
            }
			
			if (item.getItemId() == R.id.menu_exit) {
				CommonClass.languageChanged = false;
				CommonClass.cameFromOtherActivity = false;

				// On exit, delete keyfile information!
				// Leave key file information intact if persistence is enabled
				if (!persistentKeyFile) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("txtKeyFile", "");
                    editor.commit();
				}

				this.finish();
				return true;
            }
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }

		return false;
    }

    /**
     * onPostExecute checks isShowing before dismissing, so a dialog closed here is not dismissed a
     * second time when the task ends.
     */
    @Override
    protected void onPause() {
    	super.onPause();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * File path state is restored in onCreate from "fS"; this only runs the default view
     * restoration.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * A pending language change restarts the activity with the same intent, so onCreate and
     * refreshView run again; a file shared or opened through that intent is applied again.
     */
    @Override
    public void onResume() {
    	super.onResume();

        if (CommonClass.languageChanged)
        {
        	CommonClass.languageChanged = false;

       		this.finish();
       		startActivity(getIntent());
        }
    }

   /**
    * Only extInFileString is saved; the typed passwords and the mode are not.
    */
   @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current file path
        try {
            super.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putString("fS", extInFileString);
       } catch (Exception ex) {
    	   // Log any error
		   CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
       }
    }

    /**
     * Rebuilds the whole screen: language, layout by screen size, listeners, widget fields and
     * input types. setContentView replaces every view, so the listeners are attached again on each
     * call; they read the widget fields at click time, after this method has assigned them.
     */
    public void refreshView() {

        try {
            // Handle language settings
            CommonClass.HandleLanguage(this, 2);

            // Extra-large screens get the landscape layout; every other size gets the default one.
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Layout depending on screen size
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				setContentView(R.layout.main_crypt4all_landscape);
			} else {
				setContentView(R.layout.main_crypt4all);
			}

            addListenerOnEncryptRB();
            addListenerOnDecryptRB();
            addListenerOnBrowseButton();
            addListenerOnDeleteButton();
            addListenerOnRunButton();

            btnBrowseForFileDirectory = (Button) findViewById(R.id.Button0r);
			txtFilePath = (EditText) findViewById(R.id.txtFile);
			txtPassword = (EditText) findViewById(R.id.txtPassword);
			txtPasswordCheck = (EditText) findViewById(R.id.txtPasswordCheck);
			TextViewOut = (TextView) findViewById(R.id.TextViewOut);

			rbDecrypt = (RadioButton) findViewById(R.id.rbDecrypt);
			rbEncrypt = (RadioButton) findViewById(R.id.rbEncrypt);

			btnRun = (Button) findViewById(R.id.btnRun);

            // Button set to encrypt when refresh occurs or at start
            btnRun.setText(getString(R.string.tTitleEnc));

            // Same input types as the cbClearText branch of prefListener, applied again because
            // the views are new.
            if (clearTextPassword) {
                txtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                txtPasswordCheck.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else {
                txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                txtPasswordCheck.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }

            // A password input type switches a field to a monospace font; DEFAULT restores the
            // normal font on both fields.
            txtPassword.setTypeface(Typeface.DEFAULT);
            txtPasswordCheck.setTypeface(Typeface.DEFAULT);

			// Only sets the flag; nothing here clears it when the setting is off.
			if (CommonClass.fullscreenApp)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			// Gray hint text on Android versions before 3.0
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				txtFilePath.setHintTextColor(Color.GRAY);
				txtPassword.setHintTextColor(Color.GRAY);
				txtPasswordCheck.setHintTextColor(Color.GRAY);
			}

        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(),  ex.getMessage());
        }
    }
    
    // -------------------------------------------------------------------------------------------------- Listeners -->
    
    // <!-- Processes ---------------------------------------------------------------------------------------------
    private class EncryptFileAsync extends AsyncTask<String, Integer, Integer> {

		// reference to the "container" activity
		final Crypt4AllLite activity;

		// constructor
		public EncryptFileAsync(Crypt4AllLite activity) {
			// Configures the activity's shared dialog as a spinner that neither a back press nor a
			// touch outside can cancel; the dialog must already exist, which
			// addListenerOnRunButton ensures.
			super();
			this.activity = activity;
			activity.progressDialog.setCancelable(false);
			activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			activity.progressDialog.setCanceledOnTouchOutside(false);

			activity.progressDialog.setMessage(activity.getString(R.string.tPleaseWait));

			activity.progressDialog.setProgress(0);
			activity.progressDialog.setMax(100);
		}

		/**
		 * Runs on a worker thread with parameters mode, password, input path, output path and
		 * delete flag, in that order. It returns AESFile's code, or -1 if anything threw, which
		 * showReport shows with the generic error message.
		 */
		protected Integer doInBackground(String... strings) {
			int exitCode = -1;

			try {
				final String progressTitle;

				if (strings[0] == "ENC")
				{
					progressTitle = activity.getString(R.string.tProgEnc);
				}
				else {
					progressTitle = activity.getString(R.string.tProgDec);
				}

				// The dialog belongs to the UI thread, so its text is changed there.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.progressDialog.setMessage(progressTitle);
					}
				});
				// Stored before the call so showReport can point the file field at this output
				// once the task ends.
				activity.myAsyncTaskFile = strings[3];

				// Do the encryption
				exitCode = activity.nativeLib.AESFile(strings[0], activity.TokenFile, strings[1], strings[2], activity.myAsyncTaskFile, strings[4]);

            } catch (Exception e) {
				CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(),  e.getMessage());
			}

			return exitCode;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		/**
		 * Runs on the UI thread before doInBackground, so the dialog is up while the native call
		 * works.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer i)
		{
			super.onPostExecute(i);

			// The isShowing check covers a dialog already dismissed by onPause; the report is
			// shown either way.
			if (activity.progressDialog.isShowing()) { activity.progressDialog.dismiss(); }
            activity.showReport(i);
        }

    }
    // --------------------------------------------------------------------------------------------------- Processes -->

}
