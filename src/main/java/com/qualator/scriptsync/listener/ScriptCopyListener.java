/*
 * Callback for a script copy: the copied file's path on success, otherwise onCopyFail.
 */
package com.qualator.scriptsync.listener;

public interface ScriptCopyListener {

    void onCopySuccess(String filePath);

    void onCopyFail();
}
