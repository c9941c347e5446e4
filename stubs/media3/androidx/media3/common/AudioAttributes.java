// Stand-in for androidx.media3 (no reachable registry serves it): the attributes are taken and
// not used, since the stand-in plays no sound.
package androidx.media3.common;

public final class AudioAttributes {
    public static final class Builder {
        public Builder setUsage(int usage) {
            return this;
        }

        public Builder setContentType(int contentType) {
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes();
        }
    }
}
