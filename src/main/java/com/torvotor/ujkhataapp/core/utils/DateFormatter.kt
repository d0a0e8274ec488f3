package com.torvotor.ujkhataapp.core.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Date texts for screens and PDFs, in the locale of the chosen language. */
object DateFormatter {

    /** Hindi month names for Hindi, English ones (Indian region) otherwise. */
    fun locale(): Locale = if (Lang.isHindi) Locale("hi", "IN") else Locale("en", "IN")

    /** e.g. "5 Mar 2026". */
    fun dateOnly(ms: Long): String = format("d MMM yyyy", ms)

    /** Date and time, e.g. "5 Mar 2026, 4:30 PM". */
    fun full(ms: Long): String = format("d MMM yyyy, h:mm a", ms)

    /** e.g. "5 Mar". */
    fun dayMonth(ms: Long): String = format("d MMM", ms)

    private fun format(pattern: String, ms: Long): String =
        SimpleDateFormat(pattern, locale()).format(Date(ms))
}
