/*
 * Runs one OCR task at a time with its own ONNX Runtime run options and lets another thread cancel
 * it. run registers the options under the lock and clears them in finally; cancel flags the task
 * and asks runtime calls using those options to stop, which the task's check turns into a
 * CancellationException.
 */
package com.calrator.ocrlibrary

import ai.onnxruntime.OrtSession

import java.util.concurrent.CancellationException

internal class OcrRunController {
    private val lock = Any()
    private var active: OrtSession.RunOptions? = null
    private var cancelled = false

    fun cancel() = synchronized(lock) {
        if (active != null) {
            cancelled = true
            active?.setTerminate(true)
        }
    }

    fun <T> run(checkCancelled: () -> Unit, block: (OcrRun) -> T): T {
        checkCancelled()
        return OrtSession.RunOptions().use { options ->
            synchronized(lock) {
                check(active == null) { "同一 OCR 引擎不能同时执行多个任务" }
                cancelled = false
                active = options
            }
            val run = OcrRun(options) {
                checkCancelled()
                if (Thread.currentThread().isInterrupted || synchronized(lock) { cancelled }) {
                    throw CancellationException("OCR 已取消")
                }
            }
            try {
                run.check()
                val result = block(run)
                run.check()
                result
            } catch (error: Exception) {
                // A cancelled run reports CancellationException rather than whatever the
                // terminated runtime threw.
                run.check()
                throw error
            } finally {
                synchronized(lock) { active = null }
            }
        }
    }
}
