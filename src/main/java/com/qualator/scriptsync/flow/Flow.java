package com.qualator.scriptsync.flow;

/**
 * A custom step of a sealed sync (SealScriptSyncConfig.setCustomFlows).
 */
public interface Flow {
}
