/*
 * Immutable record pairing a navigation route string with its display label and vector icon.
 */
package com.beans.music.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(val route: String, val label: String, val icon: ImageVector)
