/*
 * Renders the karigar list and per-karigar ledger screens from ShopViewModel state, plus the
 * bottom sheets that add or edit a karigar and a karigar transaction. Both screens filter or group
 * state.karigarTxns by karigarId and pass them to ShopBooksCalculator.balance to get gold, silver
 * and money totals, which are then shown against fixed display thresholds. Sheets open when local
 * Compose state is set (adding, editing, newTxn, editTxn). Their save and delete callbacks write
 * through the view model and then reset that state, so each action both persists the change and
 * closes the sheet. The detail screen can also share a plain-text statement built from the same
 * transactions and balance.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Gold700
import com.torvotor.ujkhataapp.core.theme.Info
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.Silver
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.KarigarBalance
import com.torvotor.ujkhataapp.core.utils.ShopBooksCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.Karigar
import com.torvotor.ujkhataapp.data.model.KarigarTxn
import com.torvotor.ujkhataapp.data.model.KarigarTxnType
import com.torvotor.ujkhataapp.data.model.ShopOrder
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog
import com.torvotor.ujkhataapp.presentation.common.EmptyState
import com.torvotor.ujkhataapp.presentation.common.GradientSummaryCard
import com.torvotor.ujkhataapp.presentation.common.IconBadge
import com.torvotor.ujkhataapp.presentation.common.KhataCard
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar
import com.torvotor.ujkhataapp.presentation.common.SoftCard
import com.torvotor.ujkhataapp.presentation.common.StatusPill
import com.torvotor.ujkhataapp.presentation.navigation.Screen
import kotlin.math.abs

/**
 * Lists every karigar with its net balance under a totals card; tapping a row opens its detail
 * screen through OpenKarigarAction.
 */
@Composable
fun KarigarListScreen(viewModel: ShopViewModel, navController: NavController) {
    // Collected as Compose state, so any change to karigars or karigarTxns recomposes the list and
    // the totals below.
    val state by viewModel.state.collectAsState()
    // The holder itself is kept so it can be passed to KarigarEmptyItem; `adding` below is a
    // delegate over the same state.
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState

    // The add sheet stays up while adding is true. On save the view model returns the stored id,
    // the sheet closes and the app goes straight to that karigar's detail screen.
    if (adding) {
        KarigarFormSheet(existing = null, onDismiss = { adding = false }, onDelete = {}, onSave = { k ->
            val id = viewModel.saveKarigar(k)
            adding = false
            navController.navigate(Screen.ShopKarigar.route(id))
        })
    }

    // One KarigarBalance per karigarId, recomputed only when the karigarTxns list changes. A
    // karigar with no transactions has no entry here, and the row below treats that as settled.
    val balances = remember(state.karigarTxns) {
        state.karigarTxns.groupBy { it.karigarId }.mapValues { ShopBooksCalculator.balance(it.value) }
    }
    // The shop-wide totals add every balance, so signs offset each other: 5 g held by one karigar
    // and -2 g owed to another sum to 3 g.
    val holdingGold = balances.values.sumOf { it.goldWithKarigar }
    val weOweMoney = balances.values.sumOf { it.moneyOwed }

    Scaffold(
        topBar = {
            KhataTopBar(
                t("Karigar Accounts", "कारीगर खाता", "Karigar khata"),
                t("Gold given, pieces back, labour", "सोना दिया, माल आया, मज़दूरी", "Sona diya, maal aaya, mazdoori"),
                true,
                { navController.popBackStack() },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(t("Karigar", "कारीगर", "Karigar")) },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = { adding = true },
                shape = RoundedCornerShape(18.dp),
                containerColor = Brand500,
                contentColor = Color.White,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(bottom = 110.dp),
        ) {
            // The totals card and the empty state exclude each other, and both depend on the
            // karigar list, not on the transactions.
            if (state.karigars.isNotEmpty()) {
                item { KarigarTotalsItem(holdingGold, weOweMoney) }
            }

            if (state.karigars.isEmpty()) {
                item { KarigarEmptyItem(addingState) }
            }

            // Keyed by karigar id so rows keep their identity when the list changes.
            items(state.karigars, key = { it.id }) { k ->
                val b = balances[k.id]
                KhataCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 5.dp),
                    onClick = OpenKarigarAction(navController, k),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(k.name, fontWeight = FontWeight.Bold)
                            Text(
                                k.work.ifBlank { t("Karigar", "कारीगर", "Karigar") },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Null means this karigar has no transactions; otherwise isSettled decides
                        // between the pill and the per-metal lines.
                        if (b == null || b.isSettled) {
                            StatusPill(t("Settled", "सेटल", "Settled"), Gold700)
                        } else {
                            Column(horizontalAlignment = Alignment.End) {
                                // Each line has its own cut-off so tiny residues stay hidden. Gold
                                // needs more than 0.0005 g, silver at least 0.001 g and money at
                                // least 0.5. For example, a moneyOwed of 0.4 shows no money line.
                                if (abs(b.goldWithKarigar) > 0.0005) {
                                    Text(
                                        goldLine(b.goldWithKarigar),
                                        fontWeight = FontWeight.Bold,
                                        color = Gold700,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                if (abs(b.silverWithKarigar) >= 0.001) {
                                    Text(
                                        t("Silver: ", "चाँदी: ", "Chandi: ") + goldLine(b.silverWithKarigar),
                                        fontWeight = FontWeight.SemiBold,
                                        color = Silver,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                if (abs(b.moneyOwed) >= 0.5) {
                                    Text(
                                        moneyLine(b.moneyOwed),
                                        fontWeight = FontWeight.Bold,
                                        color = if (b.moneyOwed >= 0) UnpaidRed else Info,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns a signed metal balance into text. A positive value means the karigar holds metal. A
 * negative value means the shop owes metal and is shown as a positive amount, so -1.25 becomes "We
 * owe " + grams(1.25). It is used for both gold and silver.
 */
private fun goldLine(fine: Double): String {
    return if (fine >= 0) t("Has ", "पास में ", "Paas mein ") + grams(fine)
    else t("We owe ", "हमें देना ", "Humein dena ") + grams(-fine)
}

/**
 * A positive value means the shop still has to pay. A negative value means the karigar was paid
 * ahead and is shown as an advance of the absolute value, so -300.0 becomes "Advance " +
 * rs(300.0). Zero falls into the pay branch.
 */
private fun moneyLine(owed: Double): String {
    return if (owed >= 0) t("Pay ", "देना ", "Dena ") + rs(owed)
    else t("Advance ", "एडवांस ", "Advance ") + rs(-owed)
}

/**
 * Ledger screen for one karigar, made of an account card, the new-line type row and the
 * transaction list, with sheets for editing the karigar and its lines.
 */
@Composable
fun KarigarDetailScreen(viewModel: ShopViewModel, navController: NavController, karigarId: String) {
    // The State object is kept as well as the delegate so it can be handed to KarigarTxnItem.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    val context = androidx.compose.ui.platform.LocalContext.current
    // Looked up on every recomposition, so after deleteKarigar this becomes null and the deleted
    // branch below is shown until the screen is popped.
    val karigar = state.karigars.firstOrNull { it.id == karigarId }
    var editing by remember { mutableStateOf(false) }
    // A non-null transaction type here opens the new-line sheet for that type; the holder is
    // handed to KarigarTxnTypeRow.
    val newTxnState = remember { mutableStateOf<String?>(null) }
    var newTxn by newTxnState
    // A non-null transaction here opens the edit sheet for it; the holder is handed to
    // KarigarTxnItem.
    val editTxnState = remember { mutableStateOf<KarigarTxn?>(null) }
    var editTxn by editTxnState

    // Reached when the id matches no karigar, for example right after this karigar is deleted. The
    // early return skips every sheet and the ledger.
    if (karigar == null) {
        Column(modifier = Modifier.fillMaxSize()) {
            KhataTopBar(t("Karigar", "कारीगर", "Karigar"), null, true, { navController.popBackStack() })
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(t("This karigar was deleted.", "यह कारीगर हट चुका है।", "Yeh karigar hat chuka hai."))
            }
        }
        return
    }

    // Only this karigar's lines, in state order; the shared statement sorts its own copy by time.
    val txns = state.karigarTxns.filter { it.karigarId == karigar.id }
    val balance = ShopBooksCalculator.balance(txns)

    // Deleting closes the sheet and also pops back to the list, since this screen would otherwise
    // only show the deleted message.
    if (editing) {
        KarigarFormSheet(existing = karigar, onDismiss = { editing = false },
            onDelete = { viewModel.deleteKarigar(it); editing = false; navController.popBackStack() },
            onSave = { viewModel.saveKarigar(it); editing = false })
    }
    // Only open orders can be linked from a transaction sheet, and the same list feeds both the
    // new and the edit sheet.
    val openOrders = state.orders.filter { it.isOpen }
    // A fresh KarigarTxn for the chosen type, prefilled with 22K purity and that purity's default
    // touch from ShopBooksCalculator, so the form starts with a usable touch value. isNew = true
    // hides the delete button.
    newTxn?.let { type ->
        KarigarTxnSheet(
            txn = KarigarTxn(
                karigarId = karigar.id,
                type = type,
                purity = "22K",
                touchPercent = ShopBooksCalculator.touchFor("22K"),
            ),
            isNew = true, openOrders = openOrders,
            onDismiss = { newTxn = null }, onDelete = {},
            onSave = { viewModel.saveKarigarTxn(it); newTxn = null },
        )
    }
    // Editing starts the sheet from the stored line. Delete and save both go through the view
    // model and then clear editTxn to close the sheet.
    editTxn?.let { txn ->
        KarigarTxnSheet(
            txn = txn, isNew = false, openOrders = openOrders,
            onDismiss = { editTxn = null },
            onDelete = { viewModel.deleteKarigarTxn(it); editTxn = null },
            onSave = { viewModel.saveKarigarTxn(it); editTxn = null },
        )
    }

    Scaffold(
        topBar = {
            KhataTopBar(
                karigar.name,
                karigar.work.takeIf { it.isNotBlank() },
                true,
                { navController.popBackStack() },
            ) {
                // Shares the plain-text statement through the system chooser as an ACTION_SEND
                // text/plain intent.
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, statement(karigar, txns, balance))
                    }
                    context.startActivity(Intent.createChooser(send, null))
                }) { Icon(Icons.Filled.Share, contentDescription = null) }
                IconButton(onClick = { editing = true }) { Icon(Icons.Filled.Edit, contentDescription = null) }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(bottom = 40.dp),
        ) {
            item {
                // ── Account card ────────────────────────────────────────────
                SoftCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    onClick = null,
                ) {
                    Text(
                        when {
                            // The same 0.0005 g cut-off as the list row decides whether the gold
                            // account counts as clear. Otherwise the sign picks the heading, and
                            // the amount below is shown without its sign.
                            abs(balance.goldWithKarigar) <= 0.0005 -> t("Gold account is clear", "सोने का हिसाब बराबर", "Sone ka hisaab barabar")
                            balance.goldWithKarigar > 0 -> t("Gold he's holding", "पास में सोना है", "Paas mein sona hai")
                            else -> t("He returned more than he took", "उसने लिए से ज़्यादा लौटाया", "Usne liye se zyada lautaya")
                        },
                        fontWeight = FontWeight.Bold,
                    )
                    if (abs(balance.goldWithKarigar) > 0.0005) {
                        Text(
                            grams(abs(balance.goldWithKarigar)),
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.ExtraBold,
                            color = Gold700,
                        )
                    }
                    if (abs(balance.silverWithKarigar) >= 0.001) {
                        Text(
                            t("Silver: ", "चाँदी: ", "Chandi: ") + goldLine(balance.silverWithKarigar),
                            style = MaterialTheme.typography.bodySmall,
                            color = Silver,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The money line is always shown here, unlike the list row, which hides
                    // amounts below 0.5. A balance of zero shows under Pay.
                    Text(
                        if (balance.moneyOwed >= 0) t("Pay ", "देना ", "Dena ") + rs(balance.moneyOwed)
                        else t("Advance ", "एडवांस ", "Advance ") + rs(-balance.moneyOwed),
                        fontWeight = FontWeight.Bold,
                        color = if (balance.moneyOwed >= 0) UnpaidRed else Info,
                    )
                    // Gross gold given and received, shown as a footnote under the net figure
                    // above.
                    Text(
                        t(
                            "gold milled ${grams(balance.goldGiven)}  ·  returned ${grams(balance.goldReceived)}",
                            "सोना दिया ${grams(balance.goldGiven)}  ·  लौटाया ${grams(balance.goldReceived)}",
                            "Sona diya ${grams(balance.goldGiven)}  ·  lautaya ${grams(balance.goldReceived)}",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Receives the newTxn holder, which opens the new-transaction sheet above once it
            // holds a type.
            item { KarigarTxnTypeRow(newTxnState) }

            item {
                Text(
                    t("Transactions", "लेन-देन", "Lein-den"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 6.dp),
                )
            }

            if (txns.isEmpty()) {
                item {
                    EmptyState(
                        icon = Icons.Filled.Construction,
                        title = t("No transactions yet", "अभी कोई लेन-देन नहीं", "Abhi koi lein-den nahi"),
                        subtitle = t(
                            "Tap '+Give gold' when you hand metal to them — issue an order to them and it reminds you there.",
                            "जब इन्हें धातु दें तो '+सोना दें' दबाएँ — किसी ऑर्डर पर 'कारीगर को दें' से सीधे सूचना भी आती है।",
                            "Jab inhe dhatu dein to '+Sona dein' dabayein — kisi order par 'karigar ko dein' se seedha reminder bhi aata hai.",
                        ),
                    )
                }
            }

            // Items are addressed by index into txns and keyed by transaction id. KarigarTxnItem
            // gets the whole list together with the index.
            items(count = txns.size, key = { txns[it].id }) { index ->
                KarigarTxnItem(txns, uiState, editTxnState, index)
            }
        }
    }
}

/**
 * Maps a transaction type to its icon and tint. Only ISSUE, RECEIVE and LABOUR are matched by
 * name; PAYMENT and any other string share the payments icon and UnpaidRed.
 */
internal fun txnStyle(type: String): Pair<ImageVector, Color> =
    when (type) {
        "ISSUE" -> Icons.Filled.Upload to Gold700
        "RECEIVE" -> Icons.Filled.Download to PaidGreen
        "LABOUR" -> Icons.Filled.Construction to Info
        else -> Icons.Filled.Payments to UnpaidRed
    }

/**
 * One ledger row: the type badge, a title, a detail line and, on the right, fine metal and amount.
 */
@Composable
internal fun TxnRow(txn: KarigarTxn, order: ShopOrder?, onClick: () -> Unit) {
    val (icon, color) = txnStyle(txn.type)
    // Fine weight is computed from the stored line on each composition and shown only when the
    // line carries metal.
    val fine = ShopBooksCalculator.fine(txn)
    SoftCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon = icon, color = color, size = 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank description falls back to the type's label.
                Text(
                    txn.description.takeIf { it.isNotBlank() } ?: KarigarTxnType.label(txn.type),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The detail line is built from whichever parts apply and joined with " · ". The
                // date always comes first, then purity, weight and touch for metal lines, then the
                // piece count and the linked order's number. Wastage is appended only when above
                // zero.
                val parts = mutableListOf(DateFormatter.dayMonth(txn.time))
                if (txn.hasMetal) {
                    parts += "${JewelleryOptions.label(txn.purity)} ${grams(txn.weight)} @ ${field(txn.touchPercent)}%" +
                            if (txn.wastagePercent > 0) " + ${field(txn.wastagePercent)}%" else ""
                }
                if (txn.pieces > 0) parts += t("${txn.pieces} pcs", "${txn.pieces} नग", "${txn.pieces} pcs")
                order?.let { parts += it.displayNumber }
                Text(
                    parts.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // ISSUE shows an up arrow for metal going out; every other metal line shows a down
                // arrow.
                if (txn.hasMetal) {
                    Text(
                        if (txn.type == "ISSUE") "↑ ${grams(fine)}" else "↓ ${grams(fine)}",
                        color = color,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Amounts appear only when positive. PAYMENT is tinted UnpaidRed and every other
                // type Info.
                if (txn.amount > 0) {
                    Text(
                        rs(txn.amount),
                        fontWeight = FontWeight.SemiBold,
                        color = if (txn.type == "PAYMENT") UnpaidRed else Info,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Builds the shared text: a header line, then one line per transaction sorted by time ascending,
 * then the summary. The summary always has gold, has silver only at 0.001 g or more, and ends with
 * money. The last line has no trailing newline.
 */
private fun statement(k: Karigar, txns: List<KarigarTxn>, b: KarigarBalance): String = buildString {
    appendLine("${k.name} — ${t("account", "खाता", "khata")}")
    appendLine()
    for (txn in txns.sortedBy { it.time }) {
        append(DateFormatter.dateOnly(txn.time)).append("  ").append(KarigarTxnType.label(txn.type))
        // Metal lines show the purity label and gross weight, then the fine weight
        // ShopBooksCalculator derives from it.
        if (txn.hasMetal) append("  ").append(JewelleryOptions.label(txn.purity)).append(" ")
            .append(grams(txn.weight)).append(" → ").append(t("fine ", "शुद्ध ", "fine ")).append(grams(ShopBooksCalculator.fine(txn)))
        if (txn.amount > 0) append("  ").append(rs(txn.amount))
        if (txn.description.isNotBlank()) append("  (").append(txn.description).append(")")
        appendLine()
    }
    appendLine()
    appendLine(t("Gold: ", "सोना: ", "Sona: ") + goldLine(b.goldWithKarigar))
    if (abs(b.silverWithKarigar) >= 0.001) appendLine(t("Silver: ", "चाँदी: ", "Chandi: ") + goldLine(b.silverWithKarigar))
    append(t("Money: ", "पैसा: ", "Paisa: ") + moneyLine(b.moneyOwed))
}

/**
 * Add/edit sheet for a karigar, where a null existing means add. onDelete is reached only through
 * the confirm dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun KarigarFormSheet(
    existing: Karigar?,
    onDismiss: () -> Unit,
    onDelete: (Karigar) -> Unit,
    onSave: (Karigar) -> Unit,
) {
    // Fields start from the existing karigar or blank. remember has no key, so they are read once
    // when the sheet enters composition.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var phone by remember { mutableStateOf(existing?.phone ?: "") }
    var work by remember { mutableStateOf(existing?.work ?: "") }
    var notes by remember { mutableStateOf(existing?.notes ?: "") }
    // The holder is passed to KarigarDeleteButton in the header. The dialog below needs a non-null
    // existing, so a new karigar can never reach onDelete.
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState

    // Confirming clears the flag before calling onDelete, so the dialog closes whatever the caller
    // then does with the sheet.
    if (confirmDelete && existing != null) {
        ConfirmDialog(
            t("Delete ${existing.name}?", "${existing.name} हटाएँ?", "${existing.name} hatayein?"),
            t(
                "Their whole account will be deleted. This can't be undone.",
                "उनका पूरा खाता हट जाएगा। यह वापस नहीं होगा।",
                "Unka poora khata hat jayega. Yeh wapas nahi hoga.",
            ),
            t("Delete", "हटाएँ", "Hatayein"),
            destructive = true,
            onConfirm = {
                confirmDelete = false
                onDelete(existing)
            },
            onDismiss = { confirmDelete = false },
        )
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            SheetHeader(
                if (existing == null) t("Add Karigar", "कारीगर जोड़ें", "Karigar jodein")
                else t("Edit Karigar", "कारीगर बदलें", "Karigar badlein"),
                onDismiss,
            ) { KarigarDeleteButton(existing, confirmDeleteState) }
            Spacer(Modifier.height(10.dp))
            ShopField(
                name, { name = it }, t("Name *", "नाम *", "Naam *"),
                leadingIcon = Icons.Filled.Person,
            )
            Spacer(Modifier.height(10.dp))
            ShopField(
                phone,
                // Keep only digits and '+', at most 15 characters
                { phone = it.filter { c -> c.isDigit() || c == '+' }.take(15) },
                t("Phone", "फ़ोन", "Phone"),
                leadingIcon = Icons.Filled.Phone,
                keyboardType = KeyboardType.Phone,
            )
            Spacer(Modifier.height(10.dp))
            ShopField(
                work, { work = it },
                t("Work (chains, setting…)", "काम (चेन, सेटिंग…)", "Kaam (chain, setting…)"),
                leadingIcon = Icons.Filled.Construction,
            )
            Spacer(Modifier.height(10.dp))
            ShopField(
                notes, { notes = it }, t("Notes", "नोट", "Note"),
                singleLine = false,
            )
            Spacer(Modifier.height(20.dp))
            // Save is enabled only with a non-blank name. Copying from existing keeps its id and
            // any fields not edited here, while a new karigar starts from the Karigar() defaults.
            // All four text fields are trimmed before saving.
            PrimaryButton(
                t("Save", "सेव करें", "Save karein"),
                Icons.Filled.Check,
                name.isNotBlank(),
                {
                    onSave(
                        (existing ?: Karigar()).copy(
                            name = name.trim(),
                            phone = phone.trim(),
                            work = work.trim(),
                            notes = notes.trim(),
                        )
                    )
                },
            )
        }
    }
}

/**
 * Add/edit sheet for one karigar transaction. The edited values build a draft, validation decides
 * whether Save is enabled, and delete is offered only for stored lines.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun KarigarTxnSheet(
    txn: KarigarTxn,
    isNew: Boolean,
    openOrders: List<ShopOrder>,
    onDismiss: () -> Unit,
    onDelete: (KarigarTxn) -> Unit,
    onSave: (KarigarTxn) -> Unit,
) {
    // Numeric fields are held as text and parsed only when the draft is built. remember has no
    // key, so every value is taken from txn once when the sheet opens.
    var type by remember { mutableStateOf(txn.type) }
    var description by remember { mutableStateOf(txn.description) }
    // A blank purity falls back to 22K.
    var purity by remember { mutableStateOf(txn.purity.ifBlank { "22K" }) }
    var weight by remember { mutableStateOf(field(txn.weight)) }
    var touch by remember { mutableStateOf(field(txn.touchPercent)) }
    var wastage by remember { mutableStateOf(field(txn.wastagePercent)) }
    var pieces by remember { mutableStateOf(if (txn.pieces > 0) txn.pieces.toString() else "") }
    var amount by remember { mutableStateOf(field(txn.amount)) }
    var orderId by remember { mutableStateOf(txn.orderId) }
    // A stored time of zero or less falls back to the current time.
    var date by remember { mutableStateOf(txn.time.takeIf { it > 0 } ?: System.currentTimeMillis()) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Only issued and received lines carry metal
    val hasMetal = type == "ISSUE" || type == "RECEIVE"
    // The draft is rebuilt on every recomposition from the current fields. Values that do not
    // belong to the chosen type are zeroed, so numbers typed before switching type are never
    // saved. Only RECEIVE keeps wastage and pieces, and ISSUE never carries an amount.
    val draft = txn.copy(
        type = type,
        description = description.trim(),
        purity = purity,
        weight = if (hasMetal) num(weight) else 0.0,
        touchPercent = if (hasMetal) num(touch) else 0.0,
        wastagePercent = if (type == "RECEIVE") num(wastage) else 0.0,
        pieces = if (type == "RECEIVE") pieces.toIntOrNull() ?: 0 else 0,
        amount = if (type == "ISSUE") 0.0 else num(amount),
        orderId = orderId,
        time = date,
    )
    // Save needs every numeric text to parse or be blank, including fields hidden for the chosen
    // type. Touch must also be at most 100, and each type has its own minimum. ISSUE with weight
    // 10 and touch 91.6 passes, RECEIVE with no weight but amount 500 passes, and LABOUR or
    // PAYMENT with amount 0 fails.
    val valid = listOf(weight, touch, wastage, amount).all { isNumOrBlank(it) } &&
            draft.touchPercent <= 100.0 &&
            when (type) {
                "ISSUE" -> draft.weight > 0 && draft.touchPercent > 0
                "RECEIVE" -> (draft.weight > 0 && draft.touchPercent > 0) || draft.amount > 0
                else -> draft.amount > 0
            }

    // Confirming deletes the line as it was opened, not the edited draft.
    if (confirmDelete) {
        ConfirmDialog(
            t("Delete this line?", "यह लाइन हटाएँ?", "Yeh line hatayein?"),
            KarigarTxnType.label(txn.type),
            t("Delete", "हटाएँ", "Hatayein"),
            destructive = true,
            onConfirm = {
                confirmDelete = false
                onDelete(txn)
            },
            onDismiss = { confirmDelete = false },
        )
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            // The title follows the selected type, and the delete action appears only when editing
            // a stored line.
            SheetHeader(KarigarTxnType.label(type), onDismiss) {
                if (!isNew) {
                    IconButton(onClick = { confirmDelete = true }) {
                        Icon(Icons.Filled.Delete, contentDescription = null, tint = UnpaidRed)
                    }
                }
            }
            // Picking a chip only changes `type`. The other field texts stay as they are, and the
            // draft zeroes whatever does not apply to the new type.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("ISSUE", "RECEIVE", "LABOUR", "PAYMENT").forEach { option ->
                    FilterChip(
                        selected = type == option,
                        onClick = { type = option },
                        label = { Text(KarigarTxnType.label(option)) },
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            ShopField(
                description, { description = it },
                when (type) {
                    "ISSUE" -> t(
                        "What was given (fine bar, old gold…)",
                        "क्या दिया (पासा, पुराना सोना…)",
                        "Kya diya (paasa, purana sona…)",
                    )
                    "RECEIVE" -> t("What came back (2 chains…)", "क्या आया (2 चेन…)", "Kya aaya (2 chain…)")
                    else -> t("Note", "नोट", "Note")
                },
            )
            if (hasMetal) {
                FieldLabel(t("Purity", "शुद्धता", "Shuddhta"))
                // Picking a purity overwrites touch with that purity's default from
                // ShopBooksCalculator, replacing any touch typed earlier.
                PurityChips(purity, {
                    purity = it
                    touch = field(ShopBooksCalculator.touchFor(it))
                })
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ShopField(
                        weight, { weight = it }, t("Weight", "वज़न", "Wazan"),
                        modifier = Modifier.weight(1f),
                        numeric = true,
                        suffix = "g",
                    )
                    // Marked as an error when the parsed touch exceeds 100, the same bound that
                    // disables Save.
                    ShopField(
                        touch, { touch = it }, t("Touch / tunch", "टंच", "Tunch"),
                        modifier = Modifier.weight(1f),
                        numeric = true,
                        suffix = "%",
                        isError = draft.touchPercent > 100.0,
                    )
                }
                // Wastage and pieces are editable only for RECEIVE, the one type whose draft keeps
                // them.
                if (type == "RECEIVE") {
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        ShopField(
                            wastage, { wastage = it },
                            t("Wastage allowed", "छीजत / वेस्टेज", "Chheejat / wastage"),
                            modifier = Modifier.weight(1f),
                            numeric = true,
                            suffix = "%",
                        )
                        // The pieces field appears only for RECEIVE, and only RECEIVE keeps
                        // pieces in the draft.
                        ShopField(
                            pieces,
                            // Digits only, at most 4
                            { pieces = it.filter { c -> c.isDigit() }.take(4) },
                            t("Pieces", "नग", "Pieces"),
                            modifier = Modifier.weight(1f),
                            numeric = true,
                        )
                    }
                }
                // Live preview of fine weight from the current draft, so it follows each edit to
                // purity, weight, touch or wastage.
                Text(
                    t("Fine weight: ", "शुद्ध वज़न: ", "Fine wazan: ") + grams(ShopBooksCalculator.fine(draft)),
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                    color = Gold700,
                    fontWeight = FontWeight.Bold,
                )
            }
            // ISSUE has no amount field, matching the draft, which stores 0 for it. The label
            // tells what the amount means for RECEIVE, LABOUR and PAYMENT.
            if (type != "ISSUE") {
                Spacer(Modifier.height(10.dp))
                ShopField(
                    amount, { amount = it },
                    when (type) {
                        "PAYMENT" -> t("Amount paid", "दी गई रकम", "Di gayi rakam")
                        "RECEIVE" -> t(
                            "Labour for these pieces (optional)",
                            "इन गहनों की मज़दूरी (वैकल्पिक)",
                            "In gehno ki mazdoori (optional)",
                        )
                        else -> t("Labour amount", "मज़दूरी की रकम", "Mazdoori ki rakam")
                    },
                    numeric = true,
                    prefix = "₹ ",
                )
            }
            // Order chips act as a single optional choice; tapping the selected chip again clears
            // orderId to an empty string.
            if (openOrders.isNotEmpty() && type != "PAYMENT") {
                FieldLabel(t("For order (optional)", "किस ऑर्डर के लिए (वैकल्पिक)", "Kis order ke liye (optional)"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    openOrders.forEach { o ->
                        FilterChip(
                            selected = orderId == o.id,
                            onClick = { orderId = if (orderId == o.id) "" else o.id },
                            label = { Text(o.displayNumber) },
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Only positive dates from the picker are kept; anything else leaves the date
            // unchanged.
            DateField(
                t("Date", "तारीख", "Tareekh"),
                date,
                { if (it > 0) date = it },
            )
            Spacer(Modifier.height(20.dp))
            // Saves the draft as built above. Being a copy of txn, it carries over the id and any
            // fields this sheet does not edit.
            PrimaryButton(
                t("Save", "सेव करें", "Save karein"),
                Icons.Filled.Check,
                valid,
                { onSave(draft) },
            )
        }
    }
}
