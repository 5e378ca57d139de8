// Stand-in for the network library's request hooks (not served by any registry): holds the header
// creator and the URL rewriter that the app's HTTP adapter applies to every request.
package com.fenvolin.net;

import java.util.Map;

public final class EncryptConfig {
    private static volatile ICustomerHeaderCreator customerHeaderCreator;
    private static volatile UrlRewriter urlRewriter;

    private EncryptConfig() {
    }

    public interface ICustomerHeaderCreator {
        Map<String, String> createCustomerHeader();
    }

    public interface UrlRewriter {
        String rewrite(String url);
    }

    public static void setCustomerHeaderCreator(ICustomerHeaderCreator creator) {
        customerHeaderCreator = creator;
    }

    public static ICustomerHeaderCreator getCustomerHeaderCreator() {
        return customerHeaderCreator;
    }

    public static void setUrlRewrite(UrlRewriter rewriter) {
        urlRewriter = rewriter;
    }

    public static UrlRewriter getUrlRewriter() {
        return urlRewriter;
    }
}
