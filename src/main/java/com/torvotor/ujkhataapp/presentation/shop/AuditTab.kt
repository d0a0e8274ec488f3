package com.torvotor.ujkhataapp.presentation.shop

/**
 * Declaration order sets ordinals.
 */
internal enum class AuditTab { MISSING, FOUND, UNKNOWN }
