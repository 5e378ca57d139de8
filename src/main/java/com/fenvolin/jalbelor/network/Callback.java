/*
 * Groups the callback contracts for requests. CommonCallback gets a parsed result or an error. The
 * typed variants add the Type the transport parses the reply into, and DefaultTypedCommonCallback
 * forwards every call to a wrapped callback while reporting that callback's generic argument as
 * the result type. DownloadCallback reports a finished file.
 */
package com.fenvolin.jalbelor.network;

import com.fenvolin.android.kdnetworkadapter.TypeUtils;
import com.fenvolin.jalbelor.network.api.IRequestError;

import java.io.File;
import java.lang.reflect.Type;

/**
 * The callback types of requests.
 */
public class Callback {

    public interface CommonCallback<T> {
        void onSuccess(T result);

        void onFail(IRequestError error);

        void onFinished();

        void onCancel();
    }

    /**
     * A callback that states the type its reply is parsed into.
     */
    public interface TypedCommonCallback<T> extends CommonCallback<T> {
        Type getResultType();
    }

    /**
     * Does nothing in every method, so a subclass overrides only the callbacks it needs.
     */
    public static class DefaultCommonCallback<T> implements CommonCallback<T> {
        @Override
        public void onSuccess(T result) {
        }

        @Override
        public void onFail(IRequestError error) {
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Wraps a callback and passes every call on to it. Its result type is the type argument that
     * the wrapped callback's class gives CommonCallback.
     */
    public static class DefaultTypedCommonCallback<T> implements TypedCommonCallback<T> {
        /**
         * Each forwarding method dereferences this, so it must be non-null for them; only
         * getResultType accepts null.
         */
        protected CommonCallback<T> mCallback;

        public DefaultTypedCommonCallback(CommonCallback<T> callback) {
            mCallback = callback;
        }

        @Override
        public Type getResultType() {
            // Uses the wrapped callback's runtime class rather than this wrapper's, because this
            // class gives CommonCallback only its own type variable T. For new
            // CommonCallback<User>() {...} the result is User.
            return mCallback == null ? null : TypeUtils.getGenericType(mCallback.getClass(), CommonCallback.class, 0);
        }

        @Override
        public void onSuccess(T result) {
            mCallback.onSuccess(result);
        }

        @Override
        public void onFail(IRequestError error) {
            mCallback.onFail(error);
        }

        @Override
        public void onFinished() {
            mCallback.onFinished();
        }

        @Override
        public void onCancel() {
            mCallback.onCancel();
        }
    }

    public interface DownloadCallback {
        void onSuccess(File file);

        void onFail(IRequestError error);
    }
}
