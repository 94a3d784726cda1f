package com.garvano.ramadan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android host's part under Robolectric: one live instance of each service, bound
 * services hand out their real binder, and every intent the app starts reaches its service.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Runs the AsyncTasks one after another, so that idle() can wait for them. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private int startId;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(this.background);
        // A device's storage is mounted; Robolectric's starts out removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binds of the player (any action) and of the cache service get the real services' binders;
        // the cache's first, since the player binds it when it is created.
        Intent cacheIntent = new Intent(this.app, AudioCacheService.class);
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) this.services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    /** Delivers the started intents, in order, until the app starts no more, waiting for each. */
    void run() {
        idle();
        Intent last = null;
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; last = intent) {
            // Robolectric lists binds among the starts: the player's START, the cache service's
            // plain intent and a start intent bound again are not starts.
            if (intent == last || intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    || "com.garvano.ramadan.audio.action.START".equals(intent.getAction())) {
                continue;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++this.startId);
                // An intent service that stopped itself is destroyed, dropping what it still had
                // queued; the next start makes a new one.
                destroyIfStopped(service, shadowOf(service).isStoppedBySelf());
                idle();
                destroyIfStopped(service, shadowOf(service).getStopSelfId() == this.startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void destroyIfStopped(Service service, boolean stopped) {
        if (stopped && service instanceof IntentService && this.services.get(service.getClass().getName()) != null
                && this.services.get(service.getClass().getName()).get() == service) {
            this.services.remove(service.getClass().getName()).destroy();
        }
    }

    /** Lets the main looper, the intent services' workers and the background tasks finish. */
    void idle() {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ServiceController<? extends Service> controller : this.services.values()) {
                if (controller.get() instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            try {
                this.background.submit(() -> { }).get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
