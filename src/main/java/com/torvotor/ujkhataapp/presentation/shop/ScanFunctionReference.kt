package com.torvotor.ujkhataapp.presentation.shop

import android.app.Activity
import com.journeyapps.barcodescanner.ScanContract
import com.torvotor.ujkhataapp.core.utils.t

// opens the barcode scanner
private fun scan(
    context: android.content.Context, viewModel: ShopViewModel,
    keepScanning: androidx.compose.runtime.MutableState<Boolean>
) {
    // Starting the scanner needs an Activity; with any other context the call returns without
    // scanning.
    val activity = context as? Activity ?: return
    com.journeyapps.barcodescanner.ScanOptions().apply {
        setPrompt(t("Scan a barcode", "बारकोड स्कैन करें", "Barcode scan karein"))
        // The scanner beeps on each read and keeps a fixed orientation.
        setBeepEnabled(true); setOrientationLocked(true)
    }.let { ScanContract().createIntent(context, it) }.also { intent ->
        activity.startActivity(intent)
    }
}
