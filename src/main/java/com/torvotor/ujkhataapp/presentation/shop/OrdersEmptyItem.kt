/*
 * Builds the placeholder shown in the orders list when it has no rows, using the shared EmptyState
 * with an assignment icon. Each text goes to t in three forms: English, Hindi script and romanised
 * Hindi.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.EmptyState

// Empty-state item of the orders list; the title depends on whether any orders exist at all.
@Composable
internal fun LazyItemScope.OrdersEmptyItem(
    state: State<ShopUiState>,
) {
        // Reading state.value here makes the title update on recomposition when the orders change.
        // Only the full orders list is checked, so an empty list gives "No orders yet" and any
        // existing order gives "Nothing here".
        val empty = state.value.orders.isEmpty()
        EmptyState(
            icon = Icons.Outlined.Assignment,
            title = if (empty) t("No orders yet", "अभी कोई ऑर्डर नहीं", "Abhi koi order nahi") else t("Nothing here", "यहाँ कुछ नहीं", "Yahan kuch nahi"),
            subtitle = t(
                "Note custom orders and repairs with the advance taken and the date promised.",
                "ग्राहक के ऑर्डर और मरम्मत, एडवांस और वादे की तारीख के साथ लिखें।",
                "Grahak ke order aur repair, advance aur wade ki tareekh ke saath likhein.",
            ),
        )
}
