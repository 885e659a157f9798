/*
 * Counts up from 1 with an atomic increment, so callers on any thread get different values during
 * one process run.
 */
package com.quavanor.dangdutkoplo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so each PendingIntent made from them stays distinct.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        return lastId.incrementAndGet();
    }
}
