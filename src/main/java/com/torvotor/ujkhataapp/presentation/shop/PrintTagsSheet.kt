/*
 * Shows a bottom sheet where the user picks stock items and a tag paper format, then hands the
 * chosen items to TagLabelPdf to build and share a PDF of tags. The selection, search text, chosen
 * format and last error are held in Compose state, and the item list is recomputed from them on
 * every recomposition. The format is read from and written back to private shared preferences, so
 * the next time the sheet opens it starts with the format used last. Prices shown in each row come
 * from per-purity rates supplied through LocalShopRates.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.ShopDetails
import com.torvotor.ujkhataapp.core.utils.TagFormat
import com.torvotor.ujkhataapp.core.utils.TagLabelPdf
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.StockItem

/**
 * Name of the shared preferences file; the chosen format is stored there under the key "format" as
 * the enum constant's name.
 */
private const val PREFS = "tag_print"

/** Per-gram rates by purity that the tag list prices pieces with; the shop screen provides them. */
internal val LocalShopRates = compositionLocalOf<Map<String, Double>> { emptyMap() }

/** Today's selling price of the piece at the provided rates (0 when its purity has no rate). */
private val StockItem.saleRate: Double
    @Composable get() = ShopCalculator.itemPrice(this, LocalShopRates.current[purity] ?: 0.0)

/**
 * Lets the user pick stock items and a paper format, then shares a PDF of QR tags for the
 * chosen items. The last used format is remembered.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PrintTagsSheet(
    items: List<StockItem>,
    initialSelected: Set<String> = emptySet(),
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the preferences object is fetched once per sheet, not on every recomposition.
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    // When no format is stored, or the stored name matches no TagFormat entry, valueOf throws and
    // runCatching falls back to A4_SHEET.
    var format by remember {
        mutableStateOf(
            runCatching { TagFormat.valueOf(prefs.getString("format", null).orEmpty()) }
                .getOrDefault(TagFormat.A4_SHEET)
        )
    }
    // These remembered values have no keys, so they keep their values if items or initialSelected
    // change while the sheet is shown. If nothing was preselected, every item starts selected:
    // items with ids a, b and c and an empty initialSelected give {a, b, c}.
    var selected by remember {
        mutableStateOf(initialSelected.ifEmpty { items.map { it.id }.toSet() })
    }
    var query by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // A blank query keeps every item; otherwise an item stays if its name, tag number, HUID or
    // category contains the query, ignoring case, so "ring" matches "Gold Ring".
    val filtered = items.filter {
        query.isBlank() || listOf(it.name, it.tagNo, it.huid, it.category)
            .any { v -> v.contains(query, ignoreCase = true) }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .padding(horizontal = 20.dp),
        ) {
            Text(
                t("Print tags", "टैग प्रिंट करें", "Tag print karein"),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                t(
                    "Each tag has a QR code. Scan it when billing to add the item in one tap.",
                    "हर टैग पर QR कोड है। बिल बनाते समय स्कैन करें, गहना तुरंत जुड़ जाएगा।",
                    "Har tag par QR code hai. Bill banate waqt scan karein, item turant jud jayega.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))

            FieldLabel(t("Paper", "काग़ज़", "Kagaz"))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per TagFormat entry; tapping a chip only changes the state, and nothing
                // is saved until a PDF is made.
                TagFormat.entries.forEach { f ->
                    FilterChip(
                        selected = format == f,
                        onClick = { format = f },
                        label = { Text(formatLabel(f)) },
                        colors = shopChipColors(),
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            ShopField(
                value = query,
                onValueChange = { query = it },
                label = t("Search tag or name", "टैग या नाम खोजें", "Tag ya naam khojein"),
                leadingIcon = Icons.Default.Search,
            )

            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    t("${selected.size} selected", "${selected.size} चुने", "${selected.size} chune"),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                // True only when the visible list is non-empty and all of it is selected, so an
                // empty search result always shows "Select all", and tapping it adds nothing.
                val allOn = filtered.isNotEmpty() && filtered.all { it.id in selected }
                // Both actions act only on the visible rows. With 3 visible items all selected,
                // "Clear" removes just those 3 ids, and selections hidden by the search stay in
                // place.
                TextButton(onClick = {
                    selected = if (allOn) selected - filtered.map { it.id }.toSet()
                    else selected + filtered.map { it.id }
                }) {
                    Text(if (allOn) t("Clear", "हटाएँ", "Clear") else t("Select all", "सब चुनें", "Sab chunein"))
                }
            }

            // Rows are indexed into the filtered list, not into items, so the index must be
            // resolved against filtered.
            LazyColumn(Modifier.weight(1f)) {
                items(
                    filtered.size,
                    key = ItemKeyAt({ (it as StockItem).id }, filtered),
                    contentType = ItemContentTypeAt(NullContentTypeProvider, filtered),
                ) { index ->
                    val item = filtered[index]
                    // Read at composition, so the click handler below toggles from the state the
                    // row was drawn with.
                    val on = item.id in selected
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                selected = if (on) selected - item.id else selected + item.id
                            }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onCheckedChange leaves the checkbox without its own click
                        // handling, so the whole row's clickable handles the toggle.
                        Checkbox(checked = on, onCheckedChange = null)
                        Column(Modifier.padding(start = 10.dp).weight(1f)) {
                            Text(item.name, fontWeight = FontWeight.SemiBold)
                            // The price uses saleRate, which reads LocalShopRates and so has to be
                            // evaluated inside composition; an item whose purity has no rate shows
                            // a price computed at a rate of zero.
                            Text(
                                "#${item.tagNo} · ${shortHuid(item.huid)} · ${inr(item.saleRate)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }

            // Shown only after a failed PDF attempt, just above the button.
            error?.let { Text(it, color = UnpaidRed, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(10.dp))

            // Keeps the order of items, not the order of selection. The counter above shows
            // selected.size, which counts every selected id, while chosen and the button label
            // count only ids that match a current item.
            val chosen = items.filter { it.id in selected }
            // Disabled when nothing matches the selection; only the English label adds a plural
            // "s", for example "Make PDF (2 tags)" against "Make PDF (1 tag)".
            PrimaryButton(
                text = t(
                    "Make PDF (${chosen.size} tag${if (chosen.size == 1) "" else "s"})",
                    "PDF बनाएँ (${chosen.size} टैग)",
                    "PDF banayein (${chosen.size} tag)",
                ),
                icon = Icons.Default.Print,
                enabled = chosen.isNotEmpty(),
                onClick = {
                    prefs.edit().putString("format", format.name).apply()
                    val result = runCatching {
                        // Any exception from loading the shop details or from building and sharing
                        // the PDF is caught here. On success the sheet is dismissed; on failure it
                        // stays open and shows the exception message in the current language.
                        TagLabelPdf.share(context, ShopDetails.load(context).name, chosen, format)
                    }
                    result.onSuccess { onDismiss() }
                    result.onFailure { error = t("Couldn't make the PDF: ${it.message}", "PDF नहीं बना: ${it.message}", "PDF nahi bana: ${it.message}") }
                },
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
