/*
 * Builds the "more" screen. onCreateView finds the menu text views in the root layout, routes
 * their clicks to this fragment's onClick, and sets the header image's top margin from the window
 * insets. onResume reads two integers from the settings preferences into the firmware label, so
 * the label is refreshed each time the screen comes back. Holding that label for more than 5
 * seconds shows a dialog, and a completion result of 0 from it opens another activity. Each menu
 * item starts an activity, opens a web page through ACTION_VIEW, or shows a toast.
 */
package com.zenvavan.android.fragments

import android.annotation.SuppressLint
import android.animation.AnimatorInflater
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.zenvavan.android.R
import com.zenvavan.android.activities.HiddenMenuActivity
import com.zenvavan.android.activities.SettingsActivity
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.HiddenMenuDialog

/**
 *      utility:  this class inflates the "more" fragment
 */
class MoreFragment : BaseFragment(), View.OnClickListener {

	private val logTag = "MoreFragment"
	/**
	 * Time of the last ACTION_DOWN on the firmware label, in elapsedRealtime milliseconds;
	 * ACTION_UP subtracts it to get the press length, and changes to the wall clock do not affect
	 * it.
	 */
	private var mLastClickTime: Long = 0

	/**
	 * Set in onCreateView and read in onResume, so onResume depends on onCreateView having run
	 * first for this instance.
	 */
	private lateinit var mSharedPref: SharedPreferences
	private lateinit var mImage: ImageView
	private lateinit var mFirmwareVersion: TextView
	private lateinit var mMenuItemSettings: TextView
	private lateinit var mMenuItemAddEditProfiles: TextView
	private lateinit var mMenuItemSleepStats: TextView
	private lateinit var mMenuItemHelp: TextView
	private lateinit var mMenuItemPrivacy: TextView
	private lateinit var mMenuItemDisclaimer: TextView
	private lateinit var mMenuItemAbout: TextView
	private lateinit var mMenuItemLogout: TextView

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// The base call comes first because every lookup below reads mRootLayout through
		// getMRootLayout.
		super.onCreateView(inflater, container, savedInstanceState)
		mSharedPref = requireContext().getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE)

		// try to retrieve the widgets
		mImage = getMRootLayout().findViewById(R.id.iv_more_image)

		mMenuItemSettings = getMRootLayout().findViewById(R.id.tv_more_menuItemSettings)
		mMenuItemAddEditProfiles = getMRootLayout().findViewById(R.id.tv_more_menuItemAddEditProfiles)
		mMenuItemSleepStats = getMRootLayout().findViewById(R.id.tv_more_menuItemSleepStats)
		mMenuItemHelp = getMRootLayout().findViewById(R.id.tv_more_menuItemHelp)
		mMenuItemPrivacy = getMRootLayout().findViewById(R.id.tv_more_menuItemPrivacy)
		mMenuItemDisclaimer = getMRootLayout().findViewById(R.id.tv_more_menuItemDisclaimer)
		mMenuItemAbout = getMRootLayout().findViewById(R.id.tv_more_menuItemAbout)
		mMenuItemLogout = getMRootLayout().findViewById(R.id.tv_more_menuItemLogout)
		mFirmwareVersion = getMRootLayout().findViewById(R.id.tv_more_firmwareVersion)

		// ---- holding the firmware version for more than 5 seconds opens the hidden menu dialog
		mFirmwareVersion.setOnTouchListener(object : View.OnTouchListener {
			@SuppressLint("ClickableViewAccessibility")
			override fun onTouch(view: View, event: MotionEvent): Boolean {
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						// Marks the start of the press and enlarges the label as feedback while it
						// is held.
						mLastClickTime = SystemClock.elapsedRealtime()
						Log.d(logTag, "ACTION_DOWN(elapsedRealtime: $mLastClickTime)")
						val scale_up_text = AnimatorInflater.loadAnimator(context, R.animator.scale_up_text)
						if (scale_up_text != null) {
							scale_up_text.setTarget(mFirmwareVersion)
							scale_up_text.start()
						}
					}

					MotionEvent.ACTION_UP -> {
						// Example: pressed at 10000 ms and released at 15500 ms gives 5500, which
						// is more than 5000 and opens the dialog. A press of exactly 5000 ms does
						// not.
						val clickDuration = SystemClock.elapsedRealtime() - mLastClickTime
						if (clickDuration > 5000) { // 5 sec
							showHiddenMenuDialog()
						}
						// The label is scaled back on every release, whether or not the dialog
						// opened.
						val scale_1_text = AnimatorInflater.loadAnimator(context, R.animator.scale_1_text)
						if (scale_1_text != null) {
							scale_1_text.setTarget(mFirmwareVersion)
							scale_1_text.start()
						}
						Log.d(logTag, "ACTION_UP(duration: $clickDuration)")
					}
				}
				// Passes the event on to the view's own handling. Returning true keeps the gesture
				// with this listener, so the matching ACTION_UP is also delivered here.
				view.onTouchEvent(event)
				return true
			}

		})

		// ---- Set click listener on the widgets located in the object Tree in this Fragments layout
		mMenuItemSettings.setOnClickListener(this)
		// All eight items share this fragment as their listener, and onClick tells them apart by
		// view id.
		mMenuItemAddEditProfiles.setOnClickListener(this)
		mMenuItemSleepStats.setOnClickListener(this)
		mMenuItemHelp.setOnClickListener(this)
		mMenuItemPrivacy.setOnClickListener(this)
		mMenuItemDisclaimer.setOnClickListener(this)
		mMenuItemAbout.setOnClickListener(this)
		mMenuItemLogout.setOnClickListener(this)

		// ---- assign the margins
		ViewCompat.setOnApplyWindowInsetsListener(mImage!!,
			object :
				OnApplyWindowInsetsListener {
			override fun onApplyWindowInsets(
				view: View,
				windowInsets: WindowInsetsCompat
			): WindowInsetsCompat {
				// Margin is status bar inset + top bar height + image margin, with each dimension
				// truncated to an int. Example: inset 63, top bar 56.0 and margin 16.5 give 63 +
				// 56 + 16 = 135 px.
				setMarginTop(
					mImage,
					windowInsets.systemWindowInsetTop
							+ resources.getDimension(R.dimen.topBar_height).toInt()
							+ resources.getDimension(
						R.dimen.more_image_marginTop
					).toInt()
				)
				// The insets are returned unconsumed, so other views still receive them.
				return windowInsets
			}
		})
		requestApplyInsetsWhenAttached(mImage!!)
		return getMRootLayout()
	}

	override fun onResume() {
		super.onResume()
		Log.d(logTag, "onResume()")

		// A missing key reads as 0, so with no stored version the label ends in "v00.00".
		val maj = mSharedPref.getInt("pref_key_santi_app_maj_version", 0)
		val min = mSharedPref.getInt("pref_key_santi_app_min_version", 0)
		// %02d pads each part to two digits. Example: maj 1 and min 7 give " v01.07" after the
		// resource text.
		val firmWareVersion = String.format(resources.getString(R.string.firmware_version) + " v%02d.%02d", maj, min)

		mFirmwareVersion.text = firmWareVersion

	}

	override fun onClick(v: View?) {
		// A null view gives a null id, which matches no branch, so nothing happens.
		when (v?.id) {
			R.id.tv_more_menuItemSettings -> {
				val intent = Intent(context, SettingsActivity::class.java)
				// The safe call skips the start when the fragment has no context.
				context?.startActivity(intent);
			}
			R.id.tv_more_menuItemAddEditProfiles -> {
				Toast.makeText(context, "tv_more_menuItemAddEditProfiles clicked...", Toast.LENGTH_SHORT).show()
			}
			R.id.tv_more_menuItemSleepStats -> {
				Toast.makeText(context, "tv_more_menuItemSleepStats clicked...", Toast.LENGTH_SHORT).show()
			}
			R.id.tv_more_menuItemHelp -> {
				val helpUri = Uri.parse("https://support.example/servicedesk/customer/portals")
				// ---- create an Intent - passing the information necessary to start a new Activity with the new uri - up to Android to serve this Intent
				val intent = Intent(Intent.ACTION_VIEW, helpUri)
				// ACTION_VIEW leaves it to the system to pick an app that can show the URI.
				startActivity(intent);
			}
			R.id.tv_more_menuItemPrivacy -> {
				val helpUri = Uri.parse("https://shop.company.example/policies/privacy-policy")
				val intent = Intent(Intent.ACTION_VIEW, helpUri)
				startActivity(intent);
			}
			R.id.tv_more_menuItemDisclaimer -> {
				// TODO create link to Disclaimer
				val helpUri = Uri.parse("https://shop.company.example/policies/privacy-policy")
				val intent = Intent(Intent.ACTION_VIEW, helpUri)
				startActivity(intent);
			}
			R.id.tv_more_menuItemAbout -> {
				val aboutUri = Uri.parse("http://www.company.example/")
				val intent = Intent(Intent.ACTION_VIEW, aboutUri)
				startActivity(intent);
			}
			R.id.tv_more_menuItemLogout -> {
				Toast.makeText(context, "tv_more_menuItemLogout clicked...", Toast.LENGTH_SHORT).show()
			}
		}
	}

	/**
	 * Only a completion result of 0 opens HiddenMenuActivity, and any other result does nothing.
	 */
	private fun showHiddenMenuDialog() {
		val dialog = HiddenMenuDialog()
		dialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
			override fun onComplete(result: Int) {
				if (result == 0) {
					// The context is read when the dialog completes, not when it opens, because
					// the fragment may have been detached in the meantime.
					val ctx = context
					if (ctx != null) {
						val intent = Intent(ctx, HiddenMenuActivity::class.java)
						ctx.startActivity(intent)
					}
				}
			}
		})
		// Shown through the parent fragment manager and tagged with logTag.
		dialog.show(parentFragmentManager, logTag)
	}

	/**
	 * @return the layout of this fragment
	 */
	override fun layoutId(): Int {
		return R.layout.fragment_more
	}
	@JvmName("rootLayout") private fun getMRootLayout() = mRootLayout

	/**
	 * The body is empty, so update calls have no effect on this screen.
	 */
	override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
	}

	companion object {
		private const val TAG = "OnboardingConnectAct"
	}

}
