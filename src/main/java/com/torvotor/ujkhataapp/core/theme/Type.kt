/*
 * Material 3 typography, with every text style left at its defaults.
 */
package com.torvotor.ujkhataapp.core.theme

import androidx.compose.material3.Typography

val AppTypography = Typography()
