package com.miredor.colorwheel.utils

/**
 * A colour as hue (degrees, 0 to 360), saturation and value (each 0 to 1).
 */
data class HsvColor(
    var hue: Float = 0f,
    var saturation: Float = 0f,
    var value: Float = 1f
)
