/*
 * Adds two outcomes to FinishListener: the update request itself failing, and the end of all
 * downloads with the list of files that failed.
 */
package com.qualator.scriptsync.listener;

import com.qualator.scriptsync.model.FileInfo;
import com.qualator.scriptsync.model.UpdateError;

import java.util.List;

/**
 * FinishListener of sealExcuteScirptSync: also told of a failed update and of the end of the
 * downloads.
 */
public interface SealFinishListener extends FinishListener {

    void onSealFail(UpdateError error);

    /**
     * @param failFiles the files whose download failed
     */
    void onSealFinish(List<FileInfo> failFiles);
}
