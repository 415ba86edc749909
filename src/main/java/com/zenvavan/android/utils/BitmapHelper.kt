/*
 * Loads a bitmap from a URI string and scales bitmaps to a given width, keeping the aspect ratio.
 */
package com.zenvavan.android.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import java.io.IOException

class BitmapHelper {
	companion object{
		//Getting a bitmap from a URI applying different approaches for different Android APIs
		@Suppress("deprecation")
		@Throws(IOException::class)
		fun getBitmap(context: Context?, imageUri: String?): Bitmap? {
			if(imageUri == null) {return null}
			// Below API 28 the MediaStore call decodes the image; from 28 on, ImageDecoder does,
			// and a null context throws there.
			return if(Build.VERSION.SDK_INT < 28) {
				MediaStore.Images.Media.getBitmap(context?.contentResolver,
					Uri.parse(imageUri))
			} else {
				val source = ImageDecoder.createSource(context?.contentResolver!!,
					Uri.parse(imageUri)!!)
				ImageDecoder.decodeBitmap(source)
			}
		}

		/**
		 * Height keeps the ratio: a 400x300 bitmap at width 200.0 gives 200x150.
		 */
		fun scaleBitmap(bitmap: Bitmap, scaleWidth: Double): Bitmap {
			return Bitmap.createScaledBitmap(bitmap,
				scaleWidth.toInt(),
				(bitmap.height * (scaleWidth/bitmap.width)).toInt(), true)
		}
	}
}
