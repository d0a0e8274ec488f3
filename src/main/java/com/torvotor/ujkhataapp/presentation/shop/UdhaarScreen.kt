package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.utils.t

/**
 * A RowScope extension so it can fill a row content slot such as a button's. The icon has a null
 * content description because the bold label beside it already names the action.
 */
val receiveButtonContent: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Payments,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(t("Receive", "जमा करें", "Jama karein"), fontWeight = FontWeight.Bold)
}

/**
 * Keeps the same 18dp icon and 6dp gap as the receive content so paired buttons line up.
 */
val remindButtonContent: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Chat,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color(0xFF25D366)
    )
    Spacer(Modifier.width(6.dp))
    Text(t("Remind", "याद दिलाएँ", "Yaad dilayein"), fontWeight = FontWeight.Bold)
}
