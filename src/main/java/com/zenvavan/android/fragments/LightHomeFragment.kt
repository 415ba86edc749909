/*
 * Shows a pager of light settings and keeps it in step with a bound LightControlService and a
 * local SQLite database. updateDataSet builds a three-item list: the current colour, a custom
 * colour read from the customColor table or a default, and party mode. It posts that list to the
 * LightAdapter. The adapter's click, colour and brightness callbacks come back here, send a
 * LightBundle to the service and post an edited copy of the list. The service is bound in onStart
 * and unbound in onStop, and a broadcast receiver mirrors service changes into the list between
 * onResume and onPause.
 */
package com.zenvavan.android.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.zenvavan.android.R
import com.zenvavan.android.activities.DurationPickerActivity
import com.zenvavan.android.activities.LightEditActivity
import com.zenvavan.android.adapters.LightAdapter
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.db.TableUsers
import com.zenvavan.android.santilib.model.Light
import com.zenvavan.android.santilib.model.LightBundle
import com.zenvavan.android.services.LightControlService

/**
 * Relies on BaseFragment to inflate layoutId() into mRootLayout and to provide setMarginTop and
 * requestApplyInsetsWhenAttached.
 */
class LightHomeFragment : BaseFragment() {

    companion object {
        /**
         * Passed to startActivityForResult for DurationPickerActivity and matched in
         * onActivityResult to read back the chosen hour, minute and second.
         */
        private const val REQUEST_CODE_LIGHT_DURATION_PICKER = 1
        private const val TAG = "LightHomeFragment"

        /**
         * Positions in the list built by updateDataSet, appended in this order. Every index lookup
         * in this class assumes the list holds at least three items in that order.
         */
        const val CURRENT_COLOR_INDEX = 0
        const val CUSTOM_COLOR_INDEX = 1
        const val PARTY_MODE_INDEX = 2
        /**
         * Used to start LightEditActivity; onActivityResult only has a branch for the duration
         * picker code, so this result is not read.
         */
        const val REQUEST_CODE_LIGHT_EDIT = 0
    }

    /**
     * Both are looked up in onCreateView; mRoot also gets the top system inset as its top margin.
     */
    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout

    /**
     * Created in onCreate and closed in onDestroy; stays null if the fragment had no context at
     * onCreate, and then mDB is null too.
     */
    private var mDataBaseHelper: DataBaseHelper? = null
    /**
     * Writable handle, but this class only reads from it, in the custom colour query.
     */
    private var mDB: SQLiteDatabase? = null

    private lateinit var mLightControlIntentFilter: IntentFilter
    private lateinit var mLightControlReceiver: BroadcastReceiver
    /**
     * Set and cleared by mConnection. Every use of the service in this class is guarded by
     * mLightControlServiceBound.
     */
    internal var mLightControlService: LightControlService? = null
    internal var mLightControlServiceBound = false
    /**
     * Handed to the LightAdapter at creation and created empty in onCreate. Most changes copy it
     * with map/copy and pass the copy to adapter.update; onLightClick is the one place that writes
     * to it directly.
     */
    internal lateinit var mLightList: ArrayList<Light>

    /**
     * Assigned in onCreateView; all list updates reach the adapter through mViewPager.post.
     */
    internal lateinit var mViewPager: ViewPager2

    // 1. Create a variable to hold the temporary position for the light
    //  that was clicked.
    private var mTempPosition = -999

    // 7. Define a callback for the view pager to listen to change events
    private val mViewPagerCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
        }

        // Runs on every scroll frame; position is the leftmost visible page, so this also fires
        // while page 0 is only partly on screen.
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {

            // Service mode 2 is the mode setLight sends for PARTY_MODE_INDEX; in that mode the
            // current-colour page is shown black, the same as updateDataSet builds it.
            if (position == 0 && mLightControlServiceBound) {
                val currentLightSettings = mLightControlService?.biGetLight()
                if (currentLightSettings?.lightMode == 2) {
                    //  1) Make a copy of the light list
                    val updatedLightList = mLightList.map { it.copy() }
                    Log.e(TAG, "[LOG_LIGHT] current colour appear and party mode")

                    //  2) Update the color in Current color light item
                    updatedLightList[CURRENT_COLOR_INDEX].color = Color.rgb(0, 0, 0)

                    //  3) Update the Viewpager with the updated light list
                    mViewPager.post {
                        // Deferred with post so the adapter changes after the scroll callback has
                        // returned.
                        val adapter = mViewPager.adapter as LightAdapter
                        adapter.update(updatedLightList)
                    }
                }
            }

        }
    }

    private val mConnection = object : ServiceConnection {

        // The cast throws if the binder is not a LightControlService.LocalBinder. The flag and
        // service are set before updateDataSet so the refresh reads live settings instead of
        // defaults.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            //  "service" is a LightControlService.LocalBinder
            //  that gives access to the service.
            val binder = service as LightControlService.LocalBinder
            mLightControlServiceBound = true
            mLightControlService = binder.getService()
            updateDataSet()
        }

        // Android only calls this when the connection is lost; a normal unbind goes through
        // unbindLightControlService instead.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mLightControlServiceBound = false
            mLightControlService = null
        }
    }

    private fun bindLightControlService() {

        // We call bindService() to intent that is attached
        // to LightControlService::class.java.
        val aIntent = Intent(context, LightControlService::class.java)
        // Binding is asynchronous, so the service becomes usable only once
        // mConnection.onServiceConnected runs. BIND_AUTO_CREATE starts the service if it is not
        // already running.
        context?.bindService(aIntent, mConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindLightControlService() {
        context?.unbindService(mConnection)
        // Cleared here because onServiceDisconnected is not called for a voluntary unbind.
        // mLightControlService keeps its old reference, but every use checks this flag first.
        mLightControlServiceBound = false
    }

    //-------------------------------------------------------------------------------------
    // Lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One helper and one database handle per fragment instance, kept open until onDestroy.
        mDataBaseHelper = context?.let { DataBaseHelper(it) }
        mDB = mDataBaseHelper?.writableDatabase

        mLightList = ArrayList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // After this call mRootLayout holds the inflated R.layout.fragment_light_home.
        super.onCreateView(inflater, container, savedInstanceState) // --> populate mRootLayout

        mRoot = mRootLayout.findViewById(R.id.fl_lightHome_root)
        mWrapper = mRootLayout.findViewById(R.id.cl_lightHome_wrapper)

        val viewPager2: ViewPager2 = mRootLayout.findViewById(R.id.vp_lightHome_viewPager)
        // Keeps one page built on each side of the current one.
        viewPager2.offscreenPageLimit = 1
        // 1) Calculate the RecyclerView padding values
        val recyclerView = viewPager2.getChildAt(0) as RecyclerView
        //  The right padding holds the page margin and the peek offset.
        val padding = (recyclerView.resources.getDimensionPixelOffset(R.dimen.page_margin)
                + recyclerView.resources.getDimensionPixelOffset(R.dimen.page_peekOffset))
        // With clipToPadding false, the right padding leaves room for the next page to peek in.
        // For example, a 16 px margin plus a 24 px peek gives 40 px of padding.
        recyclerView.setPadding(0, 0, padding, 0)
        recyclerView.clipToPadding = false

        // 2) Assign Adapter to ViewPager2
        viewPager2.adapter = LightAdapter(
            mLightList,
            viewPager2.context,
            { v: View, pos: Int, id: Int ->
                onLightClick(v, pos, id)
            },
            { color: Int ->
                onLightChange(color)
            },
            { brightness: Int ->
                onBrightnessChange(brightness)
            }
        )

        // 3) Hold the reference to viewPager2 (We will finally use this reference)
        mViewPager = viewPager2

        // 8. Register the viewpager callback so that it can listen to changes
        //  (Update view)
        mViewPager.registerOnPageChangeCallback(mViewPagerCallback)

        // 4) Assign Intent Filter for LightControlService.
        // The intent fiter is necessary to receive broadcasted message from LightControlService when
        // lighting status changes.
        mLightControlIntentFilter = IntentFilter()
        // The receiver below only reacts to these two actions, and the service must broadcast the
        // same strings.
        mLightControlIntentFilter.addAction("com.zenvavan.android.ACTION_LIGHT_CHANGE")
        mLightControlIntentFilter.addAction("com.zenvavan.android.ACTION_BRIGHTNESS_CHANGE")

        // 5) Assign light receiver
        // The lightReceiver is defined to receive the broadcasting messages
        // which is from LightControlService.
        mLightControlReceiver = object: BroadcastReceiver() {
            // Both branches edit a copy of mLightList and post it, like the adapter callbacks do.
            override fun onReceive(context: Context?, intent: Intent) {
                when(intent.action) {
                    "com.zenvavan.android.ACTION_LIGHT_CHANGE" -> {
                        Log.d(TAG, "[BR] <-- LightControlService.ACTION_LIGHT_CHANGE")

                        // A missing brightness extra defaults to 4, which is stored as 40 after
                        // scaling by 10.
                        val lightBrightness = intent.getIntExtra("EXTRA_LIGHT_BRIGHTNESS", 4)
                        val lightMode = intent.getIntExtra("EXTRA_LIGHT_MODE", 0)
                        val lightRed = intent.getIntExtra("EXTRA_LIGHT_RED", 0)
                        val lightGreen = intent.getIntExtra("EXTRA_LIGHT_GREEN", 0)
                        val lightBlue = intent.getIntExtra("EXTRA_LIGHT_BLUE", 0)

                        Log.d(TAG, "brightness: $lightBrightness, mode: $lightMode, red: $lightRed green: $lightGreen blue: $lightBlue, color: 0x${Integer.toHexString(Color.rgb(lightRed, lightGreen, lightBlue))}")

                        //  Make a copy of the light list
                        val updatedLightList = mLightList.map { it.copy() }

                        // Mode 0 resets every item's duration to -999, the same value setLight
                        // uses for items without a timer.
                        if (lightMode == 0) {
                            updatedLightList.forEach {
                                it.duration = -999L
                            }
                        }

                        // Update current color item
                        // Note that the party mode item is not updated here
                        // since this onReceive() method is just for current lighting state,
                        // and current lighting state may not be party mode.
                        updatedLightList[CURRENT_COLOR_INDEX].color = Color.rgb(lightRed, lightGreen, lightBlue)

                        // Update the brightness when it differs from the received one
                        if (lightBrightness != 0) {
                            // Broadcast brightness is scaled by 10 to match the list. For example,
                            // a stored 40 with a received 5 gives 40/50 = 0, which is not 1, so
                            // the item becomes 50. A zero brightness is skipped, which also avoids
                            // dividing by zero.
                            if (updatedLightList[CURRENT_COLOR_INDEX].brightness/(lightBrightness * 10) != 1) {
                                updatedLightList[CURRENT_COLOR_INDEX].brightness = lightBrightness * 10
                            }
                        }

                        //  Update the Viewpager with the updated light list
                        mViewPager.post {
                            (mViewPager.adapter as LightAdapter).update(updatedLightList)
                        }
                    }

                    "com.zenvavan.android.ACTION_BRIGHTNESS_CHANGE" -> {
                        Log.d(TAG, "[BR] <-- LightControlService.ACTION_BRIGHTNESS_CHANGE")

                        // The same brightness handling as ACTION_LIGHT_CHANGE, but colour and
                        // durations are left as they are.
                        val lightBrightness = intent.getIntExtra("EXTRA_LIGHT_BRIGHTNESS", 4)

                        //  Make a copy of the light list
                        val updatedLightList = mLightList.map { it.copy() }

                        if (lightBrightness != 0) {
                            if (updatedLightList[CURRENT_COLOR_INDEX].brightness/(lightBrightness * 10) != 1) {
                                updatedLightList[CURRENT_COLOR_INDEX].brightness = lightBrightness * 10
                            }
                        }

                        //  Update the Viewpager with the updated light list
                        mViewPager.post {
                            (mViewPager.adapter as LightAdapter).update(updatedLightList)
                        }
                    }
                }

            }
        }

        // Apply the top system window inset as the top margin of the root.
        ViewCompat.setOnApplyWindowInsetsListener(mRoot) { v, insets ->
            setMarginTop(mRoot, insets.systemWindowInsetTop)
            insets
        }
        // Asks for insets once the view is attached so the listener above sets the top margin.
        requestApplyInsetsWhenAttached(mRoot)

        return mRootLayout
    }

    override fun layoutId() = R.layout.fragment_light_home

    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        // No need
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        // Paired with the unbind in onStop; a refresh only happens after onServiceConnected fires.
        bindLightControlService()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        // The receiver is only live while the fragment is resumed. On the first start the bind may
        // not have finished yet, so this updateDataSet can use defaults until onServiceConnected
        // refreshes again.
        requireActivity().registerReceiver(mLightControlReceiver, mLightControlIntentFilter)
        updateDataSet()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause()")
        // Must match the register call in onResume, or the receiver would be unregistered twice or
        // leaked.
        requireActivity().unregisterReceiver(mLightControlReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        unbindLightControlService()
    }

    override fun onDestroy() {
        // Closed before super.onDestroy, and after the last onResume/onPause pass could query mDB.
        mDataBaseHelper?.close()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with a code other than RESULT_OK are ignored, so mTempPosition keeps its value
        // until the next custom click.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_LIGHT_DURATION_PICKER -> {
                    if (data != null) {
                        val hour =
                            data.getIntExtra(
                                "NumberPickerActivity.EXTRA_HOUR",
                                0
                            ) // 0 is just default value
                        val min = data.getIntExtra("NumberPickerActivity.EXTRA_MIN", 0)
                        val sec = data.getIntExtra("NumberPickerActivity.EXTRA_SEC", 0)
                        Log.d(
                            TAG, "[LOG_LIGHT] <-- REQUEST_CODE_AUDIO_DURATION_PICKER(" +
                                    "hour: $hour, min: $min, sec: $sec)"
                        )

                        // Convert "h,m,s" to millisecond
                        val totalDuration: Long = (((hour * 60 * 60) + (min * 60) + sec) * 1000).toLong()

                        if (mTempPosition != -999) {
                            // Apply the duration after a short delay
                            val action = {
                                setLight(mTempPosition, totalDuration)

                                //  After giving duration, mTempPosition should be initialised with
                                //  invalid position, i.e) -999.
                                mTempPosition = -999
                            }
                            // Handler() binds to the calling thread's looper; setLight runs 500 ms
                            // later, and mTempPosition is reset inside the action so a second
                            // result cannot reuse it.
                            Handler().postDelayed(action, 500)
                        }
                    }
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------
    // Private methods
    private fun updateDataSet() {
        // Rebuilds the whole list from service state and the database: current colour, then custom
        // colour, then party mode. It also attaches the active duration and name to one item and
        // posts the list to the adapter.
        Log.d(TAG, "[LOG_LIGHT] updateDataSet() E")

        // 0.1. Create local-local light list
        val updatedLightList = ArrayList<Light>()

        // 0.2. Create currentLightInfo which is general - default. Or specific - created with external value.
        lateinit var currentLightInfo: Light
        // There are three sources. A bound service with settings gives live values, a bound
        // service without settings gives white at 40, and an unbound service gives the same white
        // defaults.
        if (mLightControlServiceBound) {
            val currentLightSettings = mLightControlService?.biGetLight()
            if (currentLightSettings != null) {
                // In mode 2 the current-colour page is shown black, while the party item below
                // still carries the service's red, green and blue.
                currentLightInfo = if (currentLightSettings.lightMode == 2) {
                    Light(
                        0,
                        Color.rgb(0, 0, 0),
                        currentLightSettings.brightness * 10,
                        "test000.user@testtest.com",
                        0,
                        ""
                    )
                } else {
                    Light(
                        0,
                        Color.rgb(
                            currentLightSettings.lightRed,
                            currentLightSettings.lightGreen,
                            currentLightSettings.lightBlue
                        ),
                        currentLightSettings.brightness * 10,
                        "test000.user@testtest.com",
                        0,
                        ""
                    )
                }

                updatedLightList.add(currentLightInfo)

                // Party-mode item, held back until the custom item has been appended so it lands
                // at PARTY_MODE_INDEX.
                currentLightInfo = Light(
                    2,
                    Color.rgb(
                        currentLightSettings.lightRed,
                        currentLightSettings.lightGreen,
                        currentLightSettings.lightBlue
                    ),
                    currentLightSettings.brightness * 10,
                    "test000.user@testtest.com",
                    0,
                    ""
                )

            } else {
                currentLightInfo = Light(
                    0,
                    Color.rgb(255, 255, 255),
                    4 * 10,
                    "test000.user@testtest.com",
                    0,
                    ""
                )

                updatedLightList.add(
                    currentLightInfo
                )

                currentLightInfo = Light(
                    2,
                    Color.rgb(255, 255, 255),
                    4 * 10,
                    "test000.user@testtest.com",
                    0,
                    ""
                )
            }
        } else {
            //  Create default value of currentLightInfo
            currentLightInfo = Light(
                0,
                Color.rgb(255, 255, 255),
                4 * 10,
                "test000.user@testtest.com",
                0,
                ""
            )

            updatedLightList.add(
                currentLightInfo
            )

            currentLightInfo = Light(
                2,
                Color.rgb(255, 255, 255),
                4 * 10,
                "test000.user@testtest.com",
                0,
                ""
            )
        }

        // 1. Query the custom color of the user.
        //  If there is data, take the first one.
        //  If there is no data, use a default one.
        val queryForCustomColor = "SELECT * FROM users INNER JOIN customColor ON users.email = customColor.userEmail " +
                "WHERE users.email = " +
                "'${TableUsers.DEFAULT_USER_EMAIL}'"

        // rawQuery with no selection arguments; the email is placed in the SQL text between single
        // quotes.
        val customColorCursor = mDB?.rawQuery(queryForCustomColor, null)

        if (customColorCursor != null && customColorCursor.count > 0 ) {
            // Only the first joined row is used, even if the user has several custom colours.
            if (customColorCursor.moveToNext()) {
                val aCustomColorID = customColorCursor.getInt(customColorCursor.getColumnIndexOrThrow("customColorID"))
                val aUserEmail = customColorCursor.getString(customColorCursor.getColumnIndexOrThrow("userEmail"))
                val aCustomColorName = customColorCursor.getString(customColorCursor.getColumnIndexOrThrow("name"))
                val aCustomColor = customColorCursor.getInt(customColorCursor.getColumnIndexOrThrow("color"))
                // Notice that the data in DB is saved as 0..10 format.
                val aCustomBrightness = customColorCursor.getInt(customColorCursor.getColumnIndexOrThrow("brightness"))

                Log.d(TAG, "[LOG_LIGHT]aCustomColorID: $aCustomColorID, aUserEmail: $aUserEmail, aCustomColorName: $aCustomColorName, aCustomColor: $aCustomColor, aCustomBrightness: $aCustomBrightness")

                // Stored brightness is on a 0..10 scale and is multiplied by 10 here, so 7 becomes
                // 70.
                val customLightInfo =
                    Light(
                        1,
                        aCustomColor,
                        aCustomBrightness * 10,
                        aUserEmail,
                        aCustomColorID,
                        aCustomColorName
                    )

                updatedLightList.add(customLightInfo)
            }

            customColorCursor.close()
        } else {
            // Closes the cursor when it exists but is empty, then falls back to a white default at
            // brightness 40 with the localised default name and ID 0.
            customColorCursor?.close()

            //  Use a default custom color.
            val defaultLightColor  = Color.rgb(255, 255, 255)
            val defaultName = context?.resources?.getString(R.string.your_custom_colour)
            val defaultColorID = 0
            val defaultLightInfo =
                Light(
                    1,
                    defaultLightColor,
                    4 * 10,
                    "test000.user@testtest.com",
                    defaultColorID,
                    defaultName
                )

            updatedLightList.add(defaultLightInfo)
        }

        // Appended last so the order matches CURRENT_COLOR_INDEX, CUSTOM_COLOR_INDEX and
        // PARTY_MODE_INDEX.
        updatedLightList.add(currentLightInfo)

        Log.d(TAG, "[LOG_LIGHT] $updatedLightList")

        if (mLightControlServiceBound) {
            val currentLightSettings = mLightControlService?.biGetLightDurationAndName()
            Log.e(TAG, "...duration from LightServiceControl: ${currentLightSettings?.lightDuration}")
            Log.e(TAG, "...name from LightServiceControl: ${currentLightSettings?.lightName}")

            if (currentLightSettings != null) {
                // Exactly one item gets the service's duration and name. In mode 1 an empty name
                // selects the current-colour item and a non-empty name selects the custom item;
                // any other mode selects the party item.
                if (currentLightSettings.lightMode == 1) {
                    //  An empty name means the current color, otherwise the custom color.
                    if (currentLightSettings.lightName.isEmpty()) {
                        updatedLightList[CURRENT_COLOR_INDEX].duration = currentLightSettings.lightDuration
                        updatedLightList[CURRENT_COLOR_INDEX].customColorName = currentLightSettings.lightName
                        Log.e(TAG, "updated in CURRENT_COLOR_INDEX")
                    } else {
                        updatedLightList[CUSTOM_COLOR_INDEX].duration = currentLightSettings.lightDuration
                        updatedLightList[CUSTOM_COLOR_INDEX].customColorName = currentLightSettings.lightName
                        Log.e(TAG, "updated in CUSTOM_COLOR_INDEX")
                    }
                } else {
                    updatedLightList[PARTY_MODE_INDEX].duration = currentLightSettings.lightDuration
                    updatedLightList[PARTY_MODE_INDEX].customColorName = currentLightSettings.lightName
                    Log.e(TAG, "updated in PARTY_MODE_INDEX")
                }
            }
        }

        //  Update the Viewpager with the updated light list
        mViewPager.post {
            val adapter = mViewPager.adapter as LightAdapter
            adapter.update(updatedLightList)
        }

        Log.d(TAG, "[LOG_LIGHT] updateDataSet() X")
    }

    /**
     * Adapter click callback: pos is the page and id is the view that was tapped.
     */
    private fun onLightClick(v: View, pos: Int, id: Int) {

        // Before event processing, re-assign color value when the item is current one and it is light party mode.
        if (mLightControlServiceBound) {
            val currentLightSettings = mLightControlService?.biGetLight()
            if (currentLightSettings != null) {
                // In mode 2 a tap on page 0 writes the service colour back into mLightList
                // directly and refreshes the adapter before the click is handled.
                if (currentLightSettings.lightMode == 2 && pos == 0) {
                    mLightList[CURRENT_COLOR_INDEX].color = Color.rgb(currentLightSettings.lightRed, currentLightSettings.lightGreen, currentLightSettings.lightBlue)
                    (mViewPager.adapter as LightAdapter).notifyDataSetChanged()
                }
            }
        }

        when(id) {
            R.id.ll_itemLight_timerCustomSetting -> {

                Log.d(TAG, "[LOG_SLEEP_MODE] ll_itemLight_timerCustomSetting clicked...")
                Log.d(TAG, "[LOG_SLEEP_MODE] duration: ${mLightList[pos].duration}")

                val intent = Intent(context, DurationPickerActivity::class.java)
                // Splits the item's stored milliseconds for the picker. For example, 5,400,000 ms
                // is 5400 s, which is 1 h 30 min 0 s. A -999 duration truncates to 0 s, so the
                // picker opens at zero.
                val durationInSecond = (mLightList[pos].duration / 1000).toInt()
                val hour = durationInSecond / 3600
                val min = (durationInSecond % 3600) / 60
                val sec = durationInSecond % 60
                intent.putExtra("NumberPickerActivity.EXTRA_HOUR", hour)
                intent.putExtra("NumberPickerActivity.EXTRA_MIN", min)
                intent.putExtra("NumberPickerActivity.EXTRA_SEC", sec)
                startActivityForResult(intent, REQUEST_CODE_LIGHT_DURATION_PICKER)

                // 3. Save the clicked position for further use.
                mTempPosition = pos
                Log.e(TAG, "mTempPosition: $mTempPosition")
            }

            R.id.ll_itemLight_timerInfinity -> {
                // This option sends a duration of 0; the fixed options below send 15 min, 30 min
                // and 1 h in milliseconds.
                setLight(pos, 0L)
            }

            R.id.ll_itemLight_timer15m -> {
                setLight(pos, 15 * 60 * 1000L)
            }

            R.id.ll_itemLight_timer30m -> {
                setLight(pos, 30 * 60 * 1000L)
            }

            R.id.ll_itemLight_timer1h -> {
                setLight(pos, 60 * 60 * 1000L)
            }

            R.id.ll_itemLight_heading -> {
                val intent = Intent(context, LightEditActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_LIGHT_EDIT)
            }
        }
    }

    /**
     * Adapter colour callback. It sends the colour to the service only when page 0 is showing, but
     * always updates the current and party items in the displayed list.
     */
    private fun onLightChange(color: Int) {

        val colorInHexString = Integer.toHexString(color)
        // Takes channels from an ARGB int and ignores alpha. For example, 0xFF3366CC gives red
        // 0x33, green 0x66 and blue 0xCC.
        val red = color.shr(16).and(0xFF)
        val green = color.shr(8).and(0xFF)
        val blue = color.and(0xFF)
        Log.d(TAG, "onLightChange: changed color: int:$color, 0x$colorInHexString, r: $red, g: $green, b: $blue")
        Log.d(TAG, "onLightChange: previous color: " +
                "int:${mLightList[CURRENT_COLOR_INDEX].color}, " +
                "0x${Integer.toHexString(mLightList[CURRENT_COLOR_INDEX].color)}, " +
                "r: ${mLightList[CURRENT_COLOR_INDEX].color.shr(16).and(0xFF)}, " +
                "g: ${mLightList[CURRENT_COLOR_INDEX].color.shr(8).and(0xFF)}, " +
                "b: ${mLightList[CURRENT_COLOR_INDEX].color.and(0xFF)}"
            )

        // Skip when the color has not changed
        if (mLightList[CURRENT_COLOR_INDEX].color == color) {
            Log.d(TAG, "changed color is same as previous one or red, green and blue are 0")
            return
        }

        if (mViewPager.currentItem == CURRENT_COLOR_INDEX && mLightControlServiceBound) {
            // 1. Notify to LightControlService
            val updateInfo = LightBundle()
            updateInfo.lightMode = 1
            updateInfo.lightRed = red
            updateInfo.lightGreen = green
            updateInfo.lightBlue = blue
            // Keeps the service's own brightness and the current item's duration, so only the
            // colour changes on the light.
            updateInfo.brightness = mLightControlService?.biGetBrightness()!!
            updateInfo.lightDuration = mLightList[CURRENT_COLOR_INDEX].duration

            mLightControlService?.biSetLight(updateInfo)
        }

        // 2. Make copy of list,
        // and you will update the backed temporary list
        val updatedLightList = mLightList.map { it.copy() }

        // 3. Update the backed list with the new item
        Log.d(TAG, "[LOG_LIGHT] Current mLightList: $mLightList")
        // The party item gets the same colour, so it shows what setLight would send if party mode
        // were picked next.
        updatedLightList[CURRENT_COLOR_INDEX].color = color
        updatedLightList[PARTY_MODE_INDEX].color = color
        // Do not update the brightness here. It will be updated outside this method.

        Log.d(TAG, "[LOG_LIGHT] To be updated mLightList: $updatedLightList")

        // 4. Replace the old one with the updated one
        mViewPager.post {
            val adapter = mViewPager.adapter as LightAdapter
            adapter.update(updatedLightList)
        }
    }

    /**
     * Adapter brightness callback. It updates the service when bound and mirrors the value into
     * the current and party items.
     */
    private fun onBrightnessChange(brightness: Int) {
        Log.d(TAG, "[LOG_LIGHT] onBrightnessChange(brightness: $brightness) E")

        // 1. Notify to LightControlService
        if (mLightControlServiceBound) {
            // The service uses a tenth of the list's scale, with integer division, so 73 becomes
            // 7.
            mLightControlService?.biSetBrightness(brightness / 10)
        }

        // 2. Make copy of list,
        // and you will update the backed temporary list
        val updatedLightList = mLightList.map { it.copy() }

        // 3. Update the backed list with the new item
        Log.d(TAG, "[LOG_LIGHT] ..Current mLightList: $mLightList")
        updatedLightList[CURRENT_COLOR_INDEX].brightness = brightness
        updatedLightList[PARTY_MODE_INDEX].brightness = brightness
        Log.d(TAG, "[LOG_LIGHT] ..To be updated mLightList: $updatedLightList")

        // 4. Replace the old one with the updated one
        mViewPager.post {
            val adapter = mViewPager.adapter as LightAdapter
            adapter.update(updatedLightList)
        }

        Log.d(TAG, "onBrightnessChange() X")
    }

    /**
     * Does nothing unless the service is bound. It sends the chosen item's colour, brightness,
     * name and duration as one LightBundle, then shows the timer on that item alone.
     */
    private fun setLight(position: Int, duration: Long) {
        if (mLightControlServiceBound) {
            Log.e(TAG, "========")
            // 1. Notify to LightControlService
            val updateInfo = LightBundle()
            // The party position is sent as mode 2 and the other two positions as mode 1, which
            // matches the modes updateDataSet reads back.
            if (position == PARTY_MODE_INDEX) {
                updateInfo.lightMode = 2
            } else {
                updateInfo.lightMode = 1
            }
            updateInfo.lightRed = mLightList[position].color.shr(16).and(0xFF)
            updateInfo.lightGreen = mLightList[position].color.shr(8).and(0xFF)
            updateInfo.lightBlue = mLightList[position].color.and(0xFF)
            // The list brightness is divided by 10 for the service, for example 40 becomes 4.
            updateInfo.brightness = mLightList[position].brightness / 10
            updateInfo.lightName = mLightList[position].customColorName

            updateInfo.lightDuration = duration

            mLightControlService?.biSetLight(updateInfo)

            // 2. Make copy of list,
            // and you will update the backed temporary list
            val updatedLightList = mLightList.map { it.copy() }

            // 3. Update the backed list with the new item
            if (position == CUSTOM_COLOR_INDEX) {
                Log.d(TAG, "[LOG_LIGHT] ...Current mLightList: $mLightList")
                updatedLightList[CURRENT_COLOR_INDEX].color = mLightList[position].color
                updatedLightList[CURRENT_COLOR_INDEX].brightness = mLightList[position].brightness
                updatedLightList[PARTY_MODE_INDEX].color = mLightList[position].color
                updatedLightList[PARTY_MODE_INDEX].brightness = mLightList[position].brightness
                Log.d(TAG, "[LOG_LIGHT] ...To be updated mLightList: $updatedLightList")
            }

            // Every duration is reset to -999 first, so only the item at position shows a timer
            // afterwards.
            for (item in updatedLightList) {
                item.duration = -999L
            }
            // Save duration value
            // Only position item has duration
            updatedLightList[position].duration = duration

            // 4. Replace the old one with the updated one
            mViewPager.post {
                val adapter = mViewPager.adapter as LightAdapter
                adapter.update(updatedLightList)
            }
        }
    }

}
