// Stand-in for the network adapter library (not served by any registry): the type of the app's
// upload service, made by the UploadServiceFactory.
package com.fenvolin.android.kdnetworkadapter;

public interface IUploadService {
}
