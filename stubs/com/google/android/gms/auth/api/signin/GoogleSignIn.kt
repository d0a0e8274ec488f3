// Stand-in for com.google.android.gms:play-services-auth (GoogleSignIn, GoogleSignInClient,
// GoogleSignInStatusCodes), which Maven Central does not serve. GoogleSignInOptions and
// GoogleSignInAccount are the real classes from play-services-base. The sign-in intent opens
// SignInHubActivity, which signs in a local user at once; a result with no data counts as cancelled.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

object GoogleSignIn {

    /** The account SignInHubActivity signs in unless the result names another ("authAccount"). */
    private const val LOCAL_EMAIL = "local.user@localhost"

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(context.applicationContext)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data == null) {
            return Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        }
        val email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: LOCAL_EMAIL
        // zaa is the real class's public factory (id, idToken, email, displayName, givenName,
        // familyName, photoUrl, expiry in seconds, obfuscated id, granted scopes).
        val account = GoogleSignInAccount.zaa(
            email, "local-google:$email", email, email.substringBefore('@'), null, null, null,
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 3600, email, emptySet<Scope>(),
        )
        return Tasks.forResult(account)
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {

    val signInIntent: Intent
        get() = Intent(context, SignInHubActivity::class.java)

    fun signOut(): Task<Void> = Tasks.forResult(null)
}

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501
    const val SIGN_IN_CURRENTLY_IN_PROGRESS = 12502
}
