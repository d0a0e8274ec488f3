/*
 * Renders the bill editor's bottom panel, showing the grand total and, for non-estimates, any
 * remaining due, beside Preview and Save buttons. All editor state arrives as MutableState holders
 * owned by the caller. The panel writes the error and previewing flags back into them and reads
 * the discount, GST, pay-now and pay-mode text. Save runs a fixed chain of checks (items present,
 * numeric fields, already-sold items, free-usage limit), and only the first failing check acts.
 * When all pass, it records usage for new invoices, attaches an optional payment, saves through
 * the view model and navigates away; BillEditorFormContent builds the class and invokes it at
 * once.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand600
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.FreeUsage
import com.torvotor.ujkhataapp.core.utils.InvoiceTotals
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.presentation.navigation.Screen

/** Bottom bar with the total to pay and the Preview and Save buttons. */
private class BillEditorBottomBar(
    private val invoice: Invoice,
    private val viewModel: ShopViewModel,
    private val discount: MutableState<String>,
    private val gst: MutableState<String>,
    private val isNew: Boolean,
    private val context: android.content.Context,
    private val navController: NavController,
    private val withCharges: Invoice,
    private val totals: InvoiceTotals,
    private val error: MutableState<String?>,
    private val previewing: MutableState<Boolean>,
    private val payNow: MutableState<String>,
    private val payMode: MutableState<String>,
) {
    /**
     * The invoke operator lets the instance be called like a composable function, so
     * BillEditorFormContent can construct it and call it in one expression.
     */
    @Composable
    operator fun invoke(
        ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(t("Total to pay", "कुल देना है", "Kul dena hai"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // The grand total and due come precomputed in totals, so this panel does no
                    // arithmetic of its own.
                    Text(rs(totals.grandTotal), color = Brand600, fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.headlineLarge)
                    // The due line shows only on real bills and hides remainders up to 0.5; for
                    // example, a due of 0.4 shows nothing while 0.6 shows the line.
                    if (!invoice.isEstimate && totals.due > 0.5)
                        Text(t("Due after payment: ", "पेमेंट के बाद बाकी: ", "Payment ke baad baaki: ") + rs(totals.due),
                            color = UnpaidRed, style = MaterialTheme.typography.bodySmall)
                }
                // Preview checks only that there is at least one line; it does not validate the
                // number fields, which Save checks.
                OutlinedButton(onClick = {
                    if (invoice.lines.isEmpty())
                        error.value = t("Add at least one item.", "कम से कम एक गहना जोड़ें।", "Kam se kam ek item jodein.")
                    else previewing.value = true
                }, modifier = Modifier.height(54.dp), shape = RoundedCornerShape(16.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp)) {
                    Icon(Icons.Filled.Visibility, null)
                    Spacer(Modifier.width(4.dp))
                    Text(t("Preview", "प्रीव्यू", "Preview"))
                }
                Spacer(Modifier.width(8.dp))
                // Save first clears any earlier error. It computes conflicts before the when, so
                // the view-model lookup runs even when an earlier branch is taken.
                Button(onClick = {
                    error.value = null
                    val conflicts = viewModel.alreadySold(invoice.lines, invoice.id)
                    when {
                        invoice.lines.isEmpty() -> error.value =
                            t("Add at least one item.", "कम से कम एक गहना जोड़ें।", "Kam se kam ek item jodein.")
                        // All three free-text amount fields must pass isNumOrBlank before anything
                        // is saved or counted against usage.
                        !(isNumOrBlank(discount.value) && isNumOrBlank(gst.value) && isNumOrBlank(payNow.value)) ->
                            error.value = t("Check the numbers.", "रकम सही लिखें।", "Rakam sahi likhein.")
                        // Estimates skip the sold check. For bills, each conflicting line is
                        // listed by its tag number, or by its name when the tag is blank, joined
                        // with commas.
                        !invoice.isEstimate && conflicts.isNotEmpty() -> error.value =
                            t("Already sold: ", "पहले ही बिक चुका: ", "Pehle hi bik chuka: ") +
                                conflicts.joinToString { it.tagNo.ifBlank { it.name } }
                        // The limit check applies only to new invoices, so editing an existing one
                        // never hits it; the kind is chosen by isEstimate, as in the two branches
                        // below.
                        isNew && !FreeUsage.canAdd(
                            if (invoice.isEstimate) FreeUsage.Kind.ESTIMATE else FreeUsage.Kind.BILL) -> {
                            android.widget.Toast.makeText(context,
                                FreeUsage.limitMessage(if (invoice.isEstimate) FreeUsage.Kind.ESTIMATE else FreeUsage.Kind.BILL),
                                android.widget.Toast.LENGTH_LONG).show()
                            // On reaching the limit nothing is saved; the user sees a long toast
                            // and is sent to the storage screen.
                            navController.navigate(Screen.Storage.route)
                        }
                        else -> {
                            // Usage is marked before saving and only for new invoices, so
                            // re-saving an edit is not counted again.
                            if (isNew) FreeUsage.markUsed(
                                if (invoice.isEstimate) FreeUsage.Kind.ESTIMATE else FreeUsage.Kind.BILL)
                            // The pay-now text becomes a payment only when num yields a positive
                            // value and the invoice is not an estimate; "0", or any amount on an
                            // estimate, gives null.
                            val now = num(payNow.value)?.takeIf { it > 0 && !invoice.isEstimate }
                            val pay = now?.let {
                                // The new payment gets a random UUID id, the selected pay mode and
                                // the current time in milliseconds.
                                InvoicePayment(java.util.UUID.randomUUID().toString(), it, payMode.value,
                                    "", System.currentTimeMillis())
                            }
                            // The saved copy is withCharges with the new payment appended;
                            // listOfNotNull turns a null payment into an empty list, leaving the
                            // payments unchanged.
                            val id = viewModel.saveInvoice(withCharges.copy(
                                payments = withCharges.payments + listOfNotNull(pay)))
                            // The editor is popped first. A new invoice then opens its detail
                            // screen using the id returned by saveInvoice, while an edit just
                            // returns to the previous screen.
                            navController.popBackStack()
                            if (isNew) navController.navigate(Screen.InvoiceDetail.route(id))
                        }
                    }
                }, modifier = Modifier.height(54.dp), shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand500)) {
                    Icon(Icons.Filled.Done, null)
                    Spacer(Modifier.width(4.dp))
                    Text(t("Save", "सेव करें", "Save karo"), fontWeight = FontWeight.Bold)
                }
            }
            // An error set by either button shows beneath the row until Save clears it or a later
            // check replaces it.
            error.value?.let {
                Text(it, color = UnpaidRed, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp))
            }
        }
    }

}

/** The editor's bottom panel: the total, Preview and Save (see [BillEditorBottomBar]). */
@Composable
internal fun BillEditorFormContent(
    invoice: Invoice,
    model: ShopViewModel,
    discountState: MutableState<String>,
    gstState: MutableState<String>,
    isNew: Boolean,
    context: android.content.Context,
    controller: NavController,
    invoiceWithCharges: Invoice,
    totals: InvoiceTotals,
    errorState: MutableState<String?>,
    previewingState: MutableState<Boolean>,
    payNowState: MutableState<String>,
    payModeState: MutableState<String>,
) = BillEditorBottomBar(
    invoice, model, discountState, gstState, isNew, context, controller, invoiceWithCharges, totals,
    errorState, previewingState, payNowState, payModeState,
)()
