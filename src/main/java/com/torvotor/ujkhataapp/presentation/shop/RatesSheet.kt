/*
 * A full-height bottom sheet for editing the stored per-gram rate of each purity in
 * JewelleryOptions.purities. On open it copies the current rates into a map of text fields, scaled
 * to per 10 g, or per kg for silver, and rounded. The derive button can overwrite every other
 * purity in ShopCalculator.purityFactor with a multiple of the 24K entry. Save is enabled only
 * while every field passes isNumOrBlank. Saving divides each entry back to per-gram, passes the
 * map to onSave and then calls onDismiss.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand600
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import kotlin.math.round

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RatesSheet(
    current: Map<String, Double>,
    onDismiss: () -> Unit,
    onSave: (Map<String, Double>) -> Unit,
) {
    // This list sets both which keys are seeded into the edit map and the order of the input
    // fields, so the two always match.
    val purities = JewelleryOptions.purities
    // Stored rates are per gram; show them per 10 g (per kg for silver).
    val values = remember {
        mutableStateMapOf<String, String>().apply {
            // A purity missing from current starts from 0.0 rather than being left out of the map.
            purities.forEach { this[it] = field(round((current[it] ?: 0.0) * unitFor(it))) }
        }
    }
    // This is read from the snapshot map, so it is recomputed on each edit and gates the Save
    // button below.
    val allOk = values.values.all { isNumOrBlank(it) }

    // With skipPartiallyExpanded set, the sheet opens straight to full height instead of stopping
    // halfway.
    val sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            Text(
                t("Today's Rates", "आज का भाव", "Aaj ka bhav"),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                t(
                    "Used to price every item and bill. Update each morning.",
                    "हर गहने और बिल का दाम इसी से बनता है। रोज़ सुबह बदलें।",
                    "Har item aur bill ka daam isi se banta hai. Roz subah badlein.",
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))

            // The 24K entry is already per 10 g, so each derived value is in the same entry unit.
            // For example, a base of 70000 and a factor of 0.916 give round(64120.0), which is
            // 64120. Nothing is written unless the base parses above zero, and the button uses the
            // same test for enabled.
            FilledTonalButton(
                onClick = {
                    val base = values["24K"]?.let { num(it) } ?: 0.0
                    if (base > 0) {
                        // 24K is skipped so that the base value typed by the user is never
                        // overwritten.
                        ShopCalculator.purityFactor.forEach { (code, factor) ->
                            if (code != "24K") values[code] = field(round(factor * base))
                        }
                    }
                },
                enabled = (values["24K"]?.let { num(it) } ?: 0.0) > 0,
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Default.AutoAwesome, null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(
                    t(
                        "Derive from 24K using standard purity factors",
                        "मानक शुद्धता दर के आधार पर 24K से निकालें",
                        "Standard purity rates ke base par 24K se nikalen",
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            purities.forEach { purity ->
                Spacer(Modifier.height(10.dp))
                // Each field is flagged on its own, while allOk blocks Save if any field is
                // flagged; the label's unit follows the same silver check as unitFor.
                ShopField(
                    value = values[purity].orEmpty(),
                    onValueChange = { values[purity] = it },
                    label = JewelleryOptions.label(purity) +
                        if (ShopCalculator.isSilver(purity))
                            t(" — per kg", " — प्रति किलो", " — per kilo")
                        else
                            t(" — per 10 g", " — प्रति 10 ग्राम", " — per 10 gram"),
                    numeric = true,
                    prefix = "₹ ",
                    isError = !isNumOrBlank(values[purity].orEmpty()),
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                t(
                    "Purity factors: 23K = 95.8%, 22K = 91.6%, 20K = 83.3%, 18K = 75%, 14K = 58.5% of 24K.",
                    "शुद्धता: 23K = 95.8%, 22K = 91.6%, 20K = 83.3%, 18K = 75%, 14K = 58.5% (24K का)।",
                    "Purity: 23K = 95.8%, 22K = 91.6%, 20K = 83.3%, 18K = 75%, 14K = 58.5% (24K ka).",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = Brand600,
            )

            Spacer(Modifier.height(20.dp))
            // Division by unitFor reverses the scaling done at load, so 65000 becomes 6500.0 per
            // gram and 85500 for silver becomes 85.5. A field that yields no number is saved as
            // 0.0, and every purity is included.
            PrimaryButton(
                text = t("Save Rates", "भाव सेव करें", "Bhav save karein"),
                icon = Icons.Default.Check,
                enabled = allOk,
            ) {
                // Convert per-unit inputs back to per-gram storage.
                onSave(purities.associateWith { (values[it]?.let { v -> num(v) } ?: 0.0) / unitFor(it) })
                // The sheet closes only after onSave has been given the new map.
                onDismiss()
            }
        }
    }
}

/** Grams in one entry unit: a kilo for silver, 10 g otherwise. */
private fun unitFor(purity: String) =
    if (com.torvotor.ujkhataapp.core.utils.ShopCalculator.isSilver(purity)) 1000.0 else 10.0
