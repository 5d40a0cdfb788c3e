/*
 * An immutable value made only from a PlaylistExpander: the package-private constructor copies
 * each field and takes its own ArrayList of tracks, so later changes to the expander do not reach
 * it. Everything in it, the Track record included, is Serializable, so PlaylistFile can write it
 * whole with an ObjectOutputStream.
 */
package com.teldelor.devro.ihabtawfik;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist as the managers load, expand and save it. Built by PlaylistExpander and written to
 * file by PlaylistFile through Java serialization.
 */
public class Playlist implements Serializable {

    /**
     * Fixed at 1 so a rebuilt class still reads files written earlier; a different value makes
     * readObject throw InvalidClassException, and PlaylistFile.load ends FAILED.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One track: the file it plays and how it is shown.
     */
    public record Track(String file, String title, String description, String type) implements Serializable {
    }

    private final String id;
    private final String name;
    private final String title;
    private final String description;
    private final String author;
    private final long date;
    private final String image;
    private final String category;
    private final String source;
    /**
     * getTracks returns this list itself, not a copy.
     */
    private final List<Track> tracks;
    private final String options;
    private final String settings;
    private final String extras;
    private final String properties;
    private final String metadata;

    Playlist(PlaylistExpander expander) {
        id = expander.id;
        name = expander.name;
        title = expander.title;
        description = expander.description;
        author = expander.author;
        date = expander.date;
        image = expander.image;
        category = expander.category;
        source = expander.source;
        // Copied so that setTracks or addTracks on the expander after build leave this playlist as
        // it is.
        tracks = new ArrayList<Track>(expander.tracks);
        options = expander.options;
        settings = expander.settings;
        extras = expander.extras;
        properties = expander.properties;
        metadata = expander.metadata;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getAuthor() { return author; }

    public long getDate() { return date; }

    public String getImage() { return image; }

    public String getCategory() { return category; }

    public String getSource() { return source; }

    public List<Track> getTracks() { return tracks; }

    public String getOptions() { return options; }

    public String getSettings() { return settings; }

    public String getExtras() { return extras; }

    public String getProperties() { return properties; }

    public String getMetadata() { return metadata; }
}
