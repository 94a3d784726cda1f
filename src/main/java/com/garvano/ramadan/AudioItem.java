package com.garvano.ramadan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: where it comes from (url), how it is shown (title, description) and the
 * tag values read from the file (artist, album, year).
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from: an asset file, a remote file, or a live stream. */
    public enum Type {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "file" or "stream" in any case; anything else is a FILE. */
        public static Type fromString(String s) {
            if ("asset".equalsIgnoreCase(s)) {
                return ASSET;
            }
            if ("stream".equalsIgnoreCase(s)) {
                return STREAM;
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared empty item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    boolean hasShareableUrl() {
        return this.url != null && (this.url.startsWith("http://") || this.url.startsWith("https://"));
    }

    boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /** A remote file (not a stream) that can be downloaded into the cache. */
    boolean isCacheable() {
        return this.type == Type.FILE && this.hasShareableUrl();
    }

    /** The url without surrounding blanks and trailing slashes; null stays null. */
    static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Both items exist and point at the same url, ignoring case. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        String urlA = normalizeUrl(a.url);
        return urlA != null && urlA.equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(this.title, other.title) && Objects.equals(this.artist, other.artist)
                && Objects.equals(this.album, other.album) && Objects.equals(this.year, other.year)
                && Objects.equals(this.url, other.url) && Objects.equals(this.description, other.description)
                && this.type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.title, this.artist, this.album, this.year, this.url, this.description, this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.url);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.type != null ? this.type.name() : null);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(url, title, description, type != null ? Type.valueOf(type) : null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
