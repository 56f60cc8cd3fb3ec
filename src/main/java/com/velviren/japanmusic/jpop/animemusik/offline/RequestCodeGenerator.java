/*
 * Process-wide source of request codes backed by one static counter.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes, so PendingIntents made with flags 0 never replace
 * each other.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // incrementAndGet is atomic, so concurrent callers never get the same code; the first code
        // is 1.
        return counter.incrementAndGet();
    }
}
