package com.torvotor.ujkhataapp.presentation.shop

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.torvotor.ujkhataapp.core.utils.t

// opens the barcode scanner
private fun scan(
    context: android.content.Context, viewModel: ShopViewModel,
    keepScanning: androidx.compose.runtime.MutableState<Boolean>
) {
    // Starting the scanner needs a ComponentActivity; with any other context the call returns
    // without scanning.
    val activity = context as? ComponentActivity ?: return
    com.journeyapps.barcodescanner.ScanOptions().apply {
        setPrompt(t("Scan a barcode", "बारकोड स्कैन करें", "Barcode scan karein"))
        // The scanner beeps on each read and keeps a fixed orientation.
        setBeepEnabled(true); setOrientationLocked(true)
    }.also { options ->
        // The scan is started for a result: a read code is counted, and while keepScanning is on
        // the scanner opens again for the next tag. A cancelled scan brings no code.
        var launcher: ActivityResultLauncher<ScanOptions>? = null
        launcher = activity.activityResultRegistry.register("scan", ScanContract()) { result ->
            launcher?.unregister()
            val code = result.contents ?: return@register
            viewModel.auditScan(code)
            if (keepScanning.value) scan(context, viewModel, keepScanning)
        }
        launcher.launch(options)
    }
}
