/*
 * Draws a jewellery shop's invoice or estimate as an A4 PDF with PdfDocument and hands it to the
 * system share chooser. share calls build, then wraps the resulting cache file in a content URI.
 * build computes the money figures once through ShopCalculator, then draws each section from top
 * to bottom on one canvas, moving a shared y cursor down the page. Local helpers inside build hold
 * the pagination state: newPage finishes the previous page and opens the next, and ensure starts a
 * new page when a block would not fit. fit and wrap trim or break text so it stays inside a column
 * width. newPage must run before anything is drawn, and the last page's footer and finishPage are
 * called explicitly before the document is written.
 */
package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.PaymentMode
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs

/**
 * Invoice / estimate PDF for jewellery shops.
 *
 *  - Letterhead with shop name, address, phone, GSTIN, BIS registration and state.
 *  - Title bar (tax invoice, bill of supply or estimate) with a copy label.
 *  - Billed-to and invoice details in two columns.
 *  - Item table with HSN, purity, piece count, gross / net weight, rate,
 *    making, stone charges and line amount, followed by a totals row.
 *  - Optional old gold / silver exchange table.
 *  - Totals block (gross amount, discount, taxable value, CGST+SGST or IGST,
 *    old gold, round-off, net payable) with the grand total in words.
 *  - Payment history and balance due.
 *  - Terms & conditions and signature lines.
 *
 * Built with `PdfDocument` on A4 pages and written to the app cache.
 */
object ShopInvoicePdf {

    // ── Page geometry (A4 portrait, points) ──────────────────────────────────
    private const val W = 595f
    private const val H = 842f
    /**
     * Left and right margin. Each table's column widths add up to W - 2 × M = 539, so its last
     * column edge falls exactly on R.
     */
    private const val M = 28f          // margin
    private const val R = W - M        // right edge of content
    /**
     * The footer rule is drawn at this y, with its text 12 points lower. ensure's 800 limit and
     * the item loop's 780 limit both sit above it.
     */
    private const val FOOTER_TOP = 808f

    private val ink = Color.parseColor("#1F1F1F")
    private val muted = Color.parseColor("#6B6B6B")
    private val accent = Color.parseColor("#E65100")     // shop accent

    /**
     * Stroke paint for outer frames and section dividers. pGrid below keeps the default fill style
     * but is only passed to drawLine, for the lighter inner grid.
     */
    private val pBorder = Paint().apply {
        color = Color.parseColor("#9E9E9E"); style = Paint.Style.STROKE; strokeWidth = 0.7f; isAntiAlias = true
    }
    private val pGrid = Paint().apply {
        color = Color.parseColor("#D0D0D0"); strokeWidth = 0.5f
    }
    private val pFillHead = Paint().apply { color = Color.parseColor("#FFF3E0") }
    private val pFillAccent = Paint().apply { color = accent }
    private val pAccentBar = Paint().apply { color = accent }

    /**
     * Returns a new Paint on every call. The shared styles below are made once, but several draws
     * inside build call this directly and so create a fresh paint each time.
     */
    private fun newTextPaint(size: Float, c: Int = ink, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT) =
        Paint().apply {
            textSize = size; color = c; isAntiAlias = true; textAlign = align
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    // Text styles, created once.
    private val pShop = newTextPaint(20f, accent, bold = true, align = Paint.Align.CENTER)
    private val pShopSub = newTextPaint(8.5f, muted, align = Paint.Align.CENTER)
    private val pTitle = newTextPaint(12f, ink, bold = true, align = Paint.Align.CENTER)
    private val pCopy = newTextPaint(7.5f, muted, align = Paint.Align.RIGHT)
    private val pLabel = newTextPaint(7.5f, muted, bold = true)
    private val pText = newTextPaint(8.5f)
    private val pTextR = newTextPaint(8.5f, align = Paint.Align.RIGHT)
    private val pTextC = newTextPaint(8.5f, align = Paint.Align.CENTER)
    private val pBold = newTextPaint(9f, bold = true)
    private val pBoldR = newTextPaint(9f, bold = true, align = Paint.Align.RIGHT)
    private val pSmall = newTextPaint(7f, muted)
    private val pHead = newTextPaint(7.5f, ink, bold = true)
    private val pHeadR = newTextPaint(7.5f, ink, bold = true, align = Paint.Align.RIGHT)
    private val pHeadC = newTextPaint(7.5f, ink, bold = true, align = Paint.Align.CENTER)

    /** Item table column widths; [edges] holds the x of each column boundary. */
    private val widths = floatArrayOf(20f, 128f, 32f, 36f, 22f, 44f, 44f, 46f, 48f, 40f, 79f)
    /**
     * Running sum of widths starting at the left margin: edges[1] = 48, edges[2] = 176, and so on
     * up to edges[11] = 567 = R. Column i spans edges[i] to edges[i + 1].
     */
    private val edges = FloatArray(widths.size + 1).also { a ->
        a[0] = M
        for (i in widths.indices) a[i + 1] = a[i] + widths[i]
    }

    /**
     * Printed unchanged in the HSN column of every item row.
     */
    private const val HSN = "7113"

    /** Writes the PDF into the app cache and opens the share sheet. */
    @Throws(IOException::class)
    fun share(context: Context, shop: ShopDetails, invoice: Invoice) {
        // build writes the file, and any IOException from it propagates to the caller before the
        // intent is created.
        val file = build(context, shop, invoice)
        // A content URI lets the receiving app read the cache file. The read-permission flag added
        // below grants it that access.
        val uri = FileProvider.getUriForFile(context, "com.torvotor.ujkhataapp.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The share text calls ShopCalculator.totals again rather than reusing the figures
            // computed inside build.
            putExtra(Intent.EXTRA_TEXT, "${invoice.displayNumber} – ${invoice.customerName} – ${toIndianRupees(ShopCalculator.totals(invoice).grandTotal)}")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, t("Share bill", "बिल भेजें", "Bill bhejein")))
    }

    @Throws(IOException::class)
    internal fun build(context: Context, shop: ShopDetails, inv: Invoice): File {
        val doc = PdfDocument()
        // Computed once here and read by the item totals row, the totals ladder, the amount in
        // words, the balance check and the banner.
        val totals = ShopCalculator.totals(inv)

        val shopState = GstState.of(shop.gstin)
        // When GstState.of gives null for the customer's GSTIN, the shop's state is used instead.
        // That value also fills the customer's State line and Place of Supply.
        val custState = GstState.of(inv.customerGstin) ?: shopState
        // True only when both states are known and their codes differ. Because of the fallback
        // above, a customer with no recognised GSTIN always counts as same-state, so the bill
        // shows CGST + SGST rather than IGST.
        val interState = shopState != null && custState != null && shopState.code != custState.code

        // The estimate check comes first, so an estimate keeps its title even when gstPercent is
        // positive.
        val bigTitle = when {
            inv.isEstimate -> t("ESTIMATE", "अनुमान", "ESTIMATE")
            inv.gstPercent > 0 -> t("TAX INVOICE", "टैक्स इनवॉइस", "TAX INVOICE")
            else -> t("BILL OF SUPPLY", "बिल ऑफ़ सप्लाई", "BILL OF SUPPLY")
        }

        // ── Pagination state ─────────────────────────────────────────────────
        var pageNo = 0
        // Set only by newPage. Reading either value before the first newPage call throws.
        lateinit var page: PdfDocument.Page
        lateinit var c: Canvas
        // Baseline cursor for the current page. Every section reads it and moves it forward.
        var y = 0f

        // Uses its own Canvas and page number so it can close either the page being replaced or
        // the final page.
        fun drawFooter(canvas: Canvas, invoice: Invoice, no: Int) {
            canvas.drawLine(M, FOOTER_TOP, R, FOOTER_TOP, pGrid)
            canvas.drawText(
                t("This is a computer-generated invoice.", "यह कंप्यूटर से बना बिल है।", "Yeh computer se bana bill hai."),
                M, FOOTER_TOP + 12f, pSmall
            )
            canvas.drawText(
                "${invoice.displayNumber}  ·  ${t("Page", "पेज", "Page")} $no",
                R, FOOTER_TOP + 12f, newTextPaint(7f, muted, align = Paint.Align.RIGHT)
            )
        }

        // PdfDocument allows only one open page at a time, so the previous page gets its footer
        // and is finished before startPage. On the first call pageNo is 0 and nothing is closed.
        // Pages are numbered from 1.
        fun newPage() {
            if (pageNo > 0) {
                drawFooter(c, inv, pageNo)
                doc.finishPage(page)
            }
            pageNo++
            page = doc.startPage(PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), pageNo).create())
            c = page.canvas
            c.drawRect(0f, 0f, W, 5f, pAccentBar)
        }

        /** Guarantees room on the current page, paging as needed. */
        fun ensure(needed: Float): Float {
            // Returns the y to draw at but does not store it, so callers must assign the result to
            // y. For example, with y = 700 and needed = 120, the sum 820 exceeds 800, so a new
            // page starts and 36 is returned. With needed = 80 the current 700 comes back.
            return if (needed + y > 800f) { newPage(); 36f } else y
        }

        // ── Item table drawing ───────────────────────────────────────────────
        fun tableHeader(cols: List<String>) {
            // Draws a 20-point band at the current y and moves y past it. The fill is drawn first,
            // then the border over it.
            c.drawRect(M, y, R, y + 20f, pFillHead)
            c.drawRect(M, y, R, y + 20f, pBorder)
            cols.forEachIndexed { i, h ->
                val p = when {
                    // Description column reads left-aligned.
                    i == 1 -> pHead
                    // Numeric columns right-align; # / HSN / Purity / Pcs centre.
                    i == 0 || (i in 2..4) -> pHeadC
                    else -> pHeadR
                }
                // The x position follows the paint's alignment: the column centre for centred
                // text, 4 points inside the right edge for right-aligned text, and 4 points inside
                // the left edge otherwise.
                val x = when (p.textAlign) {
                    Paint.Align.CENTER -> (edges[i] + edges[i + 1]) / 2
                    Paint.Align.RIGHT -> edges[i + 1] - 4f
                    else -> edges[i] + 4f
                }
                c.drawText(fit(h, widths[i] - 4f, p), x, y + 13f, p)
            }
            // Draws only the inner boundaries, 1 to 10. The outer left and right sides come from
            // the bordered rectangle.
            for (i in 1 until widths.size) c.drawLine(edges[i], y, edges[i], y + 20f, pGrid)
            y += 20f
        }

        // Draws the full-height vertical grid between top and bottom, plus heavier outer sides. It
        // is used to close the table on a page before a break and again after the totals row.
        fun columnLines(top: Float, bottom: Float) {
            for (i in 1 until widths.size) c.drawLine(edges[i], top, edges[i], bottom, pGrid)
            c.drawLine(M, top, M, bottom, pBorder)
            c.drawLine(R, top, R, bottom, pBorder)
        }

        // ── Page 1: letterhead ───────────────────────────────────────────────
        newPage()
        // Baseline of the shop name. It matches the 36 that ensure returns, leaving room below the
        // accent bar drawn by newPage.
        y = 36f

        c.drawText((shop.name.ifBlank { t("Jewellery Shop", "ज्वेलरी दुकान", "Jewellery Dukaan") }).uppercase(), W / 2, y, pShop)
        y += 14f
        // A blank address wraps to an empty list, so no line is drawn and y does not advance.
        for (line in wrap(shop.address, 440f, pShopSub)) {
            c.drawText(line, W / 2, y, pShopSub); y += 11f
        }
        // Only non-blank fields are included. When none apply, the contact line is skipped along
        // with its 11-point step.
        val contact = listOfNotNull(
            shop.phone.takeIf { it.isNotBlank() }?.let { "${t("Ph", "फ़ोन", "Ph")}: $it" },
            shop.gstin.takeIf { it.isNotBlank() }?.let { "GSTIN: ${it.uppercase()}" },
            shop.bisReg.takeIf { it.isNotBlank() }?.let { "${t("BIS Reg. No", "BIS रजि. नं.", "BIS Reg. No")}: $it" },
            shopState?.let { "${t("State", "राज्य", "State")}: ${it.name} (${it.code})" }
        )
        if (contact.isNotEmpty()) {
            c.drawText(contact.joinToString("   |   "), W / 2, y, pShopSub); y += 11f
        }

        y += 6f
        // Title bar
        c.drawRect(M, y, R, y + 22f, pFillHead)
        c.drawRect(M, y, R, y + 22f, pBorder)
        c.drawText(bigTitle, W / 2, y + 15f, pTitle)
        val copyLabel = if (inv.isEstimate)
            t("Not a tax invoice", "टैक्स इनवॉइस नहीं", "Tax invoice nahi")
        else t("Original for Recipient", "ग्राहक की प्रति", "Grahak ki copy")
        // Right-aligned 6 points inside the bar, on roughly the same baseline as the centred
        // title.
        c.drawText(copyLabel, R - 6f, y + 14f, pCopy)
        y += 22f

        // ── Party + invoice details, two columns ─────────────────────────────
        val custLines = buildList {
            add(inv.customerName.ifBlank { t("Walk-in customer", "बिना नाम ग्राहक", "Bina naam grahak") } to pBold)
            wrap(inv.customerAddress, 280f, pText).forEach { add(it to pText) }
            if (inv.customerPhone.isNotBlank()) add("${t("Ph", "फ़ोन", "Ph")}: ${inv.customerPhone}" to pText)
            if (inv.customerGstin.isNotBlank()) add("GSTIN: ${inv.customerGstin.uppercase()}" to pText)
            if (custState != null) add("${t("State", "राज्य", "State")}: ${custState.name} (${custState.code})" to pText)
        }
        val detail = buildList {
            add(t("Invoice No.", "बिल नं.", "Bill No.") to inv.displayNumber)
            add(t("Date", "तारीख", "Tareekh") to DateFormatter.dateOnly(inv.time))
            // A 12-hour time with an AM/PM marker, formatted with the locale from
            // DateFormatter.locale().
            add(t("Time", "समय", "Time") to SimpleDateFormat("hh:mm a", DateFormatter.locale()).format(Date(inv.time)))
            if (custState != null) add(t("Place of Supply", "आपूर्ति का स्थान", "Place of Supply") to "${custState.name} (${custState.code})")
            if (inv.gstPercent > 0) add(t("Reverse Charge", "रिवर्स चार्ज", "Reverse Charge") to t("No", "नहीं", "Nahi"))
        }
        // Height follows the taller column: 12 points per row, plus 22 for the heading and first
        // baseline, plus 4 of padding. With 4 customer lines and 5 detail rows, that is 5 × 12 +
        // 26 = 86.
        val boxH = (maxOf(custLines.size, detail.size) * 12f) + 22f + 4f
        c.drawRect(M, y, R, y + boxH, pBorder)
        // Divider between the left and right halves of the two-column boxes
        val mid = 328f
        c.drawLine(mid, y, mid, y + boxH, pBorder)

        c.drawText(t("BILLED TO", "ग्राहक", "GRAHAK"), M + 8f, y + 13f, pLabel)
        c.drawText(t("INVOICE DETAILS", "बिल की जानकारी", "BILL KI JAANKARI"), mid + 8f, y + 13f, pLabel)
        // Each customer line is cut to mid - M - 16 = 284 points so it cannot cross the divider.
        // Detail keys and values are drawn without fitting.
        custLines.forEachIndexed { i, (s, p) -> c.drawText(fit(s, mid - M - 16f, p), M + 8f, y + 27f + i * 12f, p) }
        detail.forEachIndexed { i, (k, v) ->
            c.drawText(k, mid + 8f, y + 27f + i * 12f, pText)
            c.drawText(v, R - 8f, y + 27f + i * 12f, pBoldR)
        }
        y += boxH + 10f

        // ── Item table ───────────────────────────────────────────────────────
        val cols = listOf("#", t("Description", "विवरण", "Description"), "HSN",
            t("Purity", "शुद्धता", "Purity"), t("Pcs", "नग", "Pcs"),
            t("Gross Wt", "कुल वज़न", "Gross Wt"), t("Net Wt", "शुद्ध वज़न", "Net Wt"),
            t("Rate/g", "भाव/ग्रा.", "Rate/g"), t("Making", "मेकिंग", "Making"),
            t("Stone", "नग/स्टोन", "Stone"), t("Amount (₹)", "रकम (₹)", "Amount (₹)"))
        tableHeader(cols)
        // The y just below the header on the current page. Column lines and the outer frame start
        // here and are reset after each page break.
        var tableTop = y

        inv.lines.forEachIndexed { i, line ->
            val sub = listOfNotNull(
                line.huid.takeIf { it.isNotBlank() }?.let { "HUID ${it.uppercase()}" },
                line.tagNo.takeIf { it.isNotBlank() },
                line.wastagePercent.takeIf { it > 0 }?.let { "${t("VA", "वेस्टेज", "VA")} ${trim(it)}%" }
            ).joinToString(" · ")
            // A row with HUID, tag number or wastage below the name needs 28 points, and a row
            // without them needs 18.
            val rowH = if (sub.isBlank()) 18f else 28f
            // Page break: repeat the table header, and close off the columns
            // drawn so far so the table never floats without a grid.
            if (y + rowH > 780f) {
                columnLines(tableTop, y); c.drawLine(M, y, R, y, pBorder)
                // The header is redrawn on the new page so its columns stay labelled.
                newPage(); y = 36f; tableHeader(cols)
                tableTop = y
            }
            c.drawText((i + 1).toString(), (edges[0] + edges[1]) / 2, y + 12f, pTextC)
            // Falls back from description to category to a generic label, so the name cell is
            // never empty.
            val name = line.description.ifBlank { line.category.ifBlank { t("Item", "गहना", "Item") } }
            c.drawText(fit(name, widths[1] - 8f, pBold), edges[1] + 4f, y + 12f, pBold)
            if (sub.isNotBlank()) c.drawText(fit(sub, widths[1] - 8f, pSmall), edges[1] + 4f, y + 22f, pSmall)
            c.drawText(HSN, (edges[2] + edges[3]) / 2, y + 12f, pTextC)
            c.drawText(fit(JewelleryOptions.shortLabel(line.purity), widths[3] - 4f, pTextC), (edges[3] + edges[4]) / 2, y + 12f, pTextC)
            c.drawText(line.pieces.toString(), (edges[4] + edges[5]) / 2, y + 12f, pTextC)
            c.drawText(line.grossWeight.fmtG(), edges[6] - 4f, y + 12f, pTextR)
            c.drawText(line.netWeight.fmtG(), edges[7] - 4f, y + 12f, pTextR)
            c.drawText(line.rate.fmtN(), edges[8] - 4f, y + 12f, pTextR)
            c.drawText(ShopCalculator.making(line).fmtN(), edges[9] - 4f, y + 12f, pTextR)
            // Stone charges of zero or below show a dash instead of an amount.
            c.drawText(if (line.stoneCharges > 0) line.stoneCharges.fmtN() else "–", edges[10] - 4f, y + 12f, pTextR)
            // Line amount and making both come from ShopCalculator, so the figures here match the
            // totals ladder.
            c.drawText(ShopCalculator.lineAmount(line).fmtN(), edges[11] - 4f, y + 12f, pBoldR)
            y += rowH
            c.drawLine(M, y, R, y, pGrid)
        }
        // Totals row
        c.drawRect(M, y, R, y + 18f, pFillHead)
        // Rate/g and Stone cells in the totals row are left empty. The Amount total comes from
        // totals.itemsTotal rather than a sum of lineAmount.
        c.drawText(t("Total", "कुल", "Total"), edges[1] + 4f, y + 12f, pHead)
        c.drawText(inv.lines.sumOf { it.pieces }.toString(), (edges[4] + edges[5]) / 2, y + 12f, pHeadC)
        c.drawText(inv.lines.sumOf { it.grossWeight }.fmtG(), edges[6] - 4f, y + 12f, pHeadR)
        c.drawText(inv.lines.sumOf { it.netWeight }.fmtG(), edges[7] - 4f, y + 12f, pHeadR)
        c.drawText(inv.lines.sumOf { ShopCalculator.making(it) }.fmtN(), edges[9] - 4f, y + 12f, pHeadR)
        c.drawText(totals.itemsTotal.fmtN(), edges[11] - 4f, y + 12f, pHeadR)
        y += 18f
        columnLines(tableTop, y)
        // Outer frame around the whole table
        c.drawRect(M, tableTop - 20f, R, y, pBorder)
        // A heavier rule separates the totals row from the last item.
        c.drawLine(M, y - 18f, R, y - 18f, pBorder)
        y += 10f

        // ── Old gold exchange table ──────────────────────────────────────────
        if (inv.oldGold.isNotEmpty()) {
            val ow = floatArrayOf(20f, 179f, 50f, 60f, 50f, 60f, 50f, 70f)
            // Same cumulative-edge scheme as edges. These eight widths also add up to 539, so
            // oe[8] = R.
            val oe = FloatArray(9).also { e -> e[0] = M; for (i in 0 until 8) e[i + 1] = e[i] + ow[i] }
            // Reserves space for the whole table at once: 16 points per row plus 40 for the label,
            // header and spacing. Three entries need 88 points.
            y = ensure(inv.oldGold.size * 16f + 40f)
            c.drawText(t("OLD GOLD / SILVER RECEIVED IN EXCHANGE", "पुराना सोना / चाँदी बदले में लिया", "PURANA SONA / CHANDI EXCHANGE MEIN LIYA"), M, y + 8f, pLabel)
            y += 13f
            val oCols = listOf("#", t("Description", "विवरण", "Description"), t("Purity", "शुद्धता", "Purity"),
                t("Weight", "वज़न", "Weight"), t("Less %", "कटौती %", "Less %"),
                t("Net Wt", "शुद्ध वज़न", "Net Wt"), t("Rate/g", "भाव/ग्रा.", "Rate/g"),
                t("Value (₹)", "मूल्य (₹)", "Value (₹)"))
            val oTop = y
            c.drawRect(M, y, R, y + 18f, pFillHead)
            // Description is left-aligned, # and Purity are centred, and the numeric headings are
            // fitted and right-aligned.
            oCols.forEachIndexed { i, h ->
                when (i) {
                    1 -> c.drawText(h, oe[i] + 4f, y + 12f, pHead)
                    0, 2 -> c.drawText(h, (oe[i] + oe[i + 1]) / 2, y + 12f, pHeadC)
                    else -> c.drawText(fit(h, ow[i] - 6f, pHeadR), oe[i + 1] - 4f, y + 12f, pHeadR)
                }
            }
            y += 18f
            inv.oldGold.forEachIndexed { i, g ->
                val net = (1 - g.deductionPercent / 100.0) * g.weight
                val rowY = y + 11f
                c.drawText((i + 1).toString(), (oe[0] + oe[1]) / 2, rowY, pTextC)
                c.drawText(fit(g.description.ifBlank { t("Old ornament", "पुराना गहना", "Purana gehna") }, ow[1] - 8f, pText), oe[1] + 4f, rowY, pText)
                c.drawText(JewelleryOptions.shortLabel(g.purity), (oe[2] + oe[3]) / 2, rowY, pTextC)
                c.drawText(g.weight.fmtG(), oe[4] - 4f, rowY, pTextR)
                c.drawText("${trim(g.deductionPercent)}%", oe[5] - 4f, rowY, pTextR)
                c.drawText(net.fmtG(), oe[6] - 4f, rowY, pTextR)
                c.drawText(g.rate.fmtN(), oe[7] - 4f, rowY, pTextR)
                c.drawText(ShopCalculator.oldGoldValue(g).fmtN(), oe[8] - 4f, rowY, pBoldR)
                y += 16f; c.drawLine(M, y, R, y, pGrid)
            }
            for (i in 1 until 8) c.drawLine(oe[i], oTop, oe[i], y, pGrid)
            c.drawRect(M, oTop, R, y, pBorder)
            y += 10f
        }

        // ── Totals (right) + words & payments (left) ─────────────────────────
        val gstHalf = trim(inv.gstPercent / 2)
        // Each entry is ((label, value), bold), built with chained infix to and unpacked in the
        // totals loop below.
        val gstRows = buildList {
            add(t("Gross amount", "कुल रकम", "Gross amount") to totals.itemsTotal.fmtN() to false)
            if (totals.discount > 0) add(t("Less: Discount", "घटाएँ: छूट", "Less: Chhoot") to "− ${totals.discount.fmtN()}" to false)
            add(t("Taxable value", "कर योग्य मूल्य", "Taxable value") to totals.taxable.fmtN() to true)
            if (totals.gst > 0) {
                // Inter-state bills show the full rate as IGST. Otherwise, the rate and the amount
                // are each split in half. For example, gst = 300 at 3% gives CGST @ 1.5% 150.00
                // and SGST @ 1.5% 150.00.
                if (interState) add("IGST @ ${trim(inv.gstPercent)}%" to totals.gst.fmtN() to false)
                else {
                    add("CGST @ $gstHalf%" to (totals.gst / 2).fmtN() to false)
                    add("SGST @ $gstHalf%" to (totals.gst / 2).fmtN() to false)
                }
                add(t("Invoice value (incl. GST)", "बिल मूल्य (GST सहित)", "Bill value (GST sahit)") to (totals.taxable + totals.gst).fmtN() to true)
            }
            if (totals.oldGold > 0) add(t("Less: Old gold exchange", "घटाएँ: पुराना सोना", "Less: Purana sona") to "− ${totals.oldGold.fmtN()}" to false)
            // Because to binds more loosely than +, the value is the sign prefix joined to the
            // absolute amount. A roundOff of -0.40 reads "− 0.40".
            if (totals.roundOff != 0.0) add(t("Round off", "राउंड ऑफ़", "Round off") to (if (totals.roundOff > 0) "+ " else "− ") + abs(totals.roundOff).fmtN() to false)
        }
        // Estimates show no payments. Bills list them oldest first.
        val payments = if (inv.isEstimate) emptyList() else inv.payments.sortedBy { it.time }
        val words = wrap(ShopCalculator.amountInWords(totals.grandTotal), 278f, pBold)
        // Left column height: 12 per word line plus 16 for its label. For a bill, add 12 per
        // payment plus 36 for the heading, status line and gaps, and 24 more if there is a note.
        // For an estimate, payments is always empty, so that term is 0.
        val moneyH = (words.size * 12f) + 16f + (if (payments.isEmpty() && inv.isEstimate) 0f else (payments.size * 12f) + 22f + 14f) +
                (if (inv.notes.isNotBlank()) 24f else 0f)
        // Right column height: 15 per ladder row plus 30, which leaves room for the 24-point
        // banner. The last row's baseline is at y + 4 + 15n, and the banner starts at least 10
        // points lower.
        val totalsH = gstRows.size * 15f + 30f
        // The block takes the taller column plus 8 and is then kept on one page as a whole.
        val block = maxOf(moneyH, totalsH) + 8f
        y = ensure(block)
        c.drawRect(M, y, R, y + block, pBorder)
        c.drawLine(mid, y, mid, y + block, pBorder)

        // Left: amount in words + payment history
        var ly = y + 13f
        // The label goes at 13 points below the block top, and each wrapped word line steps 12.
        c.drawText(t("AMOUNT IN WORDS", "रकम शब्दों में", "RAKAM SHABDON MEIN"), M + 8f, ly, pLabel); ly += 13f
        for (w in words) { c.drawText(w, M + 8f, ly, pBold); ly += 12f }
        if (!inv.isEstimate) {
            ly += 8f
            c.drawText(t("PAYMENT DETAILS", "भुगतान", "PAYMENT DETAILS"), M + 8f, ly, pLabel); ly += 13f
            for (p in payments) {
                val line = "${DateFormatter.dateOnly(p.time)}  ·  ${PaymentMode.label(p.mode)}" +
                        (p.note.takeIf { it.isNotBlank() }?.let { "  ·  $it" } ?: "")
                c.drawText(fit(line, 200f, pText), M + 8f, ly, pText)
                // The amount is right-aligned 8 points left of the divider. The description before
                // it is cut to 200 points so the two stay apart.
                c.drawText(p.amount.fmtN(), mid - 8f, ly, pTextR)
                ly += 12f
            }
            if (payments.isEmpty()) { c.drawText(t("No payment received yet", "अभी कोई भुगतान नहीं", "Abhi koi payment nahi"), M + 8f, ly, pText); ly += 12f }
            ly += 2f
            // Any remaining due of 0.5 or less is shown as paid in full.
            if (totals.due > 0.5) {
                c.drawText(t("Balance due", "बाकी रकम", "Baaki rakam"), M + 8f, ly, newTextPaint(9f, Color.parseColor("#C62828"), bold = true))
                c.drawText(totals.due.fmtN(), mid - 8f, ly, newTextPaint(9f, Color.parseColor("#C62828"), bold = true, align = Paint.Align.RIGHT))
            } else {
                c.drawText(t("PAID IN FULL", "पूरा भुगतान हुआ", "POORA PAID"), M + 8f, ly, newTextPaint(9f, Color.parseColor("#2E7D32"), bold = true))
            }
            ly += 12f
        }
        if (inv.notes.isNotBlank()) {
            ly += 10f
            // The note is always a single line, cut with an ellipsis at 280 points.
            c.drawText(fit(t("Note: ", "नोट: ", "Note: ") + inv.notes, 280f, pText), M + 8f, ly, pText)
        }

        // Right: totals ladder
        var ty = y + 4f
        // ty is increased before each draw, so the first row's baseline is at y + 19.
        for ((pair, bold) in gstRows) {
            ty += 15f
            c.drawText(pair.first, mid + 8f, ty, if (bold) pBold else pText)
            c.drawText(pair.second, R - 8f, ty, if (bold) pBoldR else pTextR)
        }
        // Net payable banner inside the money box
        val banner = y + block - 24f
        c.drawRect(mid, banner, R, y + block, pFillAccent)
        val whitePaint = newTextPaint(10f, Color.WHITE, bold = true)
        val whiteR = newTextPaint(11f, Color.WHITE, bold = true, align = Paint.Align.RIGHT)
        val label = if (inv.isEstimate) t("ESTIMATED TOTAL", "अनुमानित कुल", "ESTIMATED TOTAL")
        else t("NET PAYABLE", "कुल देय", "KUL DENA")
        c.drawText(label, mid + 8f, banner + 16f, whitePaint)
        c.drawText("₹ ${totals.grandTotal.fmtN()}", R - 8f, banner + 16f, whiteR)
        y += block + 10f

        // ── Terms, signatures ────────────────────────────────────────────────
        val terms = if (inv.isEstimate) listOf(
            t("This is an estimate, not a bill. Prices change with the daily gold / silver rate.", "यह अनुमान है, बिल नहीं। दाम रोज़ के सोने/चाँदी के भाव से बदलते हैं।", "Yeh estimate hai, bill nahi. Daam roz ke sone/chandi ke bhav se badalte hain."),
            t("Weights are approximate until the piece is weighed at billing.", "बिलिंग पर तौलने तक वज़न अनुमानित है।", "Billing par taulne tak wazan anumaanit hai.")
        ) else listOf(
            t("All jewellery is BIS hallmarked. Verify the HUID on the BIS CARE app.", "सभी गहने BIS हॉलमार्क हैं। HUID को BIS CARE ऐप पर जाँचें।", "Sab gehne BIS hallmark hain. HUID ko BIS CARE app par jaanchein."),
            t("Exchange / buy-back at the rate of the day, as per shop policy.", "बदली / वापसी उस दिन के भाव पर, दुकान के नियम अनुसार।", "Exchange / wapsi us din ke bhav par, dukaan ke niyam anusaar."),
            t("Making and stone charges are not refundable.", "मेकिंग और नग का चार्ज वापस नहीं होता।", "Making aur stone charge wapas nahi hota."),
            t("Please check weight and purity before leaving the counter.", "काउंटर छोड़ने से पहले वज़न और शुद्धता जाँच लें।", "Counter chhodne se pehle wazan aur shuddhta jaanch lein."),
            t("Subject to local jurisdiction. E. & O.E.", "स्थानीय न्यायक्षेत्र के अधीन। E. & O.E.", "Local jurisdiction ke adheen. E. & O.E.")
        )
        // Terms are numbered before wrapping, so only the first line of each carries its number.
        val termLines = terms.flatMapIndexed { i, txt -> wrap("${i + 1}. $txt", 284f, pSmall) }
        // Ten points per wrapped line, plus 20 for the heading, plus 34 for the signature lines.
        // Like the totals block, the whole box is kept on one page.
        val footH = termLines.size * 10f + 20f + 34f
        y = ensure(footH)
        c.drawRect(M, y, R, y + footH, pBorder)
        c.drawLine(mid, y, mid, y + footH, pBorder)
        c.drawText(t("TERMS & CONDITIONS", "नियम व शर्तें", "NIYAM AUR SHARTEIN"), M + 8f, y + 13f, pLabel)
        termLines.forEachIndexed { i, s -> c.drawText(s, M + 8f, y + 26f + i * 10f, pSmall) }

        // Signature lines
        val sigY = y + footH - 16f
        // The customer's line runs from M + 8 to x 168. The signatory's line runs from 417 to R -
        // 8, inside the right half.
        val sig1End = 168f
        c.drawLine(M + 8f, sigY, sig1End, sigY, pGrid)
        c.drawText(t("Customer's signature", "ग्राहक के हस्ताक्षर", "Grahak ke hastakshar"), M + 8f, sigY + 10f, pSmall)
        val right = R - 8f
        val sig2Start = 417f
        val forName = (shop.name.ifBlank { t("the shop", "दुकान", "dukaan") }).uppercase()
        // The same right-aligned bold style is used both to fit the text to 240 points and to draw
        // it, so the measured width matches what is drawn.
        c.drawText(fit(t("For ", "", "") + forName + t("", " की ओर से", " ki taraf se"), 240f, newTextPaint(8.5f, bold = true, align = Paint.Align.RIGHT)), right, y + 14f, newTextPaint(8.5f, bold = true, align = Paint.Align.RIGHT))
        c.drawLine(sig2Start, sigY, right, sigY, pGrid)
        c.drawText(t("Authorised Signatory", "अधिकृत हस्ताक्षर", "Authorised Signatory"), right, sigY + 10f, newTextPaint(7f, muted, align = Paint.Align.RIGHT))
        y += footH + 12f

        // Thank-you line and footer for the last page
        c.drawText(
            t("Thank you for shopping with us!", "हमसे खरीदारी के लिए धन्यवाद!", "Humse kharidari ke liye dhanyavaad!"),
            W / 2, minOf(y + 4f, FOOTER_TOP - 6f),
            newTextPaint(9f, accent, bold = true, align = Paint.Align.CENTER)
        )
        // newPage only closes pages it replaces, so the last page gets its footer and finishPage
        // here.
        drawFooter(c, inv, pageNo)
        doc.finishPage(page)

        // Files go in a receipts folder in the app cache, which mkdirs creates when it is missing.
        val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
        // Named after the invoice number, so building the same invoice again overwrites its
        // earlier file.
        val file = File(dir, "${inv.displayNumber}.pdf")
        // use closes the stream after writing, and the document is closed only after that, even
        // when the write fails.
        try { file.outputStream().use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    /** "12,34,567.89" without the rupee sign — the header row carries the currency. */
    private fun Double.fmtN(): String =
        if (this == 0.0) "0.00" else toIndianRupees(this).replace("₹", "").trim()

    /**
     * Weights always have three decimals, for example 9.2 becomes "9.200". The decimal separator
     * follows the default locale of String.format.
     */
    private fun Double.fmtG(): String = "%.3f".format(this)

    /**
     * Whole numbers drop their decimals, for example 3.0 becomes "3". Other values are rounded to
     * two places, then trailing zeros and a trailing point are removed, so 1.5 becomes "1.5" and
     * 2.25 stays "2.25".
     */
    private fun trim(d: Double): String =
        if (d % 1.0 == 0.0) d.toLong().toString() else "%.2f".format(d).trimEnd('0').trimEnd('.')

    private fun fit(text: String, maxW: Float, paint: Paint): String {
        // Text that already fits is returned unchanged, with no ellipsis.
        if (paint.measureText(text) <= maxW) return text
        var s = text
        // Drops one character at a time until the shortened text plus "…" fits. If even "…" alone
        // is too wide, the loop empties s and the result is just "…".
        while (s.isNotEmpty() && paint.measureText(s + "…") > maxW) s = s.dropLast(1)
        return s + "…"
    }

    private fun wrap(text: String, maxW: Float, paint: Paint): List<String> {
        if (text.isBlank()) return emptyList()
        val out = mutableListOf<String>()
        var line = ""
        // Splits on runs of whitespace, so newlines and repeated spaces in the input all become
        // single breaks.
        for (word in text.trim().split(Regex("\\s+"))) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // Greedy: a word moves to a new line only when adding it would overflow a line that
            // already has text. A single word wider than maxW therefore stays on its own line.
            if (paint.measureText(candidate) > maxW && line.isNotEmpty()) {
                out.add(line); line = word
            } else line = candidate
        }
        if (line.isNotEmpty()) out.add(line)
        // Each finished line is passed through fit, so an over-long single word ends with "…"
        // instead of running past maxW.
        return out.map { fit(it, maxW, paint) }
    }
}
