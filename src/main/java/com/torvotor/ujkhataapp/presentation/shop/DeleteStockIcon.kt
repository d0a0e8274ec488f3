package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.torvotor.ujkhataapp.core.theme.UnpaidRed

/**
 * Decorative only, with no contentDescription. The UnpaidRed tint sets delete apart visually.
 */
internal val deleteStockIcon: @Composable () -> Unit = {
    Icon(Icons.Default.DeleteOutline, contentDescription = null, tint = UnpaidRed)
}
