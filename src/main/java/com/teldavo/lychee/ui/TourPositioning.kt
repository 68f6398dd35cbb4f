package com.teldavo.lychee.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

private fun LayoutCoordinates.visibleTourBounds(): Rect? {
    if (!isAttached) return null
    // A failed bounds lookup counts as no bounds instead of an error.
    val bounds = runCatching { boundsInRoot() }.getOrNull() ?: return null
    val width = bounds.right - bounds.left
    val height = bounds.bottom - bounds.top
    val finite = listOf(bounds.left, bounds.top, bounds.right, bounds.bottom)
        .all { abs(it) <= Float.MAX_VALUE }
    // A box of 1 px or less in either dimension counts as not visible.
    return bounds.takeIf { width > 1f && height > 1f && finite }
}

/** Reports the target's visible root-coordinate bounds on every frame while the coroutine is active. */
internal suspend fun <T> followTourBounds(
    anchors: Map<T, LayoutCoordinates>,
    target: T,
    onBounds: (Rect?) -> Unit,
) {
    while (currentCoroutineContext().isActive) {
        // Reading after the frame uses that frame's layout. The loop ends only when the coroutine
        // is cancelled.
        withFrameNanos {}
        onBounds(anchors[target]?.visibleTourBounds())
    }
}

/**
 * Waits frame by frame, for at most one second, until the target's node is attached.
 */
internal suspend fun <T> awaitTourAttachment(
    anchors: Map<T, LayoutCoordinates>,
    target: T,
): Boolean = withTimeoutOrNull(1_000L) {
    // One frame is always awaited first, even when the node is already attached.
    withFrameNanos {}
    do {
        val coordinates = anchors[target]
        val attached = coordinates != null && coordinates.isAttached
        if (!attached) withFrameNanos {}
    } while (!attached)
    true
} ?: false

/**
 * A valid box must read the same on two consecutive frames before it is returned; null after the
 * timeout.
 */
internal suspend fun <T> awaitTourBounds(
    anchors: Map<T, LayoutCoordinates>,
    target: T,
    timeoutMillis: Long = 1_500L,
): Rect? = awaitStableTourValue(
    timeoutMillis = timeoutMillis,
    read = { anchors[target]?.visibleTourBounds() },
)

internal suspend fun <T> awaitStableTourValue(
    timeoutMillis: Long,
    read: () -> T?,
    awaitFrame: suspend () -> Unit = { withFrameNanos {} },
): T? = withTimeoutOrNull(timeoutMillis) {
    var previous: T? = null
    while (true) {
        awaitFrame()
        val current = read()
        // Null never counts as stable. Reads A, A return A. Reads A, B, B return B.
        if (current != null && current == previous) return@withTimeoutOrNull current
        previous = current
    }
    // The loop exits only by return or timeout.
    @Suppress("UNREACHABLE_CODE")
    null
}
