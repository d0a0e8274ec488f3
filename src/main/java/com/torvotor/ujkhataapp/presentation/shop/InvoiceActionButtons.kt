/*
 * Shows the action buttons for an invoice, picking which to display from whether it is an estimate
 * and whether its totals are paid. Preview, share and take-payment only set MutableState flags
 * passed in by the creator, while remind and make-sale-bill act at once.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.utils.InvoiceTotals
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.presentation.navigation.Screen

/**
 * Bundles what the buttons need; the three flags are only ever set to true here, so resetting them
 * is up to whoever holds the same state objects.
 */
internal class InvoiceActionButtons(
    private val inv: Invoice,
    private val tot: InvoiceTotals,
    private val context: Context,
    private val navController: NavController,
    private val previewing: MutableState<Boolean>,
    private val sharing: MutableState<Boolean>,
    private val paying: MutableState<Boolean>,
) {

    /**
     * Being an extension on FlowRowScope, it can only be called inside a FlowRow content block;
     * each label goes to t as three language variants.
     */
    @Composable
    fun FlowRowScope.Actions() {
            // Utility actions (preview / share / pay / remind / convert estimate)
            ActionButton(
                t("Preview", "प्रीव्यू", "Preview"),
                Icons.Default.Visibility,
                Brand500,
            ) { previewing.value = true }
            ActionButton(
                t("Share PDF", "PDF भेजें", "PDF bhejein"),
                Icons.Default.Share,
                Brand500,
            ) { sharing.value = true }
            // Payment and reminder apply only to an unpaid non-estimate bill, e.g. an unpaid sale
            // with a blank phone shows Preview, Share and Take payment, while a paid one shows
            // just Preview and Share.
            if (!inv.isEstimate && !tot.isPaid) {
                ActionButton(
                    t("Take payment", "पेमेंट लें", "Payment lein"),
                    Icons.Default.Payments,
                    PaidGreen,
                ) { paying.value = true }
                // Hidden when customerPhone is empty or whitespace; the reminder carries the due
                // amount from the totals.
                if (inv.customerPhone.isNotBlank()) {
                    ActionButton(
                        t("Remind", "याद दिलाएँ", "Yaad dilayein"),
                        Icons.Default.Chat,
                        Color(0xFF25D366),
                    ) { remindOnWhatsApp(context, inv, tot.due) }
                }
            }
            // Estimates get a convert button instead, opening the bill editor as a SALE on the
            // route built from this estimate's id.
            if (inv.isEstimate) {
                ActionButton(
                    t("Make sale bill", "बिक्री बिल बनाएँ", "Sale bill banayein"),
                    Icons.Default.ShoppingBag,
                    PaidGreen,
                ) { openBillEditor(navController, "SALE", Screen.BillEditor.fromEstimate(inv.id)) }
            }
    }
}
