package com.torvotor.ujkhataapp.core.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

val AppTypography = Typography()

val monoFont: FontFamily = FontFamily.Monospace
