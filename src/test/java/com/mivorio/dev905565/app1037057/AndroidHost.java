package com.mivorio.dev905565.app1037057;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android that Robolectric leaves out: each intent passed to startService or
 * startForegroundService goes to its service, created once and kept until it stops itself. An
 * IntentService does the work on its own thread, as on a device; run() waits for it.
 */
public class AndroidHost {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AndroidHost() {
        // AsyncTask work runs at once; its results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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
                boolean stopped = shadowOf(service.get()).isStoppedBySelf();
                if (stopped) {
                    service.destroy();
                }
                return stopped;
            });
        } while (app.peekNextStartedService() != null);
    }
}
