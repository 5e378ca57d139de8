/*
 * Drives ApiExecManager end to end against the stub server and the queued-reply server from
 * NetworkTestBase, with one test per feature: plain, encrypted and synchronous API requests,
 * session errors, every Thor overload, the real-name broadcast and dialog, mock fill and replay,
 * downloads, and the startup handlers. Each test sends requests with a Rec or Got callback. It
 * then blocks in await, which drains the main looper until the callback has finished, and asserts
 * on the JSON the stub echoes back. After apiToReplies or thorToReplies, each request takes the
 * next queued (status, body) in order, so replies must be added before the request that reads
 * them.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.fenvolin.android.kdnetworkadapter.exception.SyncRequestException;
import com.fenvolin.jalbelor.network.api.IAccount;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.fenvolin.jalbelor.network.mock.MockManager;
import com.fenvolin.jalbelor.network.mock.ThorMockApi;
import com.fenvolin.jalbelor.webview.ui.activity.BaseWebViewActivity;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.qualator.framework.Framework;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One test per feature of the network module, through ApiExecManager as the app starts it.
 */
public class ApiExecManagerTest extends NetworkTestBase {
    /**
     * A single-entry map that the stub echoes back under params (API) or param (Thor), so a test
     * checks that k arrives as v.
     */
    private final Map<String, String> params = Collections.singletonMap("k", "v");

    @Test
    public void plainRequestParsesTheReplyOnTheMainLooperOrInTheBackground() throws Exception {
        Rec<JSONObject> ui = json();
        Rec<JSONObject> background = json();
        // The three-argument form is expected to deliver success on the main looper and the
        // four-argument form with false off it, as the onMain asserts below check.
        manager.asyncRequest("shop.get", params, ui);
        manager.asyncRequest("shop.get", params, background, false);
        await(() -> ui.done() && background.done());
        JSONObject echo = result(ui);
        assertEquals("shop.get", echo.getString("api"));
        assertEquals("v", echo.getJSONObject("params").getString("k"));
        assertTrue(ui.onMain);
        assertFalse(background.onMain);

        // From here on the API proxy points at the Replies server, so each request below consumes
        // exactly one queued answer, in the order added.
        apiToReplies();
        replies.add(500, "down");
        replies.add(200, "{\"status\":{\"code\":0,\"status_code\":5,\"description\":\"d\"}}");
        // The first answer is HTTP 500 and is reported as the HTTP error code. The second is HTTP
        // 200 with code 0 and status_code 5, reported as API error code 0 + 5 = 5. The expected
        // value therefore also picks which getter to compare.
        for (int expected : new int[]{500, 5}) {
            Rec<JSONObject> failed = json();
            manager.asyncRequest("shop.get", params, failed);
            await(failed::done);
            assertEquals(expected, expected == 500 ? failed.error().getHttpErrorCode() : failed.error().getApiErrorCode());
        }
        // A success whose result is a plain value, not an object, is still a success.
        replies.add(200, reply(0, "", "\"done\""));
        Rec<JSONObject> plain = json();
        manager.asyncRequest("shop.close", params, plain);
        await(plain::done);
        // The callback receives the whole envelope, so the plain value is read straight from its
        // result key rather than from a nested object.
        assertEquals("done", plain.result().getString("result"));
    }

    @Test
    public void encryptedRequestSendsTheBodyEncryptedWithItsKid() throws Exception {
        Rec<JSONObject> defaultKid = json();
        Rec<JSONObject> givenKid = json();
        // asyncEncryptRequest uses the default kid, expected to be 1.1.0, while passing a version
        // string to asyncRequest sends that string as the kid.
        manager.asyncEncryptRequest("pay.get", params, defaultKid);
        manager.asyncRequest("pay.get", params, "2.0.0", givenKid);
        await(() -> defaultKid.done() && givenKid.done());
        // The stub server answers only a body that decrypts with the kid header.
        assertEquals("1.1.0", result(defaultKid).getJSONObject("headers").getString("kid"));
        assertEquals("2.0.0", result(givenKid).getJSONObject("headers").getString("kid"));
    }

    @Test
    public void syncRequestReturnsTheReplyOrThrows() throws Throwable {
        // The synchronous call returns the whole envelope parsed into the given class, which is
        // why the echo is read under result.
        assertEquals("v", manager.syncRequest("a.get", params, JSONObject.class)
                .getJSONObject("result").getJSONObject("params").getString("k"));
        assertEquals("1.1.0", manager.syncEncryptRequest("a.get", params, JSONObject.class)
                .getJSONObject("result").getJSONObject("headers").getString("kid"));
        apiToReplies();
        // The next API request gets HTTP 502, and the synchronous call surfaces it as a
        // SyncRequestException whose code is that HTTP status.
        replies.add(502, "bad gateway");
        try {
            manager.syncRequest("a.get", params, "", JSONObject.class);
            fail();
        } catch (SyncRequestException e) {
            assertEquals(502, e.getCode());
        }
    }

    @Test
    public void sessionErrorsSignOutOrReplayAfterTheTokenRefresh() throws Exception {
        // The account service is the one the app registers at startup, looked up under i_account.
        IAccount account = (IAccount) Framework.service("i_account");
        apiToReplies();
        // Each round queues one failing reply with that session code. The request must fail with
        // exactly that code and leave the account signed out.
        for (int code : new int[]{420010, 120}) {
            account.startRefreshToken();
            replies.add(200, reply(code, "session", "null"));
            Rec<JSONObject> rec = json();
            manager.asyncRequest("a.get", params, rec);
            await(rec::done);
            assertEquals(code, rec.error().getApiErrorCode());
            assertFalse(account.isLogin());
        }
        // 420011 parks the request; the account's refresh ends in the login broadcast, which
        // replays it.
        replies.add(200, reply(420011, "refresh", "null"));
        Rec<JSONObject> parked = json();
        manager.asyncRequest("a.get", params, parked);
        // A parked request gets its result only after the replay, so the wait is on a result
        // arriving rather than on done.
        await(() -> parked.results.size() == 1);
        assertTrue(account.isLogin());
        // Four requests reached the server: the two session failures, the parked 420011 reply, and
        // the replay, which is answered by the default empty-queue reply.
        assertEquals(4, replies.hits.get());

        // An env-changed broadcast is expected to clear the Login adaptee held by ThorManager. The
        // check runs after the main looper has delivered the broadcast.
        LocalBroadcastManager.getInstance(Framework.appContext())
                .sendBroadcast(new Intent("com.fenvolin.jalbelor.action.envChanged"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ThorManager.getInstance().getAdapteeManager().getLogin());
    }

    @Test
    public void thorRequestsReachTheGatewayForEachOverload() throws Exception {
        // Eight callbacks, one per async Thor overload below, where index i goes with the name n
        // plus i.
        List<Rec<JSONObject>> recs = new CopyOnWriteArrayList<Rec<JSONObject>>();
        for (int i = 0; i < 8; i++) {
            recs.add(json());
        }
        manager.asyncThorRequest("s", "n0", "1.0", recs.get(0));
        manager.asyncThorMergeRequest("s", "n1", "1.0", params, recs.get(1));
        manager.asyncThorRequest("s", "n2", "1.0", params, recs.get(2));
        manager.asyncThorRequest("s", "n3", "1.0", null, params, recs.get(3));
        manager.asyncThorRequest("s", "n4", "1.0", params, false, recs.get(4));
        manager.asyncThorRequest("s", "n5", "1.0", params, recs.get(5), false);
        manager.asyncThorRequest("s", "n6", "1.0", params, false, recs.get(6), true);
        manager.asyncThorRequest("s", "n7", "1.0", params, true, false, recs.get(7));
        await(() -> recs.stream().allMatch(Rec::done));
        for (int i = 0; i < 8; i++) {
            JSONObject echo = recs.get(i).result();
            // The echo reports scope, name and version separately. They are joined here to compare
            // against, for example, s/n3/1.0 for index 3.
            assertEquals("s/n" + i + "/1.0", echo.getString("scope") + "/" + echo.getString("name") + "/" + echo.getString("version"));
            // Only n0 is sent without params, so its echoed param has no k.
            assertEquals(i == 0 ? null : "v", echo.getJSONObject("param").getString("k"));
            // Only a request that needs login carries the login part of the context.
            assertEquals(i != 4 && i != 6 && i != 7, echo.getJSONObject("context").containsKey("is_login"));
        }

        // With the static type Object, Java binds these calls to the overloads that take an Object
        // argument.
        Object obj = params;
        String[] names = {
                manager.syncThorRequest("s", "m0", "1.0", JSONObject.class).getString("name"),
                manager.syncThorRequest("s", "m1", "1.0", obj, JSONObject.class).getString("name"),
                manager.syncThorRequest("s", "m2", "1.0", obj, false, JSONObject.class).getString("name"),
                manager.syncThorRequest("s", "m3", "1.0", null, params, false, JSONObject.class).getString("name"),
                manager.syncThorRequest("s", "m4", "1.0", params, true, JSONObject.class).getString("name"),
                manager.syncThorRequest("s", "m5", "1.0", params, true, false, JSONObject.class).getString("name"),
                manager.syncThorRequest("s", "m6", "1.0", true, false, JSONObject.class).getString("name")};
        for (int i = 0; i < names.length; i++) {
            assertEquals("m" + i, names[i]);
        }
        // Only Thor calls move to the Replies server. The next one gets status code 9, which the
        // synchronous call throws as a SyncRequestException with code 9.
        thorToReplies();
        replies.add(200, reply(9, "nine", "null"));
        try {
            manager.syncThorRequest("s", "m", "1.0", JSONObject.class);
            fail();
        } catch (SyncRequestException e) {
            assertEquals(9, e.getCode());
        }
    }

    @Test
    public void realNameCodeSendsTheBroadcastAndOpensTheDialogsPage() throws Exception {
        List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
        // Collects every needRealCertify broadcast, so the wait below can require exactly one.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(Framework.appContext())
                .registerReceiver(receiver, new IntentFilter("com.fenvolin.jalbelor.action.needRealCertify"));
        // An activity is set up before the request, because the test later expects a dialog to be
        // showing.
        Robolectric.buildActivity(BaseWebViewActivity.class).setup();
        thorToReplies();
        // Code 20 with an authPageUrl in the result is the real-name case that triggers both the
        // broadcast and the dialog.
        replies.add(200, reply(20, "certify", "{\"authPageUrl\":\"http://127.0.0.1/auth\"}"));
        Rec<JSONObject> rec = json();
        manager.asyncThorRequest("s", "n", "1.0", rec);
        await(() -> rec.done() && broadcasts.size() == 1);
        LocalBroadcastManager.getInstance(Framework.appContext()).unregisterReceiver(receiver);
        // The callback finished without onFail being called, so the real-name code is not reported
        // as an error.
        assertTrue(rec.errors.isEmpty());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pressing the positive button is expected to start BaseWebViewActivity with the
        // authPageUrl as its url extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/auth", page.getStringExtra("url"));
    }

    @Test
    public void mockRuleFillsTheLiveResultThenAnswersFromTheMockServer() throws Exception {
        ThorMockApi api = new ThorMockApi("s", "live", "1.0");
        // With fill on, the live reply is stored as mock content and the fill flag then clears
        // itself, which the wait checks.
        MockManager.setNeedFill(api, true);
        Rec<JSONObject> live = json();
        manager.asyncThorRequest("s", "live", "1.0", params, live);
        await(() -> live.done() && !MockManager.needFill(api));

        MockManager.setNeedMock(api, true);
        Rec<JSONObject> mocked = json();
        // The params differ, yet the reply still echoes v, which shows the answer is the stored
        // live result and not a new call.
        manager.asyncThorRequest("s", "live", "1.0", Collections.singletonMap("k", "other"), mocked);
        await(mocked::done);
        MockManager.setNeedMock(api, false);
        assertEquals("v", mocked.result().getJSONObject("param").getString("k"));
    }

    @Test
    public void thorDownloadWritesTheFileAtCachePath() throws Exception {
        // The stub serves files under root at /files, so this file is fetched from
        // /files/app/a.js.
        File source = new File(root, "app/a.js");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // cache/sub does not exist yet, so the download must create the missing directories.
        File target = new File(root, "cache/sub/a.js");
        Got callback = new Got();
        manager.asyncThorDownloadRequest(stub.baseUrl() + "/files/app/a.js", target.getPath(), callback);
        // A missing file yields a 404 IRequestError. Both downloads share one Got, so the two
        // results may arrive in either order and are told apart by type.
        manager.asyncThorDownloadRequest(stub.baseUrl() + "/files/app/none.js", target.getPath() + "2", callback);
        await(() -> callback.got.size() == 2);
        for (Object result : callback.got) {
            if (result instanceof File) {
                assertEquals(target, result);
                assertEquals("hello", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            } else {
                assertEquals(404, ((IRequestError) result).getHttpErrorCode());
            }
        }
    }

    @Test
    public void startupHandlersAddHeadersRewriteUrlsAndSignOut() throws Exception {
        Rec<JSONObject> rec = json();
        manager.asyncRequest("a.get", params, rec);
        await(rec::done);
        JSONObject headers = result(rec).getJSONObject("headers");
        // These headers are added by the startup handlers to every API request, as the echo shows.
        assertEquals("android", headers.getString("platform"));
        assertEquals("local", headers.getString("net_timestamp_type"));
        assertTrue(Long.parseLong(headers.getString("net_timestamp")) > 0);

        // An address on the online proxy is sent to the current (test) env's proxy.
        System.setProperty("wd.proxy.online", "http://127.0.0.1:1/online");
        File target = new File(root, "echo.json");
        Got got = new Got();
        // The URL uses the online prefix set just above. The stub can only answer echo.api if the
        // handler rewrites that prefix to the test env proxy.
        manager.asyncThorDownloadRequest("http://127.0.0.1:1/online/v1/echo.api", target.getPath(), got);
        await(() -> got.got.size() == 1);
        // Cleared right away so that later requests see no online proxy.
        System.clearProperty("wd.proxy.online");
        assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).contains("\"api\":\"echo.api\""));

        // Need-login and refresh-token sign out through the Login adaptee.
        IAccount account = (IAccount) Framework.service("i_account");
        thorToReplies();
        // Thor codes 10 and 11 must fail with that code and leave the account signed out.
        for (int code : new int[]{10, 11}) {
            account.startRefreshToken();
            replies.add(200, reply(code, "login", "null"));
            Rec<JSONObject> failed = json();
            manager.asyncThorRequest("s", "n", "1.0", failed);
            await(failed::done);
            assertEquals(code, failed.error().getApiErrorCode());
            assertFalse(account.isLogin());
        }
    }
}
