/*
 * Builds the shop mode's main screen: a Scaffold whose bottom bar switches between four tabs and
 * whose body shows the chosen tab under a loading bar and any load error. ShopHomeScreen owns the
 * flags for the rates, stock-form and tag-printing sheets and hands callbacks to the tabs, so a
 * tab only raises a flag and never shows a sheet itself. A stock piece opens through one openStock
 * callback from Home, from Stock rows and from a tag scan. The GST question appears while
 * ShopGst.registered is null. The Bills tab filters invoices locally using ShopCalculator totals.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.ShopDetails
import com.torvotor.ujkhataapp.core.utils.ShopGst
import com.torvotor.ujkhataapp.core.utils.TagScanner
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.presentation.ThemeViewModel
import com.torvotor.ujkhataapp.presentation.auth.AuthViewModel
import com.torvotor.ujkhataapp.presentation.common.AccountMenu
import com.torvotor.ujkhataapp.presentation.common.EmptyState
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar
import com.torvotor.ujkhataapp.presentation.common.LanguageToggle
import com.torvotor.ujkhataapp.presentation.common.ModeSwitcher
import com.torvotor.ujkhataapp.presentation.navigation.Screen

/**
 * The shop's main screen (Shop mode of the "customers" route): Home dashboard, Stock, Bills and
 * Reports tabs, with the rates, stock, tag-printing sheets and the first-use GST question.
 */
@Composable
fun ShopHomeScreen(
    viewModel: ShopViewModel,
    authViewModel: AuthViewModel,
    themeViewModel: ThemeViewModel,
    navController: NavController,
) {
    // The context is used for toasts, the tag scanner and loading the shop details.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // The tab survives recreation; the sheet flags below use plain remember and do not.
    var tab by rememberSaveable { mutableStateOf(ShopTab.HOME) }

    // Sheets: rates, add/edit stock (editing == null with showStockForm → a new piece), tags.
    var showRates by remember { mutableStateOf(false) }
    var showStockForm by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<StockItem?>(null) }
    // null means no sheet. An empty set opens it with nothing preselected, as the Stock tab does.
    // A one-id set from the stock form preselects that piece.
    var printing by remember { mutableStateOf<Set<String>?>(null) }

    // Sets the item before raising the flag. Both writes happen in one event, so the form composes
    // with the right item.
    val openStock: (StockItem?) -> Unit = { item ->
        editing = item
        showStockForm = true
    }
    // Opens the bill editor's new-bill route for a SALE through openBillEditor.
    val onNewBill = { openBillEditor(navController, "SALE", Screen.BillEditor.new("SALE")) }
    // A scanned code is looked up with findByCode. A match opens its edit form; no match shows a
    // toast naming the code. Scanner errors are shown as they come.
    val onScan = {
        TagScanner.scan(
            context = context,
            onResult = { code ->
                val found = viewModel.findByCode(code)
                if (found != null) openStock(found)
                else Toast.makeText(
                    context,
                    t("No stock with code $code", "$code कोड का कोई गहना नहीं", "$code code ka koi item nahi"),
                    Toast.LENGTH_LONG,
                ).show()
            },
            onError = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() },
        )
    }

    // First shop use: the GST question must be answered before billing.
    if (ShopGst.registered == null) {
        // Not cancellable, so it cannot be waved away without an answer. The null check runs again
        // on every recomposition of this screen.
        GstChoiceDialog(cancellable = false)
    }

    // Only onDismiss clears showRates; onSave just passes the rates to the view model.
    if (showRates) {
        RatesSheet(
            current = state.rates,
            onDismiss = { showRates = false },
            onSave = viewModel::saveRates,
        )
    }

    if (showStockForm) {
        // suggestedTag is keyed on editing, so a tag number is requested each time a different
        // piece (or a new one) opens, not on every recomposition. isTagTaken excludes the piece's
        // own id, which is blank for a new piece, so a piece's own tag is not counted as taken.
        // Custom types come from every stock category, sold pieces included. onPrintTag leaves the
        // form open, so the print sheet can appear over it.
        StockEditSheet(
            item = editing,
            suggestedTag = remember(editing) { viewModel.nextTagNo() },
            rates = state.rates,
            customTypes = JewelleryOptions.customTypes(state.stock.map { it.category }),
            isTagTaken = { tag -> viewModel.isTagTaken(tag, editing?.id ?: "") },
            onDismiss = { showStockForm = false; editing = null },
            onSave = { item ->
                viewModel.saveStock(item)
                showStockForm = false; editing = null
            },
            onDelete = { item ->
                viewModel.deleteStock(item)
                showStockForm = false; editing = null
            },
            onPrintTag = { item -> printing = setOf(item.id) },
        )
    }

    // The print sheet reads rates through LocalShopRates and offers only in-stock pieces.
    printing?.let { selected ->
        CompositionLocalProvider(LocalShopRates provides state.rates) {
            PrintTagsSheet(
                items = state.inStock,
                initialSelected = selected,
                onDismiss = { printing = null },
            )
        }
    }

    // shopName is remembered without a key, so a rename shows only after the top bar leaves
    // composition. The subtitle counts in-stock pieces only.
    Scaffold(
        topBar = {
            val shopName = remember { ShopDetails.load(context).name }
            KhataTopBar(
                title = shopName.ifBlank { t("My Shop", "मेरी दुकान", "Meri dukaan") },
                subtitle = t(
                    "${state.inStock.size} pieces in stock",
                    "${state.inStock.size} गहने स्टॉक में",
                    "${state.inStock.size} item stock mein",
                ),
                actions = {
                    LanguageToggle()
                    AccountMenu(authViewModel = authViewModel, themeViewModel = themeViewModel, navController = navController)
                },
            )
        },
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // One bar item per ShopTab entry, in declaration order.
                ShopTab.entries.forEach { st ->
                    NavigationBarItem(
                        selected = tab == st,
                        onClick = { tab = st },
                        icon = { Icon(shopTabIcon(st), null) },
                        label = { Text(shopTabLabel(st)) },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = Brand500, selectedTextColor = Brand500),
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The loading bar and the error text sit above the tab content rather than replacing
            // it.
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand500)
            state.loadError?.let {
                Text(
                    it, color = UnpaidRed, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // A tab that is not selected leaves composition, so its plain-remember state, such as
            // the Stock search, resets when the user switches away.
            when (tab) {
                // Home gets the new-bill, add-stock (openStock(null)) and rates callbacks, plus a
                // tab switch for its links to Stock and Bills.
                ShopTab.HOME -> HomeTab(state, navController, onNewBill, { openStock(null) }, { showRates = true }) { tab = it }
                // The print button opens the tag sheet with an empty selection.
                ShopTab.STOCK -> StockTab(state, onScan, { printing = emptySet() }, openStock)
                ShopTab.BILLS -> BillsTab(state, navController, onNewBill)
                ShopTab.REPORTS -> ShopReportsTab(state)
            }
        }
    }
}

/**
 * These two whens are exhaustive, so a new ShopTab needs a label and an icon here.
 */
private fun shopTabLabel(tab: ShopTab): String = when (tab) {
    ShopTab.HOME -> t("Home", "होम", "Home")
    ShopTab.STOCK -> t("Stock", "स्टॉक", "Stock")
    ShopTab.BILLS -> t("Bills", "बिल", "Bill")
    ShopTab.REPORTS -> t("Reports", "रिपोर्ट", "Report")
}

private fun shopTabIcon(tab: ShopTab) = when (tab) {
    ShopTab.HOME -> Icons.Filled.Home
    ShopTab.STOCK -> Icons.Filled.Inventory2
    ShopTab.BILLS -> Icons.Filled.ReceiptLong
    ShopTab.REPORTS -> Icons.Filled.Assessment
}

// ── Home ────────────────────────────────────────────────────────────────────

@Composable
private fun HomeTab(
    state: ShopUiState,
    navController: NavController,
    onNewBill: () -> Unit,
    onAddStock: () -> Unit,
    onRates: () -> Unit,
    onTab: (ShopTab) -> Unit,
) {
    // state.report is read again only when invoices, stock or rates change.
    val report = remember(state.invoices, state.stock, state.rates) { state.report }
    // The first five invoices in the order state holds them; no sorting is done here.
    val recent = state.invoices.take(5)
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { ModeSwitcher() }
        item(content = HomeTabSalesItem(report))
        item(content = HomeTabDuesStockItem(report, navController, onOpenStock = { onTab(ShopTab.STOCK) }))
        item(content = HomeTabRatesItem(state, onRates))
        item { HomeTabQuickActions(navController, onNewBill, onAddStock) }
        item { HomeTabShopBooks(state, navController) }
        item { HomeTabRecentHeader(recent, onOpenBills = { onTab(ShopTab.BILLS) }) }
        // With no invoices the empty-bills prompt shows; otherwise the recent rows are keyed by
        // invoice id.
        if (recent.isEmpty()) {
            item { HomeTabEmptyBills(onNewBill) }
        } else {
            items(
                recent.size,
                key = HomeTabItemKeyLookup({ it.id }, recent),
                contentType = HomeTabItemContentTypeLookup(HomeTabItemNullType, recent),
            ) { index -> HomeTabItemContent(recent, navController, index) }
        }
    }
}

// ── Stock ───────────────────────────────────────────────────────────────────

@Composable
private fun StockTab(
    state: ShopUiState,
    onScan: () -> Unit,
    onPrintTags: () -> Unit,
    onOpen: (StockItem?) -> Unit,
) {
    // Plain remember: the search, the sold toggle and the category reset whenever the Stock tab
    // leaves composition.
    val query = remember { mutableStateOf("") }
    val showSold = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf("") }
    val q = query.value.trim()
    // Sold pieces are hidden unless showSold is on. A blank category means all categories. The
    // trimmed query matches a substring of the name, tag number or HUID, ignoring case; for
    // example, "ring" matches "Gold Ring". A blank query shows everything.
    val shown = state.stock.filter { s ->
        (showSold.value || !s.isSold) &&
            (category.value.isBlank() || s.category == category.value) &&
            (q.isEmpty() || listOf(s.name, s.tagNo, s.huid).any { it.contains(q, ignoreCase = true) })
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        // The sticky header gets the state holders themselves, so it writes the search and filters
        // directly.
        stickyHeaderCompat { StockTabStickyHeader(query, showSold, state, category, onScan, onPrintTags) }
        if (shown.isEmpty()) {
            // The empty state offers to add a new piece.
            item { StockEmptyStateItem(state) { onOpen(null) } }
        } else {
            items(
                shown.size,
                key = StockTabKeyLookup({ it.id }, shown),
                contentType = StockTabContentTypeLookup(StockTabNullContentType, shown),
            ) { index -> StockTabItemContent(shown, state, onOpen, index) }
        }
    }
}

/**
 * Keeps the experimental stickyHeader opt-in in one place for both tabs.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
private fun LazyListScope.stickyHeaderCompat(content: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) =
    stickyHeader(content = content)

// ── Bills ───────────────────────────────────────────────────────────────────

@Composable
private fun BillsTab(state: ShopUiState, navController: NavController, onNewBill: () -> Unit) {
    // The bill filter survives recreation.
    var filter by rememberSaveable { mutableStateOf(BillFilter.ALL) }
    // DUE and PAID leave out estimates and work out each invoice's totals on every recomposition;
    // ALL includes estimates.
    val bills: List<Invoice> = state.invoices.filter { inv ->
        when (filter) {
            BillFilter.ALL -> true
            BillFilter.DUE -> !inv.isEstimate && !ShopCalculator.totals(inv).isPaid
            BillFilter.PAID -> !inv.isEstimate && ShopCalculator.totals(inv).isPaid
            BillFilter.ESTIMATES -> inv.isEstimate
        }
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        // The opaque background stops rows that scroll under the pinned chips from showing
        // through.
        stickyHeaderCompat {
            LazyRow(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(BillFilter.entries) { f ->
                    FilterChip(
                        selected = filter == f,
                        onClick = { filter = f },
                        label = { Text(billFilterLabel(f)) },
                        colors = shopChipColors(),
                    )
                }
            }
        }
        if (bills.isEmpty()) {
            item {
                // With no invoices at all this shows the new-bill prompt; otherwise the filter
                // simply matched nothing.
                if (state.invoices.isEmpty()) HomeTabEmptyBills(onNewBill)
                else EmptyState(
                    icon = Icons.Outlined.ReceiptLong,
                    title = t("Nothing here", "यहाँ कुछ नहीं", "Yahan kuch nahi"),
                    subtitle = t("No bill matches this filter.", "इस फ़िल्टर में कोई बिल नहीं।", "Is filter mein koi bill nahi."),
                )
            }
        } else {
            // Keys and content types are looked up by index through bills. The key lambda receives
            // an Any, hence the cast to Invoice.
            items(
                bills.size,
                key = KeyLookup({ (it as Invoice).id }, bills),
                contentType = ContentTypeLookup(DefaultContentType, bills),
                itemContent = BillsTabInvoiceItem(bills, navController),
            )
        }
    }
}

/**
 * Exhaustive, so a new BillFilter entry needs both a label here and a branch in the filter above.
 */
private fun billFilterLabel(f: BillFilter): String = when (f) {
    BillFilter.ALL -> t("All", "सभी", "Sab")
    BillFilter.DUE -> t("Due", "बाकी", "Baaki")
    BillFilter.PAID -> t("Paid", "चुकता", "Paid")
    BillFilter.ESTIMATES -> t("Estimates", "अनुमान", "Estimate")
}
