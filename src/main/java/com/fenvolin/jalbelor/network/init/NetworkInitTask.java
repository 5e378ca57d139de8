/*
 * Sets up the app's networking at startup: it picks per-environment settings, configures the HTTP
 * DNS client and the Thor protocol layer, attaches login, monitor and locate adapters, and finally
 * gives HttpManager a config with HTTP and upload service factories and a header provider. The
 * same header provider, which adds a network timestamp to the custom headers, is also registered
 * with EncryptConfig, together with a URL rewriter that moves known proxy prefixes to the current
 * build environment. Thor callbacks log out on account errors, show a real-name dialog that opens
 * a web page, find bundle APK paths by reflection and log request diagnostics as ordered JSON.
 */
package com.fenvolin.jalbelor.network.init;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.fenvolin.android.kdnetworkadapter.HttpManager;
import com.fenvolin.android.kdnetworkadapter.HttpServiceAdapter;
import com.fenvolin.android.kdnetworkadapter.HttpServiceFactory;
import com.fenvolin.android.kdnetworkadapter.IUploadService;
import com.fenvolin.android.kdnetworkadapter.NetworkConfig;
import com.fenvolin.android.kdnetworkadapter.UploadServiceFactory;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.net.EncryptConfig;
import com.fenvolin.jalbelor.boostbus.api.IPageService;
import com.fenvolin.jalbelor.build.WDBuild;
import com.fenvolin.jalbelor.network.ApiUrl;
import com.fenvolin.jalbelor.network.WDHttpUtils;
import com.fenvolin.jalbelor.network.impl.HttpServiceAdapterImpl;
import com.fenvolin.jalbelor.network.impl.UploadServiceImpl;
import com.fenvolin.jalbelor.network.thor.LocateAdapter;
import com.fenvolin.jalbelor.network.thor.LoginAdapter;
import com.fenvolin.jalbelor.network.thor.MonitorAdapter;
import com.jalnelix.android.lib.adaptee.Login;
import com.jalnelix.android.lib.cipher.StringDecryptor;
import com.jalnelix.android.lib.protocol.thor.ThorAccountErrorHandler;
import com.jalnelix.android.lib.protocol.thor.ThorApkProvider;
import com.jalnelix.android.lib.protocol.thor.ThorConfiguration;
import com.jalnelix.android.lib.protocol.thor.ThorDiagnosticsContext;
import com.jalnelix.android.lib.protocol.thor.ThorDiagnosticsHandler;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.qualator.framework.Framework;
import com.qualator.framework.annotation.CheckTask;
import com.qualator.framework.init.InitTask;
import com.qualator.httpdns.core.CoreDNS;
import com.qualator.httpdns.core.DnsConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * 网络服务初始化
 */
@CheckTask
public class NetworkInitTask extends InitTask {
    /**
     * The tag goes through getString, so it is decrypted once, when the class loads.
     */
    private static Logger logger = LoggerFactory.getLogger(getString(""));

    /**
     * These six fields are filled by initEnvironment and read by initHttpDns and initThor. Until
     * then they hold false, 0 or null, so the init order in initServices matters.
     */
    private boolean logEnabled;
    private int httpDnsEnv;
    private int thorEnv;
    private String appKey;
    private String appSecret;
    private String encryptKey;

    /**
     * Reports false, so the framework does not mark this task as main-process-only.
     */
    @Override
    protected boolean runInMainProcessOnly() {
        return false;
    }

    /**
     * The header provider is built first because building it also registers the EncryptConfig
     * hooks. Services are initialized next, and HttpManager is configured last, once everything it
     * depends on is ready.
     */
    @Override
    protected void execute(TaskRuntime runtime) {
        // 自定义header
        final NetworkConfig.HeaderProvider headerProvider = buildHeaderProvider();
        // 初始化服务
        initServices();

        // 网络提供参数
        NetworkConfig commConfig = new NetworkConfig.Builder()
                .context(Framework.appContext())
                .httpServiceFactory(new HttpServiceFactory() {
                    // Each create() call returns a new adapter bound to the application context
                    // rather than to an activity.
                    @Override
                    public HttpServiceAdapter create() {
                        return new HttpServiceAdapterImpl(Framework.appContext());
                    }
                })
                .uploadServiceFactory(new UploadServiceFactory() {
                    @Override
                    public IUploadService create() {
                        return new UploadServiceImpl();
                    }
                })
                .appInfo(getString(""), getString(""))
                .headerProvider(headerProvider)
                .build();
        HttpManager.getInstance().init(commConfig);
    }

    /**
     * Returns the provider and, as a side effect, registers an EncryptConfig header creator that
     * delegates to that same provider. Both request paths therefore send identical headers. It
     * also registers the URL rewriter.
     */
    private NetworkConfig.HeaderProvider buildHeaderProvider() {
        final NetworkConfig.HeaderProvider headerProvider = new NetworkConfig.HeaderProvider() {
            @Override
            public Map<String, String> getHeaders() {
                // The map from getCustomerHeader is changed in place, and the two timestamp keys
                // overwrite any entries with the same names.
                Map<String, String> customerHeader = WDHttpUtils.getCustomerHeader();
                NetworkTimestamp.Timestamp timestamp = NetworkTimestamp.getCachedTimestamp();
                // getCachedTimestamp falls back to a new local timestamp, so in the shown code
                // this check only guards against a null result.
                if (timestamp != null) {
                    // Example: a timestamp built with base 1000 when elapsed time was 50, read
                    // when elapsed time is 80, is sent as "1030".
                    customerHeader.put("net_timestamp", Long.toString(timestamp.currentTimeMillis()));
                    customerHeader.put("net_timestamp_type", timestamp.getType());
                }
                return customerHeader;
            }
        };
        EncryptConfig.setCustomerHeaderCreator(new EncryptConfig.ICustomerHeaderCreator() {
            @Override
            public Map<String, String> createCustomerHeader() {
                return headerProvider.getHeaders();
            }
        });
        // 按当前环境重写请求地址
        EncryptConfig.setUrlRewrite(new EncryptConfig.UrlRewriter() {
            @Override
            public String rewrite(String url) {
                // A null or empty URL becomes "" rather than null.
                if (TextUtils.isEmpty(url)) {
                    return "";
                }
                String onlineApiPrefix = ApiUrl.getOnlineProxyRequestAddress();
                String sandboxApiPrefix = ApiUrl.getSandboxProxyRequestAddress();
                String testApiPrefix = ApiUrl.getTestProxyRequestAddress();
                // Finds the "/<version>/" path segment. With prefix P and URL P + "/V/user", the
                // part from index apiPosition is "/V/user", which is then joined to the current
                // environment's prefix. A segment at index 0 does not count, because the check is
                // > 0.
                int apiPosition = url.indexOf("/" + WDHttpUtils.getAPIV(Framework.appContext()) + "/");
                if (apiPosition > 0) {
                    if (url.startsWith(onlineApiPrefix) || url.startsWith(sandboxApiPrefix) || url.startsWith(testApiPrefix)) {
                        // Environment names are compared here without regard to case. Any value
                        // other than online or sandbox uses the test prefix. initEnvironment, by
                        // contrast, treats an unknown environment like online.
                        if (WDBuild.WD_ONLINE_ENV.equalsIgnoreCase(WDBuild.getEnv())) {
                            return onlineApiPrefix + url.substring(apiPosition);
                        } else if (WDBuild.WD_SANDBOX_ENV.equalsIgnoreCase(WDBuild.getEnv())) {
                            return sandboxApiPrefix + url.substring(apiPosition);
                        } else {
                            return testApiPrefix + url.substring(apiPosition);
                        }
                    }
                } else {
                    // If a known proxy prefix has no version segment, only an error is logged and
                    // the URL is returned unchanged. URLs with any other prefix always pass
                    // through untouched.
                    if (url.startsWith(onlineApiPrefix) || url.startsWith(sandboxApiPrefix) || url.startsWith(testApiPrefix)) {
                        logger.e("current maybe error! url=" + url);
                    }
                }

                return url;
            }
        });
        return headerProvider;
    }

    /**
     * 初始化各个网络服务
     */
    private void initServices() {
        // 初始化环境以及各个服务使用的参数
        initEnvironment();

        // 初始化httpdns服务
        initHttpDns();

        // 初始化thor
        initThor();

        // coredns设置监控
        CoreDNS.getInstance().getAdapteeManager().setMonitor(new MonitorAdapter());

        // thor设置登录、监控、定位
        ThorManager.getInstance().getAdapteeManager().setLogin(new LoginAdapter());
        ThorManager.getInstance().getAdapteeManager().setMonitor(new MonitorAdapter());
        ThorManager.getInstance().getAdapteeManager().setLocate(new LocateAdapter());
    }

    /**
     * Maps the build environment to level 1 for test, 2 for sandbox and 3 for online. Any other
     * value also gets 3. The HTTP DNS and Thor levels are always equal, and the credentials are
     * decrypted per branch.
     */
    private void initEnvironment() {
        logEnabled = WDBuild.isLogEnabled(Framework.appContext());

        // http dns相关配置
        if (WDBuild.getEnv().equals(WDBuild.WD_TEST_ENV)) {
            httpDnsEnv = 1;
            thorEnv = 1;
            appKey = getString("");
            appSecret = getString("");
            encryptKey = getString("");
        } else if (WDBuild.getEnv().equals(WDBuild.WD_SANDBOX_ENV)) {
            httpDnsEnv = 2;
            thorEnv = 2;
            appKey = getString("");
            appSecret = getString("");
            encryptKey = getString("");
        } else if (WDBuild.getEnv().equals(WDBuild.WD_ONLINE_ENV)) {
            httpDnsEnv = 3;
            thorEnv = 3;
            appKey = getString("");
            appSecret = getString("");
            encryptKey = getString("");
        } else {
            httpDnsEnv = 3;
            thorEnv = 3;
            appKey = getString("");
            appSecret = getString("");
            encryptKey = getString("");
        }

        // Logs, in order, the log flag, the DNS level, the Thor level and the app key. The next
        // two lines write a fixed mask instead of the remaining values.
        logger.i(getString("") + logEnabled);
        logger.i(getString("") + httpDnsEnv);
        logger.i(getString("") + thorEnv);
        logger.i(getString("") + appKey);
        // 密钥不写入日志
        logger.i(getString("") + "******");
        logger.i(getString("") + "******");
    }

    /**
     * Depends on initEnvironment having run; otherwise debug is false and env is 0.
     */
    private void initHttpDns() {
        DnsConfig config = DnsConfig.newBuilder()
                .debug(logEnabled)
                .env(httpDnsEnv)
                .channel(1)
                .apm(4)
                .build();
        CoreDNS.getInstance().init(Framework.appContext(), config);
    }

    /**
     * Uses the same debug flag and environment level as HTTP DNS, plus the decrypted credentials.
     * The handlers below run later, when Thor reports account states, so the adapters attached in
     * initServices after this call are in place by then.
     */
    private void initThor() {
        ThorConfiguration configuration = ThorConfiguration.newBuilder()
                .debug(logEnabled)
                .channel(2)
                .env(thorEnv)
                .json(1)
                .login(-1)
                .apm(4)
                .locate(-1)
                .httpdns(true)
                .appKey(appKey)
                .appSecret(appSecret)
                .encryptKey(encryptKey)
                .accountHandler(new ThorAccountErrorHandler() {
                    @Override
                    public void onNeedLogin(Context context, ThorStatus status) {
                        // With no context or no login adapter, nothing happens. Otherwise the user
                        // is logged out and a user event is logged. onNeedRefreshToken does the
                        // same and differs only in the channel value.
                        if (context == null) {
                            return;
                        }
                        Login login = ThorManager.getInstance().getAdapteeManager().getLogin();
                        if (login == null) {
                            return;
                        }
                        login.logout(context, null);
                        logger.eu("Account", "AbnormalLogout", "channel", "network-login-error");
                    }

                    @Override
                    public void onNeedRefreshToken(Context context, ThorStatus status) {
                        if (context == null) {
                            return;
                        }
                        Login login = ThorManager.getInstance().getAdapteeManager().getLogin();
                        if (login == null) {
                            return;
                        }
                        login.logout(context, null);
                        logger.eu("Account", "AbnormalLogout", "channel", "network-reToken-error");
                    }

                    @Override
                    public void onNeedAccessRight(Context context, ThorStatus status) {
                        // Only a debug log line is written; no action is taken.
                        logger.d("需要子账号权限");
                    }

                    @Override
                    public void onNeedRealCertify(Context context, final ThorStatus status) {
                        // The status data is parsed as JSON with org.json, and optString yields ""
                        // for a missing authPageUrl, which ends the method. Parse errors and
                        // errors from building or showing the dialog are caught and printed.
                        logger.d("需要实名认证");
                        if (context == null) {
                            return;
                        }
                        if (status == null) {
                            return;
                        }
                        Object data = status.getData();
                        if (data == null) {
                            return;
                        }
                        try {
                            JSONObject dataJson = new JSONObject(data.toString());
                            final String authPageUrl = dataJson.optString("authPageUrl");
                            if (authPageUrl == null || authPageUrl.length() == 0) {
                                return;
                            }
                            // authDialog lives on the task instance, so dismissing any earlier
                            // dialog first keeps at most one tracked. Dismiss errors are ignored,
                            // and the field is cleared either way.
                            if (authDialog != null) {
                                try {
                                    authDialog.dismiss();
                                } catch (Exception e) {
                                } finally {
                                    authDialog = null;
                                }
                            }
                            // The dialog is anchored to the top activity from the page service,
                            // not to the callback's context.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(((IPageService) Framework.service("page_service")).getTopActivity());
                            builder.setTitle("");
                            builder.setMessage("根据最新《网络安全法》要求，当前操作需要进行实名认证。");
                            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears the field, then opens BaseWebViewActivity with the
                                    // auth URL. Launched with the application context,
                                    // findActivity returns null, so the intent gets
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    authDialog = null;

                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName("com.fenvolin.jalbelor", "com.fenvolin.jalbelor.webview.ui.activity.BaseWebViewActivity"));
                                    intent.putExtra("title", "");
                                    intent.putExtra("url", authPageUrl);
                                    startActivityIn(Framework.appContext(), intent);
                                }
                            });
                            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    authDialog = null;
                                }
                            });
                            // The dialog cannot be cancelled, so only the two buttons close it,
                            // and both clear authDialog.
                            builder.setCancelable(false);
                            authDialog = builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Unwraps ContextWrapper layers until it reaches an Activity or a context that
                    // is not a wrapper, in which case it returns null.
                    Activity findActivity(Context context) {
                        if (context == null) {
                            return null;
                        }
                        Context c = context;
                        while (!(c instanceof Activity) && (c instanceof ContextWrapper)) {
                            c = ((ContextWrapper) c).getBaseContext();
                        }
                        if (c instanceof Activity) {
                            return (Activity) c;
                        }
                        return null;
                    }

                    void startActivityIn(Context context, Intent intent) {
                        if (context == null) {
                            return;
                        }
                        Activity activity = findActivity(context);
                        if (activity != null) {
                            activity.startActivity(intent);
                        } else {
                            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity
                            // from a non-Activity context; without it, startActivity throws.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                })
                .apkProvider(new ThorApkProvider() {
                    // Calls BundleManager.getInstance(Context) and getSoLibBundlePath(apkName) by
                    // reflection; pkgName is not used. Any failure, such as a missing class or
                    // method, is printed and returns null.
                    @Override
                    public String apkPath(Context context, String pkgName, String apkName) {
                        try {
                            // 获取apk全路径
                            Class<?> cls = Class.forName("com.qualator.framework.bundle.BundleManager");
                            Object obj = cls.getMethod("getInstance", Context.class).invoke(null, context);
                            return (String) cls.getMethod("getSoLibBundlePath", String.class).invoke(obj, apkName);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                })
                .diagnosticsHandler(new ThorDiagnosticsHandler() {
                    @Override
                    public void onDiagnostics(Context context, ThorDiagnosticsContext diagnosticsContext) {
                        // A monitor code of "200" is logged at debug level. Anything else,
                        // including null, is logged at error level with the same JSON.
                        String monitorCode = getMonitorParam(diagnosticsContext);
                        if ("200".equals(monitorCode)) {
                            logger.df("Network", "Network-Diagnostics", buildDiagnosticsJson(diagnosticsContext));
                        } else {
                            logger.ef("Network", "Network-Diagnostics", buildDiagnosticsJson(diagnosticsContext));
                        }
                    }
                })
                .build();
        ThorManager.getInstance().init(Framework.appContext(), configuration);
    }

    /**
     * JSONObject(true) keeps insertion order, so the logged keys stay in the order they are put.
     * Request and result objects are nested inside the response item. The outer object gets its
     * entry only at the end, so if any step throws, for example on a body that is not JSON, an
     * empty object is returned after the URL and request body are logged.
     */
    private com.alibaba.fastjson.JSONObject buildDiagnosticsJson(ThorDiagnosticsContext diagnosticsContext) {
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject(true);
        try {
            com.alibaba.fastjson.JSONObject responseItem = new com.alibaba.fastjson.JSONObject(true);
            responseItem.put(getString(""), getString(""));
            responseItem.put(getString(""), diagnosticsContext.getUrl());
            responseItem.put(getString(""), getMonitorParam(diagnosticsContext));
            responseItem.put(getString(""), diagnosticsContext.getContext().get(getString("")));
            // The TCP and total times are joined with decrypted labels into one string value.
            responseItem.put(getString(""), getString("") + diagnosticsContext.getTcpTime() + getString("") + diagnosticsContext.getTotalTime() + getString(""));

            com.alibaba.fastjson.JSONObject requestItem = new com.alibaba.fastjson.JSONObject(true);
            requestItem.put(getString(""), mapToJson(diagnosticsContext.getRequestHeaders()));
            requestItem.put(getString(""), parseJson(diagnosticsContext.getContextJSONString()));
            requestItem.put(getString(""), parseJson(diagnosticsContext.getRequestJSONString()));
            responseItem.put(getString(""), requestItem);

            com.alibaba.fastjson.JSONObject resultItem = new com.alibaba.fastjson.JSONObject(true);
            resultItem.put(getString(""), mapToJson(diagnosticsContext.getResponseHeaders()));
            resultItem.put(getString(""), parseJson(diagnosticsContext.getResponseBody()));
            responseItem.put(getString(""), resultItem);

            jsonObject.put(getString(""), responseItem);
        } catch (Exception e) {
            String requestBodyStr = diagnosticsContext.getRequestJSONString();
            logger.eu(getString(""), getString(""),
                    getString(""), diagnosticsContext.getUrl(),
                    getString(""), (TextUtils.isEmpty(requestBodyStr) ? "" : requestBodyStr));
        }
        return jsonObject;
    }

    /**
     * Null or empty input gives an empty object. Otherwise every entry is copied into a default,
     * unordered JSONObject.
     */
    private com.alibaba.fastjson.JSONObject mapToJson(Map<String, String> map) {
        if (map == null || map.size() == 0) {
            return new com.alibaba.fastjson.JSONObject();
        }
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        for (String key : map.keySet()) {
            json.put(key, map.get(key));
        }
        return json;
    }

    /**
     * Empty input gives an empty object. Invalid JSON makes parseObject throw, which the catch in
     * buildDiagnosticsJson handles.
     */
    private com.alibaba.fastjson.JSONObject parseJson(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return new com.alibaba.fastjson.JSONObject();
        }
        return JSON.parseObject(jsonStr);
    }

    /**
     * Returns null when the key is absent. A non-String value would make the cast throw.
     */
    private String getMonitorParam(ThorDiagnosticsContext diagnosticsContext) {
        return (String) diagnosticsContext.getMonitorParams().get(getString(""));
    }

    /**
     * Every string in this class goes through here; each argument is passed to
     * StringDecryptor.decrypt together with the second argument.
     */
    private static String getString(String id) {
        return StringDecryptor.decrypt(id, "");
    }

    /**
     * Holds the real-name dialog shown by onNeedRealCertify; it is cleared by either button or
     * before a replacement is shown.
     */
    private AlertDialog authDialog = null;
}
