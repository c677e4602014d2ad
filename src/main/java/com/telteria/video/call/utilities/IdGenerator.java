/*
 * Builds ids from the caller's timestamp, a counter shared by every call in the process, and a
 * random number.
 */
package com.telteria.video.call.utilities;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes call ids and ICE-restart ids.
 */
public class IdGenerator {
    private static final AtomicInteger sequence = new AtomicInteger();
    private static final SecureRandom random = new SecureRandom();

    /**
     * Time, a per-process sequence and a random part, in hex: unique within the process through
     * the sequence, and between devices through the random part. The '-' keeps the id text in the
     * SQLite cid column.
     */
    public static String genUniqueId(long millis) {
        // Each part is unpadded hex, so millis 4096, sequence 1 and random 255 give "1000-1-ff"; a
        // negative random prints as eight hex digits.
        return Long.toHexString(millis) + "-" + Integer.toHexString(sequence.incrementAndGet())
                + "-" + Integer.toHexString(random.nextInt());
    }
}
