// Stand-in for the sign-in screen of com.google.android.gms:play-services-auth, which Maven
// Central does not serve: finishes at once with RESULT_OK for the local user.
package com.google.android.gms.auth.api.signin.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class SignInHubActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent())
        finish()
    }
}
