/*
 * A callable that records which sub-entry the user asked to delete by storing it in shared state.
 * It deletes nothing itself.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.data.model.SubEntry

internal class DeleteSubEntryAction(private val sub: SubEntry, private val deletingSubEntry: MutableState<SubEntry?>) : () -> Unit {
    override fun invoke() {
        deletingSubEntry.value = sub
    }
}
