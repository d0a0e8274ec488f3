/*
 * Scans a tag and hands its value to a callback; TagLabelPdf puts the tag-no, or the id, into the
 * QR it prints, so that is the value this returns.
 */
package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Opens the Google Play services (ML Kit) code scanner and reports the trimmed,
 * non-empty raw value of the scanned code.
 */
object TagScanner {

    /**
     * Both callbacks run later, from the scan task's listeners. If a code's raw value is null or
     * blank after trimming, neither callback is called.
     */
    fun scan(
        context: Context,
        onResult: (String) -> Unit,
        onError: (String) -> Unit = {},
    ) {
        // Only these five formats are detected. Auto-zoom lets the scanner zoom in on small codes,
        // such as those on 25 mm labels.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_DATA_MATRIX,
            )
            .enableAutoZoom()
            .build()
        GmsBarcodeScanning.getClient(context, options)
            .startScan()
            .addOnSuccessListener { barcode ->
                barcode.rawValue?.trim()?.takeIf { it.isNotEmpty() }?.let(onResult)
            }
            .addOnFailureListener {
                // The exception is dropped. Every failure passes the same text to t, given in
                // three variants.
                onError(
                    t(
                        "Couldn't open the scanner. Update Google Play services and try again.",
                        "स्कैनर नहीं खुला। Google Play services अपडेट करके फिर कोशिश करें।",
                        "Scanner nahi khula. Google Play services update karke phir try karein.",
                    ),
                )
            }
    }
}
