/*
 * Collects fields through chained setters, with id and name fixed by the constructor, and build()
 * turns them into a Playlist. The state goes from PENDING to RUNNING to FINISHED, or to FAILED
 * when addTracks saw arrays of different lengths, and cancel() can set CANCELLED at any point.
 * build() checks for CANCELLED both before and after making the Playlist, so a cancel that lands
 * during construction still yields null.
 */
package com.teldelor.devro.ihabtawfik;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from the fields of another one and from the four track arrays of an EXPAND
 * request. cancel() may come from the main thread while build() runs on a worker thread; a
 * cancelled expansion builds nothing.
 */
public class PlaylistExpander {

    final String id;
    final String name;
    String title;
    String description;
    String author;
    long date;
    String image;
    String category;
    String source;
    /**
     * Kept across calls: addTracks appends, setTracks replaces, and Playlist copies the list when
     * built.
     */
    final List<Playlist.Track> tracks = new ArrayList<Playlist.Track>();
    String options;
    String settings;
    String extras;
    String properties;
    String metadata;

    /**
     * Set when the arrays given to addTracks differ in length; build() then returns null.
     */
    private boolean mismatched;
    /**
     * volatile so a cancel() on the main thread is seen by build() on the worker thread.
     */
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistExpander setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander setAuthor(String author) {
        this.author = author;
        return this;
    }

    public PlaylistExpander setDate(long date) {
        this.date = date;
        return this;
    }

    public PlaylistExpander setImage(String image) {
        this.image = image;
        return this;
    }

    public PlaylistExpander setCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistExpander setSource(String source) {
        this.source = source;
        return this;
    }

    /**
     * Replaces the tracks gathered so far; a null list leaves none.
     */
    public PlaylistExpander setTracks(List<Playlist.Track> tracks) {
        this.tracks.clear();
        if (tracks != null) {
            this.tracks.addAll(tracks);
        }
        return this;
    }

    public PlaylistExpander setOptions(String options) {
        this.options = options;
        return this;
    }

    public PlaylistExpander setSettings(String settings) {
        this.settings = settings;
        return this;
    }

    public PlaylistExpander setExtras(String extras) {
        this.extras = extras;
        return this;
    }

    public PlaylistExpander setProperties(String properties) {
        this.properties = properties;
        return this;
    }

    public PlaylistExpander setMetadata(String metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Appends one track for each index of the four arrays, which must be of one length.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // One length check covers all four arrays; for 3 files and 2 titles nothing is added. The
        // mismatch sticks: later matching calls still append tracks, but build() keeps returning
        // null.
        if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
            mismatched = true;
        } else {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]));
            }
        }
        return this;
    }

    /**
     * Returns the new playlist, or null when the arrays did not line up or the expansion was
     * cancelled before it ended.
     */
    public Playlist build() {
        // A cancel before build starts wins over everything else, and the state stays CANCELLED.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        if (mismatched) {
            // Reached only when not cancelled, so a cancelled expansion reads CANCELLED rather
            // than FAILED.
            state = TaskState.FAILED;
            return null;
        }
        state = TaskState.RUNNING;
        Playlist playlist = new Playlist(this);
        // Checked again after construction, so a cancel() that landed while Playlist copied the
        // fields discards the result.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.FINISHED;
        return playlist;
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
