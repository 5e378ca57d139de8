/*
 * Checks the rules behind request results through ApiExecManager with scripted replies. It covers
 * how the API error code and message are built from the status block for both JSON libraries, and
 * the order in which a failed Thor description is replaced. It also covers how 420011 parks
 * requests behind one token refresh until a login broadcast ends them, and how mock content stored
 * with mockserver.fill is split back into status and result. Each test queues replies before the
 * request that reads them.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.fenvolin.jalbelor.network.api.IAccount;
import com.fenvolin.jalbelor.network.callback.FixDefaultTypedCommonCallback;
import com.fenvolin.jalbelor.network.mock.MockManager;
import com.fenvolin.jalbelor.network.mock.ThorMockApi;
import com.qualator.framework.Framework;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules the requests rest on: API error check, description rewrite, parking, mock replies.
 */
public class NetworkRulesTest extends NetworkTestBase {

    @Test
    public void apiErrorAddsCodeAndStatusCodeForFastjsonAndOrgJsonBodies() throws Exception {
        apiToReplies();
        // code 2 plus status_code 3 gives API code 5, and the message is the description joined
        // with the missing status_reason.
        String failed = "{\"status\":{\"code\":2,\"status_code\":3,\"description\":\"desc\"},\"result\":{\"x\":1}}";
        replies.add(200, failed);
        Rec<JSONObject> fastjson = send(json());
        replies.add(200, failed);
        // The anonymous subclass keeps org.json.JSONObject readable as a type argument, the same
        // way json() does for the fastjson type.
        Rec<org.json.JSONObject> orgJson = send(new Rec<org.json.JSONObject>() {
        });
        // fastjson joins a missing status_reason as "null", org.json as "".
        assertEquals(5, fastjson.error().getApiErrorCode());
        assertEquals("descnull", fastjson.error().getErrorMsg());
        assertEquals(1, ((JSONObject) fastjson.error().getResult()).getIntValue("x"));
        assertEquals(5, orgJson.error().getApiErrorCode());
        assertEquals("desc", orgJson.error().getErrorMsg());

        // A body with no status block at all counts as success.
        replies.add(200, "{\"result\":{\"x\":1}}");
        assertEquals(1, result(send(json())).getIntValue("x"));
        // A code that is not a number yields API code -1.
        replies.add(200, "{\"status\":{\"code\":\"x\"}}");
        assertEquals(-1, send(json()).error().getApiErrorCode());
    }

    /**
     * Sends a.get with null params to whatever the API proxy currently points at, and waits until
     * the callback has finished.
     */
    private <T> Rec<T> send(Rec<T> rec) throws InterruptedException {
        ApiExecManager.getInstance().asyncRequest("a.get", null, rec);
        await(rec::done);
        return rec;
    }

    @Test
    public void thorFailureDescriptionIsRewrittenInOrder() throws Exception {
        thorToReplies();
        // Empty description, then negative code, then none applies, then no network.
        Object[][] cases = {{7, "", "系统开小差，请稍后再试"}, {-3, "own", "系统开小差，请稍后再试"},
                {7, "own", "own"}, {7, "own", "网络异常，请稍后重试"}};
        for (Object[] c : cases) {
            // The last case removes the active network before sending. Code 7 with own would
            // otherwise keep own, as the third case shows.
            if (c[2].equals("网络异常，请稍后重试")) {
                shadowOf((ConnectivityManager) Framework.appContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(null);
            }
            replies.add(200, reply((Integer) c[0], (String) c[1], "null"));
            Rec<JSONObject> rec = json();
            manager.asyncThorRequest("s", "n", "1.0", rec);
            await(rec::done);
            // Only the description is rewritten; the code always comes back as sent.
            assertEquals(c[0], rec.error().getApiErrorCode());
            assertEquals(c[2], rec.error().getDescription());
        }
    }

    @Test
    public void refreshCodeParksRequestsBehindOneRefreshAndEndsThemOnTheLoginBroadcast() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<String>();
        // Replaces the account service with a proxy that records each call and answers false for
        // boolean methods. isLogin therefore stays false and no refresh ever completes on its own.
        Framework.registerService("i_account", Proxy.newProxyInstance(IAccount.class.getClassLoader(),
                new Class<?>[]{IAccount.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        apiToReplies();
        replies.add(200, reply(420011, "refresh", "null"));
        replies.add(200, reply(420011, "refresh", "null"));
        Rec<JSONObject> first = json();
        Rec<JSONObject> second = json();
        manager.asyncRequest("a.get", null, first);
        manager.asyncRequest("a.get", null, second);
        // Parked requests still count as done, yet they hold neither result nor error, as the
        // asserts below show.
        await(() -> first.done() && second.done());
        // Two parked requests lead to a single startRefreshToken call.
        assertEquals(Collections.singletonList("startRefreshToken"), calls);
        assertTrue(first.results.isEmpty() && first.errors.isEmpty());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(Framework.appContext());
        // A login success replays both parked requests, and each replay gets the default
        // empty-queue reply.
        broadcasts.sendBroadcast(new Intent("qualator.intent.action.ACCOUNT_LOGIN_SUCCESS"));
        await(() -> first.results.size() == 1 && second.results.size() == 1);

        // Login fail and login cancel each end a parked request with its 420011 error instead of
        // replaying it.
        for (String action : Arrays.asList("qualator.intent.action.ACCOUNT_LOGIN_FAIL",
                "qualator.intent.action.ACCOUNT_LOGIN_CANCEL")) {
            replies.add(200, reply(420011, "refresh", "null"));
            Rec<JSONObject> parked = json();
            manager.asyncRequest("a.get", null, parked);
            await(parked::done);
            broadcasts.sendBroadcast(new Intent(action));
            await(() -> parked.errors.size() == 1);
            assertEquals(420011, parked.error().getApiErrorCode());
            assertTrue(parked.results.isEmpty());
        }
        // Six hits in total: the two parked requests, their two replays, and one parked request in
        // each of the two rounds.
        assertEquals(6, replies.hits.get());
    }

    @Test
    public void mockReplyIsSplitIntoStatusAndResult() throws Exception {
        // Stores content for three rule ids of the form scope/name/version. The rule for none gets
        // no content.
        fill("s/bad/1.0", reply(33, "mocked", "{\"x\":1}"));
        fill("s/text/1.0", reply(0, "", "\"plain\""));
        fill("s/list/1.0", reply(0, "", "[1,2]"));
        Rec<JSONObject> bad = json();
        // An anonymous subclass so that the String type argument can be read, making the plain
        // result arrive as a string.
        Rec<String> text = new Rec<String>() {
        };
        // Not anonymous: the List<Integer> type comes from the FixDefaultTypedCommonCallback that
        // wraps it.
        Rec<Object> list = new Rec<Object>();
        Rec<JSONObject> none = json();
        String[] names = {"bad", "text", "list", "none"};
        for (String name : names) {
            MockManager.setNeedMock(new ThorMockApi("s", name, "1.0"), true);
        }
        manager.asyncThorRequest("s", "bad", "1.0", bad);
        manager.asyncThorRequest("s", "text", "1.0", text);
        manager.asyncThorRequest("s", "list", "1.0",
                new FixDefaultTypedCommonCallback<Object>(new TypeReference<List<Integer>>() {
                }.getType(), list));
        manager.asyncThorRequest("s", "none", "1.0", none);
        // none is awaited on its error, because only the mock server's failure ends it.
        await(() -> bad.done() && text.done() && list.done() && none.errors.size() == 1);
        for (String name : names) {
            MockManager.setNeedMock(new ThorMockApi("s", name, "1.0"), false);
        }
        assertEquals(33, bad.error().getApiErrorCode());
        assertEquals("mocked", bad.error().getErrorMsg());
        assertEquals("plain", text.result());
        assertEquals(Arrays.asList(1, 2), list.result());
        // No content stored: the mock server's own failure.
        assertEquals(1, none.error().getApiErrorCode());
    }

    /**
     * Stores mock content for a rule id through the mockserver.fill Thor call, which the stub
     * answers.
     */
    private void fill(String ruleId, String content) throws InterruptedException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ruleId", ruleId);
        params.put("content", content);
        Rec<JSONObject> rec = json();
        manager.asyncThorRequest("vfeedback", "mockserver.fill", "1.0", params, rec);
        await(rec::done);
    }
}
