// Stand-in for the network adapter library (not served by any registry): keeps the services that
// the configuration's factories made at init.
package com.fenvolin.android.kdnetworkadapter;

public final class HttpManager {
    private static final HttpManager INSTANCE = new HttpManager();

    private volatile HttpServiceAdapter httpService;
    private volatile IUploadService uploadService;

    private HttpManager() {
    }

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    public void init(NetworkConfig config) {
        this.httpService = config.getHttpServiceFactory().create();
        this.uploadService = config.getUploadServiceFactory().create();
    }

    public HttpServiceAdapter getHttpService() {
        return httpService;
    }
}
