// Stand-in for the app's servers (not reachable here): one loopback HTTP server for the plain API
// proxy, the Thor gateway with its mock rules API, and the script file host. Every answer is
// built from what was sent; the script update API and the file host are in ScriptHost.
package com.fenvolin.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.geili.fenvolin.util.SafeUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    private static final String API_VERSION_PATH = "/v1/";
    private static final String MOCK_SCOPE = "vfeedback";

    private final HttpServer server;
    private final File scriptRoot;
    /** Mock content by rule id. */
    private final Map<String, String> mockContents = new ConcurrentHashMap<String, String>();

    private StubServer(HttpServer server, File scriptRoot) {
        this.server = server;
        this.scriptRoot = scriptRoot;
    }

    /** Starts on the loopback address; port 0 takes a free port. */
    public static StubServer start(int port, File scriptRoot) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final StubServer stub = new StubServer(server, scriptRoot);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Port from the wd.stub.port setting (default 8760), script folder from args[0]. */
    public static void main(String[] args) throws IOException {
        StubServer stub = start(Integer.getInteger("wd.stub.port", 8760), new File(args.length > 0 ? args[0] : "."));
        System.out.println("Stub server at " + stub.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int apiPosition = path.indexOf(API_VERSION_PATH);
            if (path.startsWith("/files/")) {
                ScriptHost.serve(ex, scriptRoot);
            } else if (path.startsWith("/thor/")) {
                handleThor(ex, path.substring("/thor/".length()));
            } else if (apiPosition > 0) {
                handleApi(ex, path.substring(apiPosition + API_VERSION_PATH.length()));
            } else {
                send(ex, 404, "text/plain;charset=utf-8", "not found: " + path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain;charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** A plain API call: the JSON params, decrypted first when a kid header comes with them. */
    private void handleApi(HttpExchange ex, String api) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String kid = ex.getRequestHeaders().getFirst("kid");
        if (kid != null) {
            body = SafeUtil.decryptData(null, body, kid);
            if (body == null) {
                send(ex, 400, "text/plain;charset=utf-8", "body does not decrypt with kid " + kid);
                return;
            }
        }
        JSONObject params = parseObject(new String(body, StandardCharsets.UTF_8));
        Object result;
        if (ScriptHost.UPDATE_API.equals(api)) {
            result = ScriptHost.list(scriptRoot, params, baseUrl());
        } else {
            JSONObject echo = new JSONObject(true);
            echo.put("api", api);
            echo.put("params", params);
            echo.put("headers", headers(ex));
            result = echo;
        }
        JSONObject status = new JSONObject(true);
        status.put("code", 0);
        status.put("description", "");
        sendJson(ex, status, result);
    }

    /** A Thor call at env/scope/name/version with body {"context": ..., "param": ...}. */
    private void handleThor(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        if (parts.length < 4) {
            send(ex, 404, "text/plain;charset=utf-8", "not a Thor api: " + rest);
            return;
        }
        String version = parts[parts.length - 1];
        String name = parts[parts.length - 2];
        String scope = rest.substring(parts[0].length() + 1, rest.length() - name.length() - version.length() - 2);
        JSONObject body = parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject param = body.getJSONObject("param");
        if (param == null) {
            param = new JSONObject();
        }
        int code = 0;
        String message = "";
        Object result;
        if (MOCK_SCOPE.equals(scope) && "mockserver.fill".equals(name)) {
            String ruleId = param.getString("ruleId");
            String content = param.getString("content");
            mockContents.put(ruleId, content == null ? "" : content);
            JSONObject filled = new JSONObject(true);
            filled.put("ruleId", ruleId);
            result = filled;
        } else if (MOCK_SCOPE.equals(scope) && "mockserver.content".equals(name)) {
            String api = param.getString("api");
            String content = api == null ? null : mockContents.get(api);
            if (content == null) {
                code = 1;
                message = "no mock content";
                result = null;
            } else {
                JSONObject found = new JSONObject(true);
                found.put("content", content);
                result = found;
            }
        } else {
            JSONObject echo = new JSONObject(true);
            echo.put("scope", scope);
            echo.put("name", name);
            echo.put("version", version);
            echo.put("context", body.get("context"));
            echo.put("param", param);
            echo.put("headers", headers(ex));
            result = echo;
        }
        JSONObject status = new JSONObject(true);
        status.put("code", code);
        status.put("subCode", 0);
        status.put("message", message);
        status.put("description", message);
        sendJson(ex, status, result);
    }

    private static JSONObject parseObject(String text) {
        JSONObject object = text.isEmpty() ? null : JSON.parseObject(text);
        return object == null ? new JSONObject() : object;
    }

    /** The request headers, names in lower case, first value of each. */
    private static JSONObject headers(HttpExchange ex) {
        JSONObject headers = new JSONObject(true);
        for (Map.Entry<String, List<String>> entry : ex.getRequestHeaders().entrySet()) {
            headers.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().get(0));
        }
        return headers;
    }

    private static void sendJson(HttpExchange ex, JSONObject status, Object result) throws IOException {
        JSONObject reply = new JSONObject(true);
        reply.put("status", status);
        reply.put("result", result);
        send(ex, 200, "application/json;charset=utf-8", JSON.toJSONString(reply));
    }

    private static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
