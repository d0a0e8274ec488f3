package com.torvotor.ujkhataapp.core.utils

/** Tag size preset in millimetres — an A4 sheet layout or a label printer. */
enum class TagFormat(val mmW: Float, val mmH: Float) {
    /**
     * 3 columns × 63.5 = 190.5 mm and 8 rows × 33.9 = 271.2 mm fit within A4 (210×297), giving 24.
     */
    A4_SHEET(63.5f, 33.9f),
    LABEL_50x25(50f, 25f);

    val label: String
        get() = when (this) {
            A4_SHEET -> t("A4 sheet (24 per page)", "A4 शीट (एक पेज पर 24)", "A4 sheet (ek page par 24)")
            LABEL_50x25 -> t("Label printer 50×25 mm", "लेबल प्रिंटर 50×25 mm", "Label printer 50×25 mm")
        }
}
