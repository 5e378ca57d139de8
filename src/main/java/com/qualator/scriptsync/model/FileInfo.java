/*
 * Serializable description of one downloadable file: its identity and version, the full-file and
 * diff-package URLs with their checksums, the encryption, zip and patch-type flags, the validity
 * times and free-form extended tags. The int flags use the constants above: encrypted 0 or 1,
 * zipped 0 or 1, and pathType 1 for a full update and 2 for a diff update, though the setters
 * accept any int. toJsonObject turns the fields into a JSON object under fixed keys and passes the
 * tag map to a helper. toString gives a shorter one-line summary.
 */
package com.qualator.scriptsync.model;

import com.qualator.scriptsync.Logger;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对应文件信息
 */

public class FileInfo implements Serializable {

    /**
     * FileInfo是否加密字段，非加密
     */
    public static final int FILEINFO_NO_ENCRYPT   = 0;
    /**
     * FileInfo是否加密字段，加密
     */
    public static final int FILEINFO_ENCRYPT      = 1;

    /**
     * FileInfo是否压缩字段，没有压缩
     */
    public static final int FILEINFO_ZIPED_NO     = 0;
    /**
     * FileInfo是否压缩字段，已经被压缩
     */
    public static final int FILEINFO_ZIPED_YES    = 1;

    /**
     * 全量更新类型
     */
    public static final int FILEINFO_PATCH_TYPE_ALL = 1;
    /**
     * 差分更新类型
     */
    public static final int FILEINFO_PATCH_TYPE_PATCH = 2;

    // 文件ID
    private String ID;

    // 文件名称
    private String name;

    // 文件版本号
    private String version;

    // 文件路径
    private String filePath;

    /**
     * Set and read only through its accessors; neither toJsonObject nor toString includes it.
     */
    private String kid;

    // 文件全量下载地址
    private String url;

    // 业务id
    private int appid;

    // 差分文件下载地址
    private String diffPackageUrl;

    // 差分包校验标识字符串（差分基底文件md5）
    private String diffBaseMd5;

    // 全量文件校验标识字符串
    private String md5;

    // 文件是否是被加密
    private int encrypted;

    // 文件是否被签名
    private boolean signed;

    // 文件是否被压缩
    private int zipped;

    // 文件状态
    private int status;

    // 文件更新时间
    private String updateTime;

    // 更新类型
    private int updateType;

    // 生效时间
    private String startTime;

    // 过期时间
    private String endTime;

    // 全量或差分类型
    private int pathType;

    // 修改时间
    private String gmtModified;

    // 旧文件md5
    private String oldFileMD5;

    // 扩展标签类
    private Map<String, String> extendItems;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDiffPackageUrl() {
        return diffPackageUrl;
    }

    public void setDiffPackageUrl(String diffPackageUrl) {
        this.diffPackageUrl = diffPackageUrl;
    }

    public String getDiffBaseMd5() {
        return diffBaseMd5;
    }

    public void setDiffBaseMd5(String diffBaseMd5) {
        this.diffBaseMd5 = diffBaseMd5;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Expected to hold FILEINFO_NO_ENCRYPT or FILEINFO_ENCRYPT; nothing here checks the value.
     */
    public int getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(int encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /**
     * Expected to hold FILEINFO_ZIPED_NO or FILEINFO_ZIPED_YES, and written to JSON as "zipped".
     */
    public int getZipped() {
        return zipped;
    }

    public void setZipped(int zipped) {
        this.zipped = zipped;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * By the constants this is FILEINFO_PATCH_TYPE_ALL (1) or FILEINFO_PATCH_TYPE_PATCH (2); it is
     * written to JSON under "pathchType".
     */
    public int getPathType() {
        return pathType;
    }

    public void setPathType(int pathType) {
        this.pathType = pathType;
    }

    public String getGmtModified() {
        return gmtModified;
    }

    public void setGmtModified(String gmtModified) {
        this.gmtModified = gmtModified;
    }

    public String getOldFileMD5() {
        return oldFileMD5;
    }

    public void setOldFileMD5(String oldFileMD5) {
        this.oldFileMD5 = oldFileMD5;
    }

    public int getAppid() {
        return appid;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getExtendItems() {
        return extendItems;
    }

    public void setExtendItems(Map<String, String> extendItems) {
        this.extendItems = extendItems;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Key names differ from the fields: diffPackageUrl goes to "pathch_file_url" and diffBaseMd5
     * to "pathch_file_md5", so readers of this JSON depend on these exact strings. filePath, kid,
     * appid, signed, status and updateTime are not written. A null String field leaves its key
     * out, since org.json's put with a null value removes the mapping. "extended_items" is always
     * present, as {} when there are no tags. A JSONException is logged and the partly built object
     * is returned. The helper's NullPointerException for a null key is not caught here and reaches
     * the caller.
     */
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("file_url", url);
            object.put("file_id", ID);
            object.put("file_name", name);
            object.put("file_md5", md5);
            object.put("start_time", startTime);
            object.put("end_time", endTime);
            object.put("encrypted", this.encrypted);
            object.put("updateType", this.updateType);
            object.put("pathch_file_url", diffPackageUrl);
            object.put("pathch_file_md5", diffBaseMd5);
            object.put("pathchType", this.pathType);
            object.put("gmt_modified", gmtModified);
            object.put("old_file_md5", oldFileMD5);
            object.put("zipped", this.zipped);
            object.put("file_version", version);
            object.put("extended_items", toJsonObjectForExtendItems(this.extendItems));
        } catch (JSONException e) {
            Logger.error(this.getClass().getSimpleName(), " FileInfo method toJsonObject:", e);
        }
        return object;
    }

    /**
     * Copies each map entry into a new JSON object. Each value passes through JSONObject.wrap, so
     * a null value becomes JSON null instead of dropping the key: {"lang": "js", "x": null} gives
     * {"lang":"js","x":null}. A null or empty map yields an empty object. A null key stops the
     * copy with a NullPointerException.
     */
    private JSONObject toJsonObjectForExtendItems(Map<String, String> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (null != map && map.size() > 0) {
            Iterator<Map.Entry<String, String>> entryIterator = map.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, String> entry = entryIterator.next();
                String key = entry.getKey();
                if (key == null) {
                    throw new NullPointerException("key == null");
                }

                jsonObject.put(key, JSONObject.wrap(entry.getValue()));
            }
        }

        return jsonObject;
    }


    /**
     * Covers only the id, name, version, URL, full md5, patch type, diff URL and diff md5, joined
     * with "-" or "_" separators. For example, ID "7" and name "a.js" start the text as "file_id =
     * 7-file_name = a.js_file_version = ...".
     */
    @Override
    public String toString() {
        return "file_id = " +  ID + "-file_name = " + name + "_file_version = " + this.version +"_file_url = " + url + "-file_md5(all) = " + md5 +
               "-file_patchType = " + pathType + "-file_diff_patch_url = " + diffPackageUrl + "-file_diff_patch_md5 = " + diffBaseMd5;
    }
}
