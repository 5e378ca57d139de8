// Part of the server stand-in (StubServer): the script update API and the script file host.
// The update API lists the files of <root>/<appId>/, the file host serves them.
package com.fenvolin.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScriptHost {

    /** The plain API the script sync SDK asks for its file list. */
    static final String UPDATE_API = "scriptsync.update";

    /**
     * The result of an update reply: {"files": [{"file_name", "file_md5", "file_url",
     * "pathchType": 1}, ...]} for the files of root/appId, sorted by name. file_md5 is the salted
     * MD5 hex(MD5(bytes + hex(MD5(appId + appId)))); file_url is baseUrl/files/appId/name.
     */
    static Object list(File root, Map<String, Object> params, String baseUrl) throws IOException {
        String appId = String.valueOf(params.get("appId"));
        File[] files = new File(root, appId).listFiles(File::isFile);
        List<Object> items = new ArrayList<Object>();
        if (files != null) {
            Arrays.sort(files);
            String salt = md5(appId + appId);
            for (File file : files) {
                byte[] data = Files.readAllBytes(file.toPath());
                byte[] salted = Arrays.copyOf(data, data.length + salt.length());
                System.arraycopy(salt.getBytes(StandardCharsets.UTF_8), 0, salted, data.length, salt.length());
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("file_name", file.getName());
                item.put("file_md5", md5(salted));
                item.put("file_url", baseUrl + "/files/" + URLEncoder.encode(appId, "UTF-8") + "/"
                        + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"));
                item.put("pathchType", 1);
                items.add(item);
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("files", items);
        return result;
    }

    /** GET /files/<appId>/<name>: the file under root, or 404. */
    static void serve(HttpExchange ex, File root) throws IOException {
        String rest = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(root, rest).getCanonicalFile();
        int code = 404;
        byte[] body = ("not found: " + rest).getBytes(StandardCharsets.UTF_8);
        if (file.getPath().startsWith(root.getCanonicalPath() + File.separator) && file.isFile()) {
            code = 200;
            body = Files.readAllBytes(file.toPath());
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
