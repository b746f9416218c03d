package com.mivorio.dev468896.app479696;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so no two pending intents
 * of this process replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so calls from different threads still get distinct codes; the first code handed
        // out is 1001.
        return counter.incrementAndGet();
    }
}
