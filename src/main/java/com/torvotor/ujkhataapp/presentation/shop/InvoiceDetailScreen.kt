/*
 * Shows one invoice, looked up by id in the view model's state, with totals from ShopCalculator,
 * and gives the shopkeeper tools to preview, share, take payment, remind, convert, edit or delete
 * it. A set of remembered flags decides which overlay (share sheet, preview, payment sheet, delete
 * or remove-payment dialog) is composed on top of the scaffold. Buttons only flip these flags, and
 * each overlay's close or save lambda flips its flag back. The sharing, previewing, paying and
 * delete flags are kept as MutableState holders so InvoiceTopBarActions and InvoiceActionButtons
 * can be handed the same holders and set the flags the screen reads. Writes such as adding or
 * removing a payment and deleting go through ShopViewModel, and the screen re-reads the invoice
 * from state on each recomposition.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand800
import com.torvotor.ujkhataapp.core.theme.Gold300
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.ShopDetails
import com.torvotor.ujkhataapp.core.utils.ShopInvoicePdf
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar
import com.torvotor.ujkhataapp.presentation.common.SoftCard
import com.torvotor.ujkhataapp.presentation.common.StatusPill
import com.torvotor.ujkhataapp.presentation.navigation.Screen

/** The full bill — totals, payments, and shopkeeper tools (pay / remind / delete). */
@Composable
fun InvoiceDetailScreen(
    viewModel: ShopViewModel,
    navController: NavController,
    invoiceId: String,
) {
    // Each new state value recomposes the screen, and the invoice is looked up again by id, so
    // everything below uses whatever copy is currently in the list.
    val state by viewModel.state.collectAsState()
    // find gives null when no invoice carries this id, which covers both "not loaded yet" and
    // "deleted", and the branch below tells them apart.
    val invoice = state.invoices.find { it.id == invoiceId }
    val context = LocalContext.current

    // The holder is kept separately from the delegated var because the holder object itself is
    // passed to the helper action classes, so their writes and this screen's reads hit the same
    // state.
    val sharingState = remember { mutableStateOf(false) }
    var sharing by sharingState
    val previewingState = remember { mutableStateOf(false) }
    var previewing by previewingState
    val payingState = remember { mutableStateOf(false) }
    var paying by payingState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // Holds the payment awaiting confirmation, and null means no remove dialog is shown.
    var removingPayment by remember { mutableStateOf<InvoicePayment?>(null) }

    // All remember calls sit above this early return, so the flags keep their slots whether or not
    // the invoice is present yet.
    if (invoice == null) {
        // A spinner while still loading, otherwise the bill is gone.
        Column(Modifier.fillMaxSize()) {
            KhataTopBar(t("Bill", "बिल", "Bill"), onBack = { navController.popBackStack() })
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // isLoading decides the case: while loading a spinner shows, and once loading has
                // finished a missing id means the bill no longer exists.
                if (state.isLoading) CircularProgressIndicator(color = Brand500)
                else Text(
                    t("This bill was deleted.", "यह बिल हट चुका है।", "Yeh bill hat chuka hai."),
                )
            }
        }
        // Nothing below may run without an invoice, since every later step dereferences it.
        return
    }

    // Totals are computed once per composition and shared by the hero card, the payment sheet's
    // due, the action row, the summary and the payments card, so they always agree.
    val totals = ShopCalculator.totals(invoice)

    // The sheet exists in composition only while the flag is true, and its dismiss lambda clears
    // the flag, which removes it.
    if (sharing) ShareBillSheet(invoice) { sharing = false }
    // onShare clears previewing before setting sharing, so the preview and the share sheet are
    // never both shown.
    if (previewing) BillPreviewDialog(
        invoice = invoice,
        onClose = { previewing = false },
        onShare = { previewing = false; sharing = true },
    )

    // The current due is handed in as the sheet's starting amount, and the sheet is closed only
    // after the payment has been handed to the view model.
    if (paying) PaymentSheet(
        due = totals.due,
        onDismiss = { paying = false },
        onSave = { amount, mode, note ->
            viewModel.addPayment(invoice, amount, mode, note)
            paying = false
        },
    )

    // On confirm, the flag is cleared first, then the invoice is deleted, then the screen pops
    // back, so the user is not left on the "deleted" message this screen would otherwise show.
    if (confirmDelete) ConfirmDialog(
        title = t(
            "Delete ${invoice.displayNumber}?",
            "${invoice.displayNumber} हटाएँ?",
            "${invoice.displayNumber} hatayein?",
        ),
        message = if (invoice.isEstimate) t(
            "The estimate will be removed.",
            "अनुमान हट जाएगा।",
            "Estimate hat jayega.",
        ) else t(
            "Its tagged items go back into stock. This can't be undone.",
            "इसके टैग वाले गहने वापस स्टॉक में आ जाएँगे। यह वापस नहीं होगा।",
            "Iske tag wale item wapas stock mein aa jayenge. Yeh wapas nahi hoga.",
        ),
        confirmLabel = t("Delete", "हटाएँ", "Hatayein"),
        destructive = true,
        onConfirm = {
            confirmDelete = false
            viewModel.deleteInvoice(invoice)
            navController.popBackStack()
        },
        onDismiss = { confirmDelete = false },
    )

    // Set by the payments card's callback, and the message pairs amount and date so the shopkeeper
    // can tell which payment is meant.
    removingPayment?.let { p ->
        ConfirmDialog(
            title = t("Remove this payment?", "यह पेमेंट हटाएँ?", "Yeh payment hatayein?"),
            message = "${rs(p.amount)} · ${DateFormatter.dateOnly(p.time)}",
            confirmLabel = t("Remove", "हटाएँ", "Hatayein"),
            destructive = true,
            onConfirm = {
                viewModel.deletePayment(invoice, p.id)
                removingPayment = null
            },
            onDismiss = { removingPayment = null },
        )
    }

    // For a bill, the top-bar actions come from InvoiceTopBarActions, which receives the delete
    // flag holder and can open the confirm dialog above.
    Scaffold(
        topBar = {
            KhataTopBar(
                title = invoice.displayNumber,
                subtitle = DateFormatter.full(invoice.time),
                onBack = { navController.popBackStack() },
                actions = {
                    // An estimate can be turned into a bill; a bill can be edited or deleted.
                    if (invoice.isEstimate) AssistChip(
                        onClick = {
                            navController.navigate(
                                Screen.BillEditor.fromEstimate(invoice.id),
                            )
                        },
                        label = { Text(t("Make bill", "बिल बनाएँ", "Bill banayein")) },
                        leadingIcon = { Icon(Icons.Default.ReceiptLong, null) },
                    ) else with(InvoiceTopBarActions(navController, invoice, confirmDeleteState)) { Actions() }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Hero card with the customer and the total.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Brush.linearGradient(listOf(Brand800, Brand500)))
                    .padding(20.dp),
            ) {
                // The hero column stacks customer, optional phone, grand total and one status
                // pill.
                Column {
                    // A blank customer name falls back to the walk-in label rather than showing an
                    // empty title.
                    Text(
                        invoice.customerName.ifBlank {
                            t("Walk-in customer", "बिना नाम ग्राहक", "Bina naam grahak")
                        },
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // The phone line is skipped for blank numbers, so the spacing below stays the
                    // same either way.
                    if (invoice.customerPhone.isNotBlank()) {
                        Text(invoice.customerPhone, color = Color.White.copy(0.85f))
                    }
                    Spacer(Modifier.height(12.dp))
                    // This shows the grand total, not the due; the amount still owed appears only
                    // in the pill.
                    Text(
                        rs(totals.grandTotal),
                        color = Color.White,
                        style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.Black,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The branches are checked in order, so an estimate always gets the Estimate
                    // pill whatever its totals say, and only a non-estimate reaches the paid or
                    // due check, e.g. due 1500 gives "Due " plus rs(1500).
                    when {
                        invoice.isEstimate -> StatusPill(
                            t("Estimate", "अनुमान", "Estimate"),
                            Gold300,
                        )
                        totals.isPaid -> StatusPill(
                            t("Paid in full", "पूरा चुकता", "Poora paid"),
                            Color(0xFF9BE7A0),
                        )
                        else -> StatusPill(
                            t("Due ", "बाकी ", "Baaki ") + rs(totals.due),
                            Color(0xFFFFB4B4),
                        )
                    }
                }
            }

            // FlowRow wraps the buttons onto further lines on narrow screens, with 10 dp gaps both
            // ways.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // An estimate gets the row that offers making it a sale bill.
                if (invoice.isEstimate) with(
                    InvoiceActionButtons(invoice, totals, context, navController, previewingState, sharingState, payingState),
                ) { Actions() } else {
                // For a bill, Preview and Share are always offered; each only sets its flag so the
                // overlay above appears.
                ActionButton(t("Preview", "देखें", "Dekhein"), Icons.Default.Visibility, Brand500) {
                    previewing = true
                }
                ActionButton(t("Share", "भेजें", "Bhejein"), Icons.Default.Share, Brand500) {
                    sharing = true
                }
                // Take payment and Remind appear only while something is still owed on a bill, so
                // a fully paid bill shows just Preview and Share.
                if (!invoice.isEstimate && !totals.isPaid) {
                    // Opens PaymentSheet through the paying flag, and the sheet is prefilled with
                    // totals.due.
                    ActionButton(t("Take payment", "पेमेंट लें", "Payment lein"), Icons.Default.Check, UnpaidRed) {
                        paying = true
                    }
                    // A reminder needs a number to address, so it is hidden when the customer
                    // phone is blank.
                    if (invoice.customerPhone.isNotBlank()) {
                        ActionButton(t("Remind", "याद दिलाएँ", "Yaad dilayein"), Icons.Default.Phone, Brand800) {
                            // Passes the current due, so the reminder text always quotes the
                            // amount shown in the pill.
                            remindOnWhatsApp(context, invoice, totals.due)
                        }
                    }
                }
                }
            }

            SoftCard(Modifier.fillMaxWidth()) {
                // The summary card receives the same totals object as the hero card, so both show
                // matching figures.
                InvoiceSummaryCard(invoice, totals)
            }

            // Estimates take no payments, so only bills list them.
            if (!invoice.isEstimate) {
                // The card's callback only stores the tapped payment, and the actual delete waits
                // for the confirm dialog above.
                SoftCard(Modifier.fillMaxWidth()) {
                    InvoicePaymentsCard(invoice, totals) { removingPayment = it }
                }
            }

            // Extra space at the end so the last card is not flush with the bottom edge when
            // scrolled fully.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * One colour argument drives both parts: the container uses it at 13% alpha, and the icon and
 * label use it at full strength, e.g. UnpaidRed yields a pale red button with red text.
 */
@Composable
internal fun ActionButton(
    label: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
) {
    // A tonal button tinted with the action's own colour.
    FilledTonalButton(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = color.copy(alpha = 0.13f),
            contentColor = color,
        ),
    ) {
        // The icon's content description is null, so only the label text describes the button.
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, fontWeight = FontWeight.Bold)
    }
}

/** Pops a WhatsApp chat with the customer and the dues pre-filled — they tap send. */
internal fun remindOnWhatsApp(context: Context, inv: Invoice, due: Double) {
    // The shop name comes from saved ShopDetails, and a blank name falls back to a generic phrase
    // so the message never reads "from ." with a gap.
    val shop = ShopDetails.load(context).name.ifBlank { t("our shop", "हमारी दुकान", "hamari dukaan") }
    // t picks the message in the user's language, and each version carries the customer name, due
    // amount, bill number and shop name.
    val text = t(
        "Namaste ${inv.customerName}, a balance of ${rs(due)} is pending on bill " +
            "${inv.displayNumber} from $shop. Kindly pay at your convenience. Thank you!",
        "नमस्ते ${inv.customerName}, $shop के बिल ${inv.displayNumber} पर ${rs(due)} बाकी है। " +
            "कृपया सुविधा से जमा करें। धन्यवाद!",
        "Namaste ${inv.customerName}, $shop ke bill ${inv.displayNumber} par ${rs(due)} baaki hai. " +
            "Kripya suvidha se jama karein. Dhanyavaad!",
    )
    // Everything but digits is dropped, e.g. "+91 98765-43210" becomes "919876543210" and "98765
    // 43210" becomes "9876543210".
    val digits = inv.customerPhone.filter { it.isDigit() }
    // Only an exactly 10-digit result is treated as a local number and given the 91 prefix, so
    // "9876543210" becomes "919876543210", while a number already carrying 91 (12 digits) is left
    // as it is.
    val number = if (digits.length == 10) "91$digits" else digits
    // Uri.encode escapes spaces, the rupee sign and Devanagari text, so the whole message survives
    // as the text query parameter.
    val uri = Uri.parse("https://wa.me/$number?text=${Uri.encode(text)}")
    // Any failure to start the activity, such as no app handling the link, is swallowed, so the
    // tap then simply does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

/**
 * Collects amount, mode and note for one payment, and returns them through onSave without closing
 * itself; the caller hides it.
 */
@Composable
private fun PaymentSheet(due: Double, onDismiss: () -> Unit, onSave: (Double, String, String) -> Unit) {
    // The amount starts at the due floored at zero, so an overpaid bill with a due of -200 opens
    // with 0 and the Save button disabled.
    var amount by remember { mutableStateOf(field(due.coerceAtLeast(0.0))) }
    // "Cash" is the starting mode until a chip in PaymentModeChips picks another.
    var mode by remember { mutableStateOf("Cash") }
    var note by remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            Text(
                t("Take payment", "पेमेंट लें", "Payment lein"),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                t("Due: ", "बाकी: ", "Baaki: ") + rs(due),
                color = UnpaidRed,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            ShopField(
                value = amount,
                onValueChange = { amount = it },
                label = t("Amount received", "मिली रकम", "Mili rakam"),
                prefix = "₹ ",
                autoFocus = true,
            )
            FieldLabel(t("How was it paid?", "कैसे मिला?", "Kaise mila?"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PaymentModeChips(mode) { mode = it }
            }
            Spacer(Modifier.height(10.dp))
            ShopField(
                value = note,
                onValueChange = { note = it },
                label = t("Note (optional)", "नोट (ज़रूरी नहीं)", "Note (zaroori nahi)"),
            )
            Spacer(Modifier.height(18.dp))
            // Only a positive number can be saved.
            val amtOk = num(amount) > 0 && isNumOrBlank(amount)
            // The third argument is the enabled flag, so for example "0", "abc" or an empty field
            // keeps Save disabled.
            PrimaryButton(
                t("Save payment", "पेमेंट सेव करें", "Payment save karein"),
                Icons.Default.Check,
                amtOk,
            ) {
                // The amount is parsed again from the text at tap time, and the note is trimmed,
                // so whitespace alone is saved as an empty note.
                onSave(num(amount), mode, note.trim())
            }
        }
    }
}

/** Collects the shop details that print on the bill, pre-filled and saved for next time. */
@Composable
private fun ShareBillSheet(invoice: Invoice, onDismiss: () -> Unit) {
    // ShopDetails is loaded once per showing of the sheet; remember keeps typing from being reset
    // by a reload on each recomposition.
    val context = LocalContext.current
    val existing = remember { ShopDetails.load(context) }

    // Each field starts from the saved details, so a returning shopkeeper only needs to press
    // Share.
    var name by remember { mutableStateOf(existing.name) }
    var phone by remember { mutableStateOf(existing.phone) }
    var address by remember { mutableStateOf(existing.address) }
    var gstin by remember { mutableStateOf(existing.gstin) }
    var bisReg by remember { mutableStateOf(existing.bisReg) }
    // Null hides the error line; it is set only when building or sharing the PDF throws.
    var failure by remember { mutableStateOf<String?>(null) }

    // Open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The column scrolls because five fields plus the header and error may not fit once the
        // keyboard is open.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            Text(
                t("Share bill", "बिल भेजें", "Bill bhejein"),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                t(
                    "Your shop details print at the top and are saved for next time.",
                    "आपकी दुकान की जानकारी ऊपर छपेगी और सेव रहेगी।",
                    "Aapki dukaan ki jaankari upar chhapegi aur save rahegi.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            ShopField(
                value = name,
                onValueChange = { name = it },
                label = t("Shop name *", "दुकान का नाम *", "Dukaan ka naam *"),
                leadingIcon = Icons.Default.Storefront,
            )
            Spacer(Modifier.height(10.dp))
            ShopField(
                value = phone,
                onValueChange = { phone = it },
                label = t("Shop phone", "दुकान का फ़ोन", "Dukaan ka phone"),
                leadingIcon = Icons.Default.Phone,
                keyboardType = KeyboardType.Phone,
            )
            Spacer(Modifier.height(10.dp))
            ShopField(
                value = address,
                onValueChange = { address = it },
                label = t("Shop address", "दुकान का पता", "Dukaan ka pata"),
                leadingIcon = Icons.Default.LocationOn,
            )
            Spacer(Modifier.height(10.dp))
            // Input is uppercased and cut to 15 characters, so a pasted 17-character value keeps
            // only its first 15.
            ShopField(
                value = gstin,
                onValueChange = { gstin = it.uppercase().take(15) },
                label = t("Your GSTIN", "आपका GSTIN", "Aapka GSTIN"),
                leadingIcon = Icons.Default.Business,
            )
            Spacer(Modifier.height(10.dp))
            // The same treatment applies here with a 20-character cap.
            ShopField(
                value = bisReg,
                onValueChange = { bisReg = it.uppercase().take(20) },
                label = t(
                    "BIS registration no. (optional)",
                    "BIS रजिस्ट्रेशन नं. (वैकल्पिक)",
                    "BIS registration no. (optional)",
                ),
                leadingIcon = Icons.Default.Verified,
            )
            failure?.let {
                Text(
                    it,
                    color = UnpaidRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(18.dp))
            // The button stays disabled until the shop name has non-blank text, matching the
            // asterisk on that field.
            PrimaryButton(
                t("Share PDF", "PDF भेजें", "PDF bhejein"),
                Icons.Default.Share,
                name.isNotBlank(),
            ) {
                // The values are trimmed and passed in the order name, phone, address, GSTIN, BIS
                // number; swapping arguments here would print fields in the wrong place.
                val updated = ShopDetails(
                    name.trim(), phone.trim(), address.trim(), gstin.trim(), bisReg.trim(),
                )
                // The details are saved before the PDF is attempted, so they persist for next time
                // even when sharing fails.
                updated.save(context)
                // On success the sheet closes, and on any exception it stays open with the
                // message, so the user can edit and retry.
                runCatching { ShopInvoicePdf.share(context, updated, invoice) }
                    .onSuccess { onDismiss() }
                    .onFailure {
                        failure = t(
                            "Couldn't make the PDF: ${it.message}",
                            "PDF नहीं बना: ${it.message}",
                            "PDF nahi bana: ${it.message}",
                        )
                    }
            }
        }
    }
}
