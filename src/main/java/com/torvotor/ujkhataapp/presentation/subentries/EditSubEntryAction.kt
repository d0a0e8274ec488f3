/*
 * A callable that starts editing a sub-entry by storing it in shared state and raising the
 * add-dialog flag.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.data.model.SubEntry

internal class EditSubEntryAction(private val sub: SubEntry, private val editingSubEntry: MutableState<SubEntry?>, private val showAddDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The entry is stored before the flag is raised.
        editingSubEntry.value = sub
        showAddDialog.value = true
    }
}
