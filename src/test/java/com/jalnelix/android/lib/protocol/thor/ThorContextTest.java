/*
 * Checks the common context map that ThorManager's Thor context builds for the running app,
 * calling create with or without a user commit. It covers which keys are built once and which are
 * fetched again (oaid), the login keys that appear only with a user commit, how JSON-shaped MAC
 * values are unwrapped, and how the active network maps to a generation label. It also covers the
 * feature flag string and that cuid and suid stay the same across a reinit. Most tests change
 * Robolectric shadows and then call create again, so they depend on which values are cached and
 * which are read fresh.
 */
package com.jalnelix.android.lib.protocol.thor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.jalnelix.android.lib.adaptee.Login;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Rules of the Thor common context, through the context ThorManager creates for the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class ThorContextTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Passes null for the other three arguments, so only the user-commit flag varies across calls.
     */
    private static Map<String, Object> create(boolean hasUserCommit) {
        return ThorManager.getInstance().getThorContext().create(hasUserCommit, null, null, null);
    }

    /** The system's id provider, answering with whatever {@link #oaid} holds. */
    public static class OaidProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, so each test sets the value
         * before the context queries it.
         */
        static String oaid;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            cursor.addRow(new Object[]{oaid});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void staticKeysAreBuiltOnceWhileAnEmptyOaidIsFetchedAgain() {
        Map<String, Object> first = create(false);
        // No provider is registered yet, so the oaid comes out empty.
        assertEquals("", first.get("oaid"));

        // The brand changes after the first build. The second map still has the first brand, which
        // shows that static keys are cached.
        ShadowBuild.setBrand("Other Brand");
        OaidProvider.oaid = "oaid-1";
        Robolectric.setupContentProvider(OaidProvider.class, "com.vivo.vms.IdProvider");
        Map<String, Object> second = create(false);
        assertEquals("oaid-1", second.get("oaid"));
        assertEquals(first.get("brand"), second.get("brand"));
        assertEquals(first.get("cuid"), second.get("cuid"));

        OaidProvider.oaid = "oaid-2";
        // Once a non-empty oaid has been fetched it is kept, so the new provider value is ignored.
        assertEquals("oaid-1", create(false).get("oaid"));
    }

    @Test
    public void loginKeysComeOnlyWithAUserCommit() {
        // the app's account starts signed out
        assertEquals("0", create(true).get("is_login"));
        assertFalse(create(true).containsKey("uid"));

        // A null shop id from the adaptee comes out as an empty string in the context.
        ThorManager.getInstance().getAdapteeManager().setLogin(new Login() {
            public String getUID(Context c) { return "u1"; }
            public String getAccessToken(Context c) { return "t1"; }
            public String getShopID(Context c) { return null; }
            public String getDUID(Context c) { return "d1"; }
            public void logout(Context c, String reason) { }
        });
        Map<String, Object> committed = create(true);
        assertEquals("1", committed.get("is_login"));
        assertEquals("u1", committed.get("uid"));
        assertEquals("t1", committed.get("login_token"));
        assertEquals("d1", committed.get("duid"));
        assertEquals("", committed.get("shop_id"));

        // Without a user commit none of the login keys are present, even while a login is set.
        Map<String, Object> plain = create(false);
        for (String key : new String[]{"is_login", "uid", "login_token", "duid", "shop_id"}) {
            assertFalse(key, plain.containsKey(key));
        }
    }

    @Test
    public void macValuesShapedLikeJsonAreUnwrapped() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // getMac is a private static method of the nested StaticApiContext class. It is reached by
        // reflection and invoked with null as the receiver.
        Method getMac = Class.forName(ThorContextImpl.class.getName() + "$StaticApiContext")
                .getDeclaredMethod("getMac", Context.class);
        getMac.setAccessible(true);

        // the device mac tries "MAC" first, the wifi's bssid "mac" first
        shadowOf(info).setMacAddress("{\"mac\":\"aa:aa\",\"MAC\":\"BB:BB\"}");
        shadowOf(info).setBSSID("{\"mac\":\"aa:aa\",\"MAC\":\"BB:BB\"}");
        assertEquals("BB:BB", getMac.invoke(null, app));
        // wmac is taken from the BSSID, which prefers the lowercase key.
        assertEquals("aa:aa", create(false).get("wmac"));

        // When only one key is present, each side falls back to that key.
        shadowOf(info).setMacAddress("{\"mac\":\"aa:aa\"}");
        shadowOf(info).setBSSID("{\"MAC\":\"BB:BB\"}");
        assertEquals("aa:aa", getMac.invoke(null, app));
        assertEquals("BB:BB", create(false).get("wmac"));

        // no usable key, or no JSON at all: the raw value
        shadowOf(info).setMacAddress("{\"id\":1}");
        shadowOf(info).setBSSID("11:22:33:44:55:66");
        assertEquals("{\"id\":1}", getMac.invoke(null, app));
        assertEquals("11:22:33:44:55:66", create(false).get("wmac"));
    }

    /**
     * Makes a connected NetworkInfo of the given type and subtype the active one.
     */
    private static void network(Context app, int type, int subtype) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    @Test
    public void networkTypesMapToTheirGeneration() {
        network(app, ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("WIFI", create(false).get("network"));
        network(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", create(false).get("network"));
        network(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("3G", create(false).get("network"));
        network(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        // An unknown mobile subtype is reported as 3G, the same as UMTS.
        assertEquals("3G", create(false).get("network"));
        network(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        Map<String, Object> lte = create(false);
        assertEquals("4G", lte.get("network"));
        // subtype number and name; the platform gives this network no name
        assertEquals("13_null", lte.get("net_subtype"));
        network(app, ConnectivityManager.TYPE_ETHERNET, 0);
        // A type that is neither wifi nor mobile is reported as UNKNOWN.
        assertEquals("UNKNOWN", create(false).get("network"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Map<String, Object> none = create(false);
        // With no active network, the label is UNKNOWN and the subtype is an empty string.
        assertEquals("UNKNOWN", none.get("network"));
        assertEquals("", none.get("net_subtype"));
    }

    @Test
    public void featureFlagsFollowTheDeviceChecks() {
        // Five letter|flag pairs in a fixed order, all F on the default Robolectric device.
        assertEquals("E|F,H|F,P|F,R|F,W|F", create(false).get("feature"));

        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/user/test-keys");
        // 10 * 100000 + 10123 = 1010123, which is app id 10123 in user 10 under Android's range of
        // 100000 uids per user.
        ShadowProcess.setUid(10 * 100000 + 10123);
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        // After the fingerprint, uid and installed-package changes, E, P and W turn to T while H
        // and R stay F.
        assertEquals("E|T,H|F,P|T,R|F,W|T", create(false).get("feature"));
    }

    @Test
    public void cuidAndSuidStayTheSameAcrossARestart() {
        String cuid = ThorStatisticsProvider.getCUID(app);
        String suid = ThorStatisticsProvider.getSUID(app);
        // The two ids are generated separately and must differ.
        assertNotEquals(cuid, suid);

        // Reinitialising ThorManager with a new configuration must not regenerate either id.
        ThorManager.getInstance().init(app, ThorConfiguration.newBuilder().env(1).json(1).build());
        assertEquals(cuid, ThorStatisticsProvider.getCUID(ThorManager.getInstance().getContext()));
        assertEquals(suid, ThorStatisticsProvider.getSUID(ThorManager.getInstance().getContext()));
    }
}
