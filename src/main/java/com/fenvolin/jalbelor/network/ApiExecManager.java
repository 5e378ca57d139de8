/*
 * Funnels the app's network calls into shared services from Framework.service, either plain posts
 * through "http_service" or scoped calls through "thor_http_service", each in synchronous and
 * callback forms. Each async path wraps the caller's callback in an adapter. For plain posts, a
 * JSON body whose status carries a non-zero code is turned into a failure before any error
 * handling runs. Failures with LOGIN_NEED_REFRESH are parked in a static table until a local login
 * broadcast resends them or fails them. Scoped calls can instead be answered by, or recorded to, a
 * mock server when MockManager asks for it.
 */
package com.fenvolin.jalbelor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.android.kdnetworkadapter.TypeUtils;
import com.fenvolin.android.kdnetworkadapter.exception.SyncRequestException;
import com.fenvolin.android.lib.wdutils.WDToastUtils;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.jalbelor.network.api.IAccount;
import com.fenvolin.jalbelor.network.api.IHttpService;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.fenvolin.jalbelor.network.api.IThorHttpService;
import com.fenvolin.jalbelor.network.callback.FixDefaultTypedCommonCallback;
import com.fenvolin.jalbelor.network.impl.HttpServiceAdapterImpl;
import com.fenvolin.jalbelor.network.mock.MockManager;
import com.fenvolin.jalbelor.network.mock.ThorMockApi;
import com.fenvolin.jalbelor.network.thor.ThorParams;
import com.jalnelix.android.lib.adaptee.JSONConverter;
import com.jalnelix.android.lib.protocol.thor.ThorCode;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.qualator.framework.Framework;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding the parked-request table and the login receiver, so every caller goes through
 * getInstance.
 */
public class ApiExecManager {

    /**
     * These four actions are the only ones registerBroadcast listens for. The three login outcomes
     * release requests parked under LOGIN_NEED_REFRESH.
     */
    private static final String ACTION_ACCOUNT_LOGIN_SUCCESS = "qualator.intent.action.ACCOUNT_LOGIN_SUCCESS";
    private static final String ACTION_ACCOUNT_LOGIN_FAIL = "qualator.intent.action.ACCOUNT_LOGIN_FAIL";
    private static final String ACTION_ACCOUNT_LOGIN_CANCEL = "qualator.intent.action.ACCOUNT_LOGIN_CANCEL";
    private static final String ACTION_ENV_CHANGED = "com.fenvolin.jalbelor.action.envChanged";

    private static final Logger logger = LoggerFactory.getLogger("apiExecute");

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ApiExecManager instance = new ApiExecManager();
    /**
     * Maps an API error code to the requests waiting on it. A key is present only while a recovery
     * for that code is under way, and every access locks on this object.
     */
    private static final SparseArray<List<RequestWrapper>> PARKED_REQUESTS = new SparseArray<List<RequestWrapper>>();
    /**
     * Null until registerBroadcast runs and again after unRegisterBroadcast, which lets both calls
     * be repeated safely.
     */
    private BroadcastReceiver mLoginReceiver;

    private ApiExecManager(){

    }

    public static ApiExecManager getInstance(){
        return instance;
    }

    /**
     * Posts on the UI path by default. A non-empty kid selects the encrypted route.
     */
    public <T> CancelableEntity asyncRequest(String api, Map<String, String> paramsMap,
            final String kid, final Callback.CommonCallback<T> callback){
        return asyncRequest(api, paramsMap, kid, callback, true);
    }

    /**
     * An empty or null kid sends the parameters in the clear. Otherwise kid becomes the key
     * version for encryption, for example "1.1.0".
     */
    public <T> CancelableEntity asyncRequest(String api, Map<String, String> paramsMap,
            final String kid, final Callback.CommonCallback<T> callback, boolean doPostInUI){
        if(TextUtils.isEmpty(kid)){
            return asyncRequest(api, paramsMap, callback, doPostInUI);
        }
        return asyncEncryptRequest(api, paramsMap, kid, callback, doPostInUI);
    }

    public <T> CancelableEntity asyncRequest(String api, Map<String, String> paramsMap,
            final Callback.CommonCallback<T> callback){
        return asyncRequest(api, paramsMap, callback, true);
    }

    /**
     * Builds RequestParams for the api with the given map and hands it to the dispatcher below,
     * unencrypted.
     */
    public <T> CancelableEntity asyncRequest(String api, Map<String, String> paramsMap,
            final Callback.CommonCallback<T> callback, boolean doPostInUI){
        RequestParams requestParams = new RequestParams(api);
        requestParams.addParams(paramsMap);
        return postRequest(requestParams, callback, doPostInUI);
    }

    /**
     * Uses the default key version "1.1.0" and posts on the UI path.
     */
    public <T> CancelableEntity asyncEncryptRequest(String api, Map<String, String> paramsMap,
            final Callback.CommonCallback<T> callback){
        return asyncEncryptRequest(api, paramsMap, "1.1.0", callback);
    }

    public <T> CancelableEntity asyncEncryptRequest(String api, Map<String, String> paramsMap, String keyVer,
            final Callback.CommonCallback<T> callback){
        return asyncEncryptRequest(api, paramsMap, keyVer, callback, true);
    }

    /**
     * Marks the request for encryption and records keyVer as its kid, then dispatches like the
     * plain form.
     */
    public <T> CancelableEntity asyncEncryptRequest(String api, Map<String, String> paramsMap, String keyVer,
            final Callback.CommonCallback<T> callback, boolean doPostInUI){
        RequestParams requestParams = new RequestParams(api);
        requestParams.addParams(paramsMap);
        requestParams.setShouldEncrypt(true);
        requestParams.setKid(keyVer);
        return postRequest(requestParams, callback, doPostInUI);
    }

    /**
     * Picks the service call: postUI when doPostInUI is true, post otherwise. The same flag is
     * stored with any parked request so a resend uses the same route.
     */
    private <T> CancelableEntity postRequest(RequestParams requestParams, final Callback.CommonCallback<T> callback,
            boolean doPostInUI){
        if (doPostInUI) {
            return postRequestInUI(requestParams, callback);
        } else {
            return postRequest(requestParams, callback);
        }
    }

    /***同步请求*/
    public <T> T syncRequest(String api, Map<String, String> paramsMap, String keyVer, Class<T> responseType) throws Throwable{
        // Same kid rule as the async form: an empty keyVer goes out plain, anything else encrypted
        // with that version.
        if(TextUtils.isEmpty(keyVer)){
            return syncRequest(api, paramsMap, responseType);
        }
        return syncEncryptRequest(api, paramsMap, keyVer, responseType);
    }

    /***同步请求*/
    public <T> T syncRequest(String api, Map<String, String> paramsMap, Class<T> responseType) throws Throwable {
        RequestParams requestParams = new RequestParams(api);
        requestParams.addParams(paramsMap);
        return syncRequest(requestParams, responseType);
    }

    /***同步请求；加密*/
    public <T> T syncEncryptRequest(String api, Map<String, String> paramsMap, Class<T> responseType) throws Throwable{
        // Defaults the key version to "1.1.0".
        return syncEncryptRequest(api, paramsMap, "1.1.0", responseType);
    }

    /***同步请求；加密*/
    public <T> T syncEncryptRequest(String api, Map<String, String> paramsMap, String keyVer, Class<T> responseType) throws Throwable{
        // Builds encrypted params exactly like asyncEncryptRequest, but blocks until the service
        // returns a typed result or throws.
        RequestParams requestParams = new RequestParams(api);
        requestParams.addParams(paramsMap);
        requestParams.setShouldEncrypt(true);
        requestParams.setKid(keyVer);
        return syncRequest(requestParams, responseType);
    }

    /**
     * The adapter first lets checkApiError inspect a body the transport reported as a success. A
     * non-zero status code in that body is routed to the same failure handling as a transport
     * error, and finish and cancel are passed straight through.
     */
    private <T> CancelableEntity postRequest(final RequestParams requestParams, final Callback.CommonCallback<T> callback){
        // The service is looked up on every call rather than cached, so whichever implementation
        // is registered at that moment handles the post.
        return ((IHttpService) Framework.service("http_service")).post(requestParams, new Callback.DefaultTypedCommonCallback<T>(callback) {
            @Override
            public void onSuccess(T result) {
                IRequestError apiError = checkApiError(result);
                if(apiError == null){
                    onRequestSuccess(result, callback);
                } else {
                    // false records that this request came in through post, so a resend after a
                    // token refresh goes through post again.
                    dealWithFail(apiError, requestParams, callback, false);
                }
            }

            @Override
            public void onFail(IRequestError error) {
                dealWithFail(error, requestParams, callback, false);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * Mirrors postRequest except that it uses postUI and passes true into failure handling, so
     * parked requests are resent through postUI.
     */
    private <T> CancelableEntity postRequestInUI(final RequestParams requestParams, final Callback.CommonCallback<T> callback){
        return ((IHttpService) Framework.service("http_service")).postUI(requestParams, new Callback.DefaultTypedCommonCallback<T>(callback) {
            @Override
            public void onSuccess(T result) {
                IRequestError apiError = checkApiError(result);
                if(apiError == null){
                    onRequestSuccess(result, callback);
                } else {
                    dealWithFail(apiError, requestParams, callback, true);
                }
            }

            @Override
            public void onFail(IRequestError error) {
                dealWithFail(error, requestParams, callback, true);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * No API-error check or refresh handling happens on this path. Whatever postSync returns or
     * throws reaches the caller unchanged.
     */
    private <T> T syncRequest(final RequestParams requestParams, Class<T> responseType) throws Throwable {
        return ((IHttpService) Framework.service("http_service")).postSync(requestParams, responseType);
    }


    /**
     * A null callback is allowed and simply gets nothing.
     */
    private static void onRequestSuccess(Object result, Callback.CommonCallback callback) {
        if(callback == null){
            return;
        }
        callback.onSuccess(result);
    }

    /**
     * Inner (non-static) class so resend can call the outer post methods. It bundles everything
     * needed to replay the request or report its original error later.
     */
    private class RequestWrapper<T> {
        public RequestParams requestParams;
        public ThorParams thorParams;
        public Callback.CommonCallback<T> callback;
        public IRequestError requestError;
        /**
         * Remembers which post route the request first used, so resend repeats it.
         */
        public boolean inUI;

        /**
         * Replays the same params and callback, so the caller sees the outcome of the new attempt
         * as if it were the first.
         */
        public void resend(){
            if(inUI){
                postRequestInUI(requestParams, callback);
            } else {
                postRequest(requestParams, callback);
            }
        }

        /**
         * Delivers the error that caused parking, unchanged, once the login attempt fails or is
         * cancelled.
         */
        public void sendFail(){
            callback.onFail(requestError);
        }
    }

    /**
     * Routes failures by API error code. For codes 420010 and 120 the account service logs out and
     * the callback then fails. LOGIN_NEED_REFRESH parks the request instead of failing it, so its
     * callback stays silent until a login broadcast arrives. Any other code fails the callback at
     * once.
     */
    private <T> void dealWithFail(IRequestError error, RequestParams requestParams, Callback.CommonCallback<T> callback, boolean doPostInUI){
        if(callback == null){
            return;
        }
        // A missing error still ends the request: the callback fails with null and the code-based
        // routing is skipped.
        if(error == null){
            callback.onFail(null);
            return;
        }

        int result = error.getApiErrorCode();
        switch (result){
            case 420010:
                processCommonError_Logout(error, callback);
                break;
            // LOGIN_NEED_REFRESH is a compile-time constant, so it can be used as a case label
            // even though it is declared near the end of the class.
            case LOGIN_NEED_REFRESH:
                processCommonError_RefreshToken(error, requestParams, callback, doPostInUI);
                break;
            case 120:
                processCommonError_Logout(error, callback);
                break;
            default:
                callback.onFail(error);
                break;
        }
        //拼接请求的参数
        String params = Integer.toString(error.getHttpErrorCode()) +
                "#" + Integer.toString(error.getApiErrorCode()) + "#" + error.getErrorMsg() + "#" + requestParams.getUrl();
        params += "##" + getStringFromParams(requestParams.getHeaders());
        params += "##" + getStringFromParams(WDHttpUtils.getCustomerHeader());
        params += "##" + getStringFromParams(requestParams.getParams());
    }

    /**
     * Logs out first and then fails the callback with the original error.
     */
    private <T> void processCommonError_Logout(IRequestError error, Callback.CommonCallback<T> callback){
        ((IAccount) Framework.service("i_account")).logout();
        callback.onFail(error);
    }

    /**
     * Only the first request parked under a code starts a token refresh. Later ones join the
     * waiting list, so any number of concurrent failures trigger one refresh.
     */
    private <T> void processCommonError_RefreshToken(IRequestError error, RequestParams requestParams, Callback.CommonCallback<T> callback, boolean doPostInUI){
        if(!checkRequestErrorInProcess(error, requestParams, callback, doPostInUI)){
            ((IAccount) Framework.service("i_account")).startRefreshToken();
        }
    }

    /**
     * Returns true when a list already exists for the code, meaning a recovery is already running
     * and this request just waits. Otherwise it creates the list with this request as its first
     * entry and returns false, so the caller starts the recovery. Both branches keep the request
     * parked.
     */
    private <T> boolean checkRequestErrorInProcess(IRequestError requestError, RequestParams requestParams, Callback.CommonCallback<T> callback, boolean doPostInUI){
        RequestWrapper requestWrapper = new RequestWrapper();
        requestWrapper.requestParams = requestParams;
        requestWrapper.requestError = requestError;
        requestWrapper.callback = callback;
        requestWrapper.inUI = doPostInUI;
        int errorCode = requestError.getApiErrorCode();
        // Checking for the list and creating it happen under one lock, so two failing threads
        // cannot both see it missing and both start a refresh.
        synchronized (PARKED_REQUESTS) {
            if(PARKED_REQUESTS.get(errorCode) != null){
                PARKED_REQUESTS.get(errorCode).add(requestWrapper);
                return true;
            }
            List<RequestWrapper> requestWrapperList = new ArrayList<RequestWrapper>();
            requestWrapperList.add(requestWrapper);
            PARKED_REQUESTS.put(errorCode, requestWrapperList);
        }
        return false;
    }

    /**
     * Takes the list and clears the key under the lock, then replays each parked request in order.
     * Clearing first means a request that fails again with the same code starts a fresh list
     * instead of joining the one being drained.
     */
    private void resendOnSuccess(int errorCode){
        List<RequestWrapper> requestWrapperList;
        synchronized (PARKED_REQUESTS) {
            requestWrapperList = PARKED_REQUESTS.get(errorCode);
            PARKED_REQUESTS.remove(errorCode);
            if(requestWrapperList == null || requestWrapperList.isEmpty()){
                return;
            }
            for(RequestWrapper wrapper : requestWrapperList){
                wrapper.resend();
            }
        }
    }

    /**
     * Same removal as resendOnSuccess, but each parked callback receives its stored error instead
     * of being replayed.
     */
    private void resendOnFail(int errorCode){
        List<RequestWrapper> requestWrapperList;
        synchronized (PARKED_REQUESTS) {
            requestWrapperList = PARKED_REQUESTS.get(errorCode);
            PARKED_REQUESTS.remove(errorCode);
            if(requestWrapperList == null || requestWrapperList.isEmpty()){
                return;
            }
            for(RequestWrapper wrapper : requestWrapperList){
                wrapper.sendFail();
            }
        }
    }


    /**
     * Inspects a response that the transport reported as successful. It handles both fastjson and
     * org.json objects, adds "code" and "status_code" from the "status" object, and treats a
     * non-zero sum as an API error. Example: status {code:0, status_code:3} gives ret 3 and an
     * ApiError with code 3. Any other result type returns null, which counts as success.
     */
    private static IRequestError checkApiError(Object result) {
        IRequestError error = null;
        try {
            int ret = 0;
            String des;
            String allResult;
            Object realResult;
            if (result instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) result;
                JSONObject statusObj = jsonObject.getJSONObject("status");
                realResult = jsonObject.get("result");
                // A body with no "status" object is given code 0, so it passes as success.
                if(statusObj == null){
                    statusObj = new JSONObject();
                    statusObj.put("code", 0);
                }

                if(statusObj.containsKey("code")){
                    ret += statusObj.getIntValue("code");
                }

                if(statusObj.containsKey("status_code")){
                    ret += statusObj.getIntValue("status_code");
                }
                // The message is "description" followed directly by "status_reason", with no
                // separator between them.
                des = statusObj.getString("description") + statusObj.getString("status_reason");
                allResult = jsonObject.toJSONString();
            }
            else if(result instanceof org.json.JSONObject){
                org.json.JSONObject jsonObject = (org.json.JSONObject) result;
                org.json.JSONObject statusObj = jsonObject.optJSONObject("status");
                // On this branch "result" is read with optJSONObject, so a result that is not an
                // object comes through as null.
                realResult = jsonObject.optJSONObject("result");
                if(statusObj == null){
                    statusObj = new org.json.JSONObject();
                    statusObj.put("code", 0);
                }
                if(statusObj.has("code")){
                    ret += statusObj.getInt("code");
                }
                if(statusObj.has("status_code")){
                    ret += statusObj.getInt("status_code");
                }
                des = statusObj.optString("description") + statusObj.optString("status_reason");
                allResult = jsonObject.toString();
            }
            else{
                return null;
            }

            if(ret != 0){
                error = new ApiError(ret, des, realResult, allResult);
            }
        } catch (Exception e) {
            logger.e("parse result error["+result.toString()+"]", e);
            // Any parsing exception, such as a non-numeric code, becomes a failure with code -1
            // instead of escaping into the transport callback.
            error = new ApiError(-1, "parse result error");
        }
        return error;
    }


    /**
     * Does nothing if already registered, so repeated calls never stack receivers. Broadcasts are
     * local to the app through LocalBroadcastManager, using the application context.
     */
    void registerBroadcast() {
        if(mLoginReceiver != null){
            return;
        }
        mLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without an action are ignored. Login success resends the parked
                // LOGIN_NEED_REFRESH requests, while failure and cancel both fail them with their
                // stored errors.
                if(intent != null && !TextUtils.isEmpty(intent.getAction())){
                    String action = intent.getAction();
                    if (ACTION_ACCOUNT_LOGIN_SUCCESS.equals(action)) {
                        resendOnSuccess(LOGIN_NEED_REFRESH);
                    } else if (ACTION_ACCOUNT_LOGIN_FAIL.equals(action)) {
                        resendOnFail(LOGIN_NEED_REFRESH);
                    } else if (ACTION_ACCOUNT_LOGIN_CANCEL.equals(action)) {
                        resendOnFail(LOGIN_NEED_REFRESH);
                    } else if (ACTION_ENV_CHANGED.equals(action)) {
                        // On an environment change, the login held by the ThorManager adaptee is
                        // set to null.
                        ThorManager.getInstance().getAdapteeManager().setLogin(null);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ACCOUNT_LOGIN_SUCCESS);
        filter.addAction(ACTION_ACCOUNT_LOGIN_FAIL);
        filter.addAction(ACTION_ACCOUNT_LOGIN_CANCEL);
        filter.addAction(ACTION_ENV_CHANGED);
        LocalBroadcastManager.getInstance(Framework.appContext()).registerReceiver(mLoginReceiver, filter);
    }

    /**
     * Safe to call when never registered. Clearing the field allows a later registerBroadcast to
     * register again.
     */
    void unRegisterBroadcast() {
        if(mLoginReceiver != null){
            LocalBroadcastManager.getInstance(Framework.appContext()).unregisterReceiver(mLoginReceiver);
            mLoginReceiver = null;
        }
    }


    /**
     * API error code meaning the login token must be refreshed. It is also the key under which
     * such requests are parked.
     */
    private static final int LOGIN_NEED_REFRESH = 420011;

    /**
     * Joins map entries as key=value pairs separated by '#', so {a=1, b=2} gives "a=1#b=2" in the
     * map's iteration order. A null or empty map gives "".
     */
    private String getStringFromParams(Map<String, String> params){
        StringBuilder sb = new StringBuilder();
        if(params != null && params.size() > 0){
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()){
                if(!TextUtils.isEmpty(sb.toString())){
                    sb.append("#");
                }
                String key = iterator.next();
                if(key == null){
                    continue;
                }
                if (params.containsKey(key)) {
                    String value = params.get(key);
                    sb.append(key);
                    sb.append("=");
                    sb.append(value);
                }
            }
        }
        return sb.toString();
    }


    /**
     * Failure built from an API status inside an HTTP success. That is why getHttpErrorCode is
     * fixed at 200, isApiError is true and getSubCode is -1.
     */
    private static class ApiError implements IRequestError {
        private int mApiErrorCode;
        private String mApiErrorMsg;
        private Object mResult;
        private String mAllResultStr;

        public ApiError(int code, String msg) {
            mApiErrorCode = code;
            mApiErrorMsg = msg;
        }

        public ApiError(int code, String msg, String allResultStr) {
            mApiErrorCode = code;
            mApiErrorMsg = msg;
            mAllResultStr = allResultStr;
        }

        public ApiError(int code, String msg, Object realResult, String allResultStr) {
            mApiErrorCode = code;
            mApiErrorMsg = msg;
            mResult = realResult;
            mAllResultStr = allResultStr;
        }

        @Override
        public int getApiErrorCode() {
            return mApiErrorCode;
        }

        @Override
        public String getErrorMsg() {
            return mApiErrorMsg;
        }

        /**
         * Returns the full response text, the same value as getALLResult, not the status
         * description passed to the constructor.
         */
        @Override
        public String getDescription() {
            return mAllResultStr;
        }

        @Override
        public Object getResult() {
            return mResult;
        }

        @Override
        public String getALLResult() {
            return mAllResultStr;
        }

        @Override
        public int getHttpErrorCode() {
            return 200;
        }

        @Override
        public boolean isApiError() {
            return true;
        }

        @Override
        public int getSubCode() {
            return -1;
        }
    }



    //thor
    /***同步请求Thor*/
    public <T> T syncThorRequest(String scope, String name, String version, Class<T> responseType) throws SyncRequestException {
        // Without params, the request needs both a session and a login.
        return syncThorRequest(scope, name, version, null, null, true, true, responseType);
    }

    /***同步请求Thor*/
    public <T> T syncThorRequest(String scope, String name, String version, Object paramsObj, Class<T> responseType) throws SyncRequestException {
        return syncThorRequest(scope, name, version, paramsObj, null, true, true, responseType);
    }

    /***同步请求Thor*/
    public <T> T syncThorRequest(String scope, String name, String version, Object paramsObj, boolean needLogin, Class<T> responseType) throws SyncRequestException {
        return syncThorRequest(scope, name, version, paramsObj, null, true, needLogin, responseType);
    }

    /***同步请求Thor*/
    public <T> T syncThorRequest(String scope, String name, String version, Object paramsObj, Map<String, String> paramsMap, boolean needLogin, Class<T> responseType) throws SyncRequestException {
        return syncThorRequest(scope, name, version, paramsObj, paramsMap, true, needLogin, responseType);
    }

    /***同步请求Thor*/
    public <T> T syncThorRequest(String scope, String name, String version, Map<String, String> paramsMap, boolean needSession, Class<T> responseType) throws SyncRequestException {
        // Here the boolean controls needSession, while needLogin stays true.
        return syncThorRequest(scope, name, version, null, paramsMap, needSession, true, responseType);
    }

    /***同步请求Thor*/
    public <T> T syncThorRequest(String scope, String name, String version, Map<String, String> paramsMap, boolean needSession, boolean needLogin, Class<T> responseType) throws SyncRequestException {
        return syncThorRequest(scope, name, version, null, paramsMap, needSession, needLogin, responseType);
    }

    /***同步请求Thor*/
    public <T> T syncThorRequest(String scope, String name, String version, boolean needSession, boolean needLogin, Class<T> responseType) throws SyncRequestException {
        return syncThorRequest(scope, name, version, null, null, needSession, needLogin, responseType);
    }

    /**
     * Every overload ends here. It packs the arguments into ThorParams, including responseType for
     * decoding, and blocks on the scoped service's postSync. Failures surface as
     * SyncRequestException, with no description rewriting or mock handling.
     */
    private <T> T syncThorRequest(String scope, String name, String version, Object paramsObj, Map<String, String> paramsMap, boolean needSession, boolean needLogin, Class<T> responseType) throws SyncRequestException {
        ThorParams thorParam = new ThorParams();
        thorParam.scope = scope;
        thorParam.name = name;
        thorParam.version = version;
        thorParam.paramsObj = paramsObj;
        thorParam.paramsMap = paramsMap;
        thorParam.needLogin = needLogin;
        thorParam.needSession = needSession;
        thorParam.responseType = responseType;
        return ((IThorHttpService) Framework.service("thor_http_service")).postSync(thorParam, responseType);
    }

    /**
     * With no params, the request needs a session and a login and may be merged.
     */
    public <T> void asyncThorRequest(String scope, String name, String version, final Callback.CommonCallback<T> callback) {
        asyncThorRequest(scope, name, version, null, null, true, true, callback, true);
    }

    /**
     * Behaves exactly like the paramsObj overload below, since merging is already on by default.
     */
    public <T> void asyncThorMergeRequest(String scope, String name, String version, Object paramsObj, final Callback.CommonCallback<T> callback) {
        asyncThorRequest(scope, name, version, paramsObj, null, true, true, callback, true);
    }


    public <T> void asyncThorRequest(String scope, String name, String version, Object paramsObj, final Callback.CommonCallback<T> callback) {
        asyncThorRequest(scope, name, version, paramsObj, null, true, true, callback, true);
    }

    public <T> void asyncThorRequest(String scope, String name, String version, Object paramsObj, Map<String, String> paramsMap, final Callback.CommonCallback<T> callback) {
        asyncThorRequest(scope, name, version, paramsObj, paramsMap, true, true, callback, true);
    }

    public <T> void asyncThorRequest(String scope, String name, String version, Object paramsObj, boolean needLogin,
            final Callback.CommonCallback<T> callback) {
        asyncThorRequest(scope, name, version, paramsObj, null, true, needLogin, callback, true);
    }

    /**
     * Lets the caller turn request merging off. Session and login both stay required.
     */
    public <T> void asyncThorRequest(String scope, String name, String version, Object paramsObj, final Callback.CommonCallback<T> callback, boolean mergeRequest) {
        asyncThorRequest(scope, name, version, paramsObj, null, true, true, callback, mergeRequest);
    }

    public <T> void asyncThorRequest(String scope, String name, String version, Object paramsObj, boolean needLogin,
            final Callback.CommonCallback<T> callback, boolean mergeRequest) {
        asyncThorRequest(scope, name, version, paramsObj, null, true, needLogin, callback, mergeRequest);
    }

    /**
     * Only overload that lets the caller set needSession. Merging stays on.
     */
    public <T> void asyncThorRequest(String scope, String name, String version, Object paramsObj, boolean needSession,
            boolean needLogin, final Callback.CommonCallback<T> callback) {
        asyncThorRequest(scope, name, version, paramsObj, null, needSession, needLogin, callback, true);
    }

    /**
     * Downloads go straight to the scoped service. No error rewriting or mock handling applies.
     */
    public void asyncThorDownloadRequest(String url, String cachePath, Callback.DownloadCallback downloadCallback) {
        ((IThorHttpService) Framework.service("thor_http_service")).downloadRequest(url, cachePath, downloadCallback);
    }

    /**
     * Core async path for scoped calls. It builds ThorParams and wraps the callback for tracing,
     * mock recording, result typing and failure rewriting. Then it either fetches a canned
     * response from the mock server or posts to the scoped service.
     */
    private <T> void asyncThorRequest(final String scope, final String name, final String version, Object paramsObj, Map<String, String> paramsMap,
            boolean needSession, boolean needLogin, final Callback.CommonCallback<T> callback, boolean needMergeRequest) {
        final ThorParams thorParam = new ThorParams();
        thorParam.scope = scope;
        thorParam.name = name;
        thorParam.version = version;
        thorParam.paramsObj = paramsObj;
        thorParam.paramsMap = paramsMap;
        thorParam.needLogin = needLogin;
        thorParam.needSession = needSession;
        thorParam.mergeRequest = needMergeRequest;
        WDHttpUtils.trace("Adapter-Start",scope,name,version);
        // Identifies this api to MockManager, which decides both whether to serve mock data and
        // whether to record real responses.
        final ThorMockApi thorMockApi = new ThorMockApi(scope, name, version);
        // Built before choosing between mock and real, so both paths deliver results through the
        // same adapter.
        final Callback.CommonCallback<T> finalCallBack = new Callback.DefaultTypedCommonCallback<T>(callback) {
            @Override
            public void onSuccess(T result) {
                WDHttpUtils.trace("Adapter-onSuccess",scope,name,version);
                onRequestSuccess(result, callback);
                // After a real success has been delivered, the result is also copied to the mock
                // server while MockManager still asks for a fill.
                if(MockManager.needFill(thorMockApi)){
                    fillDataToMockServer(thorMockApi, result);
                }
            }

            @Override
            public void onFail(IRequestError error) {
                WDHttpUtils.trace("Adapter-onFail",scope,name,version);
                // false is passed to the failure handler, which does not use it on this path.
                dealWithFail(error, thorParam, callback, false);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            // When the wrapped callback is a FixDefaultTypedCommonCallback, its declared type
            // decides how the response is decoded. Otherwise the adapter's own resolution applies.
            @Override
            public Type getResultType() {
                if(this.mCallback instanceof FixDefaultTypedCommonCallback){
                    return ((Callback.TypedCommonCallback)mCallback).getResultType();
                }
                return super.getResultType();
            }
        };

        // Asks the mock server for stored content for this api. This request itself goes through
        // asyncThorRequest, with this api's name and any map params converted by parse2JSONObject.
        if(MockManager.needMock(thorMockApi)){
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("api", thorMockApi.getApi());
            if(paramsObj != null){
                paramMap.put("params", parse2JSONObject(paramsObj));
            }
            // The mock content is decoded by processResponseFromMock and passed to finalCallBack,
            // so the caller's callback is handled as if a real response had arrived, followed by a
            // toast naming the api.
            asyncThorRequest("vfeedback", "mockserver.content", "1.0", paramMap, new Callback.DefaultCommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    processResponseFromMock(result, finalCallBack);
                    WDToastUtils.show(Framework.appContext(), "显示Mock数据[scope:" + scope + "-name:" + name + "]", Toast.LENGTH_LONG);
                }

                @Override
                public void onFail(IRequestError error) {
                    logger.e("Obtain from mock server error, msg:" + error.getErrorMsg());
                    WDToastUtils.show(Framework.appContext(), "显示Mock数据[scope:" + scope + "-name:" + name + "], error:" + error.getErrorMsg(), Toast.LENGTH_LONG);
                    // A mock-server failure goes straight to the caller, skipping the description
                    // rewriting, and onFinished is called right after.
                    callback.onFail(error);
                    callback.onFinished();
                }
            });
        }
        else {
            // The request is posted only when the scoped service lookup returns a non-null
            // instance.
            IThorHttpService thorHttpService = (IThorHttpService) Framework.service("thor_http_service");
            if (thorHttpService != null) {
                thorHttpService.post(thorParam, finalCallBack);
            }
        }
    }

    /**
     * Failure handling for scoped calls. A NEED_REAL_CERTIFY code sends a local broadcast and does
     * not call the callback. Any other error is copied into a RequestError so its description can
     * be replaced with a user-facing message when the network is down, the code is negative or the
     * description is empty. Only replacements are logged.
     */
    private <T> void dealWithFail(IRequestError error, ThorParams thorParams, Callback.CommonCallback<T> callback, boolean doPostInUI) {
        if(callback == null){
            return;
        }
        if(error == null){
            callback.onFail(null);
            return;
        }
        //拦截需要实名认证返回code = 20
        int code = error.getApiErrorCode();
        if (code == ThorCode.NEED_REAL_CERTIFY) {
            //告知实名认证页面
            Intent intent = new Intent("com.fenvolin.jalbelor.action.needRealCertify");
            LocalBroadcastManager.getInstance(Framework.appContext()).sendBroadcast(intent);
        } else {
            // Errors that are already RequestError are changed in place. Others are copied field
            // by field so setDescription can be used.
            HttpServiceAdapterImpl.RequestError newError;
            if (error instanceof HttpServiceAdapterImpl.RequestError) {
                newError = (HttpServiceAdapterImpl.RequestError) error;
            } else {
                newError = new HttpServiceAdapterImpl.RequestError();
                newError.setAllResult(error.getALLResult());
                newError.setApiErrorCode(error.getApiErrorCode());
                newError.setSubCode(error.getSubCode());
                newError.setDescription(error.getDescription());
                newError.setErrorMsg(error.getErrorMsg());
                newError.setHttpErrorCode(error.getHttpErrorCode());
                newError.setResult(error.getResult());
            }

            // Falls back to the HTTP code when the API code is 0. Example: API code 0 with HTTP
            // 500 gives 500. API code -1 gives -1, which then takes the negative-code branch.
            int errorCode = newError.getApiErrorCode() == 0 ? newError.getHttpErrorCode() : newError.getApiErrorCode();
            // Captured before any rewrite, so the log below can show both the old and the new
            // description.
            String oldDescription = "" + newError.getDescription();

            // Lack of network is checked first, so it wins over the code and description checks.
            if (!WDHttpUtils.hasNetWork(Framework.appContext())) {
                newError.setDescription("网络异常，请稍后重试");
            } else if (errorCode < 0) {
                newError.setDescription("系统开小差，请稍后再试");
            } else if (TextUtils.isEmpty(oldDescription)) {
                newError.setDescription("系统开小差，请稍后再试");
            } else {
                callback.onFail(newError);
                return;
            }

            // Logs which request had its description replaced, as scope/name/version, along with
            // the code and both descriptions.
            Map<String, String> map = new HashMap<String, String>();
            String api = thorParams.scope + "/" + thorParams.name + "/" + thorParams.version;
            map.put("request_name", api);
            map.put("error_code", String.valueOf(errorCode));
            map.put("old_desc", oldDescription);
            map.put("replace_desc", newError.getDescription());
            logger.eu("network", "error_desc_replace", new Object[]{map});
            callback.onFail(newError);
        }
    }

    /**
     * Overload that serializes any object to JSON text with fastjson.
     */
    private String getStringFromParams(Object params) {
        return JSON.toJSONString(params);
    }

    private <T> boolean checkRequestErrorInProcess(IRequestError requestError, ThorParams thorParams, Callback.CommonCallback<T> callback, boolean doPostInUI){
        RequestWrapper requestWrapper = new RequestWrapper();
        requestWrapper.thorParams = thorParams;
        requestWrapper.requestError = requestError;
        requestWrapper.callback = callback;
        requestWrapper.inUI = doPostInUI;
        int errorCode = requestError.getApiErrorCode();
        synchronized (PARKED_REQUESTS) {
            if(PARKED_REQUESTS.get(errorCode) != null){
                PARKED_REQUESTS.get(errorCode).add(requestWrapper);
                return true;
            }
            List<RequestWrapper> requestWrapperList = new ArrayList<RequestWrapper>();
            requestWrapperList.add(requestWrapper);
            PARKED_REQUESTS.put(errorCode, requestWrapperList);
        }
        return false;
    }

    /**
     * Unwraps a mock-server reply. It reads the "content" string, splits it into status and result
     * with the ThorManager JSON converter, fails with the status code when it is non-zero, and
     * otherwise converts the result to the callback's declared type. onFinished is called exactly
     * once on every path.
     */
    private <T> void processResponseFromMock(String resultStr, Callback.CommonCallback<T> callback){
        try {
            JSONObject responseObject = JSONObject.parseObject(resultStr);
            String contentStr = responseObject.getString("content");

            JSONConverter jsonConverter = ThorManager.getInstance().getAdapteeManager().getJsonConverter();
            // Failing to split into a status and a result, or a missing status, raises
            // ThorException, which the catch below turns into a failure with code -1.
            Pair<?, ?> pair = jsonConverter.getString(contentStr, "status", "result");
            if(pair == null){
                throw new ThorException(ThorCode.PARSE_ERROR_PARSE_TUPLE);
            }
            Object statusObj = pair.first;
            Object resultObj = pair.second;
            if(statusObj == null){
                throw new ThorException(ThorCode.PARSE_ERROR_PARSE_TUPLE);
            }
            ThorStatus thorStatus = (ThorStatus) jsonConverter.parseToObject(ThorStatus.class, statusObj.toString());
            if(thorStatus == null){
                throw new ThorException(ThorCode.PARSE_ERROR_PARSE_STATUS);
            }
            // A non-zero status fails with that code and description, and the raw result text is
            // attached as data. onFinished is called here because of the early return.
            if(thorStatus.getCode() != 0){
                thorStatus.setData(resultObj != null ? resultObj.toString() : null);
                callback.onFail(new ApiError(thorStatus.getCode(), thorStatus.getDescription(), thorStatus.getData(), resultStr));
                callback.onFinished();
                return;
            }
            // Resolves the target type, either declared or read from the callback's generic
            // parameter, so the result matches the T the caller expects.
            Type type = getResultType(callback);
            Object result;
            if(type != null){
                // CharSequence targets, such as String, get the raw result text without parsing.
                if(type instanceof Class && CharSequence.class.isAssignableFrom((Class)type)){
                    result = resultObj != null ? resultObj.toString() : null;
                }
                else if(type instanceof Class && resultObj instanceof String){
                    result = resultObj != null ? resultObj.toString() : null;
                } else {
                    // Any other type, such as a data class or a parameterized type, is parsed from
                    // the result's JSON text by the converter.
                    result = jsonConverter.parseToObject(type, resultObj != null ? resultObj.toString() : null);
                }
            }
            else{
                // With no resolvable type, the caller receives the raw text.
                result = resultObj != null ? resultObj.toString() : null;
            }
            callback.onSuccess((T) result);
        } catch (Exception ex){
            // Any exception, including a ClassCastException while checking the status, becomes a
            // failure with code -1 and the exception message.
            callback.onFail(new ApiError(-1, ex.getMessage()));
        }
        // Reached after either success or the catch, so onFinished follows onSuccess or onFail
        // exactly once.
        callback.onFinished();
    }

    /**
     * Records a real success as mock data. It wraps the result in a status envelope with code 0
     * and empty message and description, and posts it to mockserver.fill under this api's rule id.
     * Errors are logged and never reach the original caller.
     */
    private <T> void fillDataToMockServer(final ThorMockApi api, T result){
        try {
            JSONObject statusJsonObject = new JSONObject();
            statusJsonObject.put("code", 0);
            statusJsonObject.put("subCode", 0);
            statusJsonObject.put("message", "");
            statusJsonObject.put("description", "");

            JSONObject resultJsonObject = new JSONObject();
            resultJsonObject.put("status", statusJsonObject);
            resultJsonObject.put("result", result);

            Map<String, Object> paramMap = new HashMap<>();
            // The rule id ties the stored content to the mock rule MockManager associates with
            // this api.
            paramMap.put("ruleId", MockManager.getRuleId(api));
            paramMap.put("content", resultJsonObject.toJSONString());
            asyncThorRequest("vfeedback", "mockserver.fill", "1.0", paramMap, new Callback.DefaultCommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // Filling stops after the first successful upload, so later real responses for
                    // this api are not sent again.
                    MockManager.setNeedFill(api, false);
                    WDToastUtils.show(Framework.appContext(), "已回填Mock数据[scope:" + api.scope + "-name:" + api.name + "]", Toast.LENGTH_LONG);
                }

                @Override
                public void onFail(IRequestError error) {
                    logger.e("Fill mock server error, msg:" + error.getErrorMsg());
                }
            });
        }
        catch (Exception ex){
            logger.e("Fill data to mock server error", ex);
        }
    }

    /**
     * Only Map params are carried over, by round-tripping through JSON text. Any other object
     * gives an empty JSONObject, so the mock server sees no params for it.
     */
    private JSONObject parse2JSONObject(Object json){
        if(json instanceof Map){
            String jsonStr = JSON.toJSONString(json);
            return JSONObject.parseObject(jsonStr);
        }
        return new JSONObject();
    }

    /**
     * Declared types win. Otherwise TypeUtils.getGenericType is asked for the first type argument
     * of CommonCallback on the callback's class, which can be null when no concrete type is found.
     */
    private <T> Type getResultType(Callback.CommonCallback<T> callback) {
        Type resultClass;
        if(callback instanceof Callback.TypedCommonCallback){
            resultClass = ((Callback.TypedCommonCallback)callback).getResultType();
        }
        else{
            resultClass = TypeUtils.getGenericType(callback.getClass(), Callback.CommonCallback.class, 0);
        }
        return resultClass;
    }

}
