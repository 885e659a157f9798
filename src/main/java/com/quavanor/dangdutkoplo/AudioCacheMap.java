/*
 * Holds cache records keyed by track URL in insertion order and keeps their count within maxSize.
 * Every public change goes through item(key), which adds a missing record, and then changed(key),
 * which evicts and notifies statusListener. Loading and merging add records in bulk without
 * notifying anyone. The map is serialized whole with Java object streams, and file paths are
 * derived from the key and a fixed folder on external storage.
 */
package com.quavanor.dangdutkoplo;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records keyed by track URL, oldest first. Every access holds the map's lock, because
 * the screens' sync task and the saver use it off the main thread. Every change is reported to
 * statusListener. Past maxSize records the oldest is dropped, and its downloaded file deleted and
 * reported to deletionListener.
 */
public class AudioCacheMap {
    public interface DeletionListener {
        void onDeleted(String key, String filename, boolean success);
    }

    /**
     * With maxSize 0, evict never removes anything, so this map has no size limit.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by whoever holds the map; it is called with the map's lock held.
     */
    AudioCacheApi.StatusListener statusListener;
    DeletionListener deletionListener;
    /**
     * Zero or less turns eviction off.
     */
    private final int maxSize;
    /**
     * Re-putting an existing key keeps its place in a LinkedHashMap, so the front holds the
     * earliest inserted record, not the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeletionListener deletionListener) {
        this.maxSize = maxSize;
        this.deletionListener = deletionListener;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean hasLocalFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.filePath != null;
    }

    /**
     * A key with a record gives its path. Any other name gives itself when it is an absolute path,
     * else that name in the cache directory; null or empty gives "". Never null.
     */
    String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        // Only the lookup needs the lock; building a path from the name touches no shared state.
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) {
                return item.filePath != null ? item.filePath : "";
            }
        }
        // Example: "/sdcard/a.mp3" comes back unchanged, while "a.mp3" becomes that name inside
        // getDirectory().
        return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getAbsolutePath();
    }

    // Where the downloader writes the file until it is complete.
    String getPartialPath(String key) {
        return getFilePath(key) + ".part";
    }

    // The app's own folder on external storage, worked out without a Context.
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quavanor.dangdutkoplo/files/AudioCache").getAbsolutePath();
    }

    // The same URL always gets the same file.
    String newFilePath(String key) {
        // The name is the key's hashCode in hex, then "_", then the file name URLUtil guesses from
        // the URL. Two URLs ending in the same name get different files unless their hashes match.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // A copy, so the caller reads it without the lock.
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized void setStatus(String key, CacheItem.CacheState state) {
        // Setting any field of an unknown key adds a record at the newest end, which can push the
        // oldest record out.
        item(key).state = state;
        changed(key);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
        changed(key);
    }

    synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
        changed(key);
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
        changed(key);
    }

    /**
     * Both fields change under one lock, and listeners get a single notification.
     */
    synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.size = size;
        item.state = state;
        changed(key);
    }

    synchronized void setPlaybackPosition(String key, int position) {
        item(key).playbackPosition = position;
        changed(key);
    }

    // Copies the other map's records into this one; they replace records of the same key.
    void merge(AudioCacheMap other) {
        // The other map's records are copied under its own lock first, so this method never holds
        // both locks at once and two maps merging into each other cannot block each other.
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            // Replaced keys keep their old position, and statusListener is not told about merged
            // records.
            items.putAll(copies);
            evict();
        }
    }

    /**
     * Writes the whole LinkedHashMap, so its order survives a save. Every CacheItem must be
     * Serializable, and the caller closes the stream.
     */
    synchronized void write(OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(items);
        objects.flush();
    }

    @SuppressWarnings("unchecked")
    synchronized void read(InputStream in) throws IOException {
        try {
            items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            // Wrapped so that callers handle a single exception type for any unreadable file.
            throw new IOException(e.toString());
        }
    }

    /**
     * Synchronized on the map being copied, which is the other map when merge calls it.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    // The callers below hold the lock.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        // The state is read before evict can remove any record.
        CacheItem.CacheState state = items.get(key).state;
        evict();
        if (statusListener != null) {
            // Runs with the map's lock held.
            statusListener.onStatusChanged(key, state);
        }
    }

    private void evict() {
        // The iterator starts at the front, where the oldest records are.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Example: with maxSize 2 and three records, only the first is removed.
        while (maxSize > 0 && items.size() > maxSize) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            CacheItem item = entry.getValue();
            // A record that was never downloaded is dropped silently, without a listener call.
            if (item.downloaded && item.filePath != null) {
                File file = new File(item.filePath);
                // A file that is already gone also counts as deleted.
                boolean success = file.delete() || !file.exists();
                if (deletionListener != null) {
                    deletionListener.onDeleted(entry.getKey(), item.filePath, success);
                }
            }
        }
    }
}
