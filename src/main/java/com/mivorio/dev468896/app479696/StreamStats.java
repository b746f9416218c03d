package com.mivorio.dev468896.app479696;

/**
 * What a live stream's server tells about it: its name, whether it is on the air, its listeners
 * and its bitrate in kbps. empty() is the one instance that stands for "nothing known".
 */
public class StreamStats {
    /**
     * Every empty() call returns this same object, so its fields must never be changed.
     */
    private static final StreamStats EMPTY = new StreamStats();

    /**
     * Starts as "" rather than null, so getStreamName never returns null unless it is set to null.
     */
    String streamName = "";
    public boolean online;
    public int currentListeners;
    /** Distinct listeners, as the server counts them. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static StreamStats empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return streamName;
    }
}
