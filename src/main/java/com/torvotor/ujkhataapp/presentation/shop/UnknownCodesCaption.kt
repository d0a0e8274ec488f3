/*
 * Shows a muted caption saying the listed codes matched nothing in stock, and names sold, deleted
 * or another shop's tag as possible causes.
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
 * Uses the same typography, colour and 20.dp by 4.dp padding as the torn-tag hint, so both read as
 * the same kind of secondary note inside a lazy list.
 */
internal val unknownCodesCaption: @Composable LazyItemScope.() -> Unit = {
    Text(
        t(
            "These codes matched nothing in stock (sold, deleted, or another shop's tag).",
            "ये कोड स्टॉक में नहीं मिले (बिक गया, हटाया, या दूसरी दुकान का टैग)।",
            "Ye code stock mein nahi mile (bik gaya, hataya, ya doosri dukaan ka tag).",
        ),
        Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
