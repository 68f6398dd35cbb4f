package com.calrator.ocrlibrary

import ai.onnxruntime.OrtSession

/**
 * One OCR task: every `session.run` of the task takes [options], so a cancel terminates the model
 * in flight; [check] throws when the task has been cancelled.
 */
internal class OcrRun(val options: OrtSession.RunOptions, private val checker: () -> Unit) {
    fun check() = checker()
}
