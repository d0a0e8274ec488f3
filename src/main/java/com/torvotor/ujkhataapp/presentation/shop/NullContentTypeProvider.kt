package com.torvotor.ujkhataapp.presentation.shop

object NullContentTypeProvider : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every input.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
