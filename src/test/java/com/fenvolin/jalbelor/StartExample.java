/*
 * Exercises the app end to end under Robolectric. It writes one script into a temp dir laid out as
 * root/appId/name, starts a StubServer over that dir, and points the env's proxy and Thor gateway
 * properties at it. It then fires a plain API call, a Thor call and a sealed script sync, and
 * idles the main looper until the results are counted in or 20 seconds pass. Finally it prints
 * what was collected. The file name, text, API, Thor path and env can each be changed through
 * system properties.
 */
package com.fenvolin.jalbelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvolin.jalbelor.network.ApiExecManager;
import com.fenvolin.jalbelor.network.Callback;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.fenvolin.stubserver.StubServer;
import com.qualator.scriptsync.ScriptSync;
import com.qualator.scriptsync.listener.SealFinishListener;
import com.qualator.scriptsync.manager.SealScriptSyncConfig;
import com.qualator.scriptsync.model.FileInfo;
import com.qualator.scriptsync.model.UpdateError;
import com.qualator.scriptsync.request.UpdateParams;
import com.qualator.scriptsync.util.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The README's start: the app boots from its manifest, then makes one plain API call, one Thor
 * call and one script sync against the server stand-in, and prints what came back. Run it with
 * mvn -q test -Dtest=StartExample (see the README for its settings).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final StringBuilder out = new StringBuilder();
    /**
     * The results still awaited: the API and Thor calls each take one in onFinished, and the sync
     * takes one in allAlreadyDownLoaded or onSealFail.
     */
    private int pending;

    @Test
    public void run() throws Exception {
        File root = Files.createTempDirectory("scripts").toFile();
        int appId = 1;
        String name = System.getProperty("example.file", "hello.js");
        // With the defaults the script sits at root/1/hello.js, matching the app id that the sync
        // requests.
        File script = new File(root, appId + File.separator + name);
        script.getParentFile().mkdirs();
        Files.write(script.toPath(), System.getProperty("example.text", "console.log('hello');")
                .getBytes(StandardCharsets.UTF_8));
        StubServer server = StubServer.start(0, root);
        String env = System.getProperty("wd.env", "test");
        // The properties are set before the first request. With env test, wd.proxy.test holds
        // baseUrl/test and thor.gateway.test holds baseUrl/thor/test.
        System.setProperty("wd.proxy." + env, server.baseUrl() + "/" + env);
        System.setProperty("thor.gateway." + env, server.baseUrl() + "/thor/" + env);
        try {
            pending = 3;
            ApiExecManager.getInstance().asyncRequest(System.getProperty("example.api", "demo.echo"),
                    Collections.singletonMap("who", "example"), new Print<String>("API"));
            // Splits on slashes into three parts passed in order, so demo/hello/1.0 gives demo,
            // hello and 1.0. Fewer than three parts throws.
            String[] thor = System.getProperty("example.thor", "demo/hello/1.0").split("/");
            ApiExecManager.getInstance().asyncThorRequest(thor[0], thor[1], thor[2],
                    Collections.singletonMap("who", "example"), new Print<String>("Thor"));
            SealScriptSyncConfig config = new SealScriptSyncConfig();
            config.setAppID(appId);
            config.setMainThread(true);
            UpdateParams params = new UpdateParams();
            params.setAppID(appId);
            ScriptSync.getInstance().sealExcuteScirptSync(config, params, new SealFinishListener() {
                @Override
                public void success(List<FileInfo> files) {
                    for (FileInfo file : files) {
                        // Reads each synced file back from the config's cache dir by name and
                        // prints its text.
                        out.append("Script sync: ").append(file.getName()).append(" -> ")
                                .append(new String(ByteUtil.readFile(new File(config.getCacheDir(), file.getName())),
                                        StandardCharsets.UTF_8)).append('\n');
                    }
                }

                @Override
                public void allAlreadyDownLoaded(Collection<FileInfo> files) {
                    pending--;
                }

                @Override
                public void onSealFail(UpdateError error) {
                    out.append("Script sync failed: ").append(error.getErrorMessage()).append('\n');
                    pending--;
                }

                @Override
                public void onSealFinish(List<FileInfo> failed) {
                }
            });
            long end = System.currentTimeMillis() + 20000;
            while (pending > 0 && System.currentTimeMillis() < end) {
                // Robolectric's main looper runs posted work only when idled, so this loop drives
                // it while other threads finish. The 10 ms sleep keeps the wait from spinning.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println(out);
        } finally {
            // Stops the server even when a request or the wait throws.
            server.stop();
        }
    }

    private class Print<T> extends Callback.DefaultCommonCallback<T> {
        private final String what;

        Print(String what) {
            this.what = what;
        }

        @Override
        public void onSuccess(T result) {
            out.append(what).append(": ").append(result).append('\n');
        }

        @Override
        public void onFail(IRequestError error) {
            out.append(what).append(" failed: ").append(error.getApiErrorCode()).append(' ')
                    .append(error.getDescription()).append('\n');
        }

        @Override
        public void onFinished() {
            pending--;
        }
    }
}
