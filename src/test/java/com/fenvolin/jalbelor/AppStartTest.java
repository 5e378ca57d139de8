/*
 * Boots the app from its manifest under Robolectric and checks the start-up wiring in one pass. It
 * covers the application class, package and version name, and the framework's context. It also
 * checks the services registered under their string names, the Thor manager's context and
 * configuration, that HttpManager uses the very http_service instance the framework registered,
 * and that ScriptSync has been initialised.
 */
package com.fenvolin.jalbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenvolin.android.kdnetworkadapter.HttpManager;
import com.fenvolin.jalbelor.boostbus.api.IPageService;
import com.fenvolin.jalbelor.network.api.IAccount;
import com.fenvolin.jalbelor.network.api.IHttpService;
import com.fenvolin.jalbelor.network.api.IThorHttpService;
import com.jalnelix.android.lib.client.core.ApplicationCompat;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.qualator.framework.Framework;
import com.qualator.scriptsync.ScriptSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bootsTheAppFromItsManifestAndRegistersItsServices() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WDApplication);
        assertEquals("com.fenvolin.jalbelor", app.getPackageName());
        assertEquals("1.0.0", ApplicationCompat.getVersionName());
        // assertSame, not equals, because the framework must hold this exact Application object.
        assertSame(app, Framework.appContext());

        // Each name must map to a service of the given interface. instanceof also fails when the
        // lookup returns null.
        assertTrue(Framework.service("http_service") instanceof IHttpService);
        assertTrue(Framework.service("thor_http_service") instanceof IThorHttpService);
        assertTrue(Framework.service("i_account") instanceof IAccount);
        assertTrue(Framework.service("page_service") instanceof IPageService);

        assertNotNull(ThorManager.getInstance().getContext());
        assertNotNull(ThorManager.getInstance().getConfiguration());
        assertSame(Framework.service("http_service"), HttpManager.getInstance().getHttpService());
        assertTrue(ScriptSync.getInstance().hasInited());
    }
}
