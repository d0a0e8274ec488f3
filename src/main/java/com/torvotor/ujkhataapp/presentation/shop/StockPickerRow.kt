/*
 * Draws the stock picker row for the item at index: a photo thumbnail, the name, and a line with
 * tag number, purity label and net weight. The price on the right comes from
 * ShopCalculator.itemPrice, using the rate looked up by the item's purity. Tapping anywhere on the
 * row hands that item to onPick.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand50
import com.torvotor.ujkhataapp.core.theme.Gold700
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.presentation.common.StoredPhoto

@Composable
fun LazyItemScope.StockPickerRow(
    items: List<StockItem>,
    rates: Map<String, Double>,
    onPick: (StockItem) -> Unit,
    index: Int,
) {
        val s = items[index]
        // A purity missing from rates falls back to 0.0, which the price text below treats as
        // having no rate.
        val rate = rates[s.purity] ?: 0.0
        // clip comes before clickable so the press ripple stays inside the rounded corners, and
        // padding after clickable keeps the vertical padding inside the touch area.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable { onPick(s) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the item's stored photo in a 48 dp rounded tile, with a gold diamond icon as
            // the placeholder.
            StoredPhoto(
                photoId = s.photoId,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand50),
                placeholder = { Icon(Icons.Default.Diamond, null, tint = Gold700) },
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column only the width left after the photo, spacer and price,
            // so the price keeps its room.
            Column(Modifier.weight(1f)) {
                Text(s.name, fontWeight = FontWeight.SemiBold)
                Text(
                    "${s.tagNo} · ${JewelleryOptions.label(s.purity)} · ${grams(s.netWeight)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only a rate above zero yields a price; zero, including the 0.0 fallback, or a
            // negative rate shows the localized no-rate text.
            Text(
                if (rate > 0) rs(ShopCalculator.itemPrice(s, rate))
                else t("No rate", "भाव नहीं", "Bhav nahi"),
                color = Gold700,
                fontWeight = FontWeight.Bold,
            )
        }
}
