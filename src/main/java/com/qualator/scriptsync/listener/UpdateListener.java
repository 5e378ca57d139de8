/*
 * Receives the outcome of an update request: either the parsed file list or the error.
 */
package com.qualator.scriptsync.listener;

import com.qualator.scriptsync.model.UpdateError;
import com.qualator.scriptsync.model.UpdateResult;

public interface UpdateListener {

    void updateSuccess(UpdateResult result);

    void updateFail(UpdateError error);
}
