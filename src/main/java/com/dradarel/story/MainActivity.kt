package com.dradarel.story

import androidx.compose.ui.graphics.Color

/**
 * ARGB hex: the leading 0xFF makes each colour fully opaque.
 */
internal val Brown = Color(0xFF795548)
internal val Green = Color(0xFF2E7D32)
internal val Purple = Color(0xFF6A1B9A)
