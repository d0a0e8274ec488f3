/*
 * Shows the home tab's placeholder for when there are no bills: a receipt icon, a title, a
 * subtitle and one action button. Each text is built by passing three strings to t.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.runtime.Composable

import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.EmptyState

@Composable
fun LazyItemScope.HomeTabEmptyBills(
    onNewBill: () -> Unit,
) {
    // The button's action is onNewBill, passed through unchanged, so the caller decides what a new
    // bill means. The LazyItemScope receiver means this can only be emitted inside a lazy list
    // item.
    EmptyState(
        icon = Icons.Outlined.ReceiptLong,
        title = t("No bills yet", "अभी कोई बिल नहीं", "Abhi koi bill nahi"),
        subtitle = t(
            "Make your first bill — pick items from stock or type them in.",
            "\u092a\u0939\u0932\u093e \u092c\u093f\u0932 \u092c\u0928\u093e\u090f\u0901 \u2014 \u0938\u094d\u091f\u0949\u0915 \u0938\u0947 \u0917\u0939\u0928\u093e \u091a\u0941\u0928\u0947\u0902 \u092f\u093e \u0916\u0941\u0926 \u0932\u093f\u0916\u0947\u0902\u0964",
            "Pehla bill banayein — stock se item chunein ya khud likhein.",
        ),
        actionLabel = t("New Bill", "नया बिल", "Naya bill"),
        onAction = onNewBill,
    )
}
