/*
 * Provides a QR-code icon tinted with Brand600.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.torvotor.ujkhataapp.core.theme.Brand600
import com.torvotor.ujkhataapp.core.utils.t

/**
 * Unlike the other icons in this package, it has a description in three languages, so screen
 * readers announce it instead of skipping it.
 */
internal val printTagIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.QrCode2,
        contentDescription = t("Print tag", "टैग प्रिंट", "Tag print"),
        tint = Brand600,
    )
}
