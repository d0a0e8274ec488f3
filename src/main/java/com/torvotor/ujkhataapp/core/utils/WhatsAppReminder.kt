package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.torvotor.ujkhataapp.data.model.Customer

object WhatsAppReminder {

    /**
     * Opens a WhatsApp chat directly (no sharing screen). Tries the regular
     * WhatsApp app first, then WhatsApp Business; if neither is installed, it
     * falls back to opening the number in any SMS/messaging app, and when there
     * is no number at all it opens a wa.me link carrying only the text.
     */
    fun send(
        context: Context,
        customer: Customer,
        totalOutstanding: Double,
        unpaidPrincipal: Double,
        unpaidInterest: Double,
    ) {
        val message = buildMessage(customer, totalOutstanding, unpaidPrincipal, unpaidInterest)
        // Only digits are kept, so spaces, dashes and a leading + are removed.
        val phone = customer.number.filter { it.isDigit() }
        // A bare 10-digit number gets the 91 country code in front; "+91 98765 43210" already
        // has it and is kept as "919876543210".
        val chatNumber = if (phone.length == 10) "91$phone" else phone

        // 1) Try the regular WhatsApp app directly by package name.
        val whatsappIntent = Intent(Intent.ACTION_VIEW).apply {
            // The message is URL-encoded so newlines, Hindi text and the emoji survive in the query.
            data = Uri.parse("https://wa.me/$chatNumber?text=${Uri.encode(message)}")
            setPackage("com.whatsapp")
        }
        // 2) Try WhatsApp Business by package name.
        val businessIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://wa.me/$chatNumber?text=${Uri.encode(message)}")
            setPackage("com.whatsapp.w4b")
        }

        when {
            // Because of setPackage, this returns null when that exact app is not installed. With
            // no number, neither chat is opened and the text-only link below is used.
            phone.isNotBlank() && context.packageManager.resolveActivity(whatsappIntent, 0) != null ->
                context.startActivity(whatsappIntent)

            phone.isNotBlank() && context.packageManager.resolveActivity(businessIntent, 0) != null ->
                context.startActivity(businessIntent)

            // 3) WhatsApp isn't installed - open the number in an SMS/messaging app.
            phone.isNotBlank() -> {
                val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("smsto:$phone")
                    putExtra("sms_body", message)
                }
                context.startActivity(smsIntent)
            }

            // 4) No phone number at all - open a wa.me link with only the text.
            else -> {
                val fallback = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://wa.me/?text=${Uri.encode(message)}")
                }
                context.startActivity(fallback)
            }
        }
    }

    /** Hindi reminder text with the unpaid principal, interest and total due. */
    private fun buildMessage(
        customer: Customer,
        totalOutstanding: Double,
        unpaidPrincipal: Double,
        unpaidInterest: Double,
    ): String = buildString {
        append("नमस्ते ${customer.customerName} जी,\n\n")
        append("आपके ऋण का विवरण (UJ Khata):\n\n")
        append("• मूल राशि (Principal): ${toIndianRupees(unpaidPrincipal)}\n")
        append("• ब्याज (Interest): ${toIndianRupees(unpaidInterest)}\n")
        append("• कुल देय (Total Due): ${toIndianRupees(totalOutstanding)}\n\n")
        append("कृपया शीघ्र भुगतान करें।\n\n")
        // trimIndent drops this last whitespace-only line. The other lines have no indent, so
        // nothing else in them changes.
        append("धन्यवाद 🙏\n        ")
    }.trimIndent()
}
