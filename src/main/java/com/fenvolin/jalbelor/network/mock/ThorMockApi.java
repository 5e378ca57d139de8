/*
 * Names one Thor API by scope, name and version and joins them into the key the mock rules use,
 * e.g. ("shop", "list", "1.0") gives "shop/list/1.0".
 */
package com.fenvolin.jalbelor.network.mock;

/**
 * The Thor API a mock rule is set for.
 */
public class ThorMockApi {
    public final String scope;
    public final String name;
    public final String version;

    public ThorMockApi(String scope, String name, String version) {
        this.scope = scope;
        this.name = name;
        this.version = version;
    }

    /**
     * scope + "/" + name + "/" + version
     */
    public String getApi() {
        return scope + "/" + name + "/" + version;
    }
}
