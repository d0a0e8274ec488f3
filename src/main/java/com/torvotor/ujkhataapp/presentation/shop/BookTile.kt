package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; as a data class, tiles with equal fields compare equal.
 */
private data class BookTile(val title: String, val sub: String, val icon: ImageVector, val color: Color, val route: String)
