/*
 * Mirrors a repository's nested customer, entry, sub-entry and payment streams into StateFlows for
 * the screens, and derives per-customer and portfolio totals from them. attach must run before any
 * other repository-backed call, because it sets the lateinit repository and starts the customer
 * listener. The summary listeners cover every customer: they fill two global maps, and each
 * emission recomputes the portfolio. The loadEntries, loadSubEntries and loadPayments listeners
 * serve one screen each, and every call cancels and replaces them. Mutations go straight to the
 * repository, and replaced or deleted photos are removed through PhotoStore afterwards.
 */
package com.torvotor.ujkhataapp.presentation

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.InterestRules
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.CustomerSummary
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.PortfolioSummary
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.data.repository.KhataRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

class KhataViewModel : ViewModel() {

    /**
     * Any call that reaches the repository before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repo: KhataRepository

    init {
        // Recompute portfolio metrics whenever the interest rules change
        viewModelScope.launch {
            // snapshotFlow emits again only when snapshot state read inside this block changes.
            // drop(1) skips the value current at construction, so only later rule changes trigger
            // a recalculation.
            snapshotFlow {
                InterestRules.current
            }.drop(1).collect {
                recalculatePortfolio()
            }
        }
    }

    /**
     * Holds the sorted customer list, the search query, the per-customer summaries and the
     * portfolio totals; both the customer listener and recalculatePortfolio write to it.
     */
    private val _customersState = MutableStateFlow(CustomersUiState())
    val customersState = _customersState.asStateFlow()
    private var customersJob: Job? = null

    // Global maps for computing customer summaries across all customers
    private val _globalSubEntryMap = MutableStateFlow<Map<String, Map<String, List<SubEntry>>>>(emptyMap())
    /**
     * Nested as customerId to entryId to subEntryId to payments, mirroring the sub-entry map one
     * level deeper.
     */
    private val _globalPaymentsMap = MutableStateFlow<Map<String, Map<String, Map<String, List<Payment>>>>>(emptyMap())

    // Persistent per-customer entry listeners (started when customers load, key = customerId)
    private val entryJobsForSummary = mutableMapOf<String, Job>()
    // Persistent global sub-entry listeners for summaries (key = "$customerId/$entryId")
    private val subEntryJobsForSummary = mutableMapOf<String, Job>()
    // Persistent global payment listeners for summaries (key = "$customerId/$entryId/$subEntryId")
    private val paymentJobsForSummary = mutableMapOf<String, Job>()

    private val _entriesState = MutableStateFlow(EntriesUiState())
    val entriesState = _entriesState.asStateFlow()
    private var entriesJob: Job? = null
    private var customerFetchJob: Job? = null
    /**
     * Keyed by entry id alone, because these listeners only ever cover the one customer passed to
     * loadEntries.
     */
    private val subEntryJobsForEntries = mutableMapOf<String, Job>()
    /**
     * Keyed by sub-entry id alone.
     */
    private val paymentJobsForEntries = mutableMapOf<String, Job>()

    private val _subEntriesState = MutableStateFlow(SubEntriesUiState())
    val subEntriesState = _subEntriesState.asStateFlow()
    private var subEntriesJob: Job? = null
    private val paymentJobsForSubEntries = mutableMapOf<String, Job>()

    private val _paymentsState = MutableStateFlow<List<Payment>>(emptyList())
    val paymentsState = _paymentsState.asStateFlow()
    private var paymentsJob: Job? = null

    /**
     * Stopping before the swap cancels listeners bound to the previous repository, so no stream
     * from it keeps writing state.
     */
    fun attach(repository: KhataRepository) {
        stopObserving()
        repo = repository
        startObserving()
    }

    fun startObserving() {
        // Cancels earlier listeners first, so repeated calls never stack duplicate collectors; it
        // also resets the customer state and both global maps.
        stopObserving()
        customersJob = repo.observeCustomers()
            .onEach { customers ->
                _customersState.update {
                    // Newest customers come first.
                    it.copy(customers = customers.sortedByDescending { c -> c.time }, isLoading = false)
                }
                // Deleted customers' listeners stop.
                val ids = customers.map { it.id }.toSet()
                (entryJobsForSummary.keys - ids).forEach { id ->
                    entryJobsForSummary.remove(id)?.cancel()
                    // Nested listeners are launched in viewModelScope rather than as children of
                    // the customer's job, so cancelling that job leaves them running and they must
                    // be removed here by key prefix. The trailing slash stops customer "c1" from
                    // matching keys of "c12".
                    subEntryJobsForSummary.cancelUnder("$id/")
                    paymentJobsForSummary.cancelUnder("$id/")
                }
                // Register a persistent entry listener for each customer (ignores already-active ones)
                customers.forEach { customer ->
                    if (!entryJobsForSummary.containsKey(customer.id)) {
                        // An existing listener is kept, so each customer has at most one entries
                        // listener however often the list re-emits.
                        entryJobsForSummary[customer.id] = startEntryListenerForCustomer(customer.id)
                    }
                }
                // The portfolio reads this list, so added or deleted customers change its totals.
                recalculatePortfolio()
            }
            .launchIn(viewModelScope)
    }

    /**
     * Returns the job of this customer's entries stream; the sub-entry and payment listeners it
     * starts are stored in the summary maps and cancelled through them.
     */
    private fun startEntryListenerForCustomer(customerId: String): Job =
        repo.observeEntries(customerId)
            .onEach { entries ->
                // Deleted entries leave the totals, and their listeners stop.
                val ids = entries.map { it.id }.toSet()
                // For key "c1/e2", removePrefix gives "e2", which is dropped when it is no longer
                // among the entry ids.
                val gone = subEntryJobsForSummary.keys.filter { it.startsWith("$customerId/") && it.removePrefix("$customerId/") !in ids }
                gone.forEach { key ->
                    subEntryJobsForSummary.remove(key)?.cancel()
                    // Key "c1/e2" becomes prefix "c1/e2/", which cancels the payment listeners of
                    // every sub-entry of that entry.
                    paymentJobsForSummary.cancelUnder("$key/")
                }
                if (gone.isNotEmpty()) {
                    // Only the sub-entry map is pruned; recalculatePortfolio walks this map alone,
                    // so payments still stored for removed entries are no longer counted.
                    _globalSubEntryMap.update { it + (customerId to (it[customerId] ?: emptyMap()).filterKeys { id -> id in ids }) }
                    recalculatePortfolio()
                }
                // For each entry, ensure a persistent sub-entry listener is registered
                entries.forEach { entry ->
                    val key = "$customerId/${entry.id}"
                    if (!subEntryJobsForSummary.containsKey(key)) {
                        // The captured entry is used only for its id.
                        subEntryJobsForSummary[key] = repo.observeSubEntries(customerId, entry.id)
                            .onEach { subs ->
                                val cm = _globalSubEntryMap.value.toMutableMap()
                                // Copies are built and then assigned as a whole, so collectors of
                                // the StateFlow see a new map instance.
                                val em = (cm[customerId] ?: emptyMap()).toMutableMap()
                                em[entry.id] = subs
                                cm[customerId] = em
                                _globalSubEntryMap.value = cm
                                // For each sub-entry, ensure a persistent payment listener is registered
                                subs.forEach { sub ->
                                    val pKey = "$customerId/${entry.id}/${sub.id}"
                                    // One payment listener per customer, entry and sub-entry path;
                                    // re-emissions of the same sub-entry do not restart it.
                                    if (!paymentJobsForSummary.containsKey(pKey)) {
                                        paymentJobsForSummary[pKey] =
                                            repo.observePayments(customerId, entry.id, sub.id)
                                                .onEach { payments ->
                                                    val pcm = _globalPaymentsMap.value.toMutableMap()
                                                    val pem = (pcm[customerId] ?: emptyMap()).toMutableMap()
                                                    val psm = (pem[entry.id] ?: emptyMap()).toMutableMap()
                                                    psm[sub.id] = payments
                                                    pem[entry.id] = psm
                                                    pcm[customerId] = pem
                                                    _globalPaymentsMap.value = pcm
                                                    // Each payment change updates the totals at once.
                                                    recalculatePortfolio()
                                                }
                                                .launchIn(viewModelScope)
                                    }
                                }
                                // Runs after the sub-entry map is stored, so new or edited
                                // sub-entries are counted even before their payments arrive.
                                recalculatePortfolio()
                            }
                            .launchIn(viewModelScope)
                    }
                }
            }
            .launchIn(viewModelScope)

    /** Cancels and drops the listeners whose keys start with [prefix]. */
    private fun MutableMap<String, Job>.cancelUnder(prefix: String) =
        keys.filter { it.startsWith(prefix) }.forEach { remove(it)?.cancel() }

    /**
     * Leaves the screen listeners of loadEntries, loadSubEntries and loadPayments untouched; those
     * are replaced by their own load calls.
     */
    fun stopObserving() {
        customersJob?.cancel(); customersJob = null
        entryJobsForSummary.values.forEach { it.cancel() }; entryJobsForSummary.clear()
        subEntryJobsForSummary.values.forEach { it.cancel() }; subEntryJobsForSummary.clear()
        paymentJobsForSummary.values.forEach { it.cancel() }; paymentJobsForSummary.clear()
        _customersState.value = CustomersUiState()
        _globalSubEntryMap.value = emptyMap()
        _globalPaymentsMap.value = emptyMap()
    }

    // ── Portfolio computation ─────────────────────────────────────────────────

    private fun recalculatePortfolio() {
        // Reads the current snapshots of the customer list and both global maps; customers whose
        // maps are still empty contribute zero totals.
        val customers = _customersState.value.customers
        val now = System.currentTimeMillis()
        val summaries = mutableMapOf<String, CustomerSummary>()

        var totalPrincipal = 0.0
        var totalInterest = 0.0
        var totalReturned = 0.0
        var totalIntPaid = 0.0
        var activeCustomers = 0

        customers.forEach { customer ->
            val customerSubs = _globalSubEntryMap.value[customer.id] ?: emptyMap()
            val customerPayments = _globalPaymentsMap.value[customer.id] ?: emptyMap()

            var cPrincipal = 0.0; var cInterest = 0.0; var cReturned = 0.0; var cIntPaid = 0.0
            var entryCount = 0; var maxOverdue = 0

            // An entry is counted once its sub-entry listener has emitted, even if it emitted an
            // empty list.
            customerSubs.forEach { (entryId, subs) ->
                entryCount++
                subs.forEach { sub ->
                    val payments = customerPayments[entryId]?.get(sub.id) ?: emptyList()
                    val amt = InterestCalculator.calculateBalance(sub, payments, now)
                    // Overdue months come from the sub-entry's time alone, and settled sub-entries
                    // count toward the maximum too.
                    val overdue = InterestCalculator.overdueMonths(sub.time)
                    if (overdue > maxOverdue) maxOverdue = overdue
                    // Open sub-entries add their outstanding and paid figures from the calculator.
                    // Settled ones count the full amount as returned principal and their total
                    // interest as paid, so one settled sub-entry of 1000 adds 1000 to returned
                    // principal whatever its payments.
                    if (!sub.cross) {
                        cPrincipal += amt.principalOutstanding
                        cInterest += amt.interestOutstanding
                        cReturned += amt.principalPaid
                        cIntPaid += amt.interestPaid
                    } else {
                        cReturned += sub.amount
                        cIntPaid += amt.totalInterest
                    }
                }
            }

            // A customer is active only while some principal or interest is still outstanding.
            if ((cPrincipal + cInterest) > 0) activeCustomers++
            totalPrincipal += cPrincipal; totalInterest += cInterest
            totalReturned += cReturned; totalIntPaid += cIntPaid
            summaries[customer.id] = CustomerSummary(
                customerId = customer.id,
                unpaidPrincipal = cPrincipal,
                unpaidInterest = cInterest,
                paidPrincipal = cReturned,
                paidInterest = cIntPaid,
                totalEntries = entryCount,
                overdueMonths = maxOverdue
            )
        }

        // Example: unpaid principal 600, unpaid interest 100, returned 400 and interest paid 100
        // give collected 500 and total 1200, so the rate is about 41.67. A total of zero yields 0
        // instead of dividing by zero.
        val collected = totalReturned + totalIntPaid
        val total = totalPrincipal + totalInterest + collected
        val rate = if (total > 0) collected / total * 100 else 0.0

        // update keeps the list, query and loading flag written by other paths and replaces only
        // the summaries and portfolio.
        _customersState.update { it.copy(
            customerSummaries = summaries,
            portfolio = PortfolioSummary(
                totalCustomers = customers.size,
                activeCustomers = activeCustomers,
                unpaidPrincipal = totalPrincipal,
                unpaidInterest = totalInterest,
                paidPrincipal = totalReturned,
                paidInterest = totalIntPaid,
                collectionRate = rate
            )
        )}
    }

    // ── Customer mutations ────────────────────────────────────────────────────

    fun setCustomerSearch(q: String) = _customersState.update { it.copy(searchQuery = q) }

    /**
     * A blank id marks a new customer, so there is no earlier photo to look up.
     */
    fun upsertCustomer(customer: Customer) {
        // When editing, capture current photoId so we can clean up if it changed
        val existingPhotoId = if (customer.id.isNotBlank())
            _customersState.value.customers.find { it.id == customer.id }?.photoId else null
        repo.upsertCustomer(customer)
        // The old photo is deleted only after the upsert is issued, and only when it differs from
        // the new one, including when the new photo id is blank.
        if (!existingPhotoId.isNullOrBlank() && existingPhotoId != customer.photoId)
            PhotoStore.delete(existingPhotoId)
    }
    /**
     * Photo ids are gathered before deletion, while the customer and its entries can still be
     * read.
     */
    fun deleteCustomer(customerId: String) {
        viewModelScope.launch {
            // Collect all photo IDs (customer + entries) before deleting the customer
            val customerPhotoId = _customersState.value.customers
                .find { it.id == customerId }?.photoId
            // If fetching entries fails, only the customer's own photo is deleted.
            val entryPhotoIds = runCatching { repo.getEntries(customerId) }
                .getOrDefault(emptyList()).map { it.photoId }
            val allPhotoIds = (entryPhotoIds + listOfNotNull(customerPhotoId))
                .filter { it.isNotBlank() }

            repo.deleteCustomer(customerId)

            // Delete the photos once the customer is deleted
            allPhotoIds.forEach { PhotoStore.delete(it) }
        }
    }

    // ── Entries ───────────────────────────────────────────────────────────────

    fun loadEntries(customerId: String) {
        // Cancels every listener from the previous entries screen, so a different customer's data
        // cannot write into the new state.
        entriesJob?.cancel()
        customerFetchJob?.cancel()
        subEntryJobsForEntries.values.forEach { it.cancel() }; subEntryJobsForEntries.clear()
        paymentJobsForEntries.values.forEach { it.cancel() }; paymentJobsForEntries.clear()
        // Resetting here clears the previous customer's entries, sub-entries and payments before
        // the new stream emits.
        _entriesState.value = EntriesUiState(isLoading = true)

        val cached = _customersState.value.customers.find { it.id == customerId }
        // The cached customer shows at once; the fetch below replaces it with a fresh copy, and a
        // failed fetch keeps the cached one.
        if (cached != null) _entriesState.update { it.copy(customer = cached) }
        customerFetchJob = viewModelScope.launch {
            runCatching { repo.getCustomerById(customerId) }.getOrNull()?.let { customer ->
                _entriesState.update { it.copy(customer = customer) }
            }
        }

        entriesJob = repo.observeEntries(customerId)
            .onEach { entries ->
                // Deleted entries leave the page totals, and their listeners stop.
                val ids = entries.map { it.id }.toSet()
                (subEntryJobsForEntries.keys - ids).forEach { id ->
                    subEntryJobsForEntries.remove(id)?.cancel()
                    // Reads the sub-entries of the removed entry before the update below drops
                    // them, so their payment listeners can still be found and cancelled.
                    _entriesState.value.subEntryMap[id]?.forEach { sub -> paymentJobsForEntries.remove(sub.id)?.cancel() }
                }
                // Entries are shown newest first, and sub-entries of removed entries leave the
                // page map in the same update.
                _entriesState.update { it.copy(entries = entries.sortedByDescending { e -> e.time }, isLoading = false,
                    subEntryMap = it.subEntryMap.filterKeys { id -> id in ids }) }
                entries.forEach { entry ->
                    if (!subEntryJobsForEntries.containsKey(entry.id)) {
                        // Each entry keeps one sub-entry listener; later emissions of the entry
                        // list reuse it.
                        subEntryJobsForEntries[entry.id] = repo.observeSubEntries(customerId, entry.id)
                            .onEach { subs ->
                                _entriesState.update { it.copy(subEntryMap = it.subEntryMap.toMutableMap().also { m -> m[entry.id] = subs }) }
                                subs.forEach { sub ->
                                    if (!paymentJobsForEntries.containsKey(sub.id)) {
                                        // Payments are keyed by sub-entry id, matching how the
                                        // entries screen reads paymentsMap.
                                        paymentJobsForEntries[sub.id] = repo.observePayments(customerId, entry.id, sub.id)
                                            .onEach { payments ->
                                                _entriesState.update { it.copy(paymentsMap = it.paymentsMap.toMutableMap().also { m -> m[sub.id] = payments }) }
                                            }
                                            .launchIn(viewModelScope)
                                    }
                                }
                            }
                            .launchIn(viewModelScope)
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    fun setEntrySearch(q: String) = _entriesState.update { it.copy(searchQuery = q) }
    /**
     * The old photo is looked up among the entries loaded by loadEntries, so it is found only when
     * that screen holds this entry.
     */
    fun upsertEntry(customerId: String, entry: Entry) {
        val existingPhotoId = if (entry.id.isNotBlank())
            _entriesState.value.entries.find { it.id == entry.id }?.photoId else null
        repo.upsertEntry(customerId, entry)
        if (!existingPhotoId.isNullOrBlank() && existingPhotoId != entry.photoId)
            PhotoStore.delete(existingPhotoId)
    }
    fun deleteEntry(customerId: String, entryId: String) {
        // The photo id is read before deletion, because the repository's entries stream may drop
        // the entry afterwards.
        val photoId = _entriesState.value.entries.find { it.id == entryId }?.photoId
        repo.deleteEntry(customerId, entryId)
        if (!photoId.isNullOrBlank()) PhotoStore.delete(photoId)
    }

    // ── SubEntries ────────────────────────────────────────────────────────────

    fun loadSubEntries(customerId: String, entryId: String) {
        // Cancels the previous sub-entries screen's listeners before the new entry's data starts
        // arriving.
        subEntriesJob?.cancel()
        paymentJobsForSubEntries.values.forEach { it.cancel() }
        paymentJobsForSubEntries.clear()
        // Resetting clears payments belonging to the previous entry's sub-entries.
        _subEntriesState.value = SubEntriesUiState(isLoading = true)
        subEntriesJob = repo.observeSubEntries(customerId, entryId)
            .onEach { subs ->
                _subEntriesState.update { it.copy(subEntries = subs.sortedByDescending { s -> s.time }, isLoading = false) }
                // New sub-entries get a payment listener, and existing listeners are kept.
                subs.forEach { sub ->
                    if (!paymentJobsForSubEntries.containsKey(sub.id)) {
                        paymentJobsForSubEntries[sub.id] = repo.observePayments(customerId, entryId, sub.id)
                            .onEach { payments ->
                                _subEntriesState.update {
                                    it.copy(paymentsMap = it.paymentsMap.toMutableMap().also { m -> m[sub.id] = payments })
                                }
                            }
                            .launchIn(viewModelScope)
                    }
                }
            }
            .launchIn(viewModelScope)
    }
    fun upsertSubEntry(customerId: String, entryId: String, subEntry: SubEntry, rate: Double) =
        repo.upsertSubEntry(customerId, entryId, subEntry, rate)
    fun deleteSubEntry(customerId: String, entryId: String, subEntryId: String) =
        repo.deleteSubEntry(customerId, entryId, subEntryId)
    /**
     * Settling stamps settledAt with the current time, and reopening resets it to 0; the
     * sub-entry's own interest rate is passed again as the rate.
     */
    fun crossToggleSubEntry(customerId: String, entryId: String, subEntry: SubEntry) =
        repo.upsertSubEntry(
            customerId, entryId,
            subEntry.copy(cross = !subEntry.cross, settledAt = if (!subEntry.cross) System.currentTimeMillis() else 0L),
            subEntry.interestRate
        )

    // ── Payments ──────────────────────────────────────────────────────────────

    fun loadPayments(customerId: String, entryId: String, subEntryId: String) {
        paymentsJob?.cancel()
        // Cleared first so payments of the previously viewed sub-entry are not shown while the new
        // stream loads.
        _paymentsState.value = emptyList()
        paymentsJob = repo.observePayments(customerId, entryId, subEntryId)
            .onEach { payments -> _paymentsState.value = payments.sortedByDescending { p -> p.time } }
            .launchIn(viewModelScope)
    }
    fun addPayment(customerId: String, entryId: String, payment: Payment) =
        repo.addPayment(customerId, entryId, payment)
    fun deletePayment(customerId: String, entryId: String, subEntryId: String, paymentId: String) =
        repo.deletePayment(customerId, entryId, subEntryId, paymentId)
}
