/*
 * Presents a Flow of EntryEntity lists as a Flow of Entry lists. Each collect subscribes to the
 * source through the mapping collector, so every source emission yields one converted list.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.EntryEntity
import com.torvotor.ujkhataapp.data.model.Entry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalKhataRepositoryObserveEntriesFlow(
    private val source: Flow<List<EntryEntity>>,
) : Flow<List<Entry>> {
    override suspend fun collect(collector: FlowCollector<List<Entry>>) {
        source.collect(LocalKhataRepositoryObserveEntriesCollector(collector))
    }
}
