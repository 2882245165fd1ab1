package com.belnovo.songs.ikhits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.belnovo.songs.ikhits.CacheItem.ItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: the items downloaded or to be downloaded, by key, in the order they were last
 * used. Past its capacity the least recently used item that is not pinned is dropped and its file
 * deleted. A cache is read from and written to a file in the app's private files.
 */
public class AudioCacheMap implements CacheApi {

	public interface FileDeleteCallback {
		void onDeleteResult(String key, String path, boolean succeeded);
	}

	/**
	 * Stands for no cache at all; AudioCacheService replaces it when it starts.
	 */
	static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

	Listener listener;
	FileDeleteCallback deleteCallback;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int capacity, FileDeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	//--------------------------------------------------------------------------------
	//
	// Public Methods
	//
	//--------------------------------------------------------------------------------

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	//--------------------------------------------------------------------------------

	@Override
	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	//--------------------------------------------------------------------------------

	@Override
	public boolean isCached(String key) {
		return getItem(key).pinned;
	}

	//--------------------------------------------------------------------------------

	@Override
	public String getItemPath(String key) {
		return getItem(key).path;
	}

	//--------------------------------------------------------------------------------

	@Override
	public String getItemName(String key) {
		return new File(getItemPath(key)).getName();
	}

	//--------------------------------------------------------------------------------

	@Override
	public synchronized void setItemSize(String key, int size) {
		item(key).size = size;
	}

	//--------------------------------------------------------------------------------

	@Override
	public void setItemWithState(String key, int size, ItemState state) {
		setItemSize(key, size);
		setItemState(key, state);
	}

	//--------------------------------------------------------------------------------

	@Override
	public void setItemState(String key, ItemState state) {
		synchronized(this) {
			CacheItem item = item(key);
			if(item.state == state) {
				return;
			}
			item.state = state;
		}
		if(listener != null) {
			listener.onItemStateChanged(key, state);
		}
	}

	//--------------------------------------------------------------------------------

	@Override
	public synchronized void setItemPinned(String key, boolean pinned) {
		item(key).pinned = pinned;
	}

	//--------------------------------------------------------------------------------

	public synchronized void setItemPath(String key, String path) {
		item(key).path = path;
	}

	//--------------------------------------------------------------------------------

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.belnovo.songs.ikhits/files/audio").getPath();
	}

	//--------------------------------------------------------------------------------

	public String createItemPath(String key) {
		// The encoded key is a file name of its own, so different keys never share a file.
		return new File(getDirectory(), Uri.encode(key)).getPath();
	}

	//--------------------------------------------------------------------------------

	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized(other) {
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				items.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		trim(null);
	}

	//--------------------------------------------------------------------------------

	/**
	 * Reads the items of the app's private file into this cache, oldest used first.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 * @throws IOException when it cannot be read or is not a cache file
	 */
	public void load(Context context, String filename) throws IOException {
		InputStream in = context.openFileInput(filename);
		byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
		try {
			new DataInputStream(in).readFully(data);
		}
		finally {
			in.close();
		}
		try {
			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			for(int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.path = json.getString("path");
				item.size = json.getInt("size");
				item.state = ItemState.valueOf(json.getString("state"));
				item.pinned = json.getBoolean("pinned");
				synchronized(this) {
					items.put(json.getString("key"), item);
					trim(null);
				}
			}
		}
		catch(JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	//--------------------------------------------------------------------------------

	/**
	 * Writes the items to the app's private file, oldest used first.
	 */
	public void save(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized(this) {
				for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("size", item.size)
						.put("state", item.state.name()).put("pinned", item.pinned));
				}
			}
		}
		catch(JSONException e) {
			throw new IOException(e);
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
	}

	//--------------------------------------------------------------------------------
	//
	// Helper Methods
	//
	//--------------------------------------------------------------------------------

	private CacheItem item(String key) {
		// A setter on an unknown key creates the item.
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim(key);
		}
		return item;
	}

	//--------------------------------------------------------------------------------

	private void trim(String keep) {
		// Iteration runs from the least recently used item on.
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while(items.size() > capacity && iterator.hasNext()) {
			Map.Entry<String, CacheItem> entry = iterator.next();
			CacheItem item = entry.getValue();
			if(!item.pinned && !entry.getKey().equals(keep)) {
				iterator.remove();
				File file = new File(item.path);
				if(item.path.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					if(deleteCallback != null) {
						deleteCallback.onDeleteResult(entry.getKey(), item.path, deleted);
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------------

	private static CacheItem copy(CacheItem from) {
		CacheItem item = new CacheItem();
		item.path = from.path;
		item.size = from.size;
		item.state = from.state;
		item.pinned = from.pinned;
		return item;
	}

}
