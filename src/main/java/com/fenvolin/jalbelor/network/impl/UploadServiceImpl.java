package com.fenvolin.jalbelor.network.impl;

import com.fenvolin.android.kdnetworkadapter.IUploadService;

/**
 * The upload service the network config's factory returns; the app uploads nothing yet.
 */
public class UploadServiceImpl implements IUploadService {
}
