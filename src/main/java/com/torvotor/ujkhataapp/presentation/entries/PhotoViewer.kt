package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.utils.t
import java.io.File

/** Full-screen view of a stored photo, fetched through [PhotoStore.ensureLocal]. */
@Composable
fun PhotoViewer(photoId: String, title: String, onClose: () -> Unit) {
    var file by remember(photoId) { mutableStateOf<File?>(null) }
    var loading by remember(photoId) { mutableStateOf(true) }
    LaunchedEffect(photoId) {
        file = if (photoId.isBlank()) null else PhotoStore.ensureLocal(photoId)
        loading = false
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val f = file
            when {
                f != null -> AsyncImage(model = f, contentDescription = title,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
                else -> Text(t("Photo not available", "फ़ोटो नहीं मिली", "Photo nahi mili"),
                    color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f))
                    .statusBarsPadding().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, t("Close", "बंद करें", "Band karein"), tint = Color.White)
                }
                Text(title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            }
        }
    }
}
