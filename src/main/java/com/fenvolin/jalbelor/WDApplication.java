/*
 * Brings up the app's process-wide services when the process starts: it initializes Framework,
 * registers the account stub, page tracker and HTTP services under string keys, runs network
 * start-up, hooks the login receiver and starts script sync. The HTTP service is fetched only
 * after NetworkInitTask has run, and both HTTP keys get the same object.
 */
package com.fenvolin.jalbelor;

import android.app.Application;

import com.fenvolin.android.kdnetworkadapter.HttpManager;
import com.fenvolin.jalbelor.account.StubAccount;
import com.fenvolin.jalbelor.boostbus.PageService;
import com.fenvolin.jalbelor.build.WDBuild;
import com.fenvolin.jalbelor.network.NetworkModule;
import com.fenvolin.jalbelor.network.init.NetworkInitTask;
import com.qualator.framework.Framework;
import com.qualator.scriptsync.ScriptSync;

/**
 * The app's start: services, network start-up, login receiver and script sync.
 */
public class WDApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Framework.init(this);
        Framework.registerService("i_account", new StubAccount());
        Framework.registerService("page_service", new PageService(this));
        new NetworkInitTask().run();
        Framework.registerService("http_service", HttpManager.getInstance().getHttpService());
        Framework.registerService("thor_http_service", HttpManager.getInstance().getHttpService());
        NetworkModule.registerLoginReceiver();
        // The third argument is true in every env except "online", compared case-sensitively.
        ScriptSync.getInstance().init(this, WDBuild.isLogEnabled(this),
                !WDBuild.WD_ONLINE_ENV.equals(WDBuild.getEnv()));
    }
}
