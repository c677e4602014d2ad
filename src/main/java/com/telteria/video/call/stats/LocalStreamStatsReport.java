/*
 * Immutable snapshot of the outgoing stream's statistics: the private constructor copies every
 * field from the nested Builder, so a report comes only from build(), and TelteriaStatsHelper
 * fills that builder from WebRTC stats.
 */
package com.telteria.video.call.stats;

import java.math.BigInteger;

/**
 * Class `LocalStreamStatsReport` represents the statistics of a LocalStream.
 */
public class LocalStreamStatsReport {
    /**
     * Cumulative byte count of the selected candidate pair, not a per-interval value.
     */
    private final BigInteger bytesSent;
    private final int fps;
    /**
     * As filled by TelteriaStatsHelper, the sent-byte delta × 8 / 2048 between consecutive calls;
     * 51200 more bytes give 200.
     */
    private final int bitsSentRate;
    private final long width;
    private final long height;
    private final String localCandidateType;

    private LocalStreamStatsReport(Builder builder) {
        this.bitsSentRate = builder.bitsSentRate;
        this.bytesSent = builder.bytesSent;
        this.fps = builder.fps;
        this.width = builder.width;
        this.height = builder.height;
        this.localCandidateType = builder.localCandidateType;
    }

    public BigInteger getBytesSent() {
        return bytesSent;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getBitsSentRate() {
        return bitsSentRate;
    }

    public String getLocalCandidateType() {
        return localCandidateType;
    }

    @Override
    public String toString() {
        return "LocalStreamStatsReport{" +
                "bytesSent=" + bytesSent +
                ", fps=" + fps +
                ", bitsSentRate=" + bitsSentRate +
                ", width=" + width +
                ", height=" + height +
                ", localCandidateType='" + localCandidateType + '\'' +
                '}';
    }

    public static class Builder {
        private BigInteger bytesSent = new BigInteger("0");
        /**
         * Stays 15 when no local video track stats set it.
         */
        private int fps = 15;
        private int bitsSentRate = 0;
        /**
         * Width and height stay 0 until a video track reports frame sizes.
         */
        private long width = 0;
        private long height = 0;
        /**
         * Placeholder that is kept when no local candidate matched the selected pair.
         */
        private String localCandidateType = "unknow";

        public Builder setLocalCandidateType(String localCandidateType) {
            this.localCandidateType = localCandidateType;
            return this;
        }

        public Builder setBytesSent(BigInteger bytesSent) {
            this.bytesSent = bytesSent;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setBitsSentRate(int bitsSentRate) {
            this.bitsSentRate = bitsSentRate;
            return this;
        }

        public Builder setWidth(long width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(long height) {
            this.height = height;
            return this;
        }

        /**
         * Copies the current values, so one builder can be changed and built again.
         */
        public LocalStreamStatsReport build() {
            return new LocalStreamStatsReport(this);
        }
    }
}
