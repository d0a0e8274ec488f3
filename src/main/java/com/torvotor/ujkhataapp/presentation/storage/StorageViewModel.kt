/*
 * Tracks, per signed-in user, whether khata data is kept in the phone database or in the cloud,
 * and which paid plan the user holds; it moves data between the two backends when that choice
 * changes. The auth listener drives onUserChanged, which resets state and then merges three
 * sources: mode and pending flags from DataStore, a SharedPreferences cache of the last plan, and
 * a live Firestore subscription document. Every emission from the store or the snapshot re-runs
 * autoPickMode and finishPendingUpgrade, so a purchase started earlier finishes as soon as its
 * pending flag and an active plan are both seen. Purchases go through the createSubscription
 * callable and Razorpay checkout, and the hosting screen must forward checkout results to
 * onPaymentSuccess, onPaymentError and onAppResumed. User-started work goes through runBusy, which
 * will not start while a busy label is shown.
 */
package com.torvotor.ujkhataapp.presentation.storage

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.local.KhataDatabase
import com.torvotor.ujkhataapp.data.repository.FirestoreKhataRepository
import com.torvotor.ujkhataapp.data.repository.KhataRepository
import com.torvotor.ujkhataapp.data.repository.KhataSync
import com.torvotor.ujkhataapp.data.repository.LocalKhataRepository
import com.razorpay.Checkout
import com.razorpay.PaymentData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * One DataStore file holds every user's data, so all keys below carry the uid as a suffix to keep
 * accounts apart.
 */
internal val Context.storageStore: DataStore<Preferences> by preferencesDataStore(name = "ujkhata_storage")

private const val TAG = "StorageViewModel"
/**
 * The functions client below is bound to this region, and every callable used here is looked up
 * through it.
 */
const val FUNCTIONS_REGION = "asia-south1"

/**
 * startCheckout compares against the literal "phone" and passes "cloud" or "phone" directly, so
 * these values must stay equal to those literals.
 */
const val PLAN_CLOUD = "cloud"
const val PLAN_PHONE = "phone"

/**
 * Rupee amounts that this class uses only to build labels and notice messages.
 */
val PHONE_PRICE: Int = 50
val CLOUD_PRICE: Int = 100

/**
 * For example, a price of 100 gives the label "₹100/month".
 */
val CLOUD_PLAN_PRICE: String = "₹${CLOUD_PRICE}/month"
val PHONE_PLAN_PRICE: String = "₹${PHONE_PRICE}/month"

/**
 * Owns the storage-mode state and performs guarded mode switches.
 */
class StorageViewModel(app: Application) : AndroidViewModel(app) {

    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance(FUNCTIONS_REGION)

    /**
     * Every change goes through update or copy, so listener callbacks and coroutines never
     * overwrite each other's fields.
     */
    internal val _state = MutableStateFlow(StorageUiState())
    val state: StateFlow<StorageUiState> = _state.asStateFlow()

    /**
     * Collects the stored-mode flow for the current user. It is cancelled on a user change so an
     * earlier user's store updates cannot reach the new state.
     */
    private var modeJob: Job? = null
    /**
     * The Firestore listener for the current user's subscription document. It is removed on a user
     * change and in onCleared.
     */
    private var subscriptionReg: ListenerRegistration? = null

    private val authListener = FirebaseAuth.AuthStateListener { firebaseAuth -> onUserChanged(firebaseAuth.currentUser?.uid) }

    init {
        // Warm up Razorpay checkout.
        Checkout.preload(app)
        // Firebase calls the listener once when it is added, so onUserChanged also runs for a user
        // who is already signed in.
        auth.addAuthStateListener(authListener)
    }

    /**
     * modeJob and the 5-second timer run in viewModelScope, so they end with the scope. Only the
     * two callback registrations have to be removed by hand.
     */
    override fun onCleared() {
        auth.removeAuthStateListener(authListener)
        subscriptionReg?.remove()
    }

    /**
     * Holds the StorageMode enum name, for example "LOCAL" or "CLOUD", under a key such as
     * "storage_mode_<uid>".
     */
    internal fun modeKey(uid: String): Preferences.Key<String> = stringPreferencesKey("storage_mode_$uid")

    /**
     * Set while a cloud purchase is waiting for its plan to become active.
     */
    internal fun pendingKey(uid: String): Preferences.Key<Boolean> = booleanPreferencesKey("pending_cloud_$uid")

    /**
     * Set while a phone-plan purchase is waiting for its plan to become active.
     */
    internal fun pendingPhoneKey(uid: String): Preferences.Key<Boolean> = booleanPreferencesKey("pending_phone_$uid")

    private fun onUserChanged(uid: String?) {
        // Repeated callbacks for the same user are ignored, so listeners are not registered twice
        // and any work in progress is kept.
        if (uid == _state.value.uid) return
        modeJob?.cancel()
        subscriptionReg?.remove()
        subscriptionReg = null
        // A fresh state drops the previous user's plan, mode, busy label and messages. Both loaded
        // flags start again from their defaults.
        _state.value = StorageUiState(uid = uid)
        if (uid == null) return

        // Show the last-known plan right away, before the listener's first snapshot.
        loadCachedPlan(uid)

        // Each emission is destructured as mode, cloud pending flag and phone pending flag.
        // modeLoaded becomes true on the first one, even when no mode is stored.
        modeJob = StoredModeFlow(getApplication<Application>().storageStore.data, this, uid)
            .onEach { (mode, pending, pendingPhone) ->
                _state.update {
                    it.copy(modeLoaded = true, mode = mode, pendingCloud = pending, pendingPhone = pendingPhone)
                }
                // State is written before these calls because both of them read _state.value.
                autoPickMode()
                finishPendingUpgrade()
            }
            .launchIn(viewModelScope)

        // Safety net: if the subscription listener never delivers (e.g. Firestore unreachable
        // with no prior cache), fall back to local-only rather than spinning forever.
        viewModelScope.launch {
            // After 5000 ms, if the same user is still signed in and a mode has been read but
            // nothing is stored yet, the mode is set to LOCAL. This is the case where autoPickMode
            // has not run because no snapshot arrived.
            delay(5000)
            val s = _state.value
            if (s.uid == uid && s.modeLoaded && s.mode == null) saveMode(StorageMode.LOCAL)
        }

        // The document lives at users/<uid>/meta/subscription. The same callback gets cached and
        // server snapshots.
        subscriptionReg = firestore
            .document("users/$uid/meta/subscription")
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    // On error the subscription is left unloaded, so any cached plan is still
                    // shown and autoPickMode does not pick a mode.
                    Log.e(TAG, "subscription listener", err)
                    return@addSnapshotListener
                }
                // Ignore an empty snapshot served from the cache; wait for the server's answer.
                if (snap != null && !snap.exists() && snap.metadata.isFromCache) return@addSnapshotListener

                // A null snapshot, or a document with missing fields, gives null dates and plan
                // strings and false booleans.
                _state.update {
                    it.copy(
                        subscriptionLoaded = true,
                        paidUntil = snap?.getTimestamp("paidUntil")?.toDate()?.time,
                        plan = snap?.getString("plan"),
                        subscriptionStatus = snap?.getString("status"),
                        cancelAtPeriodEnd = snap?.getBoolean("cancelAtPeriodEnd") ?: false,
                        lifetime = snap?.getBoolean("lifetime") ?: false,
                        trialUsed = snap?.getBoolean("trialUsed") ?: false,
                        firstChargeAt = snap?.getTimestamp("firstChargeAt")?.toDate()?.time,
                    )
                }
                // Every snapshot that is accepted is cached, including one for a document that
                // does not exist. That one is stored as known, with no plan and a paidUntil of 0.
                saveCachedPlan(uid, _state.value)
                // Both calls run after the update so they see subscriptionLoaded and the new plan
                // fields.
                autoPickMode()
                finishPendingUpgrade()
            }
    }

    // --- Local cache of the last-known plan (written on every live snapshot) ----

    private fun planPrefs(): SharedPreferences =
        getApplication<Application>().getSharedPreferences("ujkhata_plan_cache", android.content.Context.MODE_PRIVATE)

    /**
     * Only fills the plan fields and planFromCache. subscriptionLoaded stays false, so
     * autoPickMode still waits for a live snapshot.
     */
    private fun loadCachedPlan(uid: String) {
        val p = planPrefs()
        // Nothing is cached until the first live snapshot has been saved for this uid.
        if (!p.getBoolean("known_$uid", false)) return
        _state.update {
            it.copy(
                planFromCache = true,
                paidUntil = p.getLong("paidUntil_$uid", 0L).takeIf { v -> v > 0 },
                plan = p.getString("plan_$uid", null),
                lifetime = p.getBoolean("lifetime_$uid", false),
            )
        }
    }

    /**
     * A null paidUntil is stored as 0, and loadCachedPlan reads 0 back as null, which keeps the
     * round trip consistent. apply writes asynchronously.
     */
    private fun saveCachedPlan(uid: String, s: StorageUiState) {
        planPrefs().edit()
            .putBoolean("known_$uid", true)
            .putLong("paidUntil_$uid", s.paidUntil ?: 0L)
            .putString("plan_$uid", s.plan)
            .putBoolean("lifetime_$uid", s.lifetime)
            .apply()
    }

    /**
     * Does nothing when no user is signed in. The new value returns to state through the
     * stored-mode flow, not directly.
     */
    private suspend fun setPending(value: Boolean) {
        val uid = _state.value.uid ?: return
        getApplication<Application>().storageStore.edit { it[pendingKey(uid)] = value }
    }

    private suspend fun setPendingPhone(value: Boolean) {
        val uid = _state.value.uid ?: return
        getApplication<Application>().storageStore.edit { it[pendingPhoneKey(uid)] = value }
    }

    /**
     * Picks up a purchase the user started earlier, whether or not the app stayed open,
     * and finishes it once its plan is active.
     */
    private fun finishPendingUpgrade() {
        // Skipped while an upgrade holds the lock. Each complete method also re-checks its flag
        // inside the lock, so a pass launched just before the lock was taken still cannot copy
        // twice.
        val s = _state.value
        if (!s.modeLoaded || upgradeLock.isLocked) return
        // Finish whichever purchase is pending and now active.
        when {
            // If both flags are set and a cloud plan is active, only the cloud upgrade runs on
            // this pass.
            s.pendingCloud && s.hasCloudPlan -> viewModelScope.launch { completeUpgrade() }
            s.pendingPhone && s.hasActivePlan -> viewModelScope.launch { completePhonePlan() }
        }
    }

    /** Finishes a pending phone-only purchase once active: copies cloud data to this phone, switches to local. */
    private suspend fun completePhonePlan(): Unit = upgradeLock.withLock {
        // Another pass may already have finished and cleared the flag while this one waited for
        // the lock.
        if (!_state.value.pendingPhone) return
        _state.update { it.copy(busy = t("Setting up this phone…", "फ़ोन तैयार हो रहा है…", "Phone taiyaar ho raha hai…"), errorMessage = null) }
        try {
            // Bring cloud data down before switching to local.
            if (_state.value.mode == StorageMode.CLOUD) {
                // Data is copied down only when the app is currently on the cloud. From any other
                // mode it just switches.
                KhataSync.copy(repositoryFor(StorageMode.CLOUD), repositoryFor(StorageMode.LOCAL))
            }
            if (_state.value.mode != StorageMode.LOCAL) saveMode(StorageMode.LOCAL)
            // The flag is cleared last, so if the copy or the mode write throws, it stays set and
            // the next store or snapshot emission tries again.
            setPendingPhone(false)
            _state.update {
                it.copy(
                    busy = null,
                    noticeMessage = if (it.inFreeMonth) {
                        t("Autopay set up. Your first month is free – ₹$PHONE_PRICE is charged after a month, then monthly.", "ऑटोपे चालू हो गया। पहला महीना मुफ़्त है – ₹$PHONE_PRICE एक महीने बाद कटेंगे, फिर हर महीने।", "Autopay chalu ho gaya. Pehla mahina free hai – ₹$PHONE_PRICE ek mahine baad katenge, phir har mahine.")
                    } else {
                        t("Phone plan active.", "फ़ोन प्लान चालू है।", "Phone plan chalu hai.")
                    },
                )
            }
        } catch (e: Exception) {
            // busy is cleared so the user can act again. The error text comes from friendlyError.
            Log.e(TAG, "completePhonePlan", e)
            _state.update { it.copy(busy = null, errorMessage = friendlyError(e)) }
        }
    }

    /** Finishes a pending cloud upgrade once the plan is active: uploads data, switches to cloud. */
    private suspend fun completeUpgrade(): Unit = upgradeLock.withLock {
        if (!_state.value.pendingCloud) return  // already handled
        _state.update { it.copy(busy = t("Uploading your data to the cloud…", "आपका डेटा क्लाउड पर जा रहा है…", "Aapka data cloud par ja raha hai…"), errorMessage = null) }
        try {
            // Copy the phone's data up before switching to cloud.
            if (_state.value.mode != StorageMode.CLOUD) {
                // When the mode is already CLOUD, no copy happens and only the pending flag is
                // cleared.
                KhataSync.copy(repositoryFor(StorageMode.LOCAL), repositoryFor(StorageMode.CLOUD))
                saveMode(StorageMode.CLOUD)
            }
            // As in completePhonePlan, this runs only after the copy and the mode write succeed.
            setPending(false)
            _state.update {
                it.copy(
                    busy = null,
                    noticeMessage = if (it.inFreeMonth) {
                        t(
                            "Autopay set up. Your first month is free – ₹$CLOUD_PRICE is charged after a month, then monthly.",
                            "ऑटोपे चालू हो गया। पहला महीना मुफ़्त है – ₹$CLOUD_PRICE एक महीने बाद कटेंगे, फिर हर महीने।",
                            "Autopay chalu ho gaya. Pehla mahina free hai – ₹$CLOUD_PRICE ek mahine baad katenge, phir har mahine.",
                        )
                    } else {
                        t(
                            "Cloud plan active. Your data is now backed up.",
                            "क्लाउड प्लान चालू है। आपका डेटा अब सुरक्षित है।",
                            "Cloud plan chalu hai. Aapka data ab surakshit hai.",
                        )
                    },
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "completeUpgrade", e)
            // pendingCloud stays set, so the upgrade is tried again later.
            _state.update { it.copy(busy = null, errorMessage = friendlyError(e)) }
        }
    }

    /**
     * Picks a first mode only when none is stored and both the store and a live snapshot have
     * loaded. A mode the user already stored is never overwritten here.
     */
    private fun autoPickMode() {
        val s = _state.value
        if (s.modeLoaded && s.mode == null && s.subscriptionLoaded) {
            viewModelScope.launch {
                // The state is read before the launch. For example, with no stored mode and a
                // snapshot for which hasCloudPlan is true, CLOUD is stored.
                saveMode(if (s.hasCloudPlan) StorageMode.CLOUD else StorageMode.LOCAL)
            }
        }
    }

    /** Returns the repository for the requested backend for the signed-in user. */
    fun repositoryFor(mode: StorageMode): KhataRepository {
        // Throws IllegalStateException when no user is signed in.
        val uid = _state.value.uid ?: error("Not signed in")
        return when (mode) {
            // A new repository is built on each call, over the per-user database from
            // KhataDatabase.forUser.
            StorageMode.LOCAL -> LocalKhataRepository(KhataDatabase.forUser(getApplication<Application>(), uid))
            StorageMode.CLOUD -> FirestoreKhataRepository(getApplication<Application>())
        }
    }

    private suspend fun saveMode(mode: StorageMode) {
        val uid = _state.value.uid ?: return
        getApplication<Application>().storageStore.edit { it[modeKey(uid)] = mode.name }
    }

    /**
     * Local = the phone-storage plan. With an active plan, copies the cloud data to this
     * phone and switches to it; otherwise starts the phone-plan checkout.
     */
    fun useLocal(activity: Activity) {
        // Without an active plan this opens checkout instead and copies nothing. The copy then
        // happens later in completePhonePlan.
        if (_state.value.hasActivePlan) copyToLocal() else startCheckout(activity, "phone")
    }

    /**
     * Pulls all cloud data down to this phone, then points the app at the phone database.
     */
    private fun copyToLocal() {
        runBusy(t("Copying your data to this phone…", "आपका डेटा इस फ़ोन में आ रहा है…", "Aapka data is phone mein aa raha hai…")) {
            // Always copies cloud to local, whatever the current mode is. The counts show how much
            // was copied.
            val counts = KhataSync.copy(repositoryFor(StorageMode.CLOUD), repositoryFor(StorageMode.LOCAL))
            saveMode(StorageMode.LOCAL)
            _state.update {
                // Sums six counts. If all are zero, for example when the cloud is empty, the
                // shorter message is shown.
                it.copy(noticeMessage = if (counts.customers + counts.entries + counts.subEntries + counts.payments + counts.stock + counts.invoices > 0) {
                    t("Data copied to this phone. Your cloud copy is still there.", "डेटा इस फ़ोन में आ गया। क्लाउड वाली कॉपी भी बनी हुई है।", "Data is phone mein aa gaya. Cloud wali copy bhi bani hui hai.")
                } else {
                    t("Now saving on this phone.", "अब इसी फ़ोन में सेव होगा।", "Ab isi phone mein save hoga.")
                })
            }
        }
    }

    /**
     * Cloud = backup across devices. If the cloud plan is already active, uploads this
     * phone's data and switches to the cloud. Otherwise starts checkout.
     */
    fun useCloud(activity: Activity) {
        // Without a cloud plan this starts checkout, and completeUpgrade does the upload once the
        // plan turns on.
        if (_state.value.hasCloudPlan) moveToCloud() else startCheckout(activity, "cloud")
    }

    /** Clears the error and notice messages. */
    fun clearMessages() = _state.update {
        it.copy(errorMessage = null, noticeMessage = null)
    }

    /**
     * The callable is invoked with no arguments. If it fails, the awaited call throws before any
     * notice is set.
     */
    fun cancelSubscription() {
        runBusy(t("Cancelling…", "रद्द हो रहा है…", "Radd ho raha hai…")) {
            functions.getHttpsCallable("cancelSubscription").call().await()
            // The real state arrives via the subscription snapshot listener; this message
            // covers the interim.
            _state.update {
                // This choice uses inFreeMonth from the state as it is before the listener reports
                // the cancellation.
                it.copy(noticeMessage = if (it.inFreeMonth) {
                    t("Cancelled. You won't be charged. Cloud stays on until your free month ends.", "रद्द हो गया। कोई पैसा नहीं कटेगा। मुफ़्त महीना खत्म होने तक क्लाउड चालू रहेगा।", "Radd ho gaya. Koi paisa nahi katega. Free mahina khatam hone tak cloud chalu rahega.")
                } else {
                    t("Cancelled. Cloud stays on until your paid month ends.", "रद्द हो गया। जिस महीने का पैसा दिया है, तब तक क्लाउड चालू रहेगा।", "Radd ho gaya. Jis mahine ka paisa diya hai, tab tak cloud chalu rahega.")
                })
            }
        }
    }

    /**
     * Copies local to cloud before the mode is switched, so the cloud already holds the data when
     * the app starts using it.
     */
    private fun moveToCloud() {
        runBusy(t("Uploading your data to the cloud…", "आपका डेटा क्लाउड पर जा रहा है…", "Aapka data cloud par ja raha hai…")) {
            KhataSync.copy(repositoryFor(StorageMode.LOCAL), repositoryFor(StorageMode.CLOUD))
            saveMode(StorageMode.CLOUD)
            _state.update { it.copy(noticeMessage = t("Now saving to the cloud. The copy on this phone is still kept.", "अब क्लाउड पर सेव होगा। इस फ़ोन वाली कॉपी भी बनी रहेगी।", "Ab cloud par save hoga. Is phone wali copy bhi bani rahegi.")) }
        }
    }

    // --- Plan activation (Razorpay Subscriptions) -----------------------------

    /**
     * Asks the createSubscription function for a subscription, then opens Razorpay checkout with it.
     */
    private fun startCheckout(activity: Activity, plan: String) {
        // openingPayment also records its label, which lets onAppResumed recognise this busy
        // state.
        runBusy(openingPayment()) {
            val res = functions.getHttpsCallable("createSubscription")
                .call(mapOf("plan" to plan, "account" to "1"))
                .await()
            @Suppress("UNCHECKED_CAST")
            val data = res.data as? Map<String, Any?> ?: error("Empty response from server")
            val label = if (plan == "phone") PHONE_PLAN_PRICE else CLOUD_PLAN_PRICE
            // These casts throw if the server leaves out either field or sends it as a non-string.
            val subscriptionId = data["subscriptionId"] as String
            val keyId = data["keyId"] as String
            val freeMonth = data["freeMonth"] as? Boolean ?: false

            // Kept as a fallback for onPaymentSuccess when the payment data carries no
            // subscription id.
            pendingSubscriptionId = subscriptionId
            // Exactly one pending flag is set, so finishPendingUpgrade completes the plan that was
            // actually bought.
            if (plan != "phone") { setPending(true); setPendingPhone(false) } else { setPendingPhone(true); setPending(false) }
            val user = auth.currentUser

            val options = JSONObject().apply {
                put("name", "Swarn Bahi")
                // The free-month text takes priority over the plan-specific text.
                put("description", if (freeMonth) "1 month free, then $label (autopay)" else if (plan == "phone") "Phone plan – $label (autopay)" else "Cloud backup – $label (autopay)")
                put("subscription_id", subscriptionId)
                put("theme", JSONObject().put("color", "#FF9800"))
                put("prefill", JSONObject().apply {
                    user?.email?.let { put("email", it) }
                    user?.displayName?.let { put("name", it) }
                })
            }

            // Set before opening, so a resume that arrives without any Razorpay callback can still
            // be detected.
            checkoutOpen = true
            // The result is delivered to the activity, which must call onPaymentSuccess or
            // onPaymentError.
            Checkout().apply { setKeyID(keyId) }.open(activity, options)
        }
    }

    private var pendingSubscriptionId: String? = null

    // One upgrade at a time, so two overlapping passes never copy the same data twice.
    private val upgradeLock = Mutex()

    // True from `startCheckout` until Razorpay reports back or the app is resumed.
    private var checkoutOpen = false
    /**
     * The exact busy text openingPayment last produced. onAppResumed compares against it.
     */
    internal var openingLabel: String? = null

    fun onPaymentSuccess(paymentId: String?, data: PaymentData?) {
        // busy is cleared first, so the runBusy call below is not blocked by the "opening payment"
        // label.
        checkoutOpen = false
        // The id in the payment data is preferred. A missing or blank id falls back to the one
        // saved in startCheckout.
        val subId = data?.data?.optString("razorpay_subscription_id")
            ?.takeIf { it.isNotBlank() }
            ?: pendingSubscriptionId
        val signature = data?.signature
        _state.update { it.copy(busy = null) }
        // Verification needs all three values. If any is missing, the pending flag simply waits
        // for the snapshot.
        if (paymentId != null && subId != null && signature != null) {
            runBusy(t("Confirming payment…", "पेमेंट की पुष्टि हो रही है…", "Payment confirm ho raha hai…")) {
                functions.getHttpsCallable("verifySubscriptionPayment")
                    .call(mapOf("paymentId" to paymentId, "subscriptionId" to subId, "signature" to signature))
                    .await()
                // Only a successful verify call reaches this line. If it throws, the saved id is
                // kept.
                pendingSubscriptionId = null
                // The pending flag is finished by finishPendingUpgrade once the plan shows up.
            }
        } else {
            // The pending flags stay set, so the upgrade still finishes once the plan turns on.
            _state.update {
                it.copy(noticeMessage = t("Confirming your autopay… Your plan turns on automatically in a minute.", "ऑटोपे की पुष्टि हो रही है… एक मिनट में आपका प्लान अपने आप चालू हो जाएगा।", "Autopay confirm ho raha hai… ek minute mein aapka plan apne aap chalu ho jayega."))
            }
        }
    }

    fun onPaymentError(code: Int, response: String?) {
        checkoutOpen = false
        // The response text is only logged. The user sees one of two fixed messages.
        Log.w(TAG, "Razorpay error $code: $response")
        // Code 0 means checkout was cancelled.
        val msg = if (code == 0) {
            t("Payment cancelled.", "पेमेंट रद्द हुआ।", "Payment radd hua.")
        } else {
            t(
                "Payment not completed. If you approved autopay, your plan turns on automatically in a minute.",
                "पेमेंट पूरा नहीं हुआ। अगर आपने ऑटोपे मंज़ूर किया है, तो एक मिनट में आपका प्लान अपने आप चालू हो जाएगा।",
                "Payment poora nahi hua. Agar aapne autopay manzoor kiya hai, to ek minute mein aapka plan apne aap chalu ho jayega.",
            )
        }
        // Pending flags are left as they are, so a plan that does turn on still completes.
        _state.update { it.copy(busy = null, errorMessage = msg) }
    }

    /**
     * Called when the app returns to the foreground. Clears the "opening payment" state if
     * checkout was left without a result.
     */
    fun onAppResumed() {
        // Only a busy label that is still the "opening payment" one is cleared. Any other busy
        // task keeps running undisturbed.
        if (!checkoutOpen || _state.value.busy != openingLabel) return
        checkoutOpen = false
        _state.update {
            it.copy(
                busy = null,
                noticeMessage = t(
                    "If you approved autopay, your plan turns on automatically in a minute.",
                    "अगर आपने ऑटोपे मंज़ूर किया है, तो एक मिनट में आपका प्लान अपने आप चालू हो जाएगा।",
                    "Agar aapne autopay manzoor kiya hai, to ek minute mein aapka plan apne aap chalu ho jayega.",
                ),
            )
        }
    }

    private fun openingPayment() = t("Opening payment…", "पेमेंट खुल रहा है…", "Payment khul raha hai…")
        .also { openingLabel = it }

    /**
     * A call is dropped without notice while another task is busy. Starting a task clears old
     * error and notice messages.
     */
    private fun runBusy(label: String, block: suspend () -> Unit) {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = label, errorMessage = null, noticeMessage = null) }
        viewModelScope.launch { runBusyBlock(label, block) }
    }

    internal fun friendlyError(e: Exception): String {
        // Checked before the general functions case, so an already-active plan gets its own
        // fallback text. Both cases prefer the server's message when there is one.
        if (e is com.google.firebase.functions.FirebaseFunctionsException &&
            e.code == com.google.firebase.functions.FirebaseFunctionsException.Code.ALREADY_EXISTS
        ) {
            return e.message ?: t("Your plan is already active.", "आपका प्लान पहले से चालू है।", "Aapka plan pehle se chalu hai.")
        }
        if (e is com.google.firebase.functions.FirebaseFunctionsException) {
            return e.message ?: t("Server error. Please try again.", "सर्वर में दिक्कत है। फिर से कोशिश करें।", "Server mein dikkat hai. Phir se koshish karein.")
        }
        // Offline is detected by substring, so any message containing "offline" or "network" in
        // any letter case gets the no-internet text.
        val offline = e.message?.contains("offline", ignoreCase = true) == true ||
            e.message?.contains("network", ignoreCase = true) == true
        return if (offline) t("No internet. Connect and try again — none of your data was changed.", "इंटरनेट नहीं है। जोड़कर फिर से कोशिश करें — आपका कोई डेटा नहीं बदला।", "Internet nahi hai. Jod kar phir se koshish karein — aapka koi data nahi badla.")
        else t("Something went wrong: ${e.message}. None of your data was deleted.", "कुछ गड़बड़ हुई: ${e.message}। आपका कोई डेटा नहीं हटा।", "Kuch gadbad hui: ${e.message}. Aapka koi data nahi hata.")
    }
}
