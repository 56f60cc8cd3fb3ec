/*
 * The constructor prepares media, storage and binders before any activity binds. service keeps one
 * instance per class, so binding and starting reach the same object. run repeatedly drains
 * started-service intents and idles the main looper until its time is up.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import mediahost.MediaHostServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the app under Robolectric: the stand-in media server runs, every media source
 * plays for a few seconds, external storage is mounted, each service is created once, bound services hand out their
 * own binders, and started services receive their intents.
 */
final class AndroidHost {
    /**
     * Package prefix used to build the cache service's action name.
     */
    static final String P = "com.velviren.japanmusic.jpop.animemusik.offline.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One created instance per service class, shared by binding and by started intents.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    AndroidHost() {
        MediaHostServer.start();
        // Every data source reports a 3000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowApplication system = shadowOf(app);
        ComponentName audio = new ComponentName(app, AudioService.class);
        // Binding to AudioService by its component returns the binder from that service's own
        // onBind.
        system.setComponentNameAndServiceForBindService(audio, service(AudioService.class).onBind(null));
        IBinder cache = service(AudioCacheService.class).onBind(null);
        // AudioCacheService's binder is registered for an intent carrying this START action and
        // component.
        system.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache);
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; later calls return the cached object.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Hands started services their intents and runs the main looper, for the given time. */
    @SuppressWarnings("unchecked")
    void run(long millis) {
        // The body runs at least once, so run(0) still delivers pending intents and idles the
        // looper once.
        long end = System.currentTimeMillis() + millis;
        do {
            Intent started;
            // Services started while an intent is being handled are drained in the same pass.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type =
                            (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                    // Every intent is delivered with flags 0 and startId 1.
                    service(type).onStartCommand(started, 0, 1);
                } catch (ClassNotFoundException e) {
                    // A component class that cannot be loaded fails the whole run.
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 10 ms pause lets background threads progress between looper passes; an
                // interrupt ends run early and keeps the flag set.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
