/*
 * Drives the script sync library end to end under Robolectric against two local HTTP servers. One
 * is a StubServer, which serves what put writes under a temp root at /files/<path>. The other is a
 * JDK HttpServer, whose /list/ handler answers update requests with the canned listJson and
 * listCode once listFrom points the wd.proxy.test property at it; until then the StubServer
 * answers, listing the files under root. Each test runs an update, sealed sync, asset copy or
 * standalone download through the ScriptSync singleton. It then polls listener fields with await,
 * which also drains the main looper, and checks the callbacks, the app's cache directory and the
 * encrypted cache.config. Expected md5 values always come from salted, so a file passes only when
 * its stored content matches.
 */
package com.qualator.scriptsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvolin.stubserver.StubServer;
import com.geili.fenvolin.util.SafeUtil;
import com.qualator.scriptsync.listener.DownLoadListener;
import com.qualator.scriptsync.listener.FinishListener;
import com.qualator.scriptsync.listener.ScriptCopyListener;
import com.qualator.scriptsync.listener.SealFinishListener;
import com.qualator.scriptsync.listener.UpdateListener;
import com.qualator.scriptsync.manager.ScriptSyncDownManagerConfig;
import com.qualator.scriptsync.manager.ScriptSyncDownMangerProxy;
import com.qualator.scriptsync.manager.SealScriptSyncConfig;
import com.qualator.scriptsync.model.FileInfo;
import com.qualator.scriptsync.model.UpdateError;
import com.qualator.scriptsync.model.UpdateResult;
import com.qualator.scriptsync.request.UpdateParams;
import com.qualator.scriptsync.task.SyncTask;
import com.qualator.scriptsync.util.ByteUtil;
import com.qualator.scriptsync.util.SecurityUtils;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScriptSyncTest {

    /**
     * One process-wide instance shared by every test, so its per-app cache state carries over
     * between tests; each test uses its own app ID to stay apart.
     */
    private final ScriptSync sync = ScriptSync.getInstance();
    private File root;
    private StubServer stub;
    /** Answers the update API with listJson / listCode, and /slow/ once released. */
    private HttpServer side;
    /**
     * Read by the side server's handler threads, hence volatile; listCode starts at 0, the code
     * the tests use for a successful answer.
     */
    private volatile String listJson = "[]";
    private volatile int listCode;
    /**
     * Holds every /slow/ response until counted down; JUnit makes a new test instance per test, so
     * each test starts with an unreleased latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("scripts").toFile();
        stub = StubServer.start(0, root);
        // These properties send update requests to the StubServer's /test path; listFrom later
        // repoints wd.proxy.test at the side server.
        System.setProperty("wd.env", "test");
        System.setProperty("wd.proxy.test", stub.baseUrl() + "/test");
        // Bound to loopback on a free port; the cached pool lets a /slow/ request stay blocked
        // without stalling /list/ answers.
        side = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        side.setExecutor(Executors.newCachedThreadPool());
        side.createContext("/list/", ex -> {
            // Always HTTP 200, so failure shows only as the status code inside the JSON, e.g.
            // listFrom(5) yields a status code of 5 with an empty files array.
            byte[] body = ("{\"status\":{\"code\":" + listCode + ",\"description\":\"refused\"},\"result\":{\"files\":"
                    + listJson + "}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        side.createContext("/slow/", ex -> {
            try {
                // Blocks until the test or tearDown counts down release, so the download stays in
                // flight long enough to be cancelled.
                release.await();
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("late".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        side.start();
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on /slow/ before the servers stop.
        release.countDown();
        stub.stop();
        side.stop(0);
        // Cleared so the redirect made by listFrom does not carry into the next test; setUp sets
        // it again.
        System.clearProperty("wd.proxy.test");
    }

    @Test
    public void performUpdateListsTheServerFilesAndNullParamsSendNothing() throws Exception {
        assertTrue(sync.hasInited());
        put(7, "a.js", "var a;");
        Update byParams = new Update();
        sync.performUpdate(params(7), byParams);
        Map<String, String> map = new HashMap<>();
        map.put("appId", "7");
        Update byMap = new Update();
        sync.performUpdate(map, byMap);
        Update none = new Update();
        // A null UpdateParams and a null map must each give no callback at all; one listener
        // catches both.
        sync.performUpdate((UpdateParams) null, none);
        sync.performUpdate((Map<String, String>) null, none);
        await(() -> byParams.result != null && byMap.result != null);
        for (Update update : Arrays.asList(byParams, byMap)) {
            assertEquals(1, update.result.getFileInfos().size());
            FileInfo info = update.result.getFileInfos().get(0);
            assertEquals("a.js", info.getName());
            // The md5 is salted with the app ID, not the plain MD5 of the content.
            assertEquals(salted("var a;", 7), info.getMd5());
            assertEquals(stub.baseUrl() + "/files/7/a.js", info.getUrl());
            assertEquals(FileInfo.FILEINFO_PATCH_TYPE_ALL, info.getPathType());
        }
        // No callback is expected here, so there is nothing to await: a fixed wait plus draining
        // the main looper gives a stray callback the chance to arrive.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(none.result == null && none.error == null);
    }

    @Test
    public void aFailedUpdateArrivesAsUpdateErrorAndOnSealFail() throws Exception {
        // The side server answers with status code 5 and no files, which both calls report as a
        // proxy error.
        listFrom(5);
        Update update = new Update();
        sync.performUpdate(params(8), update);
        Seal seal = new Seal();
        sync.sealExcuteScirptSync(new SealScriptSyncConfig(), params(8), seal);
        await(() -> update.error != null && seal.error != null);
        assertTrue(update.error.isProxyError());
        assertEquals(5, update.error.getProxyErrorCode());
        assertEquals(5, seal.error.getProxyErrorCode());
        // A failed seal never reaches allAlreadyDownLoaded.
        assertNull(seal.history);
    }

    @Test
    public void sealedSyncDownloadsOnceThenFollowsTheServer() throws Exception {
        put(9, "a.js", "a1");
        put(9, "b.js", "b1");
        Seal first = seal(9, new SealScriptSyncConfig(), true);
        String dir = sync.getDefaultCacheDirByAppID(9);
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scriptsync/9").getPath(), dir);
        assertEquals(set("a.js", "b.js"), names(first.files));
        assertEquals(set("a.js", "b.js"), names(first.history));
        assertTrue(first.fails.isEmpty());
        assertEquals("a1", read(dir, "a.js"));
        // cache.config keys are the name followed by the salted md5, e.g. a.js plus salted("a1",
        // 9).
        assertEquals(set("a.js" + salted("a1", 9), "b.js" + salted("b1", 9)), cacheKeys(9));

        // Nothing changed on the server, so success arrives with an empty list and onSealFinish is
        // not called; that is why this seal waits only for history.
        Seal second = seal(9, new SealScriptSyncConfig(), false);
        assertTrue(second.files.isEmpty());
        assertNull(second.fails);

        put(9, "a.js", "a2");
        // With a.js changed and b.js gone from the server, the next sync fetches only a.js and
        // deletes the local b.js.
        new File(root, "9/b.js").delete();
        Sync third = new Sync();
        // The other spelling of the seal method, which takes a plain FinishListener with no
        // failure callbacks.
        sync.sealExcuteScriptSync(new SealScriptSyncConfig(), params(9), third);
        await(() -> third.history != null);
        assertEquals(set("a.js"), names(third.files));
        assertEquals("a2", read(dir, "a.js"));
        assertFalse(new File(dir, "b.js").exists());
        assertEquals(set("a.js" + salted("a2", 9)), cacheKeys(9));
    }

    @Test
    public void patchZippedAndEncryptedFilesAreStoredUsableAndEscapingNamesSkipped() throws Exception {
        byte[] old = "function a() { return 1; }".getBytes(StandardCharsets.UTF_8);
        put(11, "a.js", new String(old, StandardCharsets.UTF_8));
        seal(11, new SealScriptSyncConfig(), true);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // A bsdiff patch from the already synced a.js to the new text, offered through
        // diffPackageUrl.
        Diff.diff(old, "function a() { return 2; }".getBytes(StandardCharsets.UTF_8), patch);
        put("in/a.patch", patch.toByteArray());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("z.js"));
            out.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        put("in/z.zip", zip.toByteArray());
        put("in/e.bin", SafeUtil.encryptData(null, "secret".getBytes(StandardCharsets.UTF_8), "3.0.1"));
        FileInfo a = info(11, "a.js", "function a() { return 2; }", null);
        a.setPathType(FileInfo.FILEINFO_PATCH_TYPE_PATCH);
        a.setDiffPackageUrl(stub.baseUrl() + "/files/in/a.patch");
        FileInfo z = info(11, "z.js", "zipped", "in/z.zip");
        z.setZipped(FileInfo.FILEINFO_ZIPED_YES);
        // e.bin holds the text encrypted by SafeUtil; since the entry is flagged encrypted, it
        // must be stored decrypted.
        FileInfo e = info(11, "e.js", "secret", "in/e.bin");
        e.setEncrypted(FileInfo.FILEINFO_ENCRYPT);
        // The last entry's name leads out of the cache directory; the asserts below show it is
        // neither stored nor counted as a failure.
        listFrom(0, a, z, e, info(11, "../evil.js", "secret", "in/e.bin"));

        Seal seal = seal(11, new SealScriptSyncConfig(), true);
        String dir = sync.getDefaultCacheDirByAppID(11);
        assertEquals(set("a.js", "z.js", "e.js"), names(seal.files));
        assertTrue(seal.fails.isEmpty());
        assertEquals("function a() { return 2; }", read(dir, "a.js"));
        assertEquals("zipped", read(dir, "z.js"));
        assertEquals("secret", read(dir, "e.js"));
        assertFalse(new File(new File(dir).getParentFile(), "evil.js").exists());
    }

    @Test
    public void mainThreadCallbacksReportTheCopiedAsset() throws Exception {
        put(12, "asset.js", "bundled");
        put(12, "c.js", "c1");
        SealScriptSyncConfig config = new SealScriptSyncConfig();
        config.setMainThread(true);
        // asset.js is also served with the same content, and the first seal's success list names
        // it alongside c.js.
        config.setAssestFileName("asset.js");
        config.setAssetInputStream(new ByteArrayInputStream("bundled".getBytes(StandardCharsets.UTF_8)));
        Seal first = seal(12, config, true);
        // onMain stays true only if every callback ran on the main looper, which await drains.
        assertTrue(first.onMain);
        assertEquals(set("asset.js", "c.js"), names(first.files));

        SealScriptSyncConfig again = new SealScriptSyncConfig();
        again.setMainThread(true);
        Seal second = seal(12, again, false);
        assertTrue(second.onMain);
        assertEquals(set("asset.js", "c.js"), names(second.history));
    }

    @Test
    public void copyAssetJoinsTheCacheConfigOfASealedSync() throws Exception {
        put(13, "a.js", "a");
        seal(13, new SealScriptSyncConfig(), true);
        String[] copied = new String[1];
        sync.copyAssestsFileToScriptSync(13, new ByteArrayInputStream("copied".getBytes(StandardCharsets.UTF_8)),
                "copy.js", new ScriptCopyListener() {
                    @Override
                    public void onCopySuccess(String filePath) {
                        copied[0] = filePath;
                    }

                    @Override
                    public void onCopyFail() {
                        copied[0] = "failed";
                    }
                });
        await(() -> copied[0] != null);
        String dir = sync.getDefaultCacheDirByAppID(13);
        assertEquals(new File(dir, "copy.js").getPath(), copied[0]);
        assertEquals("copied", read(dir, "copy.js"));
        // The copy joins the sealed sync's cache.config, keyed by name plus salted md5 like
        // downloaded files.
        assertEquals(set("a.js" + salted("a", 13), "copy.js" + salted("copied", 13)), cacheKeys(13));
    }

    @Test
    public void standaloneTasksEndInTheMonitorAndCancelStopsTheRest() throws Exception {
        put(14, "ok.js", "ok");
        Monitor monitor = new Monitor();
        // tasksCount matches the number of tasks each proxy is given, 3 and 1, and each monitor
        // reports once all of its tasks have ended.
        ScriptSyncDownMangerProxy proxy = sync.buildScriptSyncManagerProxy(
                new ScriptSyncDownManagerConfig.Builder().appID(14).monitor(monitor).tasksCount(3).build());
        Monitor allMonitor = new Monitor();
        ScriptSyncDownMangerProxy all = sync.buildScriptSyncManagerProxy(
                new ScriptSyncDownManagerConfig.Builder().appID(14).monitor(allMonitor).tasksCount(1).build());
        AtomicInteger ended = new AtomicInteger();
        DownLoadListener listener = new DownLoadListener() {
            @Override
            public String needSourceFile4Bsdiff(File file, FileInfo updateFileInfo, boolean isPatchZipped) {
                return "";
            }

            @Override
            public void downLoadComplete(File file, FileInfo fileInfo) {
                ended.incrementAndGet();
            }

            @Override
            public void downLoadFail(Error error) {
                ended.incrementAndGet();
            }
        };
        sync.buildDownLoadTask().fileInfo(info(14, "ok.js", "ok", "14/ok.js")).proxy(proxy).downLoadListener(listener).execute();
        // Nothing is put at 14/gone.js, so this task fails.
        sync.buildDownLoadTask().fileInfo(info(14, "gone.js", "x", "14/gone.js")).proxy(proxy).downLoadListener(listener).execute();
        FileInfo slow = info(14, "slow.js", "late", null);
        slow.setUrl("http://127.0.0.1:" + side.getAddress().getPort() + "/slow/");
        SyncTask slowTask = sync.buildDownLoadTask().fileInfo(slow).proxy(proxy).downLoadListener(listener).execute();
        sync.buildDownLoadTask().fileInfo(slow).proxy(all).downLoadListener(listener).execute();
        // Only ok.js and gone.js can end now; both slow tasks stay blocked on the unreleased
        // latch.
        await(() -> ended.get() == 2);
        // Cancelling makes slow.js count as a failure for each monitor, as the asserts below show.
        proxy.cancelTask(slowTask);
        all.cancelAllTasks();
        await(() -> monitor.fail != null && allMonitor.fail != null);
        assertEquals(set("ok.js"), names(monitor.success));
        assertEquals(set("gone.js", "slow.js"), names(monitor.fail));
        assertEquals(set("slow.js"), names(allMonitor.fail));
        // Once released, the late response must not write slow.js after its tasks were cancelled;
        // the sleep gives it time to try.
        release.countDown();
        Thread.sleep(300);
        assertEquals("ok", read(sync.getDefaultCacheDirByAppID(14), "ok.js"));
        assertFalse(new File(sync.getDefaultCacheDirByAppID(14), "slow.js").exists());
    }

    @Test
    public void saltedMd5DecidesWhatIsKeptAndAnEmptyListDeletesNothing() throws Exception {
        put(15, "a.js", "a");
        seal(15, new SealScriptSyncConfig(), true);
        String dir = sync.getDefaultCacheDirByAppID(15);
        // Spoiling the local copy changes its salted md5, so the next seal downloads a.js again.
        Files.write(new File(dir, "a.js").toPath(), "spoiled".getBytes(StandardCharsets.UTF_8));
        Seal again = seal(15, new SealScriptSyncConfig(), true);
        assertEquals(set("a.js"), names(again.files));
        assertEquals("a", read(dir, "a.js"));

        // An empty file list downloads nothing and deletes nothing, so this seal waits only for
        // history.
        listFrom(0);
        seal(15, new SealScriptSyncConfig(), false);
        assertTrue(new File(dir, "a.js").exists());

        // b.js claims an md5 that the served bytes (those of 15/a.js) don't have, so it fails the
        // check and is not stored; a.js, no longer listed, is deleted.
        listFrom(0, info(15, "b.js", "not what is served", "15/a.js"));
        Seal bad = seal(15, new SealScriptSyncConfig(), true);
        assertEquals(set("b.js"), names(bad.fails));
        assertFalse(new File(dir, "b.js").exists());
        assertFalse(new File(dir, "a.js").exists());
    }

    /**
     * Waits for allAlreadyDownLoaded and, when downloads are expected, also for onSealFinish,
     * which a sync with nothing to fetch does not call.
     */
    private Seal seal(int appId, SealScriptSyncConfig config, boolean downloads) throws Exception {
        Seal seal = new Seal();
        sync.sealExcuteScirptSync(config, params(appId), seal);
        await(() -> seal.history != null && (!downloads || seal.fails != null));
        return seal;
    }

    private static UpdateParams params(int appId) {
        UpdateParams params = new UpdateParams();
        params.setAppID(appId);
        params.setAppVersion("1.0");
        return params;
    }

    /** The update API answers with these files (as FileInfo.toJsonObject writes them) and code. */
    private void listFrom(int code, FileInfo... infos) {
        List<String> items = new ArrayList<>();
        for (FileInfo info : infos) {
            items.add(info.toJsonObject().toString());
        }
        listJson = "[" + String.join(",", items) + "]";
        listCode = code;
        // Redirected only after listJson and listCode are set, so the first request already sees
        // them.
        System.setProperty("wd.proxy.test", "http://127.0.0.1:" + side.getAddress().getPort() + "/list");
    }

    /**
     * The md5 is salted from the content as it should read once stored, after any patch, unzip or
     * decryption; served is a path under root.
     */
    private FileInfo info(int appId, String name, String content, String served) {
        FileInfo info = new FileInfo();
        info.setName(name);
        info.setMd5(salted(content, appId));
        info.setPathType(FileInfo.FILEINFO_PATCH_TYPE_ALL);
        info.setUrl(stub.baseUrl() + "/files/" + served);
        return info;
    }

    /**
     * The salt is the MD5 text of the app ID written twice (app 9 hashes "99"); its bytes are
     * merged with the content's and the result is hashed again.
     */
    private static String salted(String content, int appId) {
        return SecurityUtils.MD5FromByteArray(SecurityUtils.getMergeBytes(content.getBytes(StandardCharsets.UTF_8),
                SecurityUtils.MD5FromString(appId + "" + appId).getBytes()));
    }

    private void put(int appId, String name, String content) throws Exception {
        put(appId + "/" + name, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates parent folders so nested paths like in/a.patch work; the StubServer serves
     * root/<path> at /files/<path>.
     */
    private void put(String path, byte[] data) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static String read(String dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private Set<String> cacheKeys(int appId) {
        // Decrypted with the same SafeUtil arguments used to encrypt e.bin, then deserialized to a
        // map; a TreeSet sorts the keys for comparison.
        File config = new File(sync.getDefaultCacheDirByAppID(appId), "cache.config");
        return new TreeSet<>(((Map<String, FileInfo>) ByteUtil.deserialize(
                SafeUtil.decryptData(null, ByteUtil.readFile(config), "3.0.1"))).keySet());
    }

    /**
     * TreeSets make the set checks ignore order.
     */
    private static Set<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    /**
     * A null collection throws here, so asserts on names also fail when the callback never came.
     */
    private static Set<String> names(Collection<FileInfo> infos) {
        Set<String> names = new TreeSet<>();
        for (FileInfo info : infos) {
            names.add(info.getName());
        }
        return names;
    }

    /**
     * Polls every 10 ms for up to 10 s; each round drains the main looper, since callbacks posted
     * there run only when the test idles it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Volatile because callbacks arrive on library threads while the test thread polls.
     */
    private static class Update implements UpdateListener {
        volatile UpdateResult result;
        volatile UpdateError error;

        @Override
        public void updateSuccess(UpdateResult result) {
            this.result = result;
        }

        @Override
        public void updateFail(UpdateError error) {
            this.error = error;
        }
    }

    private static class Sync implements FinishListener {
        volatile List<FileInfo> files;
        volatile Collection<FileInfo> history;
        /**
         * Starts true and is ANDed on each callback, so a single call off the main looper makes it
         * false for good.
         */
        volatile boolean onMain = true;

        @Override
        public void success(List<FileInfo> files) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            this.files = files;
        }

        @Override
        public void allAlreadyDownLoaded(Collection<FileInfo> history) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            this.history = history;
        }
    }

    /**
     * fails stays null until onSealFinish, which the seal helper uses to tell when a download
     * round has ended.
     */
    private static class Seal extends Sync implements SealFinishListener {
        volatile List<FileInfo> fails;
        volatile UpdateError error;

        @Override
        public void onSealFail(UpdateError error) {
            this.error = error;
        }

        @Override
        public void onSealFinish(List<FileInfo> failFiles) {
            fails = failFiles;
        }
    }

    /**
     * Records the single report of successes and failures for all tasks of its proxy.
     */
    private static class Monitor implements com.qualator.scriptsync.listener.GlobalMonitor {
        volatile List<FileInfo> success;
        volatile List<FileInfo> fail;

        @Override
        public void downLoadComplete(List<FileInfo> successFiles, List<FileInfo> failFiles) {
            success = successFiles;
            fail = failFiles;
        }
    }
}
