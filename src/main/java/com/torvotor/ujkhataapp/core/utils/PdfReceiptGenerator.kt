/*
 * Builds a PDF loan receipt for one customer and passes it to the system share sheet.
 * generateAndShare runs buildPdf first. buildPdf draws a header banner, the customer's details,
 * one block per loan with its interest and repayments, and the payment history onto PdfDocument
 * pages, then writes the result to a file in the app cache. sharePdf then exposes that file
 * through a FileProvider URI. Every drawing step shares one running y coordinate, along with the
 * current page and canvas, and the local ensureRoom function opens a new page when the next block
 * would run into the footer area.
 */
package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry
import java.io.File
import java.io.FileOutputStream

/**
 * Generates a loan summary PDF and opens the share sheet.
 * Uses Android's built-in PdfDocument API.
 */
object PdfReceiptGenerator {

    private const val PAGE_WIDTH  = 595   // A4 at 72 dpi
    private const val PAGE_HEIGHT = 842
    private const val MARGIN      = 40f

    /**
     * Runs on the calling thread, drawing and writing the whole PDF before the chooser opens, so
     * an exception from building or writing means nothing is shared.
     */
    fun generateAndShare(
        context: Context,
        customer: Customer,
        subEntries: List<SubEntry>,
        payments: List<Payment>
    ) {
        val file = buildPdf(context, customer, subEntries, payments)
        sharePdf(context, file)
    }

    private fun buildPdf(
        context: Context,
        customer: Customer,
        subEntries: List<SubEntry>,
        payments: List<Payment>
    ): File {
        val doc  = PdfDocument()
        // Every page uses this size, and the builder's third argument is the page number, starting
        // at 1.
        val info = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
        // These are var because ensureRoom swaps in a new page and its canvas when the current one
        // is full.
        var page = doc.startPage(info)
        var canvas = page.canvas
        // The time is captured once, so the generated-at stamp, every balance and every duration
        // are worked out for the same instant.
        val now  = System.currentTimeMillis()

        // ── Paints ────────────────────────────────────────────────────────────
        val headerBgPaint = Paint().apply {
            color = Color.parseColor("#F57C00"); style = Paint.Style.FILL
        }
        val textWhitePaint = Paint().apply { color = Color.WHITE }
        val sectionLinePaint = Paint().apply {
            color = Color.parseColor("#E0E0E0"); style = Paint.Style.STROKE; strokeWidth = 1f
        }
        val bodyPaint = Paint().apply {
            color = Color.parseColor("#212121"); textSize = 11f; isAntiAlias = true
        }
        // This paint is shared and changed later through also. Headings switch it to bold and the
        // footer sets it back to the default typeface at 9pt, so each use sees the settings left
        // by the one before.
        val labelPaint = Paint().apply {
            color = Color.parseColor("#757575"); textSize = 10f; isAntiAlias = true
        }
        val titlePaint = Paint().apply {
            color = Color.WHITE; textSize = 20f; typeface = Typeface.DEFAULT_BOLD; isAntiAlias = true
        }
        val subtitlePaint = Paint().apply {
            color = Color.parseColor("#FFE0B2"); textSize = 11f; isAntiAlias = true
            this.color = Color.WHITE
        }
        val boldDarkPaint = Paint().apply {
            color = Color.parseColor("#212121"); textSize = 11f; typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }
        val redPaint = Paint().apply {
            color = Color.parseColor("#D32F2F"); textSize = 12f; typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }
        val greenPaint = Paint().apply {
            color = Color.parseColor("#2E7D32"); textSize = 12f; typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }

        // ── Header banner ─────────────────────────────────────────────────────
        canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), 100f, headerBgPaint)
        // The title and subtitle baselines, at 45 and 68, sit inside the 100pt orange banner drawn
        // just above.
        canvas.drawText(t("Swarn Bahi", "स्वर्ण बही", "Swarn Bahi"), MARGIN, 45f, titlePaint)
        canvas.drawText(
            t("Jewellery Loan Receipt", "गिरवी कर्ज़ की रसीद", "Girvi karz ki raseed"),
            MARGIN, 68f, subtitlePaint
        )
        val generated = t(
            "Generated: ${DateFormatter.full(now)}",
            "बनी: ${DateFormatter.full(now)}",
            "Bani: ${DateFormatter.full(now)}"
        )
        // The size changes only after the subtitle is drawn, so the subtitle keeps 11pt and only
        // the generated-at stamp uses 9pt; the stamp sits at x=395 on the same baseline.
        subtitlePaint.textSize = 9f
        canvas.drawText(generated, 395f, 68f, subtitlePaint)

        // This is the first content baseline, 20pt below the banner, and every later step moves it
        // down.
        var y = 120f

        // Starts a new page when the lines down to y + [space] would reach the footer, which only
        // the last page carries.
        fun ensureRoom(space: Float) {
            // Content may reach down to 50pt above the page bottom, which is y 792. For example,
            // y=720 with space 80 gives 800, so this page is finished, a page with the next number
            // is started and y resets to the 40pt margin.
            if (y + space <= PAGE_HEIGHT - 50f) return
            doc.finishPage(page)
            page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, page.info.pageNumber + 1).create())
            canvas = page.canvas
            y = MARGIN
        }

        // ── Customer details ──────────────────────────────────────────────────
        canvas.drawText(
            t("CUSTOMER DETAILS", "ग्राहक की जानकारी", "GRAHAK KI JAANKARI"),
            MARGIN, y, labelPaint.also { it.typeface = Typeface.DEFAULT_BOLD }
        )
        // The section steps 18pt down to the rule, then 14pt to the first row's baseline, and the
        // loan and payment headings use the same spacing.
        y += 18f
        canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, sectionLinePaint)
        y += 14f
        canvas.drawText(
            t(
                "Name:    ${customer.customerName}",
                "नाम:    ${customer.customerName}",
                "Naam:    ${customer.customerName}"
            ),
            MARGIN, y, boldDarkPaint
        )
        y += 16f
        // Town and phone rows are drawn only when they are not blank, and each one drawn moves y
        // down 16pt, so the sections below close up when they are missing.
        if (customer.customerTown.isNotBlank()) {
            canvas.drawText(
                t(
                    "Town:    ${customer.customerTown}",
                    "गाँव:    ${customer.customerTown}",
                    "Gaon:    ${customer.customerTown}"
                ),
                MARGIN, y, bodyPaint
            )
            y += 16f
        }
        if (customer.number.isNotBlank()) {
            canvas.drawText(
                t(
                    "Phone:   ${customer.number}",
                    "फ़ोन:    ${customer.number}",
                    "Phone:   ${customer.number}"
                ),
                MARGIN, y, bodyPaint
            )
            y += 16f
        }
        y += 10f

        // ── Loan summary ──────────────────────────────────────────────────────
        canvas.drawText(
            t("LOAN DETAILS", "कर्ज़ की जानकारी", "KARZ KI JAANKARI"),
            MARGIN, y, labelPaint.also { it.typeface = Typeface.DEFAULT_BOLD }
        )
        y += 18f
        canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, sectionLinePaint)
        y += 14f

        // Each loan block spans 80pt from its first baseline to its closing divider (five 14pt
        // steps plus 10pt), which is why 80 is reserved; y then moves a further 12pt to reach the
        // next block.
        for (entry in subEntries) {
            ensureRoom(80f)
            // Payments are matched to this loan by subEntryId, so a payment whose id matches no
            // listed loan appears in no block, though it still shows in the history below.
            val entryPayments = payments.filter { it.subEntryId == entry.id }
            val balance = InterestCalculator.calculateBalance(entry, entryPayments, now)
            val interest = balance.totalInterest

            // This is principal plus all interest, before any repayment. For example, 10,000 lent
            // with 1,200 interest shows 11,200, while the Balance row shows what remains after
            // payments.
            val total = entry.amount + interest

            canvas.drawText(
                t(
                    "Loan date:    ${DateFormatter.dateOnly(entry.time)}",
                    "तारीख:      ${DateFormatter.dateOnly(entry.time)}",
                    "Tareekh:      ${DateFormatter.dateOnly(entry.time)}"
                ),
                MARGIN, y, bodyPaint
            )
            y += 14f
            canvas.drawText(
                t(
                    "Principal:    ${entry.amount.toIndianRupees()}",
                    "मूलधन:      ${entry.amount.toIndianRupees()}",
                    "Mooldhan:     ${entry.amount.toIndianRupees()}"
                ),
                MARGIN, y, bodyPaint
            )
            y += 14f
            // It is drawn at y - 14 and x = 260, so the rate sits to the right of the Principal
            // row instead of on a new line; the Duration text likewise shares the Interest row.
            canvas.drawText(
                t(
                    "Rate: ${entry.interestRate}%/month " +
                    "(compounding: ${CompoundingOption.labelFor(entry.compoundingMonths)})",
                    "ब्याज: ${entry.interestRate}% महीना " +
                    "(चक्रवृद्धि: ${CompoundingOption.labelFor(entry.compoundingMonths)})",
                    "Byaj: ${entry.interestRate}% mahina " +
                    "(chakravriddhi: ${CompoundingOption.labelFor(entry.compoundingMonths)})"
                ),
                MARGIN + 220f, y - 14f, labelPaint.also { it.textSize = 10f }
            )
            canvas.drawText(
                t(
                    "Interest:     ${interest.toIndianRupees()}",
                    "ब्याज:       ${interest.toIndianRupees()}",
                    "Byaj:         ${interest.toIndianRupees()}"
                ),
                MARGIN, y, bodyPaint
            )
            canvas.drawText(
                t(
                    "Duration: ${InterestCalculator.durationText(entry.time, now)}",
                    "समय: ${InterestCalculator.durationText(entry.time, now)}",
                    "Samay: ${InterestCalculator.durationText(entry.time, now)}"
                ),
                MARGIN + 220f, y, labelPaint.also { it.textSize = 10f }
            )
            y += 14f
            canvas.drawText(
                t(
                    "Total owed:   ${total.toIndianRupees()}",
                    "कुल देना:    ${total.toIndianRupees()}",
                    "Kul dena:     ${total.toIndianRupees()}"
                ),
                MARGIN, y, redPaint
            )
            y += 14f
            canvas.drawText(
                t(
                    "Paid so far:  ${balance.totalPaid.toIndianRupees()}",
                    "अब तक जमा:  ${balance.totalPaid.toIndianRupees()}",
                    "Ab tak jama:  ${balance.totalPaid.toIndianRupees()}"
                ),
                MARGIN, y, greenPaint
            )
            y += 14f
            // This row is red while anything is still owed and green once totalOutstanding is zero
            // or below.
            canvas.drawText(
                t(
                    "Balance:      ${balance.totalOutstanding.toIndianRupees()}",
                    "बाकी:        ${balance.totalOutstanding.toIndianRupees()}",
                    "Baaki:        ${balance.totalOutstanding.toIndianRupees()}"
                ),
                MARGIN, y, if (balance.totalOutstanding > 0) redPaint else greenPaint
            )
            y += 10f
            // The path effect is cleared so the divider under each loan is solid, and this divider
            // stops 100pt short of the right margin, unlike the section rules.
            sectionLinePaint.pathEffect = null
            canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN - 100f, y, sectionLinePaint)
            y += 12f
        }

        // ── Payment history ───────────────────────────────────────────────────
        if (payments.isNotEmpty()) {
            // The 38pt covers the 6pt gap, 18pt down to the rule and 14pt to the first row, so the
            // heading always gets room for its first payment row on the same page.
            ensureRoom(38f)
            y += 6f
            canvas.drawText(
                t("PAYMENT HISTORY", "जमा का इतिहास", "JAMA KA HISAAB"),
                MARGIN, y, labelPaint.also { it.typeface = Typeface.DEFAULT_BOLD; it.textSize = 10f }
            )
            y += 18f
            canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, sectionLinePaint)
            y += 14f
            // Payments from all loans are listed newest first, each row showing the date, the
            // amount and the note, with "-" for a blank note. ensureRoom(0) checks only that each
            // row's own baseline stays at or above 792.
            payments.sortedByDescending { it.time }.forEach { pmt ->
                ensureRoom(0f)
                // This also sets bodyPaint itself to 10pt, and nothing after this point draws with
                // bodyPaint.
                canvas.drawText(
                    "${DateFormatter.dateOnly(pmt.time)}   ${pmt.amount.toIndianRupees()}   ${pmt.note.ifBlank { "-" }}",
                    MARGIN, y, bodyPaint.also { it.textSize = 10f }
                )
                y += 14f
            }
        }

        // ── Footer ────────────────────────────────────────────────────────────
        y = PAGE_HEIGHT - 40f
        // The footer is pinned 40pt above the last page's bottom; ensureRoom keeps the content
        // above it.
        canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, sectionLinePaint)
        // The footer text baseline falls at 820, 18pt below the rule at 802, on whichever page is
        // current.
        y += 18f
        canvas.drawText(
            t("This is a computer-generated receipt from UJ Khata.",
              "यह कंप्यूटर से बनी रसीद है।",
              "Yeh computer se bani raseed hai."),
            MARGIN, y,
            labelPaint.also { it.textSize = 9f; it.typeface = Typeface.DEFAULT }
        )

        // This must come before writeTo, because PdfDocument refuses to write while a page is
        // still open.
        doc.finishPage(page)
        // The result of mkdirs is ignored, since it simply returns false when the folder already
        // exists.
        val dir  = File(context.cacheDir, "receipts").also { it.mkdirs() }
        // Only spaces and "/" in the name are replaced, so the file stays in this folder. The
        // millisecond timestamp keeps repeated receipts for the same customer from overwriting
        // each other.
        val file = File(dir, "receipt_${customer.customerName.replace(" ", "_").replace("/", "_")}_${System.currentTimeMillis()}.pdf")
        // use closes the stream, and finally closes the document even when writing throws. The
        // exception still propagates, so no file is returned or shared.
        try { FileOutputStream(file).use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    private fun sharePdf(context: Context, file: File) {
        // The authority must match a FileProvider set up to serve this cache receipts folder, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context, "com.torvotor.ujkhataapp.fileprovider", file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // This flag lets the app picked in the chooser read the content URI without holding
            // any storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The send intent is wrapped in a chooser, so the user picks the target app each time.
        context.startActivity(
            Intent.createChooser(intent, t("Share Receipt", "रसीद भेजें", "Raseed bhejein"))
        )
    }
}
