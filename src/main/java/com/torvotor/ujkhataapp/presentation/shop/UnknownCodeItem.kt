/*
 * Shows the string at one lazy-list index as a full-width card, with the text in the small title
 * style.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.presentation.common.SoftCard

@Composable
fun LazyItemScope.UnknownCodeItem(
    items: List<String>,
    index: Int,
) {
        // The index must fall within items, because an out-of-range index throws instead of
        // drawing a card.
        val label = items[index]
        SoftCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.titleSmall
            )
        }
}
