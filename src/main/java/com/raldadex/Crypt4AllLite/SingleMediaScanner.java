package com.raldadex.Crypt4AllLite;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Tells the media scanner about one file, for example one just deleted or wiped. The connection
 * connects, scans that file and disconnects when the scan is done.
 */
public class SingleMediaScanner {
	public SingleMediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
