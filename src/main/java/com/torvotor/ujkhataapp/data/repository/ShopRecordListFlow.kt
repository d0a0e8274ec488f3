/*
 * Wraps a record entity flow so its collectors receive shop record model lists, converting lazily
 * during collection.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.RecordEntity
import com.torvotor.ujkhataapp.data.model.ShopRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShopRecordListFlow(private val source: Flow<List<RecordEntity>>) : Flow<List<ShopRecord>> {
    /**
     * Each call collects the source again through a new ShopRecordListCollector; emissions pass
     * through one list at a time.
     */
    override suspend fun collect(collector: FlowCollector<List<ShopRecord>>) {
        source.collect(ShopRecordListCollector(collector))
    }
}
