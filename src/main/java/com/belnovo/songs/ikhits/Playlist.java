package com.belnovo.songs.ikhits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. A {@link PlaylistLoader} reads it from
 * or saves it to a file in the app's private files, and a
 * {@link PlaylistExpander} builds it from resource arrays.
 */
public class Playlist {
	/**
	 * Identifies the playlist in broadcasts
	 */
	String id;
	String name;
	String title;
	String description;
	String author;
	String artwork;
	/**
	 * The tracks in the order they play
	 */
	final List<Track> tracks = new ArrayList<Track>();

	/**
	 * Creates an empty playlist
	 */
	Playlist() {
	}

	/**
	 * Creates a playlist with the values of the given one
	 */
	Playlist(Playlist playlist) {
		id = playlist.id;
		name = playlist.name;
		title = playlist.title;
		description = playlist.description;
		author = playlist.author;
		artwork = playlist.artwork;
		tracks.addAll(playlist.tracks);
	}

	/**
	 * Creates a playlist initialized with the values the given loader read
	 */
	Playlist(PlaylistLoader loader, Context context) {
		this(loader);
	}

	/**
	 * One track of a playlist
	 */
	static final class Track {
		final String file;
		final String title;
		final String artist;
		final String part;

		Track(String file, String title, String artist, String part) {
			this.file = file;
			this.title = title;
			this.artist = artist;
			this.part = part;
		}
	}

	/**
	 * Reads a playlist file, or saves a playlist to one. The file keeps the
	 * playlist's values, its tracks and the time it was saved.
	 */
	static class PlaylistLoader extends Playlist {
		enum LoadState {
			PENDING, RUNNING, COMPLETED, CANCELLED, FAILED
		}

		/**
		 * Set to CANCELLED from another thread to stop a load
		 */
		volatile LoadState state = LoadState.PENDING;
		/**
		 * When the file was saved, in milliseconds
		 */
		long timestamp;

		/**
		 * Creates a loader to read a playlist file
		 */
		PlaylistLoader() {
		}

		/**
		 * Creates a loader to save the given playlist
		 */
		PlaylistLoader(Playlist playlist) {
			super(playlist);
		}

		/**
		 * Returns whether the load was cancelled
		 */
		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the given file of the app's private files. A file that is not a
		 * playlist leaves the state FAILED.
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if the file cannot be read
		 */
		void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			InputStream in = context.openFileInput(filename);
			byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
			try {
				new DataInputStream(in).readFully(data);
			} finally {
				in.close();
			}
			try {
				JSONObject json = new JSONObject(new String(data, "UTF-8"));
				id = json.optString("id", null);
				name = json.optString("name", null);
				title = json.optString("title", null);
				description = json.optString("description", null);
				author = json.optString("author", null);
				artwork = json.optString("artwork", null);
				timestamp = json.getLong("timestamp");
				JSONArray array = json.getJSONArray("tracks");
				// Stop between tracks once the load is cancelled
				for (int i = 0; (i < array.length()) && !isCancelled(); i++) {
					JSONObject track = array.getJSONObject(i);
					tracks.add(new Track(track.optString("file", null), track.optString("title", null),
							track.optString("artist", null), track.optString("part", null)));
				}
				if (!isCancelled()) {
					state = LoadState.COMPLETED;
				}
			} catch (JSONException e) {
				state = LoadState.FAILED;
			}
		}

		/**
		 * Writes the playlist to the given file of the app's private files,
		 * stamped with the time now
		 * @throws IOException if the file cannot be written
		 */
		void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			timestamp = System.currentTimeMillis();
			JSONObject json = new JSONObject();
			try {
				JSONArray array = new JSONArray();
				for (Track track : tracks) {
					array.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("artist", track.artist).put("part", track.part));
				}
				json.put("id", id).put("name", name).put("title", title).put("description", description)
						.put("author", author).put("artwork", artwork).put("timestamp", timestamp)
						.put("tracks", array);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = LoadState.COMPLETED;
		}
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, artists and
	 * parts
	 */
	static class PlaylistExpander extends Playlist {
		enum ExpandState {
			PENDING, RUNNING, COMPLETED, CANCELLED
		}

		/**
		 * Set to CANCELLED from another thread to stop expanding
		 */
		volatile ExpandState state = ExpandState.PENDING;

		/**
		 * Creates an expander for the playlist with the given id and name
		 */
		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Stops expanding
		 */
		void cancel() {
			state = ExpandState.CANCELLED;
		}

		/**
		 * Returns whether expanding was cancelled
		 */
		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Adds one track for each file, with the title, artist and part at the
		 * same position
		 * @return this expander
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] artists, String[] parts) {
			if (!isCancelled()) {
				state = ExpandState.RUNNING;
			}
			// Stop between tracks once expanding is cancelled
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				tracks.add(new Track(files[i], titles[i], artists[i], parts[i]));
			}
			if (!isCancelled()) {
				state = ExpandState.COMPLETED;
			}
			return this;
		}

		/**
		 * Returns the playlist expanded so far
		 */
		Playlist build() {
			return new Playlist(this);
		}
	}
}
