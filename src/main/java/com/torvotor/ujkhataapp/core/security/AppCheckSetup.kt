package com.torvotor.ujkhataapp.core.security

import com.google.firebase.Firebase
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

/**
 * Firebase App Check with the Play Integrity provider, so Firebase calls carry
 * an attestation that they come from a genuine build of the app.
 */
object AppCheckSetup {
    /**
     * Call once at startup, before other Firebase services are used, so their requests can carry
     * App Check tokens.
     */
    fun install() {
        Firebase.appCheck.installAppCheckProviderFactory(
            PlayIntegrityAppCheckProviderFactory.getInstance()
        )
    }
}
