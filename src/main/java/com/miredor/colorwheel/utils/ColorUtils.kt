package com.miredor.colorwheel.utils

/**
 * Returns [color] with its alpha channel replaced by [alpha] (0 to 255).
 */
fun setColorAlpha(color: Int, alpha: Int): Int {
    return (alpha.coerceIn(0, 255) shl 24) or (color and 0x00FFFFFF)
}
