/*
 * Shows the podcast's episodes and drives its playlist manager through intents and local
 * broadcasts. On create it registers for the manager's loaded, not-loaded and expanded broadcasts,
 * then asks the manager to load the saved file with a one-day age limit. A not-loaded reply starts
 * an expand from the resource arrays with saving. The expanded reply, like a loaded one, makes the
 * screen take the manager's current playlist and refresh the list. Row positions are the
 * playlist's track indexes, which is what the episode screen and the play intent receive.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast's episode list. Podcast27247_PlaylistManager loads the saved list; when there is none
 * or it is older than a day, it expands the feed named in the podcast's resource arrays and saves
 * the result. A tap on an episode opens Podcast27247_Episode on it.
 */
public class Podcast27247 extends AndromoActivity implements AdapterView.OnItemClickListener {
  /**
   * Shared by the load, by expand-and-save and by the play intent's reload, so all three use the
   * same saved file.
   */
  static final String PLAYLIST_FILE_NAME = "Podcast27247_playlist.json";

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the load's maximum age.
   */
  private static final long MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

  /**
   * Null until the first loaded or expanded broadcast; the list stays empty until then.
   */
  private Playlist playlist;
  private final EpisodeAdapter adapter = new EpisodeAdapter();
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * The PendingIntent that has AudioService play the track, handed to AudioCacheService to send
   * once the track's download is done. The id is the request code, fresh for each call, so the
   * extras of an earlier intent are never reused.
   */
  static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int id) {
    // Explicit intent to AudioService. The track is chosen by index within the playlist whose id
    // travels with it.
    Intent playIntent = new Intent("com.ralsator.sourateyasinraadalkurdi.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.TRACK_INDEX", trackIndex);
    playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE", 2);
    if(playlist != null) {
      playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYLIST_ID", playlist.id);
    }
    if(title != null && title.length() > 0) {
      playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.TITLE", title);
    }
    // The play intent carries a PendingIntent that reloads this podcast's saved playlist through
    // the manager, with its own request code from IdGenerator.
    Intent loadIntent = Podcast27247_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
    playIntent.putExtra("com.ralsator.sourateyasinraadalkurdi.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
    // FLAG_IMMUTABLE keeps the holder of the PendingIntent from changing its extras.
    return(PendingIntent.getService(context, id, playIntent, PendingIntent.FLAG_IMMUTABLE));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast27247_activity_title);

    ListView listView = (ListView) findViewById(R.id.episode_list);
    // The empty view shows until the adapter reports items.
    listView.setEmptyView(findViewById(R.id.episode_list_empty));
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    // The receiver is registered before the load starts, so a reply cannot arrive before it is
    // listening.
    IntentFilter filter = new IntentFilter(Podcast27247_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction(Podcast27247_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction(Podcast27247_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    playlistReceiver = new PlaylistManagerReceiver();
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

    Intent loadIntent = new Intent(Podcast27247_PlaylistManager.ACTION_LOAD, null, this, Podcast27247_PlaylistManager.class);
    loadIntent.putExtra(Podcast27247_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
    loadIntent.putExtra(Podcast27247_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
    startService(loadIntent);
  }

  @Override
  public void onDestroy() {
    // Unregisters the receiver from onCreate, so broadcasts stop reaching a destroyed screen.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    super.onDestroy();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.podcast_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return(true);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent intent = new Intent(this, Podcast27247_Episode.class);
    // The row position serves as the track index, since rows map one-to-one onto playlist items.
    intent.putExtra("TRACK_INDEX", position);
    startActivity(intent);
  }

  /**
   * The manager expands from an empty playlist that names this screen as its owner; the tracks
   * come from the podcast's resource arrays, and the result is saved for the next load.
   */
  private void expandPlaylist() {
    // No arrays are given, so build fetches nothing and returns at once on this thread with an
    // empty playlist and no current track.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // Gives the empty playlist the id "Podcast27247/playlist_0", since no id is set.
    expander.storageKey = "Podcast27247/playlist_" + 0;
    expander.title = getString(R.string.Podcast27247_activity_title);
    expander.ownerClassName = getClass().getName();
    // Installed as the manager's current playlist before the expand request goes out.
    Podcast27247_PlaylistManager.setCurrentPlaylist(expander.build());

    Intent expandIntent = new Intent(Podcast27247_PlaylistManager.ACTION_EXPAND, null, this, Podcast27247_PlaylistManager.class);
    expandIntent.putExtra(Podcast27247_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast27247_track_files);
    expandIntent.putExtra(Podcast27247_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast27247_track_titles);
    expandIntent.putExtra(Podcast27247_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast27247_track_descriptions);
    expandIntent.putExtra(Podcast27247_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast27247_track_types);
    expandIntent.putExtra(Podcast27247_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
    // Has the manager write the expanded list to the same file the next load reads.
    expandIntent.putExtra(Podcast27247_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(expandIntent);
  }

  final class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // NOT_LOADED covers a stale, missing or unreadable saved list: all are expanded afresh.
      if(Podcast27247_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
        expandPlaylist();
      }
      else {
        // LOADED and EXPANDED both mean the manager's current playlist is ready to show.
        playlist = Podcast27247_PlaylistManager.getCurrentPlaylist();
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * One row per episode: its title and its date, shown as a date when DateParser can read it and
   * as stored otherwise.
   */
  final class EpisodeAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      // Zero rows while there is no playlist keep getItem and getView from reading a null
      // playlist.
      return((playlist != null) ? playlist.size() : 0);
    }

    @Override
    public Object getItem(int position) {
      return(playlist.getItem(position));
    }

    @Override
    public long getItemId(int position) {
      return(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses a recycled row when the list offers one.
      View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.podcast_row, parent, false);
      AudioItem audioItem = playlist.getItem(position);
      String date = (audioItem.date != null) ? audioItem.date : "";
      // An empty date skips parsing, and one DateParser cannot read is shown as stored.
      Date dateObject = (date.length() > 0) ? DateParser.parse(date) : null;
      if(dateObject != null) {
        // Shows the date with year and abbreviated month, formatted for the device's locale.
        date = DateUtils.formatDateTime(Podcast27247.this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
      }
      ((TextView) row.findViewById(R.id.title_text)).setText(audioItem.title);
      ((TextView) row.findViewById(R.id.date_text)).setText(date);
      return(row);
    }
  }
}
