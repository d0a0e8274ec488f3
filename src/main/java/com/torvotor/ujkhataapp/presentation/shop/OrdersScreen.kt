/*
 * Lists the shop's orders and repairs from the ShopViewModel state and lets the user create or
 * edit one in a bottom-sheet form. The screen filters orders by a status tab and a search text,
 * and sorts open jobs by promised date. It opens the form through two pieces of state: creating
 * holds a kind for a new job, and editing holds an existing order. The form copies every field
 * into local state, rebuilds a preview ShopOrder on each recomposition, and hands that preview to
 * onSave. Photos picked inside the form but not kept are dropped through PhotoStore on save,
 * delete or dismissal. sendReadyMessage builds a pickup message in the language chosen by t and
 * passes it to openWhatsApp.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.theme.*
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.ShopDetails
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.Karigar
import com.torvotor.ujkhataapp.data.model.OrderKind
import com.torvotor.ujkhataapp.data.model.OrderStatus
import com.torvotor.ujkhataapp.data.model.PaymentMode
import com.torvotor.ujkhataapp.data.model.ShopOrder
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog
import com.torvotor.ujkhataapp.presentation.common.ItemTypePicker
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar
import com.torvotor.ujkhataapp.presentation.common.PhotoPickerRow
import com.torvotor.ujkhataapp.presentation.common.SoftCard
import com.torvotor.ujkhataapp.presentation.common.StatusPill
import com.torvotor.ujkhataapp.presentation.common.StoredPhoto
import com.torvotor.ujkhataapp.presentation.entries.PhotoViewer
import java.util.UUID
import kotlin.comparisons.compareBy

/**
 * Jobs in progress: orders and repairs with a promised date, an optional karigar and a one-tap
 * WhatsApp "ready" message. Plain lists filtered by status.
 */
@Composable
fun OrdersScreen(viewModel: ShopViewModel, navController: NavController) {
    // The state is kept as a State object, and s only delegates to it, so the list helpers below
    // can be handed the holder itself and read it inside their own scope.
    val uiState = viewModel.state.collectAsState()
    val s by uiState
    val ctx = LocalContext.current
    // Tab and query use rememberSaveable, so they survive configuration changes. editing uses
    // plain remember, so an open edit sheet is not restored after recreation. The holders are kept
    // as objects so the sticky header can both read and write them.
    val tabState = rememberSaveable { mutableStateOf(OrderFilter.OPEN) }
    var tab by tabState
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    val editingState = remember { mutableStateOf<ShopOrder?>(null) }
    var editing by editingState
    var creating by remember { mutableStateOf<String?>(null) }   // new order of this kind

    // ShopOrder(kind = kind) leaves every other field at its default, and the form treats the
    // blank id as a new order. onDelete is a no-op for this sheet.
    creating?.let { kind ->
        OrderFormSheet(
            start = ShopOrder(kind = kind),
            karigars = s.karigars,
            onDismiss = { creating = null },
            onDelete = {},
            onSave = { viewModel.saveOrder(it); creating = null },
        )
    }
    // The order is looked up again by id so the sheet starts from the latest stored copy. If the
    // order is gone from the list, the tapped snapshot is used instead. Because the form remembers
    // its fields only once, later changes to fresh do not reset a sheet that is already open.
    editing?.let { order ->
        val fresh = s.orders.find { it.id == order.id } ?: order
        OrderFormSheet(
            start = fresh,
            karigars = s.karigars,
            onDismiss = { editing = null },
            onDelete = { viewModel.deleteOrder(it); editing = null },
            onSave = { viewModel.saveOrder(it); editing = null },
        )
    }

    // now is read once per recomposition and shared by the late count, the rows and their colours,
    // so they all agree on which orders are late.
    val now = System.currentTimeMillis()
    val filtered = s.orders.filter { o ->
        when (tab) {
            // OPEN leaves out READY orders so each one appears only under the READY tab. DONE is
            // anything the model no longer marks as open, and ALL applies no status filter.
            OrderFilter.OPEN -> o.isOpen && o.status != "READY"
            OrderFilter.READY -> o.status == "READY"
            OrderFilter.DONE -> !o.isOpen
            OrderFilter.ALL -> true
        }
    }.filter { o ->
        query.isBlank() ||
            listOf(o.customerName, o.customerPhone, o.description, o.displayNumber)
                .any { it.contains(query, ignoreCase = true) }
    }.let {
        // The first key is false for dated orders, and false sorts before true, so undated orders
        // (dueDate 0) go last and the rest are in ascending date order. For example, due dates 0,
        // 500 and 200 come out as 200, 500, 0. Other tabs keep the view model's order.
        if (tab == OrderFilter.OPEN) it.sortedWith(compareBy({ o -> o.dueDate == 0L }, { o -> o.dueDate }))
        else it
    }

    // The count runs over all orders, not the filtered list, so the overdue subtitle stays the
    // same whichever tab or search is active.
    val lateCount = s.orders.count { it.isLate(now) }
    Scaffold(
        topBar = {
            KhataTopBar(
                title = t("Orders & Repairs", "ऑर्डर और मरम्मत", "Order aur repair"),
                subtitle = if (lateCount > 0) t("$lateCount overdue", "$lateCount देर से", "$lateCount late") else null,
                showBack = true,
                onBack = { navController.popBackStack() },
            )
        },
        floatingActionButton = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The small button starts a repair and the extended one starts an order. Both only
                // set creating, and the create sheet above reacts to it.
                SmallFloatingActionButton(
                    onClick = { creating = "REPAIR" },
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = Brand600,
                ) { Icon(Icons.Default.Build, null) }
                ExtendedFloatingActionButton(
                    text = { Text(t("New Order", "नया ऑर्डर", "Naya order"), fontWeight = FontWeight.SemiBold) },
                    icon = { Icon(Icons.Default.Add, null) },
                    onClick = { creating = "ORDER" },
                    containerColor = Brand500,
                    contentColor = Color.White,
                    shape = RoundedCornerShape(18.dp),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 150.dp),
        ) {
            // The header gets the state holders, not values, so it can change the query and tab
            // itself.
            ordersStickyHeader(queryState, uiState, tabState)

            // This item only appears when nothing matches, and the items call below then adds no
            // rows.
            if (filtered.isEmpty()) item { OrdersEmptyItem(uiState) }

            // Rows are keyed by order id so they keep their identity as filters change. Nothing
            // else on this screen sets editing to an order, so opening the edit sheet goes through
            // the row content, which is handed editingState.
            items(
                count = filtered.size,
                key = OrdersItemsKeyLookup({ it.id }, filtered),
                contentType = OrdersItemsContentTypeLookup(OrdersItemsDefaultContentType, filtered),
            ) { index -> OrdersItemsContent(filtered, now, ctx, uiState, editingState, index) }
        }
    }
}

/**
 * Draws one job as a card. It shows the stored photo or a kind icon, the name, and a summary of
 * number, item and karigar. It adds the due date while the order is open, a status pill, the
 * balance once an estimate exists, and a WhatsApp button. onReady can only fire when the order is
 * READY and has a phone.
 */
@Composable
internal fun OrderRow(order: ShopOrder, karigar: Karigar?, now: Long, onReady: () -> Unit, onClick: () -> Unit) {
    SoftCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Item photo, with an icon when there is none.
            StoredPhoto(
                photoId = order.photoId,
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brand50),
                placeholder = {
                    Icon(
                        if (order.kind == "REPAIR") Icons.Default.Build else Icons.Default.Diamond,
                        null, tint = Brand600, modifier = Modifier.size(24.dp),
                    )
                },
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    order.customerName.ifBlank { t("No name", "बिना नाम", "Bina naam") },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Null parts are dropped before joining. A blank description falls back to the
                // label of itemType, and if both are blank that part becomes null and is dropped.
                // With no karigar either, the line is just the display number.
                Text(
                    listOfNotNull(
                        order.displayNumber,
                        order.description.ifBlank { order.itemType.takeIf { it.isNotBlank() }?.let { JewelleryOptions.label(it) } },
                        karigar?.name,
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // A dueDate of 0 means no date was set. The date turns red once the model reports
                // the order as late.
                if (order.dueDate > 0 && order.isOpen) {
                    Text(
                        t("Due ", "तारीख ", "Tareekh ") + DateFormatter.dayMonth(order.dueDate),
                        color = if (order.isLate(now)) UnpaidRed else Brand600,
                        style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                StatusPill(
                    OrderStatus.label(order.status),
                    statusColor(order, now),
                )
                // Once quoted, what is left to collect.
                if (order.estimate > 0 && order.isOpen) {
                    Text(t("Bal ", "बाकी ", "Baaki ") + rs(order.balance), Modifier.padding(top = 4.dp),
                        fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                }
                // Without a phone there is no chat to open, so the button is hidden rather than
                // disabled.
                if (order.status == "READY" && order.customerPhone.isNotBlank()) {
                    TextButton(onClick = onReady, contentPadding = PaddingValues(horizontal = 6.dp)) {
                        Text("WhatsApp")
                    }
                }
            }
        }
    }
}

/**
 * The branches are checked in order, so lateness wins over any status. For example, an AT_KARIGAR
 * order that is late shows UnpaidRed, not Info. Any status not listed falls to Warning.
 */
private fun statusColor(o: ShopOrder, now: Long): Color = when {
    o.isLate(now) -> UnpaidRed
    o.status == "READY" -> PaidGreen
    o.status == "DELIVERED" -> Neutral500
    o.status == "CANCELLED" -> Neutral400
    o.status == "AT_KARIGAR" -> Info
    else -> Warning
}

// ---------------------------------------------------------------------------
// Ready alert — one tap to send a pickup message with the balance due.
// ---------------------------------------------------------------------------

fun sendReadyMessage(context: Context, o: ShopOrder) {
    // A blank shop name becomes a localized "our shop", so the message never has an empty gap.
    val shop = ShopDetails.load(context).name.ifBlank { t("our shop", "हमारी दुकान", "hamari dukaan") }
    // The item text tries the description first, then the raw itemType (not the label the row
    // uses), and finally the kind's label.
    val what = o.description.ifBlank { o.itemType.ifBlank { OrderKind.label(o.kind) } }
    val balance = o.balance
    // The balance sentence is added only above 0.5, so leftovers under half a rupee are not asked
    // for. dueLine also goes through t, so it matches the chosen message language.
    val dueLine = if (balance > 0.5) " " + t(
        "Balance to pay: ${rs(balance)}.",
        "बाकी रकम: ${rs(balance)}।",
        "Baaki rakam: ${rs(balance)}.",
    ) else ""
    // All three variants are built and t picks one. Only the English one lowercases the kind
    // label, to fit mid-sentence.
    val eng = "Namaste ${o.customerName}, your ${OrderKind.label(o.kind).lowercase()} ${o.displayNumber} " +
        "($what) is ready at $shop. Please come and collect it.$dueLine Thank you!"
    val hi = "नमस्ते ${o.customerName}, आपका ${OrderKind.label(o.kind)} ${o.displayNumber} " +
        "($what) $shop पर तैयार है। कृपया आकर ले जाएँ।$dueLine धन्यवाद!"
    val hiLatin = "Namaste ${o.customerName}, aapka ${OrderKind.label(o.kind)} ${o.displayNumber} " +
        "($what) $shop par taiyaar hai. Kripya aakar le jayein.$dueLine Dhanyavaad!"
    // The phone is passed as entered; the form only limits it to digits and '+'.
    openWhatsApp(context, o.customerPhone, t(eng, hi, hiLatin))
}

// ---------------------------------------------------------------------------
// Order form — a blank [start] id means a new order; otherwise edit, status and delete.
// ---------------------------------------------------------------------------

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun OrderFormSheet(
    start: ShopOrder,
    karigars: List<Karigar>,
    onDismiss: () -> Unit,
    onDelete: (ShopOrder) -> Unit,
    onSave: (ShopOrder) -> Unit,
) {
    val ctx = LocalContext.current
    // A blank id marks a new order. This changes the title, hides the status chips and changes the
    // save label.
    val isNew = start.id.isBlank()
    // Each field is copied from start once. Since remember has no key, changes to start while the
    // sheet stays composed do not reach these fields.
    var kind by remember { mutableStateOf(start.kind) }
    var customerName by remember { mutableStateOf(start.customerName) }
    var phone by remember { mutableStateOf(start.customerPhone) }
    var description by remember { mutableStateOf(start.description) }
    var itemType by remember { mutableStateOf(start.itemType) }
    // A blank purity starts at "22K", so a new order always has one of the purity chips selected.
    var purity by remember { mutableStateOf(start.purity.ifBlank { "22K" }) }
    // Weight and estimate are edited as text and parsed back with num() when the preview is built.
    var weight by remember { mutableStateOf(start.weight.field()) }
    var estimate by remember { mutableStateOf(start.estimate.field()) }
    var advances by remember { mutableStateOf(start.advances) }
    // newAdvAmount and newAdvMode form the draft of an advance that is not yet in the list.
    var newAdvAmount by remember { mutableStateOf("") }
    var newAdvMode by remember { mutableStateOf("Cash") }
    var dueDate by remember { mutableStateOf(start.dueDate) }
    var status by remember { mutableStateOf(start.status) }
    var karigarId by remember { mutableStateOf(start.karigarId) }
    var photoId by remember { mutableStateOf(start.photoId) }
    var notes by remember { mutableStateOf(start.notes) }
    // This records every photo id picked in this sheet. It is a plain list, not state, because it
    // is only read inside callbacks.
    val pickedHere = remember { mutableListOf<String>() }
    var showPhoto by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The viewer needs a photo id, so tapping with no photo set shows nothing.
    if (showPhoto && photoId.isNotBlank()) {
        PhotoViewer(photoId = photoId, title = description, onClose = { showPhoto = false })
    }

    // Advances already held plus the one being typed in.
    val addedAdvance = newAdvAmount.num()
        .takeIf { it > 0 }
        ?.let { InvoicePayment(UUID.randomUUID().toString(), it, newAdvMode, "", System.currentTimeMillis()) }
    // copy keeps the id and every field this form does not edit, and trims the text fields. The
    // same object drives the header actions and the live balance, and it is what gets saved. It
    // includes the typed advance, so saving without tapping Add still records it.
    val preview = start.copy(
        kind = kind,
        customerName = customerName.trim(),
        customerPhone = phone.trim(),
        description = description.trim(),
        itemType = itemType.trim(),
        purity = purity,
        weight = weight.num(),
        estimate = estimate.num(),
        advances = advances + listOfNotNull(addedAdvance),
        dueDate = dueDate,
        status = status,
        karigarId = karigarId,
        photoId = photoId,
        notes = notes.trim(),
    )
    // Saving needs a name, plus either a description or an item type. If weight, estimate or the
    // advance draft fails isNumOrBlank, the button is disabled.
    val canSave = customerName.isNotBlank() &&
        (description.isNotBlank() || itemType.isNotBlank()) &&
        listOf(weight, estimate, newAdvAmount).all { it.isNumOrBlank() }

    // Deleting passes the original start, not the edited preview. cancel first drops photos picked
    // here, since the order they belonged to is going away.
    if (confirmDelete) {
        ConfirmDialog(
            title = t("Delete ${start.displayNumber}?", "${start.displayNumber} हटाएँ?", "${start.displayNumber} hatayein?"),
            message = t("The order and its advances will be removed.", "ऑर्डर और उसका एडवांस हट जाएगा।", "Order aur uska advance hat jayega."),
            confirmLabel = t("Delete", "हटाएँ", "Hatayein"), destructive = true,
            onConfirm = { confirmDelete = false; cancel(pickedHere) { onDelete(start) } },
            onDismiss = { confirmDelete = false },
        )
    }

    // A swipe or scrim tap counts as cancelling and drops this sheet's picked photos.
    // skipPartiallyExpanded opens the sheet at full height.
    ModalBottomSheet(
        onDismissRequest = { cancel(pickedHere, onDismiss) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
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
            SheetHeader(
                title = if (isNew) {
                    if (kind == "REPAIR") t("New Repair", "नई मरम्मत", "Naya repair")
                    else t("New Order", "नया ऑर्डर", "Naya order")
                } else start.displayNumber,
                onClose = { cancel(pickedHere, onDismiss) },
            ) {
                // The actions get the preview, so they work on the edited values even before they
                // are saved.
                SheetHeaderActions(isNew = isNew, preview = preview, ctx = ctx, onDelete = { confirmDelete = true })
            }

            // Kind.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching kind changes the labels for the photo, description, weight and
                // estimate fields, and the title of a new sheet.
                listOf("ORDER", "REPAIR").forEach { k ->
                    FilterChip(selected = kind == k, onClick = { kind = k }, label = { KindChipLabel(k) }, colors = shopChipColors())
                }
            }

            // Status (edit only).
            if (!isNew) {
                // New orders keep the status they were created with; it can only be changed when
                // editing.
                FieldLabel(t("Status", "स्थिति", "Status"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatusChips(current = status, onSelect = { status = it })
                }
            }

            Spacer(Modifier.height(12.dp))
            // A removed photo stays in pickedHere. Save and cancel therefore still discard it, and
            // only the photo kept in photoId survives a save.
            PhotoPickerRow(
                photoId = photoId,
                circular = false,
                placeholderIcon = Icons.Default.PhotoCamera,
                label = if (kind == "REPAIR") t("Photo of the piece", "गहने की फ़ोटो", "Gehne ki photo")
                else t("Design photo", "डिज़ाइन की फ़ोटो", "Design ki photo"),
                onPicked = { photoId = it; pickedHere += it },
                onRemove = { photoId = "" },
                onPhotoClick = { showPhoto = true },
            )

            // Customer.
            FieldLabel(t("Customer", "ग्राहक", "Grahak"))
            ShopField(customerName, { customerName = it }, t("Name *", "नाम *", "Naam *"), leadingIcon = Icons.Default.Person)
            Spacer(Modifier.height(10.dp))
            // Only digits and '+' are kept, up to 15 characters. For example, "+91 98-76" becomes
            // "+919876".
            ShopField(
                phone, { phone = it.filter { c -> c.isDigit() || c == '+' }.take(15) },
                t("Phone (for the ready message)", "फ़ोन (तैयार होने का संदेश)", "Phone (taiyaar hone ka message)"),
                leadingIcon = Icons.Default.Phone, keyboardType = KeyboardType.Phone,
            )

            // Item.
            FieldLabel(t("Item", "गहना", "Item"))
            ItemTypePicker(selected = itemType, onSelected = { itemType = it }, colors = shopChipColors())
            Spacer(Modifier.height(10.dp))
            ShopField(
                description, { description = it },
                if (kind == "REPAIR") t("What to repair *", "क्या ठीक करना है *", "Kya theek karna hai *")
                else t("Design / details", "डिज़ाइन / जानकारी", "Design / jaankari"),
                singleLine = false,
            )
            Spacer(Modifier.height(10.dp))
            PurityChips(value = purity, onChange = { purity = it })
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                ShopField(weight, { weight = it },
                    if (kind == "REPAIR") t("Weight in", "आया वज़न", "Aaya wazan")
                    else t("Approx. weight", "लगभग वज़न", "Lagbhag wazan"),
                    Modifier.weight(1f), null, true, "g")
                ShopField(estimate, { estimate = it },
                    if (kind == "REPAIR") t("Repair charge", "मरम्मत का दाम", "Repair ka daam")
                    else t("Estimate", "अनुमानित दाम", "Andaazan daam"),
                    Modifier.weight(1f), null, true, null, "₹ ")
            }

            // Promised date.
            Spacer(Modifier.height(10.dp))
            // dueDate uses 0 for no date, matching the checks in the list and the rows.
            DateField(t("Promised date", "देने की तारीख", "Dene ki tareekh"), dueDate, { dueDate = it })

            // Advances taken so far; each can be removed.
            FieldLabel(t("Advance", "एडवांस", "Advance"))
            // These are the advances already in the form. The one still being typed is not shown
            // in this list.
            advances.forEach { adv ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp), tint = PaidGreen)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "${rs(adv.amount)} · ${PaymentMode.label(adv.mode)} · ${DateFormatter.dayMonth(adv.time)}",
                        Modifier.weight(1f),
                    )
                    // Removal matches on id, so only that payment leaves the list.
                    IconButton(onClick = { advances = advances.filterNot { it.id == adv.id } }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Close, null)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ShopField(newAdvAmount, { newAdvAmount = it },
                    if (advances.isEmpty()) t("Advance taken", "लिया एडवांस", "Liya advance")
                    else t("Add more", "और जोड़ें", "Aur jodein"),
                    Modifier.weight(1f), null, true, null, "₹ ")
                // Add moves the draft payment into the list and clears the amount field. It is
                // disabled while the draft is not a positive amount.
                FilledTonalIconButton(
                    onClick = { addedAdvance?.let { advances = advances + it; newAdvAmount = "" } },
                    enabled = addedAdvance != null,
                ) { Icon(Icons.Default.Add, null) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PaymentModeChips(mode = newAdvMode, onChange = { newAdvMode = it })
            }

            // Live balance.
            if (preview.estimate > 0) {
                MoneyRow(
                    t("Balance on delivery", "देते समय बाकी", "Dete samay baaki"),
                    rs(preview.balance), bold = true,
                    color = if (preview.balance > 0.5) UnpaidRed else PaidGreen,
                )
            }

            // Karigar, shown only when some are set up.
            if (karigars.isNotEmpty()) {
                FieldLabel(t("Karigar (optional)", "कारीगर (वैकल्पिक)", "Karigar (optional)"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chips also receive the current status, along with the selected karigar.
                    KarigarChips(karigars = karigars, selected = karigarId, orderStatus = status, onSelect = { karigarId = it })
                }
            }

            Spacer(Modifier.height(10.dp))
            ShopField(notes, { notes = it }, t("Notes (size, length…)", "नोट (साइज़, लंबाई…)", "Note (size, lambai…)"),
                singleLine = false)

            Spacer(Modifier.height(20.dp))
            PrimaryButton(
                text = if (isNew) t("Save Order", "ऑर्डर सेव करें", "Order save karein")
                else t("Save Changes", "बदलाव सेव करें", "Badlav save karein"),
                icon = Icons.Default.Check, enabled = canSave,
            ) {
                // Every photo picked here except the one kept in photoId is discarded. A photo the
                // order already had was not added to pickedHere, so it is not touched.
                pickedHere.filterNot { it == photoId }.forEach { PhotoStore.discardUnsaved(it) }
                onSave(preview)
            }
        }
    }
}

/** Sheet dismissed without saving → discard any freshly-picked, never-saved photos. */
private fun cancel(pickedHere: List<String>, onDismiss: () -> Unit) {
    // Nothing will save these picks, so all of them are discarded, including the one currently
    // shown, before the caller's callback runs.
    pickedHere.forEach { PhotoStore.discardUnsaved(it) }
    onDismiss()
}
