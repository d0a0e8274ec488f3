/*
 * Renders the payment history section header with the current payment count in its title.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.presentation.common.SectionHeader

@Composable
internal fun PaymentsScreenHistoryHeaderItem(payments: State<List<Payment>>) {
    SectionHeader(
        title = t(
            "PAYMENT HISTORY (${payments.value.size})",
            "जमा का इतिहास (${payments.value.size})",
            "JAMA KA HISAAB (${payments.value.size})"
        )
    )
}
