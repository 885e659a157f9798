/*
 * Holds the track rows together with state the player and screens share: current index, play
 * order, repeat, shuffle and player state. The volatile fields among these are read across
 * threads. PlaylistBuilder turns four parallel string arrays into AudioItems, fetching remote M3U
 * lists and checking for cancel between tracks. PlaylistLoader stores a list as JSON in private
 * app storage and rebuilds it. moveNext and movePrevious map the current index to a position in
 * the order array, step, then map the new position back to a row.
 */
package com.quavanor.dangdutkoplo;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order and the user's modes. The rows keep the
 * list's own order; shuffling only changes the order in which moveNext and movePrevious visit
 * them.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Created lazily by ensureInitialized under the class lock and shared by every list's shuffle.
     */
    private static Random random;

    /** The owning activity's class name. */
    public String id;
    /** The asset folder that ASSET track names are relative to. */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * Volatile so a write on one thread is seen by reads on another without locking; the same
     * holds for shuffleMode and playerState.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The four track arrays the list was built from, before any expansion. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final List<AudioItem> items;
    /**
     * order[p] is the row played at position p. It starts as 0..n-1, and only shuffle changes it;
     * SEQUENTIAL mode ignores it, even after a shuffle.
     */
    private int[] order;
    /**
     * -1 means nothing is selected. setCurrentIndex keeps the value either -1 or a valid row.
     */
    private volatile int currentIndex = -1;

    /**
     * Keeps the caller's list object rather than a copy, and sizes order from the list's size at
     * this moment.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Makes sure the shared random source exists before lists are compared or shuffled.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when one of the tracks is a remote playlist, which only the manager can fetch.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Walks only as far as the shorter of the two arrays. A PLAYLIST row with an empty file
        // name does not count.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Out-of-range values, -1 included, are ignored, so this method cannot clear the selection
     * back to -1.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means an unselected list matches no row, even when asked about -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Linear search using AudioItem.isSameAs; the first match wins, and -1 means none.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First exact uri match. Rows with a null uri never match, and a null argument matches
     * nothing.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lists built for the same screen share its id, whichever build or load made them.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Element-by-element comparison, so two never-shuffled lists of equal length match.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order.
     */
    public void shuffle() {
        // Shuffles a boxed list of 0..n-1 with the shared Random and copies it into order.
        // currentIndex is untouched, so the current track stays current and only its position in
        // the order moves.
        ensureInitialized();
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled, random);
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Gives where the current row sits in the play order. In sequential mode the row index is the
     * position. When shuffled it searches order: for example, order {2,0,1} with currentIndex 0
     * gives position 1, and currentIndex -1 gives -1.
     */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reverses orderPosition, turning a position back into a row index.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * A finished track is repeated under ONE_TRACK and the list wraps under ALL_TRACKS; a user's
     * step always wraps. Returns false, leaving the index alone, when a finished track was the
     * last one to play.
     */
    public boolean moveNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK only holds a finished track; with no valid current row it falls through and
        // starts the order.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1, meaning nothing current, this gives position 0: the first track of the order.
        int position = orderPosition() + 1;
        // Example: three tracks with the last one current gives position 3, past the end. A
        // COMPLETED advance stops unless repeat is ALL_TRACKS, while a MANUAL one goes to position
        // 0.
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Steps back in the play order, wrapping from the first track to the last.
     */
    public void movePrevious() {
        if (items.isEmpty()) {
            return;
        }
        // From -1 this gives -2, which wraps, so stepping back with nothing selected starts at the
        // last track of the order.
        int position = orderPosition() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Builds a list from the four track arrays. The activities fill it from their resources; the
     * managers pass the arrays in and build on their worker thread, where each PLAYLIST track is
     * fetched as an M3U list and replaced by its entries.
     */
    public static class PlaylistBuilder {
        public String id;
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /**
         * Uses PlaylistLoader's states. It is volatile so a cancel made on another thread is seen
         * by a build in progress.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Leaves id and folder null, so lists built this way never match another through
         * isSamePlaylist.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return setTrackData(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Stores the arrays as given. build indexes titles, descriptions and trackTypes by
         * position in files, so each must be at least as long as files.
         */
        public PlaylistBuilder setTrackData(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * A build in progress stops before its next track and then returns null.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Null once cancelled. A remote list that can't be fetched is left out.
         */
        public Playlist build() {
            // A cancelled builder never starts. A cancel during the loop is seen at the next
            // track, and at the check after the loop.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // Each fetched URL becomes a REMOTE row titled by its decoded last path
                        // segment and given the PLAYLIST row's description. For example, an entry
                        // ending in /My%20Song.mp3 is titled My Song.mp3. The PLAYLIST row's own
                        // title is not used.
                        for (String url : fetchM3u(files[i])) {
                            items.add(new AudioItem(url, Uri.decode(url.substring(url.lastIndexOf('/') + 1)), descriptions[i], AudioItem.TrackType.REMOTE));
                        }
                    } catch (IOException e) {
                        // Prints the stack trace and carries on with the next row.
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            // Built from the expanded items, while files and the other arrays keep the unexpanded
            // rows, so size() can differ from files.length.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // A shuffled build draws its order now; currentIndex stays -1 until a caller sets it.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * One media URL a line; lines starting with # are comments.
         */
        private static List<String> fetchM3u(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each connect and each read is limited to 15 seconds, so a stalled server can't hold
            // up build, and with it the next cancel check, without limit.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Only 200 is accepted; any other code, other 2xx codes included, fails this
                // fetch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                List<String> urls = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines and surrounding whitespace are dropped. Entries are kept exactly
                    // as written, not resolved against the list's URL.
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        urls.add(line);
                    }
                }
                return urls;
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads and writes a list as JSON in the app's private files. A loader made without a list
     * loads; one made with a list saves it.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so another thread can set CANCELLED; finish never replaces that
         * value.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Modification time of the file read by load, in milliseconds since the epoch. */
        public long lastModified;
        private final Playlist playlist;
        /**
         * Parsed content from the last successful load. It is null until then, which makes
         * toPlaylist return null.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that isn't a saved list
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            FileInputStream in = context.openFileInput(filename);
            try {
                // Read before parsing, so lastModified is set even when the content then fails to
                // parse.
                lastModified = context.getFileStreamPath(filename).lastModified();
                String text = readAll(in);
                json = new JSONObject(text);
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                // A parse error is not thrown; callers learn of it through hasFailed.
                finish(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        /**
         * A cancel that arrived while reading wins over the outcome.
         */
        private synchronized void finish(LoaderState outcome) {
            if (state != LoaderState.CANCELLED) {
                state = outcome;
            }
        }

        /**
         * Restores only rows, id, folder and current index. Repeat and shuffle modes keep their
         * defaults (OFF and SEQUENTIAL), the source arrays stay null, and order is 0..n-1.
         */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                items.add(new AudioItem(track.optString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.parse(track.optString("type"))));
            }
            Playlist loaded = new Playlist(items);
            // With a null fallback, an absent key reads back as null, which matches save leaving a
            // null id out.
            loaded.id = json.optString("id", null);
            loaded.folder = json.optString("folder", null);
            // setCurrentIndex ignores a saved index outside the loaded rows, leaving -1; for
            // example, a saved 5 with three tracks.
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // org.json's put with a null value leaves the key out of the object.
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                out.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                // Saves the expanded rows, so a reloaded list already holds each remote playlist's
                // entries without fetching them again.
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // Stored by enum name; load passes the name back through TrackType.parse.
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file with this name instead of appending to
                // it.
                FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Buffers the whole stream and decodes it as UTF-8 only at the end, so a multi-byte
         * character split across two reads still decodes intact.
         */
        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
