/*
 * Builds the bottom sheet for adding a stock item or editing one, with a live net weight and a
 * live selling price. StockEditSheet owns every field as remembered state. On each recomposition
 * it rebuilds a StockItem draft from that state, works out the checks, and hands everything to a
 * fresh StockFormSheetContent. That class draws the form, and its inputs write straight back into
 * the same states. Photos picked while the sheet is open are tracked in one shared list. On save,
 * every picked photo except the one left on the item goes to PhotoStore.discardUnsaved, and the
 * two close paths both go through discardPickedAndDismiss.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.theme.Brand600
import com.torvotor.ujkhataapp.core.theme.Gold50
import com.torvotor.ujkhataapp.core.theme.Gold500
import com.torvotor.ujkhataapp.core.theme.Gold700
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.data.model.MakingType
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog
import com.torvotor.ujkhataapp.presentation.common.ItemTypePicker
import com.torvotor.ujkhataapp.presentation.entries.PhotoViewer
import com.torvotor.ujkhataapp.presentation.common.PhotoPickerRow

// ─── Stock add / edit sheet ──────────────────────────────────
// Net metal weight (gross − stone) and today's selling price
// are shown live. Stone charges and making are entered
// separately from the metal rate.

private class StockFormSheetContent(
    private val pickedHere: MutableList<String>,
    private val customTypes: List<String>,
    private val draft: StockItem,
    private val editItem: StockItem?,
    private val valid: Boolean,
    private val onSave: (StockItem) -> Unit,
    private val onPrintTag: ((StockItem) -> Unit)?,
    private val onDismiss: () -> Unit,
    private val confirmDelete: MutableState<Boolean>,
    private val photoId: MutableState<String>,
    private val viewing: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val tagTaken: Boolean,
    private val huidOk: Boolean,
    private val tagNo: MutableState<String>,
    private val huid: MutableState<String>,
    private val category: MutableState<String>,
    private val purity: MutableState<String>,
    private val stoneOk: Boolean,
    private val gross: MutableState<String>,
    private val stoneWt: MutableState<String>,
    private val makingType: MutableState<String>,
    private val making: MutableState<String>,
    private val wastage: MutableState<String>,
    private val stoneRs: MutableState<String>,
    private val pieces: MutableState<String>,
    private val rate: Double,
    private val more: MutableState<Boolean>,
    private val cost: MutableState<String>,
    private val supplier: MutableState<String>,
    private val notes: MutableState<String>
) {
    /**
     * Draws the whole form into the sheet's ColumnScope. The plain values it holds (draft, valid,
     * tagTaken, huidOk, stoneOk, rate) are snapshots taken when StockEditSheet built this
     * instance. A keystroke updates a MutableState, StockEditSheet recomposes, and a new instance
     * carries the fresh values. The opt-in covers FlowRow.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {
        // The form scrolls inside the sheet, which matters once the optional fields are expanded.
        // The bottom padding keeps the save button clear of the sheet edge.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (editItem == null) t(
                        "Add to Stock",
                        "स्टॉक में जोड़ें",
                        "Stock mein jodein"
                    )
                    else t(
                        "Edit Item",
                        "गहना बदलें",
                        "Item badlein"
                    ),
                    style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Tag printing is only offered for an existing item.
                if (editItem != null && onPrintTag != null) {
                    // This passes editItem, the stored item, and not the draft, so edits not yet
                    // saved do not reach the printed tag.
                    IconButton(onClick = { onPrintTag(editItem) }, content = printTagIcon)
                }
                // Delete appears only for an existing item that is not sold. The button just
                // raises confirmDelete, and StockEditSheet draws the confirmation dialog.
                if (editItem != null && !editItem.isSold) {
                    IconButton(onClick = {
                        confirmDelete.value = true
                    }, content = deleteStockIcon)
                }
                // Close goes through discardPickedAndDismiss with pickedHere, the same call the
                // sheet's own dismiss request makes, so both ways out treat photos picked here
                // alike.
                IconButton(onClick = {
                    discardPickedAndDismiss(
                        pickedHere,
                        onDismiss
                    )
                }, content = closeSheetIcon)
            }

            Spacer(Modifier.height(12.dp))
            // onPicked both selects the new id and records it in pickedHere. onRemove only clears
            // photoId and leaves the list alone. A photo picked here and then removed is therefore
            // discarded on save, while removing the item's earlier photo only unlinks it. Tapping
            // opens the viewer, which StockEditSheet shows only while photoId is not blank.
            PhotoPickerRow(
                photoId = photoId.value,
                circular = false,
                placeholderIcon = Icons.Default.Diamond,
                label = t(
                    "Item photo",
                    "गहने की फ़ोटो",
                    "Item ki photo"
                ),
                onPicked = { id ->
                    photoId.value = id
                    pickedHere.add(id)
                },
                onRemove = { photoId.value = "" },
                onPhotoClick = { viewing.value = true },
            )
            Spacer(Modifier.height(14.dp))
            // A name is required: valid needs a non-blank name, and the draft stores it trimmed.
            ShopField(
                name.value,
                { value: String -> name.value = value },
                t("Item name *", "गहने का नाम *", "Item ka naam *"),
                leadingIcon = Icons.Default.Diamond
            )
            Spacer(Modifier.height(10.dp))
            // The tag is uppercased on every keystroke. tagTaken comes from the untrimmed text,
            // while the draft stores the trimmed one. Inside the lambda, t is the typed text and
            // not the translation helper.
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Inline error when the tag is already used by another item.
                ShopField(
                    tagNo.value,
                    { t ->
                        tagNo.value = t.uppercase()
                    },
                    t("Tag no.", "टैग नं.", "Tag no."),
                    Modifier.weight(1f),
                    leadingIcon = Icons.Default.Sell,
                    isError = tagTaken,
                    errorText = if (tagTaken) t(
                        "Already used",
                        "पहले से है",
                        "Pehle se hai"
                    ) else null,
                )
                // Input is uppercased, stripped of anything but letters and digits, and cut to six
                // characters. For example, "ab-12cd9" becomes "AB12CD". A blank HUID is accepted,
                // but one to five characters shows the error and disables save.
                ShopField(
                    huid.value,
                    { huidInput ->
                        huid.value = huidInput.uppercase().filter { it.isLetterOrDigit() }.take(6)
                    },
                    "HUID",
                    Modifier.weight(1f),
                    leadingIcon = Icons.Default.VerifiedUser,
                    isError = !huidOk,
                    errorText = if (!huidOk) t(
                        "6 characters",
                        "6 अक्षर",
                        "6 akshar"
                    ) else null,
                )
            }

            FieldLabel(t("Type", "प्रकार", "Prakar"))
            // The type is optional: valid never checks it, and the draft stores it trimmed.
            // customTypes are offered alongside whatever ItemTypePicker lists itself.
            ItemTypePicker(
                category.value,
                { value: String -> category.value = value },
                shopChipColors(),
                customTypes
            )

            FieldLabel(t("Purity", "शुद्धता", "Shuddhta"))
            // FlowRow so the chips can wrap on a narrow phone.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Picking a purity also changes which entry of rates StockEditSheet passes as
                // rate, so the live price switches with it. New items start at "22K".
                for (p in PURITIES) {
                    FilterChip(
                        selected = purity.value == p,
                        onClick = {
                            purity.value = p
                        }, label = { Text(p) },
                        colors = shopChipColors()
                    )
                }
            }

            FieldLabel(t("Weight", "वज़न", "Wazan"))
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Gross weight must parse to more than zero for valid to hold.
                ShopField(
                    gross.value,
                    { value: String -> gross.value = value },
                    t(
                        "Gross wt *",
                        "कुल वज़न *",
                        "Kul wazan *"
                    ), Modifier.weight(1f), numeric = true, suffix = "g"
                )
                // stoneOk compares the parsed numbers. For example, gross 10.5 with stone 12 shows
                // "More than gross" and keeps save disabled.
                ShopField(
                    stoneWt.value,
                    { value: String -> stoneWt.value = value },
                    t(
                        "Stone wt",
                        "नग वज़न",
                        "Stone wazan"
                    ),
                    Modifier.weight(1f), numeric = true, suffix = "g",
                    isError = !stoneOk,
                    errorText = if (!stoneOk) t(
                        "More than gross",
                        "कुल से ज़्यादा",
                        "Kul se zyada"
                    ) else null,
                )
            }
            // Updates while typing because the draft is rebuilt from the weight fields on every
            // recomposition.
            Text(
                t(
                    "Net (metal) weight: ",
                    "शुद्ध (धातु) वज़न: ",
                    "Net (dhatu) wazan: "
                ) + grams(draft.netWeight),
                style = MaterialTheme.typography.bodySmall,
                color = Brand600,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )

            FieldLabel(
                t(
                    "Making charges",
                    "मेकिंग / घड़ाई",
                    "Making / ghadai"
                )
            )
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Inside this loop t is the making type, not the translation helper, so a t(...)
                // call cannot be written here. The values are strings compared directly with
                // makingType.value.
                for (t in MakingType.all) FilterChip(
                    selected = makingType.value == t,
                    onClick = {
                        makingType.value = t
                    }, label = { Text(makingTypeLabel(t)) },
                    colors = shopChipColors()
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The making field is decorated by type. PER_GRAM gives "₹ " and "/g", PERCENT
                // gives no prefix and "%", and any other type gives "₹ " with no suffix. For
                // example, 450 per gram reads "₹ 450/g".
                val isPercent = makingType.value == "PERCENT"
                ShopField(
                    making.value,
                    { value: String -> making.value = value },
                    t("Making", "मेकिंग", "Making"),
                    Modifier.weight(1f), numeric = true,
                    prefix = if (isPercent) null else "₹ ",
                    suffix = when (makingType.value) {
                        "PERCENT" -> "%"
                        "PER_GRAM" -> "/g"
                        else -> null
                    }
                )
                // Wastage is a percentage. Like the other numeric fields, it only has to pass
                // isNumOrBlank for save to be enabled.
                ShopField(
                    wastage.value,
                    { value: String -> wastage.value = value },
                    t(
                        "Wastage",
                        "वेस्टेज / छीजत",
                        "Wastage / chheejat"
                    ),
                    Modifier.weight(1f), numeric = true, suffix = "%"
                )
            }

            Spacer(Modifier.height(10.dp))
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                ShopField(
                    stoneRs.value,
                    { value: String -> stoneRs.value = value },
                    t(
                        "Stone charges",
                        "नग का दाम",
                        "Stone ka daam"
                    ),
                    Modifier.weight(1f), numeric = true, prefix = "₹ "
                )
                // Only digits are kept, at most three, so the typed value runs from 0 to 999. The
                // draft turns "", "0" or anything unparsable into 1, and "045" into 45. This field
                // is not in the numbersOk list because the filter already keeps it numeric.
                ShopField(
                    pieces.value,
                    { value ->
                        pieces.value = value.filter { it.isDigit() }.take(3)
                    },
                    t(
                        "Pieces",
                        "नग (संख्या)",
                        "Pieces"
                    ),
                    Modifier.weight(1f), numeric = true
                )
            }

            Spacer(Modifier.height(16.dp))
            // Live price today
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Gold50)
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        t(
                            "Selling price today (before GST)",
                            "आज का बिक्री दाम (GST से पहले)",
                            "Aaj ka selling price (GST se pehle)"
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = Gold700
                    )
                    // rate is today's rate for the chosen purity, or 0.0 when rates has no entry.
                    // In that case the prompt shows instead of a price. itemPrice gets the draft,
                    // so the figure reflects unsaved edits.
                    Text(
                        if (rate > 0) rs(ShopCalculator.itemPrice(draft, rate)) else t(
                            "Set today's rate first",
                            "पहले आज का भाव डालें",
                            "Pehle aaj ka bhav daalein"
                        ),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = Gold700
                    )
                }
                Icon(
                    Icons.Default.CurrencyRupee,
                    contentDescription = null,
                    tint = Gold500
                )
            }

            Spacer(Modifier.height(8.dp))
            // Only flips visibility. Its starting value is set in StockEditSheet.
            TextButton(
                onClick = {
                    more.value = !more.value
                }) {
                MoreToggleLabel(more)
            }
            // Collapsing hides these fields but does not clear them. Their values still go into
            // the draft and are saved, and an invalid hidden cost still keeps save disabled
            // through numbersOk.
            if (more.value) {
                ShopField(
                    cost.value,
                    { value: String -> cost.value = value },
                    t(
                        "Purchase cost (for profit report)",
                        "खरीद दाम (मुनाफ़े के लिए)",
                        "Kharid daam (munafe ke liye)"
                    ),
                    numeric = true, prefix = "₹ "
                )
                Spacer(Modifier.height(10.dp))
                ShopField(
                    supplier.value,
                    { value: String ->
                        supplier.value = value
                    },
                    t(
                        "Supplier / Karigar",
                        "सप्लायर / कारीगर",
                        "Supplier / Karigar"
                    ),
                    leadingIcon = Icons.Default.Factory
                )
                Spacer(Modifier.height(10.dp))
                ShopField(
                    notes.value,
                    { value: String ->
                        notes.value = value
                    },
                    t(
                        "Notes",
                        "नोट",
                        "Note"
                    ),
                    singleLine = false
                )
            }

            Spacer(Modifier.height(20.dp))
            // Save is enabled only while valid. The click discards every photo picked here except
            // the current photoId, then passes the draft to onSave. For example, if A and then B
            // were picked and B is kept, A is discarded. If the item's older photo is kept, every
            // id in the list is discarded. The click does not call onDismiss.
            PrimaryButton(
                if (editItem == null) t(
                    "Add to Stock",
                    "स्टॉक में जोड़ें",
                    "Stock mein jodein"
                ) else t(
                    "Save Changes",
                    "बदलाव सेव करें",
                    "Badlav save karein"
                ),
                Icons.Default.Check, enabled = valid,
                onClick = {
                    // Discard photos picked in this sheet except the one
                    // that ended up on the item.
                    val survivor = photoId.value
                    pickedHere.filter { it != survivor }
                        .forEach { PhotoStore.discardUnsaved(it) }
                    onSave(draft)
                }
            )
        }
    }
}

/** Label of the button that shows or hides the optional cost, supplier and notes fields. */
@Composable
internal fun MoreToggleLabel(more: MutableState<Boolean>) {
    // Reads more.value, so the label recomposes whenever the toggle flips.
    Text(
        if (more.value) t("Fewer details", "कम जानकारी", "Kam details")
        else t("More details (cost, supplier, notes)", "और जानकारी (खरीद दाम, सप्लायर, नोट)", "Aur details (kharid daam, supplier, note)")
    )
}

/**
 * The add / edit stock sheet built on [StockFormSheetContent]: it owns the field states, works out
 * the draft and its checks, and shows the delete confirmation and the photo viewer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockEditSheet(
    item: StockItem?,                        // null → add, else edit
    suggestedTag: String,
    rates: Map<String, Double>,              // purity → rate
    customTypes: List<String>,
    isTagTaken: (String) -> Boolean,
    onDismiss: () -> Unit,
    onSave: (StockItem) -> Unit,
    onDelete: (StockItem) -> Unit,
    onPrintTag: ((StockItem) -> Unit)? = null,
) {
    // A plain list, not state: adding ids causes no recomposition. It is read only in the save and
    // dismiss handlers and lives as long as this sheet stays composed.
    val pickedHere = remember { mutableListOf<String>() }
    val confirmDelete = remember { mutableStateOf(false) }
    // None of these remember calls has a key, so every field is seeded from item once, when the
    // sheet first composes. A different item passed later does not reseed them.
    val photoId = remember { mutableStateOf(item?.photoId ?: "") }
    val viewing = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf(item?.name ?: "") }
    // Only new items start with suggestedTag. An existing item keeps its own tag.
    val tagNo = remember { mutableStateOf(item?.tagNo ?: suggestedTag) }
    val huid = remember { mutableStateOf(item?.huid ?: "") }
    val category = remember { mutableStateOf(item?.category ?: "") }
    val purity = remember { mutableStateOf(item?.purity ?: "22K") }
    // field(...) turns the stored numbers back into editable text. For a new item the number
    // fields start blank.
    val gross = remember { mutableStateOf(item?.let { field(it.grossWeight) } ?: "") }
    val stoneWt = remember { mutableStateOf(item?.let { field(it.stoneWeight) } ?: "") }
    val makingType = remember { mutableStateOf(item?.makingType ?: MakingType.PER_GRAM) }
    val making = remember { mutableStateOf(item?.let { field(it.makingValue) } ?: "") }
    val wastage = remember { mutableStateOf(item?.let { field(it.wastagePercent) } ?: "") }
    val stoneRs = remember { mutableStateOf(item?.let { field(it.stoneCharges) } ?: "") }
    // Pieces starts at 1 for a new item.
    val pieces = remember { mutableStateOf((item?.pieces ?: 1).toString()) }
    // The optional section opens on its own when an edited item already has a cost above zero, a
    // supplier or notes, so that data is not hidden.
    val more = remember { mutableStateOf(item != null && (item.costPrice > 0 || item.supplier.isNotBlank() || item.notes.isNotBlank())) }
    val cost = remember { mutableStateOf(item?.let { field(it.costPrice) } ?: "") }
    val supplier = remember { mutableStateOf(item?.supplier ?: "") }
    val notes = remember { mutableStateOf(item?.notes ?: "") }

    // Rebuilt on every recomposition. copy keeps all fields not listed from the item, or from
    // StockItem() defaults when adding. Text is trimmed, numbers go through num, and the HUID is
    // uppercased again.
    val draft = (item ?: StockItem()).copy(
        name = name.value.trim(),
        tagNo = tagNo.value.trim(),
        category = category.value.trim(),
        purity = purity.value,
        grossWeight = num(gross.value),
        stoneWeight = num(stoneWt.value),
        stoneCharges = num(stoneRs.value),
        makingType = makingType.value,
        makingValue = num(making.value),
        wastagePercent = num(wastage.value),
        huid = huid.value.trim().uppercase(),
        pieces = pieces.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
        costPrice = num(cost.value),
        supplier = supplier.value.trim(),
        notes = notes.value.trim(),
        photoId = photoId.value,
    )
    // Checked against the raw tag text, so the caller's isTagTaken sees exactly what is typed.
    val tagTaken = isTagTaken(tagNo.value)
    // Blank is allowed. Otherwise the trimmed HUID must be exactly six characters.
    val huidOk = huid.value.isBlank() || huid.value.trim().length == 6
    val stoneOk = draft.stoneWeight <= draft.grossWeight
    // A text-level check on the six free-form number fields. Pieces is left out because its input
    // filter only lets digits through.
    val numbersOk = listOf(gross, stoneWt, making, wastage, stoneRs, cost).all { isNumOrBlank(it.value) }
    // Purity, type, making type and pieces never block saving. Only the name, a gross weight above
    // zero, the number formats, the stone weight, the tag and the HUID do.
    val valid = name.value.isNotBlank() && draft.grossWeight > 0 && numbersOk && stoneOk && !tagTaken && huidOk

    // The viewer shows only while a photo is set, and closing it resets viewing.
    if (viewing.value && photoId.value.isNotBlank()) {
        PhotoViewer(photoId.value, name.value) { viewing.value = false }
    }
    // The item != null guard means the dialog cannot appear while adding. onConfirm clears the
    // flag before calling onDelete, and closing the sheet is left to the caller.
    if (confirmDelete.value && item != null) {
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
                confirmDelete.value = false
                onDelete(item)
            },
            onDismiss = { confirmDelete.value = false },
        )
    }

    // skipPartiallyExpanded opens the sheet fully. Swiping it down or tapping outside it goes
    // through the same photo-discarding dismiss as the Close button.
    ModalBottomSheet(
        onDismissRequest = { discardPickedAndDismiss(pickedHere, onDismiss) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // with supplies the StockFormSheetContent instance, while the sheet's content lambda
        // supplies the ColumnScope. Content needs both receivers. A purity missing from rates is
        // passed as a rate of 0.0.
        with(
            StockFormSheetContent(
                pickedHere, customTypes, draft, item, valid, onSave, onPrintTag, onDismiss,
                confirmDelete, photoId, viewing, name, tagTaken, huidOk, tagNo, huid, category,
                purity, stoneOk, gross, stoneWt, makingType, making, wastage, stoneRs, pieces,
                rates[purity.value] ?: 0.0, more, cost, supplier, notes,
            )
        ) { Content() }
    }
}
