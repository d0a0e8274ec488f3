/*
 * Draws the calculator's top bar as a callable object: built with the NavController, it is invoked
 * inside a list item with that item's LazyItemScope and shows a KhataTopBar whose back action
 * calls navigateUp.
 */
package com.torvotor.ujkhataapp.presentation.calculator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar

internal class LoanCalculatorHeader(private val navController: NavController) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        KhataTopBar(
            title    = t("Loan Calculator", "ब्याज कैलकुलेटर", "Byaj Calculator"),
            subtitle = t("Month-by-month breakdown", "महीने-दर-महीने हिसाब", "Mahine-dar-mahine hisaab"),
            showBack = true,
            onBack   = { navController.navigateUp() }
        )
    }
}
