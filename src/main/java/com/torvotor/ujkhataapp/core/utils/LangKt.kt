@file:JvmName("LangKt")

package com.torvotor.ujkhataapp.core.utils

/** Pick text for the current language; Hinglish falls back to English when not given. */
fun t(en: String, hi: String, pa: String? = null): String = when (Lang.current) {
    // Hindi always gets its own text. Only Hinglish may be omitted, and then it reuses English.
    AppLanguage.HINDI -> hi
    AppLanguage.HINGLISH -> pa ?: en
    AppLanguage.ENGLISH -> en
}
