package com.torvotor.ujkhataapp.presentation.storage

import android.util.Log
import kotlinx.coroutines.flow.update

/**
 * Runs [block]; afterwards clears busy unless this is the opening step.
 * On failure logs it, clears busy and shows a friendly error.
 */
internal suspend fun StorageViewModel.runBusyBlock(
    label: String,
    block: suspend () -> Unit
) {
    try {
        block()
        // The opening step leaves busy set after success. A label set meanwhile by another step
        // (an upgrade started by the plan snapshot) is left to that step.
        if (label != openingLabel) {
            _state.update { it.copy(busy = if (it.busy == label) null else it.busy) }
        }
    } catch (error: Exception) {
        // A cancelled block is not a failure: the cancellation goes on to the caller.
        if (error is kotlinx.coroutines.CancellationException) throw error
        Log.e("StorageViewModel", label, error)
        // Failure clears busy for every label, the opening step included, unless another step
        // has set its own since.
        _state.update { it.copy(busy = if (it.busy == label) null else it.busy, errorMessage = friendlyError(error)) }
    }
}
