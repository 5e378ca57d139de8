/*
 * Abstract HTTP client base: subclasses supply the transport in execute and the
 * RequestBodyProvider, while this class builds request bodies and multipart parts, runs work on
 * ExecutorManager queues, and tracks cancellation by key. Each async method wraps a blocking
 * execute call in a CancellableTask. Its callable reports to the callback, and its cancel goes
 * through cancel(tag) on the shared CancellableManager when the request has a tag. The easy
 * methods build a GET or multipart POST Request themselves, giving it either a caller-chosen tag
 * or a random UUID.
 */
package com.jalnelix.android.lib.client.core;

import android.util.Pair;

import com.jalnelix.android.lib.client.core.async.Callback;
import com.jalnelix.android.lib.client.core.async.DownloadCallback;
import com.jalnelix.android.lib.client.core.cancellable.Cancellable;
import com.jalnelix.android.lib.client.core.cancellable.CancellableManager;
import com.jalnelix.android.lib.client.core.cancellable.CancellableTask;
import com.jalnelix.android.lib.client.core.progress.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public abstract class HttpClient {
    public static final String CONTENT_TYPE = "content-type";
    public static final String CONTENT_LENGTH = "content-length";
    public static final String X_SENT_MILLIS = "x-sent-millis";
    public static final String X_RECEIVED_MILLIS = "x-received-millis";
    public static final String X_CLIENT_IDENTITY = "x-client-identity";
    public static final String X_TLS_VERSION = "x-tls-version";
    public static final String X_PROXY_SERVER = "x-proxy-server";
    public static final String X_SOCKET_ROUTE = "x-socket-route";
    public static final String X_HTTP_VERSION = "x-http-version";
    public static final String X_TLS_CIPHER_SUITE = "x-tls-cipher-suite";
    /**
     * Ten seconds in milliseconds: 10 * 1000 = 10000.
     */
    public static final int TIMEOUT = 10 * 1000; //10 s

    protected InterceptorManager interceptorManager;
    protected CancellableManager<String> cancellableManager;
    /**
     * Field initializers run before the constructor body, so the subclass's requestBodyProvider()
     * is called before its own fields are set. An override must build its provider without relying
     * on them, and a null result is rejected in the constructor.
     */
    protected RequestBodyProvider requestBodyProvider = requestBodyProvider();
    protected ExecutorManager executorManager;

    public HttpClient() {
        this(new InterceptorManager());
    }

    /**
     * Only this constructor does the setup. The no-argument form passes a fresh
     * InterceptorManager, and both get new cancellable and executor managers.
     */
    public HttpClient(InterceptorManager interceptorManager) {
        if (requestBodyProvider == null) {
            throw new IllegalArgumentException("requestBodyProvider == null");
        }
        this.cancellableManager = new CancellableManager<>();
        this.interceptorManager = interceptorManager;
        this.executorManager = new ExecutorManager();
    }

    public abstract Response execute(Request request) throws Exception;

    /**
     * Runs in order: the cancellable manager is released and its entries cancelled, then the
     * executor manager is shut down.
     */
    public void destroy() {
        this.cancellableManager.release();
        this.cancellableManager.cancelAll();
        this.executorManager.shutdown();
    }

    public InterceptorManager getInterceptorManager() {
        return this.interceptorManager;
    }

    public void setInterceptorManager(InterceptorManager manager) {
        this.interceptorManager = manager;
    }

    protected void setCancellableDelegateForRequest(Request request, Cancellable delegate) {
        if (request == null) {
            return;
        }
        request.setCancellableDelegate(delegate);
    }

    /**
     * Registers a delegate under a key so that cancel with the same key can reach it, including
     * the async tasks' cancel overrides, which pass the request tag.
     */
    protected void save(String key, Cancellable delegate) {
        if (this.cancellableManager != null) {
            this.cancellableManager.put(key, delegate);
        }
    }

    public void cancel(String key) {
        if (this.cancellableManager != null) {
            this.cancellableManager.cancel(key);
        }
    }

    public void cancelAll() {
        if (this.cancellableManager != null) {
            this.cancellableManager.cancelAll();
        }
    }

    /**
     * Reports cancellation as an InterruptedIOException, so transport code that already handles
     * IOException unwinds on cancel without a separate path.
     */
    protected void checkCancel(Request request) throws IOException {
        if (request.isCanceled()) {
            throw new InterruptedIOException("canceled");
        }
    }

    /**
     * Called once per instance from the field initializer above, before any constructor body runs.
     */
    protected abstract RequestBodyProvider requestBodyProvider();

    public RequestBody createRequestBody(String mimeType, RandomAccessFile file) {
        return requestBodyProvider.create(mimeType, file);
    }

    public RequestBody createRequestBody(String mimeType, File file) {
        return requestBodyProvider.create(mimeType, file);
    }

    public RequestBody createRequestBody(String mimeType, ByteBuffer content) {
        return requestBodyProvider.create(mimeType, content);
    }

    public RequestBody createRequestBody(String mimeType, byte[] content, int start, int length) {
        return requestBodyProvider.create(mimeType, content, start, length);
    }

    public RequestBody createRequestBody(String mimeType, byte[] content) {
        return requestBodyProvider.create(mimeType, content);
    }

    public RequestBody createRequestBody(Form form) {
        return requestBodyProvider.create(form);
    }

    public RequestBody createRequestBody(Multipart multipart) {
        return requestBodyProvider.create(multipart);
    }

    /**
     * Content-Type and Content-Length are refused in exactly two spellings, the capitalized and
     * the lower-case forms; a spelling such as CONTENT-TYPE passes. A null header map is allowed
     * and goes straight to Part.
     */
    public Part createPart(Map<String, String> headers, RequestBody body) {
        if (body == null) {
            throw new NullPointerException("body == null");
        }
        if (headers != null && (headers.get("Content-Type") != null ||
                headers.get(CONTENT_TYPE) != null)) {
            throw new IllegalArgumentException("Unexpected header: Content-Type");
        }
        if (headers != null && (headers.get("Content-Length") != null ||
                headers.get(CONTENT_LENGTH) != null)) {
            throw new IllegalArgumentException("Unexpected header: Content-Length");
        }

        return new Part(headers, body);
    }

    public Part createPart(RequestBody body) {
        return createPart(null, body);
    }

    public Part createPart(String name, String filename, RequestBody value) {
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        // Example: name a"b with filename x.txt builds form-data; name="a%22b"; filename="x.txt".
        StringBuilder disposition = new StringBuilder("form-data; name=");
        appendQuotedString(disposition, name);

        if (filename != null) {
            // filename is optional; when it is null, the disposition carries only the name.
            disposition.append("; filename=");
            appendQuotedString(disposition, filename);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Disposition", disposition.toString());
        return createPart(headers, value);
    }

    public Part createPart(String name, String value) {
        // Text becomes bytes in the platform default charset, and the body has no MIME type.
        return createPart(name, null, createRequestBody(null, value != null ? value.getBytes() : null));
    }

    /**
     * Wraps key in double quotes and percent-encodes only LF, CR and the double quote, as %0A, %0D
     * and %22. Every other character is copied as is, so a key of ab followed by a newline becomes
     * "ab%0A".
     */
    static StringBuilder appendQuotedString(StringBuilder target, String key) {
        target.append('\"');
        for (int i = 0, len = key.length(); i < len; i++) {
            char ch = key.charAt(i);
            switch (ch) {
                case '\n':
                    target.append("%0A");
                    break;
                case '\r':
                    target.append("%0D");
                    break;
                case '\"':
                    target.append("%22");
                    break;
                default:
                    target.append(ch);
                    break;
            }
        }
        target.append('\"');
        return target;
    }

    /**
     * The four runners pass work to the ExecutorManager method of the same kind, and the async
     * methods below pick the one matching their purpose.
     */
    public void execute(Runnable runnable) {
        this.executorManager.execute(runnable);
    }

    public void download(Runnable runnable) {
        this.executorManager.download(runnable);
    }

    public void upload(Runnable runnable) {
        this.executorManager.upload(runnable);
    }

    public void image(Runnable runnable) {
        this.executorManager.image(runnable);
    }

    public Cancellable executeAsync(final Request request, final Callback callback) {
        // The callable sends the response to onSuccess, or any Throwable to onFail, and returns
        // null on failure. An exception thrown by onSuccess itself is also caught and passed to
        // onFail.
        CancellableTask task = new CancellableTask<Response>(new Callable<Response>() {
            @Override
            public Response call() {
                try {
                    Response response = execute(request);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                    return response;
                } catch (Throwable throwable) {
                    if (callback != null) {
                        callback.onFail(throwable);
                    }
                }
                return null;
            }
        }) {
            @Override
            public boolean cancel() {
                // With a tag, cancellation goes through the shared CancellableManager and returns
                // true without calling super.cancel. Only an untagged request falls back to
                // cancelling the task itself.
                if (request.getTag() != null) {
                    HttpClient.this.cancel(request.getTag());
                    return true;
                }
                return super.cancel();
            }
        };
        execute(task);
        return task;
    }

    public Response easyExecute(String url) throws Throwable {
        Request request = new Request(url);
        request.setMethod("GET");
        // A fresh UUID tag per call. It is not handed back, so callers cannot cancel this
        // synchronous request by tag.
        request.setTag(UUID.randomUUID().toString());
        return execute(request);
    }

    public Cancellable easyExecuteAsync(String url, final Callback callback) {
        final Request request = new Request(url);
        request.setMethod("GET");
        // The random tag means the returned task's cancel always takes the tagged path.
        request.setTag(UUID.randomUUID().toString());

        CancellableTask task = new CancellableTask<Response>(new Callable<Response>() {
            @Override
            public Response call() {
                try {
                    Response response = execute(request);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                    return response;
                } catch (Throwable throwable) {
                    if (callback != null) {
                        callback.onFail(throwable);
                    }
                }
                return null;
            }
        }) {
            @Override
            public boolean cancel() {
                if (request.getTag() != null) {
                    HttpClient.this.cancel(request.getTag());
                    return true;
                }
                return super.cancel();
            }
        };
        execute(task);
        return task;
    }

    public Response downloadFile(Request request) throws Throwable {
        return execute(request);
    }

    public Cancellable downloadFileAsync(final Request request, final Callback callback) {

        CancellableTask task = new CancellableTask<Response> (new Callable<Response>() {
            @Override
            public Response call() {
                try {
                    Response response = execute(request);
                    // Any status of 300 or above, redirects included, is thrown here and so
                    // reaches onFail like a transport error.
                    if (response.getStatusCode() >= 300) {
                        throw new RuntimeException("http code error: " + response.getStatusCode());
                    }
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                    return response;
                } catch (Throwable throwable) {
                    if (callback != null) {
                        callback.onFail(throwable);
                    }
                }
                return null;
            }
        }) {
            @Override
            public boolean cancel() {
                if (request.getTag() != null) {
                    HttpClient.this.cancel(request.getTag());
                    return true;
                }
                return super.cancel();
            }
        };

        // Queued on the download runner rather than the general one.
        download(task);
        return task;
    }

    /**
     * tag lets callers cancel by a key they choose. The status check turns codes of 300 or above
     * into a RuntimeException before the body is read.
     */
    public boolean easyDownloadFile(String tag, String url, File file) throws Throwable {
        Request request = new Request(url);
        request.setMethod("GET");
        request.setTag(tag);
        Response response = execute(request);
        if (response.getStatusCode() >= 300) {
            throw new RuntimeException("http code error: " + response.getStatusCode());
        }
        // Success is whatever toFile reports.
        return response.getBody().toFile(file);
    }

    public boolean easyDownloadFile(String url, File file) throws Throwable {
        // The URL doubles as the tag, so cancel(url) reaches this download.
        return easyDownloadFile(url, url, file);
    }

    public Cancellable easyDownloadFileAsync(String tag, String url, final File file,
                                             final DownloadCallback callback) {
        final Request request = new Request(url);
        request.setMethod("GET");
        request.setTag(tag);
        // Succeeds only when the status is below 300 and the file write reports true. Then
        // onSuccess gets both response and file, and the task result is the pair.
        CancellableTask task = new CancellableTask<Pair<Response, File>>(new Callable<Pair<Response, File>>() {
            @Override
            public Pair<Response, File> call() {
                try {
                    Response response = execute(request);
                    if (response.getStatusCode() >= 300) {
                        throw new RuntimeException("http code error: " + response.getStatusCode());
                    }

                    ResponseBody responseBody = response.getBody();
                    // Writes the body to file while throttled progress events reach the callback.
                    // A false result becomes a failure below.
                    boolean result = getDownloadProgress(responseBody, file, callback);

                    if (!result) {
                        throw new RuntimeException("download file fail");
                    }
                    if (callback != null) {
                        callback.onSuccess(response, file);
                    }
                    return Pair.create(response, file);
                } catch (Throwable throwable) {
                    if (callback != null) {
                        callback.onFail(throwable);
                    }
                }
                return null;
            }
        }) {
            @Override
            public boolean cancel() {
                if (request.getTag() != null) {
                    HttpClient.this.cancel(request.getTag());
                    return true;
                }
                return super.cancel();
            }
        };
        download(task);
        return task;
    }

    public Cancellable easyDownloadFileAsync(String tag, File file,
                                             DownloadCallback callback) {
        // Uses the tag as the URL too, so callers pass the URL in tag.
        return easyDownloadFileAsync(tag, tag, file, callback);
    }

    /**
     * Attaches a listener that reports at most about once per 100 ms, plus on completion, and then
     * streams the body to file.
     */
    private boolean getDownloadProgress(ResponseBody responseBody, File file,
                                        final DownloadCallback callback) throws IOException {
        responseBody.withProgress(new ProgressListener() {
            long lastTime = 0;
            long lastBytes = 0;

            @Override
            public void onProgressChanged(long bytesWritten, long totalBytes, float progress) {
                float MIN_PROGRESS = -1.0f;
                // All three values at -1 form a sentinel event, which is dropped.
                if ((bytesWritten == -1) && (totalBytes == -1) && (progress == MIN_PROGRESS)) {
                    return;
                }
                long enventCount = 100L;
                long convertSecond = 1000L;
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastTime >= enventCount) || (bytesWritten == totalBytes) ||
                        (progress >= 1.f)) {
                    // Speed is bytes per whole elapsed second, with zero seconds counted as one.
                    // For example, 250 ms and 50,000 new bytes give 50,000, while 2,500 ms and
                    // 300,000 bytes give 300,000 / 2 = 150,000. Because lastTime starts at 0, the
                    // first event always reports, with a near-zero speed.
                    long delta_time = (currentTime - lastTime) / convertSecond;
                    if (delta_time == 0) {
                        delta_time += 1;
                    }
                    long speed = (bytesWritten - lastBytes) / delta_time;
                    if (callback != null) {
                        callback.onDownloadProgress(bytesWritten, totalBytes, progress, speed);
                    }
                    // Reads the clock again rather than reusing currentTime, so time spent in the
                    // callback is not counted in the next interval.
                    lastTime = System.currentTimeMillis();
                    lastBytes = bytesWritten;
                }
            }
        });
        return responseBody.toFile(file);
    }

    public Response loadImage(Request request) throws Throwable {
        return execute(request);
    }

    public Cancellable loadImageAsync(final Request request, final Callback callback) {
        CancellableTask task = new CancellableTask<Response>(new Callable<Response>() {
            @Override
            public Response call() {
                Response response = null;
                try {
                    // Unlike most async methods here, the response is kept when onSuccess throws,
                    // so the task still returns it after onFail runs.
                    response = execute(request);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    if (callback != null) {
                        callback.onFail(throwable);
                    }
                }
                return response;
            }
        }) {
            @Override
            public boolean cancel() {
                if (request.getTag() != null) {
                    HttpClient.this.cancel(request.getTag());
                    return true;
                }
                return super.cancel();
            }
        };

        image(task);
        return task;
    }

    public Response easyLoadImage(String imageUrl) throws Throwable {
        Request request = new Request(imageUrl);
        request.setMethod("GET");
        request.setTag(UUID.randomUUID().toString());
        return execute(request);
    }

    public Cancellable easyLoadImageAsync(String imageUrl, final Callback callback) {

        final Request request = new Request(imageUrl);
        request.setMethod("GET");
        request.setTag(UUID.randomUUID().toString());

        CancellableTask task = new CancellableTask<Response>(new Callable<Response>() {
            @Override
            public Response call() {
                try {
                    Response response = execute(request);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                    return response;
                } catch (Throwable throwable) {
                    if (callback != null) {
                        callback.onFail(throwable);
                    }
                }
                return null;
            }
        }) {
            @Override
            public boolean cancel() {
                if (request.getTag() != null) {
                    HttpClient.this.cancel(request.getTag());
                    return true;
                }
                return super.cancel();
            }
        };

        image(task);
        return task;
    }

    public Response upload(Request request) throws Throwable {
        return execute(request);
    }

    public Cancellable uploadAsync(final Request request, final Callback callback) {
        CancellableTask task = new CancellableTask<Response>(new Callable<Response>() {
            @Override
            public Response call() {
                // As in loadImageAsync, a response is returned even if onSuccess throws.
                Response response = null;
                try {
                    response = execute(request);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    if (callback != null) {
                        callback.onFail(throwable);
                    }
                }
                return response;
            }
        }) {
            @Override
            public boolean cancel() {
                if (request.getTag() != null) {
                    HttpClient.this.cancel(request.getTag());
                    return true;
                }
                return super.cancel();
            }
        };
        upload(task);
        return task;
    }

    /**
     * tag is used as the form field name and fileKey as the part's filename, while the request
     * itself gets a random UUID tag. The file part has no MIME type, and the body is a multipart
     * POST.
     */
    public Response easyUpload(String url, String tag, String fileKey, File file) throws Throwable {
        Multipart multipart = Multipart.newMultipart()
                .addPart(createPart(tag, fileKey, createRequestBody(null, file)));
        Request request = new Request(url);
        request.setTag(UUID.randomUUID().toString());
        request.setMethod("POST");
        request.setBody(createRequestBody(multipart));
        return execute(request);
    }

    public Cancellable easyUploadAsync(String url, String tag, String fileKey, File file,
                                       final Callback callback) {
        // The Multipart and the request are built on the calling thread, so createPart's argument
        // checks throw here rather than reaching the callback.
        Multipart multipart = Multipart.newMultipart()
                .addPart(createPart(tag, fileKey, createRequestBody(null, file)));
        final Request request = new Request(url);
        request.setTag(UUID.randomUUID().toString());
        request.setMethod("POST");
        request.setBody(createRequestBody(multipart));

        CancellableTask task = new CancellableTask<Response>(new Callable<Response>() {
            @Override
            public Response call() {
                try {
                    Response response = execute(request);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                    return response;
                } catch (Throwable throwable) {
                    if (callback != null) {
                        callback.onFail(throwable);
                    }
                }
                return null;
            }
        }) {
            @Override
            public boolean cancel() {
                if (request.getTag() != null) {
                    HttpClient.this.cancel(request.getTag());
                    return true;
                }
                return super.cancel();
            }
        };
        upload(task);
        return task;
    }

    /**
     * The JVM accepts this factory only once per process. A later call throws an Error, which is
     * printed and swallowed here.
     */
    public void setURLStreamHandlerFactory(URLStreamHandlerFactory fac) {
        try {
            URL.setURLStreamHandlerFactory(fac);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Empty in the base class; only an override does any work.
     */
    public void clearConnection() {
    }

    public String getName() {
        return null;
    }
}
