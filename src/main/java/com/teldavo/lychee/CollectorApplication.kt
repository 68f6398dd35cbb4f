/*
 * Sets up logging at startup, installs a crash handler that records fatal exceptions before
 * passing them to the previous handler or killing the process, then logs version and SDK details.
 */
package com.teldavo.lychee

import android.app.Application
import android.os.Build
import android.os.Process
import com.teldavo.lychee.diagnostic.AppLog
import kotlin.system.exitProcess

class CollectorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.initialize(this)
        // Saved first so crashes still reach the earlier handling after being recorded.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                AppLog.recordFatal(throwable)
            } finally {
                // Reached from finally, so the crash is forwarded even if recording throws.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable)
                } else {
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            }
        }
        AppLog.info(
            tag = "App",
            message = "应用启动 version=${BuildConfig.VERSION_NAME}, sdk=${Build.VERSION.SDK_INT}, appleTest=${BuildConfig.APPLE_SYSTEM_TEST}",
        )
    }
}
