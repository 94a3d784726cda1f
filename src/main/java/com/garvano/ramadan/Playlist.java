package com.garvano.ramadan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks with a current track, a play order (shuffleOrder, used in SHUFFLE
 * mode) and the repeat mode that decides what follows the last track.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /** Why the player moves on: the user asked (MANUAL) or the track ended (TRACK_FINISHED). */
    public enum AdvanceReason { MANUAL, TRACK_FINISHED }

    public String id;
    public String name;
    public String folder;
    public String owner;
    public String description;
    public String author;
    public Type type;
    public Builder.Source source;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of 0..size-1: the play order in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public long created;
    public long modified;

    /** Index into items of the current track, -1 for none. */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that storage has loaded. */
    public Playlist(Storage storage, Context context) {
        Playlist loaded = storage.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.folder = loaded.folder;
        this.owner = loaded.owner;
        this.description = loaded.description;
        this.author = loaded.author;
        this.type = loaded.type;
        this.source = loaded.source;
        this.items = loaded.items;
        this.shuffleOrder = loaded.shuffleOrder;
        this.shuffleMode = loaded.shuffleMode;
        this.repeatMode = loaded.repeatMode;
        this.created = loaded.created;
        this.modified = loaded.modified;
        this.currentIndex = loaded.currentIndex;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < this.items.size();
    }

    /** The item at i, or null when i is out of range. */
    public AudioItem getAudioItem(int i) {
        return this.isValidIndex(i) ? this.items.get(i) : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int i) {
        this.currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return this.isValidIndex(i) && i == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getAudioItem(this.currentIndex);
    }

    /**
     * Moves to the track after the current one in play order and returns the new current index.
     * A finished track repeats under ONE_TRACK. Past the last track the list wraps to the first,
     * except for a finished track with repeat OFF, which returns -1 and keeps the current index.
     */
    public int next(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return this.currentIndex;
        }
        if (reason == AdvanceReason.TRACK_FINISHED && this.repeatMode == RepeatMode.ONE_TRACK
                && this.isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        int position = this.playPosition(this.currentIndex) + 1;
        if (position >= this.items.size()) {
            if (reason == AdvanceReason.TRACK_FINISHED && this.repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        this.currentIndex = this.indexAt(position);
        return this.currentIndex;
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public int previous() {
        if (this.items.isEmpty()) {
            return this.currentIndex;
        }
        int position = this.playPosition(this.currentIndex) - 1;
        if (position < 0) {
            position = this.items.size() - 1;
        }
        this.currentIndex = this.indexAt(position);
        return this.currentIndex;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        this.shuffleOrder = identityOrder(this.items.size());
        Collections.shuffle(this.shuffleOrder);
    }

    /** Same identity (id, name and owner), whatever the current track. */
    public boolean isSamePlaylist(Playlist o) {
        return o != null && Objects.equals(this.id, o.id) && Objects.equals(this.name, o.name)
                && Objects.equals(this.owner, o.owner);
    }

    /** The cache key of item i: its url. */
    public String getItemKey(int i) {
        AudioItem item = this.getAudioItem(i);
        return item != null ? item.url : null;
    }

    /** True when the track types name a remote entry, i.e. anything but an asset. */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio525168_track_types)) {
            if (!"asset".equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Sanity hook called before the screen compares its playlist with the service's. */
    public static void checkConsistency() {
    }

    /** Position of index in play order; -1 (before the first) when index is not valid. */
    private int playPosition(int index) {
        if (!this.isValidIndex(index)) {
            return -1;
        }
        return this.shuffleMode == ShuffleMode.SHUFFLE ? this.shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return this.shuffleMode == ShuffleMode.SHUFFLE ? this.shuffleOrder.get(position) : position;
    }

    private static List<Integer> identityOrder(int size) {
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    /** Builds a playlist from the resource arrays. */
    public static class Builder {
        /** Where the tracks came from. */
        public enum Source { RESOURCES, FILE }

        public String name;
        public Type type;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /** Set by Expander to keep the base playlist's identity and dates; otherwise derived. */
        private String id;
        private long created;
        private long modified;
        private String description;
        private String author;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /** One track per file; missing titles and descriptions are "", the type comes from types. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.items.clear();
            for (int i = 0; i < files.length; i++) {
                this.items.add(track(files, titles, descriptions, types, i));
            }
        }

        /**
         * The playlist, with its id taken from the name, created and modified now, and the first
         * track current when there is one.
         */
        public Playlist build() {
            long now = System.currentTimeMillis();
            Playlist playlist = new Playlist();
            playlist.id = this.id != null ? this.id : this.name;
            playlist.name = this.name;
            playlist.type = this.type;
            playlist.folder = "audio";
            playlist.source = this.source;
            playlist.owner = this.ownerClassName;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.created = this.created != 0 ? this.created : now;
            playlist.modified = this.modified != 0 ? this.modified : now;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.items = new ArrayList<>(this.items);
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                playlist.shuffleOrder = identityOrder(this.items.size());
            }
            playlist.currentIndex = this.items.isEmpty() ? -1 : 0;
            return playlist;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions,
                String[] types, int i) {
            return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Type.fromString(i < types.length ? types[i] : null));
        }
    }

    /** Reads and writes a playlist as JSON in a file in internal storage. */
    public static class Storage {
        public enum State { IDLE, LOADING, SAVING, CANCELLED, FAILED, DONE }

        public volatile State state = State.IDLE;
        /** When the playlist was written. */
        public long timestampMillis;

        /** The playlist to write, or the one loaded. */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Loads the playlist from filename; returns early, leaving the state CANCELLED, when
         * cancelled.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is damaged
         */
        public void load(Context context, String filename) throws IOException {
            if (this.isCancelled()) {
                return;
            }
            this.state = State.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (this.isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.type = json.has("type") ? Type.valueOf(json.getString("type")) : null;
                loaded.folder = json.optString("folder", null);
                loaded.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
                loaded.owner = json.optString("owner", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.created = json.getLong("created");
                loaded.modified = json.getLong("modified");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (this.isCancelled()) {
                        return;
                    }
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                            entry.optString("description", null),
                            entry.has("type") ? AudioItem.Type.valueOf(entry.getString("type")) : null);
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                if (loaded.shuffleOrder.size() != loaded.items.size()) {
                    throw new JSONException("shuffleOrder does not match the items");
                }
                this.timestampMillis = json.getLong("savedMillis");
                this.playlist = loaded;
                if (!this.isCancelled()) {
                    this.state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                this.state = State.FAILED;
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                this.state = State.FAILED;
                throw e;
            }
        }

        /** Writes the playlist as JSON with the current time as its save time. */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = this.playlist;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type != null ? item.type.name() : null)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                this.timestampMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("savedMillis", this.timestampMillis)
                        .put("id", p.id).put("name", p.name)
                        .put("type", p.type != null ? p.type.name() : null).put("folder", p.folder)
                        .put("source", p.source != null ? p.source.name() : null).put("owner", p.owner)
                        .put("description", p.description).put("author", p.author)
                        .put("created", p.created).put("modified", p.modified)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.currentIndex).put("shuffleOrder", new JSONArray(p.shuffleOrder))
                        .put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the tracks from the resource arrays under a base playlist's id and name; a cancel
     * stops it between tracks.
     */
    public static class Expander {
        public enum State { CREATED, EXPANDING, DONE, CANCELLED }

        public volatile State state = State.CREATED;
        public long created;
        public long modified;
        public String description;
        public String author;

        private final String id;
        private final String name;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * A builder holding the tracks, the base playlist's id, name and dates, and (from the
         * manager's current playlist, the base being expanded) its owner and modes.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder(null);
            builder.id = this.id;
            builder.name = this.name;
            builder.type = Type.AUTOMATIC;
            builder.source = Builder.Source.RESOURCES;
            builder.created = this.created;
            builder.modified = this.modified;
            builder.description = this.description;
            builder.author = this.author;
            Playlist base = Audio525168_PlaylistManager.getCurrentPlaylist();
            if (base != null && Objects.equals(base.id, this.id)) {
                builder.ownerClassName = base.owner;
                builder.shuffleMode = base.shuffleMode;
                builder.repeatMode = base.repeatMode;
            }
            if (this.isCancelled()) {
                return builder;
            }
            this.state = State.EXPANDING;
            for (int i = 0; i < files.length; i++) {
                if (this.isCancelled()) {
                    return builder;
                }
                builder.items.add(Builder.track(files, titles, descriptions, types, i));
            }
            if (!this.isCancelled()) {
                this.state = State.DONE;
            }
            return builder;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }
}
