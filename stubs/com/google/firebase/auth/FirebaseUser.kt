// Stand-in for com.google.firebase:firebase-auth (FirebaseUser, AuthResult, AuthCredential,
// GoogleAuthProvider), which Maven Central does not serve.
package com.google.firebase.auth

import java.security.MessageDigest

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
) {
    internal companion object {
        /** Prefix of the id tokens the Google Sign-In stand-in issues; the e-mail follows it. */
        const val LOCAL_TOKEN_PREFIX = "local-google:"

        /** The same token always gives the same 28-character uid. */
        fun fromIdToken(idToken: String): FirebaseUser {
            val digest = MessageDigest.getInstance("SHA-256").digest(idToken.toByteArray())
            val uid = digest.joinToString("") { "%02x".format(it) }.take(28)
            val email = idToken.removePrefix(LOCAL_TOKEN_PREFIX).takeIf { idToken.startsWith(LOCAL_TOKEN_PREFIX) && "@" in it }
            return FirebaseUser(uid, email, email?.substringBefore('@'))
        }
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
