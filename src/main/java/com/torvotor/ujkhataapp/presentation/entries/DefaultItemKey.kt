package com.torvotor.ujkhataapp.presentation.entries

import com.torvotor.ujkhataapp.data.model.Entry

/**
 * Every entry maps to null; no entry ever gets a key.
 */
internal object DefaultItemKey : (Entry) -> Any? {
    override fun invoke(item: Entry): Any? {
        return null
    }
}
