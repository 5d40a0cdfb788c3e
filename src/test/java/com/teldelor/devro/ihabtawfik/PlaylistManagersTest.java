/*
 * Runs one set of scenarios against seventeen playlist-manager services, one row per manager, so
 * every test loops over MANAGERS and checks each manager the same way. Each row holds the
 * manager's class, its action and extra prefixes built from a base and a code, and method
 * references to its static status readers and current-playlist accessors. A scenario sets the
 * static current playlist, builds explicit intents with intent, and passes them to run. run hands
 * them to the ServiceShell host, waits for the work to settle and returns only the broadcasts of
 * that batch. assertBroadcasts turns those broadcasts into short "SUFFIX STATUS" strings, and the
 * status helpers read what the services stored in shared preferences.
 */
package com.teldelor.devro.ihabtawfik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * LOAD, EXPAND, SAVE, CANCEL and the status helpers of each of the 17 playlist managers, driven
 * as Android drives them: explicit intents with the manager's own action and extra strings, its
 * broadcasts, its static helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * One manager: its class, the prefix of its strings and its static helpers.
     */
    static final class Manager {
        /**
         * Used as the component of every intent, and its simple name is the failure message and
         * the playlist id in several tests.
         */
        final Class<?> type;
        /**
         * Base of the action, broadcast and shared-preferences names, so it is unique per manager
         * code.
         */
        final String prefix;
        /**
         * Holds no code, so managers with the same base share extra key names; for base "b" a key
         * is "b.PlaylistManager.extra.FILENAME".
         */
        final String extraPrefix;
        /**
         * Bound to loadStatus, readStatus or getStatus depending on the manager; the tests expect
         * all three to behave the same.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> expanding;
        /**
         * Most rows bind isLoadingOrExpanding here, but two bind isLoading;
         * statusHelpersReadTheStoredStatus still expects true for EXPANDING from both.
         */
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> saving;
        /**
         * Audio93134 exposes getLoadedPlaylist and setLoadedPlaylist instead of the
         * current-playlist pair.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<?> type, String base, String code, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.type = type;
            // For base "b" and code "Audio93114" this gives "b.Audio93114.PlaylistManager", so a
            // SAVE intent has the action "b.Audio93114.PlaylistManager.action.SAVE".
            this.prefix = base + "." + code + ".PlaylistManager";
            this.extraPrefix = base + ".PlaylistManager.extra.";
            this.status = status;
            this.expanding = expanding;
            this.loading = loading;
            this.saving = saving;
            this.current = current;
            this.setCurrent = setCurrent;
        }

        /**
         * The simple class name labels every assertion, so a failure inside a loop names the
         * manager that failed.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * Fixed-size list; every test visits the managers in this order and stops at the first one
     * that fails.
     */
    static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio93114_PlaylistManager.class, "com.example.audioapp", "Audio93114", Audio93114_PlaylistManager::loadStatus,
                    Audio93114_PlaylistManager::isExpanding, Audio93114_PlaylistManager::isLoadingOrExpanding, Audio93114_PlaylistManager::isSavingOrExpanding,
                    Audio93114_PlaylistManager::getCurrentPlaylist, Audio93114_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93115_PlaylistManager.class, "com.example.audioapp", "Audio93115", Audio93115_PlaylistManager::loadStatus,
                    Audio93115_PlaylistManager::isExpanding, Audio93115_PlaylistManager::isLoadingOrExpanding, Audio93115_PlaylistManager::isSavingOrExpanding,
                    Audio93115_PlaylistManager::getCurrentPlaylist, Audio93115_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93116_PlaylistManager.class, "com.teldelor.devro.ihabtawfik", "Audio93116", Audio93116_PlaylistManager::readStatus,
                    Audio93116_PlaylistManager::isExpanding, Audio93116_PlaylistManager::isLoadingOrExpanding, Audio93116_PlaylistManager::isSavingOrExpanding,
                    Audio93116_PlaylistManager::getCurrentPlaylist, Audio93116_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93118_PlaylistManager.class, "com.teldelor.devro.ihabtawfik", "Audio93118", Audio93118_PlaylistManager::readStatus,
                    Audio93118_PlaylistManager::isExpanding, Audio93118_PlaylistManager::isLoadingOrExpanding, Audio93118_PlaylistManager::isSavingOrExpanding,
                    Audio93118_PlaylistManager::getCurrentPlaylist, Audio93118_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93119_PlaylistManager.class, "com.example.audioapp", "Audio93119", Audio93119_PlaylistManager::readStatus,
                    Audio93119_PlaylistManager::isExpanding, Audio93119_PlaylistManager::isLoadingOrExpanding, Audio93119_PlaylistManager::isSavingOrExpanding,
                    Audio93119_PlaylistManager::getCurrentPlaylist, Audio93119_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93120_PlaylistManager.class, "com.example.audioapp", "Audio93120", Audio93120_PlaylistManager::readStatus,
                    Audio93120_PlaylistManager::isExpanding, Audio93120_PlaylistManager::isLoadingOrExpanding, Audio93120_PlaylistManager::isSavingOrExpanding,
                    Audio93120_PlaylistManager::getCurrentPlaylist, Audio93120_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93121_PlaylistManager.class, "com.example.audioapp", "Audio93121", Audio93121_PlaylistManager::getStatus,
                    Audio93121_PlaylistManager::isExpanding, Audio93121_PlaylistManager::isLoading, Audio93121_PlaylistManager::isSaving,
                    Audio93121_PlaylistManager::getCurrentPlaylist, Audio93121_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93122_PlaylistManager.class, "com.example.audioapp", "Audio93122", Audio93122_PlaylistManager::getStatus,
                    Audio93122_PlaylistManager::isExpanding, Audio93122_PlaylistManager::isLoading, Audio93122_PlaylistManager::isSaving,
                    Audio93122_PlaylistManager::getCurrentPlaylist, Audio93122_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93123_PlaylistManager.class, "com.teldelor.devro.ihabtawfik", "Audio93123", Audio93123_PlaylistManager::readStatus,
                    Audio93123_PlaylistManager::isExpanding, Audio93123_PlaylistManager::isLoadingOrExpanding, Audio93123_PlaylistManager::isSavingOrExpanding,
                    Audio93123_PlaylistManager::getCurrentPlaylist, Audio93123_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93124_PlaylistManager.class, "com.teldelor.devro.ihabtawfik", "Audio93124", Audio93124_PlaylistManager::readStatus,
                    Audio93124_PlaylistManager::isExpanding, Audio93124_PlaylistManager::isLoadingOrExpanding, Audio93124_PlaylistManager::isSavingOrExpanding,
                    Audio93124_PlaylistManager::getCurrentPlaylist, Audio93124_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93125_PlaylistManager.class, "com.example.audio", "Audio93125", Audio93125_PlaylistManager::readStatus,
                    Audio93125_PlaylistManager::isExpanding, Audio93125_PlaylistManager::isLoadingOrExpanding, Audio93125_PlaylistManager::isSavingOrExpanding,
                    Audio93125_PlaylistManager::getCurrentPlaylist, Audio93125_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93126_PlaylistManager.class, "com.example.audio", "Audio93126", Audio93126_PlaylistManager::readStatus,
                    Audio93126_PlaylistManager::isExpanding, Audio93126_PlaylistManager::isLoadingOrExpanding, Audio93126_PlaylistManager::isSavingOrExpanding,
                    Audio93126_PlaylistManager::getCurrentPlaylist, Audio93126_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93127_PlaylistManager.class, "com.example.audioapp", "Audio93127", Audio93127_PlaylistManager::readStatus,
                    Audio93127_PlaylistManager::isExpanding, Audio93127_PlaylistManager::isLoadingOrExpanding, Audio93127_PlaylistManager::isSavingOrExpanding,
                    Audio93127_PlaylistManager::getCurrentPlaylist, Audio93127_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93129_PlaylistManager.class, "com.example.audioapp", "Audio93129", Audio93129_PlaylistManager::readStatus,
                    Audio93129_PlaylistManager::isExpanding, Audio93129_PlaylistManager::isLoadingOrExpanding, Audio93129_PlaylistManager::isSavingOrExpanding,
                    Audio93129_PlaylistManager::getCurrentPlaylist, Audio93129_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93130_PlaylistManager.class, "com.teldelor.devro.ihabtawfik", "Audio93130", Audio93130_PlaylistManager::readStatus,
                    Audio93130_PlaylistManager::isExpanding, Audio93130_PlaylistManager::isLoadingOrExpanding, Audio93130_PlaylistManager::isSavingOrExpanding,
                    Audio93130_PlaylistManager::getCurrentPlaylist, Audio93130_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93133_PlaylistManager.class, "com.teldelor.devro.ihabtawfik", "Audio93133", Audio93133_PlaylistManager::readStatus,
                    Audio93133_PlaylistManager::isExpanding, Audio93133_PlaylistManager::isLoadingOrExpanding, Audio93133_PlaylistManager::isSavingOrExpanding,
                    Audio93133_PlaylistManager::getCurrentPlaylist, Audio93133_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio93134_PlaylistManager.class, "com.example.audioapp", "Audio93134", Audio93134_PlaylistManager::getStatus,
                    Audio93134_PlaylistManager::isExpanding, Audio93134_PlaylistManager::isLoadingOrExpanding, Audio93134_PlaylistManager::isSavingOrExpanding,
                    Audio93134_PlaylistManager::getLoadedPlaylist, Audio93134_PlaylistManager::setLoadedPlaylist));

    /**
     * One host per test instance, shared by all managers in that test; it supplies the application
     * and the settle loop that run needs.
     */
    private final ServiceShell host = new ServiceShell();
    private final Application app = host.application;

    /**
     * Extras come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException when
     * it reads extras[i + 1]. Names get extraPrefix, so "FILENAME", "saved.pl" becomes the extra
     * "<extraPrefix>FILENAME".
     */
    private Intent intent(Manager manager, String action, Object... extras) {
        // An explicit component lets the host route the start to the live instance of that class.
        Intent intent = new Intent(manager.prefix + ".action." + action).setClass(app, manager.type);
        for (int i = 0; i < extras.length; i += 2) {
            String key = manager.extraPrefix + extras[i];
            Object value = extras[i + 1];
            // The value keeps its Integer, Long or Boolean type so that the service's typed
            // getters find it; a value stored as a String would not be found by a long getter.
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                // Any other type is cast to String, so an unexpected value type fails here with
                // ClassCastException.
                intent.putExtra(key, (String) value);
            }
        }
        return intent;
    }

    /**
     * Starts the intents one after the other, lets the work settle and answers the broadcasts
     * sent meanwhile.
     */
    private List<Intent> run(Intent... intents) throws Exception {
        // Without the clear, broadcasts from an earlier run (such as the SAVE that comes before a
        // LOAD) would appear in this batch's result.
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent : intents) {
            // Under Robolectric this only records the start. Delivery happens in settle and keeps
            // this order, which lets CANCEL reach the service before the LOAD or EXPAND that
            // follows it.
            app.startService(intent);
        }
        host.settle();
        // Copied so that the next clearBroadcastIntents cannot empty a list the caller still
        // holds.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    /**
     * The one broadcast expected, as "SUFFIX" or "SUFFIX STATUS" of the manager's strings.
     */
    private void assertBroadcasts(Manager manager, List<Intent> sent, String... expected) {
        List<String> actual = new ArrayList<>();
        for (Intent intent : sent) {
            // Removes the broadcast prefix. A broadcast from another manager keeps its full action
            // and so cannot match.
            String text = intent.getAction().replace(manager.prefix + ".broadcast.", "");
            String status = intent.getStringExtra(manager.extraPrefix + "STATUS");
            // For example, the action "<prefix>.broadcast.PLAYLIST_NOT_LOADED" with the STATUS
            // extra "STALE" becomes "PLAYLIST_NOT_LOADED STALE".
            actual.add(status == null ? text : text + " " + status);
        }
        // The comparison is over the whole ordered list, so an extra, missing or reordered
        // broadcast fails.
        assertEquals(manager.toString(), Arrays.asList(expected), actual);
    }

    private static Playlist playlist(String id) {
        // Always one track, so an expanded playlist can be checked by counting back from its end.
        return new PlaylistExpander(id, "name " + id).setTitle("title " + id).setDescription("description")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"music"})
                .build();
    }

    /**
     * The title is not compared, only id, name, description and tracks.
     */
    private static void assertSamePlaylist(Manager manager, Playlist expected, Playlist actual) {
        assertEquals(manager.toString(), expected.getId(), actual.getId());
        assertEquals(manager.toString(), expected.getName(), actual.getName());
        assertEquals(manager.toString(), expected.getDescription(), actual.getDescription());
        assertEquals(manager.toString(), expected.getTracks(), actual.getTracks());
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist saved = playlist(manager.toString());
            // SAVE writes the static current playlist, so it must be set before the intent runs.
            manager.setCurrent.accept(saved);
            assertBroadcasts(manager, run(intent(manager, "SAVE", "FILENAME", "saved.pl")), "PLAYLIST_SAVED");
            assertEquals(manager.toString(), PlaylistStatus.SAVED, manager.status.apply(app));

            // Cleared so that the playlist checked next can only have come from the file.
            manager.setCurrent.accept(null);
            assertBroadcasts(manager, run(intent(manager, "LOAD", "FILENAME", "saved.pl")), "PLAYLIST_LOADED");
            assertSamePlaylist(manager, saved, manager.current.get());
            // After a successful load the stored status is FRESH, not SAVED.
            assertEquals(manager.toString(), PlaylistStatus.FRESH, manager.status.apply(app));
        }
    }

    @Test
    public void loadSaysWhyNothingWasLoaded() throws Exception {
        // Written once, outside the loop. Every manager then reads the same file of non-playlist
        // text and must report ERROR_LOADING. Mode 0 is MODE_PRIVATE.
        try (OutputStream out = app.openFileOutput("garbage.pl", 0)) {
            out.write("no playlist in here".getBytes());
        }
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(playlist("old"));
            run(intent(manager, "SAVE", "FILENAME", "stale.pl"));
            // Sleeping 5 ms means the file is always older than the 1 ms MAX_AGE_MILLISECS sent
            // with the next LOAD, which forces STALE.
            Thread.sleep(5);
            assertBroadcasts(manager, run(intent(manager, "LOAD", "FILENAME", "stale.pl", "MAX_AGE_MILLISECS", 1L)),
                    "PLAYLIST_NOT_LOADED STALE");
            assertBroadcasts(manager, run(intent(manager, "LOAD", "FILENAME", "missing.pl")), "PLAYLIST_NOT_LOADED NOT_FOUND");
            assertBroadcasts(manager, run(intent(manager, "LOAD", "FILENAME", "garbage.pl")), "PLAYLIST_NOT_LOADED ERROR_LOADING");
            // An empty file name is reported with the generic ERROR broadcast, not with
            // PLAYLIST_NOT_LOADED.
            assertBroadcasts(manager, run(intent(manager, "LOAD", "FILENAME", "")), "ERROR ERROR_LOADING");
            // None of the four failed loads may replace the playlist that was set before the save.
            assertEquals(manager.toString(), "old", manager.current.get().getId());
        }
    }

    @Test
    public void expandAppendsTheArrayTracksThenSaves() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(playlist(manager.toString()));
            // SAVE_AFTER_EXPANDING makes one intent produce two broadcasts, which must arrive in
            // the order EXPANDED then SAVED.
            List<Intent> sent = run(intent(manager, "EXPAND", "FILES_RES_ID", R.array.playlist_files,
                    "TITLES_RES_ID", R.array.playlist_titles, "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions,
                    "TRACK_TYPES_RES_ID", R.array.playlist_track_types, "SAVE_AFTER_EXPANDING", true, "FILENAME", "expanded.pl"));
            assertBroadcasts(manager, sent, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals(manager.toString(), PlaylistStatus.SAVED, manager.status.apply(app));
            Playlist expanded = manager.current.get();
            // Expanding adds tracks but keeps the playlist's identity, so the id is still the
            // manager's name.
            assertEquals(manager.toString(), manager.toString(), expanded.getId());
            List<Playlist.Track> tracks = expanded.getTracks();
            assertEquals(manager.toString(), new Playlist.Track("track3.mp3", "Track 3", "Third track", "speech"),
                    tracks.get(tracks.size() - 1));
            // Counting back three from the end, the last three tracks must be track1 through
            // track3 in array order, after the one original track.
            assertEquals(manager.toString(), "track1.mp3", tracks.get(tracks.size() - 3).file());

            manager.setCurrent.accept(null);
            // Reloading the saved file proves the expanded tracks were written, not only held in
            // memory.
            run(intent(manager, "LOAD", "FILENAME", "expanded.pl"));
            assertSamePlaylist(manager, expanded, manager.current.get());
        }
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithArraysThatDoNotLineUp() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(null);
            // With no current playlist, EXPAND fails even though no arrays were given.
            assertBroadcasts(manager, run(intent(manager, "EXPAND")), "ERROR ERROR_EXPANDING");

            manager.setCurrent.accept(playlist("short"));
            // The titles come from a platform array instead of the app's, which the test treats as
            // arrays that do not line up.
            assertBroadcasts(manager, run(intent(manager, "EXPAND", "FILES_RES_ID", R.array.playlist_files,
                    "TITLES_RES_ID", android.R.array.phoneTypes, "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions,
                    "TRACK_TYPES_RES_ID", R.array.playlist_track_types)), "ERROR ERROR_EXPANDING");
            // Only the files array is given and the other three ids are missing, which must fail
            // in the same way.
            assertBroadcasts(manager, run(intent(manager, "EXPAND", "FILES_RES_ID", R.array.playlist_files)),
                    "ERROR ERROR_EXPANDING");
            assertEquals(manager.toString(), PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));
            // A failed expand leaves the current playlist in place.
            assertEquals(manager.toString(), "short", manager.current.get().getId());
        }
    }

    @Test
    public void cancelStopsTheLoadOrExpandThatFollows() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(playlist("kept"));
            run(intent(manager, "SAVE", "FILENAME", "kept.pl"));
            manager.setCurrent.accept(null);
            // Both intents go into one batch, so the CANCEL is already handled when the LOAD
            // starts; the LOAD reports CANCELLED_LOADING instead of loading.
            assertBroadcasts(manager, run(intent(manager, "CANCEL"), intent(manager, "LOAD", "FILENAME", "kept.pl")),
                    "ERROR CANCELLED_LOADING");
            // Still null, which shows the cancelled load never set the file's playlist as current.
            assertNull(manager.toString(), manager.current.get());

            Playlist kept = playlist("kept");
            manager.setCurrent.accept(kept);
            List<Intent> sent = run(intent(manager, "CANCEL"), intent(manager, "EXPAND", "FILES_RES_ID", R.array.playlist_files,
                    "TITLES_RES_ID", R.array.playlist_titles, "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions,
                    "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
            assertBroadcasts(manager, sent, "ERROR CANCELLED_EXPANDING");
            assertEquals(manager.toString(), PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
            // assertSame checks the very same object, so the cancelled expand installed no rebuilt
            // copy either.
            assertSame(manager.toString(), kept, manager.current.get());
        }
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        for (Manager manager : MANAGERS) {
            for (PlaylistStatus status : PlaylistStatus.values()) {
                // Writes straight into the preferences file named by the manager's prefix, under
                // the key "STATUS". commit, unlike apply, finishes the write before the helpers
                // read it.
                app.getSharedPreferences(manager.prefix, 0).edit().putString("STATUS", status.name()).commit();
                String what = manager + " " + status;
                assertEquals(what, status, manager.status.apply(app));
                assertEquals(what, status == PlaylistStatus.EXPANDING, manager.expanding.test(app));
                // EXPANDING counts as both loading and saving, so only LOADING, SAVING and
                // EXPANDING may turn the two helpers true.
                assertEquals(what, status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, manager.loading.test(app));
                assertEquals(what, status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, manager.saving.test(app));
            }
            // With the key removed, the status reader must fall back to UNKNOWN.
            app.getSharedPreferences(manager.prefix, 0).edit().clear().commit();
            assertEquals(manager.toString(), PlaylistStatus.UNKNOWN, manager.status.apply(app));
        }
    }
}
