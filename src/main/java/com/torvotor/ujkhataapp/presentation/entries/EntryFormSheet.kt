/*
 * Shows a modal bottom sheet that creates a new pledged jewellery entry or edits an existing one,
 * holding the form fields as local Compose state seeded from the passed entry. Photos from the
 * camera or the system picker go through one import routine, which sets a busy flag, stores the
 * returned id as the attached photo and records it in a per-open list. Validity is recomputed from
 * the raw text on each recomposition and decides whether Save is enabled. Save builds a copy of
 * the entry for onSave. Cancel, the close icon and sheet dismissal all run the same cancel
 * routine, and both save and cancel pass the imported ids that are not kept to
 * PhotoStore.discardUnsaved.
 */
package com.torvotor.ujkhataapp.presentation.entries

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700
import com.torvotor.ujkhataapp.core.theme.Error
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.presentation.common.ItemTypePicker
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.launch

/**
 * Bottom-sheet form for a pledged jewellery item: name, item type, purity,
 * weight, quantity, photo and notes.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun EntryFormSheet(
    entry: Entry?,
    onDismiss: () -> Unit,
    onSave: (Entry) -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched here for photo import belong to the composition, so they are cancelled
    // if the sheet leaves composition before an import finishes.
    val scope = rememberCoroutineScope()

    // These remember calls have no keys, so the fields are seeded from entry only on first
    // composition; a different entry passed while the sheet stays shown does not reset them.
    var jewellery by remember { mutableStateOf(entry?.jewellery.orEmpty()) }
    var notes by remember { mutableStateOf(entry?.notes.orEmpty()) }
    var itemType by remember { mutableStateOf(entry?.itemType ?: "") }
    var purity by remember { mutableStateOf(entry?.purity ?: "") }
    var weight by remember {
        // A stored weight of zero or less opens as an empty field, which matches save writing 0.0
        // for a blank weight. For example, 12.0 shows as "12" and 7.25 as "7.25".
        mutableStateOf(entry?.weightGrams?.takeIf { it > 0 }?.let { formatWeight(it) }.orEmpty())
    }
    // A new entry starts at one piece, so a blank quantity is never the starting state.
    var pieces by remember { mutableStateOf((entry?.pieces ?: 1).toString()) }
    // An empty string means no photo is attached; the thumbnail, Remove button and viewer all test
    // photoId.isNotBlank().
    var photoId by remember { mutableStateOf(entry?.photoId ?: "") }
    // True while an import runs; it disables the photo buttons and Save and shows the spinner over
    // the thumbnail.
    var photoBusy by remember { mutableStateOf(false) }
    var photoError by remember { mutableStateOf<String?>(null) }
    var viewingPhoto by remember { mutableStateOf(false) }
    // Photos imported while this sheet is open. Cancel discards all of them;
    // saving discards those that are no longer the attached photo.
    val pickedHere = remember { mutableListOf<String>() }

    // Photo viewer for the attached photo.
    if (viewingPhoto && photoId.isNotBlank()) {
        PhotoViewer(
            photoId = photoId,
            title = jewellery.ifBlank {
                t("Jewellery photo", "गहने की फ़ोटो", "Gehne ki photo")
            },
            onClose = { viewingPhoto = false },
        )
    }

    // A comma is read as a decimal point, so "12,5" parses as 12.5; text with two separators such
    // as "1.2.3" gives null and marks the weight invalid.
    val weightValue = weight.trim().replace(',', '.').toDoubleOrNull()
    // A blank weight is allowed and later saved as 0.0, but an explicit "0" or unparseable text
    // fails this check.
    val weightOk = weight.isBlank() || (weightValue != null && weightValue > 0)
    val pieceCount = pieces.trim().toIntOrNull()
    // The quantity must parse to at least 1, so blank or "0" disables Save; the input filter caps
    // it at three digits, so the largest value is 999.
    val piecesOk = pieceCount != null && pieceCount >= 1
    // Item type, purity, notes and photo are optional; only a non-blank name, a valid weight and
    // quantity, and no running import are required.
    val canSave = !photoBusy && jewellery.isNotBlank() && weightOk && piecesOk

    // Cancel (button / system back / scrim tap) — drop any photo added this open.
    fun cancel() {
        pickedHere.forEach(PhotoStore::discardUnsaved)
        onDismiss()
    }

    // Clears any earlier error, then imports off the UI thread; on failure the previously attached
    // photoId is left as it was.
    fun importPhoto(uri: Uri) {
        photoBusy = true
        photoError = null
        scope.launch {
            // On success the new id replaces the attachment and is remembered in pickedHere, so an
            // earlier photo imported in this open falls out of use and is discarded on save
            // because it no longer equals photoId.
            runCatching { PhotoStore.importFromUri(uri) }
                .onSuccess { id -> photoId = id; pickedHere.add(id) }
                .onFailure {
                    photoError = t(
                        "Couldn't read that photo. Try another.",
                        "यह फ़ोटो नहीं खुली। कोई दूसरी चुनें।",
                        "Yeh photo nahi khuli. Koi doosri chunein.",
                    )
                }
            // Runs after either outcome, which re-enables the photo buttons and Save.
            photoBusy = false
        }
    }

    // The picker returns null when the user backs out, in which case nothing is imported and the
    // current photo stays.
    val pickPhoto = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> if (uri != null) importPhoto(uri) },
    )

    // Camera capture into an explicit FileProvider cache Uri.
    val captureUri = remember {
        // Every capture reuses this one cache file, and mkdirs creates the camera subfolder the
        // first time. Reuse is workable because the capture button is disabled while the previous
        // capture is still being imported.
        val file = File(context.cacheDir, "camera/capture.jpg").apply { parentFile?.mkdirs() }
        // The authority string must match the FileProvider registered for the app, otherwise
        // getUriForFile throws when the sheet first composes.
        FileProvider.getUriForFile(
            context,
            "com.torvotor.ujkhataapp.fileprovider",
            file,
        )
    }
    // TakePicture writes into captureUri and reports only success; when the user cancels the
    // camera, taken is false and the file is not imported.
    val takePhoto = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = { taken -> if (taken) importPhoto(captureUri) },
    )

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Brand500,
        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
        focusedLabelColor = Brand500,
    )
    // Skipping the partial state makes the sheet open fully expanded, so the form and its Save
    // button are reachable.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = ::cancel,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 32.dp),
        ) {
            // ── Title row ────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-null entry means edit mode; the same test picks the Save button label
                // further down.
                Text(
                    text = if (entry != null) t("Edit Jewellery", "गहना बदलें", "Gehna badlein")
                    else t("New Jewellery Entry", "नया गहना", "Naya gehna"),
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                IconButton(onClick = ::cancel) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = t("Close", "बंद करें", "Band karein"),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            Text(
                text = t(
                    "Record the pledged item. You'll add individual loan amounts inside it.",
                    "गिरवी रखा गहना लिखें। कर्ज़ की रकम इसके अंदर जोड़ें।",
                    "Girvi rakha gehna likhein. Karz ki rakam iske andar jodein.",
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(20.dp))

            // ── Photo thumbnail card ─────────────────────────────────────
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The thumbnail opens the full viewer only when a photo is attached and no
                    // import is running, so a half-imported id is never viewed.
                    EntryPhoto(
                        photoId = photoId,
                        modifier = Modifier
                            .matchParentSize()
                            .then(
                                if (photoId.isNotBlank() && !photoBusy) {
                                    Modifier.clickable { viewingPhoto = true }
                                } else Modifier
                            ),
                        corner = 32.dp,
                    )
                    // Drawn after the photo inside the centred Box, so the spinner sits on top of
                    // the thumbnail.
                    if (photoBusy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Brand500,
                            strokeWidth = 3.dp,
                        )
                    }
                }

                Spacer(Modifier.width(14.dp))

                // ── Action button stack ──────────────────────────────────
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Launches the camera with the shared cache Uri; its result handler imports
                    // from that same Uri.
                    OutlinedButton(
                        onClick = { takePhoto.launch(captureUri) },
                        enabled = !photoBusy,
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        Icon(
                            Icons.Default.PhotoCamera,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(t("Take photo", "फ़ोटो लें", "Photo lein"))
                    }
                    TextButton(
                        onClick = {
                            pickPhoto.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                        enabled = !photoBusy,
                    ) {
                        Icon(
                            Icons.Default.AddPhotoAlternate,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = t("Gallery", "गैलरी", "Gallery"),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Remove only clears photoId. A photo imported in this open is then discarded
                    // on save or cancel, while a photo that came with the existing entry is not
                    // passed to discardUnsaved here.
                    if (photoId.isNotBlank()) {
                        TextButton(
                            onClick = { photoId = "" },
                            enabled = !photoBusy,
                        ) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = t("Remove", "हटाएँ", "Hatayein"),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }

            // The error stays visible until the next import attempt resets it at the start of
            // importPhoto.
            photoError?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = Error,
                )
            }

            Spacer(Modifier.height(16.dp))

            // ── Item name ────────────────────────────────────────────────
            OutlinedTextField(
                value = jewellery,
                onValueChange = { jewellery = it },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
                leadingIcon = { Icon(Icons.Default.Diamond, contentDescription = null) },
                label = { Text(t("Jewellery", "गहना", "Gehna")) },
                placeholder = { Text(t("Item name", "गहने का नाम", "Gehne ka naam")) },
            )

            // ChipGroupLabel adds its own spacing above and below, so no Spacer is placed around
            // these groups.
            ChipGroupLabel(t("Item type", "गहने का प्रकार", "Gehne ka prakar"))
            ItemTypePicker(
                selected = itemType,
                onSelected = { itemType = it },
                colors = chipColors(),
            )

            ChipGroupLabel(t("Purity", "शुद्धता", "Shuddhta"))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping a chip only selects it; tapping the selected chip again keeps it, so
                // once chosen a purity cannot be cleared back to empty. A stored purity that is
                // not in the list shows no chip selected but is still saved unchanged.
                JewelleryOptions.purities.forEach { option ->
                    FilterChip(
                        selected = purity == option,
                        onClick = { purity = option },
                        label = { Text(option) },
                        colors = chipColors(),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = weight,
                    onValueChange = { weight = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                    modifier = Modifier.weight(1.4f),
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                    singleLine = true,
                    isError = !weightOk,
                    leadingIcon = { Icon(Icons.Default.MonitorWeight, contentDescription = null) },
                    label = { Text(t("Weight", "वजन", "Vazan")) },
                    supportingText = if (!weightOk) {
                        {
                            Text(
                                t("Valid weight", "सही वजन", "Sahi vazan"),
                                color = Error,
                            )
                        }
                    } else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                OutlinedTextField(
                    value = pieces,
                    onValueChange = { pieces = it.filter { c -> c.isDigit() }.take(3) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                    singleLine = true,
                    isError = !piecesOk,
                    label = { Text(t("Qty", "संख्या", "Sankhya")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }

            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
                minLines = 2,
                label = { Text(t("Notes", "नोट्स", "Notes")) },
                placeholder = { Text(t("Optional", "वैकल्पिक", "Vaikalpik")) },
                leadingIcon = { Icon(Icons.Default.StickyNote2, contentDescription = null) },
            )

            Spacer(Modifier.height(24.dp))

            // Copying an existing entry keeps every field the form does not edit. A positive
            // original time is kept, otherwise the current time is used. Purity is saved as
            // chosen, without trimming. Unused imports are discarded before onSave, so a new entry
            // keeps only its attached photo; the fallback of 1 piece cannot apply because Save is
            // disabled when the count is invalid.
            Button(
                onClick = {
                    val saved = (entry ?: Entry()).copy(
                        jewellery = jewellery.trim(),
                        notes = notes.trim(),
                        time = entry?.time?.takeIf { it > 0L } ?: System.currentTimeMillis(),
                        itemType = itemType.trim(),
                        weightGrams = weightValue ?: 0.0,
                        purity = purity,
                        pieces = pieceCount ?: 1,
                        photoId = photoId,
                    )
                    // Photos imported this open that aren't attached anymore.
                    pickedHere.filter { it != photoId }.forEach(PhotoStore::discardUnsaved)
                    onSave(saved)
                },
                enabled = canSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Brand500,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                Text(
                    text = if (entry != null) t("Save Changes", "बदलाव सहेजें", "Badlav sahejein")
                    else t("Save Jewellery", "गहना सहेजें", "Gehna sahejein"),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Whole numbers lose the decimal part, so 12.0 gives "12". Other values go through Double.toString
 * first, which keeps the short form: 2.5 gives "2.5", and 1.0E-5 gives "0.00001" through
 * toPlainString.
 */
private fun formatWeight(g: Double): String =
    if (g % 1.0 == 0.0) g.toLong().toString()
    else BigDecimal(g.toString()).stripTrailingZeros().toPlainString()

/** Small section title above a row of chips. */
@Composable
private fun ChipGroupLabel(text: String) {
    // Spacing is part of the label, so each chip group gets 14dp above its title and 4dp between
    // title and chips.
    Spacer(Modifier.height(14.dp))
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(4.dp))
}

/**
 * Shared by ItemTypePicker and the purity chips so both groups show selection the same way, with a
 * 15 percent tint of Brand500 behind Brand700 text.
 */
@Composable
private fun chipColors() = FilterChipDefaults.filterChipColors(
    selectedContainerColor = Brand500.copy(alpha = 0.15f),
    selectedLabelColor = Brand700,
)
