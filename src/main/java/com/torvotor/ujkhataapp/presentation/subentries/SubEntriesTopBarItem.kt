/*
 * Renders the top bar of the sub-entries list, with a back button and a subtitle that counts
 * active and paid sub-entries. It reads the shared UI state on each composition, so the counts
 * follow that state. Back calls navigateUp.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.SubEntriesUiState
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar

internal class SubEntriesTopBarItem(private val navController: NavController, private val state: State<SubEntriesUiState>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // An entry counts as paid when cross is true and as active otherwise, so the two counts
        // add up to the list size. For example, 5 entries with 2 crossed show "3 active • 2 paid".
        KhataTopBar(
            title = t("Loan Installments", "कर्ज़ की किस्तें", "Karz ki kisht"),
            subtitle = t("${state.value.subEntries.count { !it.cross }} active • ${state.value.subEntries.count { it.cross }} paid",
                "${state.value.subEntries.count { !it.cross }} चालू • ${state.value.subEntries.count { it.cross }} चुकता",
                "${state.value.subEntries.count { !it.cross }} chalu • ${state.value.subEntries.count { it.cross }} chukta"),
            showBack = true,
            onBack = { navController.navigateUp() }
        )
    }
}
