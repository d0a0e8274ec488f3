/*
 * Adapts a downstream collector of shop record models so it can receive record entity lists,
 * converting each list on arrival.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.RecordEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.ShopRecord
import kotlinx.coroutines.flow.FlowCollector

class ShopRecordListCollector(private val collector: FlowCollector<List<ShopRecord>>) :
    FlowCollector<List<RecordEntity>> {
    override suspend fun emit(value: List<RecordEntity>) {
        // Order and size are kept, so an empty entity list is forwarded as an empty model list.
        collector.emit(value.map { it.toModel() })
    }
}
