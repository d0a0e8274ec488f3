/*
 * Supplies a bold green list-item message saying every piece has been found, with English, Hindi
 * and romanized Hindi wording passed to t.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.utils.t

/**
 * Typed as a LazyItemScope extension so it can be handed straight to a lazy list's item slot; the
 * 20.dp padding on all sides sets it apart from neighbouring rows.
 */
internal val allFoundMessage: @Composable LazyItemScope.() -> Unit = {
    Text(
        t(
            "Every piece has been found. 🎉",
            "सारे गहने मिल गए। 🎉",
            "Saare gehne mil gaye. 🎉",
        ),
        Modifier.padding(20.dp),
        color = PaidGreen,
        fontWeight = FontWeight.Bold,
    )
}
