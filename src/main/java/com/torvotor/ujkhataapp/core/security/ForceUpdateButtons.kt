/*
 * Holds composable lambdas that supply localized labels and a close icon for update-notice
 * buttons; each string picks one of three language variants through t.
 */
package com.torvotor.ujkhataapp.core.security

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.torvotor.ujkhataapp.core.utils.t

/**
 * The RowScope receiver fits this lambda into a Material3 button's content slot.
 */
internal val updateButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = t("Update", "अपडेट करें", "Update karein"),
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.Bold,
    )

}

/**
 * The content description is localized so screen readers announce the close action in the user's
 * language.
 */
internal val closeIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = t("Close", "बंद करें", "Band karein"),
        tint = MaterialTheme.colorScheme.onPrimary,
    )

}

/**
 * No color is set here, so the text takes the surrounding content color, unlike updateButtonText.
 */
internal val downloadButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = t("Download update", "अपडेट डाउनलोड करें", "Update download karein"))

}
