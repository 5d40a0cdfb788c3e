/*
 * Acts as the Android host for started services under Robolectric, both as a command-file runner
 * and as the harness PlaylistManagersTest uses. Robolectric only records startService. deliver
 * drains those records into one ServiceController per class and idles the main looper. settle
 * repeats that, also idles each IntentService worker looper and destroys services that stopped
 * themselves, until three rounds in a row find nothing to do. The live map and startId are kept
 * across commands, so an instance and its rising start ids carry over from one line to the next.
 */
package com.teldelor.devro.ihabtawfik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the services inside Robolectric on the commands of a file, one a line, and
 * prints every broadcast that they send. Run it with {@code mvn -q test -Dtest=ServiceShell
 * -Dcommands=FILE}; the name keeps it out of the test run. A line is either
 * {@code <service class> <action> [--es KEY TEXT] [--ez KEY true|false] [--ei KEY N|@array/NAME]
 * [--el KEY N]}, which starts that service with that intent, or {@code <manager class> playlist ID
 * NAME [DESCRIPTION]}, which sets the manager's current playlist. After each line it does the
 * host's part until the work settles: every service start goes to one live instance per service
 * class, created on its first intent and destroyed once it has stopped itself, and the main
 * looper is idled so that broadcasts reach their receivers. The tests use it as their host.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceShell {

    /**
     * Limit shared by settle and await, so a service that never stops fails with an AssertionError
     * instead of hanging the run.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. Insertion order makes settle visit services in the order they were
     * first started.
     */
    final Map<String, ServiceController<? extends Service>> live = new LinkedHashMap<>();
    /**
     * One counter for all services, incremented before use, so the first start gets id 1.
     */
    private int startId;
    /**
     * Index into the recorded broadcasts, which are never cleared here, so each broadcast is
     * printed once.
     */
    private int broadcastsPrinted;

    @Test
    public void run() throws Exception {
        // Paths.get rejects a null path, so the commands property must be set.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splitting on whitespace means a --es value can hold no spaces; only the playlist
            // description is joined back together.
            command(line.split("\\s+"));
            settle();
            List<Intent> sent = shadowOf(application).getBroadcastIntents();
            for (; broadcastsPrinted < sent.size(); broadcastsPrinted++) {
                System.out.println("  " + describe(sent.get(broadcastsPrinted)));
            }
        }
    }

    private void command(String[] words) throws Exception {
        // Class names are relative to the application package; "Audio93114_PlaylistManager"
        // becomes "<package>.Audio93114_PlaylistManager".
        String className = application.getPackageName() + "." + words[0];
        if ("playlist".equals(words[1])) {
            // "M playlist p1 Mix late night" gives the description "late night"; with exactly four
            // words the description is null.
            String description = words.length > 4 ? String.join(" ", Arrays.copyOfRange(words, 4, words.length)) : null;
            Playlist playlist = new PlaylistExpander(words[2], words[3]).setDescription(description).build();
            Method setter;
            // Falls back to setLoadedPlaylist for a manager without setCurrentPlaylist. The setter
            // is static, hence invoke(null, …).
            try {
                setter = Class.forName(className).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            } catch (NoSuchMethodException exc) {
                setter = Class.forName(className).getDeclaredMethod("setLoadedPlaylist", Playlist.class);
            }
            setter.setAccessible(true);
            setter.invoke(null, playlist);
            return;
        }
        // The action is used as written, so the line must give the full action string.
        Intent intent = new Intent(words[1]).setClassName(application, className);
        // Options are read in triples, and i + 2 < length makes sure each one has a value. With 8
        // words the triples start at 2 and 5, and a trailing incomplete option is ignored.
        for (int i = 2; i + 2 < words.length; i += 3) {
            String key = words[i + 1];
            String value = words[i + 2];
            switch (words[i]) {
                case "--es": intent.putExtra(key, value); break;
                case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                case "--el": intent.putExtra(key, Long.parseLong(value)); break;
                case "--ei":
                    // "@array/NAME" is looked up by name; getIdentifier returns 0 for an unknown
                    // name, and 0 is what the service receives.
                    intent.putExtra(key, value.startsWith("@array/")
                            ? application.getResources().getIdentifier(value.substring(7), "array", application.getPackageName())
                            : Integer.parseInt(value));
                    break;
                default: throw new IllegalArgumentException("unknown option " + words[i]);
            }
        }
        application.startService(intent);
    }

    /**
     * Prints the action, then each extra as key=value in the bundle's key order.
     */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }

    /**
     * Hands every recorded service start to its live instance, creating it on its first intent,
     * and idles the main looper, until no start is left. Does not wait for worker threads.
     */
    @SuppressWarnings("unchecked")
    void deliver() throws ClassNotFoundException {
        do {
            Intent intent;
            // Every recorded start is handed over before the looper idles, so the starts keep
            // their order.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = live.get(name);
                if (controller == null) {
                    // Built with the first intent and created once. Later intents for the same
                    // class reach this same instance through startCommand.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    live.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Idling can run receivers that start more services, hence the outer loop.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(application).peekNextStartedService() != null);
    }

    /**
     * Delivers, waits for the services' worker threads, and destroys the services that stopped
     * themselves, until a few rounds in a row find nothing to do.
     */
    void settle() throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        for (int quiet = 0; quiet < 3; ) {
            // Measured before delivering, so the work found in this round keeps the quiet count
            // from advancing.
            boolean busy = shadowOf(application).peekNextStartedService() != null
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            deliver();
            // Copied because destroyed services are removed from live inside the loop.
            for (ServiceController<? extends Service> controller : new ArrayList<>(live.values())) {
                Looper worker = worker(controller.get());
                if (worker != null) {
                    shadowOf(worker).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
                // A service is destroyed only when it stopped itself, no start is waiting (it
                // would need this instance) and its worker looper is idle.
                if (shadowOf(controller.get()).isStoppedBySelf()
                        && shadowOf(application).peekNextStartedService() == null
                        && (worker == null || shadowOf(worker).isIdle())) {
                    controller.destroy();
                    // Removed so that a later start builds a fresh instance with onCreate.
                    live.remove(controller.get().getClass().getName());
                    busy = true;
                }
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                // The pause lets real worker threads progress before the next check; a round that
                // destroys a service counts as busy.
                Thread.sleep(20);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the services did not settle");
            }
        }
    }

    /**
     * Delivers until the condition holds, without waiting for the worker threads to finish.
     */
    void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // Delivers, then checks the condition and pauses 10 ms between checks. It never idles
        // worker loopers and never destroys services.
        for (deliver(); !condition.getAsBoolean(); deliver()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    private static Looper worker(Service service) {
        // Reads IntentService's private mServiceLooper by reflection; for any other service there
        // is no worker looper to idle.
        return service instanceof IntentService ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
    }
}
