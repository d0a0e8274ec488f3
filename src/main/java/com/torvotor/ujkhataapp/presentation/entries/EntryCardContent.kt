package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand50
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.InterestPurple
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.common.StoredPhoto

/**
 * Body of [EntryCard]: photo, item name and details, the amount still owed on its open loans,
 * and the receipt / edit / delete actions.
 */
@Composable
fun EntryCardContent(
    entry: Entry,
    onPhotoClick: () -> Unit,
    subEntries: List<SubEntry>,
    totalOwed: Double,
    totalInterest: Double,
    onReceipt: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val open = subEntries.count { !it.cross }
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EntryPhoto(
                photoId = entry.photoId,
                modifier = Modifier
                    .size(56.dp)
                    .then(if (entry.photoId.isNotBlank()) Modifier.clickable(onClick = onPhotoClick) else Modifier),
                corner = 12.dp
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    entry.jewellery,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (entry.detailLine.isNotBlank()) {
                    Text(
                        entry.detailLine,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(
                    t(
                        "$open active of ${subEntries.size} loans",
                        "${subEntries.size} में से $open कर्ज़ चालू",
                        "${subEntries.size} mein se $open karz chalu"
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    totalOwed.toIndianRupees(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (totalOwed > 0.0) UnpaidRed else PaidGreen
                )
                if (totalInterest > 0.0) {
                    Text(
                        t(
                            "incl. ${totalInterest.toIndianRupees()} interest",
                            "${totalInterest.toIndianRupees()} ब्याज सहित",
                            "${totalInterest.toIndianRupees()} byaj sahit"
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = InterestPurple
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            IconButton(onClick = onReceipt) {
                Icon(Icons.Outlined.Receipt, t("Receipt", "रसीद", "Raseed"), tint = Brand500)
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Outlined.Edit, t("Edit", "बदलें", "Badlein"))
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, t("Delete", "हटाएँ", "Hatayein"), tint = UnpaidRed)
            }
        }
    }
}

/** Photo of a pledged item, or a jewel icon when none is attached or it can't be fetched. */
@Composable
fun EntryPhoto(photoId: String, modifier: Modifier = Modifier, corner: Dp = 12.dp) {
    StoredPhoto(
        photoId = photoId,
        modifier = modifier.clip(RoundedCornerShape(corner)).background(Brand50),
        placeholder = {
            Icon(Icons.Outlined.Diamond, contentDescription = null, tint = Brand500)
        }
    )
}

/** Grey row shown in place of an entry card while the list loads. */
@Composable
fun EntryPlaceholder() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .height(96.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) { Spacer(Modifier.fillMaxSize()) }
}
