package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Karigar
import com.torvotor.ujkhataapp.data.model.OrderKind
import com.torvotor.ujkhataapp.data.model.OrderStatus
import com.torvotor.ujkhataapp.data.model.ShopOrder

// Pieces of the order form sheet in OrdersScreen.kt.

/** Chip text for an order kind ("ORDER" / "REPAIR"). */
@Composable
internal fun KindChipLabel(kind: String) {
    Text(OrderKind.label(kind))
}

/** One chip per order status; the caller lays them out. */
@Composable
internal fun StatusChips(current: String, onSelect: (String) -> Unit) {
    OrderStatus.all.forEach { st ->
        FilterChip(
            selected = current == st,
            onClick = { onSelect(st) },
            label = { Text(OrderStatus.label(st)) },
            colors = shopChipColors(),
        )
    }
}

/**
 * One chip per karigar. Tapping the chosen karigar again unlinks the order (blank id). While the
 * job is at the karigar, the chosen chip carries a work icon.
 */
@Composable
internal fun KarigarChips(karigars: List<Karigar>, selected: String, orderStatus: String, onSelect: (String) -> Unit) {
    karigars.forEach { k ->
        val chosen = selected == k.id
        FilterChip(
            selected = chosen,
            onClick = { onSelect(if (chosen) "" else k.id) },
            label = { Text(k.name) },
            leadingIcon = if (chosen && orderStatus == OrderStatus.AT_KARIGAR) {
                { Icon(Icons.Filled.Engineering, null, Modifier.size(18.dp)) }
            } else null,
            colors = shopChipColors(),
        )
    }
}

/**
 * Header actions of a saved order: the "ready for pickup" WhatsApp message (READY jobs with a
 * phone number) and delete, which only asks [onDelete] to raise the confirmation.
 */
@Composable
internal fun SheetHeaderActions(isNew: Boolean, preview: ShopOrder, ctx: Context, onDelete: () -> Unit) {
    if (isNew) return
    if (preview.status == OrderStatus.READY && preview.customerPhone.isNotBlank()) {
        IconButton(onClick = { sendReadyMessage(ctx, preview) }) {
            Icon(Icons.Filled.Share, "WhatsApp", tint = PaidGreen)
        }
    }
    IconButton(onClick = onDelete) {
        Icon(Icons.Filled.Delete, t("Delete", "हटाएँ", "Hatayein"), tint = UnpaidRed)
    }
}
