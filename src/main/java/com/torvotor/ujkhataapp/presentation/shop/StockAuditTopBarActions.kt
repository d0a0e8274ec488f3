/*
 * Adds the audit top bar's action buttons: with a result present, one shares the missing-stock
 * text built by missingText through shareText, and another sets confirmRestart to ask for a
 * restart.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.core.utils.AuditResult
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.shop.shareText

@Composable
internal fun RowScope.StockAuditTopBarActions(
    result: AuditResult?, context: android.content.Context, confirmRestart: androidx.compose.runtime.MutableState<Boolean>
) {
    // While result is null the row stays empty, so nothing can be shared or restarted.
    if (result != null) {
        IconButton(onClick = {
            shareText(context, t("Missing stock", "न मिला स्टॉक", "Missing stock"), missingText(result))
        }) {
            Icon(Icons.Default.Share, t("Share", "साझा करें", "Share"))
        }
        // This button only sets the flag to true; it restarts nothing itself.
        IconButton(onClick = { confirmRestart.value = true }) {
            Icon(Icons.Default.DeleteSweep, t("Restart", "रीस्टार्ट", "Restart"))
        }
    }
}
