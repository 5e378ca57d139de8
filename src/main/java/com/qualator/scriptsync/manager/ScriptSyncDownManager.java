/*
 * Tracks the live tasks of one batch by id and sorts each ended task's FileInfo into a success
 * list or a fail list. Tasks report through taskEnded from whatever thread their download ends on.
 * The two lists are guarded by the manager's lock, while the running map is concurrent on its own.
 */
package com.qualator.scriptsync.manager;

import com.qualator.scriptsync.listener.GlobalMonitor;
import com.qualator.scriptsync.model.FileInfo;
import com.qualator.scriptsync.task.SyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the download tasks of one config. Once config.getTasksCount() tasks have ended (done,
 * failed or canceled) the config's monitor gets the succeeded and the failed files.
 */
public class ScriptSyncDownManager {

    private final ScriptSyncDownManagerConfig config;

    /**
     * Keyed by SyncTask id; an entry leaves when its task calls taskEnded.
     */
    private final Map<Integer, SyncTask> running = new ConcurrentHashMap<>();

    private final List<FileInfo> successFiles = new ArrayList<>();

    private final List<FileInfo> failFiles = new ArrayList<>();

    public ScriptSyncDownManager(ScriptSyncDownManagerConfig config) {
        this.config = config;
    }

    public ScriptSyncDownManagerConfig getConfig() {
        return config;
    }

    /**
     * The task is put in the map before start, so a task that ends inside start is removed rather
     * than left behind.
     */
    public void addTask(SyncTask task) {
        running.put(task.getId(), task);
        task.start();
    }

    public void cancelTask(int id) {
        SyncTask task = running.get(id);
        if (task != null) {
            task.cancel();
        }
    }

    public void cancelAll() {
        // Loops over a copy, since each cancel ends its task, which then removes itself from
        // running.
        for (SyncTask task : new ArrayList<>(running.values())) {
            task.cancel();
        }
    }

    /**
     * Called once by each task when it ends.
     */
    public void taskEnded(SyncTask task, FileInfo fileInfo, boolean success) {
        running.remove(task.getId());
        List<FileInfo> succeeded;
        List<FileInfo> failed;
        synchronized (this) {
            (success ? successFiles : failFiles).add(fileInfo);
            // Fires only when the total equals tasksCount exactly. With tasksCount 3, two
            // successes and a failure notify on the third call, with lists of 2 and 1 copied while
            // the lock is held.
            if (successFiles.size() + failFiles.size() != config.getTasksCount()) {
                return;
            }
            succeeded = new ArrayList<>(successFiles);
            failed = new ArrayList<>(failFiles);
        }
        GlobalMonitor monitor = config.getMonitor();
        if (monitor != null) {
            monitor.downLoadComplete(succeeded, failed);
        }
    }
}
