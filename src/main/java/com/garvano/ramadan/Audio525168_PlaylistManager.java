package com.garvano.ramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves the playlist on its worker thread, one intent at
 * a time. Each status change is persisted to shared preferences so other components can read it,
 * and results go out as local broadcasts.
 */
public class Audio525168_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.garvano.ramadan.Audio525168.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.garvano.ramadan.PlaylistManager.";

	/**
	 * Name of the shared preferences holding the status of the service
	 */
	private static final String PREFERENCES_NAME = "com.garvano.ramadan.Audio525168.PlaylistManager";

	/**
	 * Preference key of the status of the service
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Broadcast action: indicates the playlist has been loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action: indicates the playlist has been saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action: indicates the playlist has been expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action: indicates the playlist hasn't been loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Intent action: loads the current playlist
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Intent action: expands the current playlist
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Intent action: saves the current playlist
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Intent action: cancels the running operations
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast action: indicates an error trying to load, expand or save the
	 * playlist
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Intent extra: maximal age for the playlist to be considered fresh
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra: resource ID of the array of files present in the
	 * playlist
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	/**
	 * Intent extra: resource ID of the array of titles for the files present in
	 * the playlist
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * Intent extra: resource ID of the array of descriptions for the files
	 * present in the playlist
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra: resource ID of the array of extras (track type) for the
	 * files present in the playlist
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra: filename of the playlist
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Intent extra: whether the playlist is being saved after being expanded,
	 * or not
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent extra: attached playlist status
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Intent extra: playlist ID
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Playlist being loaded or saved while we run
	 */
	private volatile Playlist.Storage loader;
	/**
	 * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.Expander expander;

	/**
	 * Current status of the service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Whether the service has been cancelled (true) or not (false).
	 */
	private volatile boolean cancelled;

	/**
	 * Sends local broadcasts about the playlist
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * A reference to the current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates the intent to start the service to load a playlist
	 * 
	 * @param context
	 *            A context
	 * @param filename
	 *            The name of the playlist file to load
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns the age check off, so any existing file loads. Without this extra,
		// onHandleIntent would apply a one-day limit.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio525168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Queries the status of a possibly running expansion of the playlist
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper
	 * @return A boolean indicating whether an expanding operation is in
	 *         progress (true) or not (false)
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Queries the status of a possibly running expansion or loading of the
	 * playlist
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper
	 * @return A boolean indicating whether a loading or expanding operation is
	 *         in progress (true) or not (false)
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Queries the status of a possibly running expansion or saving of the
	 * playlist
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper
	 * @return A boolean indicating whether a saving or expanding operation is
	 *         in progress (true) or not (false)
	 */
	static boolean isBusy(final ContextWrapper contextWrapper) {
		// LOADING alone does not count as busy.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Queries the status of an IntentService. It allows querying the status of
	 * the playlist from outside the service, that is, other components
	 * (activities, fragments, etc.) may query the status while the service is
	 * running, and behave accordingly (i.e., disable menu options, for example)
	 * 
	 * @param contextWrapper
	 *            An instance of ContextWrapper to access shared preferences
	 * @return The PlaylistStatus of this service
	 * @see PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has been written yet. Renaming a PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException for a previously stored name.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			readStatus = PlaylistStatus.valueOf(preferences.getString(
					PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio525168_PlaylistManager() {
		super("Audio525168_PlaylistManager");
	}

	private final void broadcastError(final String filename,
			final String playlistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation failed. Filename and id are added
		// only when known.
		errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorBroadcast);
	}

	/**
	 * Load a playlist from a file (stored in internal storage). If the file
	 * doesn't exist, can't be read, or is too old, it returns null.
	 */
	private final Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		// Start loading the playlist.
		this.loader = new Playlist.Storage();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// file's age.
				final long nowMillis = System.currentTimeMillis();

				this.loader.load(this, filename);

				// A cancelled or failed load returns null without changing the status, which then
				// stays LOADING.
				if (!this.loader.isCancelled()
						&& this.loader.state != Playlist.Storage.State.FAILED) {
					// Find the file age and use the playlist only if it's not
					// too old
					final long fileAge = nowMillis
							- this.loader.timestampMillis;
					// A max age of zero or less disables the check. A timestamp in the future also
					// counts as stale. Example: a 24 h limit (86,400,000 ms) and a file written 25
					// h ago (90,000,000 ms) give STALE.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						// The file is too old
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					final Playlist playlist = new Playlist(
							this.loader, this);
					// FRESH is persisted before AudioService is told about the playlist.
					this.setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);

					// The caller will return the playlist
					return playlist;
				}

			} catch (final FileNotFoundException e) {
				// The file doesn't exist
				this.setStatus(PlaylistStatus.NOT_FOUND);
				// Fall through and return null

			} catch (final IOException e) {
				// Something went wrong
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				// Fall through and return null
			}
		}
		// All others return null
		return null;
	}

	/**
	 * Sets the status for the playlist manager, so it can be read by other
	 * components
	 * 
	 * @param newStatus
	 *            The new status of this service
	 */
	private final void setStatus(final PlaylistStatus newStatus) {
		// commit() writes synchronously, so the status is on disk before setStatus returns and
		// readStatus sees it immediately.
		this.status = newStatus;
		SharedPreferences preferences = this
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences
					.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFERENCE_STATUS, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * A static field, so the playlist outlives this service instance and is shared with the rest
	 * of the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio525168_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any partially completed loading (unless saving) or
		// expanding of the playlist.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.state == Playlist.Storage.State.LOADING
					|| this.loader.state == Playlist.Storage.State.SAVING) {
				this.loader.state = Playlist.Storage.State.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.state == Playlist.Expander.State.CREATED
					|| this.expander.state == Playlist.Expander.State.EXPANDING) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoading reports true while the file is read.
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from the given file
					final Playlist playlist = this.loadPlaylist(
							filename, maxAgeMillisecs);
					// Cancellation wins over the load result. The cancelled flag stays set for the
					// rest of this service instance.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedBroadcast = new Intent();
								loadedBroadcast
										.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedBroadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before broadcasting, so receivers can
								// read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
								loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);

								this.broadcastManager
										.sendBroadcast(loadedBroadcast);
							}
						} else {
							// The playlist couldn't be loaded
							final Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here may be STALE, NOT_FOUND or ERROR_LOADING. It stays
							// LOADING if the loader failed without throwing.
							notLoadedBroadcast.putExtra(EXTRA_STATUS,
									this.status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);

							this.broadcastManager
									.sendBroadcast(notLoadedBroadcast);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				String playlistId;

				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Playlist expandedPlaylist = null;
				// Expand the current playlist using the given resources
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// All four resource-ID extras are required. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived earlier skips the expansion entirely.
					if (!this.cancelled) {
						if (basePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.Expander(
										basePlaylist.id,
										basePlaylist.name);
								if (this.expander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// Copy the attributes of the base
									// playlist to the expanded one
									this.expander.created = basePlaylist.created;
									this.expander.description = basePlaylist.description;
									this.expander.modified = basePlaylist.modified;
									this.expander.author = basePlaylist.author;
									expandedPlaylist = this.expander
											.expand(files, titles, descriptions,
													trackTypes).build();
								}
							}
						}
					}
					// Cancellation, before or during expansion, wins over the result.
					if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,
								playlistId);
					} else {
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent expandedBroadcast = new Intent();
								expandedBroadcast
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedBroadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, like after a load.
								currentPlaylist = expandedPlaylist;
								expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);

								this.broadcastManager
										.sendBroadcast(expandedBroadcast);
							}
							// Saving happens after the EXPANDED broadcast. The status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filename);
							}

						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null,
									playlistId);

						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Save the current playlist in a file (in internal
				// storage)
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment. If it is null, ERROR_SAVING
				// is broadcast.
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Saves the playlist to a file, and broadcasts the result
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Start saving the playlist.
			this.loader = new Playlist.Storage(playlist);
			if (this.loader == null) {
				// We weren't able to create a loader, so there's not
				// much we can do
				return;
			}
			try {
				this.loader.state = Playlist.Storage.State.SAVING;
				DataOutputStream dos = null;
				try {
					// MODE_PRIVATE replaces any existing file in internal storage.
					dos = new DataOutputStream(new BufferedOutputStream(
							this.openFileOutput(filename,
									Context.MODE_PRIVATE)));
					this.loader.write(dos);
					this.loader.state = Playlist.Storage.State.DONE;
				} catch (final IOException e) {
					// FAILED is recorded before rethrowing, so the outer catch reports
					// ERROR_SAVING.
					this.loader.state = Playlist.Storage.State.FAILED;
					throw e;
				} finally {
					// Runs on both paths, and close runs even when flush throws. flush() or close()
					// can throw too, which also ends in ERROR_SAVING.
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				// SAVED is set only after the stream closed without error.
				this.setStatus(PlaylistStatus.SAVED);
				final Intent savedBroadcast = new Intent();
				savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcast.putExtra(EXTRA_FILENAME, filename);

				this.broadcastManager.sendBroadcast(savedBroadcast);
				// Returning here skips the error reporting below.
				return;

			} catch (final IOException e) {
				// Something went wrong
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// This runs on the main thread before the intent is queued. That lets CANCEL reach a load
		// or expansion still running on the worker thread. The CANCEL intent is still passed on
		// and is ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// If cancelling or stopping the service, make sure both loading
				// and expanding operations are stopped immediately
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.Storage.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf() without a start id stops the service even if other intents are
				// queued.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
