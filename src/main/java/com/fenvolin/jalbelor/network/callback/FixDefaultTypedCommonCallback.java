/*
 * Keeps the wrapper's forwarding but returns the Type given at construction, so a parameterized
 * type can be passed directly. A null type makes the transport hand back raw text.
 */
package com.fenvolin.jalbelor.network.callback;

import com.fenvolin.jalbelor.network.Callback;

import java.lang.reflect.Type;

/**
 * Wraps a callback with a result type fixed by the caller, for types a class cannot state
 * (for example a List of beans).
 */
public class FixDefaultTypedCommonCallback<T> extends Callback.DefaultTypedCommonCallback<T> {
    private final Type mResultType;

    public FixDefaultTypedCommonCallback(Type resultType, Callback.CommonCallback<T> callback) {
        super(callback);
        mResultType = resultType;
    }

    @Override
    public Type getResultType() {
        return mResultType;
    }
}
