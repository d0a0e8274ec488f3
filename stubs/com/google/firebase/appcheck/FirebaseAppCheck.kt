// Stand-in for com.google.firebase:firebase-appcheck (FirebaseAppCheck, AppCheckProviderFactory,
// Firebase.appCheck), which Maven Central does not serve. The stand-in services need no
// attestation, so installing a provider factory is accepted and does nothing else.
package com.google.firebase.appcheck

import com.google.firebase.Firebase

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) = Unit

    companion object {
        private val shared by lazy { FirebaseAppCheck() }

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = shared
    }
}

val Firebase.appCheck: FirebaseAppCheck
    get() = FirebaseAppCheck.getInstance()
