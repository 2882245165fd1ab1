/*
 * Keeps the active map of cached audio files and drives the background services that download,
 * load, save and update it, following their progress through in-process local broadcasts and
 * re-announcing results as its own AudioCache broadcasts. Work arrives as start actions (save,
 * load, download, delete) or as calls from bound clients, and each request starts FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater with extras that the four receivers
 * registered in onCreate later read back. Shared state ties these together: currentCache and
 * currentFilename name the active map, pendingDownloads and activeDownloadCount decide when the
 * foreground download notification is dropped, and lastChangeTime against lastSaveTime decides
 * whether a save is due. A static registry maps cache file names to maps so a map can be looked up
 * by the name passed to the saver. onDestroy unregisters the receivers and then saves any unsaved
 * changes before detaching the map.
 */
package com.belnovo.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.belnovo.songs.ikhits.CacheItem.ItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the LocalBinder from onBind, and the CacheApi getters
 * and setters below forward to currentCache, falling back to empty values when there is none.
 */
public class AudioCacheService extends Service implements CacheApi {

	public AudioCacheService() {
	}

	//--------------------------------------------------------------------------------
	//
	// Private Static Properties
	//
	//--------------------------------------------------------------------------------

	static private Map<String, AudioCacheMap> caches;

	//--------------------------------------------------------------------------------
	//
	// Public Static Methods
	//
	//--------------------------------------------------------------------------------

	static int getDefaultCacheSize() {
		// Capacity handed to every AudioCacheMap this service creates: in the field initializer,
		// in onCreate and in switchCache.
		return 1024;
	}

	//--------------------------------------------------------------------------------

	public static void registerCache(String filename, AudioCacheMap cache) {
		// A null or empty name is ignored, so such a map is never registered and getCache never
		// finds one.
		if(filename == null || filename.length() == 0) {
			return;
		}
		// The map is created lazily on the first registration. A ConcurrentHashMap takes neither
		// null keys nor null values, which is why a null cache is handled as a removal below.
		if(caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if(caches != null) {
			if(cache != null) {
				caches.put(filename, cache);
			}
			else {
				// Passing null unregisters the name. The loader receiver does this for a cache
				// file that has been merged into the current one.
				caches.remove(filename);
			}
		}
	}

	//--------------------------------------------------------------------------------

	public static AudioCacheMap getCache(String filename) {
		// Returns null for a null or empty name, for any name before the first registration, and
		// for a name that was never registered.
		return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
	}

	//--------------------------------------------------------------------------------
	//
	// Public Methods
	//
	//--------------------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this instance, so clients call the public
		// methods directly on the service.
		return new LocalBinder<AudioCacheService>(this);
	}

	//--------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// The local broadcast manager must be set before any receiver is registered or any
		// broadcast is sent, because every helper below uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" has to match the
		// channel id given to the builder in getNotificationBuilder, or the download notification
		// would have no channel there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = "audio_cache";
			String description = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(id, description, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer already creates a map, so this replaces it only when it is null or
		// the shared empty cache.
		if(currentCache == null || currentCache == AudioCacheMap.emptyCache) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		// Attaching statusListener makes every state change in the map stamp lastChangeTime and
		// send a STATUS_CHANGE broadcast.
		currentCache.listener = statusListener;
		// Each receiver is registered at most once, and only through LocalBroadcastManager, so it
		// hears only broadcasts sent in this process. The filters list the actions that the
		// matching onReceive branches handle.
		if(downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belnovo.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belnovo.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.belnovo.songs.ikhits.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.belnovo.songs.ikhits.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.belnovo.songs.ikhits.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belnovo.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.belnovo.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.belnovo.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starting from "" rather than null means no real file name matches savingFilename
				// until a save is actually started.
				savingFilename = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Same for loads: an empty loadingFilename lets the first startLoad call through.
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belnovo.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.belnovo.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.belnovo.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	//--------------------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. START and SET_ITEM do nothing beyond starting the
		// service, and any unknown action falls through to the return.
		String action = intent.getAction();
		if(action.equals("com.belnovo.songs.ikhits.AudioCache.action.START")) {  // no-op
		}
		else if(action.equals("com.belnovo.songs.ikhits.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
			// An empty FILENAME extra falls back to the current cache file. If both are empty,
			// startSaver ignores the call.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always writes, while true
			// writes only when hasUnsavedChanges reports a change after the last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.belnovo.songs.ikhits.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		}
		else if(action.equals("com.belnovo.songs.ikhits.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// startLoad ignores an empty name and a name whose load is still running, so repeated
			// LOAD_CACHE intents start one load.
			startLoad(filename);
		}
		else if(action.equals("com.belnovo.songs.ikhits.AudioCache.action.SET_ITEM")) {  // no-op
		}
		else if(action.equals("com.belnovo.songs.ikhits.AudioCache.action.DOWNLOAD")) {
			String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.belnovo.songs.ikhits.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.belnovo.songs.ikhits.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.belnovo.songs.ikhits.extra.AUTOPLAY_INTENT");
			// The boolean result is dropped here, so a download refused for lack of storage sends
			// no broadcast from this path.
			startDownload(fileUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.belnovo.songs.ikhits.AudioCache.action.DELETE")) {
			String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FROM_URI");
			// A URI that is not cached, or storage that is unavailable, makes deleteItem return
			// false without any broadcast.
			deleteItem(fileUri);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// unless start intents are still pending.
		return Service.START_NOT_STICKY;
	}

	//--------------------------------------------------------------------------------

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

	}

	//--------------------------------------------------------------------------------

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}

	//--------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no broadcast reaches this instance while it is being
		// torn down.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename before saveIfChanged matters: had a save of the current file
			// still been running, startSaver would otherwise treat the final save as a duplicate
			// and skip it.
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while currentCache is still set, because startSaver needs the map and registers
		// it statically, which keeps it reachable by name after this reference is cleared.
		saveIfChanged();
		if(currentCache != null) {
			// The map may outlive the service in the static registry, so its callbacks are
			// detached to stop it calling into this destroyed instance.
			currentCache.listener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	//--------------------------------------------------------------------------------

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	//--------------------------------------------------------------------------------

	public final boolean downloadItem(String fileUri) {
		// Shorthand for a plain download: no overwrite, no autoplay and no autoplay intent.
		return startDownload(fileUri, false, false, null);
	}

	//--------------------------------------------------------------------------------

	public final boolean deleteItem(final String fileUri) {
		// Returns false when there is no map, when the URI is empty, when
		// StorageUtils.isAvailable() reports false, or when the URI is not cached. It returns true
		// for a cached URI even when its path is empty and nothing changes.
		if(currentCache == null || fileUri == null || fileUri.length() == 0) {
			return false;
		}
		if(StorageUtils.isAvailable()) {
			if(currentCache.isCached(fileUri)) {
				final String path = currentCache.getItemPath(fileUri);
				if(path != null && path.length() > 0) {
					// Only an existing file goes through the asynchronous delete. When the file is
					// already gone, the item is unpinned and reset at once, and no DELETED
					// broadcast is sent.
					if(new File(path).exists()) {
						// Deletion runs in a FileDeleteTask. Only on success is the item unpinned,
						// reset to READY and announced, in the cache it was deleted from, which
						// stays even when this service is destroyed before the task ends.
						final AudioCacheMap cache = currentCache;
						new FileDeleteTask(new FileDeleteTask.Callback() {
							@Override
							public void onDeleted(boolean succeeded) {
								if(succeeded) {
									cache.setItemPinned(fileUri, false);
									cache.setItemState(fileUri, ItemState.READY);
									broadcastDeleted(fileUri, path);
								}
								else {
									// A failed delete leaves the item pinned and in its old state
									// and reports an ERROR carrying the path.
									broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					}
					else {
						currentCache.setItemPinned(fileUri, false);
						currentCache.setItemState(fileUri, ItemState.READY);
					}

				}
				return true;
			}
		}
		return false;
	}

	//--------------------------------------------------------------------------------

	public final CacheItem getItem(String fileUri) {
		// After onDestroy currentCache is null, so this and the delegating methods below return
		// CacheItem.empty(), false or "" instead of failing.
		if(currentCache != null) {
			return currentCache.getItem(fileUri);
		}
		return CacheItem.empty();
	}

	//--------------------------------------------------------------------------------

	public final boolean hasItem(String fileUri) {
		if(currentCache != null) {
			return currentCache.hasItem(fileUri);
		}
		return false;
	}

	//--------------------------------------------------------------------------------

	public final boolean isCached(String fileUri) {
		if(currentCache != null) {
			return currentCache.isCached(fileUri);
		}
		return false;
	}

	//--------------------------------------------------------------------------------

	public final String getItemPath(String fileUri) {
		if(currentCache != null) {
			return currentCache.getItemPath(fileUri);
		}
		return "";
	}

	//--------------------------------------------------------------------------------

	public final String getItemName(String fileUri) {
		if(currentCache != null) {
			return currentCache.getItemName(fileUri);
		}
		return "";
	}

	//--------------------------------------------------------------------------------

	public final void setItemSize(String fileUri, int size) {
		if(currentCache != null) {
			currentCache.setItemSize(fileUri, size);
		}
	}

	//--------------------------------------------------------------------------------

	public final void setItemWithState(String fileUri, int size, ItemState state) {
		if(currentCache != null) {
			currentCache.setItemWithState(fileUri, size, state);
		}
	}

	//--------------------------------------------------------------------------------

	public final void setItemState(String fileUri, ItemState state) {
		if(currentCache != null) {
			currentCache.setItemState(fileUri, state);
		}
	}

	//--------------------------------------------------------------------------------

	public final void setItemPinned(String fileUri, boolean pinned) {
		if(currentCache != null) {
			currentCache.setItemPinned(fileUri, pinned);
		}
	}

	//--------------------------------------------------------------------------------

	public final String getCacheDirectory() {
		if(currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	//--------------------------------------------------------------------------------
	//
	// Private Properties
	//
	//--------------------------------------------------------------------------------

	String currentFilename = "";
	/**
	 * Package-private like currentFilename and currentCache, so code in the same package can reach
	 * them directly.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs of downloads counted in activeDownloadCount. It is reset to null whenever it becomes
	 * empty, so every check first tests for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads that keep the service in the foreground. Each end lowers it, and on
	 * reaching zero or less it is clamped to 0, unsaved changes are saved and the foreground
	 * notification is removed.
	 */
	private int activeDownloadCount;
	/**
	 * Set only when the saver confirms a save of savingFilename, to the time that save started, so
	 * changes made while it ran still count. hasUnsavedChanges compares it with lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Time at which the save of savingFilename was started. It is copied into lastSaveTime only
	 * when that save is confirmed.
	 */
	private long savingStartTime;
	/**
	 * Stamped by statusListener on every item state change and by the loader receiver after a load
	 * or merge.
	 */
	private long lastChangeTime;
	/**
	 * Name of the cache file whose save is running, or "" when none is. Saver broadcasts for any
	 * other name are ignored.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file whose load is running, or "" when none is. Loader CANCELLED,
	 * FILE_NOT_FOUND and ERROR broadcasts are acted on only for this name.
	 */
	private String loadingFilename;
	/**
	 * When non-empty, this load is started as soon as the running save ends, whether it was saved,
	 * cancelled or failed. startLoad clears it when it starts that name.
	 */
	private String pendingLoadFilename = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handed to every map created here, and reattached in switchCache and on merge. It turns
	 * deletions reported by the map into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onDeleteResult(String key, String path, boolean succeeded) {
			if(succeeded) {
				broadcastDeleted(key, path);
			}
			else {
				String msg = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, msg);
			}
		}
	};
	/**
	 * Created at construction so the getters work even before onCreate runs.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	/**
	 * Optional second recipient of item state changes, called after the broadcast. Nothing is
	 * forwarded while it is null.
	 */
	private Listener listener;
	/**
	 * Installed as the listener of every map that becomes current, so any state change counts as
	 * an unsaved change.
	 */
	private CacheApi.Listener statusListener = new CacheApi.Listener() {
		@Override
		public void onItemStateChanged(String key, ItemState state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastItemStateChanged(key, state);
			if(listener != null) {
				listener.onItemStateChanged(key, state);
			}
		}
	};

	//--------------------------------------------------------------------------------
	//
	// Private Static Methods
	//
	//--------------------------------------------------------------------------------

	private static void markNotFound(Context context, String filename) {
		// Sets the flag "notfound_" plus the file name in the private preferences file
		// "AudioCacheService". apply() writes asynchronously, and a null or empty name records
		// nothing.
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	//--------------------------------------------------------------------------------
	//
	// Helper Methods
	//
	//--------------------------------------------------------------------------------

	private void saveIfChanged() {
		// Saves under currentFilename, so nothing happens while no cache file is current, because
		// startSaver rejects an empty name.
		if(hasUnsavedChanges()) {
			startSaver(currentFilename, currentCache);
		}
	}

	//--------------------------------------------------------------------------------

	private boolean hasUnsavedChanges() {
		// Example: a change at 100 ms and a save started at 120 ms that is then confirmed give
		// lastSaveTime 120, so this is false. A further change at 130 ms makes it true again.
		return lastChangeTime > lastSaveTime;
	}

	//--------------------------------------------------------------------------------

	final void saveCache(String filename) {
		// Unlike saveIfChanged, this saves whatever the change times say, under the given name.
		startSaver(filename, currentCache);
	}

	//--------------------------------------------------------------------------------

	private void startSaver(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0 && cache != null) {
			// A save of the same name already running blocks a second one. A different name starts
			// alongside it and takes over savingFilename, so the earlier save's outcome broadcast
			// is then ignored.
			if(filename.equals(savingFilename)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under exactly the name sent in the FILENAME extra.
			registerCache(filename, cache);
			intent.putExtra("com.belnovo.songs.ikhits.extra.FILENAME", filename);
			savingFilename = filename;
			// The start time is taken before the saver starts, so changes made during the save
			// stay newer than lastSaveTime once it is confirmed.
			savingStartTime = System.currentTimeMillis();
			// On API 26 and later a service started this way must call startForeground soon after
			// starting. Older versions get a plain startService.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	//--------------------------------------------------------------------------------

	final void switchCache(String filename, boolean merge) {
		// With no map registered for the name, an empty one is created, registered and filled by a
		// load, whose LOADED broadcast later comes back here and finds it. Otherwise the
		// registered map gets this service's callbacks and, when merge is set, the entries of the
		// current map, and it becomes current.
		AudioCacheMap cache = getCache(filename);
		if(cache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			currentCache.listener = statusListener;
			registerCache(filename, currentCache);
			startLoad(filename);
		}
		else {
			cache.deleteCallback = deleteCallback;
			cache.listener = statusListener;
			if(merge && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		// currentFilename changes in both branches, so later downloads are tagged with the new
		// name and its broadcasts count as isMine.
		currentFilename = filename;
	}

	//--------------------------------------------------------------------------------

	public final boolean startDownload(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already pending returns true without starting anything, so repeated requests for
		// one download collapse into one.
		if(isPending(fileUri)) { return true; }
		if(currentCache != null && fileUri != null && fileUri.length() > 0) {
			// Without overwrite, a cached item whose file still exists is only reset to READY and
			// announced as ALREADY_IN_CACHE. It never touches the notification or the counter.
			if(!overwrite && currentCache.isCached(fileUri)) {
				String toPath = currentCache.getItemPath(fileUri);
				if(new File(toPath).exists()) {
					currentCache.setItemState(fileUri, ItemState.READY);
					broadcastAlreadyInCache(fileUri, toPath);
					return true;
				}
			}
			// a cached item whose file is missing is downloaded again
			if(StorageUtils.isAvailable()) {
				// The foreground notification is shown, and the counter raised, only for a download
				// that is started; each one is lowered again when the download ends.
				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				// Only a download that is actually started reaches this point, so the raise here
				// is matched by a lowering when its downloader reports the end.
				startForegroundNotification(notification);
				// Going through the map fires statusListener, so the QUEUED state is broadcast and
				// counts as an unsaved change.
				currentCache.setItemState(fileUri, ItemState.QUEUED);
				File parent = new File(currentCache.getDirectory());
				parent.mkdirs();
				// A fresh path is created and stored before the intent is built, and the
				// downloader is sent the stored value.
				String toPath = currentCache.createItemPath(fileUri);
				currentCache.setItemPath(fileUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.belnovo.songs.ikhits.extra.FROM_URI", fileUri);
				intent.putExtra("com.belnovo.songs.ikhits.extra.TO_PATH", currentCache.getItemPath(fileUri));
				intent.putExtra("com.belnovo.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.belnovo.songs.ikhits.extra.AUTOPLAY", autoplay);
				// Tags the download with the current cache file name, which FileDownloaderReceiver
				// compares with currentFilename to decide isMine.
				intent.putExtra("com.belnovo.songs.ikhits.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.belnovo.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					intent.putExtra("com.belnovo.songs.ikhits.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The caller's overwrite flag only decides whether the cache check above is
				// skipped. The downloader is always sent false.
				intent.putExtra("com.belnovo.songs.ikhits.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.belnovo.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				// Recorded after the start so that isPending blocks a duplicate and the end
				// broadcast lowers the counter.
				addPendingDownload(fileUri);
				return true;
			}
		}
		// Reached when there is no map, the URI is null or empty, or storage is unavailable.
		// Nothing is queued and the counter is unchanged.
		return false;
	}

	//--------------------------------------------------------------------------------

	final void startLoad(String filename) {
		if(filename != null && filename.length() > 0) {
			// A second request for the name being loaded is dropped, and loadingFilename stays set
			// until a loader broadcast for that name clears it.
			if(filename.equals(loadingFilename)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.belnovo.songs.ikhits.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// Starting the deferred name directly clears it, so the save receivers do not start it
			// a second time.
			if(filename.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}

	//--------------------------------------------------------------------------------

	private void startForegroundNotification(Notification notification) {
		// startForeground is called for every download, but it reuses one notification id, so the
		// visible notification is replaced rather than added.
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	//--------------------------------------------------------------------------------

	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			// Built once and reused, so later calls only change the content text and progress.
			// Progress set by a PROGRESS broadcast remains in the builder until another one
			// changes it.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	//--------------------------------------------------------------------------------

	final boolean isPending(String fileUri) {
		// Null-safe for both the set, which is null when empty, and the URI.
		return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
	}

	//--------------------------------------------------------------------------------

	private void addPendingDownload(String fileUri) {
		if(pendingDownloads == null) {
			// ArraySet ignores a URI added twice, so a DOWNLOADING broadcast for an already
			// pending URI leaves the set as it is.
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fileUri);
	}

	//--------------------------------------------------------------------------------

	final void broadcastDownloaded(String fileUri, String toPath) {
		Intent broadcast = new Intent();
		// This and the sibling helpers send local broadcasts with CATEGORY_DEFAULT, matching the
		// category that this service's own filters add.
		broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FROM_URI", fileUri);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	//--------------------------------------------------------------------------------

	private void broadcastAlreadyInCache(String fileUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FROM_URI", fileUri);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	//--------------------------------------------------------------------------------

	final void broadcastDeleted(String fileUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FROM_URI", fileUri);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	//--------------------------------------------------------------------------------

	private void broadcastItemStateChanged(String fileUri, ItemState status) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent by its enum name, so a receiver can turn it back with
		// ItemState.valueOf.
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.STATUS", status.name());
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FILE", fileUri);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	//--------------------------------------------------------------------------------

	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error: the FILE extra is empty and there is no ERROR_MESSAGE extra.
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	//--------------------------------------------------------------------------------

	final void broadcastErrorMessage(String fileUri, String errorMsg) {
		// Unlike broadcastError, this carries both the URI and a readable message.
		Intent broadcast = new Intent();
		broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.ERROR_MESSAGE", errorMsg);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FILE", fileUri);
		localBroadcastManager.sendBroadcast(broadcast);
	}

		//--------------------------------------------------------------------------------

	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	//--------------------------------------------------------------------------------

	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		// Used for both save and load cancellations, which are told apart only by the FILENAME
		// extra.
		broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belnovo.songs.ikhits.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	//--------------------------------------------------------------------------------
	//
	// Receivers
	//
	//--------------------------------------------------------------------------------

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Follows every downloader broadcast. A download tagged with another cache file is still
		 * tracked here when the current map holds its URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
			// A missing tag is never mine, so only the hasItem test below can let such a broadcast
			// through.
			boolean isMine = filename != null && filename.equals(currentFilename);
			if("com.belnovo.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0) {
					// The state is set to DOWNLOADING here even for downloads that were queued by
					// another instance or cache file.
					if(isMine || currentCache.hasItem(fileUri)) {
						String toPath = intent.getStringExtra("com.belnovo.songs.ikhits.extra.TO_PATH");
						currentCache.setItemState(fileUri, ItemState.DOWNLOADING);
						// A download this service did not start is counted once it is tracked, as
						// its end lowers the counter.
						if(!isPending(fileUri)) {
							activeDownloadCount++;
						}
						addPendingDownload(fileUri);
						Intent broadcast = new Intent();
						broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.belnovo.songs.ikhits.extra.FROM_URI", fileUri);
						broadcast.putExtra("com.belnovo.songs.ikhits.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			// A plain if rather than else-if, which is harmless because the action can match only
			// one of the branches.
			if("com.belnovo.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0) {
					if(isMine || currentCache.hasItem(fileUri)) {
						String toPath = intent.getStringExtra("com.belnovo.songs.ikhits.extra.TO_PATH");
						// A finished download is pinned in the map and marked DOWNLOADED before
						// any autoplay fires.
						currentCache.setItemPinned(fileUri, true);
						currentCache.setItemState(fileUri, ItemState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.belnovo.songs.ikhits.extra.AUTOPLAY", false);
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.belnovo.songs.ikhits.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored, and the download is
									// still announced.
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e) {
									// no-op
								}
							}
						}
						// Decided before the URI is removed, since removal makes isPending false.
						// Example: pending {a, b} with count 2: a finishing gives 1, and b
						// finishing gives 0, which saves and then removes the notification.
						boolean decrement = isMine || isPending(fileUri);
						if(pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fileUri, toPath);
						if(decrement) {
							activeDownloadCount--;
							if(activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								// Saving happens before leaving the foreground, while the service
								// is still in the foreground.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even after the branch above when the URI is also in the current map, so
					// both the current map and the tagged cache file record the download.
					if(!isMine) {
						// the download belongs to another cache file, so let the updater record it there
						String toPath = intent.getStringExtra("com.belnovo.songs.ikhits.extra.TO_PATH");
						if(filename != null && filename.length() > 0 && fileUri != null &&
							fileUri.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent("com.belnovo.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) {
								// All downloader extras are copied first, so AUTOPLAY and
								// AUTOPLAY_INTENT reach the updater and come back in its SAVED
								// broadcast, unless the branch above has already sent it.
								updaterIntent.putExtras(intent.getExtras());
							}
							// This is exactly the case in which the branch above ran with isMine
							// false and already handled autoplay.
							if(currentCache.hasItem(fileUri)) {
								updaterIntent.removeExtra("com.belnovo.songs.ikhits.extra.AUTOPLAY");
							}
							updaterIntent.putExtra("com.belnovo.songs.ikhits.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.belnovo.songs.ikhits.extra.KEY", fileUri);
							updaterIntent.putExtra("com.belnovo.songs.ikhits.extra.PATH", toPath);
							// The updater is started as a foreground service, like the saver.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.belnovo.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0) {
					if(isMine || currentCache.hasItem(fileUri)) {
						// Both sizes default to 0 and are cast to int for the progress bar, so
						// values above Integer.MAX_VALUE do not fit.
						long progress = intent.getLongExtra("com.belnovo.songs.ikhits.extra.PROGRESS_BYTES", 0);
						long bytesLength = intent.getLongExtra("com.belnovo.songs.ikhits.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.belnovo.songs.ikhits.extra.TO_PATH");
						String name = "";
						if(path != null) {
							name = path;
							// Takes the last path segment as the shown name. For example,
							// "/sdcard/x/song.mp3" gives "song.mp3", a backslash is used only when
							// there is no slash, and a path with neither is shown whole.
							int idx = name.lastIndexOf('/');
							if(idx < 0) {
								idx = name.lastIndexOf('\\');
							}
							if(idx >= 0) {
								name = name.substring(idx + 1);
							}
						}
						Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) bytesLength, (int) progress, false)
							.build();
						// Reusing the foreground notification id updates the ongoing notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.belnovo.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0) {
					if(isMine || currentCache.hasItem(fileUri)) {
						// The state is marked CANCELLED for any tracked URI, but the counter is
						// lowered only for a download this service counted.
						currentCache.setItemState(fileUri, ItemState.CANCELLED);
						if(isMine || isPending(fileUri)) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(fileUri);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if(activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.belnovo.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0) {
					if(isMine || currentCache.hasItem(fileUri)) {
						// The state is marked ERROR first, and then exactly one ERROR broadcast is
						// sent, with the downloader's message when there is one.
						currentCache.setItemState(fileUri, ItemState.ERROR);
						String msg = intent.getStringExtra("com.belnovo.songs.ikhits.extra.ERROR_MESSAGE");
						if(msg != null && msg.length() > 0) {
							Intent broadcast = new Intent();
							// Unlike broadcastErrorMessage, this broadcast carries no FILE extra.
							broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.belnovo.songs.ikhits.extra.ERROR_MESSAGE", msg);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						else {
							broadcastError();
						}
						// Same counting rule as for cancellations, so a download this service
						// never counted cannot push the counter down.
						if(isMine || isPending(fileUri)) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(fileUri);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if(activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------------

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each of the three outcomes frees the save slot and then runs a deferred load. An
			// outcome for a name other than savingFilename is ignored.
			if("com.belnovo.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					// Only a confirmed save moves lastSaveTime, and it moves it to the save's
					// start time, not to the time of confirmation.
					lastSaveTime = savingStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.belnovo.songs.ikhits.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.belnovo.songs.ikhits.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if("com.belnovo.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if("com.belnovo.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------------

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A LOADED broadcast with an empty name is ignored.
			if("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.belnovo.songs.ikhits.extra.MERGE_AND_DELETE", false);
					if(merge) {
						// In a merge, a file other than the current one is loaded so its entries
						// can be folded in. Nothing happens when no map is registered under its
						// name.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap cache = getCache(filename);
							if(cache != null) {
								if(cache != null) {
									cache.deleteCallback = deleteCallback;
									cache.listener = statusListener;
									if(cache != currentCache && currentCache != null) {
										// The current entries are merged into the loaded map, and
										// that map then becomes current.
										cache.mergeFrom(currentCache);
									}
									currentCache = cache;
									// The merged map is registered under the current file name,
									// taking that name over from the old map.
									registerCache(currentFilename, currentCache);
								}
								// the merged cache file is no longer needed
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if(file.exists()) {
									// Deletion is asynchronous and its result is ignored, and the
									// registry and preferences below are updated whatever the
									// outcome.
									new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onDeleted(boolean succeeded) {
											// no op
										}
									}).execute(path);
								}
								// The merged file is flagged not-found and unregistered, so
								// getCache no longer returns its map.
								markNotFound(AudioCacheService.this, filename);
								registerCache(filename, null);
								// Bumping lastChangeTime marks the merged map as unsaved, so the
								// next saveIfChanged writes it under currentFilename.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
								return;
							}
						}
					}
					else if(filename.equals(currentFilename)) {
						switchCache(filename, true);
						if(filename.equals(pendingLoadFilename)) {
							pendingLoadFilename = "";
						}
						// The switched map counts as changed, so it is saved at the next
						// saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if(filename.equals(loadingFilename)) {
						// A load of another file only registers its cache, and is done.
						loadingFilename = "";
					}
				}
			}
			else if("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
				// Only the load being tracked is reported as cancelled, and freeing the slot lets
				// that name be loaded again.
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.belnovo.songs.ikhits.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is only recorded in preferences, with no broadcast
				// and no change to loadingFilename.
				if(merge) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.belnovo.songs.ikhits.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.belnovo.songs.ikhits.extra.MERGE_AND_DELETE", false);
				if(merge) {
					// errors while merging are ignored
				}
				else if(filename != null && filename.equals(loadingFilename)) {
					// A failed load of the tracked name is reported with the generic error
					// broadcast, without a message.
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	//--------------------------------------------------------------------------------

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The updater confirms that another cache file recorded a download. The current map is
			// not touched here: this only fires autoplay, settles the counter and announces
			// DOWNLOADED.
			if("com.belnovo.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.KEY");
				if(fileUri != null && fileUri.length() > 0) {
					String toPath = intent.getStringExtra("com.belnovo.songs.ikhits.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.belnovo.songs.ikhits.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.belnovo.songs.ikhits.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e) {
								// no-op
							}
						}
					}
					// Read before the removal below. Only a URI that is still pending lowers the
					// counter, so a download already settled by the downloader receiver is not
					// counted twice.
					boolean decrement = isPending(fileUri);
					if(pendingDownloads != null) {
						pendingDownloads.remove(fileUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fileUri, toPath);
					if(decrement) {
						activeDownloadCount--;
						if(activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.belnovo.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.KEY");
				if(fileUri != null && fileUri.length() > 0) {
					// A cancelled or failed update sends no broadcast. It only releases a pending
					// URI and its share of the counter.
					if(isPending(fileUri)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if(activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.belnovo.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.belnovo.songs.ikhits.extra.KEY");
				if(fileUri != null && fileUri.length() > 0) {
					// Same cleanup as for a cancelled update: with no pending URI left to count,
					// unsaved changes are saved and the foreground notification is removed.
					if(isPending(fileUri)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if(activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
