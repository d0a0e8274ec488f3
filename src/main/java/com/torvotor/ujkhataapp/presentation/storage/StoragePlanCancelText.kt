/*
 * Shows a Cancel label in UnpaidRed, with its text chosen by t from three language versions.
 */
package com.torvotor.ujkhataapp.presentation.storage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.t

/**
 * Declared on RowScope, so it can only be called inside a Row's content.
 */
@Composable
internal fun RowScope.StoragePlanCancelText() {
    Text(t("Cancel", "रद्द करें", "Radd karein"), color = UnpaidRed)
}
