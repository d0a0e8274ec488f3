/*
 * Draws two update prompts: a blocking full-screen gate and a closable banner for the top of the
 * app. Neither checks any condition itself, so whether one is shown is decided by the caller. Both
 * send the download through ForceUpdate.openDownload with the current context. The gate stops taps
 * and the back key from reaching anything beneath it. The banner's close button only writes
 * ForceUpdate.dismissed and never reads it.
 */
package com.torvotor.ujkhataapp.core.security

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.utils.t

/**
 * Full-screen gate drawn over everything while the installed build is below minVersionCode.
 * It takes every touch, and back only sends the app to the background, so the only way on is
 * the download.
 */
@Composable
fun ForceUpdateScreen() {
    // Taken once per composition and shared by the back handler and the download click.
    val context = LocalContext.current

    // The back press is consumed whenever this screen is composed. If the context is not itself an
    // Activity, as? gives null and back then does nothing at all.
    BackHandler { (context as? Activity)?.moveTaskToBack(true) }

    // The background is drawn before systemBarsPadding, so it also fills behind the bars. The
    // no-op clickable covers the whole screen, so taps never reach content underneath. indication
    // = null removes the ripple, and remember keeps one interaction source across recompositions.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {}
            .systemBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The column sizes to its content, so the outer Box's contentAlignment is what centres it
        // on the screen.
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the headline below already says what the
                // screen is about.
                Icon(
                    Icons.Default.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            Spacer(Modifier.height(20.dp))
            // t is given the English, Hindi and Hinglish texts of the headline.
            Text(
                t("Update required", "अपडेट ज़रूरी है", "Update zaroori hai"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // onSurfaceVariant makes the explanation visually weaker than the headline above it.
            Text(
                t(
                    "This version of the app is no longer supported. Download the new version " +
                        "to keep using it. Your data is not deleted.",
                    "ऐप का यह वर्ज़न अब नहीं चलेगा। ऐप चलाते रहने के लिए नया वर्ज़न डाउनलोड " +
                        "करें। आपका डेटा नहीं हटेगा।",
                    "App ka yeh version ab nahi chalega. App chalate rehne ke liye naya version " +
                        "download karein. Aapka data nahi hatega.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            // Only the height is fixed; the width follows the button's content.
            Button(
                onClick = { ForceUpdate.openDownload(context) },
                modifier = Modifier.height(52.dp),
                shape = RoundedCornerShape(16.dp),
                content = downloadButtonText,
            )
        }
    }
}

/**
 * Primary-coloured notice that a newer build exists. It sits above the app's content, which
 * consumes the status-bar inset itself, so the banner pads for the status bar on its own.
 * Closing it only hides it for this run.
 */
@Composable
fun UpdateBanner() {
    // Read here so the download click below has a context to open from.
    val context = LocalContext.current
    // contentColor is onPrimary, so the Icon and Text below, which set no colour of their own,
    // draw in onPrimary on the primary background.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
    ) {
        // The status-bar inset is added inside the Surface, so the primary colour also fills
        // behind the status bar. The end padding is only 4dp because the trailing IconButton
        // brings its own touch area.
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the message all the width the two buttons leave. A long message
            // wraps instead of pushing the buttons off the row.
            Text(
                t("A new version is available.", "नया वर्ज़न आ गया है।", "Naya version aa gaya hai."),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { ForceUpdate.openDownload(context) }, content = updateButtonText)
            // This only sets the flag. The banner stays on screen until whatever composes it stops
            // doing so.
            IconButton(onClick = { ForceUpdate.dismissed = true }, content = closeIcon)
        }
    }
}
