package com.bradetec.azzalzalah;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the control buttons and both the item-click and the
 * context-menu listener of PlaylistAdapter, which refreshPlaylistView constructs with this
 * activity passed three times.
 */
public class Audio193265 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Looked up in onCreate and then used without a null check by playTrackAt, the receivers and
     * the click handlers, so the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds -1 until onCreate replaces it with ThemeColors.defaultColor; both share paths pass it
     * to ThemeColors.colorName to build fallback text when a track yields nothing to share.
     */
    int fallbackColor = -1;
    /**
     * Last text given to setTrackTitleText, recorded even when no title view exists, so it can be
     * saved under StatusText and shown again after a configuration change; the Stopped and
     * now-playing handlers compare it with the no_track string.
     */
    private String statusText;

    private MenuItem refreshMenuItem;
    /**
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and reset in onPause.
     * progressWhenReady defers the refresh spinner until the options menu exists,
     * needRefreshAction decides whether the refresh item stays in the menu, and refreshPending
     * makes the next service connection or list refresh start track 0. The first three go into the
     * saved bundle; refreshPending is reset to false in every onCreate.
     */
    private boolean retainingInstance, progressWhenReady, needRefreshAction, refreshPending;

    /**
     * A sound request remembered across permission round trips: pendingType holds one of the
     * MENUITEM_GROUP_SET ids (1 to 3) and pendingIndex the row position, both -1 when nothing is
     * pending. onActivityResult and onRequestPermissionsResult read them once the user has
     * answered.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private boolean playlistExpandable;
    /**
     * Read again from PodcastPreferences on every onStart; the bind and play intents themselves
     * carry player type 0.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheState;

    /**
     * Set from the swatch title colour in onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * A single Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queuing.
     */
    private Toast toast = null;
    /**
     * primaryColor tints the play, pause and skip buttons and the title and time texts;
     * secondaryColor tints the shuffle and repeat indicators when they are off. applyToolbarColors
     * overwrites both once the theme or swatch colours are known.
     */
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still reference the service; serviceBound tells whether the connection is
     * currently live.
     */
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so a
     * second onStart does not bind twice in between; onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean bindRequested, serviceBound = false;
    private AudioCacheService cacheService;
    /**
     * The enabled flags decide which context-menu entries are added and which selections are acted
     * on; they all start true and no method here assigns them afterwards.
     */
    private boolean cacheBound, ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareEnabled = true, shareMenuEnabled = true;

    /**
     * Track-info dialog state: scroll offset, whether the dialog is open, its six text fields, the
     * item whose lookup is running and the running task. Everything except the task is written to
     * the saved bundle, so an open dialog or an unfinished lookup can be picked up again after
     * rotation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by hasNewBadHtml; while they match, the stream-info query
     * for that URI is skipped. Being volatile, a write from another thread becomes visible to the
     * main thread.
     */
    volatile String lastBadHtml;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;
    private View trackInfoView;
    private CacheSyncTask cacheTask;
    private boolean blinkOn = false;
    private Playlist playlist;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables that
     * lookup callbacks post here can remove and show dialogs.
     */
    private final Handler handler = new Handler();

    private static boolean enabled = true;
    /**
     * Each run flips currentTimeView between visible and invisible, blinkOn naming the state to
     * apply next, which makes the paused time blink. Callers post it with delayMillis and set
     * running when a Paused state is seen, and remove it on Playing, Preparing and Stopped,
     * forcing the label visible again.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle visibility
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while isPlaying is true, so
     * polling ends by itself when playback pauses or stops. A position of -1 means the service has
     * none, and the label shows 0:00 in that case.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder whose serviceReference yields the service object itself,
            // so later calls go straight to the service instance.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // Aligns the seek bar with whatever the service is already doing and restarts the
            // paused-time blink if playback is paused and the blink is not yet running.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    if (!blinkTask.running) {
                        blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delayMillis);
                        blinkTask.running = true;
                    }
                }
            }

            // Reconciles playlists. A service with no playlist or an empty one is given this
            // activity's list without autoplay. A service already holding the same playlist keeps
            // it, and the activity adopts the service's instance so its current index and state
            // match what is being played. A service holding some other non-empty playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service starts playback at track 0 now that
                // the service can be reached.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the saved preferences, not from the service's modes.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service the same way as the audio connection.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this activity's cache file. If it has another file
            // loaded, ours is recorded as pending and its current file is saved first; if it
            // already has ours, nothing is pending; if it has none, ours is loaded.
            if (CACHE_FILENAME.length() > 0) {
                if (cacheService.cacheFilename != null && cacheService.cacheFilename.length() != 0) {
                    if (!CACHE_FILENAME.equals(cacheService.cacheFilename)) {
                        cacheService.pendingFileName = CACHE_FILENAME;
                        cacheService.saveCache(cacheService.cacheFilename);
                    } else {
                        cacheService.pendingFileName = "";
                    }
                } else {
                    cacheService.loadCache(CACHE_FILENAME);
                }
            }
            // A new sync task per connection. The activity field must be set before execute
            // because doInBackground reads everything through it; onStop cancels the task.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio193265.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheState = null;
        }
    };

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored, so only real rows start playback.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as item id and an action constant as group id, which is
        // how onContextItemSelected recovers both. Nothing is added for a position the playlist
        // rejects, and a null item gets the generic header but still the sound and share entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(MENUITEM_GROUP_TRACK_INFO_ID, position, 0,
                        R.string.audio_context_menu_track_info);

            } else { // No track
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasPhoneRadio is true; notification and alarm
            // sounds need no radio.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(MENUITEM_GROUP_SET_RINGTONE_ID, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENUITEM_GROUP_SET_NOTIFICATION_SOUND_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENUITEM_GROUP_SET_ALARM_SOUND_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENUITEM_GROUP_SHARE_ADDRESS_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for context-menu actions. The three SET ids also serve as runtime-permission
     * request codes and as pendingType values, so they must stay distinct from each other and from
     * the other groups onContextItemSelected handles (6, 11 to 19).
     */
    private static final int MENUITEM_GROUP_SET_RINGTONE_ID = 1;
    private static final int MENUITEM_GROUP_SET_NOTIFICATION_SOUND_ID = 2;
    private static final int MENUITEM_GROUP_SET_ALARM_SOUND_ID = 3;
    private static final int MENUITEM_GROUP_SHARE_ADDRESS_ID = 4;
    private static final int MENUITEM_GROUP_TRACK_INFO_ID = 6;
    private static final int MENUITEM_GROUP_CACHE_ID = 11;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * @return the parent activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The activities that may act as this one's parent come from the activity_000_classes
        // string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One checker shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio193265_activity_title);

        // The controls layout is inflated into the stub at run time; with the inflated id set to
        // NO_ID, the inflated root keeps whatever id its own layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the other controls only need this activity as click
        // listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // A linear layout manager is required because savePlaylistState reads its first completely
        // visible position and refreshPlaylistView scrolls back to it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = ThemeColors.defaultColor(this);
        }

        boolean trackInfoPending;
        // A restored bundle brings back the track-info dialog state, the title text and the
        // refresh flags. trackInfoPending becomes true when a lookup was in progress or the dialog
        // was showing, and it later forces a zero maximum age when an expandable playlist is
        // reloaded.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once; setTrackTitleText also stores it back into
            // statusText.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Not carried across rotation; each new instance starts with no pending refresh-play.
        refreshPending = false;

        // When the playlist manager is not already loading, an expandable playlist is requested
        // from it and the outcome comes later through PlaylistManagerReceiver, whereas a fixed
        // playlist is built here synchronously from resources.
        if (!Audio193265_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, sent as the manager's maximum
                // age; while the track-info dialog is open or its lookup pending, 0 is sent
                // instead.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                startLoadingPlaylist(maxAge);
            } else {
                // Builds the fixed playlist from four string arrays where entry i of each
                // describes track i. If any array is null or the lengths differ, items stays null.
                // Example: three files, three titles, three descriptions and three type names give
                // three AudioItems in resource order.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio193265/playlist_666908_633959_193265";
                builder.state = Playlist.Builder.State.STARTED;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio193265_track_files);
                String[] titles = res.getStringArray(R.array.Audio193265_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio193265_track_descriptions);
                String[] typeNames = res.getStringArray(R.array.Audio193265_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.STARTED;
                // The labeled block lets a cancelled builder leave before the timestamp and the
                // FINISHED state are set; in either case source, modes and owner class are filled
                // in afterwards.
                fillItems: {
                    if (files != null && titles != null && descriptions != null && typeNames != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == typeNames.length) {
                        builder.items = new ArrayList<>(files.length);
                        int count = files.length;
                        for (int i = 0; i < count; i++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break fillItems;
                            }
                            // Each type name must match an AudioItem.Type constant exactly, since
                            // Enum.valueOf throws IllegalArgumentException for any other string.
                            AudioItem.Type type = AudioItem.Type.valueOf(typeNames[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.FINISHED;
                }
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassname = getClass().getName();
                // No asynchronous load is involved, so the list can be filled right away.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running and its result will arrive through the playlist receiver.
            // Only a fresh start recomputes expandability, because a restored bundle has already
            // set it, and the spinner is shown again if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio193265_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content ad layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        InterstitialController.loadBanner(this, adLayout);

        // Records the display's rotation at creation in displayRotation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take colours from the toolbar theme; onToolbarSwatchReady
        // repaints later with swatch colours.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here must match those read in onCreate exactly, including LastBad7Html. The scroll
        // offset is read from the dialog's scroll view only while the dialog is showing; otherwise
        // no value is written and onCreate falls back to 0.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores list position, player state and current index each time the activity leaves the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read from PodcastPreferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with the START action and player type 0; the two flags
        // prevent a second bind while an earlier one is still pending or live.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bradetec.azzalzalah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradetec.azzalzalah.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // all three, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.bradetec.azzalzalah.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bradetec.azzalzalah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bradetec.azzalzalah.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bradetec.azzalzalah.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bradetec.azzalzalah.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bradetec.azzalzalah.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bradetec.azzalzalah.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes the seek bar with whatever service reference is still held; updateSeekBar
        // disables the bar when there is no service or it holds another playlist.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on each stop unless the manager is already
        // saving.
        if (playlistExpandable && !Audio193265_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // The sync task is cancelled with interruption allowed; its loops check isCancelled
        // between rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when a bind was made or requested, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache reference is dropped here, unlike audioService, so cache-dependent actions
        // fall back to intents until the next connection.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so both views are looked up again after restart; because updateSeekBar writes
        // the title only when trackTitleView is null, this also lets the next update refresh the
        // title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed even if expansion continues; onRestart and onCreate can show it
        // again.
        hideRefreshProgress();
    }

    /**
     * Asks the playlist manager service to expand the playlist in the background. The manager is
     * first given, through the static setCurrentPlaylist, a playlist built with no items assigned
     * but carrying this activity's id, saved modes and class name, then the intent passes the
     * resource ids of the four track arrays, the playlist file name and a request to save after
     * expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradetec.azzalzalah.Audio193265.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193265_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio193265/playlist_666908_633959_193265";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassname = getClass().getName();
        Audio193265_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.bradetec.azzalzalah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193265_track_files);
        intent.putExtra(
                "com.bradetec.azzalzalah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193265_track_titles);
        intent.putExtra(
                "com.bradetec.azzalzalah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193265_track_descriptions);
        intent.putExtra(
                "com.bradetec.azzalzalah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193265_track_types);
        intent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Records where the list is scrolled and what the player is doing in the activity-private
     * preferences from getPreferences, which are separate from the named preferences holding
     * shuffle and repeat modes.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREFERENCE_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        prefsEditor.putString(PREFERENCE_PLAYER_STATE,
                                playlist.playerState.name());
                        int currentIndex = playlist.currentIndex();
                        prefsEditor.putInt(PREFERENCE_CURRENT_TRACK, currentIndex);
                    }

                    // commit writes synchronously before the method returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconsidered after coming back from being stopped: a
        // manager status of EXPANDED starts a new expansion, SAVED starts a reload with the
        // one-day maximum age, and any other status changes nothing. The banner is refreshed
        // first.
        if (playlistExpandable) {
            InterstitialController.refresh();
            PlaylistStatus status = Audio193265_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadingPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running track-info lookup and drops the references that lookup and playback
        // callbacks would use.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play hands the local playlist to the service and asks it to play the playlist's
            // current index, or 0 without a playlist. Pause and stop only send the matching
            // action.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bradetec.azzalzalah.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.bradetec.azzalzalah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.playPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Change shuffle mode
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Change repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with a
                // toast for each.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is forced into the toolbar with its own icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Keeping a reference lets
        // showRefreshProgress put a spinner in it, and a spinner requested before the menu existed
        // is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's overload receives the inflater and a flag of false and produces the
        // returned result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat sub-menu entries matching the saved modes each time the
        // menu opens, so they follow changes made through the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                menuItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // List position is saved before expansion so refreshPlaylistView can scroll back
                // to it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries apply, and count as handled, only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // The go-to-current-track entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers what the service plays: its title in the listening_to format,
                // then a space and the current item's URI. Without a service track it describes
                // the local current item, and if neither branch ran it names the fallback colour.
                // Example: title T and URI U give the formatted T followed by a space and U.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = describeItem(playlist.currentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.colorName(this, fallbackColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds title, then artist, album and year in parentheses, then the URI, leaving out empty
     * parts, and wraps everything in the listening_to format. Example: title A, artist B, no
     * album, year 1999 and URI U give "A (B, 1999) U"; with no artist, album or year it is "A U";
     * an item without a title gives its bare URI; a null item formats an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String album = item.album, artist = item.artist,
                        year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0,
                        haveAlbum = album != null && album.length() > 0,
                        haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; commas go only between parts that are present, so album without
                // artist starts the list.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the row position set by onCreateContextMenu and -1 marks an item that did
        // not come from it, which goes straight to the base class.
        int track = item.getItemId();
        if (track != -1) {
            switch (item.getGroupId()) {
                // The three sound actions first make sure system settings may be modified,
                // detouring through the settings screen if not, then check storage permission in
                // setRingtoneOrRequestPermission.
                case MENUITEM_GROUP_SET_RINGTONE_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(MENUITEM_GROUP_SET_RINGTONE_ID, track);
                        } else {
                            requestWriteSettingsPermission(MENUITEM_GROUP_SET_RINGTONE_ID, track);
                        }
                    }
                    break;
                case MENUITEM_GROUP_SET_NOTIFICATION_SOUND_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(MENUITEM_GROUP_SET_NOTIFICATION_SOUND_ID, track);
                        } else {
                            requestWriteSettingsPermission(MENUITEM_GROUP_SET_NOTIFICATION_SOUND_ID, track);
                        }
                    }
                    break;
                case MENUITEM_GROUP_SET_ALARM_SOUND_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(MENUITEM_GROUP_SET_ALARM_SOUND_ID, track);
                        } else {
                            requestWriteSettingsPermission(MENUITEM_GROUP_SET_ALARM_SOUND_ID, track);
                        }
                    }
                    break;
                // Sharing a row sends describeItem's text through a plain-text send intent;
                // without a playlist or item a toast explains instead.
                case MENUITEM_GROUP_SHARE_ADDRESS_ID:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(track);
                            if (audioItem != null) {
                                String uri = describeItem(audioItem);
                                if (uri.length() == 0) {
                                    uri = getString(R.string.listening_to,
                                            ThemeColors.colorName(this, fallbackColor));
                                }

                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, uri);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                    break;
                // Track info records the item and shows the progress dialog; onPrepareDialog then
                // starts the actual lookup.
                case MENUITEM_GROUP_TRACK_INFO_ID: // Tag info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(track);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Cache downloads apply only to cacheable, non-live items. With the cache service
                // bound the call is direct; otherwise a DOWNLOAD intent with the item's URI starts
                // the service. Group 11 asks for playback after the download, group 12 only
                // downloads.
                case MENUITEM_GROUP_CACHE_ID: // Download and play
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(track);
                        if (playlistItem != null && playlistItem.isCacheable() &&
                                !playlistItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(playlistItem.uri,
                                        false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.azzalzalah.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.example.azzalzalah.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra(
                                        "com.example.azzalzalah.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(track);
                        if (playlistItem != null && playlistItem.isCacheable() &&
                                !playlistItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(playlistItem.uri,
                                        false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.azzalzalah.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.example.azzalzalah.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra(
                                        "com.example.azzalzalah.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancellation applies only when the URI's cache status is DOWNLOADING, and the
                // request goes to FileDownloader through the cache service's own context.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.itemAt(track);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.example.azzalzalah.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.example.azzalzalah.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Play-next and play both play the chosen row immediately.
                case MENUITEM_GROUP_PLAY_NEXT_ID:
                    playTrackAt(track);
                    break;
                case MENUITEM_GROUP_PLAY_ID:
                    playTrackAt(track);
                    break;
                case MENUITEM_GROUP_PAUSE_ID:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track)) {
                            audioService.playIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENUITEM_GROUP_STOP_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track)) {
                            audioService.playIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENUITEM_GROUP_RESTART_ID:
                    // Restart on the current track seeks the service to 0 and resets the cached
                    // resume position; on any other row only the cached position is reset, which
                    // needs the bound cache service. The list is redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        int start = 0;
                        boolean updateAdapter = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track)) {
                            audioService.playIndex = 0;
                            audioService.setAutoPlay(false);
                            // Seek to beginning.
                            start = 0;
                            audioService.seekTo(start);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.uriAt(track), start);
                            }
                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.uriAt(track), start);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete
                    // Delete removes the cached file for the row's URI, directly or through a
                    // DELETE intent when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(track);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(playlistItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.azzalzalah.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.example.azzalzalah.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are passed on to the base class instead of counting as
                    // handled.
                    return super.onContextItemSelected(item);
            }
            // Reached by every known group, whether or not its guards let it act.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Further context-menu group ids for playback actions, matched in onContextItemSelected.
     */
    private static final int MENUITEM_GROUP_PLAY_NEXT_ID = 14;
    private static final int MENUITEM_GROUP_PLAY_ID = 15;
    private static final int MENUITEM_GROUP_PAUSE_ID = 16;
    private static final int MENUITEM_GROUP_STOP_ID = 17;
    private static final int MENUITEM_GROUP_RESTART_ID = 18;

    /**
     * Remembers which sound to set and for which row, then asks the user to allow modifying system
     * settings. OK opens the system screen for this package with request code 50, answered in
     * onActivityResult; cancel, any other button or dismissing the dialog drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonIndex) {
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bradetec.azzalzalah"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; permission is checked again with canWriteSettings. If
        // granted, the remembered request continues to the storage-permission step; otherwise it
        // is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneOrRequestPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the group id passed by setRingtoneOrRequestPermission and the row
        // comes from pendingIndex. An empty result array, which the platform reports when a
        // request is interrupted, counts as denied. The pending request is cleared whatever the
        // outcome.
        switch (requestCode) {
            case MENUITEM_GROUP_SET_RINGTONE_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENUITEM_GROUP_SET_NOTIFICATION_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENUITEM_GROUP_SET_ALARM_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRefreshProgress() {
        // With the refresh item present the spinner replaces its icon at once; before the menu
        // exists only the wish is recorded and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            // The menu is not created yet; show the progress once it is
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the normal refresh icon, and the deferred flag
            // is cleared so a later menu creation does not show a stale spinner.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * The text setters look up their view on first use and cache it; with no such view they change
     * nothing on screen, though setTrackTitleText still records statusText.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause appears only while playing and while the service holds this playlist; in every
        // other case play shows, so exactly one of the two is visible when both exist.
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.bradetec.azzalzalah.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.bradetec.azzalzalah.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Registered in onStart for the audio service's state, now-playing text, position,
     * track-change and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another playlist does not change these controls.
            if (isServicePlayingPlaylist()) {
                if ("com.bradetec.azzalzalah.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.bradetec.azzalzalah.extra.STATE");
                    intent.getIntExtra("com.bradetec.azzalzalah.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState constant.
                    final AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing refreshes the seek bar, which restarts the once-a-second
                        // polling, shows pause and stops the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.handler.removeCallbacks(blinkTask.runnable);
                                blinkTask.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blink unless it is already running.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                if (!blinkTask.running) {
                                    blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delayMillis);
                                    blinkTask.running = true;
                                }
                            }
                            break;
                        // Preparing shows the new track's title, shows pause, stops the blink and
                        // resets bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.handler.removeCallbacks(blinkTask.runnable);
                                blinkTask.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets bar and time, shows play, stops the blink and blanks the
                        // title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.handler.removeCallbacks(blinkTask.runnable);
                                blinkTask.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bradetec.azzalzalah.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Update play bar position
                    if (seekBar != null) {
                        // Position updates only move the bar and the time label, and are ignored
                        // until a seek bar has been found.
                        int position = intent.getIntExtra("com.bradetec.azzalzalah.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.bradetec.azzalzalah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    // Empty now-playing text becomes no_track; while the service is stopped and a
                    // real title is shown, non-empty text blanks the title instead.
                    String nowPlayingText = intent.getStringExtra("com.bradetec.azzalzalah.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitleText(nowPlayingText);
                } else if (!"com.bradetec.azzalzalah.broadcast.TRACK_CHANGED".equals(intentAction)
                        && "com.bradetec.azzalzalah.broadcast.ERROR".equals(intentAction)) {
                    // Error broadcasts put their message in the title area; TRACK_CHANGED matches
                    // no branch.
                    String message = intent.getStringExtra("com.bradetec.azzalzalah.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts.
            String intentAction = intent.getAction();
            if ("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old one: true when the service has none or the same playlist.
                boolean shouldPlay = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The loaded playlist comes from the manager's static slot and takes the saved
                // modes, overriding whatever modes it was stored with.
                Playlist retrieved = Audio193265_PlaylistManager.getCurrentPlaylist();
                if (retrieved != null) {
                    playlist = retrieved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service, redraws the list and indicators, then writes the loaded
                    // playlist back to its file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylistToFile();
                    // A service that held no playlist or the old one receives the new instance.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }

                    updateSeekBar();

                    // If playback on this playlist is paused, the blink resumes.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                if (!blinkTask.running) {
                                    blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delayMillis);
                                    blinkTask.running = true;
                                }
                            }
                        }
                    }
                }
            } else if ("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // No usable saved playlist, so it is expanded from resources.
                expandPlaylist();
            } else if ("com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Mirrors the loaded case without saving, because expandPlaylist already asked the
                // manager to save after expanding, and hides the spinner even when no playlist was
                // retrieved.
                boolean shouldPlay = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist retrieved = Audio193265_PlaylistManager.getCurrentPlaylist();
                if (retrieved != null) {
                    playlist = retrieved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)
                    && "com.bradetec.azzalzalah.Audio193265.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only an ERROR_EXPANDING status reacts, by hiding the spinner; the status extra
                // must name a PlaylistStatus constant. PLAYLIST_SAVED is ignored.
                String statusName = intent.getStringExtra(
                        "com.bradetec.azzalzalah.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a playlist; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                Playlist current = playlist;
                boolean equal;
                // Equal means the same instance or all ten listed fields equal through
                // ObjectUtils.equal. The receivers assign the playlist field before calling, so
                // this compares the service's playlist with the new one.
                if (current == servicePlaylist) {
                    equal = true;
                } else if (current != null) {
                    equal = ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.source, current.source)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.state, current.state)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.ownerClassname, current.ownerClassname)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems);
                } else {
                    equal = false;
                }
                // When they differ and isSameAs also reports different playlists, the method
                // returns and the service keeps its own.
                if (!equal) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The index kept is the service playlist's current index when its item there
                    // is the one the service plays. Otherwise the playing item is searched in the
                    // new list, first with equals, then by URI ignoring case. Example: the service
                    // plays song.mp3, whose metadata changed on reload and which now sits at
                    // position 4; equals fails, the URI pass finds 4.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameItem(
                            servicePlaylist.itemAt(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached both for an equal playlist and for a different one that isSameAs accepts,
            // and for a service without a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service playlist, the indicator and the
     * named preferences, toasting only when a message is given; the menu entries pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE draws a new order each time it is applied.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = false;
                if (playlist != null) {
                    // The service copy takes the local shuffled order when the local list has one
                    // and the sizes agree or the service list is empty, so both advance in the
                    // same order; otherwise it shuffles on its own. Example: both lists hold 12
                    // items, so the service receives a copy of the local 12-item order.
                    if (playlist.shuffledItems != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffledItems = new ArrayList<AudioItem>(
                                playlist.shuffledItems);
                        same = true;
                    }
                }
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save setting in local prefs.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only tints the current drawable with the primary colour; the other modes also
        // reset the drawable and use the secondary colour.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The saved name is read with SEQUENTIAL as default. Because valueOf returns a constant or
     * throws, the fallbacks to playlist, service and SEQUENTIAL are reached only when
     * getSharedPreferences returns null; a stored name that is not a constant throws
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String defaultModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFERENCE_PLAYLIST_MODE,
                    defaultModeName));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Repeat mode goes to the service first, then the local playlist, indicator and preferences;
     * the service playlist's field is not set here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeat(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save setting in local prefs.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Single-track repeat uses its own icon, all-tracks the normal icon, both tinted with the
        // primary colour; off and any other value use the normal icon in the secondary colour.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as loadShuffleMode, with OFF as the default name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The adapter is created on first use with this activity as context and both listeners; later
     * calls only swap its playlist so listeners and view state stay in place.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the position savePlaylistState stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // A pending refresh plays track 0 when the service is stopped, or paused on another
            // playlist; && binds tighter than ||, so a stopped service plays whatever playlist it
            // held.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // Checks only that the service holds this playlist, not that audio is playing; false
        // without a service or a playlist.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void playTrackAt(int position) {
        // Moves the local cursor first, then reads the row through the adapter's playlist. With an
        // item and a service, the playlist is handed over and the play action carries the row as
        // TRACK_INDEX; without a service nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = null;
        if (adapter != null && adapter.playlist != null) {
            playlistItem = adapter.playlist.itemAt(position);
        }
        boolean canPlay = playlistItem != null;
        if (canPlay && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.bradetec.azzalzalah.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view lets the next updateSeekBar write the new track's
            // title.
            trackTitleView = null;

            // If the connection is gone the same play intent is used to bind again; otherwise the
            // bar is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void startLoadingPlaylist(long maxAge) {
        // Sends the playlist file name and maxAge in milliseconds to the manager;
        // PlaylistManagerReceiver handles the outcome.
        Intent intent = new Intent("com.bradetec.azzalzalah.Audio193265.PlaylistManager.action.LOAD", null,
                this, Audio193265_PlaylistManager.class);
        intent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Request code for the system settings screen, checked in onActivityResult; it differs from
     * the permission request codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * @return true if the app may modify system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 modifying settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * @return true if there is no telephony manager or the device has a phone radio
     */
    private boolean hasPhoneRadio() {
        // A device without a telephony manager counts as having a radio, so the ringtone entry
        // stays available there.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private void applyToolbarColors(int color) {
        // -1 means take the primary colour from the toolbar theme; if that theme attribute
        // resolves to 0, primaryColor keeps its previous value. The secondary colour starts equal
        // to primary and is then resolved from the same theme with primary passed along. Playback
        // buttons and texts get primary, shuffle and repeat indicators secondary.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Audio193265.this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.themedContext(Audio193265.this, toolbarTheme);
                primaryColor = ThemeUtils.resolveColor(toolbarContext);
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.themedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.resolveColor(toolbarContext, primaryColor);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageButton) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void updateSeekBar() {
        // Looks the bar up again on every call. It is enabled only while the service holds this
        // playlist; with a track loaded the maximum becomes the duration and both times are shown,
        // -1 in either giving 0:00, and polling starts when playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when no title view is cached, which is the case
                    // after playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only while
                // the service still holds this playlist, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }
                });
                // Buttons follow whether the service is playing at this moment.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.bradetec.azzalzalah.Audio193265.PlaylistManager.action.SAVE",
                null, this, Audio193265_PlaylistManager.class);
        saveIntent.putExtra("com.bradetec.azzalzalah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is placed in the manager's static slot before the SAVE intent starts, since
        // the intent carries only the file name.
        Audio193265_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        // One listener serves both buttons and tells them apart by button index; the cancel
        // listener covers dismissal by back press or outside tap.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setRingtoneOrRequestPermission(int type, int index) {
        // Records the request, then checks storage permission. If it is not granted, a rationale
        // dialog whose OK requests it is shown first, or the request is made directly; either way
        // the group id is the request code, answered in onRequestPermissionsResult. If granted,
        // the group maps to a RingtoneManager type and the pending request is cleared.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonIndex) {
                                switch (buttonIndex) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio193265.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case MENUITEM_GROUP_SET_RINGTONE_ID:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENUITEM_GROUP_SET_NOTIFICATION_SOUND_ID:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENUITEM_GROUP_SET_ALARM_SOUND_ID:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Setting a sound needs mounted external storage, a valid track index and a track that is not
     * live. Type 1, the ringtone, additionally requires hasPhoneRadio() to be true. Every
     * failure path ends in a toast rather than an exception.
     */
    private void setRingtoneOfType(int track, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.itemAt(track);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.bradetec.azzalzalah.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.bradetec.azzalzalah.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.bradetec.azzalzalah.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string
                                        .unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast
                        .LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names for toasts; any other value throws
        // IllegalArgumentException, and the callers here pass only those three.
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor) {
        // A title colour of -1 leaves the controls background alone; the body colour goes to
        // applyToolbarColors, where -1 falls back to the toolbar theme.
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchBodyColor);
    }

    /**
     * Reconciles the cache service's records with the playlist and current playback on a worker
     * thread, returning true when any record changed so onPostExecute redraws the list. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio193265 activity;

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                String mediaState = Environment.getExternalStorageState();
                // Downloaded files are checked only on mounted storage, read-only included;
                // otherwise every downloaded flag found in the playlist is cleared.
                boolean isMounted = Environment.MEDIA_MOUNTED.equals(mediaState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
                boolean download = Connectivity.isDownloadAllowed();
                // With a service, each cached row also has queued downloads started when
                // downloading is allowed, stale PLAYING or STREAMING marks reset to STOPPED, and
                // the current track marked STREAMING, PLAYING or PAUSED.
                if (activity.audioService != null) {
                    // Despite its name this is the activity's own playlist; inService tells
                    // whether the service holds the same one.
                    Playlist servicePlaylist = activity.playlist;
                    boolean inService = servicePlaylist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = inService ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = servicePlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = servicePlaylist.itemAt(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // Current-track matching compares normalized URLs ignoring case, so
                            // differing spellings of one address count as the same track.
                            boolean isCurrent = currentItem != null &&
                                    playlistItem.uri != null && currentItem.uri != null &&
                                    AudioItem.normalizeUrl(playlistItem.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUrl(currentItem.uri));
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                boolean downloaded = false;
                                if (cacheItem.downloaded) {
                                    if (isMounted && activity.cacheService != null &&
                                                uri != null && uri.length() > 0) {
                                        File file = new File(
                                                activity.cacheService.getFilePath(uri));
                                        downloaded = file.exists();
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;

                                if (download && status == CacheItem.Status.QUEUED) {
                                    // Queued downloads start only for cacheable, non-live items.
                                    if (playlistItem.isCacheable() &&
                                            !playlistItem.type.isLive()) {
                                        activity.cacheService.downloadFile(playlistItem.uri, false,
                                                false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // A playing or streaming mark is reset on any row that is not
                                    // the service's current track of this playlist.
                                    if (!inService || !isCurrent) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row is marked last, so its mark overrides what the
                            // status checks above did; when the service is neither playing nor
                            // paused the row keeps its status.
                            if (inService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else { // activity.audioService == null
                    // Verify downloads
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;
                                    if (isMounted && activity.cacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        File file = new File(
                                                activity.cacheService.getFilePath(uri));
                                        downloaded = file.exists();
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Object result) {
            // Results of a cancelled task are ignored, and the list is redrawn only when a record
            // changed.
            if (!isCancelled() && (Boolean) result) {
                // Update adapter if there was changes to cache item
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * <p>Applications should preferably override {@link #onCancelled(Object)}.
         * This method is invoked by the default implementation of
         * {@link #onCancelled(Object)}.</p>
         * <p>
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         *
         * @see #onCancelled(Object)
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled() {}
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is shown. In the info dialog each of the five sections
        // appears with its heading and divider only when its text is non-empty; an empty title
        // shows track_has_no_title instead.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is flagged as showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted so it runs after layout, when the
                                // text's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Preparing the progress dialog starts the lookup. Live items query stream
                // information unless their URI equals lastBadHtml, in which case the item alone
                // fills the dialog. Other items read tags from the asset file or from the URI;
                // results are posted through handler so the dialog swap runs on the main thread.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (hasNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
                                    new ShoutcastInfoTask.Callback() {
                                        @Override
                                        public void onShoutcastInfo(ShoutcastInfo info) {
                                            showTrackInfo(item, info);
                                        }
                                    });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onMetadata(final TrackMetadata metadata) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // Without metadata the item's title is used and album,
                                            // artist and year are empty; the description always
                                            // comes from the item.
                                            trackInfoTitle = metadata != null && metadata.title != null
                                                    ? metadata.title : item.title;
                                            trackInfoAlbum = metadata != null ? metadata.album : "";
                                            trackInfoArtist = metadata != null ? metadata.artist : "";
                                            trackInfoYear = metadata != null ? metadata.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Asset path example: folder audio and URI a.mp3 give audio/a.mp3;
                                // a null or empty folder gives a.mp3.
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An asset that cannot be opened still shows the dialog with the
                                // item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataInfoTask metadataTask = new MetadataInfoTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, the progress dialog is simply removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    private boolean hasNewBadHtml(String uri) {
        // True for any non-null URI that differs from lastBadHtml, including every non-null URI
        // while lastBadHtml is null; false for a null URI.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the lookup state at once, then posts the swap from progress dialog to info
        // dialog, scrolled to the top.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Stream info other than the ShoutcastInfo.empty() instance, compared by identity, puts
        // the current song under the title after a blank line and builds a five-line summary:
        // status, current and unique listeners, peak, maximum and bitrate. Example: title Station
        // with current song Tune gives Station, two line separators, then Tune. Artist, album and
        // year are cleared in every case.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs are created once per id until removeDialog; the progress dialog is
        // removed after each lookup so the next request creates and prepares it afresh.
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the lookup and forgets
                                // its item, so the saved bundle no longer records a pending
                                // lookup.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated info layout is kept in trackInfoView for onPrepareDialog and for
                // saving its scroll offset.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so
                                // onSaveInstanceState stops recording its scroll and onCreate no
                                // longer forces a zero maximum age for it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows the fetched details of the item in the info dialog, as a track info lookup does.
     */
    static void showTrackDetails(Audio193265 activity, AudioItem item, TrackDetails trackDetails) {
        // These static helpers act on an activity's track-info state from outside an instance
        // method; showTrackDetails hands display to Audio193265_TrackInfoListener, and the others
        // reset the same fields showTrackInfo resets.
        new Audio193265_TrackInfoListener(activity, item).onTrackInfo(trackDetails);
    }

    /** Resets the info dialog's scroll. */
    static void resetTrackInfoScroll(Audio193265 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Clears the running lookup. */
    static void clearTrackInfoTask(Audio193265 activity) {
        activity.trackInfoTask = null;
    }

    /** Clears the item being looked up. */
    static void clearGettingTrackInfoItem(Audio193265 activity) {
        activity.gettingTrackInfoItem = null;
    }

    /**
     * Ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    // Preference keys
    static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the activity-private preferences; savePlaylistState writes them and
     * refreshPlaylistView reads the list index.
     */
    static final String PREFERENCE_LIST_INDEX = "listIndex";
    static final String PREFERENCE_PLAYER_STATE = "playerState";

    /**
     * Named preferences holding the shuffle and repeat mode names, read by loadShuffleMode and
     * loadRepeatMode.
     */
    private static final String PREFERENCES_NAME = "com.bradetec.azzalzalah.AudioActivity";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File names passed to the playlist manager and the cache service.
     */
    private static final String PLAYLIST_FILENAME = "Audio193265_playlist.json";
    private static final String CACHE_FILENAME = "Audio193265_cache.dat";

    /**
     * Rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
}
