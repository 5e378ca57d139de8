/*
 * Collects the three settings and, on execute, wraps them in a SyncTask bound to the proxy's
 * manager. Adding the task to that manager starts the download at once, so it is under way, or
 * already ended, when execute returns.
 */
package com.qualator.scriptsync.task;

import com.qualator.scriptsync.listener.DownLoadListener;
import com.qualator.scriptsync.manager.ScriptSyncDownMangerProxy;
import com.qualator.scriptsync.model.FileInfo;

public class ScriptDownLoadTask implements IScriptDownLoadTask {

    private FileInfo fileInfo;

    private ScriptSyncDownMangerProxy proxy;

    private DownLoadListener listener;

    @Override
    public IScriptDownLoadTask fileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        return this;
    }

    @Override
    public IScriptDownLoadTask proxy(ScriptSyncDownMangerProxy proxy) {
        this.proxy = proxy;
        return this;
    }

    @Override
    public IScriptDownLoadTask downLoadListener(DownLoadListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public SyncTask execute() {
        // fileInfo and proxy must be set first. A missing listener is allowed, because SyncTask
        // checks it for null.
        SyncTask task = new SyncTask(fileInfo, listener, proxy.getManager());
        proxy.getManager().addTask(task);
        return task;
    }
}
