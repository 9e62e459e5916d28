/*
 * Application subclass that keeps a static reference to itself, so other classes can reach an
 * application Context and one shared StopWatchAPI without being handed one. The reference is set
 * in the constructor, so getAppContext and getStopWatchApi work once the application object
 * exists, even before onCreate runs. onCreate turns on StrictMode logging when the installed
 * package is debuggable.
 */
package com.velnenor.swr30.extension.stopwatch.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.util.Log;

import com.velnenor.swr30.extension.stopwatch.service.StopWatchAPI;

public class ApplicationData extends Application {

    private static ApplicationData sAppInstance;

    private boolean mDevelopmentMode;

    private StopWatchAPI mStopWatchApi;

    /**
     * Publishing the instance in the constructor, earlier than onCreate, lets getAppContext return
     * it during startup.
     */
    public ApplicationData() {
        setContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Set only from the FLAG_DEBUGGABLE bit; if the package lookup throws, the field stays
            // false and StrictMode stays off.
            mDevelopmentMode = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (mDevelopmentMode) {
                StrictMode.setThreadPolicy(
                        new StrictMode.ThreadPolicy.Builder()
                                .detectAll()
                                .penaltyLog().build()
                );
                StrictMode.setVmPolicy(
                        new StrictMode.VmPolicy.Builder()
                                .detectAll()
                                .penaltyLog().build()
                );
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(StopWatchUtils.LOG_TAG, "NameNotFoundException: ", e);
        }
    }

    private static void setContext(ApplicationData appInstance) {
        sAppInstance = appInstance;
    }

    public static Context getAppContext() {
        return sAppInstance;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Created lazily on the first call and then reused, always bound to the application instance
     * rather than to any Activity.
     */
    public static StopWatchAPI getStopWatchApi() {
        if (sAppInstance.mStopWatchApi == null) {
            sAppInstance.mStopWatchApi = new StopWatchAPI(sAppInstance);
        }
        return sAppInstance.mStopWatchApi;
    }
}
