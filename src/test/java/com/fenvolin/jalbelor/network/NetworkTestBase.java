/*
 * Sets up each test's network environment. Before every test it creates a temp directory, a
 * StubServer serving it and a fresh Replies server, and points the test env's API proxy and Thor
 * gateway properties at the stub. After the test it clears those properties and stops both
 * servers. Tests move one side to Replies with apiToReplies or thorToReplies, queue answers with
 * replies.add, and send on the shared ApiExecManager with Rec or Got callbacks. await keeps
 * draining the main looper so that callbacks posted there can run.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.fenvolin.stubserver.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stub server (API proxy and Thor gateway of the test env), a server that
 * answers the replies a test queues, a recording callback and a wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NetworkTestBase {
    /**
     * The same singleton serves every test; only the system properties pointing it at servers
     * change between tests.
     */
    protected final ApiExecManager manager = ApiExecManager.getInstance();
    protected File root;
    protected StubServer stub;
    protected Replies replies;

    @Before
    public void startServers() throws IOException {
        root = Files.createTempDirectory("stub").toFile();
        // Port 0 lets the system choose a free port, so the URLs differ on every run and are set
        // again before each test.
        stub = StubServer.start(0, root);
        replies = new Replies();
        System.setProperty("wd.proxy.test", stub.baseUrl() + "/test");
        System.setProperty("thor.gateway.test", stub.baseUrl() + "/thor/test");
    }

    @After
    public void stopServers() {
        System.clearProperty("wd.proxy.test");
        System.clearProperty("thor.gateway.test");
        stub.stop();
        // Stops with no grace delay so that the next test starts with a new server.
        replies.server.stop(0);
    }

    protected void apiToReplies() {
        // Only the API side moves; the Thor gateway stays on the stub until the next startServers.
        System.setProperty("wd.proxy.test", replies.url() + "/test");
    }

    protected void thorToReplies() {
        System.setProperty("thor.gateway.test", replies.url() + "/thor/test");
    }

    /** A reply envelope with the status code and description and the result JSON. */
    static String reply(int code, String description, String result) {
        // description is inserted without escaping and result as raw text, so result must already
        // be JSON, for example "null" or "[1,2]". reply(9, "nine", "null") gives status code 9 and
        // a null result.
        return "{\"status\":{\"code\":" + code + ",\"subCode\":0,\"message\":\"\",\"description\":\""
                + description + "\"},\"result\":" + result + "}";
    }

    /** Runs the main looper until done, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of idling and sleeping 10 ms give the 10 s limit. Idling lets callbacks
        // posted to the main looper run while the servers answer on their own threads.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check, so a condition met during the final round still passes and a
        // miss fails with the timeout message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The delivered object is the whole envelope, so the payload is read from its result key.
     */
    static JSONObject result(Rec<JSONObject> rec) {
        return rec.result().getJSONObject("result");
    }

    static Rec<JSONObject> json() {
        // The empty anonymous body fixes JSONObject as a type argument that can be read at
        // runtime.
        return new Rec<JSONObject>() {
        };
    }

    /** Records what a request's callback got, and whether success came on the main looper. */
    static class Rec<T> implements Callback.CommonCallback<T> {
        final List<T> results = new CopyOnWriteArrayList<T>();
        final List<IRequestError> errors = new CopyOnWriteArrayList<IRequestError>();
        final AtomicInteger finished = new AtomicInteger();
        /**
         * Volatile because it is written on the thread that delivers success and read on the test
         * thread.
         */
        volatile boolean onMain;

        @Override
        public void onSuccess(T result) {
            // Only the latest success is recorded here, which is enough for tests that send one
            // request per Rec.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            results.add(result);
        }

        @Override
        public void onFail(IRequestError error) {
            errors.add(error);
        }

        @Override
        public void onFinished() {
            finished.incrementAndGet();
        }

        @Override
        public void onCancel() {
        }

        /**
         * True once onFinished has run. A parked request reaches this without any result or error.
         */
        boolean done() {
            return finished.get() > 0;
        }

        /**
         * Throws if no success arrived, so a test calls it only where a success is expected.
         */
        T result() {
            return results.get(0);
        }

        IRequestError error() {
            return errors.get(0);
        }
    }

    /** Records a download's file or error. */
    static class Got implements Callback.DownloadCallback {
        final List<Object> got = new CopyOnWriteArrayList<Object>();

        @Override
        public void onSuccess(File file) {
            got.add(file);
        }

        @Override
        public void onFail(IRequestError error) {
            got.add(error);
        }
    }

    /** Answers each request with the next queued (HTTP status, body), else status 0. */
    static class Replies {
        final HttpServer server;
        /**
         * Thread-safe, because handler threads poll it while the test thread adds to it.
         */
        final Queue<Object[]> answers = new ConcurrentLinkedQueue<Object[]>();
        final AtomicInteger hits = new AtomicInteger();

        Replies() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::handle);
            // A cached pool lets concurrent requests each get a thread, so a parked request cannot
            // block the next one.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        void add(int status, String body) {
            answers.add(new Object[]{status, body});
        }

        private void handle(HttpExchange ex) throws IOException {
            // The request body is read in full before answering, so the client has finished
            // sending.
            ex.getRequestBody().readAllBytes();
            // Counts every request, including those answered by the default reply.
            hits.incrementAndGet();
            Object[] answer = answers.poll();
            // With an empty queue the answer is HTTP 200 with status code 0 and the result
            // {"ok":true}.
            byte[] body = (answer == null ? reply(0, "", "{\"ok\":true}") : (String) answer[1])
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer == null ? 200 : (Integer) answer[0], body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
