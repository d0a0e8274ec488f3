/*
 * Draws the header above the recent bills. The "See all" label is passed only when recent holds at
 * least one invoice; otherwise null is passed. onOpenBills is passed in both cases.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.presentation.common.SectionHeader

@Composable
fun LazyItemScope.HomeTabRecentHeader(
    recent: List<Invoice>,
    onOpenBills: () -> Unit,
) {
    // Recent bills
    SectionHeader(
        t("RECENT BILLS", "हाल के बिल", "HAAL KE BILL"),
        if (recent.isNotEmpty()) t("See all", "सभी देखें", "Sab dekhein") else null,
        onOpenBills,
    )
}
