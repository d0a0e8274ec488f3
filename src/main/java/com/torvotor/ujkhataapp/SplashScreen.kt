/*
 * Draws a static full-screen splash: a brand-colour gradient background with a rupee badge centred
 * above a small white loading spinner, with no parameters, state or callbacks.
 */
package com.torvotor.ujkhataapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.theme.Brand300
import com.torvotor.ujkhataapp.core.theme.Brand400
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700

@Composable
fun SplashScreen() {
    // The gradient runs from Brand700 at the top through Brand500 to Brand400 at the bottom, and
    // contentAlignment centres the Column both horizontally and vertically.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Brand700,
                        Brand500,
                        Brand400
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Arrangement.Top only orders children within the Column's own wrapped height, so the
        // badge and loader stay together as one block in the middle of the screen.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Rupee badge on a translucent rounded square
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .background(
                        color = Brand300.copy(alpha = 0.25f),
                        shape = RoundedCornerShape(24.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The white glyph sits over a Brand300 square at 25% alpha, so the gradient shows
                // through the badge behind it.
                Text(
                    text = "₹",
                    style = MaterialTheme.typography.displayMedium,
                    color = Color.White,
                    fontWeight = FontWeight.Black
                )
            }

            // The stacked block is 140 dp tall: 88 dp badge + 24 dp gap + 28 dp loader.
            Spacer(modifier = Modifier.height(24.dp))

            // Thin white loader
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Color.White.copy(alpha = 0.8f),
                strokeWidth = 2.5.dp
            )
        }
    }
}
