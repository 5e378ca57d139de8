/*
 * md5 guards every synced file, since SyncTask throws on any nonzero return. patch rebuilds a file
 * from its old bytes and a bsdiff delta using jbsdiff.
 */
package com.qualator.scriptsync.util;

import com.qualator.scriptsync.Logger;

import io.sigpipe.jbsdiff.Patch;

import java.io.ByteArrayOutputStream;

/**
 * The salted MD5 check of synced files and the bsdiff patch.
 */
public class PatchUtil {

    /**
     * Checks bytes against the salted MD5 of an app id: MD5(bytes + MD5(appId + appId)), in hex.
     *
     * @return 0 when it matches md5, -1 otherwise
     */
    public static int md5(byte[] bytes, String md5, String appId, boolean log) {
        // Null bytes or a null expected hash count as a mismatch, not an error.
        if (bytes == null || md5 == null) {
            return -1;
        }
        String salted = SecurityUtils.MD5FromByteArray(SecurityUtils.getMergeBytes(
                bytes, SecurityUtils.MD5FromString(appId + appId).getBytes()));
        // Compared ignoring case, so an expected value in upper-case hex still matches the
        // lower-case value computed here.
        if (salted.equalsIgnoreCase(md5)) {
            return 0;
        }
        if (log) {
            Logger.logError("PatchUtil", "md5 mismatch: expected " + md5 + ", got " + salted);
        }
        return -1;
    }

    /**
     * Applies a bsdiff patch to source.
     */
    public static byte[] patch(byte[] source, byte[] patch) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Patch.patch(source, patch, out);
        return out.toByteArray();
    }
}
