package com.torvotor.ujkhataapp.presentation.shop

// Default content type for the stock list: every item maps to null.
internal object StockTabNullContentType : (Any?) -> Any? {
    /**
     * One shared null type lets every stock row reuse the same compositions.
     */
    override fun invoke(item: Any?): Any? = null
}
