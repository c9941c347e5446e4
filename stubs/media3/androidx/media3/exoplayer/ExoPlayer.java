// Stand-in for androidx.media3 (no reachable registry serves it). It decodes no frames: it opens
// the item's URI (file or http) on a background thread, reads the MP4 duration from moov/mvhd,
// then reports STATE_READY on the main thread; while playing it reports STATE_ENDED once that
// duration has passed. A source that can't be opened or read reports onPlayerError.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ExoPlayer implements Player {
    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new ExoPlayer(new Handler(context.getMainLooper()));
        }
    }

    private final Handler main;
    private final List<Listener> listeners = new ArrayList<>();
    private final Runnable ended = this::end;
    private MediaItem item;
    private long position, duration, startedAt;
    private boolean ready, playing;
    private int ticket;
    private float volume = 1;

    private ExoPlayer(Handler main) {
        this.main = main;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The attributes and the audio-focus flag are ignored here, whereas media3's ExoPlayer applies
     * them and can manage audio focus.
     */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
    }

    /**
     * The value is stored as given; media3's ExoPlayer constrains volume to the range 0 to 1.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setMediaItem(MediaItem item, long startPositionMs) {
        stop();
        this.item = item;
        position = startPositionMs;
    }

    public void prepare() {
        if (item == null) return;
        int current = ++ticket;
        String uri = item.uri.toString();
        report(STATE_BUFFERING);
        new Thread(() -> {
            try {
                long length = duration(uri);
                main.post(() -> {
                    if (current != ticket) return;
                    duration = length;
                    position = Math.min(position, duration);
                    ready = true;
                    report(STATE_READY);
                    schedule();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (current != ticket) return;
                    for (Listener listener : new ArrayList<>(listeners)) listener.onPlayerError(new PlaybackException("Source error: " + uri, error));
                });
            }
        }, "media3-stand-in").start();
    }

    public void play() {
        if (playing) return;
        playing = true;
        schedule();
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        main.removeCallbacks(ended);
    }

    /**
     * No STATE_IDLE is reported here, whereas media3's ExoPlayer reports STATE_IDLE to its
     * listeners when stopped.
     */
    public void stop() {
        pause();
        ticket++;
        ready = false;
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public long getCurrentPosition() {
        if (!playing || !ready) return position;
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    private void schedule() {
        if (!playing || !ready) return;
        // The clock restarts here, so time spent opening the source is not counted as played.
        startedAt = SystemClock.uptimeMillis();
        main.removeCallbacks(ended);
        main.postDelayed(ended, Math.max(0, duration - position));
    }

    private void end() {
        position = duration;
        playing = false;
        report(STATE_ENDED);
    }

    private void report(int state) {
        for (Listener listener : new ArrayList<>(listeners)) listener.onPlaybackStateChanged(state);
    }

    /**
     * Walks the MP4 boxes down to moov/mvhd and returns its duration in milliseconds.
     */
    private static long duration(String uri) throws IOException {
        try (DataInputStream in = new DataInputStream(new URL(uri).openStream())) {
            long limit = Long.MAX_VALUE;
            while (limit > 0) {
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "US-ASCII");
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type.equals("moov")) {
                    limit = size - header;
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    skip(in, 3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long units = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    if (timescale == 0) throw new IOException("Invalid MP4 time scale");
                    return units * 1000 / timescale;
                }
                if (size < header) throw new IOException("Invalid MP4 box " + type);
                skip(in, size - header);
                limit -= size;
            }
            throw new IOException("No MP4 duration");
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
