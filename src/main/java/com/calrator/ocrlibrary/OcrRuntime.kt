/*
 * Passes a Mat to a block, releasing it even on failure.
 */
package com.calrator.ocrlibrary

import org.opencv.core.Mat

internal inline fun <T : Mat, R> T.releasing(block: (T) -> R): R = try {
    block(this)
} finally {
    release()
}
