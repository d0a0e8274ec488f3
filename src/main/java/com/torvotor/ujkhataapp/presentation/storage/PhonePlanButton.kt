/*
 * Draws a full-width outlined button that switches storage to the phone, and draws nothing when
 * storage is already local. On click it reads the current mode from the shared UI state. In cloud
 * mode it only raises the caller-owned confirmation flag; in any other mode it asks the view model
 * to switch at once, passing the activity.
 */
package com.torvotor.ujkhataapp.presentation.storage

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700

/**
 * onLocal and isBusy are copied at construction, so a new instance is needed to reflect changes,
 * while state and confirmMoveToLocal are read and written live.
 */
internal class PhonePlanButton(
    private val onLocal: Boolean,
    private val isBusy: Boolean,
    private val activity: Activity?,
    private val state: State<StorageUiState>,
    private val viewModel: StorageViewModel,
    private val confirmMoveToLocal: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        if (!onLocal) {
            // Because activity is a fixed val, an enabled button always has a non-null activity
            // for useLocal.
            val enabled = !isBusy && activity != null
            OutlinedButton(
                onClick = {
                    // Leaving cloud storage asks for confirmation first
                    if (state.value.mode == StorageMode.CLOUD) {
                        // Only the flag is set here; this path makes no storage call.
                        confirmMoveToLocal.value = true
                    } else activity?.let { viewModel.useLocal(it) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = enabled,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Brand700
                ),
                border = BorderStroke(1.5.dp, Brand500)
            ) {
                // The label gets the same state object, so it can follow mode changes.
                PhonePlanButtonLabel(state)
            }
        }
    }
}
