/*
 * Builds the udhaar screen from the view model's invoices. ShopBooksCalculator.customerDues rolls
 * them into one CustomerDue per customer, a search query narrows that list, and a LazyColumn shows
 * a summary, a sticky search field and one expandable row per match. Three pieces of screen state
 * drive it: the query, the single expanded customer key, and the customer being paid, whose
 * non-null value opens ReceiveSheet. ReceiveSheet previews ShopBooksCalculator.allocate as the
 * amount is typed and passes amount, mode and note to viewModel.receiveUdhaar.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.CustomerDue
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.ShopBooksCalculator
import com.torvotor.ujkhataapp.core.utils.ShopDetails
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar
import com.torvotor.ujkhataapp.presentation.navigation.Screen

/**
 * Udhaar — every credit sale's pending amount, rolled up per customer. A payment is
 * received through a sheet that spreads the amount across the customer's bills
 * oldest-first, and a WhatsApp reminder lists the bills still outstanding.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun UdhaarScreen(
    viewModel: ShopViewModel,
    navController: NavController
) {
    // collectAsState recomposes the screen on each new state, which reruns the dues derivation
    // below when the invoices change.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    // query and expanded use rememberSaveable, so they survive rotation; expanded holds at most
    // one key, so opening a row collapses the one that was open.
    var query by rememberSaveable { mutableStateOf("") }
    var expanded by rememberSaveable { mutableStateOf<String?>(null) }
    // receiving uses plain remember, so an open sheet is dropped on a configuration change and
    // must be reopened.
    var receiving by remember { mutableStateOf<CustomerDue?>(null) }

    // Keyed on the invoices list, so typing or toggling a row reuses the cached dues instead of
    // recomputing them.
    val dues = remember(state.invoices) { ShopBooksCalculator.customerDues(state.invoices) }
    // Filtering runs on each recomposition. A blank query keeps everyone; otherwise the name
    // matches ignoring case and the phone as a plain substring, e.g. query "98" keeps any phone
    // containing 98.
    val shown = dues.filter {
        query.isBlank() || it.name.contains(query, true) || it.phone.contains(query)
    }
    // Read once per composition and shared by the summary and every row, so all ages use the same
    // instant; it only moves forward when the screen recomposes.
    val now = System.currentTimeMillis()

    // due is the value captured when the sheet opened, so saving pays exactly that customer's
    // bills. Both dismiss and save set receiving back to null, which removes the sheet.
    receiving?.let { due ->
        ReceiveSheet(
            customer = due,
            onDismiss = { receiving = null },
            onSave = { amount, mode, note ->
                viewModel.receiveUdhaar(due.bills, amount, mode, note)
                receiving = null
            }
        )
    }

    Scaffold(
        topBar = {
            KhataTopBar(
                title = t("Udhaar (Credit)", "उधार", "Udhaar"),
                subtitle = t("Pending on sale bills", "बिक्री बिलों पर बाकी", "Bikri bills par baaki"),
                showBack = true,
                onBack = { navController.popBackStack() }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 40.dp)
        ) {
            // The summary takes the full dues, so its totals do not change while searching.
            item { DuesSummaryItem(dues, now) }
            // stickyHeader needs the ExperimentalFoundationApi opt-in on UdhaarScreen and keeps
            // the search field pinned at the top while rows scroll.
            stickyHeader { SearchHeader(query) { query = it } }
            if (shown.isEmpty()) item { EmptyDues(dues) }
            // Keying rows by due.key keeps each row's identity across filtering and matches the
            // key held in expanded.
            items(shown, key = { it.key }) { due ->
                CustomerDueRow(
                    due = due,
                    now = now,
                    expanded = expanded == due.key,
                    onToggle = { expanded = if (expanded == due.key) null else due.key },
                    onOpen = { navController.navigate(Screen.InvoiceDetail.route(due.bills.first().invoice.id)) },
                    onReceive = { receiving = due },
                    onWhatsApp = RemindAction(context, due),
                    navController = navController
                )
            }
        }
    }
}

// ── Receiving payment ────────────────────────────────────────────────────────────────

/**
 * One amount, spread across the customer's bills oldest-first. Shows exactly where the
 * money lands before it's saved.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ReceiveSheet(
    customer: CustomerDue,
    onDismiss: () -> Unit,
    onSave: (amount: Double, mode: String, note: String) -> Unit
) {
    // Starts at the full outstanding total formatted by field; remember keeps the typed text while
    // the sheet stays composed.
    var amountText by remember { mutableStateOf(field(customer.total)) }
    var mode by remember { mutableStateOf("Cash") }
    var note by remember { mutableStateOf("") }

    // amount and split are recomputed on every keystroke, so the allocation preview follows the
    // text as it is typed.
    val amount = num(amountText)
    val split = ShopBooksCalculator.allocate(amount, customer.bills)
    // Flags an amount more than 0.5 above the total: with a total of 1000, 1000.4 passes and
    // 1000.6 is flagged, which shows the error and disables saving.
    val covers = amount > customer.total + 0.5

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            SheetHeader(
                title = t("Receive from ", "जमा: ", "Jama: ") + customer.name,
                onClose = onDismiss
            )
            Text(
                t("Total due: ", "कुल बाकी: ", "Kul baaki: ") + rs(customer.total),
                color = UnpaidRed, fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(12.dp))
            ShopField(
                value = amountText, onValueChange = { amountText = it },
                label = t("Amount received", "मिली रकम", "Mili rakam"),
                prefix = "₹ ", blockNegative = true,
                isError = covers,
                errorText = if (covers) t("More than the total due", "कुल बाकी से ज़्यादा", "Kul baaki se zyada") else null
            )
            FieldLabel(t("How was it paid?", "कैसे मिला?", "Kaise mila?"))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) { PaymentModeChips(mode = mode, onChange = { mode = it }) }
            Spacer(Modifier.height(10.dp))
            ShopField(value = note, onValueChange = { note = it },
                label = t("Note (optional)", "नोट (ज़रूरी नहीं)", "Note (zaroori nahi)"))

            if (split.isNotEmpty()) {
                FieldLabel(t("Goes to (oldest bill first)", "किस बिल में (पुराना पहले)", "Kis bill mein (purana pehle)"))
                // Each entry destructures into the bill and the part of the amount assigned to it.
                split.forEach { (bill, paid) ->
                    MoneyRow(label = bill.displayNumber, value = rs(paid), color = PaidGreen)
                }
            }

            Spacer(Modifier.height(18.dp))
            // Saving needs a positive amount, text that passes isNumOrBlank, and no excess over
            // the total; the note is trimmed before it reaches onSave.
            PrimaryButton(
                text = t("Save payment", "पेमेंट सेव करें", "Payment save karein"),
                icon = Icons.Default.Check,
                enabled = amount > 0 && amountText.isNumOrBlank() && !covers,
                onClick = { onSave(amount, mode, note.trim()) }
            )
        }
    }
}

// ── Reminder ─────────────────────────────────────────────────────────────────────────

/**
 * Opens WhatsApp with a message listing each outstanding bill by number, date and
 * amount.
 */
internal fun remind(context: Context, due: CustomerDue) {
    // Falls back to a generic phrase when the saved shop name is blank.
    val shop = ShopDetails.load(context).name.ifBlank { t("our shop", "हमारी दुकान", "hamari dukaan") }
    // Builds one bullet per bill in due.bills order, each with the invoice number, the date and
    // that bill's own due, joined by newlines.
    val lines = due.bills.joinToString("\n") { bill ->
        "• ${bill.invoice.displayNumber} (${DateFormatter.dateOnly(bill.invoice.time)}): ${rs(bill.due)}"
    }
    // Each variant places the customer name, the total, the shop name and the bill lines in the
    // same order.
    val body = t(
        "Namaste ${due.name}, a total of ${rs(due.total)} is pending at $shop:\n$lines\nKindly pay at your convenience. Thank you!",
        "नमस्ते ${due.name}, $shop पर कुल ${rs(due.total)} बाकी है:\n$lines\nकृपया सुविधा से जमा करें। धन्यवाद!",
        "Namaste ${due.name}, $shop par kul ${rs(due.total)} baaki hai:\n$lines\nKripya suvidha se jama karein. Dhanyavaad!"
    )
    openWhatsApp(context, due.phone, body)
}
