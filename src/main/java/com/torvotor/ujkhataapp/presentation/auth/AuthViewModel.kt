/*
 * Drives Google sign-in into Firebase Auth and exposes the outcome as a StateFlow of AuthUiState.
 * The starting user is read from the auth instance at construction, and a listener keeps it
 * current afterwards. The caller must run initGoogleSignIn before getSignInIntent, launch that
 * intent, and pass the returned Intent to handleSignInResult. That method exchanges the Google ID
 * token for a Firebase credential. Any failure becomes a message in error, which stays until
 * clearError, signOut or the next attempt.
 */
package com.torvotor.ujkhataapp.presentation.auth

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.torvotor.ujkhataapp.core.utils.t
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class AuthViewModel : ViewModel() {

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private var googleSignInClient: GoogleSignInClient? = null
    // Keeps user in sync with later sign-ins and sign-outs; every callback also clears isLoading.
    // Removed in onCleared, so the process-wide auth keeps no cleared view model.
    private val authListener = FirebaseAuth.AuthStateListener { fa ->
        _state.update { it.copy(user = fa.currentUser, isLoading = false) }
    }

    init {
        // Reads the current user directly, so the state does not depend on when the listener first
        // fires.
        _state.update { it.copy(user = auth.currentUser, isLoading = false) }
        auth.addAuthStateListener(authListener)
    }

    override fun onCleared() = auth.removeAuthStateListener(authListener)

    /**
     * Builds the Google sign-in client from the default_web_client_id string resource.
     * Does nothing if the client already exists.
     */
    fun initGoogleSignIn(context: Context) {
        if (googleSignInClient != null) return           // idempotent
        // Looks the resource up by name at runtime, so a missing resource yields 0 instead of
        // failing at compile time.
        val resId = context.resources.getIdentifier(
            "default_web_client_id", "string", context.packageName,
        )
        // Throws IllegalArgumentException when the id is 0 and leaves the client null, so
        // getSignInIntent will fail too.
        require(resId != 0) {
            "default_web_client_id string not found. " +
                "Re-download google-services.json after enabling Google Sign-In in Firebase Console."
        }
        val clientId = context.getString(resId)
        // Requests an ID token for clientId plus email and profile, and that token is what
        // handleSignInResult needs.
        val options = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .requestProfile()
            .build()
        googleSignInClient = GoogleSignIn.getClient(context, options)
    }

    fun getSignInIntent(): Intent {
        // Throws IllegalStateException while the client is still null.
        return googleSignInClient?.signInIntent
            ?: error("Call initGoogleSignIn(context) before getSignInIntent()")
    }

    fun handleSignInResult(data: Intent?) {
        viewModelScope.launch {
            // Clears any earlier error and marks the attempt as in progress before the first
            // await.
            _state.update { it.copy(isSigningIn = true, error = null) }
            try {
                // getResult throws ApiException when the intent carries a failure, such as a
                // cancelled picker, and that lands in the first catch.
                val account = GoogleSignIn
                    .getSignedInAccountFromIntent(data)
                    .getResult(ApiException::class.java)
                // A missing token is raised as a plain Exception, so its message reaches error
                // through the second catch.
                val idToken = account.idToken
                    ?: throw Exception("Google ID token was null — check SHA-1 in Firebase Console.")
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                val result = auth.signInWithCredential(credential).await()
                // Sets user directly, and the auth listener also reports the same sign-in.
                _state.update { it.copy(user = result.user, isSigningIn = false, error = null) }
            } catch (e: ApiException) {
                // Known status codes get fixed texts, and any other code is shown by its number in
                // the else text.
                val msg = when (e.statusCode) {
                    GoogleSignInStatusCodes.SIGN_IN_CANCELLED   ->
                        t("Sign-in cancelled.",      "लॉग इन रद्द हुआ।",          "Login radd hua.")
                    CommonStatusCodes.NETWORK_ERROR       ->
                        t("No internet connection.", "इंटरनेट नहीं है।",            "Internet nahi hai.")
                    GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS ->
                        t("Sign-in already in progress.", "लॉग इन पहले से चल रहा है।", "Login pehle se chal raha hai.")
                    CommonStatusCodes.DEVELOPER_ERROR ->
                        "Developer error — SHA-1 fingerprint missing in Firebase Console."
                    else -> t(
                        "Google sign-in failed (code ${e.statusCode}).",
                        "Google लॉग इन नहीं हुआ (कोड ${e.statusCode})।",
                        "Google login nahi hua (code ${e.statusCode}).",
                    )
                }
                _state.update { it.copy(isSigningIn = false, error = msg) }
            } catch (e: Exception) {
                // ApiException is caught first, so this branch only sees other failures and uses a
                // fallback text when the message is null.
                _state.update { it.copy(isSigningIn = false, error = e.message ?: t("Sign-in failed", "लॉग इन नहीं हुआ", "Login nahi hua")) }
            }
        }
    }

    fun signOut() {
        // Signs out of Firebase and then, if it was built, the Google client, whose returned task
        // is not awaited.
        auth.signOut()
        googleSignInClient?.signOut()
        // Clears user at once instead of waiting for the listener.
        _state.update { it.copy(user = null, error = null) }
    }

    /**
     * Leaves user and the loading flags unchanged.
     */
    fun clearError() = _state.update { it.copy(error = null) }
}
