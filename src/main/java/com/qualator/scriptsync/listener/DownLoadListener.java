package com.qualator.scriptsync.listener;

import com.qualator.scriptsync.model.FileInfo;

import java.io.File;

/**
 * 文件下载监听器。
 */
public interface DownLoadListener {
    /**
     * 差分合并前客户端回调业务获取原始文件信息
     *
     * @param file                      原始文件
     * @param updateFileInfo            更新文件信息
     * @param isPatchZipped             差分文件是否压缩过
     * @return                          业务返回的字符串
     */
    String needSourceFile4Bsdiff(File file, FileInfo updateFileInfo, boolean isPatchZipped);

    /**
     * 文件下载成功回调。
     * @param file                  文件
     * @param fileInfo              文件信息
     */
    void downLoadComplete(File file, FileInfo fileInfo);

    /**
     * 文件下载失败回调。
     *
     * @param error                 下载报错详细信息
     */
    void downLoadFail(com.qualator.scriptsync.Error error);
}
