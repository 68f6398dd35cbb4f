package com.teldavo.lychee.debug

import android.app.Activity
import android.app.ActivityManager
import android.app.IActivityManager
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Shadowing getService replaces the binder that finish() reports through.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ImportLedgerInstrumentationTest.FinishingActivityManager::class])
class ImportLedgerInstrumentationTest {
    /** The activity manager's side of `am instrument`: it receives the code and results of finish(). */
    @Implements(ActivityManager::class)
    class FinishingActivityManager {
        companion object {
            /**
             * These are static so the test thread can wait on what finish() reports. The latch
             * counts down once, so it serves one finish per run.
             */
            val finished = CountDownLatch(1)
            var code = 0
            var results = Bundle()

            @JvmStatic
            @Implementation
            fun getService(): IActivityManager = Proxy.newProxyInstance(
                IActivityManager::class.java.classLoader, arrayOf(IActivityManager::class.java),
            ) { _, method, args ->
                if (method.name == "finishInstrumentation") {
                    // The indexes follow finishInstrumentation's parameters: the application
                    // thread, the result code, then the results bundle.
                    code = args[1] as Int
                    results = args[2] as Bundle
                    finished.countDown()
                }
                // Every other call gets null back, which only object or void results accept.
                null
            } as IActivityManager
        }
    }

    /**
     * Starts the instrumentation the manifest declares the way `am instrument` does: the process
     * creates it by class name, binds it to the app and calls onCreate; finish() reports back.
     */
    @Test
    fun declaredLedgerSelfCheckFinishesWithSuccessReport() {
        val app: Context = ApplicationProvider.getApplicationContext()
        // This fails unless the manifest declares exactly one instrumentation with this class
        // name.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_INSTRUMENTATION)
            .instrumentation!!.single { it.name == ImportLedgerInstrumentation::class.java.name }
        val threadClass = Class.forName("android.app.ActivityThread")
        val thread = threadClass.getMethod("currentActivityThread").invoke(null)
        // bindApplication gives the process its profiler before any instrumentation starts.
        ReflectionHelpers.setField(
            thread, "mProfiler", ReflectionHelpers.callConstructor(Class.forName("android.app.ActivityThread\$Profiler")),
        )
        // It is built through its no-argument constructor, as the process builds it from the class
        // name.
        val instrumentation = Class.forName(info.name).getDeclaredConstructor().newInstance() as Instrumentation
        // init is not public, so it is called by reflection with the process's arguments. The
        // watcher and UI automation connection are null, as no shell is attached.
        ReflectionHelpers.callInstanceMethod<Unit>(
            Instrumentation::class.java, instrumentation, "init",
            ClassParameter(threadClass, thread),
            ClassParameter.from(Context::class.java, app),
            ClassParameter.from(Context::class.java, app),
            ClassParameter.from(ComponentName::class.java, ComponentName(info.targetPackage, info.name)),
            ClassParameter(Class.forName("android.app.IInstrumentationWatcher"), null),
            ClassParameter(Class.forName("android.app.IUiAutomationConnection"), null),
        )
        instrumentation.onCreate(Bundle())

        // A false await means finish() was not reported within 60 s of real time.
        assertTrue(FinishingActivityManager.finished.await(60, TimeUnit.SECONDS))
        val results = FinishingActivityManager.results
        val report = results.getString("report_json")!!
        // The report JSON is the failure message, so a failing status shows the full report.
        assertEquals(report, "success", results.getString("status"))
        assertEquals(Activity.RESULT_OK, FinishingActivityManager.code)
        assertEquals(15, results.getInt("passed"))
        assertEquals(0, results.getInt("failed"))
        // The file named by report_file must hold the same JSON as report_json. Both are parsed,
        // so whitespace does not count.
        assertEquals(
            JSONObject(report).toString(),
            JSONObject(File(results.getString("report_file")!!).readText()).toString(),
        )
    }
}
