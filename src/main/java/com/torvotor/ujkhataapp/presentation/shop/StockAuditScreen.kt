/*
 * Runs a stock count for the shop: the screen reads the view model's state and derives an
 * AuditResult from the open audit and the current stock on every recomposition. Until an audit
 * exists it shows only a start prompt. Once one is open, it shows a progress card, a sticky tab
 * row and the Missing, Found or unscanned-code lists. Each scanned code goes through TagScanner to
 * viewModel.auditScan, and finishing or restarting goes through confirmation dialogs that call
 * finishAudit or startAudit. AuditRow draws one piece, and missingText builds the plain-text
 * summary that the share button sends.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.PaidTint
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.AuditResult
import com.torvotor.ujkhataapp.core.utils.ShopBooksCalculator
import com.torvotor.ujkhataapp.core.utils.TagScanner
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog
import com.torvotor.ujkhataapp.presentation.common.EmptyState
import com.torvotor.ujkhataapp.presentation.common.IconBadge
import com.torvotor.ujkhataapp.presentation.common.SoftCard

/**
 * Stock count: scan the tag on every piece and get the list of pieces that
 * weren't found.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun StockAuditScreen(
    viewModel: ShopViewModel,
    navController: NavController,
) {
    // Every view-model change (a scan, a toggle, a start or finish) arrives here as new state and
    // recomposes the whole screen, which recomputes the result below.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Kept across rotation.
    var tab by rememberSaveable { mutableStateOf(AuditTab.MISSING) }
    // Controls whether the scanner reopens by itself after each tag; it starts on, and the
    // progress card flips it through onToggleMode.
    var keepScanning by rememberSaveable { mutableStateOf(true) }
    // Unlike the tab and scan mode, the dialog flags use plain remember, so a rotation drops any
    // open confirmation instead of restoring it.
    var confirmFinish by remember { mutableStateOf(false) }
    // The flag is kept as a MutableState object rather than only a delegate because the same
    // object is handed to StockAuditTopBar; the delegate below reads and writes that same state,
    // so either bar can open the restart dialog.
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState

    val audit = state.audit
    // Null exactly when no audit is open, so the dialogs, actions and body below can treat a
    // non-null result as meaning a count is running.
    val result = audit?.let { ShopBooksCalculator.auditResult(it, state.stock) }

    // The dialog also needs result for its counts, so it cannot show when no audit is open even if
    // the flag was left set.
    if (confirmFinish && result != null) {
        ConfirmDialog(
            title = t("Finish the count?", "गिनती पूरी करें?", "Ginti poori karein?"),
            message = t(
                "${result.found.size} of ${result.total} found, ${result.missing.size} missing. " +
                    "The count will be cleared — share the missing list first if you need it.",
                "${result.total} में से ${result.found.size} मिले, ${result.missing.size} नहीं मिले। " +
                    "गिनती साफ़ हो जाएगी — ज़रूरत हो तो पहले न मिली सूची भेज दें।",
                "${result.total} mein se ${result.found.size} mile, ${result.missing.size} nahi mile. " +
                    "Ginti saaf ho jayegi — zaroorat ho to pehle missing list bhej dein.",
            ),
            confirmLabel = t("Finish", "पूरा करें", "Poora karein"),
            onConfirm = {
                confirmFinish = false
                viewModel.finishAudit()
            },
            onDismiss = { confirmFinish = false },
        )
    }
    // Confirming does not finish anything: it calls startAudit again, which begins a fresh count
    // in place of the current scans.
    if (confirmClear) {
        ConfirmDialog(
            title = t("Start again?", "फिर से शुरू करें?", "Phir se shuru karein?"),
            message = t(
                "Everything scanned so far will be cleared.",
                "अब तक का स्कैन साफ़ हो जाएगा।",
                "Ab tak ka scan saaf ho jayega.",
            ),
            confirmLabel = t("Start again", "फिर शुरू", "Phir shuru"),
            destructive = true,
            onConfirm = {
                confirmClear = false
                viewModel.startAudit()
            },
            onDismiss = { confirmClear = false },
        )
    }

    // Rescans right away after each tag while keepScanning is on.
    fun scan() {
        // Only onResult calls scan again, and only while keepScanning is on; onError just shows
        // the message, so a failed scan always ends the loop. The flag is read when each code
        // arrives, so turning the mode off mid-loop stops it after the next tag.
        TagScanner.scan(
            context = context,
            onResult = { code ->
                val matched = viewModel.auditScan(code)
                val message = matched?.let { "✓ ${it.tagNo.ifBlank { it.name }} · ${it.name}" }
                    ?: t("Not in stock: $code", "स्टॉक में नहीं: $code", "Stock mein nahi: $code")
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                if (keepScanning) scan()
            },
            onError = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() },
        )
    }

    // Both the scan button and the body key off audit as well: with no audit there is no floating
    // button and the body shows only the start prompt.
    Scaffold(
        topBar = {
            // Before a count starts there is nothing to share or restart, so the plain shop bar
            // is enough.
            if (audit == null) StockAuditTopBar(audit, navController, result, context, confirmClearState)
            else TopAppBar(
                title = {
                    Column {
                        Text(
                            t("Stock count", "स्टॉक गिनती", "Stock ginti"),
                            fontWeight = FontWeight.Black,
                        )
                        if (audit != null) {
                            // Whole days since the count began, rounded down by integer division
                            // over 86,400,000 ms per day. For example, 36 hours gives 129,600,000
                            // / 86,400,000 = 1, shown as yesterday; 23 hours gives 0, shown as
                            // today.
                            val age = (System.currentTimeMillis() - audit.startedAt) / 86_400_000
                            // The first branch uses <= 0 rather than == 0 so that a start time
                            // ahead of the device clock, which gives a negative age, still reads
                            // as today.
                            val ageText = when {
                                age <= 0 -> t("today", "आज", "aaj")
                                age == 1L -> t("yesterday", "कल", "kal")
                                else -> t("$age days ago", "$age दिन पहले", "$age din pehle")
                            }
                            Text(
                                t("Started ", "शुरू: ", "Shuru: ") + ageText,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Normal,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    if (result != null) {
                        // Shares the same text missingText builds, as text/plain through the
                        // system chooser, so the user picks the target app; the chooser title is
                        // null.
                        IconButton(onClick = {
                            val send = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, "Stock audit")
                                .putExtra(Intent.EXTRA_TEXT, missingText(result))
                            context.startActivity(Intent.createChooser(send, null))
                        }) { Icon(Icons.Filled.Share, null) }
                        // The restart icon turns red only once something has been found, since
                        // only then would starting again throw away scans.
                        val anyFound = result.found.isNotEmpty()
                        IconButton(onClick = { confirmClear = true }) {
                            Icon(
                                Icons.Filled.DeleteSweep,
                                contentDescription = t(
                                    "Start again", "फिर से शुरू", "Phir se shuru",
                                ),
                                tint = if (anyFound) UnpaidRed else
                                    MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            if (audit != null) {
                // The function reference starts the first scan; after that, scan keeps calling
                // itself while continuous mode is on.
                ExtendedFloatingActionButton(
                    onClick = ::scan,
                    text = {
                        Text(t("Scan a tag", "टैग स्कैन करें", "Tag scan karein"))
                    },
                    icon = {
                        Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
                    },
                    shape = RoundedCornerShape(18.dp),
                    containerColor = Brand500,
                    contentColor = Color.White,
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        if (audit == null || result == null) {
            // Shown both before any audit and in the moment the audit exists but no result has
            // been computed; both cases fall into this single branch.
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
            ) {
                EmptyState(
                    icon = Icons.Outlined.FactCheck,
                    title = t("Count your stock", "स्टॉक गिनें", "Stock ginein"),
                    subtitle = t(
                        "Scan the tag on every piece in the showroom. You'll get a list " +
                            "of pieces that weren't found. ${state.inStock.size} pieces are in stock.",
                        "शोरूम के हर गहने का टैग स्कैन करें। जो नहीं मिले उनकी सूची बनेगी। " +
                            "स्टॉक में ${state.inStock.size} गहने हैं।",
                        "Showroom ke har gehne ka tag scan karein. Jo nahi mile unki list " +
                            "banegi. Stock mein ${state.inStock.size} gehne hain.",
                    ),
                    actionLabel = t("Start count", "गिनती शुरू करें", "Ginti shuru karein"),
                    onAction = if (state.inStock.isNotEmpty()) {
                        { viewModel.startAudit() }
                    } else {
                        // When inStock is empty, EmptyState gets null instead of a start callback,
                        // so a count over zero pieces is never begun from here.
                        null
                    },
                )
            }
            // Ends the Scaffold content early, so everything below may treat audit and result as
            // non-null.
            return@Scaffold
        }

        // A restarted count, or stock that now holds the scanned codes, leaves no third tab: its
        // place falls back to Missing, so the tab row never selects a tab it does not show.
        if (tab == AuditTab.UNKNOWN && result.unknown.isEmpty()) tab = AuditTab.MISSING
        // The 110 dp bottom padding keeps the last rows clear of the floating scan button.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 110.dp),
        ) {
            item {
                // The progress card scrolls away with the list, while the tab row below sticks to
                // the top.
                AuditProgressCard(
                    result = result,
                    keepScanning = keepScanning,
                    onToggleMode = { keepScanning = !keepScanning },
                    onFinish = { confirmFinish = true },
                )
            }

            // The Surface gives the sticky header an opaque background, so rows scrolling under it
            // do not show through.
            stickyHeader {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // The selected index is the enum ordinal, so it lines up only while AuditTab
                    // declares MISSING, FOUND and UNKNOWN in the same order the tabs are added
                    // below.
                    ScrollableTabRow(
                        selectedTabIndex = tab.ordinal,
                        containerColor = MaterialTheme.colorScheme.background,
                        edgePadding = 16.dp,
                        divider = {},
                    ) {
                        // Each tab label carries its list size in brackets; for example, three
                        // missing pieces read Missing (3).
                        Tab(
                            selected = tab == AuditTab.MISSING,
                            onClick = { tab = AuditTab.MISSING },
                            text = { Text("${t("Missing", "नहीं मिले", "Nahi mile")} (${result.missing.size})") },
                        )
                        Tab(
                            selected = tab == AuditTab.FOUND,
                            onClick = { tab = AuditTab.FOUND },
                            text = { Text("${t("Found", "मिल गए", "Mil gaye")} (${result.found.size})") },
                        )
                        // The third tab exists only while some scanned codes matched no stock; the
                        // fallback above keeps the selection off it once it disappears.
                        if (result.unknown.isNotEmpty()) {
                            Tab(
                                selected = tab == AuditTab.UNKNOWN,
                                onClick = { tab = AuditTab.UNKNOWN },
                                text = { Text("${t("Not on list", "लिस्ट में नहीं", "List mein nahi")} (${result.unknown.size})") },
                            )
                        }
                    }
                }
            }

            when (tab) {
                AuditTab.MISSING -> {
                    // An empty missing list shows a single green row in place of the heading and
                    // hint, and the keyed items below then add no rows.
                    if (result.missing.isEmpty()) {
                        item {
                            Column(Modifier.padding(vertical = 16.dp)) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 4.dp)
                                        .clip(RoundedCornerShape(18.dp))
                                        .background(PaidTint)
                                        .padding(14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        Icons.Filled.CheckCircle, null,
                                        tint = PaidGreen, modifier = Modifier.size(20.dp),
                                    )
                                    Text(
                                        t("Everything is accounted for.", "सब ठीक है।", "Sab theek hai."),
                                        modifier = Modifier.padding(start = 8.dp),
                                        fontWeight = FontWeight.ExtraBold,
                                        color = PaidGreen,
                                    )
                                }
                            }
                        }
                    } else {
                        item {
                            Text(
                                text = t(
                                    "Not found — check or reorder these",
                                    "नहीं मिले — इन्हें देखें या ऑर्डर करें",
                                    "Nahi mile — inhe check karein / order karein",
                                ).uppercase(),
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.ExtraBold,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
                            )
                        }
                        // The hint item goes only under a non-empty missing list, between its
                        // heading and the rows.
                        item(content = tornTagHint)
                    }
                    // Placed after the if/else, so it runs in both cases. Each row is keyed by the
                    // StockItem id taken from the missing list, and the same list and view model
                    // go to every row so its button can mark the piece.
                    items(
                        count = result.missing.size,
                        key = ItemKeyLookup({ (it as StockItem).id }, result.missing),
                        contentType = ItemContentTypeLookup(NullContentType, result.missing),
                    ) { index -> MissingAuditRowItem(result.missing, viewModel, index) }
                }
                AuditTab.FOUND -> {
                    // When nothing is missing, the Found tab also opens with the all-found message
                    // above the found rows.
                    if (result.missing.isEmpty()) item(content = allFoundMessage)
                    items(
                        count = result.found.size,
                        key = ItemKeyLookup({ (it as StockItem).id }, result.found),
                        contentType = ItemContentTypeLookup(NullContentType, result.found),
                    ) { index -> FoundAuditRowItem(result.found, viewModel, index) }
                }
                AuditTab.UNKNOWN -> {
                    // Codes here come from scans that matched no stock, so they have no StockItem
                    // to show, only the raw code.
                    item {
                        Text(
                            text = t(
                                "Scanned but not on the books",
                                "स्कैन हुए लेकिन स्टॉक में नहीं",
                                "Scan hue par stock mein nahi",
                            ).uppercase(),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.ExtraBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                        )
                    }
                    // A fixed caption item sits between the heading and the codes.
                    item(content = unknownCodesCaption)
                    // Unlike the two stock lists, these rows are placed by position with no key,
                    // since each entry is a bare code.
                    items(result.unknown.size) { index -> UnknownCodeItem(result.unknown, index) }
                }
            }
        }
    }
}

/**
 * This is one stock piece in the Found or Missing tab. The trailing button flips its found state:
 * an undo arrow on found rows, a tick on missing ones.
 */
@Composable
internal fun AuditRow(
    item: StockItem,
    found: Boolean,
    onToggle: () -> Unit,
) {
    // One card per piece, with the same horizontal inset as the list headings and tab row, and a
    // small vertical gap between cards.
    SoftCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge and its colour follow found: a green tick for found pieces and a red
            // search-off icon for missing ones.
            IconBadge(
                icon = if (found) Icons.Filled.CheckCircle else Icons.Filled.SearchOff,
                color = if (found) PaidGreen else UnpaidRed,
                size = 34.dp,
            )
            Spacer(Modifier.width(12.dp))
            // The text column takes all width left after the badge and spacer, so the trailing
            // button always stays visible and long names are cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    text = item.name,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops the blank tag and blank HUID, so a piece with tag R-07 and
                // no HUID shows as R-07, then its purity label and weight, joined by a middle dot.
                // A HUID, when present, is prefixed with HUID.
                val detail = listOfNotNull(
                    item.tagNo.takeIf { it.isNotBlank() },
                    JewelleryOptions.label(item.purity),
                    grams(item.netWeight),
                    item.huid.takeIf { it.isNotBlank() }?.let { "HUID $it" },
                ).joinToString(" · ")
                Text(
                    text = detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button only reports the tap through onToggle; the caller decides what changes,
            // and AuditRowIcon picks the icon from found.
            IconButton(onClick = onToggle) {
                AuditRowIcon(found)
            }
        }
    }
}

/** The not-found list as shareable text. */
internal fun missingText(r: AuditResult): String = buildString {
    // The header line gives the counts, for example 8 of 10 found, 2 missing, followed by one
    // blank line before the list.
    appendLine(
        t(
            "Stock audit — ${r.found.size} of ${r.total} found, ${r.missing.size} missing",
            "स्टॉक गिनती — ${r.total} में से ${r.found.size} मिले, ${r.missing.size} नहीं मिले",
            "Stock ginti — ${r.total} mein se ${r.found.size} mile, ${r.missing.size} nahi mile",
        ),
    )
    appendLine()
    // One bullet line per missing piece, in the order of the missing list. A blank tag is written
    // as a dash so the columns still line up, followed by name, purity label and weight separated
    // by two spaces.
    r.missing.forEach { item ->
        appendLine(
            "• ${item.tagNo.ifBlank { "—" }}  ${item.name}  " +
                "${JewelleryOptions.label(item.purity)}  ${grams(item.netWeight)}",
        )
    }
}
