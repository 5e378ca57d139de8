/*
 * Each task gets its own id from a shared counter and downloads into a temp file in the context's
 * cache dir. It then runs the bytes through decode and finishes through end, which stores the
 * result and reports to the listener and then to the manager. Download failures, decode failures,
 * a missing temp file and cancel all meet in end, whose ended flag lets only the first outcome
 * count. start is called by the manager's addTask and needs SyncContextHolder.init to have run.
 */
package com.qualator.scriptsync.task;

import android.text.TextUtils;

import com.fenvolin.jalbelor.network.Callback;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.geili.fenvolin.util.SafeUtil;
import com.qualator.scriptsync.Error;
import com.qualator.scriptsync.Logger;
import com.qualator.scriptsync.SyncContextHolder;
import com.qualator.scriptsync.listener.DownLoadListener;
import com.qualator.scriptsync.manager.ScriptSyncDownManager;
import com.qualator.scriptsync.manager.ScriptSyncDownManagerConfig;
import com.qualator.scriptsync.model.FileInfo;
import com.qualator.scriptsync.util.ByteUtil;
import com.qualator.scriptsync.util.PatchUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One download into the manager's cache dir: the file from url, or for pathType 2 the bsdiff patch
 * from diffPackageUrl. The downloaded bytes are unzipped when zipped, then decrypted with the
 * manager's kid when encrypted, then a patch is applied to the source the listener names. The
 * result is stored under the file's name only when its salted MD5 matches; otherwise the task
 * fails and the cached file stays as it was.
 */
public class SyncTask {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /**
     * The first task gets 1. The manager uses the id as its map key, so two live tasks never share
     * a key.
     */
    private final int id = NEXT_ID.incrementAndGet();

    private final FileInfo fileInfo;

    private final DownLoadListener listener;

    private final ScriptSyncDownManager manager;

    private boolean ended;

    public SyncTask(FileInfo fileInfo, DownLoadListener listener, ScriptSyncDownManager manager) {
        this.fileInfo = fileInfo;
        this.listener = listener;
        this.manager = manager;
    }

    public int getId() {
        return id;
    }

    /**
     * Starts the download; the task ends on the thread the engine calls back on.
     */
    public void start() {
        final boolean patch = fileInfo.getPathType() == FileInfo.FILEINFO_PATCH_TYPE_PATCH;
        final File temp;
        try {
            // The temp file only names a target for the engine. Both callbacks delete it, and a
            // failure here ends the task before any download starts.
            temp = File.createTempFile("scriptsync", ".tmp", SyncContextHolder.getInstance().getContext().getCacheDir());
        } catch (IOException e) {
            end(null, "no temp file: " + e.getMessage());
            return;
        }
        manager.getConfig().getEngine().download(patch ? fileInfo.getDiffPackageUrl() : fileInfo.getUrl(),
                temp.getAbsolutePath(), new Callback.DownloadCallback() {
                    @Override
                    public void onSuccess(File file) {
                        try {
                            // decode runs on the engine's callback thread. Any exception it
                            // throws, including an md5 mismatch, becomes a failed end carrying the
                            // file name and message.
                            end(decode(file, patch), null);
                        } catch (Exception e) {
                            Logger.logException("SyncTask", "file_name = " + fileInfo.getName(), e);
                            end(null, "file_name = " + fileInfo.getName() + ": " + e.getMessage());
                        } finally {
                            // Deleting here, after decode and end, keeps the download in place
                            // while the patch listener may still read it.
                            file.delete();
                            temp.delete();
                        }
                    }

                    @Override
                    public void onFail(IRequestError error) {
                        temp.delete();
                        end(null, "file_name = " + fileInfo.getName() + ": "
                                + (error == null ? "download failed" : error.getErrorMsg()));
                    }
                });
    }

    /**
     * Ends a task not yet done as failed; what its download brings later is dropped.
     */
    public void cancel() {
        // If the download succeeds later, onSuccess still decodes and deletes its files, but end
        // returns early and nothing is stored.
        end(null, "file_name = " + fileInfo.getName() + ": canceled");
    }

    private byte[] decode(File download, boolean patch) throws Exception {
        ScriptSyncDownManagerConfig config = manager.getConfig();
        byte[] data = ByteUtil.readFile(download);
        if (data == null) {
            throw new IOException("download not readable");
        }
        // Each step feeds the next. With zipped and encrypted both set, the archive is opened
        // first and only its first entry is decrypted with kid.
        if (fileInfo.getZipped() == FileInfo.FILEINFO_ZIPED_YES) {
            data = ByteUtil.unzip(data);
        }
        if (fileInfo.getEncrypted() == FileInfo.FILEINFO_ENCRYPT) {
            data = SafeUtil.decryptData(SyncContextHolder.getInstance().getContext(), data, config.getKid());
            if (data == null) {
                throw new IOException("decrypt failed");
            }
        }
        if (patch) {
            // The listener gets the download and whether a cached file of this name already
            // exists, and returns the path of the source to patch. No listener, or an empty path,
            // fails the task.
            String source = listener == null ? null : listener.needSourceFile4Bsdiff(download, fileInfo,
                    new File(config.getCacheDir(), fileInfo.getName()).exists());
            byte[] sourceData = TextUtils.isEmpty(source) ? null : ByteUtil.readFile(new File(source));
            if (sourceData == null) {
                throw new IOException("no source file for the patch");
            }
            data = PatchUtil.patch(sourceData, data);
        }
        // The salt is the app id as text, so appId 1 is checked as MD5(data + MD5("11")). The
        // check runs on the final bytes, after any patch.
        if (PatchUtil.md5(data, fileInfo.getMd5(), String.valueOf(config.getAppID()), Logger.logEnabled) != 0) {
            throw new IOException("md5 mismatch");
        }
        return data;
    }

    /**
     * The first end counts: it stores data (null when failed) and tells the listener and the
     * manager.
     */
    private void end(byte[] data, String error) {
        File file = null;
        // The flag and the write share one lock, so whichever of cancel and a successful download
        // reaches here first decides the outcome, and the other does nothing.
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
            if (data != null) {
                // Replaces any older file of the same name in the cache dir. A failed write turns
                // the success into a failure with a "not stored" message.
                file = ByteUtil.writeToFile(data, new File(manager.getConfig().getCacheDir(), fileInfo.getName()).getAbsolutePath());
                if (file == null) {
                    error = "file_name = " + fileInfo.getName() + ": not stored";
                }
            }
        }
        // The listener and manager are told outside the lock, listener first, with the file path
        // already set on fileInfo.
        if (file != null) {
            fileInfo.setFilePath(file.getAbsolutePath());
            if (listener != null) {
                listener.downLoadComplete(file, fileInfo);
            }
        } else {
            Logger.logError("SyncTask", error);
            if (listener != null) {
                listener.downLoadFail(new Error(error));
            }
        }
        // Runs on every path, so the manager's total reaches tasksCount even when tasks fail or
        // are canceled.
        manager.taskEnded(this, fileInfo, file != null);
    }
}
