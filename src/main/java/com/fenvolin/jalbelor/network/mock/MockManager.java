/*
 * Keeps two process-wide sets of API keys: one for APIs whose replies come from the mock server,
 * one for APIs whose live result is to be stored there. The setters add or remove an API's key,
 * and the checks test whether it is in the set. Keys are ThorMockApi.getApi() strings, so two
 * ThorMockApi objects with equal parts share one rule.
 */
package com.fenvolin.jalbelor.network.mock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mock rules, kept per API for this run. An API with no rule is neither mocked nor filled.
 */
public final class MockManager {
    /**
     * Concurrent key sets, so rules may be set and checked from different threads; nothing
     * outlives the process.
     */
    private static final Set<String> MOCK = ConcurrentHashMap.newKeySet();
    private static final Set<String> FILL = ConcurrentHashMap.newKeySet();

    private MockManager() {
    }

    /**
     * True when the API's reply is to come from the mock server.
     */
    public static boolean needMock(ThorMockApi api) {
        return MOCK.contains(api.getApi());
    }

    public static void setNeedMock(ThorMockApi api, boolean needMock) {
        set(MOCK, api, needMock);
    }

    /**
     * True when the API's next live result is to be stored on the mock server.
     */
    public static boolean needFill(ThorMockApi api) {
        return FILL.contains(api.getApi());
    }

    public static void setNeedFill(ThorMockApi api, boolean needFill) {
        set(FILL, api, needFill);
    }

    /**
     * The id the mock server keeps the API's content under.
     */
    public static String getRuleId(ThorMockApi api) {
        return api.getApi();
    }

    private static void set(Set<String> rules, ThorMockApi api, boolean on) {
        if (on) {
            rules.add(api.getApi());
        } else {
            rules.remove(api.getApi());
        }
    }
}
