package com.garvano.ramadan;

/**
 * A SHOUTcast station's status from its /7.html page:
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>}.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for "no station info"; callers compare by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }

    /** Parses a 7.html page; the title is the rest after the sixth comma. Malformed gives empty(). */
    static ShoutcastInfo parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        if (start < 0 || end < start) {
            return EMPTY;
        }
        String[] values = html.substring(start + 6, end).split(",", 7);
        if (values.length < 7) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.songTitle = values[6].trim();
        return info;
    }
}
