package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.data.model.KarigarTxnType

// Small pieces of the karigar screens (KarigarScreens.kt).

/** Red bin icon of the karigar form's delete button. */
@Composable
internal fun DeleteIcon() {
    Icon(Icons.Filled.Delete, contentDescription = null, tint = UnpaidRed)
}

/** Icon over the type's label, inside one of the "new line" buttons. */
@Composable
internal fun TxnTypeLabel(icon: ImageVector, type: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Text(
            KarigarTxnType.label(type),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
