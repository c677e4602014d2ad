// Stands in for com.telteria.wilddogcore.TelteriaOptions of the Telteria (Wilddog) core SDK (not served): the app's service options.
package com.telteria.wilddogcore;

public class TelteriaOptions {
    private final String syncUrl;

    private TelteriaOptions(String syncUrl) {
        this.syncUrl = syncUrl;
    }

    public static class Builder {
        private String syncUrl;

        public Builder setSyncUrl(String syncUrl) {
            this.syncUrl = syncUrl;
            return this;
        }

        public TelteriaOptions build() {
            return new TelteriaOptions(syncUrl);
        }
    }
}
