/*
 * Shows what the shop has bought in metal as a filterable list, and opens a bottom sheet to add,
 * edit or delete one purchase. PurchasesScreen reads the view model's state and keeps three pieces
 * of local state: the chosen filter, the purchase open in the form and the purchase waiting for
 * delete confirmation. PurchaseFormSheet rebuilds a draft Purchase from its text fields on every
 * recomposition and returns the finished copy through onSave. Delete goes through a ConfirmDialog
 * before the view model is called, and confirming closes both the dialog and the form. fineRate
 * gives a new purchase its starting rate and gives the rate again after the purity changes.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Gold700
import com.torvotor.ujkhataapp.core.theme.Info
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.PurchaseSummary
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.ShopBooksCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.Purchase
import com.torvotor.ujkhataapp.data.model.PurchaseSource
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog
import com.torvotor.ujkhataapp.presentation.common.EmptyState
import com.torvotor.ujkhataapp.presentation.common.IconBadge
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar
import com.torvotor.ujkhataapp.presentation.common.PhotoPickerRow
import com.torvotor.ujkhataapp.presentation.common.SoftCard
import com.torvotor.ujkhataapp.presentation.common.StatusPill
import com.torvotor.ujkhataapp.presentation.entries.PhotoViewer

/**
 * Metal the shop buys: old gold from customers and stock from dealers, with what is still to pay.
 * A plain list filtered by source or unpaid, under this month's totals.
 */
@Composable
fun PurchasesScreen(viewModel: ShopViewModel, navController: NavController) {
    // State comes from the view model's flow, so each new state recomposes the screen with fresh
    // purchases and rates.
    val s by viewModel.state.collectAsState()
    // Only the filter is rememberSaveable and survives recreation; an open form or a pending
    // delete uses plain remember and is lost.
    var filter by rememberSaveable { mutableStateOf(PurchaseFilter.ALL) }
    // A purchase with a blank id is a new one.
    var editing by remember { mutableStateOf<Purchase?>(null) }
    // Set by the form's delete button; while it is non-null the confirmation is drawn over the
    // still-open form.
    var deleting by remember { mutableStateOf<Purchase?>(null) }

    // The stored purchase with the same id is used when there is one, and p otherwise. The form's
    // fields are remembered only on first composition, so a later change to start reaches only the
    // fields that draft copies from start untouched, such as id and number.
    editing?.let { p ->
        PurchaseFormSheet(
            start = s.purchases.find { it.id == p.id } ?: p,
            rates = s.rates,
            onDismiss = { editing = null },
            onDelete = { deleting = it },
            onSave = { viewModel.savePurchase(it); editing = null },
        )
    }
    // Confirming deletes, then clears both deleting and editing so the form closes too. Dismissing
    // clears only deleting, which leaves the form open.
    deleting?.let { p ->
        ConfirmDialog(
            title = t("Delete ${p.displayNumber}?", "${p.displayNumber} हटाएँ?", "${p.displayNumber} hatayein?"),
            message = t("The purchase and its photo will be removed.", "खरीद और उसकी फ़ोटो हट जाएगी।", "Kharid aur uski photo hat jayegi."),
            confirmLabel = t("Delete", "हटाएँ", "Hatayein"),
            destructive = true,
            onConfirm = {
                viewModel.deletePurchase(p)
                deleting = null
                editing = null
            },
            onDismiss = { deleting = null },
        )
    }

    // Recomputed only when the purchases list changes, not when the filter changes.
    val summary = remember(s.purchases) { ShopBooksCalculator.purchaseSummary(s.purchases) }
    // Filtered again on every recomposition, then sorted newest first by time.
    val shown = s.purchases.filter {
        when (filter) {
            PurchaseFilter.ALL -> true
            // Any source other than DEALER counts as a customer purchase, so CUSTOMER and DEALER
            // together cover every purchase.
            PurchaseFilter.CUSTOMER -> it.source != PurchaseSource.DEALER
            PurchaseFilter.DEALER -> it.source == PurchaseSource.DEALER
            // A due of 0.5 or less counts as settled. The top bar, the summary card and each row's
            // pill use the same cut-off. For example, a due of 0.4 is left out and 0.6 is shown.
            PurchaseFilter.DUE -> it.due > 0.5
        }
    }.sortedByDescending { it.time }

    // The subtitle appears only when the total due is above 0.5. The FAB opens the form with a
    // Purchase that carries only the view model's next number; all its other fields take
    // Purchase's defaults.
    Scaffold(
        topBar = {
            KhataTopBar(
                title = t("Purchases", "खरीद", "Kharid"),
                subtitle = if (summary.totalDue > 0.5) t("To pay ", "देना बाकी ", "Dena baaki ") + rs(summary.totalDue) else null,
                showBack = true,
                onBack = { navController.popBackStack() },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(t("New Purchase", "नई खरीद", "Nayi kharid"), fontWeight = FontWeight.SemiBold) },
                icon = { Icon(Icons.Default.Add, null) },
                onClick = { editing = Purchase(number = viewModel.nextPurchaseNumber()) },
                containerColor = Brand500,
                contentColor = Color.White,
                shape = RoundedCornerShape(18.dp),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 120.dp),
        ) {
            // Order of the list: the summary card, then the filter chips, then either the empty
            // state or the purchase rows.
            item { PurchaseSummaryCard(summary) }
            item {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips follow the declaration order of PurchaseFilter's entries.
                    PurchaseFilter.entries.forEach { f ->
                        FilterChip(
                            selected = filter == f,
                            onClick = { filter = f },
                            label = { Text(filterLabel(f)) },
                            colors = shopChipColors(),
                        )
                    }
                }
            }
            // This shows whenever the current filter leaves nothing, even when other purchases are
            // stored.
            if (shown.isEmpty()) item {
                EmptyState(
                    icon = Icons.Default.ShoppingBag,
                    title = t("No purchases", "कोई खरीद नहीं", "Koi kharid nahi"),
                    subtitle = t(
                        "Old gold bought from customers and stock from dealers shows here.",
                        "ग्राहकों से लिया पुराना सोना और व्यापारी से लिया माल यहाँ दिखेगा।",
                        "Grahak se liya purana sona aur vyapari se liya maal yahan dikhega.",
                    ),
                )
            }
            // Rows are keyed by id, so they keep their identity when the sort order changes.
            // LazyColumn rejects duplicate keys. A tap opens the form on that purchase.
            items(shown, key = { it.id }) { p -> PurchaseRow(p) { editing = p } }
        }
    }
}

/**
 * This when is exhaustive, so a new PurchaseFilter entry needs a branch here and in the filter
 * above.
 */
private fun filterLabel(f: PurchaseFilter): String = when (f) {
    PurchaseFilter.ALL -> t("All", "सभी", "Sabhi")
    PurchaseFilter.CUSTOMER -> t("From customers", "ग्राहक से", "Grahak se")
    PurchaseFilter.DEALER -> t("From dealers", "व्यापारी से", "Vyapari se")
    PurchaseFilter.DUE -> t("To pay", "देना बाकी", "Dena baaki")
}

@Composable
private fun PurchaseSummaryCard(summary: PurchaseSummary) {
    // Month figures come from purchaseSummary, and the due line appears only above 0.5.
    SoftCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            t("This month", "इस महीने", "Is mahine"),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        Text(rs(summary.monthAmount), fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        Text(
            t("${summary.monthCount} purchases", "${summary.monthCount} खरीद", "${summary.monthCount} kharid") +
                " · " + t("gold ", "सोना ", "sona ") + grams(summary.monthGoldFine) +
                " · " + t("silver ", "चाँदी ", "chandi ") + grams(summary.monthSilverFine),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        // This total covers all purchases, not only this month's, unlike the lines above it.
        if (summary.totalDue > 0.5) Text(
            t("Still to pay (all): ", "कुल देना बाकी: ", "Kul dena baaki: ") + rs(summary.totalDue),
            color = UnpaidRed, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun PurchaseRow(p: Purchase, onClick: () -> Unit) {
    // The whole card is the tap target that opens the form.
    SoftCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge is Info for dealer purchases and Gold700 for every other source.
            IconBadge(Icons.Default.ShoppingBag, if (p.source == PurchaseSource.DEALER) Info else Gold700, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank party name shows a placeholder instead of an empty line.
                Text(
                    p.partyName.ifBlank { t("No name", "बिना नाम", "Bina naam") },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Second line: the purchase number, the source label and the day and month of the
                // purchase time.
                Text(
                    listOf(p.displayNumber, PurchaseSource.label(p.source), DateFormatter.dayMonth(p.time)).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Purity, net weight and fine weight share one line and are cut with an ellipsis
                // when too long.
                Text(
                    "${JewelleryOptions.label(p.purity)} · ${grams(p.netWeight)} · " +
                        t("fine ", "शुद्ध ", "fine ") + grams(p.fineWeight),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(rs(p.amount), fontWeight = FontWeight.Bold)
                // Above 0.5 the pill shows the amount still to pay in red; otherwise it shows Paid
                // in green.
                if (p.due > 0.5) StatusPill(t("To pay ", "बाकी ", "Baaki ") + rs(p.due), UnpaidRed)
                else StatusPill(t("Paid", "चुकता", "Paid"), PaidGreen)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Purchase form — a blank [start] id means a new purchase; otherwise edit and delete.
// ---------------------------------------------------------------------------

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun PurchaseFormSheet(
    start: Purchase,
    rates: Map<String, Double>,
    onDismiss: () -> Unit,
    onDelete: (Purchase) -> Unit,
    onSave: (Purchase) -> Unit,
) {
    // None of these remembers has a key, so they read start only when the sheet first composes.
    // The sheet leaves composition when editing is cleared, so each opening starts again from
    // start.
    val isNew = start.id.isBlank()
    var source by remember { mutableStateOf(start.source) }
    var partyName by remember { mutableStateOf(start.partyName) }
    var phone by remember { mutableStateOf(start.partyPhone) }
    var description by remember { mutableStateOf(start.description) }
    // A blank stored purity starts the chip selection at 22K.
    var purity by remember { mutableStateOf(start.purity.ifBlank { "22K" }) }
    // Numbers are held as text through field, so the user can type freely. They are turned back
    // into numbers with num when the draft is built.
    var gross by remember { mutableStateOf(field(start.grossWeight)) }
    var less by remember { mutableStateOf(field(start.lessWeight)) }
    // A new purchase starts at the purity's usual touch and today's fine rate.
    var touch by remember {
        mutableStateOf(field(if (isNew) ShopBooksCalculator.touchFor(start.purity) else start.touchPercent))
    }
    // A saved purchase keeps the rate stored with it, so later rate changes do not alter it when
    // it is reopened.
    var rate by remember { mutableStateOf(field(if (isNew) fineRate(rates, start.purity) else start.rate)) }
    var amount by remember { mutableStateOf(field(start.amount)) }
    var paid by remember { mutableStateOf(field(start.paid)) }
    var payMode by remember { mutableStateOf(start.payMode) }
    var photoId by remember { mutableStateOf(start.photoId) }
    var notes by remember { mutableStateOf(start.notes) }
    // Photo ids picked while this sheet is open, so unsaved ones can be dropped.
    val pickedHere = remember { mutableListOf<String>() }
    // This flag only asks for the viewer; the viewer also needs a photo, as checked next.
    var showPhoto by remember { mutableStateOf(false) }

    // Removing the photo hides the viewer even if showPhoto is still true.
    if (showPhoto && photoId.isNotBlank()) {
        PhotoViewer(photoId = photoId, title = description.ifBlank { start.displayNumber }, onClose = { showPhoto = false })
    }

    // Rebuilt on every recomposition from the field text. Fields not listed here, such as id,
    // number and time, come from start unchanged. netWeight, fineWeight and due are always read
    // from these copies, never from the text.
    val draft = start.copy(
        source = source,
        partyName = partyName.trim(),
        partyPhone = phone.trim(),
        description = description.trim(),
        purity = purity,
        grossWeight = num(gross),
        lessWeight = num(less),
        touchPercent = num(touch),
        rate = num(rate),
        paid = num(paid),
        payMode = payMode,
        photoId = photoId,
        notes = notes.trim(),
    )
    // A blank amount takes the value worked out from the fine weight and the rate.
    val value = ShopBooksCalculator.purchaseValue(draft.netWeight, draft.touchPercent, draft.rate)
    // A typed amount wins even when it differs from the worked-out value, which is still shown
    // below for comparison.
    val preview = draft.copy(amount = if (amount.isBlank()) value else num(amount))
    // Saving needs a name, six numeric fields that are each a number or blank, and either a
    // positive amount or a positive net weight. For example, a named purchase with no weights
    // still saves with amount 2000. Phone and description are optional.
    val canSave = partyName.isNotBlank() &&
        listOf(gross, less, touch, rate, amount, paid).all { isNumOrBlank(it) } &&
        (preview.amount > 0 || preview.netWeight > 0)

    // A swipe or an outside tap goes through discardPickedAndDismiss with pickedHere, just like
    // the close button, so both ways out treat unsaved photos the same. skipPartiallyExpanded
    // opens the sheet fully at once.
    ModalBottomSheet(
        onDismissRequest = { discardPickedAndDismiss(pickedHere, onDismiss) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The form is scrollable because it can be taller than the sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            // A new purchase's title adds the "New Purchase" label before its number. Delete
            // appears only for a saved purchase.
            SheetHeader(
                title = if (isNew) t("New Purchase", "नई खरीद", "Nayi kharid") + " · " + start.displayNumber
                else start.displayNumber,
                onClose = { discardPickedAndDismiss(pickedHere, onDismiss) },
            ) {
                // Passes start, not the edited preview, so the confirmation names the stored
                // purchase. The dialog opens on top of this sheet.
                if (!isNew) IconButton(onClick = { onDelete(start) }) {
                    Icon(Icons.Default.Delete, t("Delete", "हटाएँ", "Hatayein"), tint = MaterialTheme.colorScheme.error)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only two sources are offered. A purchase with any other source value shows no
                // chip selected until one is tapped.
                listOf(PurchaseSource.CUSTOMER, PurchaseSource.DEALER).forEach { src ->
                    FilterChip(
                        selected = source == src,
                        onClick = { source = src },
                        label = { Text(PurchaseSource.label(src)) },
                        colors = shopChipColors(),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // Every pick is recorded in pickedHere. Remove only blanks photoId: a photo picked in
            // this sheet stays in pickedHere and is discarded on save, while a photo the purchase
            // already had is not discarded here.
            PhotoPickerRow(
                photoId = photoId,
                circular = false,
                placeholderIcon = Icons.Default.PhotoCamera,
                label = t("Photo (optional)", "फ़ोटो (वैकल्पिक)", "Photo (optional)"),
                onPicked = { photoId = it; pickedHere += it },
                onRemove = { photoId = "" },
                onPhotoClick = { showPhoto = true },
            )

            // The label follows the chosen source.
            FieldLabel(
                if (source == PurchaseSource.DEALER) t("Dealer", "व्यापारी", "Vyapari")
                else t("Customer", "ग्राहक", "Grahak"),
            )
            ShopField(partyName, { partyName = it }, t("Name *", "नाम *", "Naam *"), leadingIcon = Icons.Default.Person)
            Spacer(Modifier.height(10.dp))
            // Only digits and '+' are kept, cut to 15 characters; for example, "+91 98-76" becomes
            // "+919876".
            ShopField(
                phone, { phone = it.filter { c -> c.isDigit() || c == '+' }.take(15) },
                t("Phone", "फ़ोन", "Phone"),
                leadingIcon = Icons.Default.Phone, keyboardType = KeyboardType.Phone,
            )
            Spacer(Modifier.height(10.dp))
            ShopField(description, { description = it }, t("What was bought", "क्या खरीदा", "Kya kharida"))

            FieldLabel(t("Metal", "धातु", "Dhatu"))
            // Choosing a purity overwrites any typed touch with that purity's usual value.
            PurityChips(purity) { p ->
                purity = p
                touch = field(ShopBooksCalculator.touchFor(p))
                // The rate is replaced only when a positive fine rate exists, so a missing rate
                // leaves the current rate text as it is.
                fineRate(rates, p).takeIf { it > 0 }?.let { rate = field(it) }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ShopField(gross, { gross = it }, t("Gross weight", "कुल वज़न", "Kul wazan"), Modifier.weight(1f), numeric = true, suffix = "g")
                ShopField(less, { less = it }, t("Less weight", "घटाएँ वज़न", "Kam wazan"), Modifier.weight(1f), numeric = true, suffix = "g")
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ShopField(touch, { touch = it }, t("Touch", "टंच", "Touch"), Modifier.weight(1f), numeric = true, suffix = "%")
                ShopField(rate, { rate = it }, t("Fine rate / g", "शुद्ध भाव / ग्राम", "Fine bhav / gram"), Modifier.weight(1f), numeric = true, prefix = "₹ ")
            }
            // These read-only rows follow preview and update as the user types.
            MoneyRow(t("Net weight", "शुद्ध वज़न", "Net wazan"), grams(preview.netWeight))
            MoneyRow(t("Fine weight", "फ़ाइन वज़न", "Fine wazan"), grams(preview.fineWeight))
            // The worked-out value is shown even when a typed amount overrides it.
            MoneyRow(t("Worked-out value", "हिसाब से दाम", "Hisaab se daam"), rs(value))

            FieldLabel(t("Money", "पैसा", "Paisa"))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ShopField(amount, { amount = it }, t("Amount", "रकम", "Rakam"), Modifier.weight(1f), numeric = true, prefix = "₹ ")
                ShopField(paid, { paid = it }, t("Paid now", "दिया", "Diya"), Modifier.weight(1f), numeric = true, prefix = "₹ ")
            }
            PaymentModeChips(payMode) { payMode = it }
            // The due colour uses the same 0.5 cut-off as the list.
            MoneyRow(
                t("Still to pay", "देना बाकी", "Dena baaki"), rs(preview.due), bold = true,
                color = if (preview.due > 0.5) UnpaidRed else PaidGreen,
            )

            Spacer(Modifier.height(10.dp))
            ShopField(notes, { notes = it }, t("Notes", "नोट", "Note"), singleLine = false)

            Spacer(Modifier.height(20.dp))
            // Enabled only when canSave holds. Unwanted picked photos are discarded before onSave
            // runs.
            PrimaryButton(
                text = if (isNew) t("Save Purchase", "खरीद सेव करें", "Kharid save karein")
                else t("Save Changes", "बदलाव सेव करें", "Badlav save karein"),
                icon = Icons.Default.Check, enabled = canSave,
            ) {
                // Photos picked here and then replaced are dropped; the one kept is saved.
                pickedHere.filterNot { it == photoId }.forEach { PhotoStore.discardUnsaved(it) }
                // preview already holds the resolved amount. The screen's onSave stores it and
                // clears editing, which removes this sheet.
                onSave(preview)
            }
        }
    }
}

/** Today's rate for pure metal: 24K for gold, the plain silver rate for silver. */
private fun fineRate(rates: Map<String, Double>, purity: String): Double =
    if (ShopCalculator.isSilver(purity)) rates["Silver"] ?: 0.0 else rates["24K"] ?: 0.0
