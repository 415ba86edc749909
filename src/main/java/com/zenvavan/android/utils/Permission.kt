package com.zenvavan.android.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zenvavan.android.R

/**
 * Runtime permission helper. The request result comes back to the activity's
 * onRequestPermissionsResult under [permissionCode].
 */
class Permission {
	companion object {
		const val permissionCode = 1001

		/**
		 * What the app needs at start: BLE scan/connect (location before API 31, and still used to
		 * check that location is on while scanning), the microphone for recordings, storage for
		 * sound images, and notifications for the services' alerts.
		 */
		private fun requiredPermissions(): List<String> {
			val permissions = arrayListOf(
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.RECORD_AUDIO
			)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				permissions.add(Manifest.permission.BLUETOOTH_SCAN)
				permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
			}
			// From API 33 the storage permissions are split by media type and notifications need
			// a grant of their own.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
				permissions.add(Manifest.permission.POST_NOTIFICATIONS)
			} else {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			}
			return permissions
		}

		/**
		 * Returns true when every permission the app needs is granted. Otherwise asks for the
		 * missing ones and returns false.
		 */
		fun checkAndRequestPermissions(activity: Activity): Boolean {
			return checkAndRequestPermissions(activity, requiredPermissions())
		}

		/**
		 * Returns true when all [permissions] are granted. Otherwise asks for the missing ones
		 * under [permissionCode] and returns false.
		 */
		fun checkAndRequestPermissions(activity: Activity, permissions: List<String>): Boolean {
			val missing = permissions.filter {
				ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
			}
			if (missing.isEmpty()) {
				return true
			}
			ActivityCompat.requestPermissions(activity, missing.toTypedArray(), permissionCode)
			return false
		}

		/**
		 * Shows a two-button alert. An empty title shows no title.
		 */
		fun showDialog(context: Context, title: String, message: String,
					   positiveLabel: String, positiveOnClick: DialogInterface.OnClickListener,
					   negativeLabel: String, negativeOnClick: DialogInterface.OnClickListener,
					   isCancelable: Boolean): AlertDialog {
			val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
			builder.setTitle(title)
			builder.setMessage(message)
			builder.setPositiveButton(positiveLabel, positiveOnClick)
			builder.setNegativeButton(negativeLabel, negativeOnClick)
			builder.setCancelable(isCancelable)
			val dialog = builder.create()
			dialog.show()
			return dialog
		}
	}
}
