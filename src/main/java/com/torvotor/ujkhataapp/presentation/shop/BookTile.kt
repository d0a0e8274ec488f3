package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One tile of ShopBooksGrid; as a data class, tiles with equal fields compare equal.
 */
internal data class BookTile(val title: String, val sub: String, val icon: ImageVector, val color: Color, val route: String)
