/*
 * Mutable holder of settings for a sync run: the asset file name, stream and FileInfo, custom
 * flows, a main-thread flag that starts false, and the appID, engine, cache directory and kid.
 * Unlike ScriptSyncDownManagerConfig, the engine gets no default and may be read as null.
 */
package com.qualator.scriptsync.manager;

import android.text.TextUtils;

import com.qualator.scriptsync.SyncContextHolder;
import com.qualator.scriptsync.flow.Flow;
import com.qualator.scriptsync.engine.Engine;
import com.qualator.scriptsync.model.FileInfo;

import java.io.InputStream;
import java.util.List;

public class SealScriptSyncConfig {

    public FileInfo getAssetsFileInfo() {
        return assetsFileInfo;
    }

    public void setAssetsFileInfo(FileInfo assetsFileInfo) {
        this.assetsFileInfo = assetsFileInfo;
    }

    /**
     * The stream is stored and returned as set; nothing here opens, reads or closes it.
     */
    public InputStream getAssetInputStream() {
        return assetInputStream;
    }

    public void setAssetInputStream(InputStream assetInputStream) {
        this.assetInputStream = assetInputStream;
    }

    /**
     * assets文件名
     */
    private String assestFileName;

    /**
     * asserts文件里的输入流
     */
    private InputStream assetInputStream;

    /**
     * 自定义流转数据
     */
    private List<Flow> customFlows;

    /**
     * asserts文件的信息
     */
    private FileInfo assetsFileInfo;

    /**
     * 是否主线程执行
     */
    private boolean isMainThread = false;

    // appid
    private int appID;

    // engine
    private Engine engine;

    // 缓存路径
    private String cacheDir;

    private String kid;

    public String getAssestFileName() {
        return assestFileName;
    }

    public void setAssestFileName(String assestFileName) {
        this.assestFileName = assestFileName;
    }

    public boolean isMainThread() {
        return isMainThread;
    }

    public void setMainThread(boolean mainThread) {
        isMainThread = mainThread;
    }

    public int getAppID() {
        return appID;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    /**
     * A null or empty path is derived from appID and stored on first read. So setAppID must come
     * before the first call; a later appID change leaves the stored path as it was.
     */
    public String getCacheDir() {
        if (TextUtils.isEmpty(cacheDir)) {
            cacheDir = SyncContextHolder.getInstance().getCacheDir(String.valueOf(appID));
        }
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * A null or empty kid becomes "3.0.1" and is stored, the same fallback as
     * ScriptSyncDownManagerConfig.
     */
    public String getKid() {
        if (TextUtils.isEmpty(kid)) {
            kid = "3.0.1";
        }
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    /**
     * Returns the stored list itself, or null when it was never set.
     */
    public List<Flow> getCustomFlows() {
        return customFlows;
    }

    public void setCustomFlows(List<Flow> customFlows) {
        this.customFlows = customFlows;
    }
}
