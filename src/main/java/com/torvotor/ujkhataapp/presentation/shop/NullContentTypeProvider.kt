/*
 * Content-type function that reports null for every item, whatever it is.
 */
package com.torvotor.ujkhataapp.presentation.shop

object NullContentTypeProvider : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
