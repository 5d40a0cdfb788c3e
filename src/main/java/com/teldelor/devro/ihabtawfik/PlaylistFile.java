/*
 * One instance serves one load or one save: the no-arg constructor for load followed by
 * getPlaylist, the Playlist constructor for save. Both begin with start(), which refuses once
 * CANCELLED and otherwise sets RUNNING, and end FINISHED or FAILED. The file is a single object
 * stream holding a long timestamp followed by the Playlist, so load must read them in that order.
 */
package com.teldelor.devro.ihabtawfik;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Reads and writes one playlist file in the app's private files: the time of the save, then the
 * serialized Playlist. A manager may set state to CANCELLED from the main thread; a load that
 * sees it keeps nothing, and a save that sees it before the file is written writes nothing.
 */
public class PlaylistFile {

    public volatile TaskState state = TaskState.PENDING;
    /**
     * When the playlist was saved, in milliseconds since the epoch; known after load or save.
     */
    public long timestamp;

    private Playlist playlist;
    /**
     * Held as Object until getPlaylist checks its type, so a file holding something else loads
     * without error and fails only there.
     */
    private Object loaded;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * A missing file throws FileNotFoundException; a file that cannot be read throws IOException.
     */
    public void load(Context context, String name) throws IOException {
        // A load cancelled before it starts returns quietly with nothing loaded; the caller tells
        // it apart with isCancelled.
        if (!start()) {
            return;
        }
        try (InputStream file = context.openFileInput(name);
             ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(file))) {
            long savedAt = in.readLong();
            Object object = in.readObject();
            // A cancel during the read discards the result: timestamp and loaded keep their old
            // values and the state stays CANCELLED.
            if (state != TaskState.CANCELLED) {
                timestamp = savedAt;
                loaded = object;
                state = TaskState.FINISHED;
            }
        } catch (ClassNotFoundException exc) {
            state = TaskState.FAILED;
            // Wrapped so that callers only handle IOException.
            throw new IOException(exc);
        } catch (IOException exc) {
            state = TaskState.FAILED;
            throw exc;
        }
    }

    /**
     * Writes the playlist given to the constructor. A save cancelled before the file is written
     * leaves the file as it was and throws InterruptedIOException.
     */
    public void save(Context context, String name) throws IOException {
        // Unlike load, a save cancelled before it starts throws, so the caller cannot take it for
        // success.
        if (!start()) {
            throw new InterruptedIOException("cancelled: " + name);
        }
        long savedAt = System.currentTimeMillis();
        try {
            // Serialized to memory first, so a cancel seen before the write, or an object that
            // cannot be serialized, leaves the existing file untouched.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeLong(savedAt);
                out.writeObject(playlist);
            }
            if (state == TaskState.CANCELLED) {
                throw new InterruptedIOException("cancelled: " + name);
            }
            // openFileOutput truncates the file, so a failure from here on can leave it partly
            // written.
            try (OutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                bytes.writeTo(file);
            }
        } catch (IOException exc) {
            // CANCELLED is kept so the caller sees why the save stopped; any other failure becomes
            // FAILED.
            if (state != TaskState.CANCELLED) {
                state = TaskState.FAILED;
            }
            throw exc;
        }
        // The timestamp changes only once the file is fully written.
        timestamp = savedAt;
        state = TaskState.FINISHED;
    }

    /**
     * The playlist read by load; a file that holds no playlist throws IOException.
     */
    public Playlist getPlaylist(Context context) throws IOException {
        // instanceof is false for null, so calling this before a load, or after a cancelled or
        // failed one, throws.
        if (!(loaded instanceof Playlist)) {
            throw new IOException("no playlist loaded");
        }
        return (Playlist) loaded;
    }

    /**
     * Refuses only CANCELLED; any other state, FINISHED included, starts again as RUNNING, so an
     * instance can be run more than once.
     */
    private boolean start() {
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = TaskState.RUNNING;
        return true;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
