/*
 * Turns a SHOUTcast status page into numbers and a song title. The constructor cuts out the text
 * between the first body tags and splits it into seven fields. It parses all six numbers before
 * assigning any of them, so a page that fails anywhere leaves the whole object at zeros and "". A
 * single empty instance stands for "no data".
 */
package com.quavanor.dangdutkoplo;

/**
 * Status of a SHOUTcast server as its 7.html page gives it. The page's body is one record:
 * current listeners, status (1 = source connected), peak, max, unique listeners, bitrate,
 * song title.
 */
final class ShoutcastInfo {
    /**
     * Built from null, so it returns at once and keeps zeros and the empty title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(null);

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /** A page that isn't such a record gives zeros and an empty song title. */
    ShoutcastInfo(String sevenHtmlBody) {
        if (sevenHtmlBody == null) return;
        int start = sevenHtmlBody.indexOf("<body>");
        int end = sevenHtmlBody.indexOf("</body>");
        // end < start also rejects a closing tag that comes before the opening one.
        if (start < 0 || end < start) return;
        // The song title is last and may hold commas, so it takes the rest.
        String[] fields = sevenHtmlBody.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) return;
        try {
            // Parsed into a local array first, so one bad number leaves every field at its default
            // and no record is half filled.
            int[] values = new int[6];
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
            currentListeners = values[0];
            status = values[1];
            peakListeners = values[2];
            maxListeners = values[3];
            uniqueListeners = values[4];
            bitrate = values[5];
            // Kept untrimmed, spaces and all.
            songTitle = fields[6];
        } catch (NumberFormatException e) {
            // not a record
        }
    }

    /** The one instance that stands for "no stream data"; callers compare with ==. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
