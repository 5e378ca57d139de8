/*
 * Singleton entry point that asks a server which files an app should have, keeps those files in a
 * per-app cache directory, and reports results through listeners. performUpdate turns UpdateParams
 * into request parameters and passes the outcome to an UpdateListener. The seal methods chain that
 * query with preInitConfig, then sealStrategy, then sealPerformDownLoadFiles when there is
 * something to download. Local state is an encrypted, serialized map keyed by name + md5, kept in
 * "cache.config" inside the cache directory. Cache reads, cache writes and the default directory
 * lookup rely on the context set by init or setContext. Results are delivered either directly on
 * the calling thread or through a main-looper Handler, depending on config.isMainThread().
 */
package com.qualator.scriptsync;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.geili.fenvolin.util.SafeUtil;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.qualator.scriptsync.listener.DownLoadListener;
import com.qualator.scriptsync.listener.FinishListener;
import com.qualator.scriptsync.listener.GlobalMonitor;
import com.qualator.scriptsync.listener.ScriptCopyListener;
import com.qualator.scriptsync.listener.SealFinishListener;
import com.qualator.scriptsync.listener.UpdateListener;
import com.qualator.scriptsync.manager.ScriptSyncDownManagerConfig;
import com.qualator.scriptsync.manager.ScriptSyncDownMangerProxy;
import com.qualator.scriptsync.manager.SealScriptSyncConfig;
import com.qualator.scriptsync.model.FileInfo;
import com.qualator.scriptsync.model.UpdateError;
import com.qualator.scriptsync.model.UpdateResult;
import com.qualator.scriptsync.request.RequestBuilder;
import com.qualator.scriptsync.request.RequestCallback;
import com.qualator.scriptsync.request.UpdateParams;
import com.qualator.scriptsync.provider.RequestParamsProvider;
import com.qualator.scriptsync.task.IScriptDownLoadTask;
import com.qualator.scriptsync.task.ScriptDownLoadTask;
import com.qualator.scriptsync.util.ByteUtil;
import com.qualator.scriptsync.util.DeviceInfo;
import com.qualator.scriptsync.util.PatchUtil;
import com.qualator.scriptsync.util.SecurityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 暴露给外部执行网络请求、文件下载、文件patch等用。
 */
public class ScriptSync {


    /**
     * Returns the one instance held by SingletonHolder; it is created when the holder class is
     * first initialized, which happens on the first call here.
     */
    public static ScriptSync getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private boolean isDebugEnv;

    /**
     * Volatile so that a flag set by init or setContext on one thread is seen by hasInited on
     * another.
     */
    private volatile boolean mInited = false;

    private static final class SingletonHolder {
        public static final ScriptSync INSTANCE = new ScriptSync();
    }

    /**
     * 初始化
     *
     * @param context    applicationContext
     * @param isLogEnabled 是否启用log
     * @param debug      是否是调试环境
     */
    public void init(Context context, boolean isLogEnabled, boolean debug) {
        // The stored context is used later for cache directory lookup and for encrypting and
        // decrypting cache.config; the logging flag is global to Logger.
        SyncContextHolder.getInstance().init(context);
        Logger.logEnabled = isLogEnabled;
        isDebugEnv = debug;
        mInited = true;
    }

    public boolean hasInited() {
        return mInited;
    }

    /**
     * Unlike init, this leaves the logging and debug flags unchanged but still marks the instance
     * as initialized.
     */
    public void setContext(Context context){
        SyncContextHolder.getInstance().init(context);
        mInited = true;
    }

    /**
     * 执行更新操作，查询当前应该下载的文件。
     *
     * @param params   网络请求参数
     * @param listener 结果回调
     */
    public void performUpdate(final Map<String, String> params, final UpdateListener listener) {
        // The request goes out with these params plus whatever RequestParamsProvider adds; the
        // callback records a stat and then forwards the result to the listener.
        RequestBuilder.Builder builder = new RequestBuilder.Builder();
        builder.callback(new RequestCallback<UpdateResult>() {
            @Override
            public void onSuccess(UpdateResult result) {
                // appId is parsed back from the "appId" entry; if it is missing or not numeric the
                // parse throws, so the stat and log are skipped, but the listener below is still
                // notified.
                try {
                    int appId = 0;
                    if (params != null) {
                        appId = Integer.parseInt(params.get("appId"));
                        StatHelper.recordSuccess("performUpdate", appId);
                        Logger.log("appid =" + appId + getClass().getSimpleName(), "update success !!!  ");
                    }
                } catch (Exception e) {

                }
                if (listener != null) {
                    listener.updateSuccess(result);
                }
            }

            @Override
            public void onError(IRequestError error) {
                // Handles appId the same way as onSuccess; the request error is wrapped in
                // UpdateError before it reaches the listener.
                try {
                    int appId = 0;
                    if (params != null) {
                        appId = Integer.parseInt(params.get("appId"));
                        StatHelper.recordFailure("performUpdate", appId);
                        Logger.logError("appid =" + appId + getClass().getSimpleName(), "update error  " + error.getErrorMsg());
                    }
                } catch (Exception e) {

                }
                if (listener != null) {
                    listener.updateFail(new UpdateError(error));
                }
            }
        }).params(params).paramsProvider(new RequestParamsProvider()).build().execute();
    }

    public void performUpdate(final UpdateParams params, final UpdateListener listener) {
        // With null params nothing is sent and the listener is never called.
        if (params != null) {
            // The request stat key joins a fixed prefix with the host version name and is counted
            // under the app ID.
            StatHelper.recordRequest("qualator_verison" + DeviceInfo.getVersionName(), params.getAppID());
            performUpdate(assembleRequestParams(params), listener);
        }
    }


    public IScriptDownLoadTask buildDownLoadTask() {
        return new ScriptDownLoadTask();
    }

    public ScriptSyncDownMangerProxy buildScriptSyncManagerProxy(ScriptSyncDownManagerConfig config) {
        return new ScriptSyncDownMangerProxy(config);
    }


    /**
     * On request failure this variant only logs, so finishListener receives nothing; on success it
     * follows the same path as sealExcuteScirptSync.
     */
    @Deprecated
    public void sealExcuteScriptSync(final SealScriptSyncConfig config, final UpdateParams params, final FinishListener finishListener) {
        if (config != null) {
            Logger.log("appid =" + config.getAppID(), "----启动闭环下载");
        }
        performUpdate(params, new UpdateListener() {
            @Override
            public void updateSuccess(UpdateResult result) {
                if (config != null && result != null) {
                    Logger.log("appid =" + config.getAppID(), "----闭环请求成功 + " + result.toString());
                }
                //preInitConfig.
                preInitConfig(config, params);
                //startDownLoad.
                sealStrategy(result.getFileInfos(), config, finishListener);
            }

            @Override
            public void updateFail(UpdateError error) {
                if (config != null) {
                    Logger.log("appid =" + config.getAppID(), "----闭环请求失败--" + error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Runs inside the update success callback and must come before sealStrategy, which reads the
     * app ID and cache dir. It throws if config is null, takes the app ID from params when the
     * config's is zero or less, and copies any asset stream into the app's default cache dir,
     * storing the resulting FileInfo for addAssetsFile.
     */
    private void preInitConfig(SealScriptSyncConfig config, UpdateParams params) {
        if (config == null) {
            throw new IllegalArgumentException("SealScriptSyncConfig  is null");
        }
        if (config.getAppID() <= 0) {
            config.setAppID(params.getAppID());
        }
        // Logs whether the callback runs on the main thread by comparing the current thread ID
        // with the main looper thread's ID.
        Logger.log(getClass().getSimpleName(),
                "is MainThread ---" + (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()));
        // The copy returns null on failure, and that value is stored as is.
        if (config.getAssetInputStream() != null) {
            config.setAssetsFileInfo(updateLocalFileToScriptSync(config.getAppID(), config.getAssetInputStream(), config.getAssestFileName()));
        }
    }

    /**
     * 执行sealScriptSync
     *
     * @param config             sealScriptSync配置
     * @param params             请求配置参数
     * @param sealFinishListener 下载消息回调
     */
    public void sealExcuteScirptSync(final SealScriptSyncConfig config, final UpdateParams params, final SealFinishListener sealFinishListener) {
        if (config != null) {
            Logger.log("appid =" + config.getAppID(), "----启动闭环下载");

        }
        performUpdate(params, new UpdateListener() {
            @Override
            public void updateSuccess(UpdateResult result) {
                if (config != null && result != null) {
                    Logger.log("appid =" + config.getAppID(), "----闭环请求成功 + " + result.toString());
                }
                //preInitConfig.
                preInitConfig(config, params);
                //startDownLoad.

                sealStrategy(result.getFileInfos(), config, sealFinishListener);
            }

            @Override
            public void updateFail(UpdateError error) {
                if (config != null) {
                    Logger.log("appid =" + config.getAppID(), "----闭环请求失败--" + error.getErrorMessage());
                }
                // Unlike the deprecated variant, a failed query is forwarded to onSealFail, so
                // sealFinishListener must not be null.
                sealFinishListener.onSealFail(error);
            }
        });
    }

    /**
     * 文件对比并下载
     *
     * @param updateList       网络请求返回文件列表
     * @param config           配置
     * @param finishListener   下载回调
     */
    private void sealStrategy(List<FileInfo> updateList, final SealScriptSyncConfig config, final FinishListener finishListener) {
        // The index file and the cached files share config.getCacheDir(); entries are keyed by
        // name + md5, e.g. name "a.js" with md5 "abc" gives key "a.jsabc".
        final File file = new File(config.getCacheDir() + File.separator + "cache.config");
        Map<String, FileInfo> caches = getLocalCaches(file); //本地已下载cache
        List<FileInfo> tasks = new ArrayList<>(); // 需要下载的task.
        Map<String, FileInfo> updateResult = new HashMap<>();
        for (FileInfo item : updateList) {
            // Names that resolve outside the cache dir are dropped entirely: no download and no
            // entry in updateResult, so syncLocalFile treats them as absent from the server list.
            if (!isInCacheDir(config.getCacheDir(), item.getName())) {
                Logger.logError(getClass().getSimpleName(), "file_name = " + item.getName() + "---> invalid file name");
                continue;
            }
            item.setAppid(config.getAppID());
            updateResult.put(item.getName() + item.getMd5(), item);
            // A download is skipped only if the same key is cached, the file exists inside the
            // cache dir, and PatchUtil.md5 returns 0 for its bytes against the server md5 and app
            // ID; any other outcome queues the item.
            FileInfo temp = caches.get(item.getName() + item.getMd5());
            if (temp != null && isInCacheDir(config.getCacheDir(), temp.getName())) {
                File cacheFile = new File(config.getCacheDir() + File.separator + temp.getName());
                if (cacheFile.exists() && temp.getMd5().equals(item.getMd5())) {
                    if (PatchUtil.md5(ByteUtil.readFile(cacheFile), item.getMd5(),
                            String.valueOf(config.getAppID()), Logger.logEnabled) == 0) {
                        Logger.log("appid =" + item.getAppid() + "," + getClass().getSimpleName(),
                                "file_url = " + item.getUrl() + "--->" + "该文件已下载！！");
                        continue;
                    }

                }
            }
            tasks.add(item);
        }
        // Runs after the loop so it sees the full server list; stale local files are deleted here,
        // before any download starts.
        final Map<String, FileInfo> history = syncLocalFile(updateResult, caches, config.getCacheDir());
        // Bound to the main looper, so both cases run on the main thread: 100 passes the message's
        // file list to success, 102 calls allAlreadyDownLoaded with history, and other codes are
        // ignored.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        List<FileInfo> files = (List<FileInfo>) msg.obj;
                        //callback download success.
                        finishListener.success(files);
                        break;
                    case 102:
                        finishListener.allAlreadyDownLoaded(history.values());
                        break;
                }

            }
        };
        if (tasks.size() > 0) {
            sealPerformDownLoadFiles(config, finishListener, handler, file, tasks, history);
        } else {
            //save caches
            saveCaches(caches, file);
            // With nothing to download, success receives only the asset FileInfo, or an empty list
            // when there is none; the cache map read at the start is written back unchanged.
            List<FileInfo> list = new ArrayList<>();
            addAssetsFile(list, config);
            if (config.isMainThread()) {
                // Both messages go to the same looper in this order, so success runs before
                // allAlreadyDownLoaded.
                Message message = handler.obtainMessage();
                message.what = 100;
                message.obj = list;
                handler.sendMessage(message);
                handler.sendEmptyMessage(102);
            } else {
                //回调回
                finishListener.success(list);
                finishListener.allAlreadyDownLoaded(history.values());
            }

        }
    }

    /**
     * 开始下载
     *
     * @param config             配置
     * @param finishListener     下载进度回调
     * @param handler
     * @param cacheFile
     * @param tasks
     * @param history
     */
    private void sealPerformDownLoadFiles(final SealScriptSyncConfig config, final FinishListener finishListener, final Handler handler,
                                          final File cacheFile, List<FileInfo> tasks, final Map<String, FileInfo> history) {
        // The proxy is given the app ID, cache dir, engine, kid and task count. Its monitor
        // receives the succeeded and failed files and does all result delivery and cache saving,
        // because the per-task listeners below do nothing on completion or failure.
        ScriptSyncDownMangerProxy proxy = new ScriptSyncDownMangerProxy(new ScriptSyncDownManagerConfig.Builder().appID(config.getAppID()).cacheDir(config.getCacheDir()).engine(config.getEngine()).monitor(new GlobalMonitor() {
            @Override
            public void downLoadComplete(final List<FileInfo> files, List<FileInfo> failFiles) {
                // The asset file is appended first, so it is delivered too, and because
                // updateLocalFileToScriptSync marks it as a full type it also enters history
                // below.
                addAssetsFile(files, config);
                for (FileInfo info : files) {
                    // Only full-type files update history; other downloaded files are delivered
                    // but not added. Example: history holds "a.jsold" and a.js arrives with md5
                    // "new", so "a.jsold" is removed and "a.jsnew" is added.
                    if (info.getPathType() == FileInfo.FILEINFO_PATCH_TYPE_ALL) {
                        if (history.size() > 0) {
                            // Iterates over a copy because the loop body removes and adds history
                            // entries, which would break iteration over history itself.
                            for (FileInfo infoHistory : new ArrayList<>(history.values())) {
                                if (info.getName().equals(infoHistory.getName())) {
                                    history.remove(infoHistory.getName() + infoHistory.getMd5());
                                    history.put(info.getName() + info.getMd5(), info);
                                } else {
                                    history.put(info.getName() + info.getMd5(), info);
                                }
                            }
                        }
                        // Also covers an empty history, where the loop above does not run.
                        history.put(info.getName() + info.getMd5(), info);
                    }
                }
                //创建消息
                if (handler != null && config.isMainThread()) {
                    Message message = handler.obtainMessage();
                    message.what = 100;
                    message.obj = files;
                    handler.sendMessage(message);
                } else {
                    //回调回
                    finishListener.success(files);
                }
                // history is saved after success is dispatched and before allAlreadyDownLoaded, so
                // the stored index includes the newly downloaded full files.
                saveCaches(history, cacheFile);
                if (handler != null && config.isMainThread()) {
                    handler.sendEmptyMessage(102);
                } else {
                    //回调回
                    finishListener.allAlreadyDownLoaded(history.values());
                }
                // Only SealFinishListener callers, such as sealExcuteScirptSync, receive the list
                // of failed files.
                if (finishListener instanceof SealFinishListener) {
                    ((SealFinishListener) finishListener).onSealFinish(failFiles);
                }

            }
        }).kid(config.getKid()).tasksCount(tasks.size()).build());
        // Each task starts independently with the shared proxy; outcomes arrive only through the
        // proxy's monitor.
        for (int i = 0; i < tasks.size(); i++) {
            buildDownLoadTask().fileInfo(tasks.get(i)).proxy(proxy).downLoadListener(new DownLoadListener() {
                @Override
                public void downLoadComplete(File file, FileInfo fileInfo) {
                }

                @Override
                public void downLoadFail(Error error) {
                }

                @Override
                public String needSourceFile4Bsdiff(File patchFile, FileInfo fileInfo, boolean isExist) {
                    // Supplies the existing local file as the bsdiff source when the task reports
                    // that it exists and its name stays inside the cache dir; otherwise an empty
                    // string is returned.
                    if (isExist && isInCacheDir(config.getCacheDir(), fileInfo.getName())) {
                        File file = new File(config.getCacheDir() + File.separator + fileInfo.getName());
                        if (file.exists()) {
                            return file.getAbsolutePath();
                        }
                    }
                    return "";
                }

            }).execute();
        }
    }

    /**
     * Never returns null: a missing file, or contents that decrypt and deserialize to null, give
     * an empty map.
     */
    private Map<String, FileInfo> getLocalCaches(File cacheFile) {
        Map<String, FileInfo> caches;
        if (cacheFile.exists() && readCaches(cacheFile.getAbsolutePath()) != null) {
            caches = (Map<String, FileInfo>) readCaches(cacheFile.getAbsolutePath());
        } else {
            caches = null;
        }
        if (caches == null) {
            caches = new HashMap<>();

        }
        return caches;
    }

    /**
     * Adds the asset FileInfo stored by preInitConfig only if its saved file still exists on disk.
     */
    private void addAssetsFile(List<FileInfo> files, SealScriptSyncConfig config) {
        if (config.getAssetsFileInfo() != null && new File(config.getAssetsFileInfo().getFilePath()).exists()) {
            files.add(config.getAssetsFileInfo());
        }
    }

    /**
     * 序列化已缓存配置文件
     *
     * @param caches
     * @param file
     */
    private void saveCaches(Map<String, FileInfo> caches, File file) {
        // Serializes the map, encrypts it with the stored context and overwrites the file; if
        // serialization yields null, nothing is written and the old file stays.
        byte[] encryptBytes = ByteUtil.serialize(caches);
        if (encryptBytes != null) {
            encryptBytes = SafeUtil.encryptData(SyncContextHolder.getInstance().getContext(), encryptBytes, "3.0.1");
            ByteUtil.writeToFile(encryptBytes, file.getAbsolutePath());
        }
    }

    /**
     * 读取本地配置
     *
     * @param path
     * @return
     */
    private Object readCaches(String path) {
        // Reverses saveCaches with the same context and extra argument; callers cast the result to
        // the name + md5 keyed map.
        byte[] bytes = ByteUtil.readFile(new File(path));
        byte[] decryptBytes = SafeUtil.decryptData(SyncContextHolder.getInstance().getContext(), bytes, "3.0.1");
        return ByteUtil.deserialize(decryptBytes);
    }


    /**
     * 同步本地文件到服务端，如果不一致，以服务器为基准，删除本地文件，按照服务器的逻辑下载。
     *
     * @param preDownLoad
     * @param caches
     * @param cacheDir
     * @return
     */
    private Map<String, FileInfo> syncLocalFile(Map<String, FileInfo> preDownLoad, Map<String, FileInfo> caches, String cacheDir) {
        // Returns a new map and leaves caches unmodified. Example: cached keys "a.js1" and "b.js2"
        // against server keys "a.js1" and "c.js3", all full type, give a history of {"a.js1"};
        // b.js is deleted from disk and c.js is left to the download tasks.
        Logger.log(getClass().getSimpleName(), "同步本地文件和服务文件");
        Map<String, FileInfo> history = new HashMap<>();
        // A cached key the server no longer lists keeps its cache entry and file when a same-name
        // server entry has a pathType other than 1 (the file is the source of a patch); otherwise
        // the local file is deleted. If the server list is empty, nothing is deleted and the stale
        // entry is simply left out of the returned map.
        for (String mapKey : caches.keySet()) {
            if (!preDownLoad.containsKey(mapKey)) {
                FileInfo info = caches.get(mapKey);
                boolean patchSource = false;
                for (FileInfo nextInfo : preDownLoad.values()) {
                    patchSource |= info.getName().equals(nextInfo.getName()) && nextInfo.getPathType() != FileInfo.FILEINFO_PATCH_TYPE_ALL;
                }
                if (patchSource) {
                    history.put(mapKey, caches.get(mapKey));
                } else if (!preDownLoad.isEmpty()) {
                    deleteLocalCacheFile(cacheDir, info);
                }
            } else {
                history.put(mapKey, caches.get(mapKey));
            }
        }
        return history;
    }

    private static boolean isInCacheDir(String cacheDir, String name) {
        // A null name counts as outside, so callers skip it.
        if (name == null) {
            return false;
        }
        try {
            // Both paths are canonicalized so ".." segments are resolved before comparing; e.g.
            // base /data/c with name "../x" becomes /data/x, which fails the prefix test.
            File base = new File(cacheDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling such as /data/cother from matching the base
            // /data/c.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void deleteLocalCacheFile(String cacheDir, FileInfo info) {
        // Names outside the cache dir are refused, so a server-supplied name cannot delete files
        // elsewhere.
        if (!isInCacheDir(cacheDir, info.getName())) {
            return;
        }
        File file = new File(cacheDir + File.separator + info.getName());
        if (file.exists()) {
            file.delete();
            Logger.log(getClass().getSimpleName(), "file_name = " + info.getName() + "--->" + "服务端已删除该文件，本地同步删除！！");
        }
    }

    private Map<String, String> assembleRequestParams(UpdateParams params) {
        Map<String, String> requestParams = new HashMap<>();
        // Builds the flat map that performUpdate(Map) sends; appId is numeric text because the
        // callbacks parse it back into an int.
        requestParams.put("appId", String.valueOf(params.getAppID()));
        requestParams.put("appVersion", params.getAppVersion());
        requestParams.put("platform", "android");
        // A null or empty device type falls back to "manufacturer-model" from DeviceInfo.
        if (TextUtils.isEmpty(params.getDeviceType())) {
            requestParams.put("deviceType", DeviceInfo.getManufacturer() + "-" + DeviceInfo.getModel());
        } else {
            requestParams.put("deviceType", params.getDeviceType());
        }
        requestParams.put("osVersion", Build.VERSION.RELEASE);
        // Likewise, a null or empty host version falls back to DeviceInfo's version name.
        if (TextUtils.isEmpty(params.getHostAppVersion())) {
            requestParams.put("version", DeviceInfo.getVersionName());
        } else {
            requestParams.put("version", params.getHostAppVersion());
        }
        // token and userId are put even when null, which HashMap accepts.
        requestParams.put("token", params.getToken());
        requestParams.put("userId", params.getUserID());
        Logger.log(getClass().getSimpleName(), params.toString());
        return requestParams;
    }

    /**
     * 获取scriptsync 文件存储根目录
     *
     * @param appID
     * @return
     */
    public String getDefaultCacheDirByAppID(int appID) {
        // Delegates to SyncContextHolder, which relies on the context set by init or setContext.
        return SyncContextHolder.getInstance().getCacheDir(String.valueOf(appID));
    }


    /**
     * 更新本地文件，覆盖至scriptSync并更新配置文件
     *
     * @param appID
     * @param inputStream
     * @param fileName
     * @return
     */
    private FileInfo updateLocalFileToScriptSync(int appID, InputStream inputStream, String fileName) {
        // Always writes into the default dir for appID, not into any config's cacheDir.
        String path = getDefaultCacheDirByAppID(appID);
        FileInfo info = null;
        Logger.log(getClass().getSimpleName(), "updateLocalFileToScriptSync scriptsync path = " + path);
        try {
            byte[] data = ByteUtil.readStream(inputStream);
            //  文件在save之前的md5
            String sealmd5 = SecurityUtils.MD5FromByteArray(SecurityUtils.getMergeBytes(
                    data, SecurityUtils.MD5FromString(appID + String.valueOf(appID)).getBytes()));
            Logger.log(getClass().getSimpleName(), "updateLocalFileToScriptSync assets zip md5  = " + sealmd5);
            info = new FileInfo();
            info.setName(fileName);
            info.setMd5(sealmd5);
            info.setPathType(FileInfo.FILEINFO_PATCH_TYPE_ALL);

            // The existing index is loaded first so other entries are kept, and an entry with the
            // same name + md5 is replaced; cache.config is updated before the data file is
            // written.
            File file = new File(path + File.separator + "cache.config");
            Map<String, FileInfo> caches = new HashMap<>();

            if (file.exists() && readCaches(file.getAbsolutePath()) != null) {
                //存在缓存文件，读取缓存
                caches = (Map<String, FileInfo>) readCaches(file.getAbsolutePath());
                Logger.log(getClass().getSimpleName(), "caches = " + caches.size());
            }

            caches.put(info.getName() + info.getMd5(), info);
            saveCaches(caches, file);

            // The saved path is set only after the write returns; any exception makes the method
            // return null.
            File saveFile = ByteUtil.writeToFile(data, path + File.separator + fileName);
            info.setFilePath(saveFile.getAbsolutePath());


            Logger.log(getClass().getSimpleName(), " updateLocalFileToScriptSync copy success");
        } catch (Exception e) {
            Logger.log(getClass().getSimpleName(), " updateLocalFileToScriptSync copy fail");
            Logger.logException(getClass().getSimpleName(), "", e);
            return null;
        } finally {
            // The stream is closed here in every case, so callers must not reuse it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return info;
    }

    /**
     * 拷贝本地文件到scriptSync存储目录，并写入cache.config配置文件。
     *
     * @param appID
     * @param fileName
     */
    public void copyAssestsFileToScriptSync(final int appID, final InputStream inputStream, final String fileName,
                                            final ScriptCopyListener listener) {
        // Runs the copy on a new thread; the listener is called on that thread, not the main
        // thread, and must not be null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileInfo info = updateLocalFileToScriptSync(appID, inputStream, fileName);
                if (info != null) {
                    listener.onCopySuccess(info.getFilePath());
                } else {
                    listener.onCopyFail();
                }
            }
        }).start();
    }
}
