// Stand-in for com.google.firebase:firebase-appcheck-playintegrity
// (PlayIntegrityAppCheckProviderFactory), which Maven Central does not serve.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val shared by lazy { PlayIntegrityAppCheckProviderFactory() }

        @JvmStatic
        fun getInstance(): PlayIntegrityAppCheckProviderFactory = shared
    }
}
