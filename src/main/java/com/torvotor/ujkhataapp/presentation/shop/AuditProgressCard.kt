/*
 * Shows a stock count's progress from an AuditResult: pieces found against the total, pieces still
 * missing, and a bar filled to the share found. The switch and the finish button keep no state of
 * their own; they call onToggleMode and onFinish, and the caller passes keepScanning back in.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.utils.AuditResult
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.SoftCard

/**
 * Head of a running stock count: how many pieces were found out of how many, a bar for the
 * share found, the continuous-scan switch and the "Finish count" button.
 */
@Composable
internal fun AuditProgressCard(
    result: AuditResult,
    keepScanning: Boolean,
    onToggleMode: () -> Unit,
    onFinish: () -> Unit,
) {
    // The guard avoids dividing 0 by 0 when there is no stock. For example, 3 found out of 12
    // gives a share of 0.25.
    val share = if (result.total > 0) result.found.size.toFloat() / result.total else 0f
    SoftCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Text(
            t(
                "${result.found.size} of ${result.total} found",
                "${result.total} में से ${result.found.size} मिले",
                "${result.total} mein se ${result.found.size} mile",
            ),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.ExtraBold,
        )
        // The missing count is read from result.missing on its own rather than worked out from
        // total minus found.
        Text(
            t(
                "${result.missing.size} still missing",
                "${result.missing.size} अभी नहीं मिले",
                "${result.missing.size} abhi nahi mile",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        // Progress is given as a lambda that reads share.
        LinearProgressIndicator(
            progress = { share },
            modifier = Modifier.fillMaxWidth(),
            color = PaidGreen,
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("Keep scanning after each tag", "हर टैग के बाद स्कैन जारी रखें", "Har tag ke baad scan chalu rakhein"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The new checked value is ignored and onToggleMode is called instead, so the switch
            // only moves once the caller changes keepScanning.
            Switch(
                checked = keepScanning,
                onCheckedChange = { onToggleMode() },
                colors = SwitchDefaults.colors(checkedTrackColor = Brand500),
            )
        }
        Spacer(Modifier.height(8.dp))
        // The end arrangement places the finish button at the right edge of the card.
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            Button(
                onClick = onFinish,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand500, contentColor = Color.White),
                content = finishCountButtonContent,
            )
        }
    }
}
