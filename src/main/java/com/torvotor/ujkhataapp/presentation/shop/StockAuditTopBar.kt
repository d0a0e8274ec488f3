/*
 * Builds the stock audit top bar on KhataTopBar: a fixed title, a subtitle naming the audit's
 * start time, a back action that pops the navigation stack, and action buttons delegated to
 * StockAuditTopBarActions.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.AuditResult
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar

/**
 * A null audit leaves the subtitle null; result, context and confirmRestart pass unchanged to the
 * actions row.
 */
@Composable
internal fun StockAuditTopBar(
    audit: com.torvotor.ujkhataapp.data.model.StockAudit?,
    navController: NavController, result: AuditResult?,
    context: android.content.Context, confirmRestart: androidx.compose.runtime.MutableState<Boolean>
) {
    KhataTopBar(
        title = t("Stock Audit", "स्टॉक गिनती", "Stock ginti"),
        subtitle = if (audit != null) t("Started ", "शुरू ", "Shuru ") + DateFormatter.full(audit.startedAt) else null,
        true,
        onBack = { navController.popBackStack() },
        actions = { StockAuditTopBarActions(result, context, confirmRestart) }
    )
}
