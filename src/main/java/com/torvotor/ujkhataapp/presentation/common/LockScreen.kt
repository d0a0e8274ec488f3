/*
 * Draws a full-screen lock gate and asks AppLock to unlock when the screen first enters
 * composition and again each time the button is pressed. Both triggers go through the same prompt
 * lambda, so they share one activity cast and one way of handling results. A single local state,
 * status, holds whatever message AppLock's callback passes back. When it is set, an extra line
 * appears under the subtitle. The button clears status before prompting again, so an old message
 * is removed as the new attempt starts.
 */
package com.torvotor.ujkhataapp.presentation.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

import com.torvotor.ujkhataapp.core.security.AppLock
import com.torvotor.ujkhataapp.core.theme.Brand400
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700
import com.torvotor.ujkhataapp.core.utils.t

/**
 * Full-screen lock gate.
 * On entry it auto-prompts the unlock via [AppLock]; the button retries it.
 */
@Composable
fun LockScreen() {
    val context = LocalContext.current
    // The safe cast gives null when the hosting context is not a FragmentActivity. In that case
    // prompt does nothing and the back handler does nothing, so only the static screen is shown.
    val activity = context as? FragmentActivity
    // Kept with remember so the message survives recompositions. Null means no message row is
    // drawn.
    var status by remember { mutableStateOf<String?>(null) }

    val prompt = {
        if (activity != null) {
            // The callback runs outside composition. Writing to status, a mutable state, triggers
            // a recomposition that shows the new text.
            AppLock.unlock(activity) { msg -> status = msg }
        }
    }

    // Auto-show the prompt the first time the lock screen appears.
    LaunchedEffect(Unit) { prompt() }

    // System back = send the app to background instead of revealing locked data.
    BackHandler { activity?.moveTaskToBack(true) }

    // The gradient runs top to bottom from Brand700 through Brand500 to Brand400, behind a column
    // centred in the box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Brand700, Brand500, Brand400))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The translucent white circle, 18 percent alpha, is 96 dp across and frames a 46 dp
            // lock icon.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .background(Color.White.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(46.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                t("Swarn Bahi is locked", "स्वर्ण बही लॉक है", "Swarn Bahi lock hai"),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                t("Your fingerprint or phone PIN opens it.",
                   "फ़िंगरप्रिंट या फ़ोन के PIN से खुलेगा।",
                   "Fingerprint ya phone ke PIN se khulega."),
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
            )
            // The spacer and the text sit inside let, so the 10 dp gap and the message appear and
            // disappear together with status.
            status?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    it, color = Color.White, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(28.dp))
            // Status is reset first, so text from an earlier attempt is gone before prompt runs.
            // If activity is null, a press only clears the message.
            Button(
                onClick = { status = null; prompt() },
                modifier = Modifier.height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Brand700),
            ) { Text(t("Unlock", "खोलें", "Kholein"), fontWeight = FontWeight.SemiBold) }
        }
    }
}
