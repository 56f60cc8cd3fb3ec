/*
 * parse splits a status line into six integers and an unescaped title, or returns null.
 * ShoutcastInfoTask then replaces null with the shared EMPTY instance.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * One parsed Shoutcast v1 status line (/7.html): current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate, song title.
 */
public final class TrackMetadata {
    /**
     * All six numbers are 0 and the title is empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(new int[6], "");

    public final int currentListeners, onlineFlag, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    private TrackMetadata(int[] numbers, String songTitle) {
        currentListeners = numbers[0];
        onlineFlag = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /**
     * The shared "no metadata" instance; callers compare with it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server sent no title.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the text of a 7.html body with its tags removed, or returns null when it is not a
     * status line. The song title is everything after the sixth comma.
     */
    static TrackMetadata parse(String line) {
        // The limit of 7 keeps commas in the title; e.g. "12,1,40,100,9,128,Song, Title" gives
        // bitrate 128 and title "Song, Title".
        String[] fields = line.trim().split(",", 7);
        // Fewer than six fields is not a status line; exactly six gives an empty title.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // One non-numeric field rejects the whole line.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers, fields.length == 7 ? unescape(fields[6].trim()) : "");
    }

    /**
     * Decodes the named entities listed below plus decimal and hex character references, copying
     * everything else unchanged.
     */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            // When there is no closing ';', end is -1, entity stays empty and the '&' is copied
            // literally.
            int end = text.charAt(i) == '&' ? text.indexOf(';', i) : -1;
            String entity = end > i ? text.substring(i + 1, end) : "";
            String value = null;
            if (entity.equals("amp")) value = "&";
            else if (entity.equals("lt")) value = "<";
            else if (entity.equals("gt")) value = ">";
            else if (entity.equals("quot")) value = "\"";
            else if (entity.equals("apos")) value = "'";
            else if (entity.equals("nbsp")) value = " ";
            else if (entity.matches("#[0-9]{1,7}")) value = character(Integer.parseInt(entity.substring(1)));
            else if (entity.matches("#[xX][0-9a-fA-F]{1,6}")) value = character(Integer.parseInt(entity.substring(2), 16));
            // Unknown names and invalid code points leave value null, so only the '&' is copied
            // and scanning resumes after it; e.g. "R&amp;B &foo;" gives "R&B &foo;".
            if (value != null) {
                out.append(value);
                i = end + 1;
            } else {
                out.append(text.charAt(i++));
            }
        }
        return out.toString();
    }

    private static String character(int codePoint) {
        // Code points above 0x10FFFF give null; supplementary ones become a surrogate pair.
        return Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : null;
    }
}
