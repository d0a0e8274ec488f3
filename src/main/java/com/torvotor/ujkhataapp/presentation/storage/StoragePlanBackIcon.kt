/*
 * Shows a white back-arrow icon, with its content description chosen by t from three language
 * versions of "Back".
 */
package com.torvotor.ujkhataapp.presentation.storage

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.torvotor.ujkhataapp.core.utils.t

@Composable
internal fun StoragePlanBackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Back", "वापस", "Wapas"), tint = Color.White)
}
