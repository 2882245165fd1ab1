package com.belnovo.songs.ikhits;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be used.
 */
public final class StorageUtils {

	private StorageUtils() {
	}

	//--------------------------------------------------------------------------------

	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
