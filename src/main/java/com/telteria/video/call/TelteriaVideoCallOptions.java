/*
 * Holds the immutable settings for an outgoing call: pass-through data and an ICE transport
 * policy. A Builder collects the values and build() copies them into a new options object.
 * TelteriaVideoCall.call builds a default instance when it is given null.
 */
package com.telteria.video.call;

public class TelteriaVideoCallOptions {

    /**
     * 透传数据
     */
    private final String data;
    /**
     * Ice 传输策略
     */
    private final IceTransportPolicy iceTransportPolicy;

    /**
     * Copies the builder's fields at build time, so later changes to the same Builder do not
     * affect options already built.
     */
    private TelteriaVideoCallOptions(Builder builder) {
        this.data = builder.data;
        this.iceTransportPolicy = builder.iceTransportPolicy;
    }

    public String getData() {
        return data;
    }

    public IceTransportPolicy getIceTransportPolicy() {
        return iceTransportPolicy;
    }

    public static class Builder {

        /**
         * These defaults apply when a setter is never called. A setter given null stores null and
         * replaces the default.
         */
        private String data = "";
        private IceTransportPolicy iceTransportPolicy = IceTransportPolicy.ALL;

        /**
         * 设置透传数据
         *
         * @param data 透传数据
         * @return {@link Builder}
         */
        public Builder data(String data) {
            this.data = data;
            return this;
        }

        /**
         * ICE 传输策略
         *
         * @param iceTransportPolicy {@link IceTransportPolicy}
         * @return {@link Builder}
         */
        public Builder iceTransportsPolicy(IceTransportPolicy iceTransportPolicy) {
            this.iceTransportPolicy = iceTransportPolicy;
            return this;
        }

        public TelteriaVideoCallOptions build() {
            return new TelteriaVideoCallOptions(this);
        }

    }

    /**
     * ICE 传输策略
     */
    public enum IceTransportPolicy {

        /**
         * 仅支持 TURN 中继传输。
         */
        RELAY,

        /**
         * 全部支持。
         */
        ALL
    }

}
