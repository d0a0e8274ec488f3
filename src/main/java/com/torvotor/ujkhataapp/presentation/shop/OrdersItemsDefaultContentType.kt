package com.torvotor.ujkhataapp.presentation.shop

// Default content type for list items: none.
object OrdersItemsDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Null puts every item in one shared content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
