// Stand-in for androidx.media3 (no reachable registry serves it): only the constants this app uses.
package androidx.media3.common;

public final class C {
    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MOVIE = 3;

    private C() {
    }
}
