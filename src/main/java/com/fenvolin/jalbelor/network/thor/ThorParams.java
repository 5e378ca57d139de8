/*
 * Plain mutable holder of one Thor request's API parts, its params in object or map form, three
 * flags and a response class; it checks nothing itself.
 */
package com.fenvolin.jalbelor.network.thor;

import java.util.Map;

/**
 * A Thor request: the API (scope, name, version) and its params. paramsObj is sent when set,
 * else paramsMap.
 */
public class ThorParams {
    public String scope;
    public String name;
    public String version;
    public Object paramsObj;
    public Map<String, String> paramsMap;
    public boolean needLogin;
    public boolean needSession;
    public boolean mergeRequest;
    public Class<?> responseType;
}
