package com.mivorio.dev653890.app649692;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. They outlive the process, so the sequence is seeded from the
 * clock and does not start again at the same value after a restart.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private IdGenerator() {}

    public static int nextId() {
        return NEXT.incrementAndGet();
    }
}
