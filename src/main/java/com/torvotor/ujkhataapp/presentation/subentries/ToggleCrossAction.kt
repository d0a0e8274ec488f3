/*
 * A callable that records which sub-entry the user asked to toggle as crossed by storing it in
 * shared state. It changes nothing else.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.data.model.SubEntry

internal class ToggleCrossAction(private val sub: SubEntry, private val crossToggling: MutableState<SubEntry?>) : () -> Unit {
    override fun invoke() {
        crossToggling.value = sub
    }
}
