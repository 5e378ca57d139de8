/*
 * Fluent setup of one file download: set the file, the proxy whose manager runs it and a listener,
 * then execute hands back the task already started.
 */
package com.qualator.scriptsync.task;

import com.qualator.scriptsync.listener.DownLoadListener;
import com.qualator.scriptsync.manager.ScriptSyncDownMangerProxy;
import com.qualator.scriptsync.model.FileInfo;

/**
 * Builds one download and hands it to the manager of a proxy.
 */
public interface IScriptDownLoadTask {

    IScriptDownLoadTask fileInfo(FileInfo fileInfo);

    IScriptDownLoadTask proxy(ScriptSyncDownMangerProxy proxy);

    IScriptDownLoadTask downLoadListener(DownLoadListener listener);

    /**
     * Starts the download.
     *
     * @return the task, to cancel it with the proxy
     */
    SyncTask execute();
}
