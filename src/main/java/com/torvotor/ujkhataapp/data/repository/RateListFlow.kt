/*
 * Wraps a rate entity flow so its collectors receive metal rate model lists, converting lazily
 * during collection.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.RateEntity
import com.torvotor.ujkhataapp.data.model.MetalRate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RateListFlow(private val source: Flow<List<RateEntity>>) : Flow<List<MetalRate>> {
    /**
     * Each call collects the source again through a new RateListCollector; emissions pass through
     * one list at a time.
     */
    override suspend fun collect(collector: FlowCollector<List<MetalRate>>) {
        source.collect(RateListCollector(collector))
    }
}
