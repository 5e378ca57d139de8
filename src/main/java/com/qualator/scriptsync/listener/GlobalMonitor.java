package com.qualator.scriptsync.listener;

import com.qualator.scriptsync.model.FileInfo;

import java.util.List;

/**
 * Called after downloads finish, with file infos split into success and failure lists.
 */
public interface GlobalMonitor {

    /**
     * 下载完后全局回调
     *
     * @param successFiles 成功的集合
     * @param failFiles    失败的集合
     */
    void downLoadComplete(List<FileInfo> successFiles, List<FileInfo> failFiles);
}
