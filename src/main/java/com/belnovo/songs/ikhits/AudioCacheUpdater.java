package com.belnovo.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovo.songs.ikhits.CacheItem.ItemState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the cache file it was started for, when that file is no longer the
 * current one: SET_DOWNLOADED puts KEY at PATH, pinned and DOWNLOADED, into the cache of
 * AUDIO_CACHE_FILENAME and writes it back. Reports SAVED, ERROR or CANCELLED with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	//--------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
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
		if(!"com.belnovo.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.belnovo.songs.ikhits.extra.KEY");
		String result = "CANCELLED";
		if(!cancelled) {
			try {
				// The registered cache of that file, else the file itself, else an empty cache.
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if(cache == null) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					try {
						cache.load(this, filename);
					}
					catch(FileNotFoundException e) {
						// no file yet
					}
				}
				cache.setItemPath(key, intent.getStringExtra("com.belnovo.songs.ikhits.extra.PATH"));
				cache.setItemPinned(key, true);
				cache.setItemState(key, ItemState.DOWNLOADED);
				cache.save(this, filename);
				result = "SAVED";
			}
			catch(IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.belnovo.songs.ikhits.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
