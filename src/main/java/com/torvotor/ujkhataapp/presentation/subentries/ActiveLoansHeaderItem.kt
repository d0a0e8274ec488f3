/*
 * Renders a section header inside a lazy list that shows how many active loans it was given. The
 * count is the size of the list passed at construction.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.common.SectionHeader

internal class ActiveLoansHeaderItem(private val active: List<SubEntry>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // All three label variants embed the same count, so an empty list shows (0).
        SectionHeader(t(
            "ACTIVE LOANS (${active.size})",
            "चालू कर्ज़ (${active.size})",
            "CHALU KARZ (${active.size})"
        ))
    }
}
