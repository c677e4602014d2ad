// Stands in for com.telteria.video.base.LocalStreamOptions of the Telteria video base SDK (not served): what a local stream captures.
package com.telteria.video.base;

public class LocalStreamOptions {
    private final boolean captureAudio;
    private final boolean captureVideo;
    private final Dimension dimension;
    private final int maxFps;

    private LocalStreamOptions(Builder builder) {
        captureAudio = builder.captureAudio;
        captureVideo = builder.captureVideo;
        dimension = builder.dimension;
        maxFps = builder.maxFps;
    }

    public boolean isCaptureAudio() {
        return captureAudio;
    }

    public boolean isCaptureVideo() {
        return captureVideo;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public int getMaxFps() {
        return maxFps;
    }

    public enum Dimension {
        DIMENSION_360P(640, 360), DIMENSION_480P(640, 480), DIMENSION_720P(1280, 720),
        DIMENSION_1080P(1920, 1080);

        public final int width;
        public final int height;

        Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Builder {
        private boolean captureAudio = true;
        private boolean captureVideo = true;
        private Dimension dimension = Dimension.DIMENSION_480P;
        private int maxFps = 15;

        public Builder captureAudio(boolean captureAudio) {
            this.captureAudio = captureAudio;
            return this;
        }

        public Builder captureVideo(boolean captureVideo) {
            this.captureVideo = captureVideo;
            return this;
        }

        public Builder dimension(Dimension dimension) {
            this.dimension = dimension;
            return this;
        }

        public Builder maxFps(int maxFps) {
            this.maxFps = maxFps;
            return this;
        }

        public LocalStreamOptions build() {
            return new LocalStreamOptions(this);
        }
    }
}
