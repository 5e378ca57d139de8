// Stand-in for the network adapter library (not served by any registry): the settings
// HttpManager.init takes.
package com.fenvolin.android.kdnetworkadapter;

import android.content.Context;

import java.util.Map;

public final class NetworkConfig {
    private final Context context;
    private final HttpServiceFactory httpServiceFactory;
    private final UploadServiceFactory uploadServiceFactory;
    private final String appKey;
    private final String appSecret;
    private final HeaderProvider headerProvider;

    private NetworkConfig(Builder builder) {
        context = builder.context;
        httpServiceFactory = builder.httpServiceFactory;
        uploadServiceFactory = builder.uploadServiceFactory;
        appKey = builder.appKey;
        appSecret = builder.appSecret;
        headerProvider = builder.headerProvider;
    }

    public interface HeaderProvider {
        Map<String, String> getHeaders();
    }

    public HttpServiceFactory getHttpServiceFactory() {
        return httpServiceFactory;
    }

    public UploadServiceFactory getUploadServiceFactory() {
        return uploadServiceFactory;
    }

    public static class Builder {
        private Context context;
        private HttpServiceFactory httpServiceFactory;
        private UploadServiceFactory uploadServiceFactory;
        private String appKey;
        private String appSecret;
        private HeaderProvider headerProvider;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder httpServiceFactory(HttpServiceFactory factory) {
            this.httpServiceFactory = factory;
            return this;
        }

        public Builder uploadServiceFactory(UploadServiceFactory factory) {
            this.uploadServiceFactory = factory;
            return this;
        }

        public Builder appInfo(String appKey, String appSecret) {
            this.appKey = appKey;
            this.appSecret = appSecret;
            return this;
        }

        public Builder headerProvider(HeaderProvider headerProvider) {
            this.headerProvider = headerProvider;
            return this;
        }

        public NetworkConfig build() {
            return new NetworkConfig(this);
        }
    }
}
