/*
 * Runs Google sign-in from the state of an AuthViewModel. On first composition it asks the view
 * model to set up sign-in. The button clears any old error and launches the intent from
 * getSignInIntent. Three fields of the state drive the screen: isLoggedIn triggers navigation,
 * isSigningIn disables the button and shows a spinner, and a non-null error shows a closable
 * banner. The screen keeps no state of its own.
 */
package com.torvotor.ujkhataapp.presentation.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.R
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700
import com.torvotor.ujkhataapp.core.theme.Brand800
import com.torvotor.ujkhataapp.core.theme.ErrorBg
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.t

/**
 * Google sign-in. The Google account picker is started for a result, which goes back to
 * [AuthViewModel.handleSignInResult]; once the state holds a user, [onLoggedIn] is called.
 */
@Composable
fun LoginScreen(authViewModel: AuthViewModel, onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    // collectAsState recomposes the screen on every new state the view model publishes.
    val state by authViewModel.state.collectAsState()

    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { authViewModel.initGoogleSignIn(context) }

    // A cancelled or failed pick is passed on as well; the view model turns it into an error.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> authViewModel.handleSignInResult(result.data) }

    // Keyed on isLoggedIn, the effect reruns only when the flag changes, and the if ignores the
    // false case. If the state already holds a user on first composition, onLoggedIn fires
    // straight away.
    LaunchedEffect(state.isLoggedIn) {
        if (state.isLoggedIn) onLoggedIn()
    }

    // Brand800 at the top fades to Brand500 at the bottom behind the whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Brand800, Brand700, Brand500))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A translucent white disc under the book icon.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .background(Color.White.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = null,
                    modifier = Modifier.size(46.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.height(20.dp))
            // The app name comes from resources, not from t, so the in-app language choice does
            // not select it.
            Text(
                stringResource(R.string.app_name),
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                t(
                    "Sign in to open your khata.",
                    "अपना खाता खोलने के लिए लॉग इन करें।",
                    "Apna khata kholne ke liye login karein.",
                ),
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
            )

            // The spacer is inside the let, so no gap appears above the button when there is no
            // error.
            state.error?.let {
                Spacer(Modifier.height(16.dp))
                // The end padding is only 4dp because the trailing IconButton has its own touch
                // area.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ErrorBg, RoundedCornerShape(14.dp))
                        .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = UnpaidRed, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) makes a long message wrap while the close button stays at the
                    // end.
                    Text(
                        it,
                        color = UnpaidRed,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // The banner stays only as long as state.error is non-null.
                    IconButton(onClick = authViewModel::clearError) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = t("Dismiss", "बंद करें", "Band karein"),
                            tint = UnpaidRed,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
            // clearError runs first, so an earlier message does not stay up during the new
            // attempt. enabled = !isSigningIn blocks a second launch while one attempt is in
            // progress.
            Button(
                onClick = {
                    authViewModel.clearError()
                    launcher.launch(authViewModel.getSignInIntent())
                },
                enabled = !state.isSigningIn,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Brand700),
            ) {
                // The button is disabled in this branch, so Material's default disabled colours
                // apply instead of the white container. The spinner keeps Brand700 because its
                // colour is set directly.
                if (state.isSigningIn) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = Brand700,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(t("Signing in…", "लॉग इन हो रहा है…", "Login ho raha hai…"), fontWeight = FontWeight.SemiBold)
                } else {
                    // The same SemiBold weight is used as in the signing-in label, so the text
                    // does not change weight when the state flips.
                    Text(
                        t("Continue with Google", "Google से लॉग इन करें", "Google se login karein"),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
