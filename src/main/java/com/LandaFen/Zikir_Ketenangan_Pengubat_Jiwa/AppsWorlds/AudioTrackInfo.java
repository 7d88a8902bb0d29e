/*
 * Turns the text of a stream server's statistics page into listener counts, bitrate and the
 * current title. parse returns null for any page not in that form, and empty() stands for missing
 * statistics.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/** A live stream's statistics, as its SHOUTcast server reports them on its 7.html page. */
final class AudioTrackInfo {
    /**
     * Shared by every caller of empty(), so its fields keep their defaults only while nobody
     * assigns to them.
     */
    private static final AudioTrackInfo EMPTY = new AudioTrackInfo();

    /** Non-zero while the stream is up. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    private String streamTitle = "";

    /** @return The one instance that stands for "no statistics". */
    static AudioTrackInfo empty() {
        return EMPTY;
    }

    /** @return The title the stream is playing now; never null. */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a 7.html page, whose body is "current,status,peak,max,unique,bitrate,title"; the title
     * may itself hold commas.
     *
     * @return The statistics, or null when the page is not in that form.
     */
    static AudioTrackInfo parse(String html) {
        // Every tag is removed, including tags that span lines, which leaves only the
        // comma-separated body.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title. For example, "12,1,40,100,9,128,Artist,
        // Song" gives the title "Artist, Song".
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        AudioTrackInfo info = new AudioTrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // A body with exactly six fields has no title and gets the empty string.
        info.streamTitle = fields.length == 7 ? fields[6].trim() : "";
        return info;
    }
}
