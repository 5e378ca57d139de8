/*
 * Turns the result object of an update reply into FileInfo entries, one per element of its files
 * array, copying each known key into the matching setter. Missing strings stay null, and missing
 * int keys become 0 through fastjson's getIntValue. When extended_items is present, it becomes a
 * map with each value read as a string.
 */
package com.qualator.scriptsync.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The file list of an update reply: result.files, each item with the keys FileInfo.toJsonObject
 * writes.
 */
public class UpdateResult {

    private final List<FileInfo> fileInfos = new ArrayList<>();

    /**
     * Hands out the list itself, so a caller's changes show in this result.
     */
    public List<FileInfo> getFileInfos() {
        return fileInfos;
    }

    /**
     * @param result the "result" object of the reply; null gives an empty list
     */
    public static UpdateResult parse(JSONObject result) {
        UpdateResult updateResult = new UpdateResult();
        // A result that has no files array also gives an empty list rather than null.
        JSONArray files = result == null ? null : result.getJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                updateResult.fileInfos.add(toFileInfo(files.getJSONObject(i)));
            }
        }
        return updateResult;
    }

    private static FileInfo toFileInfo(JSONObject object) {
        FileInfo info = new FileInfo();
        info.setUrl(object.getString("file_url"));
        info.setID(object.getString("file_id"));
        info.setName(object.getString("file_name"));
        info.setMd5(object.getString("file_md5"));
        info.setStartTime(object.getString("start_time"));
        info.setEndTime(object.getString("end_time"));
        info.setEncrypted(object.getIntValue("encrypted"));
        info.setUpdateType(object.getIntValue("updateType"));
        info.setDiffPackageUrl(object.getString("pathch_file_url"));
        info.setDiffBaseMd5(object.getString("pathch_file_md5"));
        // The pathchType key fills pathType, which SyncTask compares to choose between a full
        // download and a patch.
        info.setPathType(object.getIntValue("pathchType"));
        info.setGmtModified(object.getString("gmt_modified"));
        info.setOldFileMD5(object.getString("old_file_md5"));
        info.setZipped(object.getIntValue("zipped"));
        info.setVersion(object.getString("file_version"));
        // Each value is read through getString, so a number value such as 5 is kept as "5".
        JSONObject items = object.getJSONObject("extended_items");
        if (items != null) {
            Map<String, String> extendItems = new HashMap<>();
            for (String key : items.keySet()) {
                extendItems.put(key, items.getString(key));
            }
            info.setExtendItems(extendItems);
        }
        return info;
    }

    @Override
    public String toString() {
        return "files = " + fileInfos;
    }
}
