/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, playlist folder and RingtoneManager type from the intent, and copyToSoundFolder copies
 * the track into the public folder for that type. The copy is then registered with MediaStore
 * again and made the default sound. Every handled intent ends in exactly one local broadcast,
 * RINGTONE_SET or ERROR with the exception message, and both carry the type so receivers know
 * which sound was meant.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (fetching a remote one)
 * into the shared Ringtones, Notifications or Alarms folder, registers the copy with MediaStore and
 * makes it the default for the requested RingtoneManager type. Answers with the local broadcast
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extra keys and broadcast actions are built from this prefix.
     */
    private static final String PREFIX = "com.ralsator.sourateyasinraadalkurdi.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /**
     * Applies separately to connecting and to each read of a remote track, so a stalled download
     * fails after 15 seconds without data rather than holding the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService may be handed a null intent; nothing is broadcast then.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone. The value also picks the folder and the IS_* flags below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // A missing track is reported through the same ERROR broadcast as any copy failure.
            if (item == null) {
                throw new IOException("No track");
            }
            File file = copyToSoundFolder(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // An empty or missing title falls back to the copy's file name, e.g. sound.mp3.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // One of the three flags is true only for the three known types. Any other type value
            // sets all three false, while the copy still goes to the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Picks the MediaStore audio table that covers the file's path, so the delete and
            // insert below act on the same table.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy set before is registered again, not twice.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[] { file.getAbsolutePath() });
            // insert returns null when the provider does not take the row; that becomes an error
            // instead of setting a null default.
            Uri sound = getContentResolver().insert(table, values);
            if (sound == null) {
                throw new IOException("MediaStore refused " + file.getName());
            }
            // The type decides which default is replaced: ringtone, notification or alarm.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            answer = new Intent(BROADCAST_ERROR);
            answer.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Both answers carry the type.
        answer.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Copies the track into the shared folder of its sound type and returns the copy. Assets are
     * read relative to the playlist folder, remote tracks are fetched, other tracks are files.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Unknown types fall to the Ringtones folder, the same as the ringtone default used when
        // the extra is missing.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The copy goes on only when the directory already exists or mkdirs creates it.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy is named after the last segment of the track's URI or path, e.g.
        // tracks/yasin.mp3 gives yasin.mp3. A URI without a last segment gets sound.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "sound.mp3";
        }
        // FileOutputStream replaces any existing file of that name, so setting the same track
        // again overwrites the earlier copy.
        File file = new File(dir, name);

        HttpURLConnection connection = null;
        InputStream in;
        if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Only a final status of 200 is accepted; any other status fails the request with the
            // code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.uri : item.uri);
        } else {
            in = new FileInputStream(item.uri);
        }
        // The nested finally blocks close the output, then the input and the connection, even when
        // a read or write throws. The exception still propagates to onHandleIntent.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KiB chunks; read returns -1 only at the end of the stream.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }
}
