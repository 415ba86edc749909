package com.zenvavan.android.utils

import android.content.Context
import android.graphics.Bitmap

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Blurs bitmaps for backgrounds. The blur is done on the pixels in Kotlin (three box-blur passes,
 * close to a Gaussian) on a copy scaled down first, which also softens it further.
 */
class BlurBuilder {
	companion object {
		private const val BITMAP_SCALE = 0.4f
		private const val MAX_RADIUS = 25
		private const val PASSES = 3

		/**
		 * Returns a blurred copy of [image]; [radius] is clamped to 1..25 pixels of the scaled-down
		 * copy. The context is kept for callers that pass it.
		 */
		@Suppress("UNUSED_PARAMETER")
		fun blurRenderScript(context: Context, image: Bitmap, radius: Int): Bitmap {
			val width = max(1, (image.width * BITMAP_SCALE).roundToInt())
			val height = max(1, (image.height * BITMAP_SCALE).roundToInt())
			val scaled = Bitmap.createScaledBitmap(image, width, height, true)
			val output = scaled.copy(Bitmap.Config.ARGB_8888, true)

			val r = radius.coerceIn(1, MAX_RADIUS)
			val pixels = IntArray(width * height)
			output.getPixels(pixels, 0, width, 0, 0, width, height)
			val temp = IntArray(pixels.size)
			repeat(PASSES) {
				boxBlur(pixels, temp, width, height, r, true)
				boxBlur(temp, pixels, width, height, r, false)
			}
			output.setPixels(pixels, 0, width, 0, 0, width, height)
			return output
		}

		/**
		 * One box-blur pass along rows ([horizontal]) or columns, from [src] into [dst], with a
		 * running sum per channel; the edges repeat the border pixel.
		 */
		private fun boxBlur(src: IntArray, dst: IntArray, width: Int, height: Int, radius: Int,
							horizontal: Boolean) {
			val lines = if (horizontal) height else width
			val length = if (horizontal) width else height
			val window = radius * 2 + 1
			for (line in 0 until lines) {
				fun index(pos: Int): Int {
					val p = min(max(pos, 0), length - 1)
					return if (horizontal) line * width + p else p * width + line
				}
				var a = 0; var rr = 0; var g = 0; var b = 0
				for (k in -radius..radius) {
					val c = src[index(k)]
					a += c ushr 24; rr += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
				}
				for (pos in 0 until length) {
					dst[index(pos)] = ((a / window) shl 24) or ((rr / window) shl 16) or
							((g / window) shl 8) or (b / window)
					val out = src[index(pos - radius)]
					val inc = src[index(pos + radius + 1)]
					a += (inc ushr 24) - (out ushr 24)
					rr += ((inc shr 16) and 0xff) - ((out shr 16) and 0xff)
					g += ((inc shr 8) and 0xff) - ((out shr 8) and 0xff)
					b += (inc and 0xff) - (out and 0xff)
				}
			}
		}
	}
}
