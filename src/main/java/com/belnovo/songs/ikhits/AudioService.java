package com.belnovo.songs.ikhits;

/**
 * The audio service's side of playlists: it keeps the playlist it plays, as the playlist manager
 * hands it on. Playback itself lies outside these files.
 */
public class AudioService {
	/**
	 * The playlist the audio service plays
	 */
	static volatile Playlist playlist;

	/**
	 * Takes the playlist the manager has just loaded
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	/**
	 * Takes the playlist the manager has just expanded
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
