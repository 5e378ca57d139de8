/*
 * Builds the flat map of request parameters by merging three sources. The first is app and device
 * values gathered once and cached for the whole process. The second is network, location and
 * environment values read again on every call. The third is account values, added only when the
 * caller passes hasUserCommit. The outer create calls the three nested ThorContext implementations
 * in order and copies their non-empty results into a new HashMap, so a later source would
 * overwrite an earlier one on a shared key. Each getter reads its inputs from the ThorManager
 * singleton and platform services, and most of them turn missing values or caught errors into
 * fallback strings.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.jalnelix.android.lib.adaptee.Channel;
import com.jalnelix.android.lib.adaptee.Locate;
import com.jalnelix.android.lib.adaptee.Login;
import com.jalnelix.android.lib.protocol.thor.utils.DiskUtil;
import com.jalnelix.android.lib.protocol.thor.utils.MemoryUtil;

import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Default implementation of ThorContext
 */
final class ThorContextImpl implements ThorContext {
    /**
     * The three sources are held per instance, but the static values are cached in a static field
     * of StaticApiContext, so every ThorContextImpl shares one cache.
     */
    private StaticApiContext staticApiContext = new StaticApiContext();
    private DynamicApiContext dynamicApiContext = new DynamicApiContext();
    private LoginApiContext loginApiContext = new LoginApiContext();

    public ThorContextImpl() {

    }

    /**
     * Returns false for a null context or a missing PackageManager, so callers skip the guarded
     * API and return their fallback. Otherwise it checks whether this app's own package holds the
     * permission.
     */
    private static boolean checkPermissions(Context context, String permission) {
        if (context == null) return false;
        PackageManager pm = context.getPackageManager();
        if (pm == null) return false;
        return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Static values go in first, then dynamic ones, then login ones, and each putAll overwrites
     * keys already present; the key sets shown do not overlap. Login values are merged only when
     * hasUserCommit is true, a second guard on top of LoginApiContext returning null in that case.
     * Copying into a fresh map means callers can change the result without touching the shared
     * static cache.
     */
    @Override
    public Map<String, Object> create(boolean hasUserCommit, String pageName, String pageExtra, String extra) {
        Map<String, Object> staticParams = staticApiContext.create(hasUserCommit, pageName, pageExtra, extra);

        Map<String, Object> dynamicParams = dynamicApiContext.create(hasUserCommit, pageName, pageExtra, extra);

        Map<String, Object> loginParams = loginApiContext.create(hasUserCommit, pageName, pageExtra, extra);

        Map<String, Object> params = new HashMap<>();

        if (staticParams != null && staticParams.size() > 0) {
            params.putAll(staticParams);
        }

        if (dynamicParams != null && dynamicParams.size() > 0) {
            params.putAll(dynamicParams);
        }

        if (hasUserCommit && (loginParams != null && loginParams.size() > 0)) {
            params.putAll(loginParams);
        }

        return params;
    }


    /**
     * Gathers app identity and device hardware values, computing them once and serving them from a
     * static cache afterwards.
     */
    private static class StaticApiContext implements ThorContext {
        /**
         * Shared by all instances. An empty map means not yet filled, which is the condition
         * getCacheParams tests before collecting.
         */
        private static Map<String, Object> cacheStaticParam = new HashMap<>();
        private static final Object LOCK = new Object();

        /**
         * Ignores every argument and returns the cached map itself, not a copy.
         */
        @Override
        public Map<String, Object> create(boolean hasUserCommit, String pageName, String pageExtra, String extra) {
            return getCacheParams();
        }

        /**
         * Looks up this package with flags 0 and returns its versionName as reported. A missing
         * context, PackageManager or package info, or any thrown error, gives an empty string.
         */
        private static String getAppVersion(Context context) {
            if (context == null) return "";
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    if (pi != null) return pi.versionName;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * The context is only checked for null. The id itself comes from the ThorManager
         * singleton, and any error there gives an empty string.
         */
        private static String getAppID(Context context) {
            if (context == null) return "";
            try {
                return ThorManager.getInstance().getAppId();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Delegates to the Channel adaptee registered with ThorManager. No adaptee, a null answer
         * or a thrown error all yield an empty string.
         */
        private static String getChannel(Context context) {
            if (context == null) return "";
            try {
                Channel channel = ThorManager.getInstance().getAdapteeManager().getChannel();
                if (channel == null) {
                    return "";
                } else {
                    String ret = channel.channel(context);
                    if (ret == null) return "";
                    return ret;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Same lookup as getChannel, but asks the Channel adaptee for its build value, with the
         * same empty-string fallbacks.
         */
        private static String getBuild(Context context) {
            if (context == null) return "";
            try {
                Channel channel = ThorManager.getInstance().getAdapteeManager().getChannel();
                if (channel == null) {
                    return "";
                } else {
                    String ret = channel.build(context);
                    if (ret == null) return "";
                    return ret;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        private static String getPlatform(Context context) {
            return "android";
        }

        /**
         * Spaces become underscores so the value stays one token, e.g. a brand of "Foo Bar" is
         * sent as "Foo_Bar". A null Build.BRAND gives an empty string.
         */
        private static String getBrand(Context context) {
            if (Build.BRAND == null) return "";
            String ret = Build.BRAND.replaceAll(" ", "_");
            if (ret == null) return "";
            return ret;
        }

        /**
         * Same treatment as getBrand applied to Build.MODEL, which is sent under the mid key.
         */
        private static String getMid(Context context) {
            if (Build.MODEL == null) return "";
            String ret = Build.MODEL.replaceAll(" ", "_");
            if (ret == null) return "";
            return ret;
        }

        /**
         * Reads the default display size in pixels into a Point. A missing context, service or
         * display, or a thrown error, gives null, which getCacheParams turns into empty w and h
         * values.
         */
        private static Point getScreenSize(Context context) {
            if (context == null) return null;
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) return null;
                Display display = wm.getDefaultDisplay();
                if (display == null) return null;
                Point point = new Point();
                display.getSize(point);
                return point;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The API level as a decimal string, e.g. level 29 gives "29".
         */
        private static String getOS(Context context) {
            return "" + Build.VERSION.SDK_INT;
        }

        /**
         * Build.SERIAL is returned as is, without the null-to-empty step the other getters apply.
         */
        private static String getSerialNum(Context context) {
            return Build.SERIAL;
        }

        //sim_serial_number
        private static String getICCID(Context context) {
            // The SIM serial is queried only when READ_PHONE_STATE is granted. Without the
            // permission, or when the call throws, the result is an empty string. getIMEI and
            // getIMSI follow the same pattern for the device id and the subscriber id.
            if (context == null) return "";
            String iccid = null;
            try {
                if (checkPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager == null) return "";
                    iccid = telephonyManager.getSimSerialNumber();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return iccid == null ? "" : iccid;
        }

        private static String getIMEI(Context context) {
            if (context == null) return "";
            String imei = null;
            try {
                if (checkPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager == null) return "";
                    imei = telephonyManager.getDeviceId();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return imei == null ? "" : imei;
        }

        /**
         * Public, unlike its siblings, but it has the same permission check and the same
         * empty-string fallbacks.
         */
        public static String getIMSI(Context context) {
            if (context == null) return "";
            String imsi = null;
            try {
                if (checkPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager == null) return "";
                    imsi = telephonyManager.getSubscriberId();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return imsi == null ? "" : imsi;
        }

        /**
         * Reads the secure ANDROID_ID setting. Only a null context or a thrown error is mapped to
         * an empty string here.
         */
        private static String getAndroidId(Context context) {
            if (context == null) return "";
            try {
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Prefers the JVM os.arch property, e.g. "aarch64". When that is null or empty it falls
         * back to Build.CPU_ABI, and to Build.CPU_ABI2 only when CPU_ABI is null.
         */
        private static String getMachineName(Context context) {
            String machineName = System.getProperty("os.arch");
            if (!TextUtils.isEmpty(machineName)) {
                return machineName;
            }
            machineName = Build.CPU_ABI;
            if (Build.CPU_ABI == null) {
                machineName = Build.CPU_ABI2;
            }
            return machineName;
        }

        /**
         * True only when the configuration is in debug mode and mock cuid is switched on;
         * getCacheParams then reuses the cuid as the suid.
         */
        private static boolean checkIsMockCuid() {
            return ThorManager.getInstance().getConfiguration().isDebug() && ThorManager.getInstance().getConfiguration().isMockCuidEnable();
        }

        /**
         * getCUID, getSUID and getOAID delegate to ThorStatisticsProvider with no error handling
         * of their own. getCacheParams maps null or empty results to empty strings.
         */
        private static String getCUID(Context context) {
            return ThorStatisticsProvider.getCUID(context);
        }

        private static String getSUID(Context context) {
            return ThorStatisticsProvider.getSUID(context);
        }

        private static String getOAID(Context context) {
            return ThorStatisticsProvider.getOAID(context);
        }

        /**
         * Returns the mac address, unwrapping it when the raw value is a JSON object
         */
        private static String getMac(Context context) {
            // Only a value that begins with { and ends with } is parsed as JSON. The "MAC" key is
            // tried before "mac", and optString yields an empty string for a missing key, so
            // {"mac":"aa:bb"} returns "aa:bb". If both keys are empty or parsing fails, the raw
            // string is returned unchanged.
            String rawMac = getMacRaw(context);
            if (rawMac != null && rawMac.startsWith("{") && rawMac.endsWith("}")) {
                try {
                    JSONObject object = new JSONObject(rawMac);
                    String mac = object.optString("MAC");
                    if (mac == null || mac.length() == 0) {
                        mac = object.optString("mac");
                    }
                    if (mac != null && mac.length() > 0) {
                        return mac;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return rawMac;
        }

        /**
         * Starts from the zero address and replaces it with the address reported for the current
         * Wi-Fi connection whenever that address is non-empty.
         */
        private static String getMacRaw(Context context) {
            if (context == null) return "00:00:00:00:00:00";
            String macAddress = "00:00:00:00:00:00";
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        String address = wifiInfo.getMacAddress();
                        if (address != null && address.length() > 0) {
                            macAddress = address;
                            // Strips NUL characters and any literal text "null" from the reported
                            // value. If nothing remains, the isEmpty check at the end restores the
                            // zero address.
                            macAddress = macAddress.replaceAll("\0", "");
                            macAddress = macAddress.replaceAll("null", "");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // fall back to the network interfaces when no usable mac is reported
            if (macAddress == null || TextUtils.equals(macAddress, "00:00:00:00:00:00") || TextUtils.equals(macAddress, "02:00:00:00:00:00")) {
                // The zero address and 02:00:00:00:00:00 both count as having no usable value. In
                // that case the hardware address of interface eth1 is read instead, or of wlan0
                // when eth1 does not exist.
                try {
                    NetworkInterface netInterface = NetworkInterface.getByName("eth1");
                    if (netInterface == null) {
                        netInterface = NetworkInterface.getByName("wlan0");
                    }
                    if (netInterface != null) {
                        byte[] addrBytes = netInterface.getHardwareAddress();
                        if (addrBytes != null) {
                            StringBuilder addrSb = new StringBuilder();
                            // Each byte is printed as two uppercase hex digits followed by a
                            // colon. Formatter treats a negative byte as unsigned, so bytes 0x0A
                            // and -1 give "0A:FF:", and the trailing colon removed below leaves
                            // "0A:FF".
                            for (byte b : addrBytes) {
                                addrSb.append(String.format("%02X:", b));
                            }
                            if (addrSb.length() > 0) {
                                addrSb.deleteCharAt(addrSb.length() - 1);
                            }
                            macAddress = addrSb.toString();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // An interface with an empty hardware address builds an empty string, which is turned
            // back into the zero address, so the result is never empty.
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = "00:00:00:00:00:00";
            }
            return macAddress;
        }

        /**
         * Fills the cache on first use. The outer size check skips locking once values exist, and
         * the check repeated under LOCK stops a thread that waited for the lock from collecting
         * again. The field is replaced only after every entry has been put into the new map.
         */
        public static Map<String, Object> getCacheParams() {
            if (cacheStaticParam == null || cacheStaticParam.size() == 0) {
                // lazy initialization, checked again under the lock
                synchronized (LOCK) {
                    // Every value is collected from the context held by ThorManager; a null
                    // context makes most getters return empty strings.
                    Context context = ThorManager.getInstance().getContext();
                    if (cacheStaticParam == null || cacheStaticParam.size() == 0) {
                        Map<String, Object> staticParams = new HashMap<>();
                        String appVersion = getAppVersion(context);

                        String appId = getAppID(context);

                        String channel = getChannel(context);

                        String build = getBuild(context);

                        String platform = getPlatform(context);

                        staticParams.put("appv", appVersion);
                        staticParams.put("appid", appId);
                        staticParams.put("channel", channel);
                        staticParams.put("build", build);
                        staticParams.put("platform", platform);

                        //device
                        String brand = getBrand(context);
                        String machineName = getMachineName(context);
                        Point point = getScreenSize(context);
                        // Width and height are sent as decimal strings, e.g. a 1080 by 2340 screen
                        // gives w "1080" and h "2340". No size gives empty strings.
                        String w = point == null ? "" : (point.x + "");
                        String h = point == null ? "" : (point.y + "");

                        staticParams.put("brand", brand);
                        staticParams.put("machine_model", machineName);
                        staticParams.put("w", w);
                        staticParams.put("h", h);

                        //OS
                        String os = getOS(context);
                        staticParams.put("os", os);

                        String mid = getMid(context);
                        staticParams.put("mid", mid);

                        String serialNumber = getSerialNum(context);
                        staticParams.put("serial_num", serialNumber);

                        String iccid = getICCID(context);
                        staticParams.put("iccid", iccid);

                        String imei = getIMEI(context);
                        staticParams.put("imei", imei);

                        String imsi = getIMSI(context);
                        staticParams.put("imsi", imsi);

                        String cuid = getCUID(context);

                        // with a mocked cuid the suid mirrors the cuid
                        String suid;
                        if (checkIsMockCuid()) {
                            suid = cuid;
                        } else {
                            suid = getSUID(context);
                        }

                        String oaid = getOAID(context);

                        //uuid
                        staticParams.put("cuid", cuid == null || cuid.length() == 0 ? "" : cuid);
                        staticParams.put("suid", suid == null || suid.length() == 0 ? "" : suid);
                        staticParams.put("oaid", oaid == null || oaid.length() == 0 ? "" : oaid);

                        String mac = getMac(context);
                        // The device's own address goes under mac, while DynamicApiContext sends
                        // the connected access point's BSSID under wmac.
                        staticParams.put("mac", mac);

                        //Android ID
                        String androidId = getAndroidId(context);
                        staticParams.put("android_id", androidId);
                        cacheStaticParam = staticParams;
                    }
                }
            } else {
                // On a cache hit only the oaid is retried. If it was empty when cached, it is
                // looked up again and the cached map is updated in place, so later calls can pick
                // up an oaid that became available after the first collection.
                Context context = ThorManager.getInstance().getContext();
                String oaid = (String) cacheStaticParam.get("oaid");
                if (oaid == null || oaid.length() == 0) {
                    oaid = getOAID(context);
                    cacheStaticParam.put("oaid", oaid == null || oaid.length() == 0 ? "" : oaid);
                }
            }
            return cacheStaticParam;
        }
    }


    /**
     * Collects values that can change between calls, such as foreground state, network, location,
     * Wi-Fi and environment flags. It builds a new map each time and caches nothing.
     */
    private static class DynamicApiContext implements ThorContext {

        /**
         * The arguments are ignored. The context comes from ThorManager and may be null, in which
         * case each getter returns its own fallback.
         */
        @Override
        public Map<String, Object> create(boolean hasUserCommit, String pageName, String pageExtra, String extra) {
            Map<String, Object> dynamicParams = new HashMap<>();
            Context context = ThorManager.getInstance().getContext();
            doCreate(context, dynamicParams);
            return dynamicParams;
        }

        /**
         * All getters run before any entry is put, and every call that completes puts the same
         * twelve keys, whatever the getters return.
         */
        private void doCreate(Context context, Map<String, Object> map) {
            String appStatus = getAppStatus(context);

            String net = getNetwork(context);

            String netSubtype = getNetSubType(context);

            String mobileStation = getMobileStation(context);

            String lon;
            String alt;
            String lat;

            // A missing location gives empty lon, alt and lat. Otherwise each null value becomes
            // "".
            Locate.LocationInfo location = getLocation(context);
            if (location == null) {
                lon = "";
                alt = "";
                lat = "";
            } else {
                lon = location.getLon();
                if (lon == null) lon = "";
                alt = location.getAlt();
                if (alt == null) alt = "";
                lat = location.getLat();
                if (lat == null) lat = "";
            }

            //wifi_ssid
            String wifiSsid = getWifiSSID(context);

            //wifi_bssid
            String bssid = getWifiBSSID(context);

            // disk_capacity
            String diskSize = DiskUtil.getDiskSize(context);

            // memory
            String memory = MemoryUtil.getMemorySize(context);

            String feature = getFeature(context);

            map.put("app_status", appStatus);
            map.put("network", net);
            map.put("net_subtype", netSubtype);
            map.put("mobile_station", mobileStation);
            map.put("lon", lon);
            map.put("alt", alt);
            map.put("lat", lat);
            map.put("wssid", wifiSsid);
            // The connected access point's BSSID is sent under the wmac key and the network name
            // under wssid.
            map.put("wmac", bssid);
            map.put("disk_capacity", diskSize);
            map.put("memory", memory);
            map.put("feature", feature);
        }

        /**
         * These codes are only translated by getNetworkTypeStr. Any value outside 0 to 3 prints as
         * "UNKNOWN".
         */
        public static final int NETWORKTYPE_WIFI = 0;
        public static final int NETWORKTYPE_2G = 1;
        public static final int NETWORKTYPE_3G = 2;
        public static final int NETWORKTYPE_4G = 3;
        public static final int NETWORKTYPE_UNKNOWN = 4;

        private static String getNetworkTypeStr(int type) {
            switch (type) {
                case NETWORKTYPE_WIFI:
                    return "WIFI";
                case NETWORKTYPE_2G:
                    return "2G";
                case NETWORKTYPE_3G:
                    return "3G";
                case NETWORKTYPE_4G:
                    return "4G";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * A null context gives UNKNOWN directly. Otherwise the active network is classified by
         * getNetworkType and turned into its label, e.g. an active LTE mobile network gives "4G"
         * and no active network gives "UNKNOWN".
         */
        private static String getNetwork(Context context) {
            if (context == null) return "UNKNOWN";
            NetworkInfo networkInfo = getNetworkInfo(context);
            return getNetworkTypeStr(getNetworkType(context, networkInfo));
        }

        /**
         * Joins the numeric subtype and its name with an underscore, e.g. subtype 13 named LTE
         * gives "13_LTE". No active network gives an empty string, while a null context gives
         * UNKNOWN.
         */
        private static String getNetSubType(Context context) {
            if (context == null) return "UNKNOWN";
            NetworkInfo networkInfo = getNetworkInfo(context);
            return networkInfo == null ? "" : networkInfo.getSubtype() + "_" + networkInfo.getSubtypeName();
        }

        /**
         * Wi-Fi maps to WIFI. For mobile networks, GPRS, EDGE and CDMA count as 2G, LTE as 4G, and
         * every other mobile subtype as 3G. Any other connection type, or no network at all, stays
         * UNKNOWN.
         */
        private static int getNetworkType(Context context, NetworkInfo networkInfo) {
            int netType = NETWORKTYPE_UNKNOWN;
            if (networkInfo == null || context == null) return netType;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = NETWORKTYPE_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        netType = NETWORKTYPE_2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = NETWORKTYPE_4G;
                        break;
                    default:
                        netType = NETWORKTYPE_3G;
                        break;
                }
            }
            return netType;
        }

        /**
         * Returns the currently active network. Null is returned when there is none, when the
         * service is missing, or when the call throws.
         */
        private static NetworkInfo getNetworkInfo(Context context) {
            if (context == null) return null;
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) return null;
                return connectivityManager.getActiveNetworkInfo();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Asks the Locate adaptee registered with ThorManager for a location. A missing adaptee or
         * a thrown error gives null, which doCreate turns into empty lon, alt and lat.
         */
        private static Locate.LocationInfo getLocation(Context context) {
            if (context == null) return null;
            try {
                Locate locate = ThorManager.getInstance().getAdapteeManager().getLocate();
                if (locate == null) {
                    // no location provider
                    return null;
                }
                return locate.locate();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * Counts the cells reported and returns the count as a string, e.g. three entries give
         * "3". It needs ACCESS_COARSE_LOCATION, and checkPermissions also rejects a null context.
         * Without the permission, with no cells, or when a call throws, the result is "0". From
         * Android Q the count comes from getAllCellInfo, and before that from
         * getNeighboringCellInfo.
         */
        private static String getMobileStation(Context context) {
            String ret = "0";
            try {
                if (checkPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telMan == null) return ret;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        List<CellInfo> allCellInfo = telMan.getAllCellInfo();
                        if (allCellInfo == null || allCellInfo.size() == 0) {
                            return ret;
                        } else {
                            return allCellInfo.size() + "";
                        }
                    } else {
                        List<NeighboringCellInfo> list = telMan.getNeighboringCellInfo();
                        if (list == null || list.size() == 0) {
                            return ret;
                        } else {
                            return list.size() + "";
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Returns the SSID exactly as WifiInfo reports it. A null context throws inside the try
         * and gives an empty string, as does a missing service or missing connection info.
         */
        private static String getWifiSSID(Context context) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) return "";

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo == null) return "";

                return wifiInfo.getSSID();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Physical address of the connected wifi
         */
        private static String getWifiBSSID(Context context) {
            // Parsed as JSON only when wrapped in braces. Here "mac" is tried before "MAC", the
            // reverse of getMac, and when both are empty the raw string is kept. For example,
            // {"MAC":"aa:bb"} gives "aa:bb" and {} gives "{}".
            String rawBssid = getWifiBSSIDRaw(context);
            if (rawBssid == null || !rawBssid.startsWith("{") || !rawBssid.endsWith("}")) {
                return rawBssid;
            }
            try {
                JSONObject object = new JSONObject(rawBssid);
                String bssid = object.optString("mac");
                if (bssid == null || bssid.length() == 0) {
                    bssid = object.optString("MAC");
                }
                if (bssid == null || bssid.length() <= 0) {
                    bssid = rawBssid;
                }
                return bssid;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rawBssid;
        }

        /**
         * Same lookups as getWifiSSID, but returns the BSSID of the current connection. A missing
         * context, service or connection info, or any thrown error, gives an empty string.
         */
        private static String getWifiBSSIDRaw(Context context) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) return "";

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo == null) return "";

                return wifiInfo.getBSSID();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Asks for one running task and compares its top activity's package with this app's
         * package: a match gives active and any other package gives background. A null context or
         * manager gives other. An empty task list, a null top activity or any other error is
         * swallowed and also gives background.
         */
        private static String getAppStatus(Context context) {
            if (context == null) return "other";
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager == null) return "other";
                List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
                ActivityManager.RunningTaskInfo task = tasks.get(0);
                String name = task.topActivity.getPackageName();

                return name.equals(context.getPackageName()) ? "active" : "background";
            } catch (Throwable e) {
            }
            return "background";
        }

        /**
         * Flags describing the device environment
         */
        private static String getFeature(Context context) {
            // isHook and isRoot run before the other three checks, which then run in argument
            // order. Each flag is T or F after its letter, e.g. a device that is only rooted gives
            // "E|F,H|F,P|F,R|T,W|F".
            boolean isHooked = ThorDetector.isHook(context);
            boolean isRoot = ThorDetector.isRoot(context);
            return String.format("E|%s,H|%s,P|%s,R|%s,W|%s",
                    ThorDetector.isEmulator(context) ? "T" : "F",
                    isHooked ? "T" : "F",
                    ThorDetector.isParallel(context) ? "T" : "F",
                    isRoot ? "T" : "F",
                    ThorDetector.isInstalledWarningApp(context) ? "T" : "F"
            );
        }

        /**
         * Divides by 1024 only while the value is strictly above 1024, and stops at GB. So 1536
         * gives "1.50KB", exactly 1024 stays "1024.00B", and very large sizes are still shown in
         * GB. String.format uses the default locale, so the decimal separator can differ.
         */
        private static String getFormatSize(long sizeInByte) {
            float size = sizeInByte * 1.0f;
            String unit = "B";
            if (size > 1024) {
                size = size / 1024;
                unit = "KB";
            }
            if (size > 1024) {
                size = size / 1024;
                unit = "MB";
            }
            if (size > 1024) {
                size = size / 1024;
                unit = "GB";
            }
            return String.format("%.2f%s", size, unit);
        }
    }


    /**
     * Adds account values for calls made after a user commit. Login state is read through
     * ThorLogin and the account fields through the Login adaptee.
     */
    private static class LoginApiContext implements ThorContext {
        /**
         * Returns null when hasUserCommit is false. Otherwise is_login is "1" only when ThorLogin
         * reports a login and a Login adaptee exists, and only then are uid, duid, login_token and
         * shop_id added, with null values sent as empty strings. In every other case only is_login
         * "0" is set.
         */
        @Override
        public Map<String, Object> create(boolean hasUserCommit, String activityName, String pageExtra, String extra) {
            if (!hasUserCommit) return null;
            Context context = ThorManager.getInstance().getContext();
            boolean isLogin = ThorLogin.getInstance().isLogin(context);
            Map<String, Object> map = new HashMap<>();
            if (isLogin) {
                Login login = ThorManager.getInstance().getAdapteeManager().getLogin();
                if (login == null) {
                    map.put("is_login", "0");
                    return map;
                }
                String uid = login.getUID(context);
                String token = login.getAccessToken(context);
                String shopId = login.getShopID(context);
                String deviceUID = login.getDUID(context);

                map.put("is_login", "1");
                map.put("uid", uid == null ? "" : uid);
                map.put("duid", deviceUID == null ? "" : deviceUID);
                map.put("login_token", token == null ? "" : token);
                map.put("shop_id", shopId == null ? "" : shopId);
            } else {
                map.put("is_login", "0");
            }

            return map;
        }
    }


}
