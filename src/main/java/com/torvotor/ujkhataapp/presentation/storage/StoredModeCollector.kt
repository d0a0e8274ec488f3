/*
 * Reads one user's stored mode and both pending flags from each preferences snapshot and emits
 * them downstream as a triple.
 */
package com.torvotor.ujkhataapp.presentation.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StoredModeCollector<T>(
    private val downstream: FlowCollector<Triple<StorageMode?, Boolean, Boolean>>,
    private val viewModel: StorageViewModel,
    private val uid: String
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // An unknown mode name yields null instead of throwing; missing flags read as false.
        downstream.emit(
            Triple(
                prefs[viewModel.modeKey(uid)]?.let { name -> runCatching { StorageMode.valueOf(name) }.getOrNull() },
                prefs[viewModel.pendingKey(uid)] ?: false,
                prefs[viewModel.pendingPhoneKey(uid)] ?: false
            )
        )
    }
}
