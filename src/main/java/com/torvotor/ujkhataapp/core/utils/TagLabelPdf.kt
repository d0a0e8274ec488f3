package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.data.model.StockItem
import java.io.File

/**
 * Builds print files for stock tags:
 *  - [TagFormat.A4_SHEET]: tags laid out on A4 pages with dashed boxes to cut along.
 *  - [TagFormat.LABEL_50x25]: one tag per page, each page exactly label-sized.
 * The QR encodes the jewellery's tag-no (falls back to its id) so [TagScanner] resolves
 * straight back to it.
 */
object TagLabelPdf {

    // PDF points per millimetre.
    private const val PT_PER_MM = 2.8346457f

    // Page sizes in PostScript point.
    private const val A4_W = 595f
    private const val A4_H = 842f

    private const val COLS = 3
    private const val ROWS = 8

    /** The value put in a tag's QR - the jewellery's tag-no, or its id when none is set yet. */
    fun codeFor(item: StockItem): String = item.tagNo.trim().ifBlank { item.id }

    /** Shares [items]' tags as [format] (a 50x25 label, or an A4 sheet) and opens print / share. */
    fun share(context: Context, shopName: String, items: List<StockItem>, format: TagFormat) {
        val file = build(context, shopName, items, format)
        // This authority must match a FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "com.torvotor.ujkhataapp.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(
                intent,
                t("Print or share tags", "टैग प्रिंट या शेयर करें", "Tag print ya share karein"),
            ),
        )
    }

    /** Writes the tag PDF into the app cache ([context].cacheDir/receipts) and returns the file. */
    internal fun build(
        context: Context,
        shopName: String,
        items: List<StockItem>,
        format: TagFormat,
    ): File {
        val doc = PdfDocument()
        val tagW = format.mmW * PT_PER_MM
        val tagH = format.mmH * PT_PER_MM

        when (format) {
            TagFormat.LABEL_50x25 -> {
                // One tag per page, each an exactly label-sized PDF page.
                items.forEachIndexed { index, item ->
                    val page = doc.startPage(
                        PdfDocument.PageInfo.Builder(
                            Math.round(tagW),
                            Math.round(tagH),
                            index + 1,
                        ).create(),
                    )
                    drawTag(page.canvas, 0f, 0f, tagW, tagH, item, shopName)
                    doc.finishPage(page)
                }
            }

            TagFormat.A4_SHEET -> {
                // 3 columns x 8 rows = 24 tags an A4 sheet, centred, with hairline dashed cut-lines.
                val marginX = (A4_W - COLS * tagW) / 2f
                val marginY = (A4_H - ROWS * tagH) / 2f
                val cutLine = Paint().apply {
                    color = Color.parseColor("#C8C8C8")
                    style = Paint.Style.STROKE
                    strokeWidth = 0.4f
                    pathEffect = DashPathEffect(floatArrayOf(2f, 2f), 0f)
                }
                // Each page holds at most COLS × ROWS = 24 tags. An empty list produces no pages.
                items.chunked(COLS * ROWS).forEachIndexed { pageIndex, pageItems ->
                    val page = doc.startPage(
                        PdfDocument.PageInfo.Builder(A4_W.toInt(), A4_H.toInt(), pageIndex + 1).create(),
                    )
                    // Slots fill row by row. For example, slot 7 lands in column 1, row 2 (both
                    // 0-based).
                    pageItems.forEachIndexed { slot, item ->
                        val x = marginX + (slot % COLS) * tagW
                        val y = marginY + (slot / COLS) * tagH
                        // The cut box is drawn before the tag, so the tag's content paints over
                        // it.
                        page.canvas.drawRect(x, y, x + tagW, y + tagH, cutLine)
                        drawTag(page.canvas, x, y, tagW, tagH, item, shopName)
                    }
                    doc.finishPage(page)
                }
            }
        }

        val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
        // A single tag is named after its code, several after their count. A "/" in the code
        // becomes "_", so the file stays in this folder. A file with the same name in the folder
        // is overwritten.
        val name = if (items.size == 1) "Tag-${codeFor(items[0]).replace("/", "_")}" else "Tags-${items.size}"
        val file = File(dir, "$name.pdf")
        // The document is written out before close(), since it cannot be used after it is closed;
        // it is closed even when the write fails.
        try { file.outputStream().use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    /** Draws one tag - a QR square on the left, up to six small text lines on the right - into
     *  the (x, y, w, h) box. Every size scales with [h] and every line is clipped to what fits. */
    private fun drawTag(
        canvas: Canvas,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        item: StockItem,
        shopName: String,
    ) {
        // Worked example: 25 mm × 2.8346457 ≈ 70.9 pt, so u ≈ 1 on a 50x25 label. Then pad is
        // about 5 pt and the QR is about 61 pt square.
        val u = h / 71f // scale unit: a 25 mm tall tag is about 71 pt.
        val pad = 5f * u
        val qrSize = h - 2 * pad
        drawQr(canvas, codeFor(item), x + pad, y + pad, qrSize)

        val textX = x + pad + qrSize + pad
        val maxLineW = x + w - pad - textX

        val smallPaint = paint(u, 5.5f, color = Color.parseColor("#555555"))
        val boldPaint = paint(u, 10.5f, bold = true)
        val namePaint = paint(u, 7f, bold = true)
        val infoPaint = paint(u, 6.5f)

        val lines = buildList {
            if (shopName.isNotBlank()) add(shopName.uppercase() to smallPaint)
            add(codeFor(item) to boldPaint)
            if (item.name.isNotBlank()) add(item.name to namePaint)
            // A blank purity label is filtered out, so the line does not start with stray spaces.
            add(
                listOf(JewelleryOptions.label(item.purity), "G ${formatWeight(item.grossWeight)}g")
                    .filter { it.isNotBlank() }
                    .joinToString("  ") to infoPaint,
            )
            add(
                buildString {
                    append("N ${formatWeight(item.netWeight)}g")
                    if (item.stoneWeight > 0) append("  S ${formatWeight(item.stoneWeight)}g")
                } to infoPaint,
            )
            if (item.huid.isNotBlank()) add("HUID ${item.huid.uppercase()}" to infoPaint)
        }

        // Each line takes textSize × 1.25 of height. Starting half the leftover space down centres
        // the whole block vertically in the tag.
        var baseline = y + (h - lines.sumOf { (it.second.textSize * 1.25f).toDouble() }.toFloat()) / 2f
        lines.forEach { (text, p) ->
            baseline += p.textSize * 1.25f
            // The baseline sits a quarter of textSize above the bottom of its line slot, which
            // leaves room for descenders.
            canvas.drawText(fit(text, maxLineW, p), textX, baseline - p.textSize * 0.25f, p)
        }
    }

    private fun paint(u: Float, sizeMm: Float, bold: Boolean = false, color: Int = Color.BLACK): Paint =
        Paint().apply {
            textSize = sizeMm * u
            this.color = color
            isAntiAlias = true
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /** Draws [text] as a QR code, one filled rect per run of dark modules (keeps the PDF small). */
    private fun drawQr(canvas: Canvas, text: String, x: Float, y: Float, size: Float) {
        val hints = mapOf(
            EncodeHintType.MARGIN to 0,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // Width and height 0 with MARGIN 0 give one matrix cell per module and no quiet zone.
        // [cell] then scales the matrix to [size].
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val cell = size / matrix.width
        val black = Paint().apply { color = Color.BLACK; isAntiAlias = false }
        for (row in 0 until matrix.height) {
            var runStart = -1
            // Going one column past the width treats that extra column as light. A dark run that
            // reaches the last module is still closed and drawn.
            for (col in 0 until matrix.width + 1) {
                val dark = col < matrix.width && matrix[col, row]
                if (dark && runStart < 0) runStart = col
                if (!dark && runStart >= 0) {
                    canvas.drawRect(
                        x + runStart * cell,
                        y + row * cell,
                        x + col * cell,
                        y + (row + 1) * cell + 0.05f,
                        black,
                    )
                    runStart = -1
                }
            }
        }
    }

    private fun formatWeight(g: Double): String = "%.3f".format(g)

    /** Truncates [text] with an ellipsis so it never paints past [maxW] at the given [paint]. */
    private fun fit(text: String, maxW: Float, paint: Paint): String {
        if (paint.measureText(text) <= maxW) return text
        var cut = text
        // Characters are dropped from the end until text plus ellipsis fits. If nothing fits, only
        // the ellipsis is returned.
        while (cut.isNotEmpty() && paint.measureText("$cut\u2026") > maxW) cut = cut.dropLast(1)
        return "$cut\u2026"
    }
}
