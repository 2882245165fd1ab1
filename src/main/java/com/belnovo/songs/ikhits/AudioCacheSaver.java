/*
 * Saves, on the IntentService worker thread, the cache that AudioCacheService holds under
 * FILENAME. Once the request is not cancelled the result starts as ERROR, so both a name with no
 * registered cache and a failed write report ERROR. The service goes to the foreground in onCreate
 * through startForeground, which AudioCacheUpdater shares. The outcome is the last word of a local
 * broadcast action.
 */
package com.belnovo.songs.ikhits;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to the app's private file of
 * that name, and reports SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	//--------------------------------------------------------------------------------
	//
	// Public Static Methods
	//
	//--------------------------------------------------------------------------------

	static void startForeground(Service service) {
		// A service started with startForegroundService must go to the foreground at once.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	//--------------------------------------------------------------------------------
	//
	// Public Methods
	//
	//--------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Done once per instance, before any request is handled.
		startForeground(this);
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
			result = "ERROR";
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if(cache != null) {
				try {
					cache.save(this, filename);
					result = "SAVED";
				}
				catch(IOException e) {
					// The broadcast gives only ERROR; the cause goes to the log.
					e.printStackTrace();
				}
			}
		}
		Intent broadcast = new Intent("com.belnovo.songs.ikhits.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is carried, not the other extras of the request.
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
