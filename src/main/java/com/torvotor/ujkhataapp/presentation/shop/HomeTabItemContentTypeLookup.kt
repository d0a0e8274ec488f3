/*
 * Maps a lazy-list index to the content type of the invoice at that index.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.Invoice

class HomeTabItemContentTypeLookup(
    private val contentType: (Invoice) -> Any?,
    private val items: List<Invoice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
