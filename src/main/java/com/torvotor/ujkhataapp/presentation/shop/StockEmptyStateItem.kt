/*
 * Shows the stock list's empty state. When state.stock itself is empty it offers adding an item;
 * otherwise it shows the nothing-found text with no action.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.EmptyState

@Composable
internal fun LazyItemScope.StockEmptyStateItem(
    state: ShopUiState,
    onAdd: () -> Unit,
) {
        // One stock.isEmpty() check drives all four arguments, so actionLabel and onAction are
        // both set or both null. Each text is passed to t in three variants.
        EmptyState(
            icon = Icons.Outlined.Inventory2,
            title = if (state.stock.isEmpty()) t("Stock is empty", "स्टॉक खाली है", "Stock khaali hai") else t("Nothing found", "कुछ नहीं मिला", "Kuch nahi mila"),
            subtitle = if (state.stock.isEmpty()) t("Add each piece with its weight and making. Prices update with the daily rate.", "हर गहना वज़न और मेकिंग के साथ जोड़ें। दाम रोज़ के भाव से अपने आप बनेगा।", "Har item wazan aur making ke saath jodein. Daam roz ke bhav se apne aap banega.") else t("Try another search or filter.", "कुछ और खोजें।", "Kuch aur khojein."),
            actionLabel = if (state.stock.isEmpty()) t("Add Item", "गहना जोड़ें", "Item jodein") else null,
            onAction = if (state.stock.isEmpty()) onAdd else null
        )
}
