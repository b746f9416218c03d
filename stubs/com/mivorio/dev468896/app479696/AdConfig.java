package com.mivorio.dev468896.app479696;

/**
 * Small stand-in for the ad service's settings: only the banner placements the screens name.
 */
public class AdConfig {

    /** Where on a screen a banner goes. */
    public enum Placement {
        CONTENT
    }
}
