/*
 * Wraps a stock entity flow so its collectors receive stock item model lists, converting lazily
 * during collection.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.StockEntity
import com.torvotor.ujkhataapp.data.model.StockItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StockListFlow(private val source: Flow<List<StockEntity>>) : Flow<List<StockItem>> {
    /**
     * Each call collects the source again through a new StockListCollector; emissions pass through
     * one list at a time.
     */
    override suspend fun collect(collector: FlowCollector<List<StockItem>>) {
        source.collect(StockListCollector(collector))
    }
}
