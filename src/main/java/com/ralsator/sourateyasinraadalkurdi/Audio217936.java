package com.ralsator.sourateyasinraadalkurdi;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio217936 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackAdapterListener, TrackAdapter.ContextMenuListener, PlaybackListener.StateListener, PlaybackListener.ProgressListener {

    private static boolean sIsPlaying = true;
    private static final String AD_UNIT_NAME = "material";
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached, passing AD_UNIT_NAME as the key.
     */
    private static AndromoActivity.ParentNavigation sAndromoHelper = new AndromoActivity.ParentNavigation();

    /**
     * Set by onToolbarSwatchReady only when it receives a colour other than -1, and then applied
     * as the background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * Passed to the bound cache service when cacheConnection connects: the first name goes to
     * selectFileToPlay and the second to mergeFile, in that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_MERGE_FILENAME = "Audio217936_cache.dat";

    /**
     * Extra key that carries the playlist file name. The load, save and expand intents all send
     * the same name, so the file that a save or expand writes is the file a later load reads.
     */
    private static final String PLAYLIST_FILE_NAME_EXTRA = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.FILENAME";

    /**
     * Preference file that holds only the shuffle and repeat modes. The list scroll position is
     * kept separately in the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.example.sourateyasinraadalkurdi.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Int extra on the launch intent that names a track index to start automatically. Its default
     * of -1 means no automatic start.
     */
    private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";

    /**
     * Ids for the managed dialogs. DIALOG_GET_TRACK_INFO is a spinner shown while a background
     * task fetches metadata; showTrackInfo then removes it and shows DIALOG_TRACK_INFO with the
     * result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Each of these codes is used three ways: as the permission request code, as the value held in
     * pendingPermRequest, and as the selector in setSoundWithPermission. The write-settings screen
     * uses the separate code 50 through onActivityResult.
     */
    private static final int REQUEST_CALL_ROTATE_RINGTONE_FROM_PLAYLIST = 1;
    private static final int REQUEST_CALL_ROTATE_NOTIFICATION_SOUND_FROM_PLAYLIST = 2;
    private static final int REQUEST_CALL_ROTATE_ALARM_SOUND_FROM_PLAYLIST = 3;
    private static final int REQUEST_CALL_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * A context item whose id is -1 is passed straight to the superclass. Every other item id is
     * read as the position of a track in the playlist.
     */
    private static final int OPTIONS_MENU_ID = -1;
    /**
     * A context item's group id selects its action in onContextItemSelected.
     * onCreateItemContextMenu in this class adds the track-info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int MENU_GROUP_RINGTONE_FROM_TRACK = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND_FROM_TRACK = 2;
    private static final int MENU_GROUP_ALARM_SOUND_FROM_TRACK = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TOGGLE_AUDIO_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD_AUDIO = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_AUDIO = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_CACHED_TRACK = 15;
    private static final int MENU_GROUP_STOP_TOGGLE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SET_AUDIO_CACHE_PRIORITY = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOADED_FILE = 19;

    /**
     * Holds the last text given to setTrackTitle, even when the title view could not be found.
     * Several paths compare it with the no_track string to decide whether to replace or clear the
     * title, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Assigned in onServiceConnected and set back to null in onDestroy. Almost every playback path
     * checks it for null first and skips its work while the service is absent.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * When this is null, the cache actions start AudioCacheService with action intents instead of
     * calling its methods directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * True when a saved playlist file exists. It decides whether onCreate and onRestart load
     * through the playlist manager, and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both the playlist and the bound service are present.
     * onCreate clears it, and onServiceConnected and refreshAdapter clear it once they act on it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only while the options menu keeps its refresh item. progressActive
     * records a spinner request made before that item existed, and onCreateOptionsMenu honours it.
     * needRefreshAction decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    private boolean needRefreshAction;

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog displays them,
     * and they are saved and restored across recreation. A null or empty value hides its section.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set from the context menu and cleared once the
     * result is shown or the fetch is cancelled. A non-null value restored in onCreate makes the
     * fetch run again.
     */
    AudioItem pendingItem;
    /**
     * The background fetch in progress. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    ProgressBlinker infoTask;
    /**
     * Live-stream url that isNewStreamUrl treats as already known; saved across recreation.
     */
    volatile String lastBadStreamUrl;

    /**
     * The playlist shown in the list. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, and by the service's own copy on connect when sameAs matches.
     */
    private Playlist playlist;
    private CacheService cacheStatus;

    /**
     * View references are looked up lazily on first use. onStop and playTrack reset trackTitleView
     * and seekBar so they are looked up again, and a null trackTitleView also makes updateSeekBar
     * refresh the title from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Set in onCreate from AppInfo.defaultToolbarTheme when still -1, and passed to
     * AppInfo.defaultShareText to build the fallback share text.
     */
    int listIndexHint = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * pendingPermRequest holds one of the REQUEST_CALL_* sound codes, and pendingPermPosition
     * holds the track position. A value of -1 in either means nothing is pending.
     * Together they carry a request across the write-settings screen and the storage-permission
     * prompt, and every outcome of those prompts resets both to -1.
     */
    private int pendingPermRequest = -1;
    private int pendingPermPosition = -1;

    /**
     * Each receiver is non-null exactly while it is registered: onStart registers any that are
     * null, and onStop unregisters each one and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * A single Toast object is created once and reused, so each message from showToast replaces
     * the text of that object rather than creating a new toast.
     */
    private Toast toast = null;
    /**
     * Both colours start with the same value and are recomputed by applyThemeColors. Play controls
     * and time texts use the active colour, and shuffle and repeat in their off state use the
     * inactive colour.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBound becomes true only when the connection arrives. serviceStarted becomes true as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Each flag hides its context menu entry in onCreateItemContextMenu and blocks the matching
     * action in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Flipped by titleBlinker on every tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity. showTrackInfo and
     * onPrepareDialog post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent. Whichever of onServiceConnected or refreshAdapter
     * first has both a playlist and a service plays it and resets this back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * All three receivers are registered with this manager, so they receive only broadcasts sent
     * inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills its fields, and onSaveInstanceState reads
     * the scroll position of its scroll view.
     */
    private View trackInfoView;

    /**
     * Builds the share text as "title (artist, album, year)" from the non-empty parts only, adds
     * the uri after a space for remote items, and uses the uri alone when there is no title. For
     * example, title "T", no artist, album "B" and year "Y" give "T (B, Y)". The result is always
     * wrapped in the listening_to format string.
     */
    private String listeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistOK = artist != null && artist.length() > 0;
                boolean albumOK = album != null && album.length() > 0;
                boolean yearOK = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty. Separators are placed so the text never starts or ends with a comma.
                if (artistOK || albumOK || yearOK) {
                    title += " (";
                    if (artistOK) {
                        title += artist;
                        if (albumOK) {
                            title += ", ";
                            title += album;
                        }
                        if (yearOK) {
                            title += ", ";
                            title += year;
                        }
                    } else if (albumOK) {
                        title += album;
                        if (yearOK) {
                            title += ", ";
                            title += year;
                        }
                    } else if (yearOK) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also show their uri so the shared text points to the stream or
                // file. A space separates it from the title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + ' ';
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request, then checks storage permission. If the permission is missing,
     * it asks for it, either after a rationale dialog or directly, using soundType as the request
     * code, and onRequestPermissionsResult finishes the work. If the permission is already
     * granted, it maps the code to a RingtoneManager type, calls setAsSound right away, and clears
     * the pending values.
     */
    private void setSoundWithPermission(int soundType, int position) {
        pendingPermRequest = soundType;
        pendingPermPosition = position;
        if (ContextCompat.checkSelfPermission(Audio217936.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier denial. In that case the request
            // is made only after the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio217936.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio217936.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    }
                                    // showConfirmDialog attaches this one listener to both
                                    // buttons. Any button other than OK, like a cancel by back or
                                    // by touching outside, drops the pending request.
                                    case Dialog.BUTTON_NEGATIVE: {
                                        pendingPermRequest = -1;
                                        pendingPermPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermRequest = -1;
                                        pendingPermPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio217936.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // The RequestCall codes 1 to 3 map to the ringtone, notification and alarm types. Any
            // other code sets nothing, but the pending values are still cleared below.
            switch (soundType) {
                case REQUEST_CALL_ROTATE_RINGTONE_FROM_PLAYLIST:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CALL_ROTATE_NOTIFICATION_SOUND_FROM_PLAYLIST:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CALL_ROTATE_ALARM_SOUND_FROM_PLAYLIST:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing how old a cached copy may
     * be before it is fetched again. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.action.LOAD",
                null, this, Audio217936_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_FILE_NAME_EXTRA, "Audio217936_playlist.json");
        loadIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears infoTask and pendingItem first, so neither a later cancel nor a saved state restarts
     * the fetch. The dialog work is posted to mainHandler, which removes the spinner dialog and
     * shows DIALOG_TRACK_INFO with the new text.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String message, title;
                    // The empty StreamInfo is compared by identity with StreamInfo.empty(). Either
                    // that value or null leaves only the item's own title, with an empty status
                    // message.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            // A stream title, when present, is appended below the track title
                            // after two line separators.
                            title = item.title + nl + nl + info.getTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero online value chooses the online status string.
                        int status = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String listeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.totalListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        // The message is five lines joined by the line separator: online status,
                        // current and total listeners, peak listeners, max listeners, and bitrate.
                        message = getString(status) + nl + listeners + nl + peak + nl + max + nl + bitrate;
                    } else {
                        title = item.title;
                        message = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = message;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    // Only the title, the stream status text and the description remain visible.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll position is reset so a newly shown dialog opens at the top
                    // instead of at the position of the previous one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, keeping both in
     * the same shuffle order when that is possible. It then updates the icon, stores the mode and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Make sure the service's playlist is similarly shuffled.
                boolean shuffleServicePlaylist = true;
                // The local order is copied when the service playlist is empty or has the same
                // number of items. For example, a local shuffleOrder of size 10 and 10 service
                // items are copied, while 10 against 12 makes the service shuffle on its own.
                if (playlist != null && playlist.shuffleOrder != null
                        && (svcPlaylist.items == null || svcPlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == svcPlaylist.items.size())) {
                    // Service's shuffleOrder list has the correct size, so copy it to the service
                    // from our playlist.
                    svcPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffleServicePlaylist = false;
                }
                if (shuffleServicePlaylist) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // The mode is stored under PLAYLIST_MODE_KEY. getShuffleMode reads this key before
                // it looks at the playlist or the service, so the stored value decides the mode
                // everywhere.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour. SEQUENTIAL and any
     * other value reset the shuffle drawable and tint it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            int iconColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveIconColor;
                    break;
                case SHUFFLE:
                    iconColor = activeIconColor;
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(inactiveIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the local playlist, so both follow the new mode. The
     * icon, the stored preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK uses the repeat-one drawable.
     * The filter set after the switch decides the final tint: inactive for OFF, active for the
     * other two.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            int iconColor;
            switch (mode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    iconColor = activeIconColor;
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener receives both OK and Cancel and tells them apart by the button
     * value. The cancel listener covers a dismissal by back or by touching outside, which fires
     * neither button.
     */
    private void showConfirmDialog(String message,
                                 final DialogInterface.OnClickListener confirmListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while the service is playing and
     * holds a playlist that sameAs matches this screen's. Both buttons are looked up lazily, and a
     * button missing from the layout is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null. Otherwise true unless the url equals lastBadStreamUrl, which makes a live-stream
     * info request skip the network fetch.
     */
    boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Records the pending request, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package, and onActivityResult with code 50 continues through
     * setSoundWithPermission if the permission was granted. Any other outcome clears the pending
     * values.
     */
    private void requestWriteSettings(int soundType, int position) {
        pendingPermRequest = soundType;
        pendingPermPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_CALL_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                                break;
                            }
                            default: {
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String message) {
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

    /**
     * An argument of -1 means no swatch colour was supplied, so the active colour comes from the
     * toolbar theme's text colour when that theme resolves to a non-zero id. The inactive colour
     * starts equal to the active one and is replaced by a blend of theme and active colour when a
     * theme exists. The colours are then applied to the playback controls, the time texts and the
     * two indicators.
     */
    private void applyThemeColors(int toolbarIconColor) {
        if (toolbarIconColor != -1) {
            activeIconColor = toolbarIconColor;
        } else {
            int theme = ThemeAttributes.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeIconColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemeResource(this, theme));
            }
        }
        inactiveIconColor = activeIconColor;
        int theme = ThemeAttributes.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeAttributes.blendColor(ThemeAttributes.getThemeResource(this, theme), activeIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid position. It refuses live streams,
     * and refuses ringtones on devices without telephony. Otherwise it starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type; soundType here is that
     * type, not a RequestCall code.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position yields a null item, which shows the could-not-get-item
                // error below.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent rotateIntent = new Intent(this, SetRingtoneService.class);
                    rotateIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.SetRingtoneService.AUDIO_ITEM", item);
                    rotateIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    rotateIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(rotateIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service with start index 0 and
     * no pending start, and sends a play intent for the position. The item is read through the
     * list adapter, so nothing is sent to the service when there is no adapter or no service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service again.
            trackTitleView = null;
            // When not yet bound, serviceStarted is set before bindService so onStart does not
            // bind a second time. The connection callback then refreshes the seek bar.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralsator.sourateyasinraadalkurdi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralsator.sourateyasinraadalkurdi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion from resources, and ERROR with status ERROR_EXPANDING stops
     * the refresh spinner. SAVED matches the filter but is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous one. It is true when the service has no playlist or
                // holds a playlist that sameAs matches the old one.
                boolean playlistServiceReady = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                // Both modes are read before the field changes. Because the stored preferences
                // take precedence, any modes inside the loaded file are overwritten by the user's
                // stored choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes the loaded playlist through a static accessor. A null result
                // leaves the current playlist unchanged.
                newPlaylist = Audio217936_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and play state into the new playlist
                    // when the service is already playing a matching one.
                    handPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back through the manager, with the modes just
                    // applied.
                    savePlaylist();
                    // The service is given the new playlist and start index 0 only when it had no
                    // playlist or held the one this screen showed before the load.
                    if (playlistServiceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // A paused service playing this list makes the elapsed time blink, as
                            // it does on a Paused broadcast.
                            if ((audioService.getState() == AudioService.State.Paused) && (titleBlinker != null)) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the array
                // resources. expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;
                boolean playlistServiceReady = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio217936_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistServiceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner that expandPlaylist started, whether or not a playlist was
                // returned.
                stopProgressRefresh();
            } else if (!"com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistState = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.STATUS");
                if (playlistState != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send a constant's name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistState);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service plays another playlist, so the controls
            // reflect only playback of this list.
            if (!isPlayingCurrentPlaylist()) return; // only care if our current playlist is in the audioService
            if ("com.ralsator.sourateyasinraadalkurdi.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.STATE");
                intent.getIntExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so STATE_CHANGED must carry
                // a State constant's name.
                AudioService.State state = AudioService.State.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button early and resets position and time to zero
                    // before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position and restarts the one-second
                        // progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause makes the elapsed time blink until playback resumes or stops.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared only if it shows something other than the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the rows reflect the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsator.sourateyasinraadalkurdi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds, as it is passed to
                    // TimeFormatter.formatMillis. The update is skipped while the seek bar is not
                    // cached, such as after onStop.
                    int seekPosition = intent.getIntExtra("com.ralsator.sourateyasinraadalkurdi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.ralsator.sourateyasinraadalkurdi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.NOW_PLAYING_TEXT");
                String nowPlayingText;
                // A missing or empty text shows no_track. While the service is stopped and a real
                // title is shown, the new text is replaced by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    nowPlayingText = nowPlaying;
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ralsator.sourateyasinraadalkurdi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralsator.sourateyasinraadalkurdi.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, takes the service from the binder's reference, refreshes the seek bar, and
     * blinks the time if paused. It then settles which playlist object both sides use and runs any
     * pending automatic start.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if ((audioService.getState() == AudioService.State.Paused) && (titleBlinker != null)) {
                        titleBlinker.start();
                    }
                }
            }
            // Use the service's copy of our playlist if it already has one; otherwise
            // hand our playlist to the service.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that sameAs matches is adopted, so the screen and
                // the service share one object with the same index and order. A non-empty service
                // playlist that does not match is left alone. An empty or missing one receives
                // this screen's playlist.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // if this is our playlist then we can use the service's version of it
                    if (playlist.sameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                }
                // An explicit autoplay index takes precedence over autoPlayPending, and both are
                // cleared once handled. This runs only when a playlist already exists; otherwise
                // refreshAdapter handles the automatic start when the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Names the cache file to use first and then the file to merge, using the two
            // constants.
            audioCacheService.selectFileToPlay(CACHE_FILENAME);

            audioCacheService.mergeFile(CACHE_MERGE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so the elapsed time
     * blinks while playback is paused. stopTitleBlink stops it and leaves the view visible.
     */
    private TextBlinker titleBlinker = new TextBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, and posts itself again after
     * 1000 ms only while the service is playing. The loop therefore ends on pause or stop, or once
     * onStop has cleared the seek bar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemSelected(int position) {
        // Negative positions are ignored. A valid one is played through playTrack.
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases the activity type and appends "_event", so "Audio" gives "audio_event".
     */
    private static String analyticsEventName() {
        return (ANALYTICS_ACTIVITY_TYPE).toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return sAndromoHelper.isReachable(this, AD_UNIT_NAME);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // Stores the first fully visible row so restoreListScroll can return to it when the
        // adapter is next refreshed.
        super.onPause();
        saveListScroll();
        retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {
        // -1 means no swatch colour, in which case the controls background stays unchanged and
        // applyThemeColors falls back to theme colours.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarIconColor);
    }

    /**
     * Checks the submenu entries that match the current modes. SEQUENTIAL checks shuffle off and
     * any other mode checks shuffle on. Repeat defaults to the off entry unless the mode is
     * ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CALL_WRITE_SETTINGS_PERMISSION: {
                // On return from the system write-settings screen, a granted permission resumes
                // the stored request. That request still goes through the storage-permission check
                // in setSoundWithPermission. A denial drops the request.
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingPermPosition != -1) {
                        setSoundWithPermission(pendingPermRequest, pendingPermPosition);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermPosition = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // pendingItem is saved so onCreate can resume an unfinished fetch. The dialog's scroll
        // offset is read from the live view only while the dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner request, the refresh-item flag and expandability are kept, so a recreated
        // screen rebuilds the same options menu state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // changed makes this method report the item as handled. Shuffle items never set it, and
        // repeat items set it only when a playlist exists, so in those cases
        // super.onOptionsItemSelected also runs.
        boolean changed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                changed = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changed = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // Uses the service's current track title when it is real, meaning neither empty
                // nor no_track, and adds the uri for remote items. Without a service track, the
                // playlist's current item is used. If no text results, the default share text
                // built with listIndexHint is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle == null || trackTitle.length() <= 0
                            || trackTitle.equals(getString(R.string.no_track))) {
                    } else {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + ' ';
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        text = listeningToText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.defaultShareText(
                            Audio217936.this, listIndexHint));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                changed = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, because the expanded playlist arrives later and
                // refreshAdapter restores the position from the stored value.
                saveListScroll();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                changed = true;
                break;
            }
        }
        return changed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart, a playlist that the manager reports as EXPANDED is expanded again. One
        // reported as SAVED is reloaded with a maximum age of 24*60*60*1000 = 86,400,000 ms.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio217936_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long newerThan = 24 * 60 * 60 * 1000;   // re-fetch playlist more than a day old
                requestPlaylistLoad(newerThan);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field because onPrepareDialog fills it every time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording the dialog as showing, so a recreated screen does not
                                // reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling the spinner also cancels the running fetch and drops the
                        // pending item, so neither the result nor a recreation brings the dialog
                        // back.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time showDialog is called, including when the platform reshows managed dialogs
        // after recreation, so the views are refilled from the fields each time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Returns without filling anything when the dialog is not meant to be showing or
                // its view has not been inflated.
                if (!showingTrackInfo || trackInfoView == null) return;
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text;
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        } else {
                            text = trackInfoTitle;
                        }
                        titleView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, made of a heading, a divider and a text view, is hidden as a
                    // group when its text is null or empty and shown with the text otherwise. The
                    // same pattern repeats for album, year, stream status and description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only when the description section
                            // is shown. Posting the scroll lets the view finish layout first.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once the view has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Without a pending item there is nothing to fetch, and a NoPendingTrackInfo
                // runnable is posted instead.
                if (pendingItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new NoPendingTrackInfo(this));
                    }
                    break;
                }

                if (pendingItem.source.isLiveStream()) {
                    // A url equal to lastBadStreamUrl skips the network fetch and shows empty stream
                    // info.
                    if (isNewStreamUrl(pendingItem.uri)) {
                        // The fetch runs on TrackInfoTask, and infoTask keeps it so cancel and
                        // onDestroy can stop it.
                        AudioItem item = pendingItem;
                        StreamTrackInfoListener cb = new StreamTrackInfoListener(Audio217936.this, item);
                        TrackInfoTask task = new TrackInfoTask(cb);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    AudioItem item = pendingItem;
                    FileTrackInfoListener cb = new FileTrackInfoListener(Audio217936.this, item);
                    // Asset tracks are opened through an AssetFileDescriptor and read by
                    // RemoteInfoTask. Other files and remote urls go to MetadataTask with the uri.
                    if (item.isAsset()) {
                        RemoteInfoTask task = new RemoteInfoTask(cb);
                        infoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "audio" and url "t1.mp3" open "audio/t1.mp3". A restored
                            // screen whose playlist is still loading opens the url as it is.
                            String pathName = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                pathName = playlist.folder + '/' + pathName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(pathName);
                            task.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // TrackInfoLoadFailure runnable is posted for the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoLoadFailure(Audio217936.this, item));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(cb);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned as an always-visible action with its own icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. A spinner request recorded
        // earlier in progressActive is honoured now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgressRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument overload with this inflater and menu, passing
        // false as the third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops the service reference, so later callbacks see no
        // pending item and no service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes here are the REQUEST_CALL_* sound codes passed to requestPermissions.
        // pendingPermPosition supplies the track position.
        switch (requestCode) {
            case REQUEST_CALL_ROTATE_RINGTONE_FROM_PLAYLIST: {
                // Only a grant for the first permission proceeds, using the position stored when
                // the request started. A denial or an empty result array does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CALL_ROTATE_NOTIFICATION_SOUND_FROM_PLAYLIST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermPosition, RingtoneManager.TYPE_NOTIFICATION);
                 }
                 break;
            }
            case REQUEST_CALL_ROTATE_ALARM_SOUND_FROM_PLAYLIST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every outcome, including unknown codes passed to
        // the superclass.
        pendingPermRequest = -1;
        pendingPermPosition = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        int itemId = menuItem.getItemId();
        if (itemId == OPTIONS_MENU_ID) {
            return super.onContextItemSelected(menuItem);
        }
        // The item id is the track position, and the group id chooses the action.
        int position = itemId;
        switch (menuItem.getGroupId()) {
            // Stores the item and shows the spinner dialog. onPrepareDialog then starts the fetch
            // that matches the item's source.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_TOGGLE_AUDIO_CACHE: {
                if (playlist != null) {
                    item = playlist.getItem(position);
                    // Only streamable items that are not live streams can be cached, and any other
                    // item is ignored.
                    if (item != null && item.isStreamable() && !item.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // separate downloads do not share or overwrite one another's pending
                        // intents.
                        int requestCode = IdGenerator.next();
                        String title = item.title;
                        // The play intent carries the position, the playlist id, the manager's
                        // action prefix, the optional title, and a pending load intent. This lets
                        // AudioService reload the playlist and start the track once the download
                        // finishes.
                        Intent playIntent = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio217936_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio217936_PlaylistManager.createLoadIntent(this, "Audio217936_playlist.json");
                        playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent done = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (done != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is started directly.
                                // Otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the same uri and autoplay intent.
                                audioCacheService.downloadFileWithAutoplay(item.uri, false, true, done);
                            } else {
                                Intent toggle = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                toggle.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI", item.uri);
                                toggle.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.AUTOPLAY", true);
                                toggle.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.AUTOPLAY_INTENT", done);
                                startService(toggle);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            // This break leaves the switch, so the error toast below appears only
                            // when the PendingIntent could not be created.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_AUDIO: {
                if (playlist != null) {
                    item = playlist.getItem(position);
                    // Downloads without autoplay, using the bound cache service when present and a
                    // DOWNLOAD intent otherwise. Live streams and non-streamable items are
                    // ignored.
                    if (item != null && item.isStreamable() && !item.source.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI", item.uri);
                            download.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.downloadFile(item.uri, false);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD_AUDIO: {
                // Cancelling needs the bound cache service and does nothing without it.
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE_DOWNLOADED_FILE: {
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // Deletes through the bound service when present, and otherwise starts
                        // AudioCacheService with a DELETE intent for the uri.
                        if (audioCacheService == null) {
                            Intent deleteCachedFile = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteCachedFile.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI", item.uri);
                            startService(deleteCachedFile);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_CACHED_TRACK: {
                // Both play groups start the chosen position through playTrack.
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_RINGTONE_FROM_TRACK: {
                if (ringtoneAllowed) {
                    // The write-settings permission is settled first, through the system screen
                    // when it is missing. The storage permission follows in
                    // setSoundWithPermission. Notification and alarm below follow the same two
                    // steps.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CALL_ROTATE_RINGTONE_FROM_PLAYLIST, position);
                    } else {
                        requestWriteSettings(REQUEST_CALL_ROTATE_RINGTONE_FROM_PLAYLIST, position);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND_FROM_TRACK: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CALL_ROTATE_NOTIFICATION_SOUND_FROM_PLAYLIST, position);
                    } else {
                        requestWriteSettings(REQUEST_CALL_ROTATE_NOTIFICATION_SOUND_FROM_PLAYLIST, position);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND_FROM_TRACK: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CALL_ROTATE_ALARM_SOUND_FROM_PLAYLIST, position);
                    } else {
                        requestWriteSettings(REQUEST_CALL_ROTATE_ALARM_SOUND_FROM_PLAYLIST, position);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE_TRACK: {
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // The share text is built for the chosen track, not the one currently
                            // playing. Missing items and a missing playlist show error toasts
                            // instead of sharing.
                            String text = listeningToText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.defaultShareText(
                                        Audio217936.this, listIndexHint));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playlistMatch = playlist.sameAs(audioService.getPlaylist());
                    // Stop is sent only when the service's playlist matches and the position is
                    // its current track, so a stop from another row has no effect.
                    if (playlistMatch && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);

                        // Tell the service to stop
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP_TOGGLE: {
                if (audioService != null && playlist != null) {
                    boolean playlistMatch = playlist.sameAs(audioService.getPlaylist());
                    // Sends the pause action under the same match-and-current-track condition as
                    // stop.
                    if (playlistMatch && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);

                        // Tell the service to pause
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_AUDIO_CACHE_PRIORITY: {
                boolean dirty = false;
                if (audioService != null && playlist != null) {
                    boolean playlistMatch = playlist.sameAs(audioService.getPlaylist());
                    // For the current track the service also seeks to 0. Setting the cache
                    // priority needs the bound cache service, and the list is redrawn only when
                    // something changed.
                    if (playlistMatch && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.urlAt(position), 0);
                        }
                        dirty = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.urlAt(position), 0);
                            dirty = true;
                        }
                    }
                }
                if (dirty) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Any group handled above reports the item as consumed.
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217936_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio217936_activity_title);

        int playlistTypesArrayResourceId = R.array.Audio217936_track_types;
        int resId = R.array.Audio217936_track_files;
        int trackTitlesArrayResourceId = R.array.Audio217936_track_titles;
        int trackDescriptionsArrayResourceId = R.array.Audio217936_track_descriptions;

        // Set up the play/pause button ViewStub as a proper audio control layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id set in its own layout rather than taking
            // a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The click listeners are attached only to controls present in the layout. Each click is
        // routed to onClick by view id.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is used without null checks here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listIndexHint == -1) {
            listIndexHint = AppInfo.defaultToolbarTheme(this);
        }

        boolean needTrackInfo = false;
        // Restores the dialog, fetch and menu state saved in onSaveInstanceState. The restored
        // status text is shown at once so the title does not flash the no_track text.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was interrupted, which also forces the
            // playlist load below to skip its cache.
            if (pendingItem != null) needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is read on every creation. onServiceConnected or refreshAdapter
            // consumes it.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is busy, its broadcast delivers the playlist later. Otherwise an
        // expandable playlist is loaded through the manager, and a fixed one is built here from
        // the resource arrays.
        if (!Audio217936_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedFile(this, playlistTypesArrayResourceId, resId);

            // Reload the saved playlist; it is re-fetched when older than a day, or right away
            // when track info is being shown or fetched.
            if (playlistExpandable) {
                needRefreshAction = true;   // we can expand this
                // A maximum age of 0 forces a fresh fetch. Otherwise 24*60*60*1000 = 86,400,000 ms
                // lets a cached copy up to a day old be used.
                long newerThan = (showingTrackInfo || needTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                requestPlaylistLoad(newerThan);
            } else {
                // Builds the playlist directly from the file, title, description and type arrays,
                // with the stored modes and storage key "Audio217936/playlist_0", and shows it at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio217936/playlist_" + 0;
                expander = expander.withResources(this, resId, trackTitlesArrayResourceId,
                        trackDescriptionsArrayResourceId,
                        R.array.Audio217936_track_types);
                expander.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag and the refresh item are recomputed. After
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedFile(this, playlistTypesArrayResourceId, resId);
                needRefreshAction = playlistExpandable;
            }

            if (Audio217936_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only records progressActive.
                // onCreateOptionsMenu shows the spinner later.
                startProgressRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived colours until onToolbarSwatchReady supplies swatch colours.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from PodcastPreferences here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action only when no binding exists or is pending, so repeated
        // starts do not stack bindings. playerConnection handles the connection.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent playerIntent = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The service's state, now-playing text, position, track and error broadcasts are received
        // here, and AudioServiceReceiver filters them to this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsator.sourateyasinraadalkurdi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsator.sourateyasinraadalkurdi.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsator.sourateyasinraadalkurdi.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsator.sourateyasinraadalkurdi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralsator.sourateyasinraadalkurdi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Resyncs the controls with the service, or resets them when no service is bound yet.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable) {
            if (!Audio217936_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a binding exists or was requested, and clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the progress loop and position broadcasts stop updating
        // them until they are looked up again.
        trackTitleView = null;
        seekBar = null;

        stopProgressRefresh();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            // Hands this playlist to the service and plays its current index, or index 0 without a
            // playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }
            case R.id.prev: {
                // When the service plays this list it moves to the previous track itself.
                // Otherwise only the local current index moves and the list is redrawn, with
                // nothing played.
                if (isPlayingCurrentPlaylist()) {
                    Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaybackSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles repeat as OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * With no refresh item it records the request in progressActive for onCreateOptionsMenu. For
     * example, a call from onCreate sets progressActive true, and the later menu creation calls
     * this again, which now sets the spinner and clears the flag.
     */
    private void startProgressRefresh() {
        boolean hasRefreshItem = refreshMenuItem != null;
        if (hasRefreshItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        progressActive = !hasRefreshItem;
    }

    /**
     * Clears the spinner and any recorded request.
     */
    private void stopProgressRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * False when there is no service or no playlist, or when the service's playlist does not
     * sameAs match this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Always looks the seek bar up again. When the service plays this list, it sets max to the
     * duration, shows position and total time, starts the progress loop if playing, and installs
     * the seek listener. Otherwise it disables and resets the controls, shows no_track and redraws
     * the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the title view is not cached, no
                    // status text exists, or the status shows no_track. This keeps an error or
                    // custom text that is already displayed.
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionString);
                    int duration = audioService.getDuration();
                    String totalTimeString = "0:00";
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.formatMillis(duration);
                    }
                    setTotalTimeText(totalTimeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                // Only user drags seek the service, and only while it still plays
                                // this list. The time text follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives in the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the current-time view has been cached; otherwise it stops the blinker and
     * leaves the view visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int selected) {
        // An invalid position adds no entries. Each entry's item id is the position, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(selected)) {
            AudioItem item = playlist.getItem(selected);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, selected, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only add the ringtone options if this device supports them.
            if (ringtoneAllowed) {
                // The ringtone entry appears only on devices with telephony.
                if (hasTelephony()) {
                    contextMenu.add(MENU_GROUP_RINGTONE_FROM_TRACK, selected, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND_FROM_TRACK, selected, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(MENU_GROUP_ALARM_SOUND_FROM_TRACK, selected, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(MENU_GROUP_SHARE_TRACK, selected, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the intent, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.action.SAVE",
                null, this, Audio217936_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_FILE_NAME_EXTRA, "Audio217936_playlist.json");
        Audio217936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the manager a playlist built with the same storage key and modes, then passes the four
     * resource array ids so the manager can expand it and save the result. The reply arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast. Starts the refresh spinner.
     */
    private void expandPlaylist() {
        final String EXPANDED_PLAYLIST_NAME = "Audio217936_playlist.json";
        Intent expandIntent = new Intent("com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio217936_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio217936/playlist_" + 0;
        expander.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio217936_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio217936_track_files);
        expandIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio217936_track_titles);
        expandIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio217936_track_descriptions);
        expandIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio217936_track_types);
        expandIntent.putExtra(PLAYLIST_FILE_NAME_EXTRA, EXPANDED_PLAYLIST_NAME);
        expandIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgressRefresh();
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, and afterwards
     * only swaps the playlist. It then restores the scroll position and, once both playlist and
     * service exist, handles a pending automatic start.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean playlistServiceReady = false;
            if (autoPlayTrack >= 0) {
                playlistServiceReady = playlist.sameAs(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or is paused on a different
                // playlist. A paused playback of this list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistServiceReady)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playlistServiceReady = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistServiceReady)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * loadRepeatPref falls back to OFF for a missing key, so the playlist and service values are
     * consulted only when getPrefs returns null. getShuffleMode below follows the same order with
     * SEQUENTIAL as its default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws for a stored string that is not a RepeatMode name. setRepeatMode
            // stores mode.name(), which always parses back.
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Reads the row index from the activity's own preference file, defaulting to 0, and scrolls to
     * it.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // Uses the first fully visible row, or 0 when no row is fully visible. The playlist's
            // play state and current index are stored alongside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether this device has telephony, so a ringtone can be used for incoming calls.
     * @return true unless the device reports no phone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M there is no runtime check, so this is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    // Hands the given playlist to the service, carrying over the current track and state
    // when the service is already playing a matching playlist.
    private void handPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds a playlist that
        // is neither this screen's current object nor sameAs the new one, it returns early and
        // leaves the service unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkConsistency();
                if (!svcPlaylist.isSameObject(playlist)) {
                    if (!svcPlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually
                    // playing in the new playlist. Otherwise the current item is looked up in the
                    // new playlist, first by item, then by url.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // For example, with service index 3 and a different item at index 3 in
                            // the new playlist, indexOf is tried, then indexOfUrl. If both give
                            // -1, the new playlist keeps its own current index.
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's play state is copied whenever it has a playlist, so the new list
                // reports whether it is playing or paused.
                newPlaylist.playState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise it checks the
     * path the cache service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk
    // and with the service's playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads this activity's playlist and
         * services from the worker thread.
         */
        Audio217936 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = ExternalStorage.isAvailable();
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty(), and the final block for the current item is skipped.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasFile(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An item marked downloaded whose file is missing, or whose
                                // storage is unavailable, is unpinned. One with DOWNLOADED status
                                // but no downloaded flag is pinned if its file exists, and reset
                                // to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the cache item read before the updates
                                // above. Queued items start downloading when the network is up,
                                // and items shown as playing or streaming that are no longer
                                // current are set to STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (item.isStreamable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisList && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status. Playing items become STREAMING or PLAYING, and
                                    // paused items become PAUSED.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled with
                    // the files on disk, and playback status is left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasFile(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
