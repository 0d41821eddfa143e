/*
 * Turns a shared map into JSON and writes it on the IntentService's worker thread, one request at
 * a time, answering by local broadcast. AudioCacheUpdater also uses enterForeground and write, so
 * both services write the same format and show the same kind of notification. onStartCommand
 * enters the foreground on every start, before the request is queued, and the foreground state
 * ends when the service stops after its queue empties.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.registerMap) to the app
 * file of that name. Answers SAVED, CANCELLED (no map is registered under the name) or ERROR, each
 * with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.ralsator.sourateyasinraadalkurdi.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.ralsator.sourateyasinraadalkurdi.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralsator.sourateyasinraadalkurdi.AudioCacheSaver.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Kept apart from AudioCacheUpdater's id, so the two services' notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground with a small
     * "saving" notification, on the cache's notification channel.
     */
    static void enterForeground(Service service, int notificationId) {
        // Notification channels exist from API 26 (O) on; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves the user's settings as they are, so
            // this can repeat on every start.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The notification is ongoing, so the user cannot swipe it away while the save runs.
        Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(service.getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
        // After startForegroundService this call must come soon, or the system stops the app.
        service.startForeground(notificationId, notification);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // toJson holds the map's lock only while it builds the JSON; the file is written without
        // the lock.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        // MODE_PRIVATE replaces any earlier content and keeps the file to this app.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        }
        finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the foreground starts at once, even while an
        // earlier request is still being handled.
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String result = BROADCAST_CANCELLED;
        // With no registered map the file is left as it was.
        if (map != null) {
            try {
                write(this, fileName, map);
                result = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
