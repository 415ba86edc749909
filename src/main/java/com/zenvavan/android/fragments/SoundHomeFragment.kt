/*
 * Shows the sound home screen: a row of tabs that open SoundViewActivity, a horizontal play list,
 * a now-playing card with a play button, and a pop-up vertical volume controller. Playback state
 * arrives through update() as four kinds of notification. Before onActivityCreated sets
 * mIsActivityCreatedCalled, these are only cached in the mEvent* fields. onCreateView replays the
 * cached list, and onResume reapplies the cached item and button state. Volume and play-timer
 * changes go to MusicService as custom commands through MusicServiceConnection. The service's
 * current volume is read back 200 ms after each resume.
 */
package com.zenvavan.android.fragments

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.facebook.shimmer.ShimmerFrameLayout
import com.zenvavan.android.R
import com.zenvavan.android.activities.PlaySoundActivity
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.adapters.SimpleMediaItemAdapter
import com.zenvavan.android.adapters.TabAdapter
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.model.Tab
import com.zenvavan.android.uamp.MediaItemData
import com.zenvavan.android.uamp.utils.Event
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.utils.VerticalSeekBar
import com.zenvavan.android.viewmodels.NavigateViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel

/**
 * One onClick implementation serves the play button, the sound image container, the two volume
 * steppers and the volume button, and tells them apart by view id.
 */
class SoundHomeFragment : BaseFragment(), View.OnClickListener {
    companion object {
        private const val TAG = "SoundHomeFragment"

        // index of the sound Tab
        private const val SOUND_PHONE_INDEX = 0
        private const val SOUND_SANTI_INDEX = 1
        private const val SOUND_RECORD_INDEX = 2

        /**
         * These strings are the tab labels; only the matching index is sent on to
         * SoundViewActivity.
         */
        private const val SOUND_PHONE = "PHONE"
        private const val SOUND_SANTI = "SANTI"
        private const val SOUND_RECORD = "RECORD"
    }

    private lateinit var mTabContainer: LinearLayout
    private lateinit var mTab: RecyclerView
    private lateinit var mSoundImageContrainer: FrameLayout
    private lateinit var mPlayListHeading: TextView       // title of play list
    private lateinit var mPlayList: RecyclerView          // play list
    /**
     * Nullable placeholder over the play list. It is started in onResume and hidden once the
     * adapter reports that its last item was bound.
     */
    private var mShimmerFrameLayoutForPlayList: ShimmerFrameLayout? = null
    private lateinit var mPlayScreenSoundImage: ImageView // sound image on play screen
    private lateinit var mPlayScreenSoundStatus: TextView       // status text on play screen
    private lateinit var mPlayScreenSoundName: TextView   // sound name on play screen
    /**
     * Starts empty in onCreate and is handed to the play list adapter; the click handlers index it
     * by adapter position.
     */
    private lateinit var mSoundList: ArrayList<MediaItemData>
    private lateinit var mPlayBtn: ImageButton        // play button(res: ic_play_green, ic_pause_green)
    /**
     * The item the play button and image card act on while nothing is playing. It is set to the
     * first entry of each non-empty list and cleared whenever the button state shows playback.
     */
    private var mReadyToPlayMediaItemData: MediaItemData? = null

    private lateinit var mVolBtn: LinearLayout
    private lateinit var mVolController: LinearLayout
    internal lateinit var mVolControllerVol: VerticalSeekBar
    private lateinit var mVolPlus: ImageView
    private lateinit var mVolMinus: ImageView

    /**
     * Latest values from update(), kept so that views created later, or refreshed in onResume, can
     * show them; mEventMediaRes is also the input to isPlaying().
     */
    private var mEventMediaItem: NowPlayingViewModel.NowPlayingMetadata? = null
    private var mEventMediaItems: Event<List<MediaItemData>>? = null
    private var mEventMediaRes: Int? = null
    /**
     * Also written by the GET_VOLUME reply in onResume; -999 there is skipped in the same way as
     * in update().
     */
    internal var mEventMediaVolume: Int? = null

    /**
     * Created lazily on first use, so requireContext() is only called when a play request is made
     * from a click handler.
     */
    private val mNavigateViewModel: NavigateViewModel by viewModels {
        InjectorUtils.provideNavigateViewModel(requireContext())
    }

    /**
     * Opened in onCreate and closed in onDestroy; both are nullable because context may be null in
     * onCreate.
     */
    private var mDataBaseHelper: DataBaseHelper? = null
    private var mDB: SQLiteDatabase? = null
    /**
     * Only carries the delayed volume query from onResume; onPause clears every pending callback
     * on it.
     */
    private val mHandler = Handler()

    // Tab(index, text)
    private val mTabList = arrayListOf(
        Tab(SOUND_PHONE_INDEX, SOUND_PHONE),
        Tab(SOUND_SANTI_INDEX, SOUND_SANTI),
        Tab(SOUND_RECORD_INDEX, SOUND_RECORD)
    )
    private val mVewPagerCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_sound_home
    }

    /**
     * Dispatches on the what code and reads obj as the payload for that code. Each branch updates
     * views only after mIsActivityCreatedCalled is true; before that it only stores the value for
     * later replay, because the views may not exist yet.
     */
    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        when(what) {
            WHAT_VM_MEDIA_ITEM -> {
                Log.d(TAG, "<-- [LOG_VM] WHAT_VM_MEDIA_ITEM")
                Log.d(TAG, "[LOG_VM] $obj")

                // Unchecked cast: a payload of another type for this code throws
                // ClassCastException.
                val mediaItem = obj as NowPlayingViewModel.NowPlayingMetadata

                if (mIsActivityCreatedCalled) {
                    mEventMediaItem = mediaItem

                    // An empty title leaves the previous name on screen instead of blanking it.
                    if (mediaItem.title != null && mEventMediaItem!!.title!!.isNotEmpty()) {
                        mPlayScreenSoundName.text = mEventMediaItem!!.title
                    }

                    // The URI is compared by its string form, so an empty URI keeps the current
                    // image.
                    if (mEventMediaItem!!.albumArtUri.toString().isNotEmpty())
                        mPlayScreenSoundImage.setImageURI(Uri.parse(mEventMediaItem!!.albumArtUri.toString()))
                } else {
                    Log.d(TAG, "[LOG_VM] mIsActivityCreatedCalled: $mIsActivityCreatedCalled")
                    mEventMediaItem = mediaItem
                }
            }
            WHAT_VM_MEDIA_ITEMS -> {
                Log.d(TAG, "<-- [LOG_VM] WHAT_VM_MEDIA_ITEMS")
                Log.d(TAG, "[LOG_VM] size: ${(obj as List<MediaItemData>).size}, $obj")

                val mediaItems = obj as List<MediaItemData>

                if (mIsActivityCreatedCalled) {
                    if (mediaItems.isNotEmpty()) {
                        // The subtitle of the first entry chooses the mode. "album_recommend"
                        // labels the card as recommended and the list as most popular; anything
                        // else labels them as last played and recently played. In both modes the
                        // first entry becomes the ready-to-play item.
                        if (mediaItems[0].subtitle == "album_recommend") {
                            mPlayScreenSoundStatus.text = resources.getString(R.string.recommended)
                            mPlayScreenSoundName.text = mediaItems[0].title
                            mPlayScreenSoundImage.setImageURI(Uri.parse(mediaItems[0].albumArtUri.toString()))
                            mPlayListHeading.text = activity?.resources?.getString(R.string.most_popular)
                            mReadyToPlayMediaItemData = mediaItems[0]

                        } else {
                            mPlayScreenSoundStatus.text = activity?.resources?.getString(R.string.last_played)
                            mPlayScreenSoundName.text = mediaItems[0].title
                            mPlayScreenSoundImage.setImageURI(Uri.parse(mediaItems[0].albumArtUri.toString()))
                            mPlayListHeading.text = activity?.resources?.getString(R.string.recently_played)
                            mReadyToPlayMediaItemData = mediaItems[0]
                        }
                    }

                    // The adapter receives the list even when it is empty, so an empty
                    // notification clears the play list.
                    val adapter = mPlayList.adapter as SimpleMediaItemAdapter
                    adapter.update(mediaItems)
                } else {
                    Log.d(TAG, "[LOG_VM] mIsActivityCreatedCalled: $mIsActivityCreatedCalled")
                    // Wrapped in Event so that onCreateView replays it at most once through
                    // getContentIfNotHandled.
                    mEventMediaItems = Event(mediaItems)
                }
            }
            WHAT_VM_MEDIA_BUTTON_RES -> {
                Log.d(TAG, "<-- [LOG_VM] WHAT_VM_MEDIA_BUTTON_RES")

                if (mIsActivityCreatedCalled) {
                    if (obj != null) {
                        mEventMediaRes = obj as Int
                        // Any resource other than the play arrow counts as playing; a null payload
                        // changes nothing.
                        if (obj != R.drawable.ic_play_arrow_black_24dp) {
                            Log.d(TAG, "[LOG_AUDIO LOG_VM] *** mNowPlayingViewModel.mediaButtonRes: ic_pause_arrow_black_24dp(playing)")
                            // Clearing the ready item makes later play or image taps act on
                            // mEventMediaItem, the item now playing.
                            mReadyToPlayMediaItemData = null
                            mPlayScreenSoundStatus.visibility = View.GONE
                            mPlayBtn.setImageResource(R.drawable.ic_pause_green)
                        } else {
                            Log.d(TAG, "[LOG_AUDIO LOG_VM] *** mNowPlayingViewModel.mediaButtonRes: ic_play_arrow_black_24dp(NOT playing)")
                            mPlayScreenSoundStatus.text = activity?.resources?.getString(R.string.last_played)
                            // The status starts as last played and is switched to recommended only
                            // when the ready item came from a recommended list.
                            if (mReadyToPlayMediaItemData != null) {
                                if (mReadyToPlayMediaItemData!!.subtitle == "album_recommend") {
                                    mPlayScreenSoundStatus.text = activity?.resources?.getString(R.string.recommended)
                                }
                            }
                            mPlayScreenSoundStatus.visibility = View.VISIBLE
                            mPlayBtn.setImageResource(R.drawable.ic_play_green)
                        }
                    }
                } else {
                    Log.d(TAG, "[LOG_VM] mIsActivityCreatedCalled: $mIsActivityCreatedCalled")

                    if (obj != null) {
                        // Before the views exist, only the resource id is cached; onResume applies
                        // it to the status and button.
                        mEventMediaRes = obj as Int
                        if (obj != R.drawable.ic_play_arrow_black_24dp) {
                            Log.e(TAG, "[LOG_AUDIO LOG_VM] *** mNowPlayingViewModel.mediaButtonRes: ic_pause_arrow_black_24dp(playing)")
                        } else {
                            Log.e(TAG, "[LOG_AUDIO LOG_VM] *** mNowPlayingViewModel.mediaButtonRes: ic_play_arrow_black_24dp(NOT playing)")
                        }
                    }
                }
            }
            WHAT_VM_MEDIA_VOLUME -> {
                Log.d(TAG, "<-- [LOG_VM] WHAT_VM_MEDIA_VOLUME(vol: $obj)")

                if (mIsActivityCreatedCalled) {
                    // -999 means no volume is known yet
                    if (obj as Int != -999) mVolControllerVol.progress2 = obj
                } else {
                    Log.d(TAG, "[LOG_VM] mIsActivityCreatedCalled: $mIsActivityCreatedCalled")
                    // The cache keeps -999 as it is; the check against it only runs when a value
                    // is applied to the seek bar.
                    mEventMediaVolume = obj as Int
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The writable database is opened here and closed in onDestroy.
        mDataBaseHelper = context?.let { DataBaseHelper(it) }
        mDB = mDataBaseHelper?.writableDatabase

        mSoundList = arrayListOf()
        // While this activity is in front, the hardware volume keys adjust the music stream.
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        Log.d(TAG, "onCreateView()")

        // tab
        mTabContainer = mRootLayout.findViewById(R.id.ll_soundHome_tabContainer)
        mTab = mRootLayout.findViewById(R.id.rv_soundHome_tab)
        mTab.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // A tap on a tab opens SoundViewActivity with the tab index; REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one.
        mTab.adapter = TabAdapter(mTabList, requireContext()) { tab ->
            Log.d(TAG, "Tab(index: ${tab.mIndex}, name: ${tab.mText}) is clicked")

            val intent = Intent(context, SoundViewActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra("extra_name_req_act_tab", tab.mIndex)
            startActivity(intent)
        }

        // playList at the bottom
        mSoundImageContrainer = mRootLayout.findViewById(R.id.fl_soundHome_soundImageContainer)
        mPlayListHeading = mRootLayout.findViewById(R.id.tv_soundHome_playListHeading)
        mPlayList = mRootLayout.findViewById(R.id.rv_soundHome_playList)
        mPlayList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The second callback reports adapter events by type code; onPlayListChange handles only
        // type 0, which stops the shimmer.
        mPlayList.adapter = SimpleMediaItemAdapter(
            mSoundList, requireContext(),
            { view, position -> onPlayListClick(view, position) },
            { type, view, position -> onPlayListChange(type, view, position)}   // for data loading
        )
        mPlayScreenSoundImage = mRootLayout.findViewById(R.id.iv_soundHome_soundImage)
        mPlayScreenSoundStatus = mRootLayout.findViewById(R.id.ll_soundHome_playScreen_heading_soundStatus)
        mPlayScreenSoundName =   mRootLayout.findViewById(R.id.ll_soundHome_playScreen_heading_soundName)
        mPlayBtn = mRootLayout.findViewById(R.id.ib_soundHome_playBtn)

        // volume controller
        mVolController = mRootLayout.findViewById(R.id.ll_soundHome_volController)
        mVolControllerVol = mRootLayout.findViewById(R.id.vsb_soundHome_volController_vol)
        // Only onProgressChanged acts, and it sends the value whether or not fromUser is set, so
        // every progress change reaching this listener becomes a SET_VOLUME command.
        mVolControllerVol.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seek: SeekBar) {
                Log.d(TAG, "onStopTrackingTouch()")
                // un-used
            }
            override fun onStartTrackingTouch(seek: SeekBar) {
                Log.d(TAG, "onStartTrackingTouch()")
                // un-used
            }
            override fun onProgressChanged(seek: SeekBar, value: Int, fromUser: Boolean) {
                Log.d(TAG, "onProgressChanged()")
                context?.let {
                    // Looks up the shared service connection for MusicService and sends the new
                    // level in the volume extra; the reply is only logged, and the bar is not
                    // reset on failure.
                    val santi = MusicServiceConnection.getInstance(it, ComponentName(it, MusicService::class.java))
                    val bundle = Bundle()
                    bundle.putInt("com.example.android.uamp.command.extra.volume", value) // required vol
                    santi.sendCommand("com.example.android.uamp.COMMAND.SET_VOLUME", bundle) { resCode, _ ->
                        if (resCode != Activity.RESULT_OK){
                            Log.d(TAG, "[LOG_AUDIO] unsuccessful volume change")
                        } else {
                            Log.d(TAG, "[LOG_AUDIO] successful volume change")
                        }
                    }
                }
            }
        })
        // On ACTION_DOWN the parent is told not to intercept touches, so a drag on the controller
        // is not taken over by a scrolling ancestor; ACTION_UP gives interception back.
        mVolController.setOnTouchListener { i, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    i.parent.requestDisallowInterceptTouchEvent(true) }
                MotionEvent.ACTION_UP ->   {
                    i.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning true consumes every event after the view has handled it, so touches on the
            // controller never pass through to views below.
            i.onTouchEvent(motionEvent)
            true
        }
        mVolPlus = mRootLayout.findViewById(R.id.iv_soundHome_volController_plus)
        mVolMinus = mRootLayout.findViewById(R.id.iv_soundHome_volController_minus)
        mVolBtn = mRootLayout.findViewById(R.id.ll_soundHome_volBtn)

        mPlayBtn.setOnClickListener(this)
        mSoundImageContrainer.setOnClickListener(this)
        mVolPlus.setOnClickListener(this)
        mVolMinus.setOnClickListener(this)
        mVolBtn.setOnClickListener(this)

        mShimmerFrameLayoutForPlayList = mRootLayout.findViewById(R.id.sfl_soundHome_shimmerContainer_playList)

        // Apply window insets
        ViewCompat.setOnApplyWindowInsetsListener(mTabContainer) { _, insets ->
            setMarginTop(mTabContainer, insets.systemWindowInsetTop
                    + resources.getDimension(R.dimen.topBar_height).toInt()
                    + resources.getDimension(R.dimen.tab_marginTop10).toInt())

            // return insets
            insets
        }
        // The listener above sets the tab row's top margin to the status-bar inset plus the
        // top-bar height plus a fixed gap. For example, 24 + 56 + 10 px gives a 90 px margin.
        requestApplyInsetsWhenAttached(mTabContainer)

        // Replays a list that arrived before the views existed, using the same labelling and
        // adapter update as the WHAT_VM_MEDIA_ITEMS branch of update().
        if (mEventMediaItems != null) {
            val mediaItems = mEventMediaItems!!.getContentIfNotHandled()
            if (mediaItems != null) {
                Log.e(TAG, "[LOG_VM] mEventMediaItems(size: ${mediaItems.size}) $mediaItems")

                if (mediaItems.isNotEmpty()) {
                    if (mediaItems[0].subtitle == "album_recommend") {
                        mPlayScreenSoundStatus.text = resources.getString(R.string.recommended)
                        mPlayScreenSoundName.text = mediaItems[0].title
                        mPlayScreenSoundImage.setImageURI(Uri.parse(mediaItems[0].albumArtUri.toString()))
                        mPlayListHeading.text = resources.getString(R.string.most_popular)
                        mReadyToPlayMediaItemData = mediaItems[0]
                    } else {
                        mPlayScreenSoundStatus.text = resources.getString(R.string.last_played)
                        mPlayScreenSoundName.text = mediaItems[0].title
                        mPlayScreenSoundImage.setImageURI(Uri.parse(mediaItems[0].albumArtUri.toString()))
                        mPlayListHeading.text = resources.getString(R.string.recently_played)
                        mReadyToPlayMediaItemData = mediaItems[0]
                    }
                }

                val adapter = mPlayList.adapter as SimpleMediaItemAdapter
                adapter.update(mediaItems)
            }
        }

        return mRootLayout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated()")
        // From here on, update() writes directly to the views instead of only caching.
        mIsActivityCreatedCalled = true
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause()")
        // Drops the pending GET_VOLUME query, so it cannot run while the fragment is paused.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        // Reapplies the cached now-playing item. An empty title or URI keeps whatever the list
        // replay put on the card.
        if (mEventMediaItem != null) {
            if (mEventMediaItem!!.title != null && mEventMediaItem!!.title!!.isNotEmpty()) {
                mPlayScreenSoundName.text = mEventMediaItem!!.title
            }
            if (mEventMediaItem!!.albumArtUri.toString().isNotEmpty())
                mPlayScreenSoundImage.setImageURI(Uri.parse(mEventMediaItem!!.albumArtUri.toString()))
        }

        // Same rule as in update(): the play arrow means not playing and shows the status line;
        // any other resource hides it and shows the pause icon.
        if (mEventMediaRes != null) {
            if (mEventMediaRes == R.drawable.ic_play_arrow_black_24dp) {
                mPlayScreenSoundStatus.text = resources.getString(R.string.last_played)
                if (mReadyToPlayMediaItemData?.subtitle == "album_recommend") {
                    mPlayScreenSoundStatus.text = resources.getString(R.string.recommended)
                }
                mPlayScreenSoundStatus.visibility = View.VISIBLE
                mPlayBtn.setImageResource(R.drawable.ic_play_green)
            } else {
                mPlayScreenSoundStatus.visibility = View.GONE
                mPlayBtn.setImageResource(R.drawable.ic_pause_green)
            }
        }
        // Restarts the placeholder on each resume; onPlayListChange stops it again.
        mShimmerFrameLayoutForPlayList?.startShimmer()

        // at the beginning, volume controller is invisible
        mVolController.visibility = View.GONE
        mVolBtn.visibility = View.VISIBLE

        // ask the music service for the current volume after a short delay
        mHandler.postDelayed(Runnable {
            // After 200 ms, asks the service for its current volume. A successful reply with a
            // bundle updates mEventMediaVolume and, unless it is -999, the seek bar. A null bundle
            // or a failed reply leaves the bar where it was.
            MusicServiceConnection.getInstance(requireContext(), ComponentName(requireContext(), MusicService::class.java))
                .sendCommand("com.example.android.uamp.COMMAND.GET_VOLUME", null) { resCode, bundle ->
                    if (resCode == Activity.RESULT_OK) {
                        Log.d(TAG, "[LOG_AUDIO] succeed to get current volume from Santi")

                        // although bundle is null, the progress of mVolControllerVol is not changed
                        if (bundle != null) {
                            mEventMediaVolume = bundle.getInt("com.example.android.uamp.command.extra.volume")
                            Log.d(TAG, "[LOG_AUDIO] current volume from Santi is ${mEventMediaVolume}")

                            if (mEventMediaVolume != -999)
                                mVolControllerVol.progress2 = mEventMediaVolume!!
                        }
                    } else {
                        Log.e(TAG, "[LOG_AUDIO] fail to get current volume from Santi")
                    }
                }
        }, 200L)
    }

    override fun onDestroy() {
        // The helper is closed before the base class tears the fragment down.
        mDataBaseHelper?.close()
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ll_soundHome_volBtn -> {
                mVolController.visibility = View.VISIBLE
                mVolBtn.visibility = View.GONE
            }
            R.id.fl_soundHome_soundImageContainer -> {
                // While the volume controller is open, a tap on the image only closes it;
                // otherwise the tap opens PlaySoundActivity.
                if (mVolController.visibility == View.VISIBLE) {
                    mVolController.visibility = View.GONE
                    mVolBtn.visibility = View.VISIBLE
                } else {
                    if (mReadyToPlayMediaItemData != null) {
                        val intent = Intent(context, PlaySoundActivity::class.java)
                        intent.putExtra("extra_name_media_id", mReadyToPlayMediaItemData!!.mediaId)
                        intent.putExtra("extra_name_title", mReadyToPlayMediaItemData!!.title)
                        intent.putExtra("extra_name_albumart_uri", mReadyToPlayMediaItemData!!.albumArtUri)
                        context?.startActivity(intent)
                    } else {
                        // With no ready item, the card falls back to the item now playing, and
                        // only when its id is non-empty.
                        if (mEventMediaItem != null) {
                            Log.d(TAG, "[LOG_AUDIO] +++. id: ${mEventMediaItem!!.id}")
                            if (mEventMediaItem!!.id.isNotEmpty()) {
                                val intent = Intent(context, PlaySoundActivity::class.java)
                                intent.putExtra("extra_name_media_id", mEventMediaItem!!.id)
                                intent.putExtra("extra_name_title", mEventMediaItem!!.title)
                                intent.putExtra("extra_name_albumart_uri", mEventMediaItem!!.albumArtUri)
                                context?.startActivity(intent)
                            }
                        }
                    }
                }
            }
            R.id.ib_soundHome_playBtn -> {
                // A ready item is always sent to playMediaId. isPlaying then checks the cached
                // state for that id, and the play timer is reset to 0 only when it reports false.
                if (mReadyToPlayMediaItemData != null) {
                    mNavigateViewModel.playMediaId(mReadyToPlayMediaItemData!!.mediaId)
                    if (!isPlaying(mReadyToPlayMediaItemData!!.mediaId)) {
                        setPlayTimer(0L)
                    }
                } else {
                    // equals to resume
                    if (mEventMediaItem != null) {
                        Log.d(TAG, "[LOG_AUDIO] +++ id: ${mEventMediaItem!!.id}")
                        if (mEventMediaItem!!.id.isNotEmpty()) {
                            mNavigateViewModel.playMediaId(mEventMediaItem!!.id)
                            if (!isPlaying(mEventMediaItem!!.id)) {
                                setPlayTimer(0L)
                            }
                        }
                    }
                }
            }
            R.id.iv_soundHome_volController_plus -> {
                // max value is 10
                var vol = mVolControllerVol.progress + 1
                // For example, progress 10 plus 1 gives 11, which is held at 10; the minus button
                // below holds 0 the same way.
                if (vol > 10) vol = 10

                mVolControllerVol.progress2 = vol
            }
            R.id.iv_soundHome_volController_minus -> {
                // min value is 0
                var vol = mVolControllerVol.progress - 1
                // progress is read from the bar and the result is written through progress2.
                if (vol < 0) vol = 0

                mVolControllerVol.progress2 = vol
            }
        }
    }

    /**
     * Starts the tapped item only when isPlaying() says it is not already playing, so tapping the
     * current track does not restart it. PlaySoundActivity opens in either case.
     */
    private fun onPlayListClick(view: View, position: Int) {
        Log.d(TAG, "[LOG_AUDIO] +++ PlayList(name: ${mSoundList[position].mediaId}) is clicked")

        // For example, if the pause icon is cached and item "a" is playing, tapping "b" gives
        // false, so "b" is requested and the timer is set to 0.
        if (!isPlaying(mSoundList[position].mediaId)) {
            mNavigateViewModel.playMediaId(mSoundList[position].mediaId)
            setPlayTimer(0L)
        }

        startPlaySoundActivity(position)
    }

    /**
     * Reacts to adapter change events by numeric type; type 0 means the last item of the list has
     * been bound.
     */
    private fun onPlayListChange(type: Int, view: View, position: Int) {
        when (type) {
            // CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND
            0 -> {
                Log.d(TAG, "<-- CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND(position: $position)")

                mShimmerFrameLayoutForPlayList?.let {
                    // isShimmerStarted makes this run once per start; after it, the shimmer stays
                    // hidden until the views are recreated.
                    if (it.isShimmerStarted) {
                        it.stopShimmer()
                        it.visibility = View.GONE
                        Log.d(TAG, "Shimmer effect stopped")
                    }
                }
            }
        }
    }

    /**
     * Reads only cached state and ignores the service itself. With no button state cached it
     * returns true. The play arrow gives false. A null or empty current id gives true. A different
     * current id gives false, and the matching id gives true.
     */
    private fun isPlaying(mediaId: String): Boolean {
        if (mEventMediaRes == null) return true // default
        else {
            if (mEventMediaRes == R.drawable.ic_play_arrow_black_24dp) return false
            else if (mEventMediaItem == null) return true
            else if (mEventMediaItem!!.id.isEmpty()) return true
            else if (mEventMediaItem!!.id != mediaId) return false
        }

        return true // default
    }

    /**
     * Passes the item's id, title and album-art URI from mSoundList at the given position;
     * REORDER_TO_FRONT reuses a running PlaySoundActivity.
     */
    private fun startPlaySoundActivity(position: Int) {
        val intent = Intent(context, PlaySoundActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("extra_name_media_id", mSoundList[position].mediaId)
        intent.putExtra("extra_name_title", mSoundList[position].title)
        intent.putExtra("extra_name_albumart_uri", mSoundList[position].albumArtUri)
        context?.startActivity(intent)
    }

    /**
     * Sends the given value in the play-timer extra of SET_PLAY_TIMER to MusicService; every
     * caller in this class passes 0, and the result is only logged.
     */
    private fun setPlayTimer(timer: Long) {
        val santi = MusicServiceConnection.getInstance(requireContext(), ComponentName(requireContext(), MusicService::class.java))
        val bundle = Bundle()
        bundle.putLong("com.example.android.uamp.command.extra.play_timer", timer)
        santi.sendCommand("com.example.android.uamp.COMMAND.SET_PLAY_TIMER", bundle) { resCode, _ ->
            if (resCode != Activity.RESULT_OK){
                Log.d(TAG, "[LOG_AUDIO LOG_PLAYTIMER] unsuccessful playTimer change")
            } else {
                Log.d(TAG, "[LOG_AUDIO LOG_PLAYTIMER] successful playTimer change")
            }
        }
    }
}
