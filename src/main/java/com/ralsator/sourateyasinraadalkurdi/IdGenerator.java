/*
 * Counts up atomically from 1000: the first id is 1001, and no two callers get the same value
 * before the int overflows.
 */
package com.ralsator.sourateyasinraadalkurdi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide unique ids for notifications and PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
