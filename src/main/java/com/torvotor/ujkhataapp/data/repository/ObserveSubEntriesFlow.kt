/*
 * Maps a flow of sub-entry entity lists to model lists; each collect subscribes to upstream anew,
 * wrapping the collector in ObserveSubEntriesCollector.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.model.SubEntry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import com.torvotor.ujkhataapp.data.local.SubEntryEntity

internal class ObserveSubEntriesFlow(
    private val upstream: Flow<List<SubEntryEntity>>
) : Flow<List<SubEntry>> {

    override suspend fun collect(collector: FlowCollector<List<SubEntry>>) {
        upstream.collect(ObserveSubEntriesCollector(collector))
    }
}
