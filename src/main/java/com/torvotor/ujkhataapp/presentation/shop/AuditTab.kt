package com.torvotor.ujkhataapp.presentation.shop

/**
 * Private, so usable only in this file; declaration order sets ordinals.
 */
private enum class AuditTab { MISSING, FOUND, UNKNOWN }
