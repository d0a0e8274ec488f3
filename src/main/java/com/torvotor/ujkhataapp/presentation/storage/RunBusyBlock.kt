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
        // The opening step leaves busy set after success.
        if (label != openingLabel) {
            _state.update { it.copy(busy = null) }
        }
    } catch (error: Exception) {
        Log.e("StorageViewModel", label, error)
        // Failure clears busy for every label, the opening step included.
        _state.update { it.copy(busy = null, errorMessage = friendlyError(error)) }
    }
}
