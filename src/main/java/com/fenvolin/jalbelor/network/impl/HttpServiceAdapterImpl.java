/*
 * Carries every HTTP exchange of the app over HttpURLConnection. Public post methods pick a result
 * Type, wrap the work in a Request lambda and hand it to async or sync. async runs on an executor
 * thread and delivers on that thread or the main looper; sync runs on the calling thread and turns
 * errors into SyncRequestException. Plain requests go through execute and parse. Thor requests go
 * through thor, which wraps params with the Thor context and unpacks status and result in
 * thorResult. All paths share open, check and read, so URL rewriting, headers, timeouts and status
 * handling are the same everywhere.
 */
package com.fenvolin.jalbelor.network.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.android.kdnetworkadapter.HttpServiceAdapter;
import com.fenvolin.android.kdnetworkadapter.TypeUtils;
import com.fenvolin.android.kdnetworkadapter.exception.SyncRequestException;
import com.fenvolin.jalbelor.network.Callback;
import com.fenvolin.jalbelor.network.CancelableEntity;
import com.fenvolin.jalbelor.network.RequestParams;
import com.fenvolin.jalbelor.network.api.IHttpService;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.fenvolin.jalbelor.network.api.IThorHttpService;
import com.fenvolin.jalbelor.network.thor.ThorParams;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.net.EncryptConfig;
import com.geili.fenvolin.util.SafeUtil;
import com.jalnelix.android.lib.adaptee.JSONConverter;
import com.jalnelix.android.lib.adaptee.Monitor;
import com.jalnelix.android.lib.protocol.thor.ThorAccountErrorHandler;
import com.jalnelix.android.lib.protocol.thor.ThorCode;
import com.jalnelix.android.lib.protocol.thor.ThorDiagnosticsContext;
import com.jalnelix.android.lib.protocol.thor.ThorDiagnosticsHandler;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one HTTP transport (HttpURLConnection on a background executor), for plain API
 * requests, Thor requests and downloads. Every request goes to the URL that EncryptConfig's
 * rewriter gives and carries the headers of EncryptConfig's header creator.
 */
public class HttpServiceAdapterImpl implements HttpServiceAdapter, IHttpService, IThorHttpService {
    private static final Logger logger = LoggerFactory.getLogger("http");
    /**
     * In milliseconds, used for both the connect timeout and the read timeout, so a stalled stage
     * fails after 15 seconds.
     */
    private static final int TIMEOUT = 15 * 1000;
    private static final String JSON_TYPE = "application/json;charset=utf-8";
    /**
     * A cached pool starts a thread per concurrent request and reuses idle ones. Daemon threads
     * let pending requests not hold the JVM open.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "wd-http");
        thread.setDaemon(true);
        return thread;
    });

    private final Context mContext;
    /**
     * Bound to the main looper whatever thread constructs the adapter; it carries UI deliveries
     * and account handling.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public HttpServiceAdapterImpl(Context context) {
        mContext = context;
    }

    @Override
    public <T> CancelableEntity post(RequestParams params, Callback.CommonCallback<T> callback) {
        // Background delivery: the callback runs on the executor thread that did the request.
        return post(params, callback, false);
    }

    @Override
    public <T> CancelableEntity postUI(RequestParams params, Callback.CommonCallback<T> callback) {
        return post(params, callback, true);
    }

    private <T> CancelableEntity post(final RequestParams params, final Callback.CommonCallback<T> callback, final boolean inUI) {
        // The type decides parsing: a String-typed callback gets the raw body, and other types are
        // parsed by fastjson.
        final Type type = getResultType(callback);
        async(() -> parse(execute(params), type), callback, inUI);
        return new CancelableEntity();
    }

    @Override
    public <T> T postSync(RequestParams params, Class<T> responseType) throws SyncRequestException {
        // Blocks the calling thread for the whole exchange. The parsed reply is cast to
        // responseType, and a RequestError becomes a SyncRequestException.
        return sync(() -> parse(execute(params), responseType), responseType);
    }

    @Override
    public <T> void post(final ThorParams params, final Callback.CommonCallback<T> callback) {
        final Type type = getResultType(callback);
        // Thor replies always reach the callback on the main looper.
        async(() -> thor(params, type), callback, true);
    }

    @Override
    public <T> T postSync(ThorParams params, Class<T> responseType) throws SyncRequestException {
        // Same Thor path as the async post, including the diagnostics and monitor reports, but on
        // the calling thread.
        return sync(() -> thor(params, responseType), responseType);
    }

    /**
     * One request that gives its parsed reply or fails with a RequestError.
     */
    private interface Request {
        Object send() throws RequestError;
    }

    /**
     * Sends on the executor, then delivers the result or the error.
     */
    private <T> void async(final Request request, final Callback.CommonCallback<T> callback, final boolean inUI) {
        // execute and thor already turn IOException into RequestError, so this catch covers
        // network, HTTP-status and API failures alike.
        EXECUTOR.execute(() -> {
            Object result = null;
            RequestError error = null;
            try {
                result = request.send();
            } catch (RequestError e) {
                error = e;
            }
            // The error wins when set; otherwise onSuccess gets the result, which is null if
            // parsing produced null.
            deliver(inUI, callback, result, error);
        });
    }

    private static <T> T sync(Request request, Class<T> responseType) throws SyncRequestException {
        try {
            return responseType.cast(request.send());
        } catch (RequestError e) {
            // getCode prefers the API code, so a Thor status failure reports its status code and a
            // plain HTTP 404 reports 404.
            throw new SyncRequestException(e.getCode(), e.getErrorMsg());
        }
    }

    @Override
    public void downloadRequest(final String url, final String cachePath, final Callback.DownloadCallback callback) {
        EXECUTOR.execute(() -> {
            // Created before the request so the IOException path can delete a partial file.
            File file = new File(cachePath);
            try {
                // With no body, open issues a GET carrying only the default headers.
                HttpURLConnection conn = open(url, headers(), null, null);
                try {
                    check(conn);
                    // If creating the directories fails, opening the output stream throws and the
                    // IOException path reports it.
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    // Both streams close before disconnect, so the file is fully written when
                    // onSuccess runs.
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                // Removes any partly written file. An HTTP status failure is thrown by check
                // before the file is opened, so that path has nothing to delete.
                file.delete();
                callback.onFail(ioError(e));
                return;
            } catch (RequestError e) {
                callback.onFail(e);
                return;
            }
            // Success and failure both run on the executor thread, and there is no onFinished
            // here.
            callback.onSuccess(file);
        });
    }

    /**
     * Sends a plain API request: its params as a JSON object, encrypted with its kid when asked.
     */
    private String execute(RequestParams params) throws RequestError {
        // The params map becomes a flat JSON object, for example {"page":"1"} for the single param
        // page=1.
        byte[] body = JSON.toJSONString(params.getParams()).getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = headers();
        // The request's own headers override default headers with the same key, because they are
        // put second.
        headers.putAll(params.getHeaders());
        String contentType = JSON_TYPE;
        if (params.isShouldEncrypt()) {
            // The encrypted bytes replace the whole JSON body. A null result fails before any
            // connection opens, with HTTP code 0 and API code -1.
            body = SafeUtil.encryptData(mContext, body, params.getKid());
            if (body == null) {
                throw new RequestError(0, -1, "encrypt error");
            }
            contentType = "application/octet-stream";
            // Set after the request's headers were merged, so this value replaces any kid header
            // the caller put there.
            headers.put("kid", params.getKid());
        }
        try {
            HttpURLConnection conn = open(params.getUrl(), headers, contentType, body);
            try {
                check(conn);
                // The body is read only after a 2xx status; check throws for any other status.
                return read(conn);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    /**
     * Sends a Thor request to the gateway and splits the reply into status and result. A
     * non-zero status calls the account handler for its code and fails with the status. Every
     * request is reported to the diagnostics handler and the monitor.
     */
    private Object thor(ThorParams params, Type type) throws RequestError {
        ThorManager manager = ThorManager.getInstance();
        // For scope "shop", name "list" and version "1.0" the path is "shop/list/1.0". It is
        // appended to the gateway URL and used as the monitor's api value.
        String api = params.scope + "/" + params.name + "/" + params.version;
        String url = manager.getGatewayUrl() + "/" + api;
        // The context depends on needLogin. It goes into the body and is also copied and
        // serialized for diagnostics.
        Map<String, Object> context = manager.getThorContext().create(params.needLogin, null, null, null);
        // paramsObj takes priority, then paramsMap; with neither, an empty map is used, so the
        // body always carries a "param" object.
        Object param = params.paramsObj != null ? params.paramsObj
                : params.paramsMap != null ? params.paramsMap : new HashMap<String, String>();
        // Body shape: {"context": {...}, "param": {...}}.
        JSONObject body = new JSONObject();
        body.put("context", context);
        body.put("param", param);
        String bodyStr = body.toJSONString();
        Map<String, String> headers = headers();

        ThorDiagnosticsContext diagnostics = new ThorDiagnosticsContext();
        diagnostics.setUrl(url);
        diagnostics.setContext(context);
        diagnostics.setContextJSONString(JSON.toJSONString(context));
        diagnostics.setRequestJSONString(JSON.toJSONString(param));
        diagnostics.setRequestHeaders(headers);
        // Filled in stages: api now, http_code once the reply status arrives, code only on
        // failure, and time in finally.
        Map<String, Object> monitorParams = new HashMap<String, Object>();
        monitorParams.put("api", api);
        diagnostics.setMonitorParams(monitorParams);
        // The timer starts before open, so the tcp time includes URL rewriting, connecting and
        // writing the body.
        long start = System.currentTimeMillis();
        try {
            String text;
            try {
                HttpURLConnection conn = open(url, headers, JSON_TYPE, bodyStr.getBytes(StandardCharsets.UTF_8));
                try {
                    diagnostics.setTcpTime(System.currentTimeMillis() - start);
                    // getResponseCode waits for the reply status, so the status is recorded before
                    // check decides whether it is a failure.
                    monitorParams.put("http_code", conn.getResponseCode());
                    diagnostics.setResponseHeaders(responseHeaders(conn));
                    check(conn);
                    text = read(conn);
                    diagnostics.setResponseBody(text);
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                throw ioError(e);
            }
            // Parsing runs inside the outer try, so a status or parse failure is also recorded
            // under code and reported.
            return thorResult(text, type);
        } catch (RequestError e) {
            // Records getCode: the API code for status and parse failures, the HTTP code for a
            // non-2xx reply, and -1 for I/O failures.
            monitorParams.put("code", e.getCode());
            throw e;
        } finally {
            // Runs on success and failure, so every Thor request reports its total time to each
            // hook that is set.
            diagnostics.setTotalTime(System.currentTimeMillis() - start);
            monitorParams.put("time", diagnostics.getTotalTime());
            // Both hooks are looked up per request and are skipped when null.
            ThorDiagnosticsHandler handler = manager.getConfiguration().getDiagnosticsHandler();
            if (handler != null) {
                handler.onDiagnostics(mContext, diagnostics);
            }
            Monitor monitor = manager.getAdapteeManager().getMonitor();
            if (monitor != null) {
                monitor.onMonitor("thor_request", monitorParams);
            }
        }
    }

    private Object thorResult(String text, Type type) throws RequestError {
        JSONConverter converter = ThorManager.getInstance().getAdapteeManager().getJsonConverter();
        // Pulls the raw text of the status and result fields. A missing status is a parse failure
        // with HTTP code 200, because the transport succeeded.
        Pair<?, ?> pair = converter.getString(text, "status", "result");
        if (pair == null || pair.first == null) {
            throw new RequestError(200, ThorCode.PARSE_ERROR_PARSE_TUPLE, "parse error");
        }
        ThorStatus status = (ThorStatus) converter.parseToObject(ThorStatus.class, pair.first.toString());
        if (status == null) {
            throw new RequestError(200, ThorCode.PARSE_ERROR_PARSE_STATUS, "parse error");
        }
        String resultText = pair.second != null ? pair.second.toString() : null;
        // Any non-zero status code is a failure even though HTTP returned 200.
        if (status.getCode() != 0) {
            // The result text rides along on the status, so the account handler and the error's
            // result both see it.
            status.setData(resultText);
            onAccountError(status);
            RequestError error = new RequestError();
            error.setHttpErrorCode(200);
            error.setApiErrorCode(status.getCode());
            error.setSubCode(status.getSubCode());
            // The message falls back to the description when empty, so errorMsg has text if the
            // server sent either.
            error.setErrorMsg(TextUtils.isEmpty(status.getMessage()) ? status.getDescription() : status.getMessage());
            error.setDescription(status.getDescription());
            error.setResult(status.getData());
            error.setAllResult(text);
            throw error;
        }
        // Returns the raw result text when there is no type, when the type is a CharSequence
        // class, or when the type is any Class and the converter returned the result as a String.
        // Parameterized types and other results go through the converter.
        if (type == null || (type instanceof Class
                && (CharSequence.class.isAssignableFrom((Class<?>) type) || pair.second instanceof String))) {
            return resultText;
        }
        return converter.parseToObject(type, resultText);
    }

    /**
     * Hands an account code to the configured handler on the main looper (it may show a
     * dialog).
     */
    private void onAccountError(final ThorStatus status) {
        // Read per status; without a handler the status reaches the caller only as an error.
        final ThorAccountErrorHandler handler = ThorManager.getInstance().getConfiguration().getAccountHandler();
        if (handler == null) {
            return;
        }
        // Codes other than the four checked below get no handler call.
        final int code = status.getCode();
        // Queued on the main looper without waiting. For the async Thor post it is queued before
        // the delivery, so the handler runs before onFail.
        mMainHandler.post(() -> {
            if (code == ThorCode.NEED_LOGIN) {
                handler.onNeedLogin(mContext, status);
            } else if (code == ThorCode.NEED_REFRESH_TOKEN) {
                handler.onNeedRefreshToken(mContext, status);
            } else if (code == ThorCode.NEED_ACCESS_RIGHT) {
                handler.onNeedAccessRight(mContext, status);
            } else if (code == ThorCode.NEED_REAL_CERTIFY) {
                handler.onNeedRealCertify(mContext, status);
            }
        });
    }

    /**
     * Calls the callback with the result or the error, then onFinished; on the main looper when
     * inUI.
     */
    @SuppressWarnings("unchecked")
    private <T> void deliver(boolean inUI, final Callback.CommonCallback<T> callback, final Object result,
            final IRequestError error) {
        // onFinished follows onSuccess or onFail on the same thread, so cleanup shared by both
        // outcomes belongs there.
        Runnable runnable = () -> {
            if (error != null) {
                callback.onFail(error);
            } else {
                callback.onSuccess((T) result);
            }
            callback.onFinished();
        };
        if (inUI) {
            mMainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private static Type getResultType(Callback.CommonCallback<?> callback) {
        // Typed callbacks, including the fixed-type wrapper, name their own type. Others are
        // inspected for the type argument their class gives CommonCallback.
        if (callback instanceof Callback.TypedCommonCallback) {
            return ((Callback.TypedCommonCallback<?>) callback).getResultType();
        }
        // A callback passed directly needs a class that states the argument, such as new
        // CommonCallback<Shop>() {...}. A null callback throws here on the caller's thread.
        return TypeUtils.getGenericType(callback.getClass(), Callback.CommonCallback.class, 0);
    }

    /**
     * The reply text parsed into the type: a String type (or none) gets the text, an org.json
     * object is made by org.json, any other type by fastjson.
     */
    private static Object parse(String text, Type type) throws RequestError {
        try {
            // Same text shortcut as thorResult: no type, or a CharSequence class, gets the body
            // unchanged.
            if (type == null || (type instanceof Class && CharSequence.class.isAssignableFrom((Class<?>) type))) {
                return text;
            }
            // Identity check, so only org.json.JSONObject itself takes this branch; fastjson's
            // JSONObject and every other type go to fastjson.
            if (type == org.json.JSONObject.class) {
                return new org.json.JSONObject(text);
            }
            return JSON.parseObject(text, type);
        } catch (Exception e) {
            logger.e("parse reply error", e);
            // Malformed JSON or any other parse exception becomes HTTP 200 with API code -1, so
            // isApiError reports true.
            throw new RequestError(200, -1, "parse error");
        }
    }

    private static Map<String, String> headers() {
        // A fresh map per request, so execute and thor can add entries without changing the
        // creator's map.
        Map<String, String> headers = new HashMap<String, String>();
        EncryptConfig.ICustomerHeaderCreator creator = EncryptConfig.getCustomerHeaderCreator();
        // Without a creator, or when it returns null, requests carry no default headers.
        Map<String, String> custom = creator == null ? null : creator.createCustomerHeader();
        if (custom != null) {
            headers.putAll(custom);
        }
        return headers;
    }

    /**
     * Opens the rewritten URL; POSTs the body when there is one, else GETs.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers, String contentType, byte[] body)
            throws IOException {
        EncryptConfig.UrlRewriter rewriter = EncryptConfig.getUrlRewriter();
        if (rewriter != null) {
            // Every URL passes through the rewriter when one is set, including download URLs.
            url = rewriter.rewrite(url);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Entries with a null key or value are skipped rather than sent.
            if (header.getKey() != null && header.getValue() != null) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (body != null) {
            // Method and doOutput must be set before getOutputStream connects. Without a body
            // nothing is written and the connection stays a GET.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return conn;
    }

    /**
     * An HTTP status outside 2xx fails with that status, its reason and the reply text.
     */
    private static void check(HttpURLConnection conn) throws IOException, RequestError {
        int code = conn.getResponseCode();
        // Integer division groups statuses by hundreds: 204 gives 2 and passes, 304 gives 3 and
        // fails.
        if (code / 100 == 2) {
            return;
        }
        // API code 0 marks it as not an API error; the reason phrase fills both message and
        // description.
        RequestError error = new RequestError(code, 0, conn.getResponseMessage());
        InputStream in = conn.getErrorStream();
        // When the server sent an error body it becomes the whole-result text; the error stream
        // may be null.
        if (in != null) {
            error.setAllResult(text(in));
        }
        throw error;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        return text(conn.getInputStream());
    }

    private static String text(InputStream stream) throws IOException {
        // Closes the stream it was given, including the error stream passed by check.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Bodies are always decoded as UTF-8, whatever charset the reply declares.
            return out.toString("UTF-8");
        }
    }

    private static Map<String, String> responseHeaders(HttpURLConnection conn) {
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection returns the status line under a null key, so it is skipped;
            // repeated headers are joined with commas.
            if (header.getKey() != null) {
                headers.put(header.getKey(), TextUtils.join(",", header.getValue()));
            }
        }
        return headers;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static RequestError ioError(IOException e) {
        logger.e("request error", e);
        // HTTP code -1 with API code 0, so getCode gives -1 and isApiError is false. The message
        // is the exception's toString, class name plus message.
        return new RequestError(-1, 0, e.toString());
    }

    /**
     * An HTTP or I/O failure, or a Thor reply with a non-zero status. A failure before any reply
     * has HTTP code -1.
     */
    public static class RequestError extends Exception implements IRequestError {
        /**
         * The reply's HTTP status, or 200 for API and parse failures after a 2xx reply. It is -1
         * when no reply came and 0 when encryption failed before sending.
         */
        private int mHttpErrorCode;
        /**
         * Non-zero for Thor status failures, and -1 for plain-reply parse and encryption failures.
         * Zero for HTTP-status and I/O failures.
         */
        private int mApiErrorCode;
        private int mSubCode;
        private String mErrorMsg;
        private String mDescription;
        /**
         * The result text of a failed Thor status, otherwise null.
         */
        private Object mResult;
        /**
         * The whole reply text: the full Thor reply, or the error body of a non-2xx reply.
         */
        private String mAllResult;

        public RequestError() {
        }

        RequestError(int httpErrorCode, int apiErrorCode, String msg) {
            mHttpErrorCode = httpErrorCode;
            mApiErrorCode = apiErrorCode;
            mErrorMsg = msg;
            mDescription = msg;
        }

        /**
         * The API code, or the HTTP code when there is none.
         */
        int getCode() {
            // For example, HTTP 500 with API code 0 gives 500, and HTTP 200 with a status code of
            // 7 gives 7.
            return mApiErrorCode != 0 ? mApiErrorCode : mHttpErrorCode;
        }

        @Override
        public int getApiErrorCode() {
            return mApiErrorCode;
        }

        public void setApiErrorCode(int apiErrorCode) {
            mApiErrorCode = apiErrorCode;
        }

        @Override
        public String getErrorMsg() {
            return mErrorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            mErrorMsg = errorMsg;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        @Override
        public Object getResult() {
            return mResult;
        }

        public void setResult(Object result) {
            mResult = result;
        }

        @Override
        public String getALLResult() {
            return mAllResult;
        }

        public void setAllResult(String allResult) {
            mAllResult = allResult;
        }

        @Override
        public int getHttpErrorCode() {
            return mHttpErrorCode;
        }

        public void setHttpErrorCode(int httpErrorCode) {
            mHttpErrorCode = httpErrorCode;
        }

        @Override
        public boolean isApiError() {
            // Parse failures of plain replies set API code -1, so they count as API errors here
            // even though HTTP succeeded.
            return mApiErrorCode != 0;
        }

        @Override
        public int getSubCode() {
            return mSubCode;
        }

        public void setSubCode(int subCode) {
            mSubCode = subCode;
        }
    }
}
