/*
 * A background IntentService that loads a playlist from an app-private file, expands the current
 * playlist with tracks from string-array resources, and saves playlists back to a file. Queued
 * LOAD, EXPAND and SAVE intents run one at a time on the worker thread, and each outcome is
 * reported as a broadcast. Progress is written through setStatus into SharedPreferences, so the
 * static status helpers work without a service instance. The static currentPlaylist is shared with
 * callers: EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it. CANCEL is acted
 * on in onStartCommand, so it can reach work already in flight.
 */
package com.bradetec.azzalzalah;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193265_PlaylistManager
	extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance. Only successful LOAD or EXPAND, or
	 * setCurrentPlaylist, replace it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * @return current playlist (or null)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored manager status - can be called even when a new PlaylistManager object hasn't been created
	 * @param context context used to read the stored status
	 * @return stored status, or UNKNOWN if none has been stored
	 */
	static PlaylistStatus getStatus(
		ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus writes; with no stored entry the result
		// stays UNKNOWN.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.bradetec.azzalzalah.Audio193265.PlaylistManager", MODE_PRIVATE); 
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusText = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text names no
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(statusText);
			}
		}
		return result;
	}
	
	/**
	 * Volatile because the worker thread writes it through setStatus, while onDestroy reads it on
	 * the main thread; broadcastError also reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sets current playlist
	 * @param playlist new current playlist (or null)
	 */
	static void setCurrentPlaylist(
		Playlist playlist) {
		
		currentPlaylist = playlist;
	}

	/**
	 * Set on the main thread by a CANCEL intent and read by the worker. Nothing shown resets it,
	 * so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so the cancel paths in onStartCommand and onDestroy can reach the work in
	 * flight. Each LOAD or save makes a new FileStore, and each EXPAND makes a new Expander.
	 */
	private volatile Playlist.FileStore playlistLoader;
	private volatile Playlist.Expander playlistExpander;

	public Audio193265_PlaylistManager() {
		super("Audio193265_PlaylistManager");
	}

	@Override
	public int onStartCommand(
		Intent intent,
		int flags,
		int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
		// lets it flag running work, which onHandleIntent could only do after the current job
		// finished.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bradetec.azzalzalah.Audio193265.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.FileStore.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write can complete; otherwise a loader
		// still LOADING or SAVING is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.state == Playlist.FileStore.State.LOADING || playlistLoader.state == Playlist.FileStore.State.SAVING)) {
				playlistLoader.state = Playlist.FileStore.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(
		Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bradetec.azzalzalah.Audio193265.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms, which is 24*60*60*1000, one
				// day.
				final long maximumAge = intent.getLongExtra("com.bradetec.azzalzalah.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty file name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maximumAge);
					// A playlist loaded while any of the three cancel flags was raised is thrown
					// away and reported as CANCELLED_LOADING. The expander checked here may be one
					// left from an earlier EXPAND on this instance.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Create intent for sending result broadcast
							Intent localIntent = new Intent();
							localIntent.setAction("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							localIntent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME", fileName);
							// Broadcast result
							sendBroadcast(localIntent);
						} else {
							// Create intent for sending result broadcast
							Intent localIntent = new Intent();
							localIntent.setAction("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the store reported FAILED.
							localIntent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME", fileName);
							// Broadcast result
							sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.bradetec.azzalzalah.Audio193265.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist current = Audio193265_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
					// All four resource ids must name string arrays; the default 0 is passed to
					// getStringArray unchanged.
					final int filesResId = intent.getIntExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.bradetec.azzalzalah.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.bradetec.azzalzalah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.bradetec.azzalzalah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME");
					final boolean savePlaylist = (!"".equals(fileName) && intent.getBooleanExtra("com.bradetec.azzalzalah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that came before expansion began reports CANCELLED_EXPANDING with
					// the current playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// create the playlist expander using the current playlist's ID
							playlistExpander = new Playlist.Expander(current.id, current.title);
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// copy the base url, track types and marker from the current playlist
							playlistExpander.baseUrl = current.baseUrl;
							playlistExpander.trackType = current.trackType;
							playlistExpander.defaultTrackType = current.defaultTrackType;
							playlistExpander.marker = current.marker;
							// add the tracks from the resource arrays
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// The expander's cancel flag is checked first, so a cancelled expansion is
					// reported as cancelled even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Create intent for sending result broadcast
						Intent localIntent = new Intent();
						localIntent.setAction("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						// Broadcast result
						sendBroadcast(localIntent);
						// Saving comes after the EXPANDED broadcast, so receivers hear of the
						// expansion before any SAVED or ERROR broadcast, and the status moves on
						// to SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expansion needs a current playlist; without one, the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.bradetec.azzalzalah.Audio193265.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME");
				// Saves the shared current playlist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.bradetec.azzalzalah.Audio193265.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Writes the playlist through a new FileStore into an app-private file opened with
	 * MODE_PRIVATE, which replaces any existing content, then broadcasts PLAYLIST_SAVED or an
	 * error.
	 */
	private void savePlaylist(
		Playlist playlist,
		String fileName) {
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.FileStore(playlist);
			playlistLoader.state = Playlist.FileStore.State.SAVING;
			DataOutputStream stream = null;
			// Holds the first IOException. A flush or close failure is recorded only if the write
			// itself succeeded, so the root cause is the one reported.
			IOException saved = null;
			try {
				stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
				playlistLoader.write(stream);
				playlistLoader.state = Playlist.FileStore.State.SAVED;
			} catch (IOException firstException) {
				// mark the save as failed
				playlistLoader.state = Playlist.FileStore.State.FAILED;
				saved = firstException;
			} finally {
				if (stream != null) {
					try {
						// The nested try makes close run even when flush throws.
						try {
							stream.flush();
						} finally {
							stream.close();
						}
					} catch (IOException finalException) {
						if (saved == null) {
							saved = finalException;
						}
					}
				}
			}
			// All failure paths meet here, so ERROR_SAVING and its broadcast are issued once.
			if (saved != null) {
				saved.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			} else {
				setStatus(PlaylistStatus.SAVED);
				// Create intent for sending result broadcast
				Intent localIntent = new Intent();
				localIntent.setAction("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME", fileName);
				// Broadcast result
				sendBroadcast(localIntent);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Returns a Playlist only when the stored file loads without cancel or failure and is young
	 * enough; otherwise it returns null, leaving the reason in status.
	 */
	private Playlist loadPlaylist(
		String fileName,
		long maximumAge) {
	
		Playlist result = null;
		playlistLoader = new Playlist.FileStore();
		boolean failed = false;
		// The start time is taken before loading, so the age is measured from the start of the
		// load and excludes the time loading takes.
		final long timeWhenLoadStarted = System.currentTimeMillis();
		try {
			playlistLoader.load(this, fileName);
			if (playlistLoader.isCancelled()) {
				failed = true;
			} else {
				if (playlistLoader.state == Playlist.FileStore.State.FAILED) {
					failed = true;
				}
			}
			if (!failed) {
				// Example: a timestamp 1000 ms before the start with the default one-day limit
				// gives age 1000, so the playlist is FRESH. A timestamp in the future gives a
				// negative age, so it is STALE.
				long age = timeWhenLoadStarted - playlistLoader.timestamp;
				if (maximumAge <= 0 || (age >= 0 && age <= maximumAge)) { // a non-positive maximum age means the playlist never goes stale
					result = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Updates the field and persists the name. commit writes synchronously, so getStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(
		PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.bradetec.azzalzalah.Audio193265.PlaylistManager", MODE_PRIVATE); 
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every failure uses the same ERROR action, with the current status always attached; the file
	 * name and playlist id are attached only when non-null.
	 */
	private void broadcastError(
		String fileName,
		String playlistId) {
		
		// Create intent for sending result broadcast
		Intent localIntent = new Intent();
		localIntent.setAction("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			localIntent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcast result
		sendBroadcast(localIntent);
	}
	
	static boolean isExpanding(
		ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(
		ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(
		ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving here too, so the same status can satisfy both isLoading and
		// isSaving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
