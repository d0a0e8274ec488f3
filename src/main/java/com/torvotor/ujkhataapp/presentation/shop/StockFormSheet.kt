/*
 * Shows a bottom-sheet form for adding a new jewellery stock item or editing an existing one, and
 * hands the result back through callbacks instead of storing it. Every field is kept as raw text
 * in remembered state. On each recomposition that text is rebuilt into a draft StockItem and
 * checked, and the checks both mark fields in error and enable the save and add-to-bill buttons.
 * Delete goes through a confirmation dialog first. Cancel and dismiss both pass through one local
 * cancel routine before onDismiss.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog
import com.torvotor.ujkhataapp.presentation.entries.PhotoViewer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockFormSheet(
    item: StockItem?,                        // null → add, else edit
    suggestedTag: String,
    rates: Map<String, Double>,              // purity → rate
    isTagTaken: (String) -> Boolean,
    onDismiss: () -> Unit,
    onSave: (StockItem) -> Unit,
    onDelete: (StockItem) -> Unit,
    onAction: ((StockItem) -> Unit)? = null,
    photos: List<String> = emptyList(),
) {
    // Numbers are held as strings so half-typed input such as "12." survives between keystrokes.
    // They are only converted when the draft is built. In edit mode the initial text comes from
    // field applied to the stored value; in add mode it is empty.
    var name by remember { mutableStateOf(item?.name ?: "") }
    var tagNo by remember { mutableStateOf(item?.tagNo ?: suggestedTag) }
    var category by remember { mutableStateOf(item?.category ?: "") }
    var purity by remember { mutableStateOf(item?.purity ?: "22K") }
    var gross by remember { mutableStateOf(item?.let { field(it.grossWeight) } ?: "") }
    var stoneW by remember { mutableStateOf(item?.let { field(it.stoneWeight) } ?: "") }
    var stoneCharge by remember { mutableStateOf(item?.let { field(it.stoneCharges) } ?: "") }
    // No control in this form changes the making type, so it stays as loaded from the item or as
    // "PER_GRAM", and only appears in the making field's label.
    var makingType by remember { mutableStateOf(item?.makingType ?: "PER_GRAM") }
    var makingValue by remember { mutableStateOf(item?.let { field(it.makingValue) } ?: "") }
    var wastage by remember { mutableStateOf(item?.let { field(it.wastagePercent) } ?: "") }
    var huid by remember { mutableStateOf(item?.huid ?: "") }
    // Stored as text for the Number keyboard. The draft coerces it back to an Int of at least 1.
    var pieces by remember { mutableStateOf((item?.pieces ?: 1).toString()) }
    var costPrice by remember { mutableStateOf(item?.let { field(it.costPrice) } ?: "") }
    var supplier by remember { mutableStateOf(item?.supplier ?: "") }
    var notes by remember { mutableStateOf(item?.notes ?: "") }
    var photoId by remember { mutableStateOf(item?.photoId ?: "") }
    // The extra section starts open when an edited item already has data in it.
    var estimate by remember { mutableStateOf(item != null && (item.costPrice > 0 || item.supplier.isNotBlank() || item.notes.isNotBlank())) }
    // Photos picked in this form that are not saved yet; discarded on cancel.
    val pickedHere = remember { mutableListOf<String>() }
    var viewingPhoto by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    // The viewer opens only while both the flag is set and a photo id exists, so an empty id can
    // never be passed to PhotoViewer.
    if (viewingPhoto && photoId.isNotBlank()) {
        PhotoViewer(photoId, name) { viewingPhoto = false }
    }

    // Starting from the edited item and copying over it keeps any StockItem fields this form does
    // not show. A new item starts from StockItem() defaults. The draft is rebuilt on every
    // recomposition, so onSave and onAction always receive the latest input.
    val draft = (item ?: StockItem()).copy(
        name = name.trim(),
        tagNo = tagNo.trim(),
        category = category.trim(),
        purity = purity,
        grossWeight = num(gross),
        stoneWeight = num(stoneW),
        stoneCharges = num(stoneCharge),
        makingType = makingType,
        makingValue = num(makingValue),
        wastagePercent = num(wastage),
        huid = huid.trim().uppercase(),
        pieces = pieces.toIntOrNull()?.coerceAtLeast(1) ?: 1,
        costPrice = num(costPrice),
        supplier = supplier.trim(),
        notes = notes.trim(),
        photoId = photoId,
    )
    // Called with the tag exactly as typed, on every recomposition. The form does not exclude the
    // edited item's own tag, so the callback decides whether that counts as taken; if it does, an
    // edit can never be saved.
    val tagTaken = isTagTaken(tagNo)
    // Includes cost price even while the extra section is hidden. Bad text left there still
    // disables saving, with no visible error.
    val numbersOk = listOf(gross, stoneW, stoneCharge, makingValue, wastage, costPrice).all { isNumOrBlank(it) }
    // Compares the converted numbers, not the text. Gross "10" with stone "12" fails and marks the
    // stone field in error.
    val stoneOk = draft.stoneWeight <= draft.grossWeight
    // HUID is optional, but when given it must be 6 characters.
    val huidOk = huid.isBlank() || huid.trim().length == 6
    // A positive gross weight is required, so a blank or zero gross keeps both Save and Add to
    // bill disabled.
    val canSave = name.isNotBlank() && draft.grossWeight > 0 && numbersOk && stoneOk && !tagTaken && huidOk
    // When the purity has no entry in rates, the lookup gives 0.0, no chip shows as selected, and
    // the rate line is hidden.
    val rate = rates[purity] ?: 0.0

    // Needs an existing item, so in add mode the dialog can never appear even if the flag were
    // set.
    if (showDelete && item != null) {
        ConfirmDialog(
            t("Delete this item?", "यह गहना हटाएँ?", "Yeh item hatayein?"),
            t(
                "\"${item.name}\" will be removed from stock. Old bills keep their copy.",
                "\"${item.name}\" स्टॉक से हट जाएगा। पुराने बिल वैसे ही रहेंगे।",
                "\"${item.name}\" stock se hat jayega. Purane bill waise hi rahenge.",
            ),
            t("Delete", "हटाएँ", "Hatayein"),
            destructive = true,
            onConfirm = {
                showDelete = false
                onDelete(item)
            },
            onDismiss = { showDelete = false },
        )
    }

    // Every way of closing the sheet discards photos picked but not saved.
    fun cancel() {
        pickedHere.forEach { PhotoStore.discardUnsaved(it) }
        onDismiss()
    }

    // Tying onDismissRequest to cancel means swipe-down and outside taps take the same path as the
    // Cancel button.
    ModalBottomSheet(
        onDismissRequest = ::cancel,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        val decimal = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        // The column scrolls on its own because the form is taller than most screens, and the save
        // row sits at its end.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                if (item != null) t("Edit jewellery item", "गहना संपादित करें", "Jewellery item edit karein")
                else t("Add jewellery item", "ज्वेलरी आइटम जोड़ें", "Jewellery item add karein"),
                style = MaterialTheme.typography.titleLarge,
            )
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                label = { Text("Name") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = tagNo, onValueChange = { tagNo = it },
                label = { Text("Tag no.") }, singleLine = true, isError = tagTaken,
                supportingText = if (tagTaken) { { Text("Tag no. already used") } } else null,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = category, onValueChange = { category = it },
                label = { Text("Category") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chip order follows the iteration order of the rates map passed in.
                rates.keys.forEach { p ->
                    FilterChip(selected = purity == p, onClick = { purity = p }, label = { Text(p) })
                }
            }
            // The rate is display-only here and is not copied into the draft.
            if (rate > 0) {
                Text("Rate: $rate", style = MaterialTheme.typography.bodySmall)
            }
            OutlinedTextField(
                value = gross, onValueChange = { gross = it },
                label = { Text("Gross weight") }, singleLine = true,
                isError = !isNumOrBlank(gross), keyboardOptions = decimal,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = stoneW, onValueChange = { stoneW = it },
                label = { Text("Stone weight") }, singleLine = true,
                isError = !isNumOrBlank(stoneW) || !stoneOk, keyboardOptions = decimal,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = stoneCharge, onValueChange = { stoneCharge = it },
                label = { Text("Stone charges") }, singleLine = true,
                isError = !isNumOrBlank(stoneCharge), keyboardOptions = decimal,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = makingValue, onValueChange = { makingValue = it },
                label = { Text("Making ($makingType)") }, singleLine = true,
                isError = !isNumOrBlank(makingValue), keyboardOptions = decimal,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = wastage, onValueChange = { wastage = it },
                label = { Text("Wastage %") }, singleLine = true,
                isError = !isNumOrBlank(wastage), keyboardOptions = decimal,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = huid, onValueChange = { huid = it },
                label = { Text("HUID") }, singleLine = true, isError = !huidOk,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = pieces, onValueChange = { pieces = it },
                label = { Text("Pieces") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            if (photoId.isNotBlank()) {
                TextButton(onClick = { viewingPhoto = true }) { Text("View photo") }
            }
            // Hiding the section only hides the fields; their values stay in state and still go
            // into the draft.
            TextButton(onClick = { estimate = !estimate }) {
                Text(if (estimate) "Hide details" else "More details")
            }
            if (estimate) {
                OutlinedTextField(
                    value = costPrice, onValueChange = { costPrice = it },
                    label = { Text("Cost price") }, singleLine = true,
                    isError = !isNumOrBlank(costPrice), keyboardOptions = decimal,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = supplier, onValueChange = { supplier = it },
                    label = { Text("Supplier") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = notes, onValueChange = { notes = it },
                    label = { Text("Notes") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Delete and Add to bill are offered only when editing. Add to bill also needs an
                // onAction callback and passes the current draft, not the saved item.
                if (item != null) {
                    TextButton(onClick = { showDelete = true }) { Text(t("Delete", "हटाएँ", "Hatayein")) }
                    if (onAction != null) {
                        TextButton(onClick = { onAction(draft) }, enabled = canSave) { Text("Add to bill") }
                    }
                }
                // The weighted spacer pushes Cancel and Save to the right edge whatever buttons
                // appear on the left.
                Spacer(Modifier.weight(1f))
                // Goes through cancel, not onDismiss directly, so this path matches the sheet's
                // own dismiss handling.
                TextButton(onClick = { cancel() }) { Text("Cancel") }
                // Save passes the draft to onSave and does not close the sheet itself; closing is
                // left to the caller.
                Button(onClick = { onSave(draft) }, enabled = canSave) {
                    Text(
                        if (item != null) t("Save changes", "बदलाव सेव करें", "Change save karein")
                        else t("Save item", "आइटम सेव करें", "Item save karein")
                    )
                }
            }
        }
    }
}
