/*
 * Keeps items in a LinkedHashMap keyed by uri, so iteration and the parcel follow the order in
 * which uris first appeared. Every setter goes through item(), which adds a missing uri, while
 * every getter goes through getItem(), which never does. Only setItemStatus tells the listener.
 * writeToParcel and CREATOR must agree field by field: the count, then for each item its uri,
 * path, cached as 1 or 0, status name, position and bytesDownloaded.
 */
package com.teldelor.devro.ihabtawfik;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache in memory: one CacheItem per uri. A setter on an unknown uri adds its item; a
 * getter on one answers the empty value. Parcelled to AudioCacheSaver and back from
 * AudioCacheLoader, without its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads in exactly the order writeToParcel writes; a count of 0 builds an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name that is no CacheStatus
                // constant, and AudioCacheLoader turns that into ERROR.
                item.status = CacheStatus.valueOf(in.readString());
                item.position = in.readInt();
                item.bytesDownloaded = in.readInt();
                // Keys written by writeToParcel are unique, so each put adds one entry, in the
                // written order.
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Not parcelled: a map rebuilt by CREATOR has no listener until setListener is called on it.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores a default item for an unknown uri, so after any setter hasItem answers
     * true for that uri.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown uri gets a fresh empty item on every call, so writing to its fields changes
        // nothing in the map.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Under the temporary directory, which Android sets to the app's cache directory.
     */
    @Override
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemPosition(String uri, int position) {
        item(uri).position = position;
    }

    @Override
    public void setItemStatusAt(String uri, int bytesDownloaded, CacheStatus status) {
        // The count is stored before the status, so a listener called from setItemStatus already
        // sees it.
        item(uri).bytesDownloaded = bytesDownloaded;
        setItemStatus(uri, status);
    }

    /**
     * The listener hears of the new status only when it differs from the old one.
     */
    @Override
    public void setItemStatus(String uri, CacheStatus status) {
        // Uses item(), so setting a status on an unknown uri adds it; enum constants are
        // singletons, so != compares them.
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * For an unknown uri these getters answer false, NONE and an empty path, the empty item's
     * defaults.
     */
    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheStatus getItemStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * The file name of the item's path; empty when it has none.
     */
    @Override
    public String getItemName(String uri) {
        return new File(getItemPath(uri)).getName();
    }

    /**
     * A file name made from the uri, so one uri always maps to the same file, keeping the
     * extension of the uri's last segment.
     */
    @Override
    public String generatePath(String uri) {
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot) : "";
        // nameUUIDFromBytes builds a name-based UUID from the uri's UTF-8 bytes, so the same uri
        // always yields the same file name.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension;
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
            // Status goes by name: reordering CacheStatus keeps saved caches readable, renaming a
            // constant does not.
            out.writeString(item.status.name());
            out.writeInt(item.position);
            out.writeInt(item.bytesDownloaded);
        }
    }
}
