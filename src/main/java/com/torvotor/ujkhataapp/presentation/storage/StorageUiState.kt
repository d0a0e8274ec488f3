package com.torvotor.ujkhataapp.presentation.storage

/** UI state for the storage mode and subscription. */
data class StorageUiState(
    val uid: String? = null,
    /** True once the user-scoped storage mode has been read from DataStore. */
    val modeLoaded: Boolean = false,
    val mode: StorageMode? = null,
    val subscriptionLoaded: Boolean = false,
    /** True when plan status was restored from the local cache. */
    val planFromCache: Boolean = false,
    /** Subscription period end, in ms. */
    val paidUntil: Long? = null,
    /** Plan name from the subscription; "phone" marks a phone-only plan. */
    val plan: String? = null,
    val subscriptionStatus: String? = null,
    val cancelAtPeriodEnd: Boolean = false,
    val lifetime: Boolean = false,
    val trialUsed: Boolean = false,
    /** Time of the first charge, in ms; the free month runs until then. */
    val firstChargeAt: Long? = null,
    val pendingCloud: Boolean = false,
    val pendingPhone: Boolean = false,
    val busy: String? = null,
    val errorMessage: String? = null,
    val noticeMessage: String? = null
) {
    /** True once a server truth is available — backend sync OR cached status. */
    val planKnown: Boolean get() = subscriptionLoaded || planFromCache

    /** A plan is active when it is lifetime or paid until a time still in the future. */
    val hasActivePlan: Boolean
        get() = lifetime || (paidUntil ?: 0L) > System.currentTimeMillis()

    /** Cloud access needs an active plan that is lifetime or not phone-only. */
    val hasCloudPlan: Boolean
        get() = hasActivePlan && (lifetime || plan != "phone")

    /** "cloud" or "phone" for the active plan, or null when no plan is active. */
    val activePlan: String? get() = when {
        // Checked first, so "phone" below is only returned for an active plan. An expired plan
        // gives null, whatever its name.
        !hasActivePlan -> null
        // Lifetime counts as cloud even when plan is "phone". A null paidUntil reads as 0, so
        // without lifetime the plan is inactive.
        hasCloudPlan -> "cloud"
        else -> "phone"
    }

    /** Free month running: subscription authenticated and the first charge still ahead. */
    val inFreeMonth: Boolean
        get() = subscriptionStatus == "authenticated" && (firstChargeAt ?: 0L) > System.currentTimeMillis()

    /** True once the user is known and this user's storage mode has been restored. */
    val isReady: Boolean get() = uid != null && modeLoaded

    /**
     * CLOUD mode without a cloud plan, once the server has answered; a cached status alone
     * does not count. A phone-only plan never gives cloud access.
     */
    val cloudPlanExpired: Boolean
        get() = mode == StorageMode.CLOUD && subscriptionLoaded && !hasCloudPlan

    /** LOCAL mode whose plan has a known expiry date that has passed, once the server has answered. */
    val phonePlanExpired: Boolean
        get() = mode == StorageMode.LOCAL && subscriptionLoaded && !hasActivePlan && paidUntil != null
}
