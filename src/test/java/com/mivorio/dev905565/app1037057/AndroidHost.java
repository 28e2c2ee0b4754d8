package com.mivorio.dev905565.app1037057;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the part of Android that Robolectric leaves out: each intent passed to startService or
 * startForegroundService goes to its service, created once and kept until it stops itself. An
 * IntentService does the work on its own thread, as on a device; run() waits for it. What a
 * screen binds gets the bound service's own binder. The decoder is a device, so it is a plain
 * stand-in: every source plays for TRACK_MILLIS and every asset carries the same tags.
 */
public class AndroidHost {
    static final int TRACK_MILLIS = 1500;

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    public AndroidHost() {
        // AsyncTask work runs at once; its results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    /** Starts a screen as the launcher does, with the services it binds, and runs what it starts. */
    public <T extends Activity> ActivityController<T> startScreen(Class<T> screen) {
        bind(AudioService.class);
        ActivityController<T> activity = Robolectric.buildActivity(screen).setup();
        run();
        return activity;
    }

    /** The running service of that class. */
    public <S extends Service> S service(Class<S> cls) {
        return cls.cast(services.get(cls.getName()).get());
    }

    /** A bound service stays while bound, even when it stops itself. */
    private void bind(Class<? extends Service> cls) {
        ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
        services.put(cls.getName(), service);
        bound.add(cls.getName());
        app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), cls),
                service.get().onBind(new Intent(RuntimeEnvironment.getApplication(), cls)));
    }

    /** Hands the started intents to their services without waiting for their work. */
    @SuppressWarnings("unchecked")
    public void deliver() {
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Delivers, then waits for the services' threads and the main looper, until nothing more is started. */
    public void run() {
        do {
            deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            services.values().removeIf(service -> {
                boolean stopped = !bound.contains(service.get().getClass().getName())
                        && shadowOf(service.get()).isStoppedBySelf();
                if (stopped) {
                    service.destroy();
                }
                return stopped;
            });
        } while (app.peekNextStartedService() != null);
    }
}
