package com.qualator.scriptsync.listener;

import com.qualator.scriptsync.model.FileInfo;

import java.util.Collection;
import java.util.List;

/**
 * Result of a sealed sync.
 */
public interface FinishListener {
    /**
     * @param files the files downloaded in this run, plus the copied asset file
     */
    void success(List<FileInfo> files);

    /**
     * @param history the files the cache.config of the cache dir now holds
     */
    void allAlreadyDownLoaded(Collection<FileInfo> history);
}
