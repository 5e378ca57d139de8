/*
 * Helpers that move bytes between files, streams, zip data and Java serialization. The file and
 * serialization helpers log an IOException and return null, while readStream and unzip throw it to
 * the caller.
 */
package com.qualator.scriptsync.util;

import com.qualator.scriptsync.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

/**
 * Bytes to and from files, streams, zip archives and Java serialization. Failures are logged and
 * give null.
 */
public class ByteUtil {

    private static final String TAG = "ByteUtil";

    /**
     * Reads to the end of the stream in 8 KB chunks without closing it, so the caller owns the
     * stream. An empty stream gives an empty array.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        } catch (IOException e) {
            // A missing or unreadable file also lands here, since FileNotFoundException is an
            // IOException.
            Logger.logException(TAG, "readFile " + file, e);
            return null;
        }
    }

    /**
     * Creates the parent dirs; replaces the file.
     */
    public static File writeToFile(byte[] data, String path) {
        File file = new File(path);
        // path must have a parent, because getParentFile is used without a null check.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so no old content survives beyond the new
        // length.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            Logger.logException(TAG, "writeToFile " + path, e);
            return null;
        }
    }

    /**
     * The bytes of the first entry of a zip archive.
     */
    public static byte[] unzip(byte[] data) throws IOException {
        // Only the first entry is read and any further entries are ignored. A zip with no entries
        // throws instead of returning null.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            if (in.getNextEntry() == null) {
                throw new IOException("empty zip");
            }
            return readStream(in);
        }
    }

    public static byte[] serialize(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
            objectOut.writeObject(object);
        } catch (IOException e) {
            Logger.logException(TAG, "serialize", e);
            return null;
        }
        // Read after the try has closed objectOut, so its buffered data has been flushed into out
        // before toByteArray.
        return out.toByteArray();
    }

    public static Object deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.logException(TAG, "deserialize", e);
            return null;
        }
    }
}
