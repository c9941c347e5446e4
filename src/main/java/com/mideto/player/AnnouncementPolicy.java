/*
 * Decides which announcement, if any, should play at a given moment, from a list of events that
 * each carry time windows and a media object. set loads the events from a JSON document or a list,
 * together with an expiry time. pick then checks every window that contains the current time and
 * returns the highest-ranked eligible candidate, and the caller reports back through completed,
 * mark and failed. Per-key completion baselines and retry times are kept in memory across set
 * calls until reset clears them, while seen state lives in the injected Store.
 */
package com.mideto.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnnouncementPolicy {
    /**
     * Persistence for seen state: pick treats any value above zero returned by seen as already
     * shown, and mark stores the time it is given.
     */
    interface Store {
        long seen(String key);
        void mark(String key, long time);
    }

    static final class Window {
        final long start;
        final long end;
        final String token;

        Window(long start, long end, String token) {
            this.start = start;
            this.end = end;
            this.token = token;
        }
    }

    static final class Event {
        final int id;
        final int revision;
        final String mode;
        final int every;
        final boolean interrupt;
        final List<Window> windows;
        final JSONObject media;

        Event(int id, int revision, String mode, int every, boolean interrupt, List<Window> windows, JSONObject media) {
            this.id = id;
            this.revision = revision;
            this.mode = mode;
            this.every = every;
            this.interrupt = interrupt;
            this.windows = windows;
            this.media = media;
        }
    }

    static final class Candidate {
        final Event event;
        final Window window;
        final String key;
        final int priority;
        boolean marked = false;

        Candidate(Event event, Window window) {
            this.event = event;
            this.window = window;
            // The key ties seen state, baselines and retries to one event revision and one window
            // start, so a new revision or window counts as a fresh announcement.
            key = event.id + ":" + event.revision + ":" + window.start + ":" + window.token;
            // Example: token live with mode takeover scores 100 and token scheduled scores 0. Mode
            // fallback subtracts 100, so a fallback event with token scheduled scores -100 and
            // ranks below every other kind.
            priority = (window.token.equals("scheduled") || window.token.equals("fallback") ? 0 : 100)
                + (event.mode.equals("fallback") ? -100 : 0);
        }
    }

    private final Store store;
    /**
     * Holds the completed count from when a key was first seen by pick or last marked; the default
     * mode counts completions from there.
     */
    private final Map<String, Integer> baseline = new HashMap<>();
    /**
     * Holds, per key, the time before which pick skips it after failed.
     */
    private final Map<String, Long> retry = new HashMap<>();
    private List<Event> events = Collections.emptyList();
    private long validUntil = 0;
    private int completed = 0;

    AnnouncementPolicy(Store store) {
        this.store = store;
    }

    void reset() {
        completed = 0;
        baseline.clear();
        retry.clear();
        events = Collections.emptyList();
        validUntil = 0;
    }

    /**
     * Replaces the events and expiry but keeps baseline and retry, so keys that survive a reload
     * keep their counts and back-off.
     */
    void set(List<Event> newEvents, long until) {
        events = newEvents;
        validUntil = until;
    }

    void set(JSONObject document) {
        List<Event> parsed = new ArrayList<>();
        if (document != null) {
            JSONArray events = document.optJSONArray("events");
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject item = events.optJSONObject(i);
                    if (item == null) continue;
                    List<Window> windows = new ArrayList<>();
                    JSONArray windowList = item.optJSONArray("windows");
                    if (windowList != null) {
                        for (int j = 0; j < windowList.length(); j++) {
                            JSONObject window = windowList.optJSONObject(j);
                            if (window != null) {
                                windows.add(new Window(window.optLong("start"), window.optLong("end"), window.optString("token")));
                            }
                        }
                    }
                    // Events without a media object are dropped, and every_n defaults to 1.
                    JSONObject media = item.optJSONObject("media");
                    if (media != null) {
                        parsed.add(new Event(item.optInt("id"), item.optInt("revision"), item.optString("mode"),
                            item.optInt("every_n", 1), item.optBoolean("interrupt"), windows, media));
                    }
                }
            }
        }
        set(parsed, document == null ? 0 : document.optLong("valid_until"));
    }

    void completed() {
        completed++;
    }

    Candidate pick(long now, boolean atBoundary, boolean inGap) {
        // Nothing is eligible once the events expire; a null document or a missing valid_until
        // leaves validUntil at 0.
        if (now >= validUntil) return null;
        List<Candidate> eligible = new ArrayList<>();
        for (Event event : events) {
            for (Window window : event.windows) {
                // Windows are half-open: start is included and end is not.
                if (now < window.start || now >= window.end) continue;
                Candidate candidate = new Candidate(event, window);
                String key = candidate.key;
                // The baseline is recorded the first time a window is seen, even if the retry
                // check below then skips it.
                if (!baseline.containsKey(key)) baseline.put(key, completed);
                if ((retry.containsKey(key) ? retry.get(key) : 0L) > now) continue;
                boolean seen = store.seen(key) > 0;
                boolean immediate = event.interrupt && !seen;
                boolean use;
                switch (event.mode) {
                    case "fallback": use = inGap; break;
                    case "takeover": use = atBoundary || inGap || immediate; break;
                    case "once": use = !seen && (atBoundary || inGap || immediate); break;
                    default:
                        // Example: with every set to 3, a baseline of 2 and completed at 5, the
                        // difference of 3 meets the threshold at a boundary. after_each needs only
                        // 1, and every below 1 is treated as 1. Unseen entries can also go at once
                        // if interrupt is set, or when in a gap.
                        use = (atBoundary && completed - baseline.get(key) >= (event.mode.equals("after_each") ? 1 : Math.max(1, event.every)))
                            || immediate || (inGap && !seen);
                }
                if (use) eligible.add(candidate);
            }
        }
        // Ranks by priority descending, then by later window start, then by lower event id, so
        // ties resolve the same way on every call.
        Collections.sort(eligible, (a, b) -> {
            int priority = Integer.compare(b.priority, a.priority);
            if (priority != 0) return priority;
            int start = Long.compare(b.window.start, a.window.start);
            return start != 0 ? start : Integer.compare(a.event.id, b.event.id);
        });
        return eligible.isEmpty() ? null : eligible.get(0);
    }

    void mark(Candidate candidate, long time) {
        // Runs once per Candidate object: it records the time in the store and restarts the
        // completion count for the key.
        if (candidate.marked) return;
        candidate.marked = true;
        store.mark(candidate.key, time);
        baseline.put(candidate.key, completed);
    }

    void failed(Candidate candidate, long now) {
        // Holds the key back until now plus 60, on the same clock that pick uses; pick skips the
        // key while that stored time is greater than now.
        if (candidate != null) retry.put(candidate.key, now + 60);
    }

    /**
     * Rebuilds each candidate to compare keys, so a candidate stays active only while its window
     * still contains now and the events have not expired.
     */
    boolean active(Candidate candidate, long now) {
        if (candidate == null || now >= validUntil) return false;
        for (Event event : events) {
            for (Window window : event.windows) {
                Candidate current = new Candidate(event, window);
                if (current.key.equals(candidate.key) && now >= window.start && now < window.end) return true;
            }
        }
        return false;
    }
}
