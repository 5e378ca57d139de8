/*
 * Template for a startup task: run() checks the process rule and then calls execute with a fresh,
 * empty TaskRuntime; subclasses supply both.
 */
package com.qualator.framework.init;

import com.jalnelix.android.lib.client.core.ApplicationCompat;

/**
 * A startup task. run() skips it outside the main process when it asks for that.
 */
public abstract class InitTask {

    protected abstract boolean runInMainProcessOnly();

    protected abstract void execute(TaskRuntime runtime);

    public void run() {
        if (runInMainProcessOnly() && !ApplicationCompat.isMainProcess()) {
            return;
        }
        execute(new TaskRuntime());
    }

    public static class TaskRuntime {
    }
}
