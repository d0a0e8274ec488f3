/*
 * Shared building blocks that the app's screens put together: dialogs, placeholders, headers,
 * bars, chips and cards. Each takes plain values and callbacks and keeps no remembered state of
 * its own. Most fixed texts go through t. LanguageToggle reads and sets the language through Lang.
 * Wherever an optional trailing action exists, it appears only when both its label and its
 * callback are given.
 */
package com.torvotor.ujkhataapp.presentation.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotor.ujkhataapp.core.theme.Brand50
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700
import com.torvotor.ujkhataapp.core.theme.Gold100
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.AppLanguage
import com.torvotor.ujkhataapp.core.utils.Lang
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.JewelleryOptions

/** Yes/no dialog; [destructive] paints the confirm button red. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    cancelLabel: String = t("Cancel", "रद्द करें", "Radd karein"),
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest is onDismiss, so tapping outside or pressing back acts the same as the
    // cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(20.dp),
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(message, style = MaterialTheme.typography.bodyMedium) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Both buttons are TextButtons, so destructive changes only the colour of the
                // confirm text.
                Text(confirmLabel, color = if (destructive) UnpaidRed else Brand500,
                    fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(cancelLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}

/** Centred icon, title and text for an empty list, with an optional action button. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Fills the width with fixed padding; vertical placement is left to the parent.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // clip comes before background, so the Brand50 fill is circular.
        Box(
            modifier = Modifier.size(80.dp).clip(CircleShape).background(Brand50),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, modifier = Modifier.size(40.dp), tint = Brand500)
        }
        Spacer(Modifier.height(16.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Both the label and the callback are needed. Passing only one shows no button and no
        // extra spacer.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = onAction,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand500),
            ) { Text(actionLabel, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** Upper-case list section label, with an optional icon, subtitle and trailing action ("See all"). */
@Composable
fun SectionHeader(
    title: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    subtitle: String? = null,
    icon: ImageVector? = null,
) {
    // The end padding is smaller than the start because a trailing TextButton adds its own inner
    // padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, the spacer is left out too, so the title starts right at the padding.
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = Brand500)
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) pushes the action button to the far end whatever the title's length.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            subtitle?.let {
                Text(it, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f))
            }
        }
        // Same rule as EmptyState: both actionLabel and onAction must be non-null.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) {
                Text(actionLabel, color = Brand500, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Branded top bar: a Brand gradient under the status bar, white title and subtitle, a back arrow
 * when [showBack] is set or an [onBack] is given, and white [actions] at the end.
 */
@Composable
fun KhataTopBar(
    title: String,
    subtitle: String? = null,
    showBack: Boolean = false,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The gradient is drawn before statusBarsPadding, so it runs behind the status bar.
    // height(64.dp) comes after the inset, so the bar's content area is 64dp below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(Brand700, Brand500)))
            .statusBarsPadding()
            .height(64.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // IconButtons and any actions that set no colour of their own draw in white.
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            // When showBack is true and onBack is null, an arrow is shown whose tap does nothing.
            if (showBack || onBack != null) {
                IconButton(onClick = { onBack?.invoke() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Back", "वापस", "Wapas"))
                }
            } else {
                // Without a back arrow, this 12dp gap keeps the title off the edge.
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An empty or whitespace-only subtitle is dropped, the same as null.
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // actions runs in its own Row, so the RowScope it gets is this inner row's, not the
            // bar's.
            Row(verticalAlignment = Alignment.CenterVertically, content = actions)
        }
    }
}

/** Top-bar button that steps the app language English → Hindi → Hinglish through [Lang.set]. */
@Composable
fun LanguageToggle() {
    val languages = AppLanguage.entries
    // Steps through the entries in declaration order and wraps around. For HINGLISH, at index 2:
    // (2 + 1) % 3 = 0, so the next language is ENGLISH.
    val next = languages[(languages.indexOf(Lang.current) + 1) % languages.size]
    TextButton(onClick = { Lang.set(next) }) {
        Icon(Icons.Default.Translate, null, modifier = Modifier.size(18.dp), tint = Color.White)
        Spacer(Modifier.width(4.dp))
        // The label shows the current language, not the one a tap will switch to.
        Text(
            when (Lang.current) {
                AppLanguage.ENGLISH -> "EN"
                AppLanguage.HINDI -> "हि"
                AppLanguage.HINGLISH -> "Hg"
            },
            color = Color.White, fontWeight = FontWeight.Bold,
        )
    }
}

/** Chip row of the preset item types plus [customTypes], labelled through [JewelleryOptions.label]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ItemTypePicker(
    selected: String,
    onSelected: (String) -> Unit,
    colors: SelectableChipColors,
    customTypes: List<String> = emptyList(),
) {
    // distinct keeps the first occurrence of each type, so a custom type that repeats a preset
    // gets no second chip and stays in the preset's place. selected is matched by exact string
    // equality. If it matches no type, no chip is highlighted.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (JewelleryOptions.itemTypes + customTypes).distinct().forEach { type ->
            FilterChip(
                selected = selected == type,
                onClick = { onSelected(type) },
                label = { Text(JewelleryOptions.label(type)) },
                colors = colors,
            )
        }
    }
}

/** Stat card on a Brand gradient: small label, big value, optional gold subtitle. */
@Composable
fun GradientSummaryCard(
    label: String,
    value: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its size or padding lies outside the rounded gradient.
    // clip comes before background so the gradient takes the rounded shape.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(Brand700, Brand500)))
            .padding(16.dp),
    ) {
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        // One line with an ellipsis, so a long value is cut rather than growing the card.
        Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        subtitle?.let {
            Spacer(Modifier.height(2.dp))
            Text(it, color = Gold100, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** List-row card on the surface colour with a thin outline; clickable when [onClick] is given. */
@Composable
fun KhataCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Colours, border and shape are built once here and shared by both branches below.
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    val shape = RoundedCornerShape(16.dp)
    // Two Card calls are needed because only the overload with onClick is clickable. The inner
    // padding appears in both branches, so a change to one must be made in the other.
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier, shape = shape, colors = colors, border = border) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) { content() }
        }
    } else {
        Card(modifier = modifier, shape = shape, colors = colors, border = border) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) { content() }
        }
    }
}
