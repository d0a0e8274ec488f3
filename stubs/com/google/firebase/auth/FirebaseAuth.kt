// Stand-in for com.google.firebase:firebase-auth (FirebaseAuth), which Maven Central does not serve.
// Keeps the signed-in user in memory; auth-state listeners run on the main thread, once on
// registration and again on every sign-in and sign-out, as the real service does.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /** Signs in the user the credential's id token names; the uid is derived from the token. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken?.takeIf { it.isNotBlank() }
            ?: return Tasks.forException(FirebaseException("The supplied auth credential is malformed."))
        val user = FirebaseUser.fromIdToken(token)
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun notifyListeners() {
        listeners.forEach { l -> main.post { if (l in listeners) l.onAuthStateChanged(this) } }
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
