/*
 * Stores and reads the signed-in user's ledger and shop data in Cloud Firestore, implementing
 * KhataRepository. Ledger data nests as customers under Khata, then entries, subEntries and
 * payments. Shop data sits in four sub-collections of a single Shop/main document. Reads turn
 * snapshots into model objects through tolerant snapTo helpers, and writes use matching toMap
 * helpers with the same keys. Observe methods wrap snapshot listeners in flows that unregister
 * when collection stops, while exportAll and importAll walk the whole tree for backup and restore.
 * Single writes are fire-and-forget, multi-document writes use batches, and saves carrying a photo
 * id queue it with PhotoStore.
 */
package com.torvotor.ujkhataapp.data.repository

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.data.local.ShopJson
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.MetalRate
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.ShopRecord
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.model.SubEntry
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Writes per batch in importAll, kept below Firestore's 500-write batch cap; for example, 1,000
 * writes go out as chunks of 400, 400 and 200.
 */
private const val BATCH_LIMIT = 400
private const val TAG = "FirestoreKhataRepo"

class FirestoreKhataRepository(context: Context) : KhataRepository {

    private val db   = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    private val appContext = context.applicationContext

    init {
        // Retry any photos whose upload previously failed.
        PhotoStore.retryPendingInBackground()
    }

    /**
     * Read on every access rather than cached, so after sign-out any call that builds a path
     * throws here. The suspend getters wrapped in runCatching turn this into null or an empty
     * list, while the plain writers let it propagate to the caller.
     */
    private val uid: String get() = auth.currentUser?.uid
        ?: throw IllegalStateException("KhataRepository called while user is not logged in")

    /**
     * These getters rebuild the path from uid on every use, so a repository created before a user
     * switch still addresses the current user's documents.
     */
    private val khataCol        get() = db.collection("users").document(uid).collection("Khata")
    private val shopDoc         get() = db.collection("users").document(uid).collection("Shop").document("main")
    private val stockCol        get() = shopDoc.collection("stock")
    private val invoicesCol     get() = shopDoc.collection("invoices")
    private val ratesCol        get() = shopDoc.collection("rates")
    private val recordsCol      get() = shopDoc.collection("records")
    /**
     * Each helper extends the one above it, so a payment path needs all three ids:
     * users/uid/Khata/cid/entries/eid/subEntries/sid/payments.
     */
    private fun entriesCol(cid: String)              = khataCol.document(cid).collection("entries")
    private fun subEntriesCol(cid: String, eid: String) = entriesCol(cid).document(eid).collection("subEntries")
    private fun paymentsCol(cid: String, eid: String, sid: String) =
        subEntriesCol(cid, eid).document(sid).collection("payments")

    // ── Deserialisation — safe with null/missing fields ──────────

    private fun snapToCustomer(doc: DocumentSnapshot): Customer? = try {
        // Missing fields fall back to defaults instead of failing. The id falls back to the
        // document id, isActive to true, and both timestamps to the current time, so a document
        // without updatedAt reads as just changed. Any exception is logged and yields null, which
        // callers' mapNotNull uses to drop just that document.
        Customer(
            id           = doc.getString("id") ?: doc.id,
            customerName = doc.getString("customerName") ?: "",
            customerTown = doc.getString("customerTown") ?: "",
            number       = doc.getString("number") ?: "",
            email        = doc.getString("email") ?: "",
            address      = doc.getString("address") ?: "",
            notes        = doc.getString("notes") ?: "",
            isActive     = doc.getBoolean("isActive") ?: true,
            time         = doc.getLong("time") ?: System.currentTimeMillis(),
            updatedAt    = doc.getLong("updatedAt") ?: System.currentTimeMillis(),
            photoId      = doc.getString("photoId") ?: ""
        )
    } catch (e: Exception) { Log.e(TAG, "snapToCustomer ${doc.id}", e); null }

    private fun snapToEntry(doc: DocumentSnapshot): Entry? = try {
        // Same defaulting approach as the customer reader: amounts and weight become 0.0, pieces
        // becomes 1 and cross becomes false. Pieces is stored as a Firestore long and narrowed
        // with toInt.
        Entry(
            id          = doc.getString("id") ?: doc.id,
            amount      = doc.getDouble("amount") ?: 0.0,
            jewellery   = doc.getString("jewellery") ?: "",
            cross       = doc.getBoolean("cross") ?: false,
            notes       = doc.getString("notes") ?: "",
            time        = doc.getLong("time") ?: System.currentTimeMillis(),
            updatedAt   = doc.getLong("updatedAt") ?: System.currentTimeMillis(),
            itemType    = doc.getString("itemType") ?: "",
            weightGrams = doc.getDouble("weightGrams") ?: 0.0,
            purity      = doc.getString("purity") ?: "",
            pieces      = doc.getLong("pieces")?.toInt() ?: 1,
            photoId     = doc.getString("photoId") ?: ""
        )
    } catch (e: Exception) { Log.e(TAG, "snapToEntry ${doc.id}", e); null }

    private fun snapToSubEntry(doc: DocumentSnapshot): SubEntry? = try {
        // A missing interestRate reads as 3.0 and compoundingMonths as 12. A missing settledAt
        // reads as 0, unlike time and updatedAt, which default to now.
        SubEntry(
            id               = doc.getString("id") ?: doc.id,
            amount           = doc.getDouble("amount") ?: 0.0,
            interestRate     = doc.getDouble("interestRate") ?: 3.0,
            compoundingMonths= doc.getLong("compoundingMonths")?.toInt() ?: 12,
            cross            = doc.getBoolean("cross") ?: false,
            notes            = doc.getString("notes") ?: "",
            time             = doc.getLong("time") ?: System.currentTimeMillis(),
            updatedAt        = doc.getLong("updatedAt") ?: System.currentTimeMillis(),
            settledAt        = doc.getLong("settledAt") ?: 0L
        )
    } catch (e: Exception) { Log.e(TAG, "snapToSubEntry ${doc.id}", e); null }

    private fun snapToPayment(doc: DocumentSnapshot): Payment? = try {
        // subEntryId is stored in the payment body as well as being implied by its path;
        // addPayment and importAll both build the payments collection from it.
        Payment(
            id         = doc.getString("id") ?: doc.id,
            subEntryId = doc.getString("subEntryId") ?: "",
            amount     = doc.getDouble("amount") ?: 0.0,
            note       = doc.getString("note") ?: "",
            time       = doc.getLong("time") ?: System.currentTimeMillis()
        )
    } catch (e: Exception) { Log.e(TAG, "snapToPayment ${doc.id}", e); null }

    // ── Map writers ───────────────────────────────────────────────

    private fun customerToMap(c: Customer) = hashMapOf(
        "id" to c.id, "customerName" to c.customerName, "customerTown" to c.customerTown,
        "number" to c.number, "email" to c.email, "address" to c.address, "notes" to c.notes,
        "isActive" to c.isActive, "time" to c.time, "updatedAt" to c.updatedAt,
        "photoId" to c.photoId
    )

    /**
     * Keys must match snapToEntry exactly, because a key renamed on only one side would read back
     * as that field's default.
     */
    private fun entryToMap(e: Entry) = hashMapOf(
        "id" to e.id, "amount" to e.amount, "jewellery" to e.jewellery, "cross" to e.cross,
        "notes" to e.notes, "time" to e.time, "updatedAt" to e.updatedAt,
        "itemType" to e.itemType, "weightGrams" to e.weightGrams, "purity" to e.purity,
        "pieces" to e.pieces, "photoId" to e.photoId
    )

    /**
     * The interestRate written here is whatever upsertSubEntry put into the copy, not necessarily
     * the value on the caller's object.
     */
    private fun subEntryToMap(s: SubEntry) = hashMapOf(
        "id" to s.id, "amount" to s.amount, "interestRate" to s.interestRate,
        "compoundingMonths" to s.compoundingMonths, "cross" to s.cross,
        "notes" to s.notes, "time" to s.time, "updatedAt" to s.updatedAt,
        "settledAt" to s.settledAt
    )

    private fun paymentToMap(p: Payment) = hashMapOf(
        "id" to p.id, "subEntryId" to p.subEntryId, "amount" to p.amount,
        "note" to p.note, "time" to p.time
    )

    // ─────────────────────────────────────────────────────────────
    //  CUSTOMERS
    // ─────────────────────────────────────────────────────────────

    override fun observeCustomers(): Flow<List<Customer>> = callbackFlow {
        // The listener delivers the whole collection each time, so every emission is a full list
        // rather than a change set. trySend is used because the callback cannot suspend. An
        // errored callback is logged and sends nothing, and the flow stays open until the
        // collector cancels.
        val reg = khataCol.addSnapshotListener { snap, err ->
            if (err != null) { Log.e(TAG, "observeCustomers", err); return@addSnapshotListener }
            // A null snapshot sends an empty list, and documents that fail to parse are dropped
            // one by one.
            trySend(snap?.documents?.mapNotNull { snapToCustomer(it) } ?: emptyList())
        }
        // Removing the registration when the collector cancels stops the Firestore listener;
        // without this step the listener would outlive the flow.
        awaitClose { reg.remove() }
    }

    override suspend fun getCustomerById(customerId: String): Customer? = runCatching {
        // A nonexistent document yields null, as does any failure, including no signed-in user.
        khataCol.document(customerId).get().await().takeIf { it.exists() }?.let { snapToCustomer(it) }
    }.getOrNull()

    override fun upsertCustomer(customer: Customer) {
        // A blank id asks Firestore for a new auto id, so this one call both creates and updates.
        // A non-blank id overwrites that whole document, since set without merge replaces every
        // field.
        val docRef = if (customer.id.isBlank()) khataCol.document() else khataCol.document(customer.id)
        // The copy writes the final document id into the id field and stamps updatedAt, so the
        // stored id always equals the document id.
        val saved  = customer.copy(id = docRef.id, updatedAt = System.currentTimeMillis())
        // The caller gets no result from this write; success and failure are only logged.
        docRef.set(customerToMap(saved))
            .addOnSuccessListener { Log.d(TAG, "Customer saved ✓ ${docRef.id}") }
            .addOnFailureListener { e -> Log.e(TAG, "Customer save FAILED", e) }
        // The photo is queued right after the write is issued, without waiting for the write to
        // succeed.
        if (saved.photoId.isNotBlank()) PhotoStore.queueUpload(saved.photoId)
    }

    override fun deleteCustomer(customerId: String) {
        // Failures are only logged, and there is no completion callback, unlike deleteEntry.
        khataCol.document(customerId).delete()
            .addOnFailureListener { e -> Log.e(TAG, "Customer delete FAILED", e) }
    }

    // ─────────────────────────────────────────────────────────────
    //  ENTRIES
    // ─────────────────────────────────────────────────────────────

    override fun observeEntries(customerId: String): Flow<List<Entry>> = callbackFlow {
        // Same listener pattern as observeCustomers, scoped to one customer's entries; a customer
        // with no entries simply yields empty lists.
        val reg = entriesCol(customerId).addSnapshotListener { snap, err ->
            if (err != null) { Log.e(TAG, "observeEntries", err); return@addSnapshotListener }
            trySend(snap?.documents?.mapNotNull { snapToEntry(it) } ?: emptyList())
        }
        awaitClose { reg.remove() }
    }

    /**
     * Any failure, including no signed-in user, is logged and returns an empty list, so callers
     * cannot tell an error from a customer with no entries.
     */
    override suspend fun getEntries(customerId: String): List<Entry> = runCatching {
        entriesCol(customerId).get().await().documents.mapNotNull { snapToEntry(it) }
    }.getOrElse { Log.e(TAG, "getEntries", it); emptyList() }

    override fun upsertEntry(customerId: String, entry: Entry) {
        // Same create-or-overwrite rule as upsertCustomer, applied under the given customer.
        val docRef = if (entry.id.isBlank()) entriesCol(customerId).document() else entriesCol(customerId).document(entry.id)
        val saved  = entry.copy(id = docRef.id, updatedAt = System.currentTimeMillis())
        docRef.set(entryToMap(saved))
            .addOnSuccessListener { Log.d(TAG, "Entry saved ✓ ${docRef.id}") }
            .addOnFailureListener { e -> Log.e(TAG, "Entry save FAILED", e) }
        if (saved.photoId.isNotBlank()) PhotoStore.queueUpload(saved.photoId)
    }

    override fun deleteEntry(customerId: String, entryId: String, onDone: () -> Unit) {
        // onDone runs only after the delete succeeds; if the delete fails it is never called.
        entriesCol(customerId).document(entryId).delete()
            .addOnSuccessListener { onDone() }
            .addOnFailureListener { e -> Log.e(TAG, "deleteEntry FAILED", e) }
    }

    // ─────────────────────────────────────────────────────────────
    //  SUB-ENTRIES  (snapshot listener)
    // ─────────────────────────────────────────────────────────────

    override fun observeSubEntries(customerId: String, entryId: String): Flow<List<SubEntry>> = callbackFlow {
        // Same listener pattern as observeCustomers, for the sub-entries of a single entry.
        val reg = subEntriesCol(customerId, entryId).addSnapshotListener { snap, err ->
            if (err != null) { Log.e(TAG, "observeSubEntries", err); return@addSnapshotListener }
            trySend(snap?.documents?.mapNotNull { snapToSubEntry(it) } ?: emptyList())
        }
        awaitClose { reg.remove() }
    }

    /**
     * Errors become an empty list, as in getEntries.
     */
    override suspend fun getSubEntries(customerId: String, entryId: String): List<SubEntry> = runCatching {
        subEntriesCol(customerId, entryId).get().await().documents.mapNotNull { snapToSubEntry(it) }
    }.getOrElse { Log.e(TAG, "getSubEntries", it); emptyList() }

    override fun upsertSubEntry(customerId: String, entryId: String, subEntry: SubEntry, interestRate: Double) {
        // Same create-or-overwrite rule as upsertCustomer, applied under the given customer and
        // entry.
        val docRef = if (subEntry.id.isBlank()) subEntriesCol(customerId, entryId).document()
        else subEntriesCol(customerId, entryId).document(subEntry.id)
        // The interestRate argument replaces the sub-entry's own rate; for example, a sub-entry
        // carrying 3.0 saved with interestRate 2.5 is stored with 2.5. No photo upload is queued
        // for sub-entries.
        val saved  = subEntry.copy(id = docRef.id, interestRate = interestRate, updatedAt = System.currentTimeMillis())
        docRef.set(subEntryToMap(saved))
            .addOnSuccessListener { Log.d(TAG, "SubEntry saved ✓ ${docRef.id}") }
            .addOnFailureListener { e -> Log.e(TAG, "SubEntry save FAILED", e) }
    }

    override fun deleteSubEntry(customerId: String, entryId: String, subEntryId: String, onDone: () -> Unit) {
        // As in deleteEntry, onDone fires only on success.
        subEntriesCol(customerId, entryId).document(subEntryId).delete()
            .addOnSuccessListener { onDone() }
            .addOnFailureListener { e -> Log.e(TAG, "deleteSubEntry FAILED", e) }
    }

    // ─────────────────────────────────────────────────────────────
    //  PAYMENTS  (snapshot listener)
    // ─────────────────────────────────────────────────────────────

    override fun observePayments(cid: String, eid: String, sid: String): Flow<List<Payment>> = callbackFlow {
        // Same listener pattern, for the payments under a single sub-entry.
        val reg = paymentsCol(cid, eid, sid).addSnapshotListener { snap, err ->
            if (err != null) { Log.e(TAG, "observePayments", err); return@addSnapshotListener }
            trySend(snap?.documents?.mapNotNull { snapToPayment(it) } ?: emptyList())
        }
        awaitClose { reg.remove() }
    }

    override suspend fun getPayments(cid: String, eid: String, sid: String): List<Payment> = runCatching {
        paymentsCol(cid, eid, sid).get().await().documents.mapNotNull { snapToPayment(it) }
    }.getOrElse { Log.e(TAG, "getPayments", it); emptyList() }

    override fun addPayment(cid: String, eid: String, payment: Payment) {
        // The target collection comes from payment.subEntryId rather than a separate argument, so
        // that field must name the intended sub-entry. Every call gets a new auto id, so calling
        // twice stores two payments.
        val docRef = paymentsCol(cid, eid, payment.subEntryId).document()
        // Any id already on the incoming payment is replaced by the newly generated one.
        val saved  = payment.copy(id = docRef.id)
        docRef.set(paymentToMap(saved))
            .addOnSuccessListener { Log.d(TAG, "Payment saved ✓ ${docRef.id}") }
            .addOnFailureListener { e -> Log.e(TAG, "Payment save FAILED", e) }
    }

    override fun deletePayment(cid: String, eid: String, sid: String, paymentId: String) {
        paymentsCol(cid, eid, sid).document(paymentId).delete()
            .addOnFailureListener { e -> Log.e(TAG, "Payment delete FAILED", e) }
    }

    // ─────────────────────────────────────────────────────────────
    //  SHOP — STOCK & INVOICES & RATES
    //  (Documents live in the users/{uid}/Shop/main doc
    //   as sub-collections.)
    // ─────────────────────────────────────────────────────────────

    /** Firestore returns numbers as Long or Double; this reads either safely. */
    private fun d(doc: DocumentSnapshot, k: String): Double =
        doc.getDouble(k) ?: doc.getLong(k)?.toDouble() ?: 0.0

    /**
     * Generic form of the listener pattern used above; a map function that returns null drops that
     * document from the emitted list.
     */
    private fun <T> listen(col: CollectionReference, map: (DocumentSnapshot) -> T?): Flow<List<T>> = callbackFlow {
        val reg = col.addSnapshotListener { snap, err ->
            if (err != null) { Log.e(TAG, "shop list", err); return@addSnapshotListener }
            trySend(snap?.documents?.mapNotNull(map) ?: emptyList())
        }
        awaitClose { reg.remove() }
    }

    /**
     * Numeric fields are read through d, so values stored as whole or fractional numbers both come
     * back as Double. makingType defaults to PER_GRAM and status to IN_STOCK. Shop timestamps
     * default to 0, not to the current time as in the ledger readers.
     */
    private fun snapToStock(doc: DocumentSnapshot): StockItem? = try {
        StockItem(
            id = doc.getString("id") ?: doc.id, tagNo = doc.getString("tagNo") ?: "",
            name = doc.getString("name") ?: "", category = doc.getString("category") ?: "",
            purity = doc.getString("purity") ?: "",
            grossWeight = d(doc, "grossWeight"), stoneWeight = d(doc, "stoneWeight"),
            stoneCharges = d(doc, "stoneCharges"), makingType = doc.getString("makingType") ?: "PER_GRAM",
            makingValue = d(doc, "makingValue"), wastagePercent = d(doc, "wastagePercent"),
            huid = doc.getString("huid") ?: "", pieces = doc.getLong("pieces")?.toInt() ?: 1,
            costPrice = d(doc, "costPrice"), supplier = doc.getString("supplier") ?: "",
            photoId = doc.getString("photoId") ?: "", status = doc.getString("status") ?: "IN_STOCK",
            soldInvoiceId = doc.getString("soldInvoiceId") ?: "", notes = doc.getString("notes") ?: "",
            time = doc.getLong("time") ?: 0L, updatedAt = doc.getLong("updatedAt") ?: 0L
        )
    } catch (e: Exception) { Log.e(TAG, "snapToStock ${doc.id}", e); null }

    /**
     * Every StockItem field is written, so set replaces the entire stock document; keys must match
     * snapToStock.
     */
    private fun stockToMap(i: StockItem) = hashMapOf(
        "id" to i.id, "tagNo" to i.tagNo, "name" to i.name, "category" to i.category,
        "purity" to i.purity, "grossWeight" to i.grossWeight, "stoneWeight" to i.stoneWeight,
        "stoneCharges" to i.stoneCharges, "makingType" to i.makingType, "makingValue" to i.makingValue,
        "wastagePercent" to i.wastagePercent, "huid" to i.huid, "pieces" to i.pieces,
        "costPrice" to i.costPrice, "supplier" to i.supplier, "photoId" to i.photoId,
        "status" to i.status, "soldInvoiceId" to i.soldInvoiceId, "notes" to i.notes,
        "time" to i.time, "updatedAt" to i.updatedAt
    )

    /**
     * Line items, old gold and payments are stored as JSON strings and rebuilt by ShopJson.
     * gstPercent accepts either double or long storage and defaults to 3.0 when absent. The
     * invoice number is narrowed from a long.
     */
    private fun snapToInvoice(doc: DocumentSnapshot): Invoice? = try {
        Invoice(
            id = doc.getString("id") ?: doc.id, number = doc.getLong("number")?.toInt() ?: 0,
            kind = doc.getString("kind") ?: "SALE",
            customerName = doc.getString("customerName") ?: "",
            customerPhone = doc.getString("customerPhone") ?: "",
            customerAddress = doc.getString("customerAddress") ?: "",
            customerGstin = doc.getString("customerGstin") ?: "",
            lines = ShopJson.linesFromJson(doc.getString("linesJson") ?: ""),
            oldGold = ShopJson.oldGoldFromJson(doc.getString("oldGoldJson") ?: ""),
            payments = ShopJson.paymentsFromJson(doc.getString("paymentsJson") ?: ""),
            discount = d(doc, "discount"),
            gstPercent = doc.getDouble("gstPercent") ?: doc.getLong("gstPercent")?.toDouble() ?: 3.0,
            notes = doc.getString("notes") ?: "",
            time = doc.getLong("time") ?: 0L, updatedAt = doc.getLong("updatedAt") ?: 0L
        )
    } catch (e: Exception) { Log.e(TAG, "snapToInvoice ${doc.id}", e); null }

    /**
     * Mirrors snapToInvoice by serialising the three lists into the linesJson, oldGoldJson and
     * paymentsJson string fields.
     */
    private fun invoiceToMap(i: Invoice) = hashMapOf(
        "id" to i.id, "number" to i.number, "kind" to i.kind,
        "customerName" to i.customerName, "customerPhone" to i.customerPhone,
        "customerAddress" to i.customerAddress, "customerGstin" to i.customerGstin,
        "linesJson" to ShopJson.linesToJson(i.lines), "oldGoldJson" to ShopJson.oldGoldToJson(i.oldGold),
        "paymentsJson" to ShopJson.paymentsToJson(i.payments), "discount" to i.discount,
        "gstPercent" to i.gstPercent, "notes" to i.notes, "time" to i.time, "updatedAt" to i.updatedAt
    )

    /**
     * Unlike the readers above, this has no try/catch, so a read error is not turned into null.
     * Purity falls back to the document id, which is the key saveRates writes under.
     */
    private fun snapToRate(doc: DocumentSnapshot) = MetalRate(
        purity = doc.getString("purity") ?: doc.id, ratePerGram = d(doc, "ratePerGram"),
        updatedAt = doc.getLong("updatedAt") ?: 0L
    )

    private fun rateToMap(r: MetalRate) = hashMapOf("purity" to r.purity, "ratePerGram" to r.ratePerGram, "updatedAt" to r.updatedAt)

    /**
     * Also unguarded by try/catch; data is kept as an opaque string and not interpreted here.
     */
    private fun snapToRecord(doc: DocumentSnapshot) = ShopRecord(
        id = doc.getString("id") ?: doc.id, kind = doc.getString("kind") ?: "",
        data = doc.getString("data") ?: "", photoId = doc.getString("photoId") ?: "",
        time = doc.getLong("time") ?: 0L, updatedAt = doc.getLong("updatedAt") ?: 0L
    )

    private fun recordToMap(r: ShopRecord) = hashMapOf(
        "id" to r.id, "kind" to r.kind, "data" to r.data, "photoId" to r.photoId,
        "time" to r.time, "updatedAt" to r.updatedAt
    )

    // ── Observe ──
    override fun observeStock()    = com.torvotor.ujkhataapp.data.repository.listen(stockCol) { doc -> snapToStock(doc) }
    override fun observeInvoices() = com.torvotor.ujkhataapp.data.repository.listen(invoicesCol) { doc -> snapToInvoice(doc) }
    override fun observeRates()    = com.torvotor.ujkhataapp.data.repository.listen(ratesCol) { doc -> snapToRate(doc) }
    override fun observeRecords()  = com.torvotor.ujkhataapp.data.repository.listen(recordsCol) { doc -> snapToRecord(doc) }

    // ── Stock ──
    override fun upsertStock(item: StockItem) {
        // Same create-or-overwrite rule as the ledger upserts, but updatedAt is not stamped here;
        // the item's own updatedAt is stored as given.
        val docRef = if (item.id.isBlank()) stockCol.document() else stockCol.document(item.id)
        docRef.set(stockToMap(item.copy(id = docRef.id)))
            .addOnFailureListener { e -> Log.e(TAG, "Stock save FAILED", e) }
        // The photo is queued from the incoming item before the write finishes.
        if (item.photoId.isNotBlank()) PhotoStore.queueUpload(item.photoId)
    }

    override fun deleteStock(itemId: String) {
        stockCol.document(itemId).delete()
            .addOnFailureListener { e -> Log.e(TAG, "Stock delete FAILED", e) }
    }

    // ── Invoices (saved together with any stock changes, atomically) ──
    override fun saveInvoice(invoice: Invoice, stockUpdates: List<StockItem>) {
        // A batch commits all of its writes or none, so the invoice and its stock changes land
        // together.
        val batch = db.batch()
        // invoice.id is used as given, so the caller must supply a non-blank id; reusing an id
        // overwrites the existing invoice.
        batch.set(invoicesCol.document(invoice.id), invoiceToMap(invoice))
        // Each stock item is written whole under its own id, replacing the stored document; no
        // photos are queued for these items.
        stockUpdates.forEach { s -> batch.set(stockCol.document(s.id), stockToMap(s)) }
        // A failed commit is only logged, and in that case none of the batched writes take effect.
        batch.commit().addOnFailureListener { e -> Log.e(TAG, "Invoice save FAILED", e) }
    }

    override fun deleteInvoice(invoiceId: String, stockUpdates: List<StockItem>) {
        val batch = db.batch()
        // The delete and the stock rewrites commit as one unit, as in saveInvoice.
        batch.delete(invoicesCol.document(invoiceId))
        stockUpdates.forEach { s -> batch.set(stockCol.document(s.id), stockToMap(s)) }
        batch.commit().addOnFailureListener { e -> Log.e(TAG, "Invoice delete FAILED", e) }
    }

    // ── Rates ──
    override fun saveRates(rates: List<MetalRate>) {
        val batch = db.batch()
        // Rates are keyed by purity, so there is one document per purity and saving a purity again
        // overwrites its rate.
        rates.forEach { r -> batch.set(ratesCol.document(r.purity), rateToMap(r)) }
        batch.commit().addOnFailureListener { e -> Log.e(TAG, "Rates save FAILED", e) }
    }

    // ── Records ──
    override fun saveRecords(records: List<ShopRecord>) {
        // An empty list returns early, so no empty batch is committed.
        if (records.isEmpty()) return
        val batch = db.batch()
        // Records are keyed by their own id, so each id must be non-blank.
        records.forEach { r -> batch.set(recordsCol.document(r.id), recordToMap(r)) }
        batch.commit().addOnFailureListener { e -> Log.e(TAG, "Records save FAILED", e) }
        // Queue every record's photo for upload.
        records.map { it.photoId }.filter { it.isNotBlank() }.forEach { PhotoStore.queueUpload(it) }
    }

    override fun deleteRecords(ids: List<String>) {
        if (ids.isEmpty()) return
        val batch = db.batch()
        ids.forEach { batch.delete(recordsCol.document(it)) }
        batch.commit().addOnFailureListener { e -> Log.e(TAG, "Records delete FAILED", e) }
    }

    // ─────────────────────────────────────────────────────────────
    //  EXPORT / IMPORT  (full backup & restore — every record)
    // ─────────────────────────────────────────────────────────────

    override suspend fun exportAll(): KhataSnapshot {
        // SERVER bypasses the cache so a backup is always complete.
        val customers = khataCol.get(Source.SERVER).await().documents.mapNotNull { snapToCustomer(it) }
        // Child rows carry their parent ids because the flat lists lose the document path.
        // EntryRow holds the customer id, SubEntryRow the customer and entry ids, and PaymentRow
        // the customer and entry ids, with the sub-entry id kept inside the payment.
        val entryRows = mutableListOf<EntryRow>()
        val subRows   = mutableListOf<SubEntryRow>()
        val payRows   = mutableListOf<PaymentRow>()
        // Queries run one after another. For example, a customer with 3 entries, each having 2
        // sub-entries, costs 1 entries query, 3 sub-entry queries and 6 payment queries. Any
        // failure, such as being offline under Source.SERVER, throws out of exportAll, because
        // nothing here catches it.
        customers.forEach { c ->
            val entries = entriesCol(c.id).get(Source.SERVER).await().documents.mapNotNull { snapToEntry(it) }
            entries.forEach { e ->
                entryRows += EntryRow(c.id, e)
                val subs = subEntriesCol(c.id, e.id).get(Source.SERVER).await().documents.mapNotNull { snapToSubEntry(it) }
                subs.forEach { s ->
                    subRows += SubEntryRow(c.id, e.id, s)
                    val pays = paymentsCol(c.id, e.id, s.id).get(Source.SERVER).await().documents.mapNotNull { snapToPayment(it) }
                    // subEntryId is set to the parent's id, so importAll, which builds the
                    // payments path from that field, restores each payment under the sub-entry it
                    // was read from.
                    pays.forEach { p -> payRows += PaymentRow(c.id, e.id, p.copy(subEntryId = s.id)) }
                }
            }
        }
        val stock    = stockCol.get(Source.SERVER).await().documents.mapNotNull { snapToStock(it) }
        val invoices = invoicesCol.get(Source.SERVER).await().documents.mapNotNull { snapToInvoice(it) }
        // map is used rather than mapNotNull because snapToRate and snapToRecord never return
        // null.
        val rates    = ratesCol.get(Source.SERVER).await().documents.map { snapToRate(it) }
        val records  = recordsCol.get(Source.SERVER).await().documents.map { snapToRecord(it) }
        return KhataSnapshot(customers, entryRows, subRows, payRows, stock, invoices, rates, records)
    }

    override suspend fun importAll(snapshot: KhataSnapshot) {
        // All writes are first collected as reference and field-map pairs, so they can be split
        // into batches whatever their type.
        val writes = mutableListOf<Pair<DocumentReference, Map<String, Any?>>>()
        // Every exported doc is written back by its ORIGINAL id (batch.set = insert/overwrite),
        // so the whole restore is idempotent — re-running it never duplicates a record.
        snapshot.customers.forEach { c -> writes += khataCol.document(c.id) to customerToMap(c) }
        snapshot.entries.forEach { r -> writes += entriesCol(r.customerId).document(r.entry.id) to entryToMap(r.entry) }
        snapshot.subEntries.forEach { r -> writes += subEntriesCol(r.customerId, r.entryId).document(r.subEntry.id) to subEntryToMap(r.subEntry) }
        // The payment path comes from payment.subEntryId, which exportAll sets to the parent
        // sub-entry's id.
        snapshot.payments.forEach { r -> writes += paymentsCol(r.customerId, r.entryId, r.payment.subEntryId).document(r.payment.id) to paymentToMap(r.payment) }
        snapshot.stock.forEach    { s -> writes += stockCol.document(s.id)    to stockToMap(s) }
        snapshot.invoices.forEach { i -> writes += invoicesCol.document(i.id) to invoiceToMap(i) }
        // Rates are keyed by purity, matching saveRates.
        snapshot.rates.forEach    { r -> writes += ratesCol.document(r.purity) to rateToMap(r) }
        snapshot.records.forEach  { r -> writes += recordsCol.document(r.id)  to recordToMap(r) }
        // Commit in chunks (Firestore caps a batch at 500 writes)
        writes.chunked(BATCH_LIMIT).forEach { chunk ->
            val batch = db.batch()
            chunk.forEach { (ref, data) -> batch.set(ref, data) }
            // Chunks commit one at a time, each awaited before the next. If one fails, await
            // throws: earlier chunks stay written and later ones are not attempted. Rerunning the
            // import then rewrites the same documents by id.
            batch.commit().await()
        }
        // Re-upload local photo files
        (snapshot.entries.map { it.entry.photoId }
            .plus(snapshot.customers.map { it.photoId })
            .plus(snapshot.stock.map { it.photoId })
            .plus(snapshot.records.map { it.photoId }))
            .filter { it.isNotBlank() }.distinct().forEach { PhotoStore.queueUpload(it) }
    }
}
