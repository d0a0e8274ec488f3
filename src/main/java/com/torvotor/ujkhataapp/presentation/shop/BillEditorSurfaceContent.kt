/*
 * Wraps the bill editor form in a Material surface panel and passes every argument straight
 * through to BillEditorFormContent, without reading or changing any of them. The state holders all
 * come from the caller, so edits made inside the form land in state the caller owns and can
 * observe.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.InvoiceTotals
import com.torvotor.ujkhataapp.data.model.Invoice

/**
 * The bill editor's surface panel: rounded top corners, surface colour and a raised
 * shadow, hosting the editor form.
 */
@Composable
internal fun BillEditorSurfaceContent(
    invoice: Invoice,
    model: ShopViewModel,
    discountState: MutableState<String>,
    gstState: MutableState<String>,
    isNew: Boolean,
    context: Context,
    controller: NavController,
    invoiceWithCharges: Invoice,
    totals: InvoiceTotals,
    errorState: MutableState<String?>,
    previewingState: MutableState<Boolean>,
    payNowState: MutableState<String>,
    payModeState: MutableState<String>,
) {
    // Only the top two corners are rounded, at 24 dp, and the bottom corners stay square; the 12
    // dp shadow elevation draws the raised shadow.
    Surface(
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 12.dp,
    ) {
        // All thirteen parameters are forwarded by name and unchanged, so a new form parameter has
        // to be threaded through this function as well.
        BillEditorFormContent(
            invoice = invoice,
            model = model,
            discountState = discountState,
            gstState = gstState,
            isNew = isNew,
            context = context,
            controller = controller,
            invoiceWithCharges = invoiceWithCharges,
            totals = totals,
            errorState = errorState,
            previewingState = previewingState,
            payNowState = payNowState,
            payModeState = payModeState,
        )
    }
}
