package com.belnovo.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager extends IntentService {
	/**
	 * The playlist that is currently loaded or expanded
	 */
	private static Playlist currentPlaylist;
	/**
	 * Flag if thread should be stopped
	 */
	private volatile boolean cancelled;
	/**
	 * The loader used to read and save playlist files
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The expander used to expand the current playlist
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Status of this manager's loaders/expanders
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Broadcast manager to facilitate broadcasting intents to listeners
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent service instance
	 */
	public Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager() {
		// The name only labels the worker thread. IntentService runs onHandleIntent for one intent
		// at a time on that thread, while onStartCommand runs on the main thread, which is why the
		// cancel flag, loader, expander and status fields are volatile.
		super(Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent to read the playlist file with the given filename and
	 * loads the instance if it has not been updated already. The file is expected
	 * to reside in the directory specified by the caller's context.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		// Create the intent
		Intent intent = new Intent("com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.class);
		// Extra keys use the shorter "com.belnovo.songs.ikhits.PlaylistManager.extra." prefix, not
		// getActionPrefix(), and must match the keys onHandleIntent reads.
		intent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 or less accepts a file of any age, so intents built here never end as
		// STALE. If this extra were absent, onHandleIntent would default to one day.
		intent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		// Return the intent
		return intent;
	}

	/**
	 * Loads the given file and returns the loaded playlist. If the file is
	 * missing, stale or cannot be read, returns null and updates the status
	 * accordingly.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		// Use the created loader to read the file in the application directory
		Playlist playlist = null;
		// The new loader goes into the field before load() runs, so onStartCommand and onDestroy
		// can set its state to CANCELLED while the file is being read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException is an IOException, so its catch must stay before the general
			// one. In the other order the code does not compile.
			try {
				// Initialize the loader to read the file and update the instance
				long loadTime = System.currentTimeMillis();
				// Example: with a one-day limit, a file stamped two hours before loadTime has
				// fileAge 7,200,000 ms, which is within 86,400,000, so it is FRESH. A timestamp
				// after loadTime gives a negative age, which counts as stale whenever maxAgeMillis
				// is positive.
				loader.load(this, playlistFileName);
				// If the loader was neither cancelled nor failed
				if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoadState.FAILED)) {
					// Get the age of the loader's playlist file
					long fileAge = loadTime - loader.timestamp;
					// If the playlist file is up-to-date use it
					if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
						// Create an instance of the playlist initialized by the
						// loader
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// playlist stays null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED
						// with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				// If the loader was cancelled or reported FAILED, no status is set here. The
				// stored status stays LOADING and null is returned.
				if (playlist != null) {
					// This runs before onHandleIntent checks for cancellation and sets
					// currentPlaylist. The audio service therefore gets the playlist even when the
					// request is then reported as CANCELLED_LOADING.
					AudioService.onPlaylistLoaded(playlist);
				}
				// The file was not found
			} catch (FileNotFoundException e) {
				// Set the status to not found
				setStatus(PlaylistStatus.NOT_FOUND);
				// An I/O exception occurred
			} catch (IOException e) {
				e.printStackTrace();
				// Set the status to error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Return the playlist
		return playlist;
	}

	/**
	 * Reads the status of the asynchronous task that loads the instance
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Initialize the result as unknown
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Get the preferences referencing this class
		SharedPreferences prefs = context.getSharedPreferences(
				"com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager", MODE_PRIVATE);
		// If the preferences exists
		if (prefs != null) {
			// If the key for the status is present
			if (prefs.contains("STATUS")) {
				// Save the status as the result
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		// Return the result
		return result;
	}

	/**
	 * Returns the prefix to use when creating actions, extras, and settings
	 * specific to this manager
	 */
	public static String getActionPrefix() {
		// Actions, broadcasts and the preferences file start with this prefix. Extras do not.
		return "com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.";
	}

	/**
	 * Sets the playlist this manager expands
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This field is static, so it outlives a single service instance. LOAD, EXPAND and SAVE
		// requests all read and replace the same value.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given instance to the given file. If anything goes wrong, sets
	 * the status to ERROR_SAVING and broadcasts the error.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// If the playlist and filename are given
		if ((playlist != null) && (playlistFileName != null)
				&& !"".equals(playlistFileName)) {
			// Show the user that the service is saving the file
			setStatus(PlaylistStatus.SAVING);
			// Save the current selection to the filename indicated by the action
			loader = new Playlist.PlaylistLoader(playlist);
			// If the loader is not null
			if (loader != null) {
				// On success the method returns early. The ERROR_SAVING tail below runs only after
				// an IOException or when the playlist or filename is missing or empty.
				try {
					// Convert and save the instance to the indicated file
					loader.save(this, playlistFileName);
					// Show the user that the file was saved
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the current playlist has been saved
					sendPlaylistSavedBroadcast(playlistFileName);
					// Save was successful
					return;
					// An I/O exception occurred
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Update the status and broadcast the error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// playlistFileName may be null here, and sendErrorBroadcast then leaves the FILENAME extra
		// out.
		sendErrorBroadcast(playlistFileName, null);
	}

	/**
	 * Updates the status of the playlist
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory field feeds the STATUS extra of broadcasts and the check in onDestroy.
		// Callers must therefore call this before sendErrorBroadcast.
		this.status = status;
		// The persisted copy is what the static readStatus/isLoading/isSaving helpers see from
		// other components.
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast that the current playlist has been saved.
	 */
	private void sendPlaylistSavedBroadcast(String playlistFileName) {
		// Create a broadcast intent for notifying that the playlist was saved
		Intent intent = new Intent();
		intent.setAction("com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.FILENAME", playlistFileName);
		// Broadcast that the playlist was saved
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the given status to the shared preferences associated with this
	 * class
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// Get the preferences referencing this class
		SharedPreferences prefs = getSharedPreferences(
				"com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager", MODE_PRIVATE);
		// If the preferences exists
		if (prefs != null) {
			// Get an editor to update the preferences
			SharedPreferences.Editor editor = prefs.edit();
			// If the editor exists
			if (editor != null) {
				// Update the settings with the given status
				editor.putString(key, status.name());
				// commit() writes synchronously on this worker thread, so a readStatus call made
				// right after sees the new value. Its boolean result is ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status
	 * @param filePath the path of the file as a clue to the error
	 * @param playlistId the id of the playlist as a clue to the error
	 */
	private void sendErrorBroadcast(String filePath, String playlistId) {
		// Create an broadcast intent for notifying the user of the error
		Intent intent = new Intent();
		intent.setAction("com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the field, not a parameter, so it reports whatever setStatus stored last.
		intent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.STATUS", status.name());
		// A null path or id simply omits the extra. Receivers get null from getStringExtra either
		// way.
		if (filePath != null) {
			intent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.FILENAME", filePath);
		}
		if (playlistId != null) {
			intent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcast the error
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns this manager's loaded playlist instance.
	 * @return this manager's loaded playlist instance.
	 */
	static Playlist getCurrentPlaylist() {
		// This is null until a LOAD succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * Returns the expansion status as {@code EXPANDING} or not.
	 * @param context the activity in charge of showing the status
	 * @return the load status as {@code EXPANDING}
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Return if expanding
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the loading status as {@code LOADING} or {@code EXPANDING}.
	 * @param context the activity in charge of showing the status
	 * @return the load status as {@code LOADING} or {@code EXPANDING}
	 */
	static boolean isLoading(ContextWrapper context) {
		// Get the load status
		PlaylistStatus loadStatus = readStatus(context);
		// Return if loading or expanding
		return (loadStatus == PlaylistStatus.LOADING)
				|| (loadStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the load status as {@code SAVING} or {@code EXPANDING}.
	 * @param context the activity in charge of showing the status
	 * @return the load status as {@code SAVING} or {@code EXPANDING}
	 */
	static boolean isSaving(ContextWrapper context) {
		// Get the load status
		PlaylistStatus loadStatus = readStatus(context);
		// Return if saving or expanding
		return (loadStatus == PlaylistStatus.SAVING)
				|| (loadStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Call the overridden method
		super.onCreate();
		// Get a broadcast manager to broadcast intents
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops any loading or expanding.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// If not currently saving
		if (status != PlaylistStatus.SAVING) {
			// If a loader is loading
			if ((loader != null)
					&& ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING)
					|| (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
				// Cancel loading
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// If an expander is loading
		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
				|| (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
			// Cancel the current expander if it has not completed
			expander.cancel();
		}
		// Call the overridden method
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// If the intent is not null
		if (intent != null) {
			// Save the action
			final String action = intent.getAction();
			// If the intent is to load the playlist
			if ("com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.action.LOAD".equals(action)) {
				// Show the user that the playlist is loading
				setStatus(PlaylistStatus.LOADING);
				// Get the file path
				String playlistFileName = intent.getStringExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.FILENAME");
				// Get the maximum age of the playlist file expressed in the indicated
				// number of milliseconds
				long maxAgeMillis = intent.getLongExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// Without a file name there is nothing to load
				if ((playlistFileName == null) || "".equals(playlistFileName)) {
					// An empty or missing name fails before loadPlaylist, so the loader field
					// keeps any earlier loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFileName, null);
					return;
				}
				// Load the playlist file after notifying the user it is loading
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
				// If the service is not cancelled AND
				// if the loader and expander are null or not cancelled
				if (!cancelled && ((loader == null) || !loader.isCancelled())
						&& ((expander == null) || !expander.isCancelled())) {
					// If the playlist is not null
					if (playlist != null) {
						// Set the current playlist to the instance just loaded
						currentPlaylist = playlist;
						// If the playlist has been loaded
						if (playlist != null) {
							// Create a broadcast intent for notifying the user the
							// playlist has been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.FILENAME", playlistFileName);
							// The id comes from the playlist just loaded. It is not taken from the
							// request.
							broadcastIntent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							// Broadcast that the playlist has been loaded
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// If the playlist is null, broadcast the error and exit
					} else {
						// Create an broadcast intent for notifying the user of the error
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left. That is STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
						broadcastIntent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.FILENAME",
								playlistFileName);
						// Broadcast the error and notify the user
						broadcastManager.sendBroadcast(broadcastIntent);
						// Exit
						return;
					}
				} else {
					// The action was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Send an error broadcast
					sendErrorBroadcast(playlistFileName, null);
				}
				// Check if we should expand the playlists
			} else if ("com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.action.EXPAND".equals(action)) {
				// Show the user that the playlist is expanding
				setStatus(PlaylistStatus.EXPANDING);
				// This stays null on every failure path, which leads to ERROR_EXPANDING below
				// unless the expander reports cancellation.
				Playlist expandedPlaylist = null;
				// Get the playlist that is currently loaded
				final Playlist currentPlaylist = Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.currentPlaylist;
				// If the current playlist is loaded
				if (currentPlaylist != null) {
					// Save the playlist being expanded
					String playlistId = currentPlaylist.id;
					// Read the extras
					int filesResId = intent.getIntExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.FILES_RES_ID", 0);
					// Missing resource-id extras default to 0, which is not a valid resource id.
					// getStringArray then throws Resources.NotFoundException.
					int titlesResId = intent.getIntExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFileName = intent.getStringExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING still
					// sets saving. savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saving = !"".equals(playlistFileName)
							&& intent.getBooleanExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If the service was cancelled
					if (cancelled) {
						// Update the load status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send an error broadcast and notify the user
						sendErrorBroadcast(null, currentPlaylist.id);
						// If the playlist is not null
					} else if (currentPlaylist != null) {
						// Get the shared resources
						Resources resources = getResources();
						if (resources != null) {
							// Get the expanding playlist
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
							// If the expander is not null
							if (expander != null) {
								// Read the string arrays from the resources
								final String[] fileNames = resources
										.getStringArray(filesResId);
								// The arrays are passed to expand by position: titles as tracks,
								// descriptions as artists, track types as parts. Their order in
								// that call must match.
								final String[] tracks = resources.getStringArray(titlesResId);
								final String[] artists = resources
										.getStringArray(descriptionsResId);
								final String[] parts = resources
										.getStringArray(trackTypesResId);
								// Set the starting value of the expander
								expander.title = currentPlaylist.title;
								// The expander is built from only id and name, so the remaining
								// metadata is copied over here.
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								// Load the naive playlist into the new instance
								expandedPlaylist = expander.expand(fileNames, tracks, artists,
										parts).build();
							}
						}
					}
					// If the expander is running and this action was cancelled
					if ((expander != null) && expander.isCancelled()) {
						// Update the action status and error and notify the user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send an error broadcast
						sendErrorBroadcast(null, playlistId);
						// Exit because the load was cancelled
						return;
						// If the expansion was successful
					} else if (expandedPlaylist != null) {
						// Show the user that it has been expanded
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service of the playlist that was expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// If the playlist was expanded
						if (expandedPlaylist != null) {
							// Create an broadcast intent for notifying the user the
							// playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the expanded playlist
							Audioplayer_1577374684_435bf4b066_69f3152a03_PlaylistManager.currentPlaylist = expandedPlaylist;
							// The static field takes the expanded instance only here, the same
							// instance AudioService.onPlaylistExpanded received above.
							broadcastIntent.putExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							// Broadcast that the playlist has been expanded
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// If the resulting instance should be saved
						if (saving) {
							// savePlaylist moves the status from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFileName);
						}
						// Unable to generate the instance
					} else {
						// Update the status and send an error broadcast
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// playlistId is the id of the playlist that was loaded before expansion.
						sendErrorBroadcast(null, playlistId);
					}
					// No playlist is loaded to be expanded
				} else {
					// Update the status and send an error broadcast
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Nothing is loaded, so neither a filename nor an id is available for the
					// error.
					sendErrorBroadcast(null, null);
				}
				// If the instance was requested to be saved
			} else if ("com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.action.SAVE".equals(action)) {
				// Show the user that the instance is saving
				setStatus(PlaylistStatus.SAVING);
				// Get the filename from the intent
				String playlistFileName = intent.getStringExtra("com.belnovo.songs.ikhits.PlaylistManager.extra.FILENAME");
				// Save the current playlist
				savePlaylist(currentPlaylist, playlistFileName);
			}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the intent is not null
		if ((intent != null)
				// And it indicates an action to cancel
				&& "com.belnovo.songs.ikhits.Audioplayer_1577374684_435bf4b066_69f3152a03.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Note that this service was cancelled
			cancelled = true;
			// If a loader is loading
			if (loader != null) {
				// Cancel any instance currently loading
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			// If an expander is loading
			if (expander != null) {
				// Cancel the current expander if it has not completed
				expander.cancel();
			}
			// Stop the service
			stopSelf();
		}
		// Call the overridden method
		return super.onStartCommand(intent, flags, startId);
	}
}
