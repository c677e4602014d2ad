/*
 * Immutable snapshot of one remote peer's incoming stream statistics, created only through the
 * nested Builder, whose build() passes it to the private constructor that copies every field;
 * TelteriaStatsHelper fills that builder from a WebRTC stats report.
 */
package com.telteria.video.call.stats;

import java.math.BigInteger;

/**
 * Class `RemoteStreamStatsReport` represents the information of Stream which comes from Peer
 * Connection.
 */
public class RemoteStreamStatsReport {
    /**
     * Null unless setUserId is called; TelteriaStatsHelper sets it at the start of each
     * conversion.
     */
    private final String userId;
    /**
     * Cumulative bytes received on the selected candidate pair.
     */
    private final BigInteger bytesReceived;
    /**
     * As filled by TelteriaStatsHelper, this is the received-byte delta × 8 / 2048 between
     * consecutive calls.
     */
    private final int bitsReceivedRate;
    /**
     * As derived by TelteriaStatsHelper, the framesReceived delta halved, so 30 new frames give
     * 15.
     */
    private final int fps;
    /**
     * As filled by TelteriaStatsHelper, this is the current round-trip time in milliseconds; 0.045
     * s becomes 45.
     */
    private final int delay;
    /**
     * 0 when the remote video track reports no frame size.
     */
    private final long width;
    private final long height;
    /**
     * Candidate type of the remote end of the selected pair, or the builder's placeholder when
     * none matched.
     */
    private final String remoteCandidateType;

    private RemoteStreamStatsReport(Builder builder) {
        this.userId = builder.userId;
        this.bytesReceived = builder.bytesReceived;
        this.bitsReceivedRate = builder.bitsReceivedRate;
        this.fps = builder.fps;
        this.delay = builder.delay;
        this.width = builder.width;
        this.height = builder.height;
        this.remoteCandidateType = builder.remoteCandidateType;
    }

    public String getRemoteCandidateType() {
        return remoteCandidateType;
    }

    public String getUserId() {
        return userId;
    }

    public int getBitsReceivedRate() {
        return bitsReceivedRate;
    }

    public int getFps() {
        return fps;
    }

    public int getDelay() {
        return delay;
    }

    public BigInteger getBytesReceived() {
        return bytesReceived;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "RemoteStreamStatsReport{" +
                "userId='" + userId + '\'' +
                ", bytesReceived=" + bytesReceived +
                ", bitsReceivedRate=" + bitsReceivedRate +
                ", fps=" + fps +
                ", delay=" + delay +
                ", width=" + width +
                ", height=" + height +
                ", remoteCandidateType='" + remoteCandidateType + '\'' +
                '}';
    }

    public static class Builder {
        /**
         * Has no default, unlike the other builder fields.
         */
        private String userId;
        private BigInteger bytesReceived = new BigInteger("0");
        private int bitsReceivedRate = 0;
        /**
         * Default kept when no remote video track stats set fps.
         */
        private int fps = 15;
        private int delay = 0;
        private long width = 0;
        private long height = 0;
        private String remoteCandidateType = "unknow";

        public Builder setRemoteCandidateType(String remoteCandidateType) {
            this.remoteCandidateType = remoteCandidateType;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setBytesReceived(BigInteger bytesReceived) {
            this.bytesReceived = bytesReceived;
            return this;
        }

        public Builder setBitsReceivedRate(int bitsReceivedRate) {
            this.bitsReceivedRate = bitsReceivedRate;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setDelay(int delay) {
            this.delay = delay;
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
         * Each call builds a new report from the builder's current values, so the builder can be
         * reused.
         */
        public RemoteStreamStatsReport build() {
            return new RemoteStreamStatsReport(this);
        }
    }
}
