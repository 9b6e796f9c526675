/*
 * In-memory audio cache keyed by uri, with two matching serial forms. Every setter goes through
 * entry, which creates a CacheItem on first use. Getters never create entries. setStatus is the
 * only change that reaches the listener. Paths for new downloads are built in the external cache
 * folder from the uri's last path segment, with a hash prefix and a counter to avoid clashes.
 * write/read and writeToParcel/CREATOR use the same field order, so each pair must be changed
 * together.
 */
package com.pelvario.laguindia.offline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvario.laguindia.offline.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCacheStore AudioCacheService keeps: uri to CacheItem, in insertion order. It is
 * Parcelable so that it can travel to AudioCacheSaver and back from AudioCacheLoader, which
 * store it with write and read. The listener is not part of the parcel or the file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * Sentinel for "no cache"; compared by reference, never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The cache folder, under the app's external files dir (the app id is the package name).
     */
    private static final String CACHE_DIR = "Android/data/com.pelvario.laguindia.offline/files/audio_cache";

    /**
     * LinkedHashMap keeps first-insertion order, so write and writeToParcel emit entries in the
     * order they were first touched, and the readers rebuild that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Null until setListener is called; setStatus checks for null before calling it, so a map
     * fresh from read or a parcel is silent.
     */
    private AudioCacheListener listener;


    @Override
    public CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gets CacheItem.empty() rather than null, and this lookup never adds an
        // entry, so contains stays false afterwards.
        return (item != null ? item : CacheItem.empty());
    }

    @Override
    public String getCacheDirPath() {
        // Built on every call from the external storage root, not from a Context, so the map needs
        // no Context to place files.
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIR).getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Unlike a status change, a progress change is never reported to the listener.
        entry(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheStatus status) {
        // Progress is stored before setStatus runs, so a listener told of the new status already
        // finds the new progress in getCacheItem.
        entry(uri).progress = progress;
        setStatus(uri, status);
    }

    /**
     * Tells the listener when the status really changes.
     */
    @Override
    public void setStatus(String uri, CacheStatus status) {
        CacheItem item = entry(uri);
        // Enum constants compare by reference. Setting the same status twice notifies once;
        // setting a status on a new entry notifies only if it differs from the CacheItem default.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    @Override
    public void setCompleted(String uri, boolean completed) {
        entry(uri).cached = completed;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getCacheItem(uri).cached;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getCacheItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getCacheItem(uri).filePath;
    }

    /**
     * The uri's file name prefixed with the uri's hash, so that two uris ending in the same name
     * get two files.
     */
    @Override
    public String getAlternatePath(String uri) {
        // For a uri ending in /song.mp3, this is the cache folder plus hashName(uri) +
        // "_song.mp3".
        return new File(getCacheDirPath(), hashName(uri) + "_" + fileName(uri)).getPath();
    }

    /**
     * The uri's own file name in the cache folder; if a file has it, getAlternatePath; if that is
     * taken too, the alternate name numbered.
     */
    @Override
    public String createTempPath(String uri) {
        // Trace for a uri ending in song.mp3, with h = hashName(uri): if song.mp3 is free it is
        // returned; if taken, h_song.mp3; if that is taken too, h-1_song.mp3, then h-2_song.mp3
        // and so on.
        File file = new File(getCacheDirPath(), fileName(uri));
        if (file.exists()) {
            file = new File(getAlternatePath(uri));
        }
        // Only existence is checked and no file is created, so two calls made before either
        // download writes its file return the same path.
        for (int n = 1; file.exists(); n++) {
            file = new File(getCacheDirPath(), hashName(uri) + "-" + n + "_" + fileName(uri));
        }
        return file.getPath();
    }

    /**
     * Get-or-create used by every setter and by both readers. A duplicate uri in the input reuses
     * the first entry: its later fields win, and it keeps the first one's position.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The last path segment of the uri, with anything but letters, digits, '.', '-' and '_'
     * replaced; "audio" if the uri has no path.
     */
    private static String fileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Each disallowed character becomes one underscore, non-ASCII letters included. For
        // example, a segment decoded to "my song.mp3" becomes "my_song.mp3".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String hashName(String uri) {
        // toHexString prints a negative hash in its unsigned 32-bit form, so the prefix never
        // holds a '-', the separator createTempPath uses before its counter. Different uris can
        // share a hash, which the counter covers.
        return Integer.toHexString(uri.hashCode());
    }


    /**
     * Writes the entries for AudioCacheSaver; read gives them back.
     */
    void write(DataOutputStream out) throws IOException {
        // Format: an int count, then for each entry its uri, cached, status name, progress and
        // file path. writeUTF throws on a null string and name() on a null status, so every entry
        // needs both set before it is written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
        }
    }

    /**
     * Reads what write wrote. A status name that is no CacheStatus constant throws
     * IllegalArgumentException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count reads nothing and gives an empty map. A file cut short ends in
        // EOFException, an IOException that AudioCacheLoader reports as ERROR.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.cached = in.readBoolean();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
        }
        return map;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same field order as write, except that cached travels as an int 1 or 0 and writeString
        // accepts null. createFromParcel must read in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    /**
     * Parcelable requires this static field by name; it rebuilds the map when an intent extra such
     * as AudioCacheSaver's is read back.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                // Goes through entry, so duplicates merge as in read; the listener stays null.
                CacheItem item = map.entry(source.readString());
                item.cached = source.readInt() != 0;
                item.status = CacheStatus.valueOf(source.readString());
                item.progress = source.readInt();
                item.filePath = source.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
