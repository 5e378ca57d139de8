// Stand-in for the HTTP DNS library (not served by any registry): the settings CoreDNS.init takes.
package com.qualator.httpdns.core;

public final class DnsConfig {
    private final boolean debug;
    private final int env;
    private final int channel;
    private final int apm;

    private DnsConfig(Builder builder) {
        debug = builder.debug;
        env = builder.env;
        channel = builder.channel;
        apm = builder.apm;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean debug;
        private int env;
        private int channel;
        private int apm;

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder env(int env) {
            this.env = env;
            return this;
        }

        public Builder channel(int channel) {
            this.channel = channel;
            return this;
        }

        public Builder apm(int apm) {
            this.apm = apm;
            return this;
        }

        public DnsConfig build() {
            return new DnsConfig(this);
        }
    }
}
