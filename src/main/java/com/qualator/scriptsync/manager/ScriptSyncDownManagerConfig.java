/*
 * Holds the settings a download manager is created from. The private constructor leaves the nested
 * Builder as the only way to make one. The builder copies its fields unchanged, so any value not
 * set arrives as null or 0. The getters for the engine, cache directory and kid fill those gaps on
 * first read and store the result, so every later read returns that same value.
 */
package com.qualator.scriptsync.manager;

import android.text.TextUtils;

import com.qualator.scriptsync.SyncContextHolder;
import com.qualator.scriptsync.engine.DefaultEngine;
import com.qualator.scriptsync.engine.Engine;
import com.qualator.scriptsync.listener.GlobalMonitor;

/**
 * ScriptSyncDownManager配置类
 */

public class ScriptSyncDownManagerConfig {

    // appid
    private int appID;

    // engine
    private Engine engine;

    // 缓存路径
    private String cacheDir;

    // 任务监听器
    private GlobalMonitor monitor;

    private String kid;

    private int tasksCount;

    private ScriptSyncDownManagerConfig(int appID, Engine engine, String cacheDir, GlobalMonitor monitor, String kid, int tasksCount) {
        this.appID = appID;
        this.engine = engine;
        this.cacheDir = cacheDir;
        this.monitor = monitor;
        this.kid = kid;
        this.tasksCount = tasksCount;
    }

    public int getAppID() {
        return appID;
    }

    /**
     * Returned as given to the builder. It is 0 when tasksCount was never set, and there is no
     * range check here.
     */
    public int getTasksCount() {
        return tasksCount;
    }

    /**
     * A missing engine is replaced on the first call by a new DefaultEngine, which is kept, so
     * repeated calls share one instance.
     */
    public Engine getEngine() {
        if (engine == null) {
            engine = new DefaultEngine();
        }
        return engine;
    }

    /**
     * A null or empty path is derived from appID as a decimal string and then stored. For example,
     * appID 42 asks SyncContextHolder for the cache dir of "42".
     */
    public String getCacheDir() {
        if (TextUtils.isEmpty(cacheDir)) {
            cacheDir = SyncContextHolder.getInstance().getCacheDir(String.valueOf(appID));
        }
        return cacheDir;
    }

    public GlobalMonitor getMonitor() {
        return monitor;
    }

    /**
     * A null or empty kid becomes the literal "3.0.1" and is stored.
     */
    public String getKid() {
        if (TextUtils.isEmpty(kid)) {
            kid = "3.0.1";
        }
        return kid;
    }

    public static class Builder {

        // appid
        private int appID;

        // engine
        private Engine engine;

        // 缓存路径
        private String cacheDir;

        // 任务监听器
        private GlobalMonitor monitor;

        private String kid;

        private int tasksCount;

        public Builder appID(int appID) {
            this.appID = appID;
            return this;
        }

        public Builder engine(Engine engine) {
            this.engine = engine;
            return this;
        }

        public Builder cacheDir(String cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder monitor(GlobalMonitor monitor) {
            this.monitor = monitor;
            return this;
        }

        public Builder kid(String kid) {
            this.kid = kid;
            return this;
        }

        public Builder tasksCount(int tasksCount) {
            this.tasksCount = tasksCount;
            return this;
        }

        public ScriptSyncDownManagerConfig build() {
            return new ScriptSyncDownManagerConfig(appID, engine, cacheDir, monitor, kid, tasksCount);
        }
    }

}
