/*
 * Renders a single Material icon for an audit row whose image, accessibility label and tint all
 * follow the found flag.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Undo
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.core.theme.Neutral500
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.utils.t

// Toggle icon for a row: undo when already found, check mark otherwise
@Composable
internal fun AuditRowIcon(found: Boolean) {
    val icon = if (found) androidx.compose.material.icons.Icons.Default.Undo
    else androidx.compose.material.icons.Icons.Default.Check
    // Each label comes in English, Hindi and romanized Hindi, passed to t in that order.
    val labelEn = if (found) "Untick" else "Mark found"
    val labelHi = if (found) "हटाएं" else "मिला"
    val labelHing = if (found) "Hatayein" else "Mila"
    // The label serves as the content description; unfound rows are tinted green and found ones
    // neutral.
    androidx.compose.material3.Icon(
        icon,
        t(labelEn, labelHi, labelHing),
        tint = if (found) Neutral500 else PaidGreen)
}
