package com.torvotor.ujkhataapp.presentation.shop

/** Default `contentType`: `(item) -> null`, so every item has no content type. */
internal object DefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
