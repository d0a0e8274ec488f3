/*
 * Defines the app's fixed color palette as top-level Compose Color constants, grouped into a brand
 * orange scale, gold, neutral greys, semantic status pairs, ledger pairs for paid, unpaid and
 * interest, surfaces and accents. Each value is a 32-bit ARGB literal, so the first two hex digits
 * are alpha, and every entry except PaidTint is fully opaque. Theme.kt builds its Material color
 * schemes from several of these, so changing one of those values changes every component that
 * draws with its role.
 */
package com.torvotor.ujkhataapp.core.theme

import androidx.compose.ui.graphics.Color

// ── Brand Primary ─────────────────────────────────────────────────────────
val Brand50   = Color(0xFFFFF3E0);  val Brand100 = Color(0xFFFFE0B2)
/**
 * Shades darken as the number rises. Brand500 is the light scheme's primary and Brand400 the dark
 * scheme's, while other steps fill the container, inverse and secondary roles.
 */
val Brand200  = Color(0xFFFFCC80);  val Brand300 = Color(0xFFFFB74D)
val Brand400  = Color(0xFFFFA726);  val Brand500 = Color(0xFFFF9800)
val Brand600  = Color(0xFFFB8C00);  val Brand700 = Color(0xFFF57C00)
val Brand800  = Color(0xFFE65100);  val Brand900 = Color(0xFFBF360C)

// ── Gold ──────────────────────────────────────────────────────────────────
val Gold50    = Color(0xFFFFF9E8);  val Gold100  = Color(0xFFF8EBC4)
/**
 * Gold has only these five steps, with no 200, 400, 600 or 800 shade.
 */
val Gold300   = Color(0xFFE6C766);  val Gold500  = Color(0xFFC9A227)
val Gold700   = Color(0xFF8A6D12)

// ── Neutral ───────────────────────────────────────────────────────────────
val Neutral0   = Color(0xFFFFFFFF);  val Neutral50  = Color(0xFFFAFAFA)
/**
 * Neutral0 is the light scheme's text color on primary, secondary, tertiary and error. Neutral800
 * is its text on background and surface.
 */
val Neutral100 = Color(0xFFF5F5F5);  val Neutral150 = Color(0xFFEEEEEE)
val Neutral200 = Color(0xFFE0E0E0);  val Neutral300 = Color(0xFFBDBDBD)
val Neutral400 = Color(0xFF9E9E9E);  val Neutral500 = Color(0xFF757575)
val Neutral600 = Color(0xFF616161);  val Neutral700 = Color(0xFF424242)
val Neutral800 = Color(0xFF212121);  val Neutral900 = Color(0xFF121212)

// ── Semantic ──────────────────────────────────────────────────────────────
val Success    = Color(0xFF00C851);  val SuccessBg  = Color(0xFFE8F5E9)
/**
 * Each status color pairs with a pale Bg tint meant to sit behind it. Error and ErrorBg serve as
 * the light scheme's error and errorContainer.
 */
val Warning    = Color(0xFFFFAB00);  val WarningBg  = Color(0xFFFFF8E1)
val Error      = Color(0xFFFF3D00);  val ErrorBg    = Color(0xFFFFEBEE)
val Info       = Color(0xFF2196F3);  val InfoBg     = Color(0xFFE3F2FD)

// ── KhataApp Domain ───────────────────────────────────────────────────────
val UnpaidRed      = Color(0xFFD32F2F);  val UnpaidBg    = Color(0xFFFFEBEE)
/**
 * PaidBg and UnpaidBg repeat the SuccessBg and ErrorBg values as separate constants, so editing
 * one of a pair leaves the other unchanged.
 */
val PaidGreen      = Color(0xFF2E7D32);  val PaidBg      = Color(0xFFE8F5E9)
/**
 * InterestPurple and InterestBg become the light scheme's tertiary and tertiaryContainer.
 */
val InterestPurple = Color(0xFF7B1FA2);  val InterestBg  = Color(0xFFF3E5F5)

// ── Surfaces ──────────────────────────────────────────────────────────────
val SurfaceCard  = Color(0xFFFFFFFF)
/**
 * SurfacePage is the light background and SurfaceCard the light surface. The dark scheme uses its
 * own literals for both roles.
 */
val SurfacePage  = Color(0xFFF8F8F8)
val SurfaceSheet = Color(0xFFFFFFFF)

// ── Shop accents ──────────────────────────────────────────────────────────
val Silver       = Color(0xFF78909C)
/**
 * Uses PaidGreen's RGB with alpha 0x1F, which is 31 of 255 or about 12%, so it tints what lies
 * beneath it rather than covering it.
 */
val PaidTint     = Color(0x1F2E7D32)
val IndigoAccent = Color(0xFF3949AB)
val StatusAmber  = Color(0xFFFF8F00)
val StatusRed    = Color(0xFFC62828)
