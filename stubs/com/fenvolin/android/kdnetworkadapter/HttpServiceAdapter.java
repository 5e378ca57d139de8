// Stand-in for the network adapter library (not served by any registry): the type of the app's HTTP
// service, made by the HttpServiceFactory.
package com.fenvolin.android.kdnetworkadapter;

public interface HttpServiceAdapter {
}
