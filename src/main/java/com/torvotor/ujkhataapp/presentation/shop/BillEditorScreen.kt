/*
 * Builds the bill and estimate editor. BillEditorScreen decides what to start from: a saved
 * invoice, a copy of an estimate, or a blank one. It passes that base to BillEditorBody. The body
 * keeps edits in a draft that stays null until the first change, and every change to lines, old
 * gold or notes goes through update. Discount, GST, amount received and pay mode stay as text
 * states, and each recomposition parses them into withCharges and totals. The line, stock and old
 * gold sheets open from flags in the body and write back into the draft through their callbacks.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.ShopGst
import com.torvotor.ujkhataapp.core.utils.TagScanner
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.MakingType
import com.torvotor.ujkhataapp.data.model.OldGoldLine
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar
import com.torvotor.ujkhataapp.presentation.common.SoftCard

/** Applies [transform] to the bill being edited: the draft once there is one, else [invoice]. */
internal fun update(invoice: Invoice, draft: MutableState<Invoice?>, transform: (Invoice) -> Invoice) {
    // Reading draft.value at call time means two updates in one event both apply, since the second
    // builds on the first. Only the very first edit starts from invoice.
    draft.value = transform(draft.value ?: invoice)
}

/**
 * Makes or edits a bill or estimate. [invoiceId] edits a saved one; [fromInvoiceId] starts a
 * new bill from an estimate's customer and lines; [openScannerArg] opens the tag scanner first.
 */
@Composable
fun BillEditorScreen(
    viewModel: ShopViewModel,
    navController: NavController,
    invoiceId: String?,
    fromInvoiceId: String?,
    kindArg: String,
    openScannerArg: Boolean,
) {
    // Recomposes whenever the view model's state changes, so both lookups below rerun once the
    // invoice list arrives.
    val state by viewModel.state.collectAsState()
    // A null invoiceId means a new document, and existing is then always null.
    val existing = invoiceId?.let { id -> state.invoices.find { it.id == id } }
    // The estimate whose customer and lines a new bill is copied from. It is only looked up when
    // fromInvoiceId is given.
    val seed = fromInvoiceId?.let { id -> state.invoices.find { it.id == id } }
    // A saved bill or the estimate it starts from is waited for while the list loads.
    if ((invoiceId != null && existing == null) || (fromInvoiceId != null && seed == null && state.isLoading)) {
        // Placeholder screen with only a top bar and a centred status, shown in place of the
        // editor.
        Column(Modifier.fillMaxSize()) {
            // Back is still offered so the user can leave while loading or after finding the bill
            // gone.
            KhataTopBar(t("Bill", "बिल", "Bill"), onBack = { navController.popBackStack() })
            // Fills the remaining space and centres the spinner or the message.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // If a saved bill is still missing after loading ends, it is reported as deleted.
                // A missing seed estimate after loading does not reach here; it falls through to a
                // blank invoice below.
                if (state.isLoading) CircularProgressIndicator(color = Brand500)
                else Text(t("This bill was deleted.", "यह बिल हट चुका है।", "Yeh bill hat chuka hai."))
            }
        }
        // Stops here so the editor below only composes once its starting invoice is settled.
        return
    }
    // Keyed only on the two ids, so later changes to the saved invoice in state do not reset the
    // base while the editor is open.
    val base = remember(invoiceId, fromInvoiceId) {
        // The copy clears id, number, payments and both times, and takes kindArg. The result is a
        // fresh document that keeps the estimate's other fields, such as customer and lines.
        existing ?: seed?.copy(
            id = "", number = 0, kind = kindArg, payments = emptyList(), time = 0L, updatedAt = 0L,
        ) ?: Invoice(kind = kindArg, gstPercent = ShopGst.defaultPercent)
    }
    // An invoice started from an estimate still counts as new, because only an existing saved
    // invoice makes isNew false.
    BillEditorBody(viewModel, navController, base, isNew = existing == null, openScannerArg)
}

/**
 * Owns all the editor's state and wires the sheets, the cards and the bottom bar around one
 * current invoice.
 */
@Composable
private fun BillEditorBody(
    viewModel: ShopViewModel,
    navController: NavController,
    base: Invoice,
    isNew: Boolean,
    openScannerArg: Boolean,
) {
    // Needed by the tag scanner and passed on to the bottom bar.
    val context = LocalContext.current
    // Supplies rates, the in-stock list and rateFor, which the sheets and addStock use.
    val state by viewModel.state.collectAsState()
    // Null means nothing has been edited yet, and the screen shows base.
    val draft = remember { mutableStateOf<Invoice?>(null) }
    // Recomputed on every recomposition, so each card sees the latest draft.
    val invoice = draft.value ?: base

    // The discount and GST fields start from the base invoice's values, turned into text by field.
    val discountState = rememberSaveable { mutableStateOf(field(base.discount)) }
    val gstState = rememberSaveable { mutableStateOf(field(base.gstPercent)) }
    // The amount received now always starts blank, even when editing a bill that has payments.
    val payNowState = rememberSaveable { mutableStateOf("") }
    // The default mode is the name "Cash". If it is not in PaymentMode.all, no mode chip starts
    // selected.
    val payModeState = rememberSaveable { mutableStateOf("Cash") }
    // Shared error line. addStock, the scanner and the bottom bar write it, and the bottom bar
    // shows it.
    val errorState = remember { mutableStateOf<String?>(null) }
    val previewingState = remember { mutableStateOf(false) }
    // Null keeps the line sheet closed; any other value opens it, and an index outside the lines
    // means a new line.
    val editingLine = remember { mutableStateOf<Int?>(null) }
    val picking = remember { mutableStateOf(false) }
    // Extra customer fields start open only when the base already has an address or a GSTIN.
    val showMoreCustomer = remember {
        mutableStateOf(base.customerAddress.isNotBlank() || base.customerGstin.isNotBlank())
    }
    // Opens the old gold sheet; only the button and the sheet's callbacks change it.
    var addingOldGold by remember { mutableStateOf(false) }

    // The discount and GST text are applied to a copy. The draft itself never holds them until the
    // bottom bar saves withCharges.
    val withCharges = invoice.copy(discount = num(discountState.value), gstPercent = num(gstState.value))
    // The bottom bar's due counts the money being received now.
    val paidNow = num(payNowState.value).takeIf { it > 0 && !invoice.isEstimate }
    // The extra payment exists only for this total. It is built with InvoicePayment's defaults and
    // is not stored in the draft.
    val totals = ShopCalculator.totals(
        withCharges.copy(payments = withCharges.payments + listOfNotNull(paidNow?.let { InvoicePayment(amount = it) })),
    )

    // A piece goes on the bill once, priced at today's rate for its purity.
    fun addStock(item: StockItem) {
        // Reads draft.value and not the captured invoice, because scanner callbacks run after
        // composition, when that invoice may be out of date.
        val current = draft.value ?: invoice
        // Match by stock id, so the same piece cannot appear twice. The picker's filter below
        // already hides such pieces, but a scan does not.
        if (current.lines.any { it.stockId == item.id }) {
            // The message names the piece by its tag, or by its name when the tag is blank.
            errorState.value = t("Already on this bill: ", "इस बिल में पहले से: ", "Is bill mein pehle se: ") +
                item.tagNo.ifBlank { item.name }
            // The bill is left unchanged.
            return
        }
        // Clears any earlier error only when the piece is actually added.
        errorState.value = null
        // The new line is priced by ShopCalculator.lineFromStock at state.rateFor for the piece's
        // purity and appended after the existing lines.
        update(invoice, draft) { it.copy(lines = it.lines + ShopCalculator.lineFromStock(item, state.rateFor(item.purity))) }
    }

    // Shared by the Items card's scan button and the open-on-start effect below.
    val scan: () -> Unit = {
        TagScanner.scan(
            context,
            onResult = { code ->
                val item = viewModel.findByCode(code)
                if (item == null) errorState.value =
                    t("No stock item with code ", "इस कोड का गहना नहीं: ", "Is code ka item nahi: ") + code
                else addStock(item)
            },
            onError = { errorState.value = it },
        )
    }
    // "Scan & bill" opens the scanner once, not again after the screen is recreated.
    var scanOnOpen by rememberSaveable { mutableStateOf(openScannerArg) }
    // Keyed on Unit, so it runs when the body first enters composition. The saved flag then keeps
    // it from firing again.
    LaunchedEffect(Unit) {
        // The flag is cleared before scanning, so a recreation during the scan does not reopen the
        // scanner.
        if (scanOnOpen) {
            // Cleared first so the rememberSaveable value is already false by the time scan()
            // launches.
            scanOnOpen = false
            // Found codes go through addStock, with its duplicate check; unknown codes set the
            // error instead.
            scan()
        }
    }

    // The preview shows withCharges, so the typed discount and GST appear, but the amount received
    // now does not.
    if (previewingState.value) BillPreviewDialog(invoice = withCharges, onClose = { previewingState.value = false })

    // Index -1 from Custom, or any other index outside the lines, opens a blank line at purity 22K
    // and today's 22K rate.
    editingLine.value?.let { index ->
        LineSheet(
            start = invoice.lines.getOrNull(index) ?: InvoiceLine(purity = "22K", rate = state.rateFor("22K")),
            rates = state.rates,
            onDismiss = { editingLine.value = null },
            onSave = { line ->
                update(invoice, draft) {
                    it.copy(
                        lines = if (index in it.lines.indices) it.lines.mapIndexed { i, l -> if (i == index) line else l }
                        else it.lines + line,
                    )
                }
                editingLine.value = null
            },
        )
    }

    // Pieces already on the bill are left out, so the picker only lists pieces that can still be
    // added.
    if (picking.value) StockPickerSheet(
        items = state.inStock.filter { s -> invoice.lines.none { it.stockId == s.id } },
        rates = state.rates,
        onDismiss = { picking.value = false },
        onPick = {
            addStock(it)
            picking.value = false
        },
    )

    // A saved old gold entry is appended to the draft's old gold list, and the sheet closes.
    if (addingOldGold) OldGoldSheet(
        rates = state.rates,
        onDismiss = { addingOldGold = false },
        onSave = { og ->
            update(invoice, draft) { it.copy(oldGold = it.oldGold + og) }
            addingOldGold = false
        },
    )

    // The Scaffold gives its content padding that clears the top and bottom bars, and the content
    // applies it first.
    Scaffold(
        topBar = {
            KhataTopBar(
                title = when {
                    // A saved bill shows its number. New documents show a label for their kind.
                    !isNew -> invoice.displayNumber
                    // Only reached when isNew, so an estimate being edited still shows its number.
                    invoice.isEstimate -> t("New estimate", "नया अनुमान", "Naya estimate")
                    else -> t("New bill", "नया बिल", "Naya bill")
                },
                onBack = { navController.popBackStack() },
            )
        },
        bottomBar = {
            BillEditorSurfaceContent(
                invoice = invoice,
                model = viewModel,
                discountState = discountState,
                gstState = gstState,
                isNew = isNew,
                context = context,
                controller = navController,
                invoiceWithCharges = withCharges,
                totals = totals,
                errorState = errorState,
                previewingState = previewingState,
                payNowState = payNowState,
                payModeState = payModeState,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Customer fields write the draft themselves, which is why draft and the show-more
            // flag are passed in.
            SoftCard(Modifier.fillMaxWidth()) {
                // Every card starts with the same bold heading from SectionTitle.
                SectionTitle(t("Customer", "ग्राहक", "Grahak"))
                // CustomerFields is built on each recomposition from the current invoice.
                with(CustomerFields(invoice, viewModel, draft, showMoreCustomer)) { invoke() }
            }
            // The Items card only writes the states it is given; the sheets above act on them.
            SoftCard(Modifier.fillMaxWidth()) {
                // Heading for the items card.
                SectionTitle(t("Items", "गहने", "Item"))
                // The shared scan callback is passed so the card's button and the start-up scan
                // behave the same.
                BillEditorItemsSection(invoice, scan, editingLine, draft, picking)
            }
            // Old gold entries are listed one per row, each with its value and a remove button.
            SoftCard(Modifier.fillMaxWidth()) {
                // Heading for the old gold card.
                SectionTitle(t("Old gold exchange", "पुराना सोना बदले में", "Purana sona badle mein"))
                // Rows use list indices, so a removal shifts the later entries down by one.
                invoice.oldGold.forEachIndexed { i, og ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Blank parts are dropped before joining, so an entry with no description
                        // shows only its purity and weight.
                        Text(
                            listOf(og.description, JewelleryOptions.label(og.purity), grams(og.weight))
                                .filter { it.isNotBlank() }.joinToString(" · "),
                            Modifier.weight(1f),
                        )
                        // The value comes from ShopCalculator.oldGoldValue and is shown with a
                        // minus sign.
                        Text("− " + rs(ShopCalculator.oldGoldValue(og)), color = PaidGreen, fontWeight = FontWeight.SemiBold)
                        // Removes by index through update, keeping every other entry in order.
                        IconButton(onClick = {
                            update(invoice, draft) { it.copy(oldGold = it.oldGold.filterIndexed { idx, _ -> idx != i }) }
                        }) { Icon(Icons.Default.Close, t("Remove", "हटाएँ", "Hatayein")) }
                    }
                }
                // Only raises the flag; the entry is added when the old gold sheet saves.
                OutlinedButton(
                    onClick = { addingOldGold = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // Add icon before the label.
                    Icon(Icons.Default.Add, null)
                    // Label for the add button.
                    Text(t("Add old gold", "पुराना सोना जोड़ें", "Purana sona jodein"))
                }
            }
            // Discount, GST, payment and notes share one card.
            SoftCard(Modifier.fillMaxWidth()) {
                // Heading for the charges card.
                SectionTitle(t("Charges & payment", "छूट, GST और पेमेंट", "Chhoot, GST aur payment"))
                // Notes go through the update lambda into the draft, while the charge fields write
                // the text states owned here.
                BillEditorChargesSection(
                    invoice = invoice,
                    discountState = discountState,
                    gstState = gstState,
                    withCharges = withCharges,
                    payNowState = payNowState,
                    payModeState = payModeState,
                    update = { transform -> update(invoice, draft, transform) },
                )
            }
            // Extra room at the end of the scrolling column so the last card is not flush with the
            // bottom bar.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Heading used by every card in the editor.
 */
@Composable
private fun SectionTitle(text: String) {
    // Bold title style with a small gap below before the card's fields.
    Text(
        text,
        Modifier.padding(bottom = 8.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/** Stock still for sale, searchable by name, tag or HUID; a tap puts the piece on the bill. */
@Composable
private fun StockPickerSheet(
    items: List<StockItem>,
    rates: Map<String, Double>,
    onDismiss: () -> Unit,
    onPick: (StockItem) -> Unit,
) {
    // The search text lives only as long as the sheet is open.
    var query by remember { mutableStateOf("") }
    // A blank query shows everything. Otherwise the trimmed query must appear in the name, tag or
    // HUID, ignoring case, so " ring " matches "Gold Ring".
    val shown = items.filter {
        query.isBlank() || listOf(it.name, it.tagNo, it.huid).any { v -> v.contains(query.trim(), ignoreCase = true) }
    }
    // Opens fully expanded, with no half-height stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Side padding plus a bottom gap for the sheet's content.
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            // Close calls the same onDismiss as dragging the sheet away.
            SheetHeader(title = t("Pick from stock", "स्टॉक से चुनें", "Stock se chunein"), onClose = onDismiss)
            // Each keystroke updates query and refilters shown.
            ShopField(
                value = query,
                onValueChange = { query = it },
                label = t("Name, tag or HUID", "नाम, टैग या HUID", "Naam, tag ya HUID"),
                leadingIcon = Icons.Default.Search,
            )
            // Gap between the search field and the results.
            Spacer(Modifier.height(8.dp))
            // The message is shown above an empty list, and nothing else changes.
            if (shown.isEmpty()) Text(
                t("Nothing in stock matches.", "स्टॉक में कुछ नहीं मिला।", "Stock mein kuch nahi mila."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The height is capped so a long stock list scrolls inside the sheet.
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                // Rows are keyed by stock id through StockPickerKeyAt, and a tap is passed to
                // onPick through StockPickerRow.
                items(
                    count = shown.size,
                    key = StockPickerKeyAt({ it.id }, shown),
                    contentType = StockPickerContentTypeAt(StockPickerContentTypeDefault, shown),
                ) { index -> StockPickerRow(shown, rates, onPick, index) }
            }
        }
    }
}

/** One bill line typed in or corrected by hand; its amount updates as the fields change. */
@Composable
private fun LineSheet(
    start: InvoiceLine,
    rates: Map<String, Double>,
    onDismiss: () -> Unit,
    onSave: (InvoiceLine) -> Unit,
) {
    // Each field is seeded once from start; later changes to start do not reset what has been
    // typed.
    var description by remember { mutableStateOf(start.description) }
    // A blank purity on the starting line falls back to 22K.
    var purity by remember { mutableStateOf(start.purity.ifBlank { "22K" }) }
    // The numbers are held as text, so partial input such as "5." can be typed.
    var gross by remember { mutableStateOf(field(start.grossWeight)) }
    var net by remember { mutableStateOf(field(start.netWeight)) }
    var rate by remember { mutableStateOf(field(start.rate)) }
    var wastage by remember { mutableStateOf(field(start.wastagePercent)) }
    // Kept as the MakingType value itself; it also picks the label of the making field.
    var makingType by remember { mutableStateOf(start.makingType) }
    var making by remember { mutableStateOf(field(start.makingValue)) }
    var stones by remember { mutableStateOf(field(start.stoneCharges)) }
    // Kept as typed apart from the upper-casing and cut applied by its field below.
    var huid by remember { mutableStateOf(start.huid) }

    // All six number fields must pass isNumOrBlank before saving.
    val numbers = listOf(gross, net, rate, wastage, making, stones)
    // Rebuilt on every recomposition, so the amount row always matches the fields. Copying start
    // keeps any stock id.
    val line = start.copy(
        description = description.trim(),
        purity = purity,
        // A blank gross weight is taken to be the net weight.
        grossWeight = num(gross).takeIf { it > 0 } ?: num(net),
        netWeight = num(net),
        rate = num(rate),
        wastagePercent = num(wastage),
        makingType = makingType,
        makingValue = num(making),
        stoneCharges = num(stones),
        huid = huid.trim(),
    )
    // Save needs a name, numbers that parse or are blank, and an amount above zero. A line with
    // name and weight but no rate has amount 0 and cannot be saved, assuming lineAmount scales
    // with rate.
    val canSave = description.isNotBlank() && numbers.all { isNumOrBlank(it) } && ShopCalculator.lineAmount(line) > 0

    // Same fully expanded sheet as the stock picker.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Scrolls because the form is taller than many screens.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            // Title plus a close action that calls onDismiss.
            SheetHeader(title = t("Item on bill", "बिल का गहना", "Bill ka item"), onClose = onDismiss)
            // The star marks the one field canSave requires.
            ShopField(description, { description = it }, t("Item name *", "गहने का नाम *", "Item ka naam *"))
            // Label for the purity chips.
            FieldLabel(t("Purity", "शुद्धता", "Shuddhta"))
            // A purity without a known positive rate leaves the rate field as it was.
            PurityChips(purity) { p ->
                purity = p
                // The rate follows the purity when today's rate for it is known.
                rates[p]?.takeIf { it > 0 }?.let { rate = field(it) }
            }
            // Gap before the weight fields.
            Spacer(Modifier.height(10.dp))
            // Net weight comes first; gross falls back to it when blank.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Net weight feeds the line's netWeight directly.
                ShopField(net, { net = it }, t("Net weight", "शुद्ध वज़न", "Net wazan"), Modifier.weight(1f), numeric = true, suffix = "g")
                // A gross weight of zero or blank is replaced by net weight in line.
                ShopField(gross, { gross = it }, t("Gross weight", "कुल वज़न", "Kul wazan"), Modifier.weight(1f), numeric = true, suffix = "g")
            }
            // Gap before the rate and wastage fields.
            Spacer(Modifier.height(10.dp))
            // Rate and wastage share a row.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Prefilled from the starting line and replaced whenever a purity with a known
                // rate is picked.
                ShopField(rate, { rate = it }, t("Rate per gram", "भाव प्रति ग्राम", "Bhav per gram"), Modifier.weight(1f), numeric = true, prefix = "₹ ")
                // Wastage is a percent stored as wastagePercent.
                ShopField(wastage, { wastage = it }, t("Wastage", "घटत", "Ghatat"), Modifier.weight(1f), numeric = true, suffix = "%")
            }
            // Label for the making type chips.
            FieldLabel(t("Making", "मेकिंग", "Making"))
            // Chips wrap onto more rows on narrow screens.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per making type, with exactly the current one selected.
                MakingType.all.forEach { m ->
                    FilterChip(
                        selected = makingType == m,
                        onClick = { makingType = m },
                        label = { Text(makingTypeLabel(m)) },
                        colors = shopChipColors(),
                    )
                }
            }
            // The making field's label follows the chosen type.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The same number means different things depending on makingType; lineAmount reads
                // both.
                ShopField(making, { making = it }, makingTypeLabel(makingType), Modifier.weight(1f), numeric = true)
                // Stone charges are a plain rupee amount.
                ShopField(stones, { stones = it }, t("Stones", "नग", "Stone"), Modifier.weight(1f), numeric = true, prefix = "₹ ")
            }
            // Gap before HUID.
            Spacer(Modifier.height(10.dp))
            // Upper-cased and cut to 6 characters on each change, so "ab12cd9" becomes "AB12CD".
            ShopField(huid, { huid = it.uppercase().take(6) }, t("HUID (optional)", "HUID (वैकल्पिक)", "HUID (optional)"))
            // Gap before the amount row.
            Spacer(Modifier.height(10.dp))
            // Live amount of the line as it would be saved.
            MoneyRow(t("Amount", "रकम", "Rakam"), rs(ShopCalculator.lineAmount(line)), bold = true)
            // Gap before the save button.
            Spacer(Modifier.height(14.dp))
            // canSave is passed to PrimaryButton along with the label and icon.
            PrimaryButton(t("Save item", "गहना सेव करें", "Item save karein"), Icons.Default.Check, canSave) {
                // Hands back the line built above; the caller decides whether to replace or
                // append.
                onSave(line)
            }
        }
    }
}

/** Old gold taken from the customer: its purity, weight, rate and deduction. */
@Composable
private fun OldGoldSheet(
    rates: Map<String, Double>,
    onDismiss: () -> Unit,
    onSave: (OldGoldLine) -> Unit,
) {
    // Optional; the save check ignores it.
    var description by remember { mutableStateOf("") }
    // Kept as a MutableState object so OldGoldPurityChips can change it.
    val purity = remember { mutableStateOf("22K") }
    // Starts at today's 22K rate times 10. With no 22K rate it starts at field(0.0).
    val rate10 = remember { mutableStateOf(field((rates["22K"] ?: 0.0) * 10)) }
    // Weight starts blank.
    var weight by remember { mutableStateOf("") }
    // Deduction starts blank, and blank parses as zero.
    var deduction by remember { mutableStateOf("") }

    // Rebuilt on each recomposition so the value row tracks the fields.
    val line = OldGoldLine(
        description = description.trim(),
        purity = purity.value,
        weight = num(weight),
        // The rate is typed per 10 g and kept per gram.
        rate = num(rate10.value) / 10,
        deductionPercent = num(deduction),
    )
    // A positive value is required, so a blank weight or a zero rate cannot be added.
    val canSave = listOf(weight, rate10.value, deduction).all { isNumOrBlank(it) } && ShopCalculator.oldGoldValue(line) > 0

    // Same fully expanded sheet style as the other editor sheets.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Scrolls so the fields stay reachable on short screens.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            // Title plus close action.
            SheetHeader(title = t("Old gold", "पुराना सोना", "Purana sona"), onClose = onDismiss)
            // Free description, trimmed when the line is built.
            ShopField(description, { description = it }, t("What is it (optional)", "क्या है (वैकल्पिक)", "Kya hai (optional)"))
            // Label for the purity chips.
            FieldLabel(t("Purity", "शुद्धता", "Shuddhta"))
            // OldGoldPurityChips gets both states so a purity tap can also reset the per-10 g
            // rate.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OldGoldPurityChips(rates, purity, rate10)
            }
            // Gap before weight and deduction.
            Spacer(Modifier.height(10.dp))
            // Weight and deduction share a row.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Weight in grams feeds line.weight.
                ShopField(weight, { weight = it }, t("Weight", "वज़न", "Wazan"), Modifier.weight(1f), numeric = true, suffix = "g")
                // The deduction percent feeds deductionPercent.
                ShopField(deduction, { deduction = it }, t("Deduction", "कटौती", "Katauti"), Modifier.weight(1f), numeric = true, suffix = "%")
            }
            // Gap before the rate field.
            Spacer(Modifier.height(10.dp))
            // With 61000 typed here, line.rate is 6100 per gram.
            ShopField(rate10.value, { rate10.value = it }, t("Rate per 10 g", "भाव प्रति 10 ग्राम", "Bhav per 10 gram"), numeric = true, prefix = "₹ ")
            // Gap before the value row.
            Spacer(Modifier.height(10.dp))
            // Shows the value of the line being built.
            OldGoldValueRow(line)
            // Gap before the add button.
            Spacer(Modifier.height(14.dp))
            // canSave is passed to PrimaryButton along with the label and icon.
            PrimaryButton(t("Add to bill", "बिल में जोड़ें", "Bill mein jodein"), Icons.Default.Check, canSave) {
                // Hands back the built line; the caller appends it to the draft's old gold list.
                onSave(line)
            }
        }
    }
}
