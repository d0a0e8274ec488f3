package com.torvotor.ujkhataapp.presentation.shop

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.utils.DueBill
import com.torvotor.ujkhataapp.core.utils.ShopBooksCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.local.ShopBooksJson
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.Karigar
import com.torvotor.ujkhataapp.data.model.KarigarTxn
import com.torvotor.ujkhataapp.data.model.Purchase
import com.torvotor.ujkhataapp.data.model.ShopOrder
import com.torvotor.ujkhataapp.data.model.StockAudit
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.repository.KhataRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import java.util.UUID

/**
 * State for all the shop screens. It listens to the cloud only while
 * attached ([attach]/[stop]).
 */
class ShopViewModel : ViewModel() {

    private var repo: KhataRepository? = null
    private val jobs = mutableListOf<Job>()

    private val _state = MutableStateFlow(ShopUiState())
    val state: StateFlow<ShopUiState> = _state.asStateFlow()

    fun attach(repository: KhataRepository) {
        // Cancel the previous listeners and reset state first, so that two repositories never
        // write into the same state.
        stop()
        repo = repository
        jobs += repository.observeStock().onEach { items ->
            _state.update { it.copy(stock = items.sortedByDescending { i -> i.time }, isLoading = false) }
        }.catch { onLoadError(it) }.launchIn(viewModelScope)
        jobs += repository.observeInvoices().onEach { list ->
            _state.update { it.copy(invoices = list.sortedByDescending { iv -> iv.time }, isLoading = false) }
        }.catch { onLoadError(it) }.launchIn(viewModelScope)
        // Karigars, karigar entries, orders, purchases and the audit marker are
        // all records in one collection — split them by kind in one listener.
        jobs += repository.observeRecords().onEach { list ->
            val grouped = list.groupBy { it.kind }
            _state.update {
                it.copy(
                    karigars = grouped["KARIGAR"].orEmpty()
                        .mapNotNull(ShopBooksJson::karigar)
                        .sortedBy { k -> k.name.lowercase() },
                    karigarTxns = grouped["KARIGAR_TXN"].orEmpty()
                        .mapNotNull(ShopBooksJson::karigarTxn)
                        .sortedByDescending { x -> x.time },
                    orders = grouped["ORDER"].orEmpty()
                        .mapNotNull(ShopBooksJson::order)
                        .sortedByDescending { o -> o.time },
                    purchases = grouped["PURCHASE"].orEmpty()
                        .mapNotNull(ShopBooksJson::purchase)
                        .sortedByDescending { p -> p.time },
                    audit = grouped["AUDIT"].orEmpty().mapNotNull(ShopBooksJson::audit).firstOrNull(),
                )
            }
        }.catch { onLoadError(it) }.launchIn(viewModelScope)
        jobs += repository.observeRates().onEach { list ->
            _state.update {
                it.copy(
                    rates = list.associate { r -> r.purity to r.ratePerGram },
                    ratesUpdatedAt = list.maxOfOrNull { r -> r.updatedAt } ?: 0L,
                )
            }
        }.catch { onLoadError(it) }.launchIn(viewModelScope)
    }

    private fun onLoadError(e: Throwable) {
        // Detection is by message text only: any message containing "permission" in any case
        // counts as denied.
        val denied = e.message.orEmpty().contains("PERMISSION_DENIED", true) ||
            e.message.orEmpty().contains("permission", true)
        _state.update {
            it.copy(
                isLoading = false,
                loadError = if (denied) t(
                    "Shop data can't be read from the cloud yet. The app owner needs to publish the latest Firestore rules.",
                    "दुकान का डेटा अभी क्लाउड से नहीं पढ\u093cा जा सकता। ऐप मालिक को नए Firestore नियम पब्लिश करने होंगे।",
                    "Dukaan ka data abhi cloud se nahi padha ja sakta. App owner ko naye Firestore rules publish karne honge.",
                ) else t(
                    "Couldn't load shop data. Check your internet.",
                    "दुकान का डेटा नहीं खुला। इंटरनेट चेक करें।",
                    "Dukaan ka data nahi khula. Internet check karein.",
                ),
            )
        }
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        repo = null
        // Clearing state drops the previous repository's data so it cannot show after a switch.
        _state.value = ShopUiState()
    }

    private fun newId() = UUID.randomUUID().toString()
    private fun now() = System.currentTimeMillis()

    // ---- lookups ----------------------------------------------------------

    fun invoice(id: String): Invoice? = _state.value.invoices.firstOrNull { it.id == id }

    // ---- rates ------------------------------------------------------------

    /** [perGram] keyed by purity id. */
    fun saveRates(perGram: Map<String, Double>) {
        // All rates in one save share one timestamp.
        val time = now()
        repo?.saveRates(perGram.map { (purity, rate) ->
            com.torvotor.ujkhataapp.data.model.MetalRate(purity, rate, time)
        })
    }

    // ---- stock ------------------------------------------------------------

    /**
     * The next free tag number, as a zero-padded code (`T0042`). Only tags of
     * the form `T<digits>` count toward the max; other tags are ignored. The
     * value is only a suggestion the user can edit.
     */
    fun nextTagNo(): String {
        // Example: tags T0041, T7 and ABC give a max of 41, so the result is T0042. Digits too
        // large for an Int are skipped, and an empty stock gives T0001. Values above 9999 print
        // with more digits.
        val max = _state.value.stock
            .mapNotNull { Regex("^T(\\d+)$").find(it.tagNo)?.groupValues?.get(1)?.toIntOrNull() }
            .maxOrNull() ?: 0
        return "T%04d".format(max + 1)
    }

    /**
     * Find stock by any code the user might scan or type: the tag number
     * (case-insensitive), a BIS hallmark (HUID) or the document id.
     * Returns the strongest match, preferring in-stock items on ties.
     */
    fun findByCode(code: String): StockItem? {
        val c = code.trim()
        if (c.isEmpty()) return null
        // false sorts before true, so in-stock items come first. The sort is stable, so each group
        // keeps its newest-first order from the listener.
        val items = _state.value.stock.sortedBy { it.isSold }
        // Matching priority is tag number, then HUID, then document id. A tag match on a sold item
        // still beats a HUID match on an in-stock one.
        return items.firstOrNull { it.tagNo.trim().equals(c, ignoreCase = true) }
            ?: items.firstOrNull { it.huid.isNotBlank() && it.huid.equals(c, ignoreCase = true) }
            ?: items.firstOrNull { it.id == c }
    }

    /** Whether another item already uses this tag no. */
    fun isTagTaken(tag: String, exceptId: String): Boolean =
        tag.isNotBlank() && _state.value.stock.any {
            it.id != exceptId && it.tagNo.equals(tag.trim(), ignoreCase = true)
        }

    fun saveStock(item: StockItem) {
        val old = _state.value.stock.firstOrNull { it.id == item.id }
        val time = now()
        // A blank id gets a new UUID and a missing creation time is set to now. updatedAt is
        // always refreshed.
        repo?.upsertStock(item.copy(id = item.id.ifBlank { newId() }, time = item.time.takeIf { it > 0 } ?: time, updatedAt = time))
        // The old photo is deleted only when it was replaced or removed. If the photo is
        // unchanged, it is kept.
        if (old != null && old.photoId.isNotBlank() && old.photoId != item.photoId) PhotoStore.delete(old.photoId)
    }

    fun deleteStock(item: StockItem) {
        repo?.deleteStock(item.id)
        if (item.photoId.isNotBlank()) PhotoStore.delete(item.photoId)
    }

    // ---- invoices ---------------------------------------------------------

    /** Next invoice number for a category (numbers are per category). */
    fun nextNumber(kind: String): Int =
        (_state.value.invoices.filter { it.kind == kind }.maxOfOrNull { it.number } ?: 0) + 1

    /** Stock ids an invoice syncs to SOLD (estimates sell nothing). */
    private fun Invoice.soldStockIds(): Set<String> =
        if (isEstimate) emptySet() else lines.map { it.stockId }.filter { it.isNotBlank() }.toSet()

    /** Linked stock items that are already SOLD on another invoice. */
    fun alreadySold(lines: List<InvoiceLine>, invoiceId: String): List<StockItem> {
        val linked = lines.map { it.stockId }.filter { it.isNotBlank() }.toSet()
        return _state.value.stock.filter {
            // An item sold on this same invoice is not reported, so editing a saved invoice does
            // not flag its own lines.
            it.id in linked && it.isSold && it.soldInvoiceId != invoiceId
        }
    }

    /**
     * Save an invoice and keep linked stock in sync:
     *  - linked items on the invoice → SOLD / that invoice
     *  - items dropped from the invoice → back to IN_STOCK
     * For estimates no link is made at all.
     */
    fun saveInvoice(draft: Invoice): String {
        val time = now()
        val old = invoice(draft.id)
        val id = draft.id.ifBlank { newId() }
        // A category change renumbers it (invoice numbers are per category).
        val number = if (old != null && old.kind == draft.kind) draft.number else nextNumber(draft.kind)
        val inv = draft.copy(id = id, number = number, time = draft.time.takeIf { it > 0 } ?: time, updatedAt = time)

        // Stock ids with no loaded item are dropped by mapNotNull below, so a line linked to
        // deleted stock changes nothing.
        val byId = _state.value.stock.associateBy { it.id }
        val newIds = inv.soldStockIds()
        val oldIds = old?.soldStockIds().orEmpty()

        // Build the stock writes that go with the invoice save. Items already SOLD to this invoice
        // are skipped so that re-saving an unchanged invoice rewrites no stock.
        val stockChanges = buildList {
            newIds.mapNotNull { byId[it] }
                .filterNot { it.isSold && it.soldInvoiceId == inv.id }
                .forEach {
                    add(it.copy(status = "SOLD", soldInvoiceId = inv.id, updatedAt = time))
                }
            (oldIds - newIds).mapNotNull { byId[it] }
                .filter { it.soldInvoiceId == inv.id }
                .forEach {
                    add(it.copy(status = "IN_STOCK", soldInvoiceId = "", updatedAt = time))
                }
        }
        repo?.saveInvoice(inv, stockChanges)
        return inv.id
    }

    /** Delete an invoice and free whatever stock it was holding. */
    fun deleteInvoice(invoice: Invoice) {
        val time = now()
        // Only loaded stock held by this invoice is released; other stock is left as is.
        val released = _state.value.stock
            .filter { it.isSold && it.soldInvoiceId == invoice.id }
            .map { it.copy(status = "IN_STOCK", soldInvoiceId = "", updatedAt = time) }
        repo?.deleteInvoice(invoice.id, released)
    }

    // ---- invoice payments (udhaar tracking) -------------------------------

    fun addPayment(invoice: Invoice, amount: Double, mode: String, note: String) {
        val p = InvoicePayment(newId(), amount, mode, note, now())
        // The empty list means no stock is touched. The payment is appended to the invoice as
        // passed in.
        repo?.saveInvoice(invoice.copy(payments = invoice.payments + p, updatedAt = now()), emptyList())
    }

    fun deletePayment(invoice: Invoice, paymentId: String) {
        repo?.saveInvoice(
            invoice.copy(payments = invoice.payments.filterNot { it.id == paymentId }, updatedAt = now()),
            emptyList(),
        )
    }

    /**
     * Collect a customer's udhaar: spread [amount] across their unpaid
     * invoices and record one payment on each. One save per invoice touched.
     */
    fun receiveUdhaar(bills: List<DueBill>, amount: Double, mode: String, note: String) {
        val time = now()
        val defaultNote = note.ifBlank {
            t("Udhaar payment", "उधार जमा", "Udhaar jama")
        }
        // Each pair is a bill and the part of the amount applied to it. All payments in one
        // collection share the same time and note.
        ShopBooksCalculator.allocate(amount, bills).forEach { (bill, applied) ->
            // Re-read the invoice so a payment just added elsewhere isn't overwritten.
            val inv = invoice(bill.id) ?: bill
            repo?.saveInvoice(
                inv.copy(
                    payments = inv.payments + InvoicePayment(newId(), applied, mode, defaultNote, time),
                    updatedAt = time,
                ),
                emptyList(),
            )
        }
    }

    // ---- karigars ---------------------------------------------------------

    fun saveKarigar(k: Karigar): String {
        val time = now()
        val id = k.id.ifBlank { newId() }
        val karigar = k.copy(id = id, time = k.time.takeIf { it > 0 } ?: time, updatedAt = time)
        repo?.saveRecords(listOf(ShopBooksJson.record(karigar)))
        return karigar.id
    }

    /** Delete a karigar together with every account entry logged under them. */
    fun deleteKarigar(k: Karigar) {
        // The karigar id is deleted together with the ids of its loaded entries, all in one call.
        val ids = listOf(k.id) + _state.value.karigarTxns
            .filter { it.karigarId == k.id }
            .map { it.id }
        repo?.deleteRecords(ids)
    }

    fun saveKarigarTxn(x: KarigarTxn) {
        val time = now()
        repo?.saveRecords(listOf(ShopBooksJson.record(
            x.copy(id = x.id.ifBlank { newId() }, time = x.time.takeIf { it > 0 } ?: time, updatedAt = time)
        )))
    }

    fun deleteKarigarTxn(x: KarigarTxn) {
        repo?.deleteRecords(listOf(x.id))
    }

    // ---- orders -----------------------------------------------------------

    /** Next order number (continues from the highest existing number). */
    fun nextOrderNumber(): Int = (_state.value.orders.maxOfOrNull { it.number } ?: 0) + 1

    fun saveOrder(o: ShopOrder): String {
        val old = _state.value.orders.firstOrNull { it.id == o.id }
        val time = now()
        val order = o.copy(
            id = o.id.ifBlank { newId() },
            number = if (o.number > 0) o.number else nextOrderNumber(),
            // Keep the original delivery time; stamp it when the order first goes DELIVERED.
            deliveredAt = when (o.status) {
                "DELIVERED" -> o.deliveredAt.takeIf { it > 0 } ?: time
                else -> 0L
            },
            time = o.time.takeIf { it > 0 } ?: time,
            updatedAt = time,
        )
        repo?.saveRecords(listOf(ShopBooksJson.record(order)))
        if (old != null && old.photoId.isNotBlank() && old.photoId != order.photoId) {
            PhotoStore.delete(old.photoId)
        }
        return order.id
    }

    fun deleteOrder(o: ShopOrder) {
        repo?.deleteRecords(listOf(o.id))
        if (o.photoId.isNotBlank()) PhotoStore.delete(o.photoId)
    }

    // ---- purchases --------------------------------------------------------

    /** Next bill number for a new purchase (highest existing + 1). */
    fun nextPurchaseNumber(): Int = (_state.value.purchases.maxOfOrNull { it.number } ?: 0) + 1

    fun savePurchase(p: Purchase) {
        val old = _state.value.purchases.firstOrNull { it.id == p.id }
        val time = now()
        val purchase = p.copy(
            id = p.id.ifBlank { newId() },
            number = if (p.number > 0) p.number else nextPurchaseNumber(),
            time = p.time.takeIf { it > 0 } ?: time,
            updatedAt = time,
        )
        repo?.saveRecords(listOf(ShopBooksJson.record(purchase)))
        if (old != null && old.photoId.isNotBlank() && old.photoId != purchase.photoId) {
            PhotoStore.delete(old.photoId)
        }
    }

    fun deletePurchase(p: Purchase) {
        repo?.deleteRecords(listOf(p.id))
        if (p.photoId.isNotBlank()) PhotoStore.delete(p.photoId)
    }

    // ---- stock audit ------------------------------------------------------

    /** Begin a physical count with a fresh audit record. */
    fun startAudit() {
        val time = now()
        repo?.saveRecords(listOf(ShopBooksJson.record(StockAudit(startedAt = time, updatedAt = time))))
    }

    /**
     * Count a scanned code. Known in-stock items are added to the found set;
     * unknown codes are remembered separately.
     */
    fun auditScan(code: String): StockItem? {
        // With no audit loaded, a scan starts a new one. The first scan therefore also creates the
        // record.
        val audit = _state.value.audit ?: StockAudit(startedAt = now())
        // A sold item does not count as found; its code is kept as unknown.
        val item = findByCode(code)?.takeIf { !it.isSold }
        val next = if (item != null) {
            audit.copy(foundIds = audit.foundIds + item.id)
        } else {
            // Unknown codes are trimmed and de-duplicated, so scanning the same bad code twice
            // records it once.
            audit.copy(unknownCodes = (audit.unknownCodes + code.trim()).distinct())
        }
        saveAudit(next)
        return item
    }

    /** Manually toggle an item on or off the found set. */
    fun auditToggle(item: StockItem) {
        val audit = _state.value.audit ?: StockAudit(startedAt = now())
        saveAudit(
            audit.copy(
                foundIds = if (item.id in audit.foundIds) audit.foundIds - item.id
                else audit.foundIds + item.id
            )
        )
    }

    /** Close the count by deleting the audit record. */
    fun finishAudit() {
        // The audit is removed by the fixed id "stock-audit". The state reads only the first AUDIT
        // record.
        repo?.deleteRecords(listOf("stock-audit"))
    }

    private fun saveAudit(a: StockAudit) {
        val time = now()
        // Update local state before the cloud echo arrives, so that rapid scans build on the
        // latest found set instead of an older snapshot.
        _state.update { it.copy(audit = a.copy(updatedAt = time)) }
        repo?.saveRecords(listOf(ShopBooksJson.record(a.copy(updatedAt = time))))
    }

    /**
     * Previous customers derived from past invoices (name, phone, address),
     * de-duped by name and phone.
     */
    fun pastCustomers(): List<Triple<String, String, String>> {
        // The key is the lowercased name plus the phone. For example, "Ram"/"98" and "ram"/"98"
        // count as one customer. Invoices are newest first, so the latest address is kept.
        val seen = HashSet<String>()
        return _state.value.invoices
            .filter { it.customerName.isNotBlank() }
            .filter { seen.add(it.customerName.lowercase() + it.customerPhone) }
            .map { Triple(it.customerName, it.customerPhone, it.customerAddress) }
    }
}
