package com.mideto.player;

final class PrayerPolicy {
    private static final long DUE_WINDOW = 5 * 60 * 1000L;

    /**
     * A prayer is due from its time until 5 minutes after it.
     */
    static boolean due(boolean isPrayer, long atMillis, long nowMillis) {
        return isPrayer && nowMillis >= atMillis && nowMillis < atMillis + DUE_WINDOW;
    }

    /**
     * A reminder applies while a prayer is still ahead and less than the given minutes away.
     */
    static boolean reminder(boolean isPrayer, long atMillis, long nowMillis, int minutes) {
        return isPrayer && atMillis > nowMillis && atMillis - nowMillis < minutes * 60 * 1000L;
    }
}
