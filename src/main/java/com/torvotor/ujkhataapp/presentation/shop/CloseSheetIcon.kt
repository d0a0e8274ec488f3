/*
 * Provides a close icon whose contentDescription is null, so accessibility services treat it as
 * decorative.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val closeSheetIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = null) }
