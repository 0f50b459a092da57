package com.pelvolio.rayvannytetema;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks of one audio cache file, by source URI, with where their downloads are kept.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String from, String to, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Where new downloads go; AudioCacheService sets it from its context.
     */
    static volatile String directory = "";

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    boolean contains(String from) {
        return from != null && items.containsKey(from);
    }

    CacheItem getItem(String from) {
        CacheItem item = from == null ? null : items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    boolean isDownloaded(String from) {
        return getItem(from).downloaded;
    }

    String getPath(String from) {
        return getItem(from).path;
    }

    void setPath(String from, String to) {
        item(from).path = to;
    }

    void setDownloaded(String from, boolean downloaded) {
        item(from).downloaded = downloaded;
    }

    void setProgress(String from, int progress) {
        item(from).progress = progress;
    }

    /**
     * Every status set is reported, so the owner counts it as a change to save.
     */
    void setStatus(String from, CacheItem.Status status) {
        item(from).status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(from, status);
        }
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A file in the directory named after the URI's last segment, kept apart from other URIs
     * that end alike by the URI's hash.
     */
    String makePath(String from) {
        String name = from.substring(from.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(from.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in the other map's tracks. Where both hold a download of one track, this map's is
     * kept and the other's file is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String from = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(from);
            if (ours == null || (!ours.downloaded && theirs.downloaded)) {
                items.put(from, theirs);
            } else if (ours.downloaded && theirs.downloaded && !ours.path.equals(theirs.path)) {
                File file = new File(theirs.path);
                boolean deleted = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(from, theirs.path, deleted);
                }
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> snapshot = new ConcurrentHashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
        }
        return map;
    }
}
