/*
 * Turns a SHOUTcast status page into an object holding counts plus a title. parse strips the tags,
 * splits the comma line into at most seven fields and fills the public counts. A short or
 * non-numeric line yields null. Callers that have no stream details use the one shared empty
 * instance instead.
 */
package net.mivorio.dev594165.app805135;

/**
 * The status of a SHOUTcast (v1) server as its /7.html page gives it: listener counts, whether
 * the source is online, the bitrate and the title now playing.
 */
public class FileSelection {

    /**
     * Made once at class load; its public count fields are mutable and shared by every caller of
     * empty().
     */
    private static final FileSelection EMPTY = new FileSelection("");

    /** Non-zero when a source is connected to the server. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String name;

    private FileSelection(String name) {
        this.name = name;
    }

    /** The song or stream title; empty when the server gives none. */
    public String getName() {
        return name;
    }

    /** The one shared instance that stands for "no stream details"; compared by reference. */
    public static FileSelection empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page: the html tags are stripped and the rest must be the status line
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
     * where the title may itself hold commas. Returns null when the page is not such a line.
     */
    static FileSelection parse(String page) {
        // The limit of 7 keeps commas in the title: "3,1,10,100,5,128,Artist - Song, Live" gives
        // fields[6] = "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;

        FileSelection status = new FileSelection(fields[6].trim());
        // Any field that is not an integer, an empty one included, throws away the whole parse.
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.onlineStatus = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return status;
    }
}
