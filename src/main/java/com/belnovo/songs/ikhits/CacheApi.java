package com.belnovo.songs.ikhits;

import com.belnovo.songs.ikhits.CacheItem.ItemState;

/**
 * The item calls that AudioCacheService and AudioCacheMap share. Items are found by their key,
 * the URI they are downloaded from.
 */
public interface CacheApi {

	interface Listener {
		void onItemStateChanged(String key, ItemState state);
	}

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getItemPath(String key);

	String getItemName(String key);

	void setItemSize(String key, int size);

	void setItemWithState(String key, int size, ItemState state);

	void setItemState(String key, ItemState state);

	void setItemPinned(String key, boolean pinned);

}
