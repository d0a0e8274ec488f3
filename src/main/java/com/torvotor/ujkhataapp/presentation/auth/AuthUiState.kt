/*
 * Holds the sign-in screen's state, where isLoggedIn is true only while user is non-null.
 */
package com.torvotor.ujkhataapp.presentation.auth

import com.google.firebase.auth.FirebaseUser

data class AuthUiState(
    val user: FirebaseUser? = null,
    val isLoading: Boolean = true,
    val isSigningIn: Boolean = false,
    val error: String? = null,
) { val isLoggedIn get() = user != null }
