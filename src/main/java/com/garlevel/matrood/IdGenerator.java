package com.garlevel.matrood;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that PendingIntents made with them do
 * not replace one another.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // Starts at 1 in each process. The atomic increment keeps concurrent callers from getting
        // the same value.
        return lastId.incrementAndGet();
    }
}
