/*
 * Renders the karigar list's empty placeholder as a lazy-list item. It hands an icon, title,
 * message, button label and click callback to the shared EmptyState composable.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Engineering
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.EmptyState

// Shown when no karigars exist; the action opens the add-karigar dialog.
@Composable
internal fun LazyItemScope.KarigarEmptyItem(adding: MutableState<Boolean>) {
    // The callback only sets the caller-owned adding flag to true. Whatever code reads that state
    // must show the dialog, and it must reset the flag to false for the button to work again.
    EmptyState(Icons.Outlined.Engineering, t("No karigars yet", "अभी कोई कारीगर नहीं", "Abhi koi karigar nahi"), t("Add each craftsman you give gold to. Their account shows how much gold and money is pending.", "जिन कारीगरों को सोना देते हैं, उन्हें जोड़ें। खाते में दिखेगा कितना सोना और पैसा बाकी है।", "Jin karigaron ko sona dete hain, unhe jodein. Khate mein dikhega kitna sona aur paisa baaki hai."), t("Add Karigar", "कारीगर जोड़ें", "Karigar jodein"), { adding.value = true })
}
