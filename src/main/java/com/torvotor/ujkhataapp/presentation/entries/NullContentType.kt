package com.torvotor.ujkhataapp.presentation.entries

import com.torvotor.ujkhataapp.data.model.Entry

/**
 * Every entry maps to null; no entry ever gets a content type.
 */
internal object NullContentType : (Entry) -> Any? {
    override fun invoke(item: Entry): Any? {
        return null
    }
}
