/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio player and an audio cache. onStart takes the playlist from
 * Podcast27247_PlaylistManager, shows the episode at trackIndex, binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds, unregisters and drops cached
 * views. The service connections and receivers all write to the same fields (audioService,
 * audioCacheService, playlist, trackIndex) and refresh the same views: play/pause buttons, seek
 * bar, time labels, status text, download bar and menu entries. Playback starts through PLAY
 * intents that carry the track index, player type 2 and the seek bar position. The cache service
 * keeps a per-file "priority", which this screen writes and reads back as the saved position in
 * milliseconds.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast27247_Episode extends AndromoActivity {
  /**
   * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
   */
  private static AndromoActivity.ParentNavigation navHelper = new AndromoActivity.ParentNavigation();

  /**
   * Position of the Podcast27247 class name in the activity_000_classes array, searched once in
   * onCreate; stays -1 when no entry matches, and is passed to ActivityTitles.getTitle in
   * showTrack.
   */
  int parentIndex = -1;
  /**
   * Playlist index of the episode on screen; -1 until showTrack accepts an index or onCreate
   * restores the saved "Track" value. Nearly every check compares it with the service's
   * currentTrackIndex or the playlist's current index.
   */
  private int trackIndex = -1;
  private Playlist playlist;
  /**
   * While false, onCreateOptionsMenu removes the share entry from the options menu.
   */
  private boolean shareEnabled = false;
  /**
   * Gates the download and cancel entries in onPrepareOptionsMenu and the two download entries of
   * the context menu; while false those stay hidden.
   */
  private static boolean downloadsEnabled;

  /**
   * Mode used by the play button and the plain Play context entry; onStart replaces it with the
   * user's default from PodcastPreferences.
   */
  private PlayMode playbackMode = PlayMode.STREAM;
  /**
   * Main-thread handler used to delay the status refresh after a cached file is deleted.
   */
  private final Handler handler = new Handler();

  private int toolbarColor;
  /**
   * Colour used to tint the control icons and labels; applyToolbarColors overwrites it once a
   * theme or swatch colour is known.
   */
  private int toolbarTextColor = 0xdfffffff;
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView statusTextView;
  private SeekBar seekBar;
  private ProgressBar downloadProgress;
	
  private AudioService audioService;
  /**
   * True only between onServiceConnected (with a live service) and unbind or disconnect;
   * startAudioService and onStart use it to decide whether to bind again.
   */
  private boolean serviceBound;
  /**
   * Set when a bind to the audio service has been issued but not yet undone, so onStart does not
   * issue a second bind; onStop clears it with serviceBound.
   */
  private boolean playerBindRequested;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private AudioCacheService audioCacheService;
  /**
   * Same role as playerBindRequested, for the cache service binding.
   */
  private boolean cacheBindRequested;
  private boolean cacheServiceBound;
	
  /**
   * Options menu entries captured in onCreateOptionsMenu; they stay null until the menu exists, so
   * every method that toggles them checks for null first.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  private PlayClickListener playListener = new PlayClickListener();
  private PauseClickListener pauseListener = new PauseClickListener();

  /**
   * Looks the seek bar up lazily because onStop clears the field; the next call finds the view
   * again.
   */
  private SeekBar getSeekBar() {
    if(seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return(seekBar);
  }

  /**
   * Prefers the cache's own status for the file and only uses the fallback when the cache says
   * NONE or is not bound. Example: a file the cache reports as DOWNLOADED shows DOWNLOADED while
   * playing; with no cache service the fallback PLAYING is shown.
   */
  private CacheItem.Status resolveStatus(String fileName, CacheItem.Status fallback) {
    CacheItem.Status status = (audioCacheService != null) ? audioCacheService.getItemStatus(fileName) : CacheItem.Status.NONE;
    return((status != CacheItem.Status.NONE) ? status : fallback);
  }

  /**
   * A textColor of -1 means "no explicit colour": the colour is taken from the toolbar theme, and
   * if no theme resolves the previous toolbarTextColor is kept. The result tints the play and
   * pause icons and the time, status, track and date labels.
   */
  private void applyToolbarColors(int textColor) {
    if(textColor == -1) { // Without an explicit color, derive it from the toolbar theme
      int toolbarTheme = ThemeAttributes.resolveToolbarTheme(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
        textColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemeResource(this, toolbarTheme));
        toolbarTextColor = textColor;
      }
    }
    else {
      toolbarTextColor = textColor;
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if(imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if(imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.status_text);
    if(textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if(textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.track_text);
    if(textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.date_text);
    if(textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
  }

  private boolean blinkVisible;
  /**
   * Each tick flips the current-time label between visible and invisible, which makes the position
   * blink while playback is paused; stopBlinking stops it and forces the label visible again.
   */
  private TextBlinker blinker = new TextBlinker(new Runnable() {
    @Override
    public void run() {
      if(timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
	
  /**
   * Refreshes the seek bar and time label once a second while the service plays this screen's
   * track. It reposts itself only while the service is playing, so pausing, stopping, or onStop
   * nulling seekBar ends the loop. For another track it keeps polling without touching the views.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if(seekBar != null) {
        if(audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
          boolean isCurrentTrack = (playlist != null && playlist.sameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

          if(isCurrentTrack) {
            int seekPosition = audioService.getCurrentPosition();
            String positionText;
            if(seekPosition > 0) {
              seekBar.setProgress(seekPosition);
              positionText = TimeFormatter.formatMillis(seekPosition);
            }
            else {
              seekBar.setProgress(0);
              positionText = "0:00";
            }
            setCurrentTime(positionText);
          }

          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Reconciles this screen's playlist with the one held by the audio service once the bind
   * completes, then refreshes seek bar, menu and blinking state.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder hands over the service through a reference that may already be cleared; in that
      // case the connection is left unmarked so later calls still treat the service as unbound.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      if(audioService == null) {
        return;
      }
      serviceBound = true;
      updateSeekBar();

      // In details just displays currently playing track if it belongs
      //   to the same playlist.
      if(playlist != null) {
        Playlist currentPlaylist = audioService.getPlaylist();

        // A matching playlist is replaced by the service's instance so both share current index
        // and play state. A different playlist is only pushed into the service when it is not
        // preparing, playing or paused, so opening this screen never interrupts other playback.
        if(currentPlaylist != null && currentPlaylist.size() != 0) { // There is a playlist in Service
          if(playlist.sameAs(currentPlaylist)) {
            playlist = currentPlaylist;
          }
          else {
            if(currentPlaylist.playState != AudioService.State.Preparing && currentPlaylist.playState != AudioService.State.Playing && currentPlaylist.playState != AudioService.State.Paused) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        supportInvalidateOptionsMenu();
        // Restarts the blinking time label when the service is paused on the same item this screen
        // shows.
        if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.State.Paused) {
          AudioItem currentItem = playlist.getCurrentItem();
          if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
            startBlinking();
          }
        }
      }
      else { // Playing only if the service's playlist belongs to this activity
        // Without its own playlist the screen adopts the service's playlist, but only when it was
        // started by player type 2 and tagged with this activity's class name, and then shows the
        // track the service is on.
        Playlist lastPlaylist = audioService.getPlaylist();
        if(lastPlaylist != null && lastPlaylist.size() > 0 && audioService.playerType == 2) {
          String className = getClass().getName();
          if(className.equals(lastPlaylist.activityClassName) || className.contains(lastPlaylist.activityName)) {
            playlist = lastPlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The connection dropped without an unbind; the bind flag is left set so onStart does not
      // bind a second time while the system reconnects.
      serviceBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Once the cache service is bound, it selects the shared cache file and merges this
      // podcast's own cache file before the item's status is read.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      if(audioCacheService != null) {
        audioCacheService.selectFileToPlay("audio_cache.dat");
        audioCacheService.mergeFile("Podcast27247_cache.dat");
				
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if(audioItem != null) {
            // Status and saved position come from the cache here; the saved position is only
            // applied when the audio service is not on this track, because updateSeekBar then owns
            // the seek bar.
            refreshStatus(audioItem.uri);

            // Restoring progress if updateSeekBar is not taking care of it.
            boolean seekbarBelongsToCurrentTrack = (audioService != null && playlist.sameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if(!seekbarBelongsToCurrentTrack) {
              restoreProgress(audioItem.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  /**
   * False without a bound cache service. Otherwise any status except QUEUED, DOWNLOADING,
   * DOWNLOADED and PLAYING allows a download; NONE, CANCELLED and ERROR all count as downloadable.
   */
  private boolean canDownload(String fileName) {
    if(audioCacheService == null) {
      return(false);
    }
    CacheItem.Status status = audioCacheService.getItemStatus(fileName);
    return(!(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING));
  }

  // Returns the cache status of the file, or NONE if the cache service is not available
  private CacheItem.Status getCacheStatus(String fileName) {
    if(audioCacheService != null) {
      return(audioCacheService.getItemStatus(fileName));
    }
    return(CacheItem.Status.NONE);
  }
  
  /**
   * Receives player broadcasts on the local broadcast manager while the screen is started; onStart
   * registers it and onStop removes it.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.ralsator.sourateyasinraadalkurdi.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.STATE");
        int playerType = intent.getIntExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 0);
        AudioItem audioItem = intent.getParcelableExtra("com.ralsator.sourateyasinraadalkurdi.extra.CURRENT_ITEM");
        // The broadcast applies to this screen only when it comes from player type 2, the
        // playlist's current index is the shown track, and the broadcast item is that same item.
        boolean isCurrentTrack = (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()));

        if(isCurrentTrack) {
          // The STATE extra must name an AudioService.State constant; Enum.valueOf throws on an
          // unknown or missing name.
          changeState(AudioService.State.valueOf(stateName));
          if(AudioService.State.valueOf(stateName) == AudioService.State.Playing) {
            updateGotoItem();
          }
        }
        else {
          // A state change for any other track puts this screen back to an idle look: the saved
          // position (zero without one), play button and no blinking.
          resetProgress();
          restoreProgress(getCurrentUri());
          updatePlayPauseButtons(false);
          stopBlinking();
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.broadcast.POSITION_CHANGED".equals(action)) {
        String fileName = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FILE");
        // Position updates are taken only for the file on screen; the position is also stored as
        // the cache priority so it can be restored later.
        boolean isCurrentFile = isCurrentFile(fileName);
        if(isCurrentFile) {
          int seekPosition = intent.getIntExtra("com.ralsator.sourateyasinraadalkurdi.extra.SEEK_POSITION", 0);
          if(getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
          }
          if(audioCacheService != null) {
            audioCacheService.setPriority(fileName, seekPosition);
          }
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update for the now playing text
      }
      else if("com.ralsator.sourateyasinraadalkurdi.broadcast.TRACK_CHANGED".equals(action)) {
        int trackIndex = intent.getIntExtra("com.ralsator.sourateyasinraadalkurdi.extra.TRACK_INDEX", -1);
        // The local trackIndex shadows the field, so the field is read through the outer class
        // reference. Only a change in this screen's own playlist moves it to another episode.
        if(trackIndex != Podcast27247_Episode.this.trackIndex && isPlaylistActive()) {
          showTrack(trackIndex);
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.broadcast.ERROR".equals(action)) {
        // Player errors are shown only while the audio service is bound, and they are not filtered
        // by file.
        if(audioService != null) {
          showCacheStatus(CacheItem.Status.ERROR);
        }
      }
    }
  }
  
  /**
   * Receives file downloader broadcasts; every branch that acts compares FROM_URI with the shown
   * item's URI and ignores other files.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
      }
      else if("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI");
        boolean isCurrentFile = (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()));
        if(isCurrentFile) {
          long progressSize = intent.getLongExtra("com.ralsator.sourateyasinraadalkurdi.extra.PROGRESS_BYTES", 0);
          long totalSize = intent.getLongExtra("com.ralsator.sourateyasinraadalkurdi.extra.TOTAL_BYTES", 0);
					
          // With a known total size the message shows "x of y" and the bar is updated; with a
          // total of 0 only the byte count is shown and the bar is left as it was. Both long sizes
          // go through TimeFormatter.toProgressValue to get the int values ProgressBar takes.
          if(totalSize > 0) {
            String message = TimeFormatter.formatByteProgress(context, progressSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
            showStatusMessage(message);
						
            int progress = TimeFormatter.toProgressValue(progressSize);
            int totalProgress = TimeFormatter.toProgressValue(totalSize);
            showDownloadProgress(progress, totalProgress);
          }
          else {
            String message = TimeFormatter.formatByteCount(context, progressSize, context.getString(R.string.downloading_x_bytesize));
            showStatusMessage(message);
          }
          updateMenuItems();
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI");
        boolean isCurrentFile = (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()));
        if(isCurrentFile) {
          showCacheStatus(CacheItem.Status.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI");
        boolean isCurrentFile = (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()));
        if(isCurrentFile) {
          String error = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.ERROR_MESSAGE");
          // A non-empty error text from the downloader is shown as is; otherwise the generic ERROR
          // status label is used.
          if(error != null && error.length() > 0) {
            showStatusMessage(context.getString(R.string.error_message, error));
          }
          else {
            showCacheStatus(CacheItem.Status.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Receives audio cache broadcasts: load completion, download lifecycle, deletion and status
   * changes, each acting only on the shown file except LOADED.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FILENAME");
        if(filename != null) {
          // Only the two cache files this screen selects and merges trigger a refresh. The status
          // and saved position read when the cache was bound may predate this load.
          if(filename.equals("audio_cache.dat") || filename.equals("Podcast27247_cache.dat")) {
            updateMenuItems();
            AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            // While the service plays this track the seek bar follows the player, so the stored
            // status and position are only applied when it does not.
            if(audioItem != null && !isCurrentTrackPlaying()) {
              refreshStatus(audioItem.uri);
              restoreProgress(audioItem.uri);
            }
          }
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI");
        boolean isCurrentFile = (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()));
        if(isCurrentFile) {
          updateMenuItems();
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // DOWNLOADED and ALREADY_IN_CACHE get the same handling; the file's cache status is set to
        // DOWNLOADED, and changeItemStatus also stores the player's position when the audio
        // service is bound.
        String fileName = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI");
        boolean isCurrentFile = (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()));
        if(isCurrentFile) {
          hideDownloadProgress();
          updateMenuItems();
          showCacheStatus(CacheItem.Status.DOWNLOADED);
          changeItemStatus(fileName, CacheItem.Status.DOWNLOADED);
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.DELETED".equals(action)) {
        String fileToDelete = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI");
        boolean isCurrentFile = (fileToDelete != null && fileToDelete.length() > 0 && fileToDelete.equals(getCurrentUri()));
        if(isCurrentFile) {
          // The "deleted" text is shown first and replaced 4500 ms later by the real status:
          // PLAYING or PAUSED from the player, otherwise the cache's status for the file.
          showStatusMessage(context.getString(R.string.status_deleted));
          // Shows the new status after a delay
          if(handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if(audioService != null) {
                  if(audioService.isPlaying()) {
                    showCacheStatus(CacheItem.Status.PLAYING);
                  }
                  else if(audioService.isPaused()) {
                    showCacheStatus(CacheItem.Status.PAUSED);
                  }
                  else if(audioCacheService != null) {
                    showCacheStatus(audioCacheService.getItemStatus(getCurrentUri()));
                  }
                }
                else if(audioCacheService != null) {
                  showCacheStatus(audioCacheService.getItemStatus(getCurrentUri()));
                }
                updateMenuItems();
              }
            }, 4500);
          }

          // The toast is built from the activity rather than the receiver context.
          Toast toast = Toast.makeText(Podcast27247_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fileToCancel = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI");
        boolean isCurrentFile = (fileToCancel != null && fileToCancel.length() > 0 && fileToCancel.equals(getCurrentUri()));
        if(isCurrentFile) {
          showCacheStatus(CacheItem.Status.CANCELLED);
          updateMenuItems();
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI");
        boolean isCurrentFile = (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()));
        if(isCurrentFile) {
          String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.ERROR_MESSAGE");
          if(errorMessage != null && errorMessage.length() > 0) {
            showStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else {
            showCacheStatus(CacheItem.Status.ERROR);
          }
          updateMenuItems();
        }
      }
      else if("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String filePath = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.FILE");
        boolean isCurrentFile = (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentUri()));
        if(isCurrentFile) {
          String status = intent.getStringExtra("com.ralsator.sourateyasinraadalkurdi.extra.STATUS");
          if(status != null) {
            // The STATUS extra must name a CacheItem.Status constant, or valueOf throws.
            CacheItem.Status newStatus = CacheItem.Status.valueOf(status);
            showCacheStatus(newStatus);
            updateMenuItems();
          }
        }
      }
    }
  }
	
  /**
   * Starts playback in the preferred mode; the analytics title call's result is not used.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      playWithMode(playbackMode);
      getActivityTitleForAnalytics();
    }
  }
	
  /**
   * Pauses only when the service is on this screen's track; see pausePlayback.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  /**
   * Chooses how to play the shown item. Streams and local files are always sent to the player.
   * Cacheable, unrestricted items play from the cache if the file is there; otherwise STREAM mode
   * streams them and any other mode queues a download. Items that fit none of these do nothing. An
   * invalid trackIndex or missing playlist also does nothing.
   */
  private void playWithMode(PlayMode mode) {
    if(playlist != null && playlist.isValidIndex(trackIndex)) {
      // Hands this playlist to a bound service before the PLAY intent, so the TRACK_INDEX extra
      // refers to this playlist.
      if(audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setPlaylistActive(true);
      }
			
      AudioItem audioItem = playlist.getItem(trackIndex);
      if(audioItem != null) {
        if(audioItem.isStream() || audioItem.isLocalFile()) { // Streaming or local file
          Intent i = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.TRACK_INDEX", trackIndex);
          i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 2);
          // The seek bar position in milliseconds is both sent as the start position and stored as
          // the file's cache priority.
          int seekPosition = getSeekPosition();
          i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.SEEK_TO", seekPosition);
          if(audioCacheService != null) {
            audioCacheService.setPriority(audioItem.uri, seekPosition);
          }
          showCacheStatus(CacheItem.Status.PLAYING);
          startAudioService(i);
        }
        else if(!audioItem.isRestricted() && audioItem.isCacheable()) {
          if(audioCacheService != null) {
            if(audioCacheService.hasFile(audioItem.uri)) {
              Intent i = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.TRACK_INDEX", trackIndex);
              i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.SEEK_TO", seekPosition);
              audioCacheService.setPriority(audioItem.uri, seekPosition);
              // STREAMING is shown when the player is already streaming this same file; otherwise
              // PLAYING, since the file is in the cache.
              CacheItem.Status newStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
              showCacheStatus(newStatus);
              startAudioService(i);
            }
            else if(mode == PlayMode.STREAM) {
              Intent i = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.TRACK_INDEX", trackIndex);
              i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.SEEK_TO", seekPosition);
              audioCacheService.setPriority(audioItem.uri, seekPosition);
              // The reverse of the cached branch: PLAYING only if the player already plays this
              // file locally, otherwise STREAMING.
              CacheItem.Status newStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocally()) ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING;
              showCacheStatus(newStatus);
              startAudioService(i);
            }
            else {
              // A file already queued, downloading, downloaded or playing is left alone; otherwise
              // the position is stored and a download starts, with toasts when storage is missing
              // or the service refuses it.
              if(canDownload(audioItem.uri)) {
                String fileName = audioItem.uri;
                if(fileName != null && fileName.length() > 0) {
                  if(ExternalStorage.isAvailable()) {
                    audioCacheService.setPriority(audioItem.uri, getSeekPosition());
                    if(!audioCacheService.downloadFile(fileName, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  }
                  else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          else {
            Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
            toast.show();
          }
        }
      }
    }
  }
	
  /**
   * The service is started so it keeps playing after unbind; if it is not yet bound, binding
   * triggers onServiceConnected, which refreshes the seek bar, and if it is already bound the seek
   * bar is refreshed right away.
   */
  private void startAudioService(Intent i) {
    startService(i);
    if(!serviceBound) {
      playerBindRequested = true;
      bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      updateSeekBar();
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
	
  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * A reused instance takes the manager's current playlist if one exists and switches to the
   * requested track; without a TRACK_INDEX extra the shown track stays.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if(intent != null) {
      setIntent(intent);
			
      Playlist currentPlaylist = Podcast27247_PlaylistManager.getCurrentPlaylist();
      if(currentPlaylist != null) {
        playlist = currentPlaylist;
      }
			
      int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if(newIndex != -1) {
        showTrack(newIndex);
      }
    }
  }
	
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }
	
  /**
   * trackIndex is saved under "Track" and read back in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", trackIndex);
  }
	
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected boolean isParentReachable() {
    // Parent navigation depends on the shared helper and the "material" key.
    return(navHelper.isReachable(this, "material"));
  }
	
  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = this.getResources();
    return(resources.getStringArray(R.array.activity_000_classes));
  }
	
  @Override
  protected boolean isToolbarEnabled() {
    return(true);
  }
	
  @Override
  protected boolean getHandleCustomWindowColor() {
    return(false);
  }
	
  @Override
  protected boolean isDetailActivity() {
    return(true);
  }
	
  @Override
  protected String getActivityTypeForAnalytics() {
    return("Podcast Episode");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return(getString(R.string.Podcast27247_activity_title));
  }
	
  /**
   * Inflates the episode controls into the stub, wires play/pause clicks and registers buttons for
   * the long-press context menu, finds parentIndex, restores the track index and applies theme
   * colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
    setToolbarTitle(R.string.Podcast27247_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      // NO_ID keeps the inflated layout's own id instead of replacing it with an inflated id.
      stub.setInflatedId(View.NO_ID);

      View playerLayout = stub.inflate();
      if(playerLayout == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(playListener);
      registerForContextMenu(playButton);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(pauseListener);
      registerForContextMenu(pauseButton);
    }
    if(buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if(buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if(parentIndex == -1) {
      int[] classArrayIds = { R.array.activity_000_classes };
      // Only one class array is searched; the outer loop stops at the first array where a match is
      // found.
      for(int i = 0; i <= 0; i++) {
        int arrayId = classArrayIds[i];
        String[] classArray = getResources().getStringArray(arrayId);
        String packagePrefix = getPackageName() + ".";
        for(int j = 0, classCount = classArray.length; j < classCount; j++) {
          // Each entry is a class name relative to the package, so the package prefix plus the
          // entry is compared with the full name.
          if("com.ralsator.sourateyasinraadalkurdi.Podcast27247".equals(packagePrefix + classArray[j])) {
            parentIndex = j;
            break;
          }
        }
        if(parentIndex != -1) {
          break;
        }
      }
    }
		
    if(savedInstanceState != null) {
      // restore from savedInstanceState
      trackIndex = savedInstanceState.getInt("Track");
      if(playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
    // The intent's TRACK_INDEX is used only when no index was restored from saved state.
    if(playlist != null && trackIndex == -1) {
      // restore from intent only if we don't have savedInstanceState data
      Intent intent = getIntent();
      if(intent != null) {
        int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast27247_PlaylistManager.getCurrentPlaylist();
        showTrack(newIndex);
      }
    }

    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 asks applyToolbarColors to derive the text colour from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyToolbarColors(-1);
  }

  /**
   * Skips ids already present, so rebuilding the menu does not add duplicate entries.
   */
  private static void addMenuItemIfMissing(ContextMenu contextMenu, int itemId, int stringId) {
    if(contextMenu.findItem(itemId) == null) {
      contextMenu.add(0, itemId, 0, stringId);
    }
  }
	
  /**
   * Builds the long-press menu; ids 11 to 19 match the cases in onContextItemSelected. Without
   * both a bound cache service and a playlist only the header is set. Items still to be downloaded
   * get download, cancel, stream, pause and stop entries; other items get play, pause and stop.
   * Rewind and delete are added for both.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if(menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
		
    if(audioCacheService != null && playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if(audioItem != null && audioItem.isCacheable() && !audioCacheService.hasFile(getCurrentUri())) {
        // Download + Play (auto)
        if(downloadsEnabled && canDownload(getCurrentUri())) {
          addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
        }
				
        if(isQueuedOrDownloading(getCurrentUri())) { // Downloading... Cancel
          addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
        }
				
        boolean canPlay = false;
        String fileName = getCurrentUri();
		
        CacheItem.Status status = (audioCacheService != null) ? audioCacheService.getItemStatus(fileName) : CacheItem.Status.NONE;
        // Stream is offered unless the file is already streaming, downloading, downloaded, playing
        // or paused.
        canPlay = !(status == CacheItem.Status.STREAMING || status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING || status == CacheItem.Status.PAUSED);
        if(canPlay) { // Play (stream)
          addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
        }
				
        // isCurrentTrackPlaying only compares playlists and indexes, so the service's own playing
        // and paused state is checked as well.
        if(isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
        }
				
        if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else {
        // With no player bound isCurrentTrackPlaying is false, so Play is always offered in this
        // branch.
        if(audioService == null) { // Nothing is playing; Play only
          if(!(isCurrentTrackPlaying() && audioService.isPlaying())) {
            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
          }
        }
        else {
          if(!(isCurrentTrackPlaying() && audioService.isPlaying())) {
            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
          }
          if(isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
          }
          if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      }
			
      // Rewind (restart)
      if(seekBar != null && seekBar.getProgress() > 0) {
        addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
      }

      // Delete (downloaded)
      if(audioCacheService.hasFile(getCurrentUri())) {
        addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }
  
  /**
   * Runs the chosen context action. Downloads and deletes use the bound cache service when there
   * is one and otherwise send the matching action intent to AudioCacheService, which starts it if
   * needed. Cases that break fall through to the shared return true at the end.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent i;
    switch (item.getItemId()) {
      case 11: { // Download + Play (auto)
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if(audioItem != null) {
            // The autoplay intent gets a fresh notification id so it does not collide with other
            // notifications.
            int notificationId = IdGenerator.next();
            PendingIntent autoplayIntent = Podcast27247.createPlayIntent(this, playlist, trackIndex, audioItem.title, notificationId);
            if(audioCacheService != null) {
              audioCacheService.downloadFileWithAutoplay(getCurrentUri(), false, true, autoplayIntent);
            }
            else {
              i = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI", getCurrentUri());
              i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.AUTOPLAY", true);
              i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(i);
            }
          }
          else {
            return(true);
          }
        }
        else {
          return(true);
        }
      }
      break;

      case 12: { // Download (manual)
        if(audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentUri(), false);
          return(true);
        }
        else {
          i = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI", getCurrentUri());
          i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.AUTOPLAY", false);
          startService(i);
          return(true);
        }
      }

      case 13: // Cancel download
        if(audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return(true);

      case 14: // Play (stream)
        playWithMode(PlayMode.STREAM);
        break;

      case 15: // Play (use playbackMode variable)
        playWithMode(playbackMode);
        break;

      case 16: // Pause
        if(isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return(true);

      case 17: // Stop
        // Stop and rewind act only when the service holds this screen's playlist, whichever track
        // it is on.
        if(isPlaylistActive()) {
          Intent iService = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(iService);
        }
        return(true);

      case 18: // Rewind
        if(isPlaylistActive()) {
          // Rewinding resets the playlist's current item, which may differ from the shown episode;
          // the seek bar is only reset when the shown episode is the one playing.
          audioService.seekTo(0);
          if(audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if(currentItem != null) {
              audioCacheService.setPriority(currentItem.uri, 0);
            }
          }
          if(getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return(true);

      case 19: // Delete
        if(audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUri());
          return(true);
        }
        else {
          i = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI", getCurrentUri());
          startService(i);
          return(true);
        }

      default:
        return(super.onContextItemSelected(item));
    }
    getActivityTitleForAnalytics();
    return(true);
  }
  
  /**
   * Inflates the options menu and keeps references to the entries later toggled by
   * onPrepareOptionsMenu and updateMenuItems; the share entry is removed unless sharing is
   * enabled.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    
    if(shareEnabled) {
      MenuItem itemShare = menu.findItem(R.id.share);
      if(itemShare != null) {
        itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(itemShare != null) {
          itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          itemShare.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    
    return(super.onCreateOptionsMenu(inflater, menu, true));
  }
	
  /**
   * Sets menu visibility from the current state each time the menu is prepared. "Go to current"
   * shows when the service holds this playlist and its current track is another one; e.g. viewing
   * track 2 while track 5 is current shows it, while current index -1 hides it.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean visible;
    
    if(gotoCurrentItem != null) {
      if(playlist != null && audioService != null) {
        boolean isThisPlaylist = playlist.sameAs(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        visible = (isThisPlaylist && currentIndex != -1 && currentIndex != trackIndex);
        gotoCurrentItem.setVisible(visible);
      }
      else {
        gotoCurrentItem.setVisible(false);
      }
    }
    
    // Without downloads enabled, a bound cache service or a playlist, download, cancel and delete
    // are all hidden.
    if(downloadsEnabled && audioCacheService != null && playlist != null) {
      String currentUri = getCurrentUri();
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Download and cancel entries stay hidden for items already in the cache or not cacheable;
      // delete shows for a cacheable item whose file is in the cache.
      boolean shouldBeCached = (audioItem != null && audioItem.isCacheable());
      shouldBeCached = shouldBeCached && !audioCacheService.hasFile(currentUri);
      if(downloadItem != null) {
        visible = (shouldBeCached && canDownload(currentUri));
        downloadItem.setVisible(visible);
      }
      if(cancelDownloadItem != null) {
        visible = (shouldBeCached && isQueuedOrDownloading(currentUri));
        cancelDownloadItem.setVisible(visible);
      }
      if(deleteItem != null) {
        visible = (audioItem != null && audioItem.isCacheable() && audioCacheService.hasFile(getCurrentUri()));
        deleteItem.setVisible(visible);
      }
    }
    else {
      if(downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if(cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if(deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    
    return(super.onPrepareOptionsMenu(menu));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        if(playlist != null) {
          // Jumps to the playlist's current item, or shows a toast when none is current.
          int currentIndex = playlist.getCurrentIndex();
          if(currentIndex != -1) {
            showTrack(currentIndex);
          }
          else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return(true);
    	
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return(true);
    	
      case R.id.rewind:
        if(isPlaylistActive()) {
          audioService.seekTo(0);
          if(audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if(audioItem != null) {
              audioCacheService.setPriority(audioItem.uri, 0);
            }
          }
          if(getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return(true);

      case R.id.share:
        // The share text is the episode title, then album, artist and date in parentheses as far
        // as they exist, then the episode URI. Example: title "Ep 1", album "Show", artist "Host"
        // gives "Ep 1 (Show, Host) " followed by the URI; a date is added only when DateParser can
        // read it.
        String trackDescription = "", text;
        String defaultDescription = getTitle().toString();
        
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if(audioItem != null) {
            String episodeText = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String date = audioItem.date;
						
            boolean albumAdded = (album != null && album.length() > 0);
            boolean artistAdded = (artist != null && artist.length() > 0);
            boolean dateAdded = (date != null && date.length() > 0);
						
            if(albumAdded || artistAdded || dateAdded) {
              episodeText += " (";
              if(albumAdded) {
                episodeText += album;
                if(artistAdded) {
                  episodeText += ", " + artist;
                }
                if(dateAdded) {
                  Date d = DateParser.parse(date);
                  if(d != null) {
                    episodeText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if(artistAdded) {
                episodeText += artist;
                if(dateAdded) {
                  Date d = DateParser.parse(date);
                  if(d != null) {
                    episodeText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if(dateAdded) {
                Date d = DateParser.parse(date);
                if(d != null) {
                  episodeText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              episodeText += ")";
            }
            text = episodeText + " ";
            text += audioItem.uri;
          }
          else {
            text = trackDescription;
          }
        }
        else { // Fallback if there is no playlist
          text = defaultDescription;
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The text is wrapped in the listening_to string and offered to any app accepting plain
        // text.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        startActivity(intent);
        return(true);
    	
      case R.id.download:
        if(audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentUri(), false);
        }
        else {
          intent = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.AUTOPLAY", false);
          startService(intent);
        }
        return(true);
    	
      case R.id.cancel_download:
        if(audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return(true);
    	
      case R.id.delete:
        if(audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUri());
        }
        else {
          intent = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return(true);
      
      case R.id.stop:
        if(isPlaylistActive()) {
          Intent iService = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(iService);
        }
        return(true);
    }
    return(super.onOptionsItemSelected(item));
  }
	
  /**
   * Attaches the screen to the playlist and services each time it becomes visible. The track is
   * shown before binding, so early status reads happen without services and are redone by the
   * connection callbacks once binds complete.
   */
  @Override
  public void onStart() {
    super.onStart();
		
    // A playlist kept from an earlier start is reused; only a missing one is taken from the
    // manager.
    if(playlist == null) {
      playlist = Podcast27247_PlaylistManager.getCurrentPlaylist();
    }
    if(playlist != null) {
      if(trackIndex != -1) {
        showTrack(trackIndex);
      }
      else {
        Intent intent = getIntent();
        if(intent != null) {
          int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if(newIndex != -1) {
            showTrack(newIndex);
          }
        }
      }
    }

    playbackMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binding AudioService
    if(!serviceBound && !playerBindRequested) {
      playerBindRequested = true;
      Intent i = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.START", null, getApplicationContext(), AudioService.class);
      i.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 2);
      bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
		
    // Binding AudioCacheService
    if(!cacheServiceBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent cacheIntent = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is both started and bound, so it keeps running when this screen unbinds
      // in onStop.
      startService(cacheIntent);
      bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if(cacheServiceBound && audioCacheService != null) {
      audioCacheService.selectFileToPlay("audio_cache.dat");
      audioCacheService.mergeFile("Podcast27247_cache.dat");
    }

    // Registering broadcast receivers
    if(audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.ralsator.sourateyasinraadalkurdi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.ralsator.sourateyasinraadalkurdi.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.ralsator.sourateyasinraadalkurdi.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.ralsator.sourateyasinraadalkurdi.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
    if(fileDownloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if(fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
      }
    }
    if(audioCacheReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.STATUS_CHANGE");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.ALREADY_IN_CACHE");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.DELETED");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.CANCELLED");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.ERROR");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.LOADED");
      downloaderFilter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.DOWNLOADING");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if(audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, downloaderFilter);
      }
    }
    updateSeekBar();
  }

  /**
   * Saves the cache while the service reference is still set, then unbinds both services and
   * clears the bind flags so the next onStart binds again.
   */
  @Override
  public void onStop() {
    super.onStop();
		
    AudioCacheService.saveCache(this, audioCacheService);
		
    if(serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      playerBindRequested = false;
      audioService = null;
    }
    if(cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    
    if(audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if(audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // Clearing references to controls
    statusTextView = null;
    seekBar = null;
  }

  @Override
  protected void onToolbarSwatchReady(int background, int textColor) {
    // -1 means no background colour; the text colour is still applied.
    if(background != -1) {
      toolbarColor = background;
      LinearLayout innerLayout = (LinearLayout) findViewById(R.id.music_controls);
      if(innerLayout != null) {
        innerLayout.setBackgroundColor(toolbarColor);
      }
      innerLayout = (LinearLayout) findViewById(R.id.episode_header);
      if(innerLayout != null) {
        innerLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }
  
  /**
   * True when the shown episode is the playlist's current index, regardless of whether anything is
   * playing.
   */
  private boolean isOnCurrentTrack() { // Is this activity displaying the playlist's current track
    return(playlist != null && playlist.getCurrentIndex() == trackIndex);
  }
  
  /**
   * With a bound player the status is stored together with the player's current position as
   * priority; without one, or when the position is -1, only the status is stored.
   */
  private void changeItemStatus(String fileName, CacheItem.Status status) {
    if(audioCacheService != null && playlist != null) {
      int newPriority;
      if(audioService != null) {
        newPriority = audioService.getCurrentPosition();
      }
      else {
        newPriority = -1;
      }
      if(newPriority != -1) {
        audioCacheService.setItemStatusWithPriority(fileName, newPriority, status);
      }
      else {
        audioCacheService.setItemStatus(fileName, status);
      }
    }
  }

  /**
   * Marks the file PAUSED in the cache before sending PAUSE, and only when the service is on this
   * screen's playlist and track.
   */
  private void pausePlayback() {
    if(audioService != null && playlist != null) {
      final boolean isPlayingSameTrack = (playlist.sameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
      if(isPlayingSameTrack) {
        if(audioCacheService != null) {
          audioCacheService.setItemStatus(getCurrentUri(), CacheItem.Status.PAUSED);
        }
        Intent i = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(i);
      }
    }
  }

  /**
   * Position in milliseconds, or 0 when the seek bar view is missing.
   */
  private int getSeekPosition() {
    return((getSeekBar() != null) ? seekBar.getProgress() : 0);
  }

  /**
   * Applies a player state broadcast for this screen's track: buttons, seek bar refresh, blinking
   * and status text. syncWithService applies the same mapping to the state read from a bound
   * service.
   */
  private void changeState(AudioService.State newState) {
    updatePlayPauseButtons(newState == AudioService.State.Playing);
    if(newState == AudioService.State.Playing) {
      updateSeekBar();
      stopBlinking();
      String currentFile = getCurrentUri();
      CacheItem.Status fileStatus = resolveStatus(currentFile, CacheItem.Status.PLAYING);
      showCacheStatus(fileStatus);
    }
    else if(newState == AudioService.State.Paused) {
      // Paused keeps the seek bar at the pause position and blinks the time label.
      startBlinking();
      showCacheStatus(CacheItem.Status.PAUSED);
    }
    else if(newState == AudioService.State.Stopped) {
      resetProgress();
      stopBlinking();
      String currentFile = getCurrentUri();
      CacheItem.Status fileStatus = resolveStatus(currentFile, CacheItem.Status.STOPPED);
      showCacheStatus(fileStatus);
    }
    else if(newState == AudioService.State.Preparing) {
      stopBlinking();
      if(playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if(audioItem != null) {
          if(audioItem.isCacheable()) {
            // Preparing a cacheable file that is not in the cache shows "buffering"; cached files
            // and streams keep their current status text.
            if(audioCacheService == null || !audioCacheService.hasFile(audioItem.uri)) {
              // File is not in the cache, so it's buffering
              showStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * Moves the seek bar to the saved cache position only when it is above 0; a 0 leaves whatever
   * the bar already shows.
   */
  private void restoreProgress(String currentFile) {
    if(audioCacheService != null) {
      int progress = audioCacheService.getPriority(currentFile);
      if(progress > 0) {
        SeekBar seekBar = getSeekBar();
        if(seekBar != null) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatMillis(progress));
        }
      }
    }
  }

  private void refreshStatus(String currentFile) {
    if(audioCacheService != null) {
      CacheItem.Status status = audioCacheService.getItemStatus(currentFile);
      showCacheStatus(status);
    }
  }

  private void hideDownloadProgress() {
    if(downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if(downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }
	
  /**
   * The bar hides itself once progress reaches the total: 500 of 500 is GONE, 200 of 500 is
   * VISIBLE.
   */
  private void showDownloadProgress(int progress, int totalProgress) {
    if(downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if(downloadProgress != null) {
      downloadProgress.setMax(totalProgress);
      downloadProgress.setProgress(progress);
      downloadProgress.setVisibility(progress >= totalProgress ? View.GONE : View.VISIBLE);
    }
  }

  private void showStatusMessage(String status) {
    if(statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if(statusTextView != null) {
      statusTextView.setText(status);
    }
  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex.
   */
  private String getCurrentUri() {
    if(playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if(audioItem != null) {
        return(audioItem.uri);
      }
    }
    return("");
  }

  /**
   * An empty or null name never matches, so broadcasts without a file do nothing even when
   * getCurrentUri returns an empty string.
   */
  private boolean isCurrentFile(String fileName) {
    String currentFile = getCurrentUri();
    return(fileName != null && fileName.length() > 0 && fileName.equals(currentFile));
  }

  /**
   * True when the service holds this playlist, whichever track it is on.
   */
  private boolean isPlaylistActive() {
    return(audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
  }

  private boolean isQueuedOrDownloading(String fileName) {
    if(audioCacheService == null) {
      return(false);
    }
    CacheItem.Status status = audioCacheService.getItemStatus(fileName);
    return((status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING));
  }

  /**
   * Compares playlists and indexes only; a stopped or paused service on this track still counts,
   * so callers check isPlaying or isPaused as well.
   */
  private boolean isCurrentTrackPlaying() {
    return(audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
  }

  /**
   * Unlike isQueuedOrDownloading, QUEUED does not count here.
   */
  private boolean isDownloading(String fileName) {
    if(audioCacheService == null) {
      return(false);
    }
    CacheItem.Status status = audioCacheService.getItemStatus(fileName);
    return(status == CacheItem.Status.DOWNLOADING);
  }

  private void showCacheStatus(CacheItem.Status status) {
    if(statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if(statusTextView != null) {
      String statusString;
      // STOPPED and READY show no text; every other status shows its own label.
      if(status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
        statusString = "";
      }
      else {
        statusString = status.getLabel(this);
      }
      statusTextView.setText(statusString);
    }
  }

  /**
   * Fills the views for the item at index and makes it the shown track. An index with no item is
   * ignored and trackIndex keeps its old value. After the text views it refreshes cache status,
   * download bar, saved position, duration, menus and service state.
   */
  private void showTrack(int index) {
    if(playlist != null) {
      AudioItem audioItem = playlist.getItem(index);
      if(audioItem != null) {
        trackIndex = index;
				
        String name = audioItem.title;
        String description = audioItem.description;
        String date = audioItem.date;
				
        if(date != null && date.length() > 0) {
          Date dateObject = DateParser.parse(date);
          Date now = new Date();
          if(dateObject != null) {
            // A parsable date is shown relative to now; an unparsable one is shown as stored.
            date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else {
            date = audioItem.date;
          }
        }
        else {
          date = "";
        }
        String artist = "";

        TextView textView = (TextView) findViewById(R.id.title_text);
        if(textView != null) {
          textView.setText(name);
        }
        textView = (TextView) findViewById(R.id.track_text);
        String trackText;
        if(trackIndex != -1 && playlist != null) {
          // The counter is 1-based: index 0 in a playlist of 10 reads as "1 of 10".
          trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if(textView != null) {
            textView.setText(trackText);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else if(textView != null) {
          textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if(date != null && date.length() > 0) {
          if(textView != null) {
            textView.setText(date);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else if(textView != null) {
          textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if(textView != null) {
          textView.setText(description != null ? description : getString(R.string.no_description));
        }
				
        textView = (TextView) findViewById(R.id.artist_heading);
        View headerView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);

        if(artist.length() > 0) {
          if(textView != null) {
            textView.setVisibility(View.VISIBLE);
          }
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if(artistView != null) {
            artistView.setText(artist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if(artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
				
        String currentFile = audioItem.uri;
        refreshStatus(currentFile);
				
        CacheItem.Status status = getCacheStatus(audioItem.uri);
        // The download bar stays only while the file is downloading.
        if(status != CacheItem.Status.DOWNLOADING) {
          hideDownloadProgress();
        }				
        restoreProgress(audioItem.uri);
				
        if(audioItem.duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
          if(getSeekBar() != null) {
            // The item duration is in seconds and the seek bar works in milliseconds: 90 s gives a
            // maximum of 90000.
            seekBar.setMax(audioItem.duration * 1000);
          }
        }
        updateGotoItem();
        updateMenuItems();
        // Runs last so the player's live state overrides the status and position just read from
        // the cache.
        syncWithService();
				
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityTitles.getTitle(this, parentIndex)).append(")");
      }
    }
  }

  /**
   * The controls area as a whole acts as the button currently visible: while playing a click on it
   * pauses, otherwise it plays.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if(buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
    }
    if(playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if(pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Changes the entry and rebuilds the menu only when the visibility actually changes.
   */
  private void updateGotoItem() {
    if(gotoCurrentItem != null) {
      boolean currentVisible = gotoCurrentItem.isVisible();
      boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack());
      if(currentVisible != newVisible) {
        gotoCurrentItem.setVisible(newVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }
	
  /**
   * Recomputes download, cancel and delete visibility from the cache and rebuilds the menu only
   * when an entry changed. Without a bound cache service or a playlist all three are hidden.
   */
  private void updateMenuItems() {
    AudioCacheService cacheService = audioCacheService;
    if(cacheService != null && playlist != null) {
      boolean needToInvalidateOptions = false;
      String fileName = getCurrentUri();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean shouldBeCached = (audioItem != null && audioItem.isCacheable());
      boolean cached = cacheService.hasFile(fileName);
      shouldBeCached = shouldBeCached && !cached;
      if(downloadItem != null) {
        boolean currentVisible = downloadItem.isVisible();
        boolean newVisible = (shouldBeCached && canDownload(fileName));
        if(currentVisible != newVisible) {
          downloadItem.setVisible(newVisible);
          needToInvalidateOptions = true;
        }
      }
      if(cancelDownloadItem != null) {
        boolean currentVisible = cancelDownloadItem.isVisible();
        boolean newVisible = (shouldBeCached && isDownloading(fileName));
        if(currentVisible != newVisible) {
          cancelDownloadItem.setVisible(newVisible);
          needToInvalidateOptions = true;
        }
      }
      if(deleteItem != null) {
        boolean currentVisible = deleteItem.isVisible();
        boolean newVisible = (audioItem != null && audioItem.isCacheable() && cached);
        if(currentVisible != newVisible) {
          deleteItem.setVisible(newVisible);
          needToInvalidateOptions = true;
        }
      }
      if(needToInvalidateOptions) {
        supportInvalidateOptionsMenu();
      }
    }
    else {
      boolean needToInvalidateOptions = false;
      if(downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        needToInvalidateOptions = true;
      }
      if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        needToInvalidateOptions = true;
      }
      if(deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        needToInvalidateOptions = true;
      }
      if(needToInvalidateOptions) {
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String totalTime) {
    if(timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if(timeTotalView != null) {
      timeTotalView.setText(totalTime);
    }
  }

  /**
   * Puts the seek bar and time label back to 0:00.
   */
  private void resetProgress() {
    if(seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if(seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Looks the seek bar up again every time, because onStop clears the field. When the player is
   * prepared on this track, the bar follows its duration and position and the once-a-second
   * updater starts; otherwise the bar shows the saved cache position. Nothing happens without a
   * bound player.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if(seekBar != null) {
      if(audioService != null) { // Updating/showing info
        boolean playlistLoaded = (playlist != null && playlist.sameAs(audioService.getPlaylist()));
        boolean isCurrentTrack = (playlistLoaded && audioService.currentTrackIndex == trackIndex);
					
        if(audioService.isPrepared() && isCurrentTrack) {
          seekBar.setMax(audioService.getDuration());
					
          String currentTime, totalTime;
					
          int seekPosition = audioService.getCurrentPosition();
          if(seekPosition > 0) {
            seekBar.setProgress(seekPosition);
            currentTime = TimeFormatter.formatMillis(seekPosition);
          }
          else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
					
          int duration = audioService.getDuration();
          totalTime = (duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00";
          setTotalTime(totalTime);
					
          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
          if(audioCacheService == null || currentItem == null) {
            seekBar.setProgress(0);
          }
          else {
            int progress = audioCacheService.getPriority(currentItem.uri);
            String position;
            if(progress > 0) {
              seekBar.setProgress(progress);
              position = TimeFormatter.formatMillis(progress);
            }
            else {
              seekBar.setProgress(0);
              position = "0:00";
            }
            setCurrentTime(position);
          }
        }
				
        // A new listener is set on each call. User drags seek the player only when it is on this
        // track, but always update the label and store the position in the cache, so the next play
        // starts there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar sBar) { }
          @Override
          public void onStopTrackingTouch(SeekBar sBar) { }
          @Override
          public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser) {
            if(fromUser && audioService != null) {
              boolean playlistLoaded = (playlist != null && playlist.sameAs(audioService.getPlaylist()));
              boolean isCurrentTrack = (playlistLoaded && audioService.currentTrackIndex == trackIndex);
							
              if(isCurrentTrack) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.formatMillis(progress));
              if(audioCacheService != null) {
                audioCacheService.setPriority(getCurrentUri(), progress);
              }
            }
          }
        });
				
        // playButton
        boolean isPlaying = (audioService.isPlaying() && isCurrentTrack);
        updatePlayPauseButtons(isPlaying);
      }
    }
  }

  private void setCurrentTime(String currentTime) {
    if(timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if(timeCurrentView != null) {
      timeCurrentView.setText(currentTime);
    }
  }
  
  private void startBlinking() {
    if(blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Nothing happens until the time label has been looked up; stopping also forces the label
    // visible in case a blink left it hidden.
    if(blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Brings buttons, seek bar, blinking and status text in line with the bound service's current
   * state, using the same mapping as changeState.
   */
  private void syncWithService() {
    if(audioService != null) {
      boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);
			
      AudioService.State state = audioService.getState();
      CacheItem.Status itemStatus;
      if(state == AudioService.State.Playing) {
        updateSeekBar();
        stopBlinking();
        itemStatus = resolveStatus(getCurrentUri(), CacheItem.Status.PLAYING);
        showCacheStatus(itemStatus);
      }
      else if(state == AudioService.State.Paused) {
        startBlinking();
        itemStatus = CacheItem.Status.PAUSED;
        showCacheStatus(itemStatus);
      }
      else if(state == AudioService.State.Stopped) {
        resetProgress();
        stopBlinking();
        itemStatus = resolveStatus(getCurrentUri(), CacheItem.Status.STOPPED);
        showCacheStatus(itemStatus);
      }
      else if(state == AudioService.State.Preparing) {
        stopBlinking();
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if(audioItem != null) {
            if(audioItem.isCacheable()) {
              if(audioCacheService == null || !audioCacheService.hasFile(audioItem.uri)) {
                // File is not in the cache, so it's buffering
                showStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }
      }
    }
  }
}
