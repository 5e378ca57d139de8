/*
 * On execute, sends the params through the provider to UPDATE_API. The reply's result object is
 * parsed into an UpdateResult for onSuccess, and any request error goes to onError.
 */
package com.qualator.scriptsync.request;

import com.alibaba.fastjson.JSONObject;
import com.fenvolin.jalbelor.network.ApiExecManager;
import com.fenvolin.jalbelor.network.Callback;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.qualator.scriptsync.model.UpdateResult;
import com.qualator.scriptsync.provider.RequestParamsProvider;

import java.util.Map;

/**
 * The update request: a plain API request through ApiExecManager. Its callback is called on the
 * request thread, not the main looper.
 */
public class RequestBuilder {

    /**
     * The API that lists the files to sync.
     */
    static final String UPDATE_API = "scriptsync.update";

    /**
     * Must be set whenever params are set, since both reply paths call it without a null check.
     */
    private final RequestCallback<UpdateResult> callback;

    private final Map<String, String> params;

    /**
     * Also needed whenever params are set, because execute runs them through it before sending.
     */
    private final RequestParamsProvider paramsProvider;

    private RequestBuilder(Builder builder) {
        callback = builder.callback;
        params = builder.params;
        paramsProvider = builder.paramsProvider;
    }

    /**
     * Null params send nothing.
     */
    public void execute() {
        // Nothing is sent and neither callback method runs, so a caller waiting on the callback
        // gets no answer.
        if (params == null) {
            return;
        }
        ApiExecManager.getInstance().asyncRequest(UPDATE_API, paramsProvider.getRequestParams(params),
                new Callback.CommonCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject reply) {
                        // A reply with no result object still succeeds, because UpdateResult.parse
                        // turns null into an empty file list.
                        callback.onSuccess(UpdateResult.parse(reply.getJSONObject("result")));
                    }

                    @Override
                    public void onFail(IRequestError error) {
                        callback.onError(error);
                    }

                    // Finish and cancel are not forwarded, so a canceled request reaches neither
                    // onSuccess nor onError.
                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onCancel() {
                    }
                }, false);
    }

    public static class Builder {

        private RequestCallback<UpdateResult> callback;

        private Map<String, String> params;

        private RequestParamsProvider paramsProvider;

        public Builder callback(RequestCallback<UpdateResult> callback) {
            this.callback = callback;
            return this;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder paramsProvider(RequestParamsProvider paramsProvider) {
            this.paramsProvider = paramsProvider;
            return this;
        }

        /**
         * The request takes the builder's current references. Setting the builder again afterwards
         * leaves the built request unchanged.
         */
        public RequestBuilder build() {
            return new RequestBuilder(this);
        }
    }
}
