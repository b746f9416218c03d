package com.mivorio.dev468896.app479696;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers both being null and the same object; otherwise a's equals decides.
        return a == b || (a != null && a.equals(b));
    }
}
