/*
 * Wraps a preferences flow so that collecting it yields, per snapshot, the user's stored mode and
 * pending flags, decoded by StoredModeCollector.
 */
package com.torvotor.ujkhataapp.presentation.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StoredModeFlow(
    private val upstream: Flow<Preferences>,
    private val viewModel: StorageViewModel,
    private val uid: String
) : Flow<Triple<StorageMode?, Boolean, Boolean>> {
    override suspend fun collect(
        collector: FlowCollector<Triple<StorageMode?, Boolean, Boolean>>
    ) {
        // Each collect subscribes to upstream afresh.
        upstream.collect(
            StoredModeCollector(collector, viewModel, uid)
        )
    }
}
