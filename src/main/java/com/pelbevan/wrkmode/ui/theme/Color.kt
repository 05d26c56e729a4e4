/*
 * Shared palette. The hr colours feed the Material scheme in Theme.kt, and each status colour has
 * a Bg partner that goes behind it, as in TaskCard's priority badge.
 */
package com.pelbevan.wrkmode.ui.theme

import androidx.compose.ui.graphics.Color

val hrPrimary = Color(0xFF021A54)
val hrAccent = Color(0xFFAE2448)
val HrGold = Color(0xFFF59E0B)

val statusPresent = Color(0xFF059669)
val statusPresentBg = Color(0xFFD1FAE5)
val statusLate = Color(0xFFD97706)
val statusLateBg = Color(0xFFFEF3C7)
val statusAbsent = Color(0xFFDC2626)
val statusAbsentBg = Color(0xFFFEE2E2)

val wrkSurfaceVariant = Color(0xFFF1F5F9)
val wrkTextSecondary = Color(0xFF64748B)
