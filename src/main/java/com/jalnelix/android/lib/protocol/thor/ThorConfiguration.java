/*
 * Collects the library's settings through a fluent Builder whose setters write straight into one
 * private instance and return the builder; build() hands out that same instance. Only debug, env,
 * json and the account and diagnostics handlers can be read back. ThorManager reads json to choose
 * a converter and env to pick the gateway address.
 */
package com.jalnelix.android.lib.protocol.thor;

/**
 * Settings of the Thor library, made with newBuilder().
 */
public class ThorConfiguration {
    private boolean debug;
    private int channel;
    /**
     * 1 and 2 select the test and sandbox addresses in ThorManager; any other value, 3 and the
     * default 0 included, falls to the online address.
     */
    private int env;
    /**
     * 1 selects the fastjson converter in AdapteeManager; any other value, the default 0 included,
     * leaves no converter.
     */
    private int json;
    private int login;
    private int apm;
    private int locate;
    private boolean httpdns;
    private String appKey;
    private String appSecret;
    private String encryptKey;
    private ThorAccountErrorHandler accountHandler;
    private ThorApkProvider apkProvider;
    private ThorDiagnosticsHandler diagnosticsHandler;

    /**
     * Private, so instances come only from the Builder; unset fields keep Java defaults (false, 0,
     * null).
     */
    private ThorConfiguration() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * No builder option mocks the cuid, so this stays false.
     */
    public boolean isMockCuidEnable() {
        return false;
    }

    /**
     * 1 test, 2 sandbox, 3 online.
     */
    public int getEnv() {
        return env;
    }

    public int getJson() {
        return json;
    }

    public ThorAccountErrorHandler getAccountHandler() {
        return accountHandler;
    }

    public ThorDiagnosticsHandler getDiagnosticsHandler() {
        return diagnosticsHandler;
    }

    public static class Builder {
        /**
         * Created with the builder and returned by build(), so a setter called after build() still
         * changes the configuration already handed out, and two build() calls give the same
         * object.
         */
        private final ThorConfiguration configuration = new ThorConfiguration();

        public Builder debug(boolean debug) {
            configuration.debug = debug;
            return this;
        }

        public Builder channel(int channel) {
            configuration.channel = channel;
            return this;
        }

        public Builder env(int env) {
            configuration.env = env;
            return this;
        }

        public Builder json(int json) {
            configuration.json = json;
            return this;
        }

        public Builder login(int login) {
            configuration.login = login;
            return this;
        }

        public Builder apm(int apm) {
            configuration.apm = apm;
            return this;
        }

        public Builder locate(int locate) {
            configuration.locate = locate;
            return this;
        }

        public Builder httpdns(boolean httpdns) {
            configuration.httpdns = httpdns;
            return this;
        }

        public Builder appKey(String appKey) {
            configuration.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            configuration.appSecret = appSecret;
            return this;
        }

        public Builder encryptKey(String encryptKey) {
            configuration.encryptKey = encryptKey;
            return this;
        }

        public Builder accountHandler(ThorAccountErrorHandler accountHandler) {
            configuration.accountHandler = accountHandler;
            return this;
        }

        public Builder apkProvider(ThorApkProvider apkProvider) {
            configuration.apkProvider = apkProvider;
            return this;
        }

        public Builder diagnosticsHandler(ThorDiagnosticsHandler diagnosticsHandler) {
            configuration.diagnosticsHandler = diagnosticsHandler;
            return this;
        }

        public ThorConfiguration build() {
            return configuration;
        }
    }
}
