/*
 * Keeps one shared state flow for collection progress and a weak link to the running service.
 * Writers pass a transform to update, and changes to connected, running or paused are logged.
 */
package com.teldavo.lychee.automation

import com.teldavo.lychee.diagnostic.AppLog
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Process-wide holder for the collection state and the running service. */
object CollectionStore {
    /**
     * Weak, so the store does not keep a destroyed service alive; service then reads as null.
     */
    private var serviceRef: WeakReference<CollectionService>? = null
    var service: CollectionService?
        get() = serviceRef?.get()
        internal set(value) {
            serviceRef = value?.let(::WeakReference)
        }

    private val mutableState = MutableStateFlow(CollectionState())
    val state: StateFlow<CollectionState> = mutableState.asStateFlow()

    fun update(block: (CollectionState) -> CollectionState) {
        val before = mutableState.value
        // The flow's update may call block more than once under contention, so block should have
        // no side effects.
        mutableState.update(block)
        val after = mutableState.value
        if (before.connected != after.connected || before.running != after.running || before.paused != after.paused) {
            AppLog.info("CollectionState", "运行状态变更 connected=${after.connected}, running=${after.running}, paused=${after.paused}")
        }
    }
}
