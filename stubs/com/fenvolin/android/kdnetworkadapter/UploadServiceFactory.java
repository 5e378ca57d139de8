// Stand-in for the network adapter library (not served by any registry): makes the upload service.
package com.fenvolin.android.kdnetworkadapter;

public interface UploadServiceFactory {
    IUploadService create();
}
