/*
 * Robolectric tests that drive AudioCacheService through its intent actions and its direct
 * methods, then check cache entries, files on disk and the local broadcasts the service sends.
 * Each test starts the service with AppStart.start, subscribes to broadcast actions with listen
 * before it triggers any work, and calls AppStart.run so queued work is done before it asserts.
 * The static helpers build action intents, temporary song files and cache entries backed by real
 * files, and FileDownloaderTest imports the prefixes and the action builder.
 */
package com.belnovo.songs.ikhits;

import static com.belnovo.songs.ikhits.AppStart.app;
import static com.belnovo.songs.ikhits.AppStart.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovo.songs.ikhits.CacheItem.ItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix for every extra key; tests append the extra's name, e.g. EXTRA + "FROM_URI".
	 */
	static final String EXTRA = "com.belnovo.songs.ikhits.extra.";
	/**
	 * Prefix of the broadcast actions the service sends; the suffix names the event, such as
	 * DELETED, SAVED or ERROR.
	 */
	static final String BROADCAST = "com.belnovo.songs.ikhits.AudioCache.broadcast.";

	/**
	 * Builds an explicit intent aimed at AudioCacheService whose action is the action prefix plus
	 * the given name, e.g. "DELETE"; it carries no data URI.
	 */
	static Intent action(String name) {
		return new Intent("com.belnovo.songs.ikhits.AudioCache.action." + name, null, app(), AudioCacheService.class);
	}

	/**
	 * Writes the text as UTF-8 into a new temporary .mp3 file, so a test can download from its
	 * file URI without a server.
	 */
	static File song(String text) throws Exception {
		File file = File.createTempFile("song", ".mp3");
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/**
	 * Creates an empty file at the path the current cache would choose for the key and records
	 * that path for the key, so the entry points at a file that really exists. mkdirs is needed
	 * because the cache directory may not exist yet.
	 */
	static File cachedFile(AudioCacheService service, String key) throws Exception {
		File file = new File(service.currentCache.createItemPath(key));
		file.getParentFile().mkdirs();
		file.createNewFile();
		service.currentCache.setItemPath(key, file.getPath());
		return file;
	}

	/**
	 * Collects one string extra from each broadcast in arrival order; a broadcast without that
	 * extra adds null.
	 */
	private static List<String> extras(List<Intent> intents, String name) {
		List<String> values = new ArrayList<>();
		for(Intent intent : intents) {
			values.add(intent.getStringExtra(EXTRA + name));
		}
		return values;
	}

	@Test
	public void startCreatesChannelCacheAndReceivers() {
		AudioCacheService service = AppStart.start();
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel("audio_cache"));
		assertNotNull(service.currentCache.listener);
		// Listening starts before the broadcast is sent, so the service's ERROR broadcast in reply
		// is recorded.
		List<Intent> errors = listen(BROADCAST + "ERROR");
		// Sends the downloader's ERROR broadcast by hand to check that the receiver registered at
		// start marks the item named by FROM_URI as ERROR and passes the error on.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.belnovo.songs.ikhits.FileDownloader.broadcast.ERROR")
			.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "").putExtra(EXTRA + "FROM_URI", "http://host/x.mp3"));
		AppStart.run();
		assertEquals(ItemState.ERROR, service.getItem("http://host/x.mp3").state);
		assertEquals(1, errors.size());
	}

	@Test
	public void deleteRemovesTheFileAndUnpinsTheItem() throws Exception {
		AudioCacheService service = AppStart.start();
		String key = "http://host/delete.mp3";
		File file = cachedFile(service, key);
		service.setItemPinned(key, true);
		service.setItemState(key, ItemState.DOWNLOADED);
		List<Intent> deleted = listen(BROADCAST + "DELETED");
		app().startService(action("DELETE").putExtra(EXTRA + "FROM_URI", key));
		AppStart.run();
		assertFalse(file.exists());
		assertFalse(service.isCached(key));
		assertEquals(ItemState.READY, service.getItem(key).state);
		assertEquals(Arrays.asList(key), extras(deleted, "FROM_URI"));
		// The second half deletes a pinned item through the direct method and destroys the service
		// before queued work runs; the file and the entry must be gone all the same.
		String last = "http://host/last.mp3";
		File lastFile = cachedFile(service, last);
		service.setItemPinned(last, true);
		// Kept before destroy, so the final check reads the same map the item was deleted from.
		AudioCacheMap cache = service.currentCache;
		assertTrue(service.deleteItem(last));
		AppStart.services.get(AudioCacheService.class).destroy();
		AppStart.run();
		assertFalse(lastFile.exists() || cache.isCached(last));
	}

	@Test
	public void saveCacheWritesTheFileOnlyIfChanged() throws Exception {
		AudioCacheService service = AppStart.start();
		service.setItemWithState("http://host/save.mp3", 5, ItemState.QUEUED);
		List<Intent> saved = listen(BROADCAST + "SAVED");
		// With ONLY_IF_CHANGED the save writes and reports SAVED only if the cache changed since
		// the last save.
		Intent save = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		app().startService(save);
		AppStart.run();
		assertEquals(Arrays.asList("save.cache"), extras(saved, "FILENAME"));
		assertTrue(app().getFileStreamPath("save.cache").exists());
		// Nothing changed since the first save, so this request adds no SAVED broadcast and the
		// count stays at 1.
		app().startService(save);
		AppStart.run();
		assertEquals(1, saved.size());
		// The direct save is the second SAVED; the short sleep keeps the following state change
		// apart in time from it, so the third request sees a change and saves again, giving 3.
		service.saveCache("save.cache");
		Thread.sleep(10);
		service.setItemState("http://host/save.mp3", ItemState.READY);
		AppStart.run();
		app().startService(save);
		AppStart.run();
		assertEquals(3, saved.size());
	}

	@Test
	public void loadCacheRegistersTheReadCacheOrReportsAMissingFile() {
		AudioCacheService service = AppStart.start();
		service.setItemWithState("http://host/load.mp3", 7, ItemState.DOWNLOADED);
		service.saveCache("load.cache");
		AppStart.run();
		// Registers null under this filename so the item found afterwards has to come from the
		// file that LOAD_CACHE reads back.
		AudioCacheService.registerCache("load.cache", null);
		List<Intent> errors = listen(BROADCAST + "ERROR");
		app().startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "load.cache"));
		AppStart.run();
		CacheItem item = AudioCacheService.getCache("load.cache").getItem("http://host/load.mp3");
		assertEquals(7, item.size);
		assertEquals(ItemState.DOWNLOADED, item.state);
		assertTrue(errors.isEmpty());
		// A filename with no file behind it gives exactly one ERROR broadcast.
		app().startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
		AppStart.run();
		assertEquals(1, errors.size());
	}

	@Test
	public void switchCacheAdoptsTheItemsOfTheFile() throws Exception {
		AudioCacheService service = AppStart.start();
		// A separate map, not the service's, is saved under the filename so that switchCache has a
		// file to adopt.
		AudioCacheMap file = new AudioCacheMap(10, null);
		file.setItemPinned("http://host/switch.mp3", true);
		file.save(app(), "switch.cache");
		List<Intent> loaded = listen(BROADCAST + "LOADED");
		service.switchCache("switch.cache", false);
		AppStart.run();
		assertTrue(service.isCached("http://host/switch.mp3"));
		assertEquals(Arrays.asList("switch.cache"), extras(loaded, "FILENAME"));
	}

	@Test
	public void mergeFoldsTheFileIntoTheCurrentCacheAndDeletesIt() throws Exception {
		AudioCacheService service = AppStart.start();
		service.setItemState("http://host/mine.mp3", ItemState.QUEUED);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setItemWithState("http://host/theirs.mp3", 4, ItemState.DOWNLOADED);
		other.save(app(), "merge.cache");
		// The loader is started directly with MERGE_AND_DELETE: the current item must stay, the
		// file's item must be added, the file deleted and a notfound_ flag for that filename set
		// in the service's preferences.
		app().startService(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "merge.cache")
			.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		AppStart.run();
		assertTrue(service.hasItem("http://host/mine.mp3"));
		assertEquals(4, service.getItem("http://host/theirs.mp3").size);
		assertFalse(app().getFileStreamPath("merge.cache").exists());
		assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merge.cache", false));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		AudioCacheService service = AppStart.start();
		String uri = song("late").toURI().toString();
		service.switchCache("first.cache", false);
		AppStart.run();
		app().startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
		// AppStart.step runs the queued work only partly, so the switch to second.cache comes
		// after the download began; the result must still be written to first.cache, which a fresh
		// map reads back from disk.
		AppStart.step();
		service.switchCache("second.cache", false);
		List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");
		AppStart.run();
		assertEquals(Arrays.asList(uri), extras(downloaded, "FROM_URI"));
		assertFalse(service.hasItem(uri));
		AudioCacheMap first = new AudioCacheMap(10, null);
		first.load(app(), "first.cache");
		assertTrue(first.isCached(uri));
		assertEquals(ItemState.DOWNLOADED, first.getItem(uri).state);
	}

	@Test
	public void boundCallsReadAndChangeTheCurrentCache() throws Exception {
		AudioCacheService service = AppStart.start();
		List<Intent> changes = listen(BROADCAST + "STATUS_CHANGE");
		service.setItemWithState("http://host/bound.mp3", 10, ItemState.QUEUED);
		service.setItemSize("http://host/bound.mp3", 20);
		service.setItemState("http://host/bound.mp3", ItemState.QUEUED);
		service.setItemPinned("http://host/bound.mp3", true);
		assertTrue(service.hasItem("http://host/bound.mp3"));
		assertTrue(service.isCached("http://host/bound.mp3"));
		assertEquals(20, service.getItem("http://host/bound.mp3").size);
		// An unknown key gives an empty path rather than null.
		assertEquals("", service.getItemPath("http://host/unknown.mp3"));
		String uri = song("bound").toURI().toString();
		assertTrue(service.downloadItem(uri));
		AppStart.run();
		assertTrue(new File(service.getCacheDirectory(), service.getItemName(uri)).exists());
		assertTrue(service.deleteItem(uri));
		AppStart.run();
		assertFalse(new File(service.getItemPath(uri)).exists());
		// The STATUS extras must match the changes made above, the download and the delete,
		// exactly and in order.
		assertEquals(Arrays.asList("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), extras(changes, "STATUS"));
	}

	@Test
	public void cacheDropsTheLeastRecentlyUsedUnpinnedItemsPastItsCapacity() throws Exception {
		AudioCacheService service = AppStart.start();
		// Fills the cache to exactly its default size: pinned, undeletable and oldest, plus size −
		// 3 numbered keys. The two further keys push out the two least recently used unpinned
		// items, undeletable and oldest, while pinned stays.
		service.setItemPinned("pinned", true);
		File undeletable = cachedFile(service, "undeletable");
		// The path is swapped for a non-empty directory, so deleting it fails: that shows up as an
		// ERROR naming the -dir path, the item still leaves the cache, and only "oldest" is
		// reported DELETED.
		new File(undeletable.getPath() + "-dir", "child").mkdirs();
		service.currentCache.setItemPath("undeletable", undeletable.getPath() + "-dir");
		File file = cachedFile(service, "oldest");
		for(int i = 0; i < AudioCacheService.getDefaultCacheSize() - 3; i++) {
			service.setItemState("key" + i, ItemState.QUEUED);
		}
		List<Intent> deleted = listen(BROADCAST + "DELETED");
		List<Intent> errors = listen(BROADCAST + "ERROR");
		service.setItemState("one more", ItemState.QUEUED);
		service.setItemState("and another", ItemState.QUEUED);
		AppStart.run();
		assertTrue(service.hasItem("pinned"));
		assertFalse(service.hasItem("undeletable") || service.hasItem("oldest"));
		assertFalse(file.exists());
		assertEquals(Arrays.asList("oldest"), extras(deleted, "FROM_URI"));
		assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("-dir"));
	}

	@Test
	public void saverAndLoaderReportTheirErrors() throws Exception {
		AppStart.start();
		List<Intent> saver = listen("com.belnovo.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
		List<Intent> loader = listen("com.belnovo.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
		// Bytes that are not a cache file make the loader fail; the saver fails on a filename
		// never registered. Each sends its own ERROR carrying the filename, and nothing is
		// registered under bad.cache.
		FileOutputStream out = app().openFileOutput("bad.cache", Context.MODE_PRIVATE);
		out.write("not a cache".getBytes("UTF-8"));
		out.close();
		app().startService(new Intent(app(), AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered.cache"));
		app().startService(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "bad.cache"));
		AppStart.run();
		assertEquals(Arrays.asList("unregistered.cache"), extras(saver, "FILENAME"));
		assertEquals(Arrays.asList("bad.cache"), extras(loader, "FILENAME"));
		assertNull(AudioCacheService.getCache("bad.cache"));
	}

}
