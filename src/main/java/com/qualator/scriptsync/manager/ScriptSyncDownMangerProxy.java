/*
 * Creates one ScriptSyncDownManager from the given config at construction and forwards cancel
 * requests to it; getManager hands out that same instance.
 */
package com.qualator.scriptsync.manager;

import com.qualator.scriptsync.task.SyncTask;

/**
 * 下载管理器的代理类
 */

public class ScriptSyncDownMangerProxy {

    private final ScriptSyncDownManager manager;

    public ScriptSyncDownMangerProxy(ScriptSyncDownManagerConfig config) {
        manager = new ScriptSyncDownManager(config);
    }

    public void cancelAllTasks() {
        manager.cancelAll();
    }

    /**
     * Cancels by the task's id, so syncTask must not be null.
     */
    public void cancelTask(SyncTask syncTask) {
        manager.cancelTask(syncTask.getId());
    }

    public ScriptSyncDownManager getManager() {
        return manager;
    }

}
