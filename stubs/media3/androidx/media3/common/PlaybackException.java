// Stand-in for androidx.media3 (no reachable registry serves it): the error a player reports.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
