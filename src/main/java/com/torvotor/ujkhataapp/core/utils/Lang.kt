package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * Global language toggle — 3 languages: English, Hindi, Hinglish.
 * The selection is stored in SharedPreferences so every dialog/screen
 * shows labels in the chosen language instantly.
 */

object Lang {
    private const val PREFS = "ujkhata_lang"
    private const val KEY = "language"
    private const val KEY_OLD = "hindi"

    private var appContext: Context? = null

    /**
     * This is Compose state, so text built with t() refreshes when the language changes.
     */
    private val currentState = mutableStateOf(AppLanguage.ENGLISH)

    val current: AppLanguage get() = currentState.value

    val isHindi: Boolean get() = current == AppLanguage.HINDI
    val isHinglish: Boolean get() = current == AppLanguage.HINGLISH

    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Read new key first — fall back to old boolean for migration
        val stored = prefs.getString(KEY, null)
        if (stored != null) {
            // An unknown stored name gives null here and falls through to the old boolean key.
            val language = runCatching { AppLanguage.valueOf(stored) }.getOrNull()
            if (language != null) {
                currentState.value = language
                return
            }
        }
        // Migrate from old boolean
        val wasHindi = prefs.getBoolean(KEY_OLD, false)
        currentState.value = if (wasHindi) AppLanguage.HINDI else AppLanguage.ENGLISH
    }

    fun set(language: AppLanguage) {
        currentState.value = language
        // Before init() nothing is saved. The old key is left in place but is ignored once this
        // key holds a valid name.
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY, language.name)
            ?.apply()
    }
}

/** Pick text for the current language; Hinglish falls back to English when not given. */
fun t(en: String, hi: String, hinglish: String? = null): String = when (Lang.current) {
    // Hindi always gets its own text. Only Hinglish may be omitted, and then it reuses English.
    AppLanguage.HINDI -> hi
    AppLanguage.HINGLISH -> hinglish ?: en
    AppLanguage.ENGLISH -> en
}
