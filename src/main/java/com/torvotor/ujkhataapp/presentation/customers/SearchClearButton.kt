/*
 * Draws a close icon button that clears the search query by reporting an empty string to the
 * caller.
 */
package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun SearchClearButton(
    onQueryChange: (String) -> Unit,
    scope: AnimatedVisibilityScope,
) {
        // The query state lives with the caller, so the field is emptied only once the caller
        // stores this empty value.
        IconButton(onClick = { onQueryChange("") }) {
            // Accessibility services read the "Clear" description, and the tint follows the
            // theme's onSurfaceVariant color.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Clear",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
}
