/*
 * Turns a plain callback into a suspend function of a coroutine scope; the scope is ignored.
 */
package com.torvotor.ujkhataapp.data.repository

import kotlinx.coroutines.CoroutineScope

class DeleteEntryDone(private val onDone: () -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onDone()
    }
}
