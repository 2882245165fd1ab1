/*
 * Tests Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager's load, expand, save and
 * cancel actions and its static status helpers. Each test starts service intents, runs the queued
 * work through AppStart and checks the current playlist, saved files and the broadcasts named
 * under the manager's action prefix. The playlist helper makes each playlist it builds current,
 * and tests subscribe to broadcasts before they start the intents.
 */
package com.belnovo.songs.ikhits;

import static com.belnovo.songs.ikhits.AppStart.app;
import static com.belnovo.songs.ikhits.AppStart.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast names are this prefix plus "action." or "broadcast."; the status test
	 * drops its last character to get the preferences name.
	 */
	private static final String PREFIX = Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.belnovo.songs.ikhits.PlaylistManager.extra.";

	private static Intent action(String name) {
		return new Intent(PREFIX + "action." + name, null, app(), Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.class);
	}

	private static Intent load(String filename) {
		return Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.createLoadIntent(app(), filename);
	}

	/**
	 * EXPAND gets four array resource ids; the expected track text in the expand test comes from
	 * these arrays.
	 */
	private static Intent expand() {
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	/**
	 * Builds a playlist whose title is derived from its id and makes it current, so SAVE and
	 * EXPAND act on it.
	 */
	private static Playlist playlist(String id) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		playlist.title = "Title of " + id;
		Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.setCurrentPlaylist(playlist);
		return playlist;
	}

	private static List<String> statuses(List<Intent> intents) {
		List<String> values = new ArrayList<>();
		for(Intent intent : intents) {
			values.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		return values;
	}

	/**
	 * Flattens each track to file/title/artist/part followed by ';', so a whole track list
	 * compares as one string.
	 */
	private static String tracks(Playlist playlist) {
		StringBuilder text = new StringBuilder();
		for(Playlist.Track track : playlist.tracks) {
			text.append(track.file).append('/').append(track.title).append('/').append(track.artist).append('/').append(track.part).append(';');
		}
		return text.toString();
	}

	@Test
	public void loadGivesThePlaylistOrTellsWhyNot() throws Exception {
		AppStart.start();
		new Playlist.PlaylistLoader(playlist("hits")).save(app(), "hits.json");
		// Clearing the current playlist means the one found after loading must come from the file.
		Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.setCurrentPlaylist(null);
		List<Intent> loaded = listen(PREFIX + "broadcast.PLAYLIST_LOADED");
		List<Intent> notLoaded = listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		List<Intent> errors = listen(PREFIX + "broadcast.ERROR");
		app().startService(load("hits.json"));
		AppStart.run();
		assertEquals("hits", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist current = Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.getCurrentPlaylist();
		assertEquals("Title of hits", current.title);
		// Loading also hands the same object to AudioService.playlist.
		assertSame(current, AudioService.playlist);
		// After sleeping 20ms the file is older than the 10ms MAX_AGE, so that load reports STALE.
		Thread.sleep(20);
		app().startService(load("hits.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		app().startService(load("none.json"));
		// An empty filename gives ERROR_LOADING rather than NOT_FOUND, and none of the three
		// requests adds a PLAYLIST_LOADED.
		app().startService(load(""));
		AppStart.run();
		assertEquals("[STALE, NOT_FOUND]", statuses(notLoaded).toString());
		assertEquals("[ERROR_LOADING]", statuses(errors).toString());
		assertEquals(1, loaded.size());
	}

	@Test
	public void expandBuildsTracksFromTheArraysAndSavesThem() {
		AppStart.start();
		playlist("mix");
		List<Intent> done = listen(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED");
		// With SAVE_AFTER_EXPANDING and FILENAME, EXPANDED comes before SAVED; the file is loaded
		// back afterwards to check that the tracks survived.
		app().startService(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "mix.json"));
		AppStart.run();
		Playlist expanded = Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.getCurrentPlaylist();
		String expected = "song_1.mp3/Song One/First artist/song;song_2.mp3/Song Two/Second artist/song;"
			+ "song_3.mp3/Song Three/Third artist/chorus;";
		assertEquals(expected, tracks(expanded));
		assertEquals("Title of mix", expanded.title);
		assertSame(expanded, AudioService.playlist);
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", done.get(0).getAction());
		assertEquals("mix.json", done.get(1).getStringExtra(EXTRA + "FILENAME"));
		Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.setCurrentPlaylist(null);
		app().startService(load("mix.json"));
		AppStart.run();
		assertEquals(expected, tracks(Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError() {
		AppStart.start();
		playlist("saved");
		List<Intent> saved = listen(PREFIX + "broadcast.PLAYLIST_SAVED");
		List<Intent> errors = listen(PREFIX + "broadcast.ERROR");
		app().startService(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		// SAVE without FILENAME fails with ERROR_SAVING, and that error carries no filename.
		app().startService(action("SAVE"));
		AppStart.run();
		assertEquals("saved.json", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app().getFileStreamPath("saved.json").exists());
		assertEquals("[ERROR_SAVING]", statuses(errors).toString());
		assertNull(errors.get(0).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void cancelStopsPendingLoadAndExpandAndTheService() {
		AppStart.start();
		Playlist before = playlist("kept");
		Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager manager =
			AppStart.instance(Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.class);
		// Pausing the manager's looper holds the load and expand in its queue, so CANCEL reaches
		// them before they run: each reports its cancellation in order, the current playlist is
		// untouched, and the service stops itself and leaves AppStart.services.
		AppStart.looper(manager).pause();
		List<Intent> errors = listen(PREFIX + "broadcast.ERROR");
		app().startService(load("kept.json"));
		app().startService(expand());
		app().startService(action("CANCEL"));
		AppStart.run();
		assertEquals("CANCELLED_LOADING", statuses(errors).get(0));
		assertEquals("CANCELLED_EXPANDING", statuses(errors).get(1));
		assertSame(before, Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.getCurrentPlaylist());
		assertTrue(shadowOf(manager).isStoppedBySelf());
		assertFalse(AppStart.services.containsKey(manager.getClass()));
	}

	@Test
	public void statusHelpersTellTheStoredStatus() {
		AppStart.start();
		// Before any status is stored, readStatus gives UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.readStatus(app()));
		// Each case pairs a stored status with the expected isLoading, isExpanding and isSaving
		// answers: EXPANDING answers true to all three, LOADING only to isLoading, SAVING only to
		// isSaving, and SAVED to none.
		String[][] cases = {{"EXPANDING", "true true true"}, {"LOADING", "true false false"}, {"SAVING", "false false true"}, {"SAVED", "false false false"}};
		for(String[] status : cases) {
			app().getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", status[0]).commit();
			assertEquals(status[0], Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.readStatus(app()).name());
			assertEquals(status[1], Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.isLoading(app()) + " "
				+ Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.isExpanding(app()) + " "
				+ Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.isSaving(app()));
		}
	}

}
