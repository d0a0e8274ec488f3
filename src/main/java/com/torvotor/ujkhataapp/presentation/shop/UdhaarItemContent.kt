package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.CustomerDue
import com.torvotor.ujkhataapp.presentation.common.SoftCard
import java.util.concurrent.TimeUnit

/** Collapses the card when it is open, otherwise expands it for this customer. */
private class ToggleExpandedAction(
    private val open: Boolean,
    private val due: CustomerDue,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only one key is held, so opening this card closes any other open card.
        expanded.value = if (open) null else due.key
    }
}

/**
 * Item content for `items` over the customer dues: one [SoftCard] per customer that
 * toggles its expanded state on click, with [UdhaarCardBody] drawing the card body
 * and [extra] any further rows below it.
 */
@Composable
fun LazyItemScope.UdhaarItemContent(
    items: List<CustomerDue>,
    now: Long,
    expanded: MutableState<String?>,
    navController: NavController,
    context: Context,
    receiving: MutableState<CustomerDue?>,
    index: Int,
    extra: @Composable ColumnScope.() -> Unit = {},
) {
            // An index outside items throws here.
            val due = items[index]
            val openKey = expanded.value
            val isOpen = openKey == due.key
            // Whole days since the oldest due, truncated: 36 hours gives 1 day.
            val days = TimeUnit.MILLISECONDS.toDays(now - due.lastTime)
            val modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)
            // Rebuild the click action when expanded, isOpen or due changes; a stale action would
            // keep the old isOpen and toggle the wrong way.
            val onClick = remember(expanded, isOpen, due) {
                ToggleExpandedAction(isOpen, due, expanded)
            }
            SoftCard(
                modifier,
                onClick,
            ) {
                UdhaarCardBody(isOpen, due, days, navController, context, receiving)
                extra()
            }
}
