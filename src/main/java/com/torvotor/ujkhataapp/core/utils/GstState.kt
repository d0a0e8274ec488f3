/*
 * Looks up the Indian state for a GSTIN by matching its first two characters against a fixed
 * code-to-name table kept in the companion object.
 */
package com.torvotor.ujkhataapp.core.utils

/** Indian state from a GSTIN's first two digits. */
data class GstState(val code: String, val name: String) {
    companion object {
        /**
         * Codes missing from this table, such as "25" or "28", never produce a state from of.
         */
        private val names = mapOf(
            "01" to "Jammu & Kashmir", "02" to "Himachal Pradesh", "03" to "Punjab",
            "04" to "Chandigarh", "05" to "Uttarakhand", "06" to "Haryana", "07" to "Delhi",
            "08" to "Rajasthan", "09" to "Uttar Pradesh", "10" to "Bihar", "11" to "Sikkim",
            "12" to "Arunachal Pradesh", "13" to "Nagaland", "14" to "Manipur", "15" to "Mizoram",
            "16" to "Tripura", "17" to "Meghalaya", "18" to "Assam", "19" to "West Bengal",
            "20" to "Jharkhand", "21" to "Odisha", "22" to "Chhattisgarh", "23" to "Madhya Pradesh",
            "24" to "Gujarat", "26" to "Dadra & Nagar Haveli and Daman & Diu", "27" to "Maharashtra",
            "29" to "Karnataka", "30" to "Goa", "31" to "Lakshadweep", "32" to "Kerala",
            "33" to "Tamil Nadu", "34" to "Puducherry", "35" to "Andaman & Nicobar Islands",
            "36" to "Telangana", "37" to "Andhra Pradesh", "38" to "Ladakh",
        )

        fun of(gstin: String): GstState? {
            // Surrounding spaces are trimmed first, so " 27ABC" gives code "27"; input shorter
            // than two characters gives a code that matches nothing.
            val code = gstin.trim().take(2)
            // Any unmatched prefix, including letters or empty input, returns null.
            return names[code]?.let { GstState(code, it) }
        }
    }
}
