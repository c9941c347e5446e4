package com.mideto.player;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reports where a subscription stands. Dates are yyyy-MM-dd days in Asia/Beirut. It only
 * reports; nothing is blocked by any status.
 */
final class SubscriptionPolicy {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    static String status(String kind, String startDate, String endDate, String graceUntil, long nowMillis) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Beirut"));
        long today = format.parse(format.format(new Date(nowMillis))).getTime();
        if (!startDate.isEmpty() && today < format.parse(startDate).getTime()) return "scheduled";
        if (endDate.isEmpty()) return "active";
        long end = format.parse(endDate).getTime();
        if (today > end) return !graceUntil.isEmpty() && today <= format.parse(graceUntil).getTime() ? "grace" : "expired";
        // The end day is the last of the 7 expiring days. Days are rounded to absorb a daylight
        // saving change between them.
        return Math.round((end - today) / (double) DAY) < 7 ? "expiring" : "active";
    }

    static String label(String status) {
        switch (status) {
            case "scheduled": return "Scheduled / مجدول";
            case "expiring": return "Expiring soon / ينتهي قريباً";
            case "grace": return "Grace period / فترة السماح";
            case "expired": return "Expired / منتهي";
            default: return "Active / فعّال";
        }
    }

    static String kindLabel(String kind) {
        switch (kind) {
            case "trial": return "Trial / تجريبي";
            case "monthly": return "Monthly / شهري";
            case "yearly": return "Yearly / سنوي";
            default: return kind;
        }
    }
}
