/*
 * Shows a small, muted hint telling the user to tick a piece by hand with ✓ when its tag is torn.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.utils.t

/**
 * bodySmall with onSurfaceVariant marks this as secondary text; the LazyItemScope receiver lets it
 * drop into a lazy list item, padded 20.dp sideways and 4.dp vertically.
 */
internal val tornTagHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        t(
            "Tag torn? Tap ✓ to tick a piece by hand.",
            "टैग फटा है? हाथ से ✓ दबाएँ।",
            "Tag phata hai? Haath se ✓ dabayein.",
        ),
        Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
