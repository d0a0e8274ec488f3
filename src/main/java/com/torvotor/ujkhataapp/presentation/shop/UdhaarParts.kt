/*
 * Supplies the building blocks of the udhaar list: shared button contents, click-handler
 * factories, a per-customer row, a totals card, the search header and the empty state.
 * CustomerDueRow reuses UdhaarItemContent by handing it CallbackState objects in place of real
 * state. Any write UdhaarItemContent makes to its expanded or receiving state becomes a call to
 * the row's onToggle or onReceive, so the real state stays with the caller. Ages are measured
 * against a now value the caller passes in, so the summary and every row share one instant.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.theme.Warning
import com.torvotor.ujkhataapp.core.utils.CustomerDue
import com.torvotor.ujkhataapp.core.utils.DueBill
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.EmptyState
import com.torvotor.ujkhataapp.presentation.common.SoftCard
import com.torvotor.ujkhataapp.presentation.customers.SearchBar
import java.util.concurrent.TimeUnit

/**
 * Kept as a value so that receiveButtonText and any other caller render the identical 18dp icon,
 * 6dp gap and bold label inside a button's RowScope.
 */
val receiveButtonContent: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Payments,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(t("Receive", "जमा करें", "Jama karein"), fontWeight = FontWeight.Bold)
}

/**
 * Uses the same layout as the receive content, but the icon gets a fixed colour instead of the
 * theme tint; CustomerDueRow uses it for the reminder button.
 */
val remindButtonContent: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Chat,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color(0xFF25D366)
    )
    Spacer(Modifier.width(6.dp))
    Text(t("Remind", "याद दिलाएँ", "Yaad dilayein"), fontWeight = FontWeight.Bold)
}

/** Button content of the receive action: the receive icon and label. */
@Composable
fun RowScope.receiveButtonText() = receiveButtonContent()

/** Button content of the call action, sized like the receive content. */
@Composable
fun RowScope.callButtonText() {
    // Repeats the 18dp icon and 6dp gap of receiveButtonContent by hand, so a size change there
    // must be copied here.
    Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(t("Call", "कॉल करें", "Call karein"), fontWeight = FontWeight.Bold)
}

/** Opens one of the customer's bills. */
internal fun billClick(navController: NavController, bill: DueBill): () -> Unit =
    OpenInvoiceAction(navController, bill)

/** Opens the receive sheet for this customer. */
internal fun receivePaymentClick(due: CustomerDue, receiving: MutableState<CustomerDue?>): () -> Unit =
    ReceiveDueAction(due, receiving)

/** Opens the phone dialer with the customer's number filled in; nothing happens if none can. */
internal fun callCustomerClick(context: Context, due: CustomerDue): () -> Unit = {
    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(due.phone)))) }
}

/** A state whose value is given by the caller and whose writes go to [onSet]. */
private class CallbackState<T>(private val current: T, private val onSet: (T) -> Unit) : MutableState<T> {
    /**
     * Reads always return the constructor's value, even right after a set. A write only reaches
     * onSet, so what is shown changes only when the owner recomposes and builds a new
     * CallbackState.
     */
    override var value: T
        get() = current
        set(v) = onSet(v)
    /**
     * Destructuring yields that same fixed value and onSet, so val (v, set) = state behaves like
     * the usual value and setter pair.
     */
    override operator fun component1(): T = current
    override operator fun component2(): (T) -> Unit = onSet
}

/**
 * One customer's dues: the card of [UdhaarItemContent], whose toggle and receive writes go to
 * [onToggle] and [onReceive], plus the reminder and the customer's oldest bill when expanded.
 */
@Composable
fun LazyItemScope.CustomerDueRow(
    due: CustomerDue,
    now: Long,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onReceive: () -> Unit,
    onWhatsApp: () -> Unit,
    navController: NavController,
) {
    // A one-item list with index 0 makes the shared item content draw just this customer. expanded
    // reads due.key when open and null when closed, and any write, whatever its value, calls
    // onToggle, so the caller keeps the real expanded key. receiving always reads null; writing a
    // customer calls onReceive, and writing null is ignored.
    UdhaarItemContent(
        items = listOf(due),
        now = now,
        expanded = CallbackState(if (expanded) due.key else null) { onToggle() },
        navController = navController,
        context = LocalContext.current,
        receiving = CallbackState<CustomerDue?>(null) { if (it != null) onReceive() },
        index = 0,
    ) {
        // The trailing lambda adds the reminder and oldest-bill buttons only for the expanded row.
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Equal weights split the row's width evenly between the two buttons, with 10dp
                // between them.
                OutlinedButton(onWhatsApp, Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                    remindButtonContent()
                }
                // onOpen comes from the caller; UdhaarScreen points it at the first bill in
                // due.bills.
                OutlinedButton(onOpen, Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                    Icon(Icons.Default.ReceiptLong, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(t("Oldest bill", "सबसे पुराना बिल", "Sabse purana bill"), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Total udhaar, how many customers and bills carry it, and how much is older than 30 days. */
@Composable
fun DuesSummaryItem(dues: List<CustomerDue>, now: Long) {
    // total adds up each customer's total, and bills counts every bill across all customers; an
    // empty list gives zero for both.
    val total = dues.sumOf { it.total }
    val bills = dues.sumOf { it.bills.size }
    // old sums the due of each bill whose invoice is more than 30 whole days before now. toDays
    // truncates, so 30 days 23 hours counts as 30 and is left out, while 31 days is counted. An
    // invoice time after now gives a negative span and is also left out.
    val old = dues.flatMap { it.bills }
        .filter { TimeUnit.MILLISECONDS.toDays(now - it.invoice.time) > 30 }
        .sumOf { it.due }
    SoftCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            t("Total udhaar", "कुल उधार", "Kul udhaar"),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        Text(rs(total), color = UnpaidRed, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
        Text(
            t("${dues.size} customers · $bills bills", "${dues.size} ग्राहक · $bills बिल", "${dues.size} grahak · $bills bill"),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        // The warning line appears only when old is above zero, so a list with no aged bills shows
        // just the total and the counts.
        if (old > 0) Text(
            t("Older than 30 days: ", "30 दिन से पुराना: ", "30 din se purana: ") + rs(old),
            color = Warning, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The search field, on the page colour so rows scroll under it. */
@Composable
fun SearchHeader(query: String, onQuery: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        SearchBar(
            query = query,
            onQueryChange = onQuery,
            placeholder = t("Search name or phone", "नाम या फ़ोन खोजें", "Naam ya phone khojein"),
        )
    }
}

/** No dues at all, or none matching the search. */
@Composable
fun EmptyDues(dues: List<CustomerDue>) {
    // Choosing the message relies on dues being the full unfiltered list; given the filtered list,
    // it would always say nothing is owed instead of no match.
    if (dues.isEmpty()) EmptyState(
        icon = Icons.Default.CheckCircle,
        title = t("No udhaar", "कोई उधार नहीं", "Koi udhaar nahi"),
        subtitle = t("Every sale bill is fully paid.", "हर बिक्री बिल पूरा चुकता है।", "Har bikri bill poora chukta hai."),
    ) else EmptyState(
        icon = Icons.Default.SearchOff,
        title = t("No match", "कोई नहीं मिला", "Koi nahi mila"),
        subtitle = t("No customer matches the search.", "खोज से कोई ग्राहक नहीं मिला।", "Khoj se koi grahak nahi mila."),
    )
}
