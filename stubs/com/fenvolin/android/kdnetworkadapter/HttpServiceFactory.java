// Stand-in for the network adapter library (not served by any registry): makes the HTTP service.
package com.fenvolin.android.kdnetworkadapter;

public interface HttpServiceFactory {
    HttpServiceAdapter create();
}
