/*
 * Renders a delete icon button inside a row; tapping it only sets confirmDelete to true and
 * deletes nothing itself.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torvotor.ujkhataapp.data.model.Karigar

/** Delete action; only rendered when an existing karigar is loaded. */
@Composable
internal fun RowScope.KarigarDeleteButton(
    existing: Karigar?,
    confirmDelete: MutableState<Boolean>,
) {
        // When existing is null, nothing is emitted at all.
        if (existing != null) {
            IconButton(onClick = { confirmDelete.value = true }) { DeleteIcon() }
        }
}
