package com.garlevel.matrood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as the host does: every intent started for one of them is handed to
 * it, and each is created once.
 */
abstract class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order, so endProcess destroys services in the order they were created.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    final List<Intent> started = new ArrayList<>();
    private final List<Class<? extends Service>> services;

    ServiceHost(List<Class<? extends Service>> services) {
        this.services = services;
    }

    ServiceController<? extends Service> service(Class<? extends Service> type) {
        // Each type is created at most once and then reused for every later intent.
        return running.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Hands each started intent to its service, as the host does; other intents are kept. */
    void deliver() {
        Intent intent;
        // Each call removes the intent from the queue, and the loop also picks up intents started
        // during delivery.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            for (Class<? extends Service> type : services) {
                // Only explicit intents reach a service. Ones without a component are just kept in
                // started.
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    // The start id is the intent's 1-based position in started.
                    service(type).withIntent(intent).startCommand(0, started.size());
                }
            }
        }
    }

    /** Runs the main looper's work of the next milliseconds, the clock moving on. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the services and the main looper go on until done holds. */
    void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of at least 10 ms, about 10 s, before failing.
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The process ends: the services are destroyed and the cache maps of the files are gone. */
    void endProcess(String... cacheFiles) {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        for (String file : cacheFiles) {
            AudioCacheService.registerCache(file, null);
        }
    }

    void deleteDownloads() {
        File[] files = new File(new AudioCacheMap(null).getDirectory()).listFiles();
        // listFiles() gives null when the directory doesn't exist, and then there is nothing to
        // delete.
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }
}
