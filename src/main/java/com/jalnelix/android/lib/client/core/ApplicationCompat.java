/*
 * Finds the process's Application by reflection on the framework's ActivityThread, and exposes
 * app-wide facts read through it: context, class loader, label, version, debuggable flag, and
 * whether this is the main process. getApplication caches the result in a static field. When
 * reflection runs off the main thread and finds no thread object, it posts AppFetchTask to the
 * main looper and waits on LOCK for up to five seconds for that task to fill the cache. The helper
 * getters catch Exception and return null, -1 or false instead of throwing.
 */
package com.jalnelix.android.lib.client.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ApplicationCompat {
    /**
     * Cached Application, shared by the calling thread and AppFetchTask on the main thread. Once
     * set, it is returned without any reflection.
     */
    private static Application sApplication;
    private static final Object LOCK = new Object();

    private static class NotMainThreadLocalException extends IllegalStateException {
        NotMainThreadLocalException(String msg) {
            super(msg);
        }
    }

    /**
     * Reads ActivityThread.mInitialApplication of the current activity thread. Returns null when
     * that field holds something other than an Application. Throws NotMainThreadLocalException
     * only when there is no activity thread and the caller is off the main thread.
     */
    private static Application getSystemApp() throws NotMainThreadLocalException,
        ClassNotFoundException, NoSuchMethodException,
        NoSuchFieldException, InvocationTargetException, IllegalAccessException {
        Class<?> clz = Class.forName("android.app.ActivityThread");
        Method method = clz.getDeclaredMethod("currentActivityThread");
        Field field = clz.getDeclaredField("mInitialApplication");
        field.setAccessible(true);
        Object object = method.invoke(null);
        // no activity thread off the main thread: the caller must retry on the main thread
        if ((object == null) &&
            Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId())
            throw new NotMainThreadLocalException("you should get it from main thread");
        Object app = field.get(object);
        if (app instanceof Application) {
            return (Application) app;
        } else {
            return null;
        }
    }

    public static Application getApplication() {
        if (sApplication != null) {
            return sApplication;
        }
        try {
            sApplication = getSystemApp();
        } catch (NotMainThreadLocalException e) {
            if (sApplication == null) {
                synchronized (LOCK) {
                    // check second
                    if (sApplication != null) {
                        return sApplication;
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new AppFetchTask());
                    try {
                        // wait releases LOCK, which lets AppFetchTask enter its synchronized block
                        // and notify. Because the post happens while LOCK is held, the
                        // notification cannot arrive before this wait begins. After five seconds
                        // without notice, the method returns whatever sApplication holds, possibly
                        // null.
                        LOCK.wait(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sApplication;
    }

    private static class AppFetchTask implements Runnable {
        AppFetchTask() {
        }

        @Override
        public void run() {
            try {
                // Skips reflection when another caller has already filled the cache.
                if (sApplication == null) {
                    sApplication = getSystemApp();
                }
            } catch (Throwable e) {
                try {
                    e.printStackTrace();
                } finally {
                    // Notifies even on failure, so the waiting caller wakes at once instead of
                    // sitting out the full five-second timeout.
                    synchronized (LOCK) {
                        LOCK.notifyAll();
                    }
                }
                return;
            }
            synchronized (LOCK) {
                LOCK.notifyAll();
            }
        }
    }

    public static Context getApplicationContext() {
        try {
            Application application = ApplicationCompat.getApplication();
            // A null Application from getApplication surfaces here as a NullPointerException, and
            // the catch turns it into a null result. The getters below behave the same way.
            return application.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ClassLoader getClassLoader() {
        try {
            Application application = ApplicationCompat.getApplication();
            return application.getClassLoader();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAppName() {
        try {
            Application application = ApplicationCompat.getApplication();
            PackageManager packageManager = application.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                application.getPackageName(), 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersionName() {
        try {
            Application application = ApplicationCompat.getApplication();
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(
                application.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVersionCode() {
        try {
            Application application = ApplicationCompat.getApplication();
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(
                application.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // -1 marks a failure, since lookup errors are caught rather than thrown.
            return -1;
        }
    }

    public static boolean isDebuggable() {
        try {
            Application application = ApplicationCompat.getApplication();
            PackageManager pm = application.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(application.getPackageName(), 0);
            // Non-zero only when the package's ApplicationInfo carries FLAG_DEBUGGABLE.
            return 0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void killProcess() {
        Process.killProcess(Process.myPid());
    }

    public static boolean isMainProcess() {
        try {
            Context applicationContext = getApplicationContext();
            if (applicationContext == null) {
                return false;
            }
            ActivityManager am = ((ActivityManager) applicationContext.
                getSystemService(Context.ACTIVITY_SERVICE));
            // Only a running process with this pid and a name equal to the package name counts as
            // main. A secondary process of the same app has a different name and gets false. A
            // null list ends in the catch and also gives false.
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            String mainProcessName = applicationContext.getPackageName();
            int myPid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
