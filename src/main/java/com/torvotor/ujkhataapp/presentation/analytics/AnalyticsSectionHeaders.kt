/*
 * Supplies the analytics list's section headers as composable item lambdas with a LazyItemScope
 * receiver, each drawing a SectionHeader whose title is t applied to three strings.
 */
package com.torvotor.ujkhataapp.presentation.analytics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.SectionHeader

/**
 * Single lambda instances for the section headers of the analytics list.
 */
internal object AnalyticsSectionHeaders {
    /**
     * Header placed above the customers with the largest outstanding balances.
     */
    internal val topCustomersHeader: @Composable (LazyItemScope.() -> Unit) = {
        SectionHeader(
            title = t(
                "TOP OUTSTANDING CUSTOMERS",
                "सबसे ज़्यादा बकाया वाले ग्राहक",
                "SABSE ZYADA BAAKI WALE GRAHAK",
            ),
        )
    }

    /**
     * Header placed above the risk summary items.
     */
    internal val riskSummaryHeader: @Composable (LazyItemScope.() -> Unit) = {
        SectionHeader(
            title = t("RISK SUMMARY", "जोखिम का हाल", "RISK KA HAAL"),
        )
    }

}
