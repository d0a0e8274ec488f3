/*
 * Builds the top bar for the customers screen. The subtitle shows a count of the customer list,
 * and the actions are a language toggle, two buttons that navigate by route, and an account menu.
 * The auth and theme view models are only handed on to that account menu. Each piece of text is
 * given to t in three forms: English, Devanagari and romanised.
 */
package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.CustomersUiState
import com.torvotor.ujkhataapp.presentation.ThemeViewModel
import com.torvotor.ujkhataapp.presentation.auth.AuthViewModel
import com.torvotor.ujkhataapp.presentation.common.AccountMenu
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar
import com.torvotor.ujkhataapp.presentation.common.LanguageToggle
import com.torvotor.ujkhataapp.presentation.navigation.Screen

/**
 * Taking State rather than the value keeps the read of state.value inside this function, so the
 * bar recomposes when the customer list changes.
 */
@Composable
internal fun CustomerTopBarItem(
    state: State<CustomersUiState>,
    navController: NavController,
    authViewModel: AuthViewModel,
    themeViewModel: ThemeViewModel
) {
    // The subtitle counts state.value.customers, not filtered, which SectionHeaderItem uses for
    // its results count. Both onClick lambdas are remembered per navController, so they are
    // rebuilt only when the controller changes.
    KhataTopBar(
        title    = t("Swarn Bahi", "स्वर्ण बही", "Swarn Bahi"),
        subtitle = t("${state.value.customers.size} customers",
            "${state.value.customers.size} ग्राहक",
            "${state.value.customers.size} grahak"),
        actions  = {
            LanguageToggle()
            IconButton(
                onClick = remember(navController) { { navController.navigate(Screen.Calculator.route) } }
            ) {
                // The icon is drawn at 22dp, and its content description is a literal string that
                // is not passed through t.
                Icon(Icons.Outlined.Calculate, contentDescription = "Calculator",
                    modifier = Modifier.size(22.dp))
            }
            IconButton(
                onClick = remember(navController) { { navController.navigate(Screen.Analytics.route) } }
            ) {
                Icon(Icons.Rounded.BarChart, contentDescription = "Analytics",
                    modifier = Modifier.size(22.dp))
            }
            AccountMenu(authViewModel = authViewModel, themeViewModel = themeViewModel, navController = navController)
        }
    )
}
