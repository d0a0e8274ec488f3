package com.torvotor.ujkhataapp

import android.app.Application

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.security.AppCheckSetup
import com.torvotor.ujkhataapp.core.security.AppLock
import com.torvotor.ujkhataapp.core.security.ForceUpdate
import com.torvotor.ujkhataapp.core.utils.AppMode
import com.torvotor.ujkhataapp.core.utils.FreeUsage
import com.torvotor.ujkhataapp.core.utils.InterestRules
import com.torvotor.ujkhataapp.core.utils.Lang
import com.torvotor.ujkhataapp.core.utils.ShopGst

/**
 * onCreate runs once per process before any activity starts, so every init here is called before
 * the first screen.
 */
class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Load the chosen language before any UI draws
        Lang.init(this)
        // Restore the saved app mode
        AppMode.init(this)
        // App-lock enabled flag
        AppLock.init(this)
        // Load saved interest rules
        InterestRules.init(this)
        // Saved GST setting
        ShopGst.init(this)
        // Free-usage counters across restarts
        FreeUsage.init(this)

        // Initialize Firebase before App Check
        FirebaseApp.initializeApp(this)

        // App Check: install the provider before any Firebase data access
        AppCheckSetup.install()

        // Start the update availability check
        ForceUpdate.start()

        // Initialize the photo store and retry pending photo uploads once a user is signed in
        PhotoStore.init(this)
        // The listener fires once on registration with the current state, so PhotoStore.init must
        // come first; a user already signed in triggers a retry at once.
        FirebaseAuth.getInstance().addAuthStateListener { auth ->
            if (auth.currentUser != null) {
                // Sign-outs also fire the listener; the null check skips the retry then.
                PhotoStore.retryPendingInBackground()
            }
        }
    }
}
