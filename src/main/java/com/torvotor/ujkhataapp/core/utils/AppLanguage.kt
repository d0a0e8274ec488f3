package com.torvotor.ujkhataapp.core.utils

/** The three UI languages; [Lang] stores the chosen one by its name. */
enum class AppLanguage { ENGLISH, HINDI, HINGLISH }
