/*
 * Builds an A4 PDF receipt for one pledged jewellery item and opens the system share sheet for it.
 * generateAndShare calls build, which draws from the top down with a running baseline y: a header
 * band, the customer block, the item block with its photo, a table of loans priced as of now,
 * totals, signatures and a footer on each page. Pages holds the current page and its number, and a
 * page break always draws the footer and finishes the page before starting the next one. The Paint
 * objects are shared, and some draws change a paint's alignment, size or fake-bold setting and
 * then set it back.
 */
package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry
import java.io.File
import java.io.FileOutputStream

object GirviReceiptGenerator {

    private const val W = 595f        // A4 width (pt)
    private const val H = 842f        // A4 height (pt)
    private const val M = 40f         // page margin
    /**
     * Lowest baseline the body is planned around; the footer sits below it at H - 34 (808). Rows
     * break to a new page past 742, and the totals block breaks past 622.
     */
    private const val BOTTOM_LIMIT = 772f

    private val orange = Color.parseColor("#E65100")
    private val pBand = Paint().apply { color = orange }
    private val pTitle = text(22f, Color.WHITE, bold = true)
    private val pOnBand = text(10f, Color.parseColor("#FFE0B2"))
    private val pBandR = text(10f, Color.WHITE, bold = true).apply { textAlign = Paint.Align.RIGHT }
    private val pSection = text(9.5f, Color.parseColor("#757575"), bold = true)
    private val pText = text(11f, Color.parseColor("#212121"))
    private val pBold = text(11f, Color.parseColor("#212121"), bold = true)
    private val pMuted = text(9.5f, Color.parseColor("#757575"))
    private val pHead = text(9.5f, Color.parseColor("#424242"), bold = true)
    private val pRed = text(12f, Color.parseColor("#C62828"), bold = true)
    private val pLine = Paint().apply { color = Color.parseColor("#E0E0E0"); strokeWidth = 1f }
    private val pBox = Paint().apply { color = Color.parseColor("#BDBDBD"); style = Paint.Style.STROKE; strokeWidth = 1f }

    /**
     * Builds an anti-aliased text paint; bold only swaps in the default bold typeface.
     */
    private fun text(size: Float, color: Int, bold: Boolean = false) = Paint().apply {
        textSize = size
        this.color = color
        isAntiAlias = true
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** Stable, short receipt number derived from the girvi entry id. */
    fun receiptNumber(entry: Entry): String =
        entry.id.filter { it.isLetterOrDigit() }.take(8).uppercase()

    /**
     * Builds the PDF synchronously, then shows a chooser. getUriForFile throws
     * IllegalArgumentException if the file is not under a path configured for that authority.
     */
    fun generateAndShare(
        context: Context,
        shop: ShopDetails,
        customer: Customer,
        entry: Entry,
        subEntries: List<SubEntry>,
        payments: Map<String, List<Payment>>,
        photo: File?,
        customerPhoto: File? = null
    ) {
        val file = build(context, shop, customer, entry, subEntries, payments, photo, customerPhoto)
        val uri = FileProvider.getUriForFile(context, "com.torvotor.ujkhataapp.fileprovider", file)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(
                Intent.EXTRA_TEXT,
                t(
                    "Girvi receipt – ${entry.jewellery} – ${customer.customerName}",
                    "गिरवी रसीद – ${entry.jewellery} – ${customer.customerName}",
                    "Girvi raseed – ${entry.jewellery} – ${customer.customerName}"
                )
            )
            // Without this grant, the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(
                share,
                t("Share girvi receipt", "गिरवी रसीद भेजें", "Girvi raseed bhejein")
            )
        )
    }

    /**
     * Draws every page, writes the document to the cache and returns that file. Both "now" and the
     * interest date printed on the receipt come from the single timestamp taken below.
     */
    private fun build(
        context: Context,
        shop: ShopDetails,
        customer: Customer,
        entry: Entry,
        subEntries: List<SubEntry>,
        payments: Map<String, List<Payment>>,
        photo: File?,
        customerPhoto: File?
    ): File {
        val now = System.currentTimeMillis()
        val doc = PdfDocument()
        val pages = Pages(doc)
        // The first page starts at 0 because the header band is drawn at fixed coordinates, not
        // from y.
        pages.start(0f)
        var y = pages.y

        // ── Header band ────────────────────────────────────────────────────
        pages.canvas.drawRect(0f, 0f, W, 104f, pBand)
        pages.canvas.drawText(
            shop.name.ifBlank { t("Girvi Receipt", "गिरवी रसीद", "Girvi Raseed") },
            M, 42f, pTitle
        )
        // Blank phone or address values are dropped before joining; if both are blank, the line is
        // skipped.
        listOf(shop.phone, shop.address)
            .filter { it.isNotBlank() }
            .joinToString("  ·  ")
            .takeIf { it.isNotBlank() }
            ?.let { pages.canvas.drawText(it, M, 62f, pOnBand) }
        // The shared pOnBand paint is made fake-bold for this one line, then reset so the
        // phone/address line stays regular.
        pOnBand.isFakeBoldText = true
        pages.canvas.drawText("GIRVI RECEIPT  /  गिरवी रसीद", M, 86f, pOnBand)
        pOnBand.isFakeBoldText = false

        pages.canvas.drawText(
            t("Receipt No. ${receiptNumber(entry)}", "रसीद नं. ${receiptNumber(entry)}", "Raseed No. ${receiptNumber(entry)}"),
            W - M, 42f, pBandR
        )
        // Pledge date: the entry's own time, falling back to the earliest loan.
        val pledgeDate = entry.time.takeIf { it > 0 }
            ?: subEntries.minOfOrNull { it.time }
        // pledgeDate is null when entry.time is not positive and there are no sub-entries; a
        // fallback time that is not positive is also left out.
        if (pledgeDate != null && pledgeDate > 0) {
            pages.canvas.drawText(
                t(
                    "Pledged: ${DateFormatter.dateOnly(pledgeDate)}",
                    "गिरवी तारीख: ${DateFormatter.dateOnly(pledgeDate)}",
                    "Girvi tareekh: ${DateFormatter.dateOnly(pledgeDate)}"
                ), W - M, 62f, pBandR
            )
        }
        pages.canvas.drawText(
            t("Printed: ${DateFormatter.dateOnly(now)}", "छपी: ${DateFormatter.dateOnly(now)}", "Chhapi: ${DateFormatter.dateOnly(now)}"),
            W - M, 78f, pBandR
        )
        // The body starts at a fixed 132, below the band, which ends at 104.
        y = 132f

        // ── Customer ───────────────────────────────────────────────────────
        y = section(pages.canvas, t("CUSTOMER", "ग्राहक", "GRAHAK"), y)
        val customerPhotoTop = y - 10f
        if (customerPhoto != null) {
            // Square 70pt customer photo, top-aligned with the "CUSTOMER" section label.
            val box = 70f
            drawPhoto(pages.canvas, customerPhoto, RectF(W - M - box, customerPhotoTop, W - M, customerPhotoTop + box))
        }
        pages.canvas.drawText(customer.customerName, M, y, pBold); y += 16f
        listOf(
            t("Phone", "फ़ोन", "Phone") to customer.number,
            t("Town", "गाँव/शहर", "Gaon/Shahar") to customer.customerTown,
            t("Address", "पता", "Pata") to customer.address
        ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
            pages.canvas.drawText("$label: $value", M, y, pText); y += 15f
        }
        // With a photo, the block must clear its bottom plus 10. For example, name plus three
        // detail lines take y from s to s + 61, while customerPhotoTop + 80 is s + 70, so y
        // becomes s + 82.
        y = (if (customerPhoto != null) maxOf(y, customerPhotoTop + 80f) else y) + 12f

        // ── Item ───────────────────────────────────────────────────────────
        y = section(pages.canvas, t("PLEDGED ITEM", "गिरवी गहना", "GIRVI GEHNA"), y)
        val photoTop = y - 10f
        // pBold is shared, so its size goes back to 11 right after the item name.
        pBold.textSize = 13f
        pages.canvas.drawText(entry.jewellery, M, y, pBold); pBold.textSize = 11f
        y += 20f
        // A blank type or purity and a zero weight become empty and then show as a dash; a weight
        // of 12.5 prints as "12.500 g". Pieces is always printed, even 0.
        listOf(
            t("Item type", "प्रकार", "Prakar") to entry.itemType.takeIf { it.isNotBlank() }?.let { JewelleryOptions.label(it) }.orEmpty(),
            t("Purity", "शुद्धता", "Shuddhta") to entry.purity.takeIf { it.isNotBlank() }?.let { JewelleryOptions.label(it) }.orEmpty(),
            t("Weight", "वज़न", "Wazan") to entry.weightGrams.takeIf { it > 0 }?.let { String.format(t("%.3f g", "%.3f ग्राम", "%.3f g"), it) }.orEmpty(),
            t("Pieces", "नग", "Pieces") to entry.pieces.toString()
        ).forEach { (label, value) ->
            pages.canvas.drawText(label, M, y, pMuted)
            pages.canvas.drawText(value.ifBlank { "—" }, M + 80f, y, pText)
            y += 16f
        }
        if (entry.notes.isNotBlank()) {
            pages.canvas.drawText(t("Notes", "नोट", "Note"), M, y, pMuted)
            // Width 269 runs from x = 120 to 389, which keeps the notes left of the photo box
            // starting at 405.
            y = drawWrapped(pages.canvas, entry.notes, M + 80f, y, 269f, pText)
        }
        // photo box on the right
        val box = RectF(W - M - 150f, photoTop, W - M, photoTop + 150f)
        drawPhoto(pages.canvas, photo, box)
        // The 150pt photo box can be taller than the text, so y continues below whichever ends
        // lower.
        y = maxOf(y, box.bottom) + 22f

        // ── Loans table ────────────────────────────────────────────────────
        y = section(pages.canvas, t("LOANS AGAINST THIS ITEM", "इस गहने पर कर्ज़", "IS GEHNE PAR KARZ"), y)
        // drawCell left-aligns column 0 at left[0] and right-aligns every other column at
        // right[col].
        val left = floatArrayOf(M, M + 78f, M + 168f, M + 238f, M + 320f, M + 400f)
        val right = floatArrayOf(0f, M + 158f, M + 228f, M + 310f, M + 390f, W - M)
        val head = listOf(
            t("Date", "तारीख", "Tareekh"), t("Principal", "मूलधन", "Mooldhan"),
            t("Rate/mo", "ब्याज/महीना", "Byaj/mahina"), t("Interest", "ब्याज", "Byaj"),
            t("Paid", "जमा", "Jama"), t("Balance", "बाकी", "Baaki")
        )
        // Local helper, so the header row is repeated at the top of each continuation page.
        fun drawHeader(c: Canvas, yy: Float) {
            head.forEachIndexed { i, h -> drawCell(c, h, i, left, right, yy, pHead) }
            c.drawLine(M, yy + 6f, W - M, yy + 6f, pLine)
        }
        drawHeader(pages.canvas, y); y += 22f

        var totalPrincipal = 0.0; var totalInterest = 0.0
        var totalPaid = 0.0; var totalBalance = 0.0
        // Loans are printed oldest first. A break is checked before each row, so a row never
        // starts below 742.
        subEntries.sortedBy { it.time }.forEach { sub ->
            if (y > BOTTOM_LIMIT - 30f) {
                footer(pages.canvas, pages.number)
                doc.finishPage(pages.page)
                // Continuation pages have no band and start at 50.
                pages.start(50f); y = pages.y
                drawHeader(pages.canvas, y); y += 22f
            }
            // Each loan's balance is computed up to now from its own payments; a loan with no
            // entry in the map gets an empty list.
            val balance = InterestCalculator.calculateBalance(sub, payments[sub.id].orEmpty(), now)
            // A crossed loan shows a settled label and adds 0 to the amount due. Its principal,
            // interest and paid amounts still count in the other totals.
            val balanceText = if (sub.cross) t("Settled", "चुकता", "Chukta") else toIndianRupees(balance.totalOutstanding)
            val cells = listOf(
                DateFormatter.dateOnly(sub.time),
                toIndianRupees(sub.amount),
                "${trim(sub.interestRate)}%",
                toIndianRupees(balance.totalInterest),
                toIndianRupees(balance.totalPaid),
                balanceText
            )
            cells.forEachIndexed { i, v -> drawCell(pages.canvas, v, i, left, right, y, pText) }
            y += 18f
            totalPrincipal += sub.amount
            totalInterest += balance.totalInterest
            totalPaid += balance.totalPaid
            totalBalance += if (sub.cross) 0.0 else balance.totalOutstanding
        }
        if (subEntries.isEmpty()) {
            pages.canvas.drawText(
                t("No loans recorded yet.", "अभी कोई कर्ज़ नहीं लिखा।", "Abhi koi karz nahi likha."),
                M, y, pMuted
            )
            y += 18f
        }
        // The totals, amount due, note and signature block extend about 132pt below y, so they
        // move to a new page together once y passes 622.
        if (y > BOTTOM_LIMIT - 150f) {
            footer(pages.canvas, pages.number)
            doc.finishPage(pages.page)
            pages.start(50f); y = pages.y
        }
        // The totals row fills only date label, principal, interest and paid; the outstanding
        // total is printed separately below as the amount due.
        pages.canvas.drawLine(M, y - 8f, W - M, y - 8f, pLine)
        drawCell(pages.canvas, t("Total", "कुल", "Kul"), 0, left, right, y + 6f, pBold)
        drawCell(pages.canvas, toIndianRupees(totalPrincipal), 1, left, right, y + 6f, pBold)
        drawCell(pages.canvas, toIndianRupees(totalInterest), 3, left, right, y + 6f, pBold)
        drawCell(pages.canvas, toIndianRupees(totalPaid), 4, left, right, y + 6f, pBold)
        y += 32f

        pages.canvas.drawText(
            t("Amount due today", "आज तक कुल बकाया", "Aaj tak kul baaki"),
            M, y, pText
        )
        // The alignment of the shared red paint is restored right after use.
        pRed.textAlign = Paint.Align.RIGHT
        pages.canvas.drawText(toIndianRupees(totalBalance), W - M, y, pRed)
        pRed.textAlign = Paint.Align.LEFT
        y += 16f
        pages.canvas.drawText(
            t(
                "Interest is calculated up to ${DateFormatter.dateOnly(now)}.",
                "ब्याज ${DateFormatter.dateOnly(now)} तक जोड़ा गया है।",
                "Byaj ${DateFormatter.dateOnly(now)} tak joda gaya hai."
            ),
            M, y, pMuted
        )

        // ── Signatures ─────────────────────────────────────────────────────
        y += 70f
        // Two 180pt signature lines sit at the left and right margins.
        pages.canvas.drawLine(M, y, M + 180f, y, pBox)
        pages.canvas.drawLine(W - M - 180f, y, W - M, y, pBox)
        pages.canvas.drawText(
            t("Customer signature", "ग्राहक के हस्ताक्षर", "Grahak ke hastakshar"), M, y + 14f, pMuted
        )
        pages.canvas.drawText(
            t(
                "For ${shop.name.ifBlank { "the shop" }}",
                "${shop.name.ifBlank { "दुकान" }} की ओर से",
                "${shop.name.ifBlank { "Dukaan" }} ki taraf se"
            ),
            W - M - 180f, y + 14f, pMuted
        )

        // Closes the last page; earlier pages got their footer at each break.
        footer(pages.canvas, pages.number)
        doc.finishPage(pages.page)

        val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
        // Runs of characters outside ASCII letters and digits become "_", so "Ram  Lal" gives
        // "Ram_Lal". A name written only in Devanagari ends up empty and falls back to "customer".
        // Rebuilding the same receipt overwrites the same file.
        val safeName = customer.customerName.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')
        val file = File(dir, "girvi_${safeName.ifBlank { "customer" }}_${receiptNumber(entry)}.pdf")
        // The document is written before close(), since a closed PdfDocument cannot be written;
        // it is closed even when the write fails.
        try { FileOutputStream(file).use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    /**
     * Draws the grey label and rule, and returns the baseline 24pt lower for the section's first
     * line.
     */
    private fun section(c: Canvas, title: String, y: Float): Float {
        c.drawText(title, M, y, pSection)
        c.drawLine(M, y + 6f, W - M, y + 6f, pLine)
        return y + 24f
    }

    private fun drawCell(
        c: Canvas,
        v: String,
        col: Int,
        left: FloatArray,
        right: FloatArray,
        y: Float,
        p: Paint
    ) {
        if (col == 0) {
            c.drawText(v, left[0], y, p)
        } else {
            // The paint is shared with other cells, so its alignment is restored after
            // right-aligning.
            val saved = p.textAlign
            p.textAlign = Paint.Align.RIGHT
            c.drawText(v, right[col], y, p)
            p.textAlign = saved
        }
    }

    /**
     * Decodes bounds first, then doubles the sample size while halving again would still leave the
     * longest side at 600 or more. For example, 4000px gives sample 4 and a 1000px bitmap. A
     * missing file or a failed decode draws a bordered "No photo" placeholder instead.
     */
    private fun drawPhoto(c: Canvas, photo: File?, rect: RectF) {
        val bitmap = photo?.takeIf { it.exists() }?.let {
            val opts = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
                BitmapFactory.decodeFile(it.path, this)
            }
            var sample = 1
            while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= 600) sample *= 2
            BitmapFactory.decodeFile(it.path, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        if (bitmap == null) {
            c.drawRect(rect, pBox)
            pMuted.textAlign = Paint.Align.CENTER
            c.drawText(
                t("No photo", "फ़ोटो नहीं", "Photo nahi"),
                rect.centerX(), rect.centerY() + 3f, pMuted
            )
            pMuted.textAlign = Paint.Align.LEFT
            return
        }
        // Crops a centred square. For example, 1000×750 uses source x 125..875 and y 0..750, then
        // scales it into rect.
        val side = minOf(bitmap.width, bitmap.height)
        val src = Rect(
            (bitmap.width - side) / 2, (bitmap.height - side) / 2,
            (bitmap.width + side) / 2, (bitmap.height + side) / 2
        )
        c.drawBitmap(bitmap, src, rect, Paint(Paint.FILTER_BITMAP_FLAG))
        c.drawRect(rect, pBox)
        bitmap.recycle()
    }

    /**
     * Greedy word wrap per newline-separated paragraph with 15pt leading; returns the baseline
     * after the last line drawn. A word wider than maxWidth is drawn unbroken on its own line, and
     * an empty paragraph adds no space.
     */
    private fun drawWrapped(
        c: Canvas,
        text: String,
        x: Float,
        startY: Float,
        maxWidth: Float,
        p: Paint
    ): Float {
        var y = startY
        text.split("\n").forEach { paragraph ->
            var line = ""
            paragraph.split(" ").forEach { word ->
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (p.measureText(candidate) > maxWidth && line.isNotEmpty()) {
                    c.drawText(line, x, y, p); y += 15f; line = word
                } else line = candidate
            }
            if (line.isNotEmpty()) { c.drawText(line, x, y, p); y += 15f }
        }
        return y
    }

    /**
     * Drawn at fixed positions near the page bottom: a rule at H - 34, then the notice and page
     * number on the H - 18 baseline.
     */
    private fun footer(c: Canvas, page: Int) {
        c.drawLine(M, H - 34f, W - M, H - 34f, pLine)
        c.drawText(
            t(
                "Keep this receipt safe. Bring it when collecting your jewellery.",
                "यह रसीद संभालकर रखें। गहना वापस लेते समय साथ लाएँ।",
                "Yeh raseed sambhaal kar rakhein. Gehna wapas lete samay saath laayein."
            ),
            M, H - 18f, pMuted
        )
        pMuted.textAlign = Paint.Align.RIGHT
        c.drawText(t("Page $page", "पेज $page", "Page $page"), W - M, H - 18f, pMuted)
        pMuted.textAlign = Paint.Align.LEFT
    }

    /**
     * Drops a zero fraction, so 2.0 prints as "2" and 1.5 as "1.5".
     */
    private fun trim(d: Double) =
        if (d % 1 == 0.0) d.toLong().toString() else d.toString()

    /**
     * start must run before canvas is read, because page is lateinit. Page numbers are 1-based and
     * go up by one on each start, and the canvas belongs to the page until it is finished.
     */
    private class Pages(val doc: PdfDocument) {
        var number = 0
        lateinit var page: PdfDocument.Page
        var y = 0f
        val canvas: Canvas get() = page.canvas
        fun start(top: Float) {
            number++
            page = doc.startPage(PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), number).create())
            y = top
        }
    }
}
