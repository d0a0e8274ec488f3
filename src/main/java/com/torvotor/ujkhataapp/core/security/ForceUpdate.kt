package com.torvotor.ujkhataapp.core.security

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Version-gate driven by `config/app` in Firestore:
 *   - `latestVersionCode` → an update exists.
 *   - `minVersionCode`    → installs below this are too old to use.
 *
 * The APK is downloaded from [DOWNLOAD_URL].
 */
object ForceUpdate {
    /**
     * Installed build is below minVersionCode.
     */
    var required by mutableStateOf(false)
        private set

    /** A newer build exists. */
    var available by mutableStateOf(false)
        private set

    /** Whether the user dismissed the update notice. */
    var dismissed by mutableStateOf(false)

    const val DOWNLOAD_URL = "https://downloads.example/app-release.apk"

    fun start() {
        // The listener pushes every change to the document. An error gives a null snapshot, which
        // keeps the last flags.
        FirebaseFirestore.getInstance().document("config/app")
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // 3L is this build's version code.
                val min = snap.getLong("minVersionCode")
                // A missing field leaves the gate open. Example: minVersionCode 4 sets required; 3
                // or absent does not.
                required = min != null && 3L < min
                val latest = snap.getLong("latestVersionCode")
                available = latest != null && 3L < latest
            }
    }

    fun openDownload(context: Context) {
        // startActivity throws ActivityNotFoundException if nothing can view the URL.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL)))
    }
}
