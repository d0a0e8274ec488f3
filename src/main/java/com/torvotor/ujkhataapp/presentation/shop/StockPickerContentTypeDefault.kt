package com.torvotor.ujkhataapp.presentation.shop

/**
 * Content-type function that ignores its argument and returns null for every item.
 */
object StockPickerContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?,
    ): Nothing? = null
}
