/*
 * Builds the inner content of a button row: a done-all icon, a small gap, then a label whose
 * English, Hindi and romanized Hindi wording is passed to t.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.utils.t

/**
 * As a RowScope extension it fits a Material button's content slot; the 18.dp icon and 6.dp spacer
 * keep the icon small and close to the label, and the null description leaves the text as what
 * screen readers announce.
 */
internal val finishCountButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.DoneAll, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(
        t(
            "Finish count",
            "गिनती पूरी",
            "Ginti poori",
        ),
    )
}
