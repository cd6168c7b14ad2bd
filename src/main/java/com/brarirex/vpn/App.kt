/*
 * Sets up the app process: it stores the singleton, starts file logging and error reporting,
 * chains a crash handler, then configures the native libbox core. A Go-runtime crash report left
 * by an earlier run is queued before setup. coreReady turns true only if setup succeeds. A setup
 * failure is reported and leaves coreReady false.
 */
package com.brarirex.vpn

import android.app.Application
import android.os.Build
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.util.UUID

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // AppLog needs its directory before any call to i, otherwise messages are dropped.
        AppLog.init(filesDir)
        ErrorReporter.init(this)
        installCrashHandler()
        try {
            // Harvest any native (Go-runtime) crash left by a previous crashed run.
            val crashDir = File(filesDir, "box").apply { mkdirs() }
            val crashFile = File(crashDir, "CrashReport-Application.log")
            if (crashFile.length() > 0) {
                // Only the first 16,000 characters of the crash report are sent.
                ErrorReporter.enqueueNow("crash", "native core exit (Go runtime):\n" + crashFile.readText().take(16_000))
            }

            val setup = SetupOptions().apply {
                basePath = filesDir.path
                workingPath = crashDir.path
                tempPath = cacheDir.path
                // True on API 25 and below or on API 28 and above, so it is false only on 26 and
                // 27.
                fixAndroidStack = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                commandServerSecret = commandSecret
                logMaxLines = 2000L
                debug = false
                // Makes native (Go-runtime) exits write a CrashReport-* file we can harvest.
                crashReportSource = "Application"
                appVersion = "4"
                appMarketingVersion = "1.2.1"
            }
            Libbox.setup(setup)
            ErrorReporter.setCoreVersion(Libbox.version())
            // Set only after both setup and the version lookup succeed. It is volatile so other
            // threads see the change.
            coreReady = true
        } catch (t: Throwable) {
            ErrorReporter.report("other", "libbox setup failed: ${t.message}")
        }
    }

    private fun installCrashHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching { ErrorReporter.enqueueNow("crash", "uncaught in ${thread.name}: ${ex.stackTraceToString()}") }
            // Handing off to the previous handler keeps its normal crash behavior after the report
            // is queued.
            prev?.uncaughtException(thread, ex)
        }
    }

    companion object {
        lateinit var instance: App

        /** Stable for the process lifetime. */
        val commandSecret: String = UUID.randomUUID().toString()

        @Volatile
        var coreReady: Boolean = false
    }
}
