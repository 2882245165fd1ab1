/*
 * Reads one cache file per request on the IntentService worker thread into a fresh AudioCacheMap
 * of the default size. The map is handed to AudioCacheService only once the whole file has been
 * read. The outcome becomes the last word of a local broadcast action, and a request handled after
 * onDestroy has set the flag skips the read and reports CANCELLED.
 */
package com.belnovo.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name, and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	//--------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	//--------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
		String result = "CANCELLED";
		if(!cancelled) {
			// No delete callback is given, so items trimmed away while loading lose their files
			// without being reported.
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try {
				cache.load(this, filename);
				AudioCacheService.registerCache(filename, cache);
				result = "LOADED";
			}
			catch(FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is told apart from
				// a broken one.
				result = "FILE_NOT_FOUND";
			}
			catch(IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FILENAME", filename);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.belnovo.songs.ikhits.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
