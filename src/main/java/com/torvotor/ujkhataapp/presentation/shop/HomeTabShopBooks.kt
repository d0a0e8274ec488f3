/*
 * Wraps ShopBooksGrid as a lazy-list item, passing the shop state and NavController through
 * unchanged.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// ── Shop books grid ─────────────────────────────────────────────────────────

@Composable
fun LazyItemScope.HomeTabShopBooks(
    state: ShopUiState,
    navController: NavController,
) {
    ShopBooksGrid(state, navController)
}
