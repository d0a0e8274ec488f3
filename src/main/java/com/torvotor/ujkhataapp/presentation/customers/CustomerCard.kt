package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.theme.Warning
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.CustomerSummary
import com.torvotor.ujkhataapp.data.model.RiskLevel
import com.torvotor.ujkhataapp.presentation.common.PersonAvatar
import com.torvotor.ujkhataapp.presentation.common.SoftCard
import com.torvotor.ujkhataapp.presentation.common.StatusPill

/**
 * One customer row: photo or initials, name, town and phone, the amount still owed and a risk
 * pill. The menu offers Edit and Delete; a tap on the card opens the customer.
 */
@Composable
fun CustomerCard(
    customer: Customer,
    summary: CustomerSummary?,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDeleteRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var menuOpen by remember { mutableStateOf(false) }
    SoftCard(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp),
        onClick = onOpen,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PersonAvatar(customer.photoId, customer.initials)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(customer.customerName, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                val place = listOf(customer.customerTown, customer.number).filter { it.isNotBlank() }
                if (place.isNotEmpty()) {
                    Text(place.joinToString(" • "), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (summary != null) {
                    Text(t("${summary.totalEntries} entries", "${summary.totalEntries} एंट्री",
                        "${summary.totalEntries} entry"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                if (summary != null && summary.totalUnpaid > 0) {
                    Text(summary.totalUnpaid.toIndianRupees(), color = UnpaidRed,
                        fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    when (summary.riskLevel) {
                        RiskLevel.HIGH -> StatusPill(t("High risk", "ज़्यादा जोखिम", "Zyada risk"), UnpaidRed)
                        RiskLevel.MEDIUM -> StatusPill(t("Overdue", "देर", "Der"), Warning)
                        RiskLevel.LOW -> Unit
                    }
                } else if (summary != null && summary.totalEntries > 0) {
                    StatusPill(t("Clear", "चुकता", "Chukta"), PaidGreen)
                }
            }
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, t("More", "और", "Aur"),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(t("Edit", "बदलें", "Badlein")) },
                        onClick = { menuOpen = false; onEdit() },
                        leadingIcon = { Icon(Icons.Default.Edit, null) },
                    )
                    DropdownMenuItem(
                        text = { Text(t("Delete", "हटाएँ", "Hatayein"), color = UnpaidRed) },
                        onClick = { menuOpen = false; onDeleteRequest() },
                        leadingIcon = { Icon(Icons.Default.Delete, null, tint = UnpaidRed) },
                    )
                }
            }
        }
    }
}
