/*
 * Test harness that plays the system's part in Robolectric tests. The constructor creates one
 * AudioCacheService and one AudioService and registers their binders for the app's binds. settle
 * alternates running the main looper with delivering each service start the app has queued, and
 * finish destroys both services. Starts of those two services go to the existing instances with
 * rising start ids. IntentServices are built, handle the intent and are destroyed at once, and any
 * other service gets a fresh instance. Tests call settle after each step that starts services or
 * posts work.
 */
package com.ralsator.sourateyasinraadalkurdi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Plays the device's part for the screens in Robolectric: AudioService and AudioCacheService run
 * as one bound instance each, and the intents the app starts are delivered to their services
 * (IntentServices on this thread) while the main looper runs, until nothing is left to do.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    private final ServiceController<AudioCacheService> cacheController;
    private final ServiceController<AudioService> audioController;
    /**
     * One counter for all services, so each onStartCommand gets a new, rising start id.
     */
    private int startId;

    AppHost() {
        // The bound services run as one instance each; a bind with their START action gets it.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        hostForBind("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.START", cacheController.get());
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        hostForBind("com.ralsator.sourateyasinraadalkurdi.audio.action.START", audio);
    }

    private void hostForBind(String action, Service service) {
        Intent bind = new Intent(action, null, app, service.getClass());
        // onBind is called once here, so every client that binds gets that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service.getClass()), service.onBind(bind));
    }

    /**
     * Delivers started services and main-looper work (advancing the clock by step each round)
     * until a round finds nothing started, or for at most the given number of rounds.
     */
    void settle(int rounds, Duration step) throws Exception {
        // Each round first runs main-looper work due within step, then drains the queue of started
        // services. The looper is idled after each delivery, so work a delivery posts runs before
        // the next start.
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Intent next = shadowOf(app).getNextStartedService();
            while (next != null) {
                deliver(next);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(app).getNextStartedService();
            }
        }
    }

    /** Ends AudioService, as the system does when the app's process goes. */
    void finish() {
        // Destroys the services in the reverse order of their creation.
        audioController.destroy();
        cacheController.destroy();
    }

    void settle() throws Exception {
        // Three rounds of 100 ms move the clock 300 ms, so a post delayed by 500 ms, such as
        // TextBlinker's tick, does not run within one default settle.
        settle(3, Duration.ofMillis(100));
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        // Started intents carry an explicit component, whose class name picks the branch below.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            // The shared instances get onStartCommand directly, so they keep the state the bound
            // screens see.
            audio.onStartCommand(intent, 0, ++startId);
        } else if (type == AudioCacheService.class) {
            cacheController.get().onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // handleIntent runs onHandleIntent on the test thread, so a service's local broadcast,
            // such as SetRingtoneService's answer, is sent before deliver returns.
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, ++startId);
        }
    }
}
