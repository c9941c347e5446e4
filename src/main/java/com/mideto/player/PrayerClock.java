package com.mideto.player;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Formats times in the timetable's zone. The offset table wins once one of its changes has
 * passed; before that a fixed offset, when given, is used, and the named zone otherwise.
 */
final class PrayerClock {
    private final String zoneId;
    private final Long fixedOffsetSeconds;
    private final long[] changeAtSeconds;
    private final long[] offsetSeconds;

    PrayerClock(String zoneId, Long fixedOffsetSeconds, long[] changeAtSeconds, long[] offsetSeconds) {
        this.zoneId = zoneId;
        this.fixedOffsetSeconds = fixedOffsetSeconds;
        this.changeAtSeconds = changeAtSeconds;
        this.offsetSeconds = offsetSeconds;
    }

    String format(long epochMillis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone(epochMillis));
        return format.format(new Date(epochMillis));
    }

    private TimeZone zone(long epochMillis) {
        int change = -1;
        for (int i = 0; i < changeAtSeconds.length; i++) {
            if (changeAtSeconds[i] * 1000 <= epochMillis && (change < 0 || changeAtSeconds[i] >= changeAtSeconds[change])) change = i;
        }
        Long offset = change >= 0 ? Long.valueOf(offsetSeconds[change]) : fixedOffsetSeconds;
        return offset == null ? TimeZone.getTimeZone(zoneId) : new SimpleTimeZone((int) (offset * 1000), "offset");
    }
}
