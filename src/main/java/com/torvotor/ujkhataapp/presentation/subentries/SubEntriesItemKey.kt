package com.torvotor.ujkhataapp.presentation.subentries

// Maps a list index to the key of the sub-entry at that position.
class SubEntriesItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when i is outside items.
     */
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
