package com.belnovo.songs.ikhits;

/**
 * One entry of an AudioCacheMap: where its file lies, how large it is, its download state and
 * whether it is pinned, that is held in the cache with its file on disk.
 */
public class CacheItem {

	public enum ItemState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String path = "";
	int size;
	ItemState state = ItemState.READY;
	boolean pinned;

	//--------------------------------------------------------------------------------

	public static CacheItem empty() {
		// A fresh item each time, so a caller that changes it changes no cache.
		return new CacheItem();
	}

}
