package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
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
 * toggles its expanded state on click, with [UdhaarItemCardContent] drawing the card body.
 */
class UdhaarItemContent(
    private val items: List<CustomerDue>,
    private val now: Long,
    private val expanded: MutableState<String?>,
    private val navController: NavController,
    private val context: Context,
    private val receiving: MutableState<CustomerDue?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The scope's change state is unknown, so ask the composer: 4 means changed, 2 means
        // unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Likewise for index in the next bit group: 32 means changed, 16 means unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the composer decides nothing relevant changed.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An index outside items throws here.
            val due = items[index]
            composer.startReplaceGroup(2078038618)
            val openKey = expanded.value
            val isOpen = openKey == due.key
            // Whole days since the oldest due, truncated: 36 hours gives 1 day.
            val days = TimeUnit.MILLISECONDS.toDays(now - due.oldest)
            val modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)
            composer.startReplaceGroup(1452509585)
            // Rebuild the click action when expanded, isOpen or due changes; a stale action would
            // keep the old isOpen and toggle the wrong way.
            val invalid = composer.changed(expanded) or composer.changed(isOpen) or composer.changedInstance(due)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = ToggleExpandedAction(isOpen, due, expanded)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            SoftCard(
                modifier,
                onClick as () -> Unit,
                rememberComposableLambda(
                    -1103415988,
                    true,
                    UdhaarItemCardContent(isOpen, due, days, navController, context, receiving),
                    composer,
                    54,
                ),
                composer,
                390,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previous output of this group is kept.
            composer.skipToGroupEnd()
        }
    }
}
