package com.zenvavan.android.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.naman14.androidlame.AndroidLame
import com.naman14.androidlame.LameBuilder
import com.zenvavan.android.R
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.SoundRecordTimeLimitDialog
import com.zenvavan.android.santilib.model.RecordingStep
import com.zenvavan.android.utils.AudioCalculator
import com.zenvavan.android.utils.WaveFormView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Records microphone audio into an MP3 file and reports the file to the parent fragment. Recording
 * starts in onResume and stops on the end button, onPause, onDestroy or the time limit. Each step
 * goes through EventHandler messages, so starting, reading and stopping run one at a time on the
 * handler's thread.
 */
class SoundRecordStepRecordingFragment : BaseFragment(), View.OnClickListener {
    /**
     * Created in onCreateView and set to null in onDestroy. startRecording, stopRecording and the
     * runnable dereference it with !!, so they rely on it being set between those two callbacks.
     */
    private var mEventHandler: EventHandler? = null
    /**
     * Holds STATE_IDLE or STATE_RECORDING. EventHandler uses it to pick which messages to act on,
     * so a stop while idle or a start while recording is only logged.
     */
    private var mState = STATE_IDLE

    // views
    private lateinit var mRecordingEndButton: ImageButton
    private lateinit var mWaveFormView: WaveFormView
    private lateinit var mTvDuration: TextView

    // recorder
    lateinit private var mAudioRecord: AudioRecord
    /**
     * Set in onResume before the start message is queued, because initRecording opens the output
     * file under this name.
     */
    lateinit private var mFileName: String // recording file name (ex. Recording_20190904_150000.mp3)
    lateinit private var mFilePath: String
    lateinit private var mAudioCalculator: AudioCalculator
    /**
     * Minimum AudioRecord buffer size for 8000 Hz mono 16-bit. The recorder is given twice this,
     * and each read asks for this many samples.
     */
    private var mMinBuffer: Int = 0
    lateinit private var mBuffer: ShortArray
    private var mOutputStream: FileOutputStream? = null
    /**
     * Holds the number of 16-bit samples the last read returned; zero or a negative error code
     * means nothing is encoded in that pass.
     */
    private var mBytesRead: Int = 0
    lateinit private var mMp3buffer: ByteArray
    lateinit private var mAndroidLame: AndroidLame
    /**
     * Used as both the capture rate and the MP3 output rate.
     */
    private var mInSamplerate = 8000
    /**
     * Wall-clock milliseconds when recording starts; MSG_ON_CHANGE subtracts it to get the elapsed
     * time.
     */
    private var mStarttime: Long = 0 // recording start time


    // recording shared pref
    lateinit private var mSharedPref: SharedPreferences
    private var mRecordingCnt : Int = 0 // recording count used for the display name


    override fun layoutId(): Int = R.layout.fragment_sound_record_step_recording

    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // root layout is inflated by BaseFragment
        super.onCreateView(inflater, container, savedInstanceState)

        // initialize shared pref
        mSharedPref =
            requireContext().getSharedPreferences("pref_key_file_record", Context.MODE_PRIVATE)

        // Handler() binds to the looper of the calling thread, here the one running onCreateView,
        // so every message and RecordingRunnable pass runs on that thread.
        mEventHandler = EventHandler()

        val rootLayout: View = mRootLayout

        // initialize views
        mRecordingEndButton = rootLayout.findViewById(R.id.ib_soundRecordStepRecording_recordEndBtn)
        mWaveFormView = rootLayout.findViewById(R.id.arv_soundRecordStepRecording_visualizer)
        mTvDuration = rootLayout.findViewById(R.id.tv_soundRecordStepRecording_duration)
        mRecordingEndButton.setOnClickListener(this)

        return mRootLayout
    } // end: onCreateView()

    override fun onPause() {
        super.onPause()

        Log.d(TAG, "onPause()")
        // Queues a stop; it takes effect only while the state is STATE_RECORDING, otherwise
        // EventHandler just logs it as unknown.
        stopRecording()
    } //end: onPause()

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume()")

        // start recording immediately
        // check record count from shared preferences
        mRecordingCnt = mSharedPref.getInt("pref_key_record_cnt", 0)
        Log.d(TAG, "mRecordingCnt: " + mRecordingCnt)
        // The count wraps only after passing MAX_RECORDING_CNT: a stored 98 becomes 99, 99 becomes
        // 100 (99 is not > 99), and 100 becomes 1.
        if (mRecordingCnt > MAX_RECORDING_CNT) {
            mRecordingCnt = 1
        } else {
            mRecordingCnt += 1
        }

        // compose default recording file name
        val timestamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // file name: Recording_20190904_150000.mp3
        mFileName = FILE_NAME_PREFIX + FILE_NAME_DELIMITER + "$timestamp" + '.' + FILE_NAME_EXT
        // The file name is fixed here, before startRecording, so initRecording and the result
        // extras use this name.
        Log.d(TAG, "file name to be recorded will be $mFileName")

        // start recording
        startRecording()

        // update recording count to shared preferences
        val sharedPrefEditor = mSharedPref.edit()
        // Because startRecording only queues a message, the new count is committed here before the
        // handler runs initRecording.
        sharedPrefEditor.putInt("pref_key_record_cnt", mRecordingCnt)
        sharedPrefEditor.commit() // save data.
    } //end: onResume()

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")

        //remove all callbacks
        mEventHandler?.removeCallbacksAndMessages(null)
        // Queued messages are removed first so the read loop and timer stop. Finalizing only while
        // still recording avoids a second flush and release after a stop or time-limit path has
        // already done it.
        if (mState == STATE_RECORDING) {
            mState = STATE_IDLE
            finalizeRecording()
        }
        // Cleared so no further messages are sent through this fragment's handler.
        mEventHandler = null
    } // end: onDestroy()

    override fun onClick(v: View?) {
        // Only the end button is handled; clicks from any other view are ignored.
        when (v?.id) {
            R.id.ib_soundRecordStepRecording_recordEndBtn -> {
                Log.d(TAG, "ib_soundRecordStep2_recordStopBtn clicked")
                stopRecording()
            }
        }
    } // end: onClick(V)

    private fun startRecording() {
        // the recording loop is driven by messages to the event handler
        val msg1 = mEventHandler!!.obtainMessage(MSG_START_RECORDING)
        mEventHandler?.sendMessage(msg1)
    } // end: startRecording()

    private fun stopRecording() {
        val m = mEventHandler!!.obtainMessage(MSG_STOP_RECORDING)
        mEventHandler?.sendMessage(m)
    } // end: stopRecording()

    private fun initRecording() {
        Log.d(TAG, "initRecording()")

        mAudioCalculator = AudioCalculator()
        mMinBuffer = AudioRecord.getMinBufferSize(mInSamplerate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        mAudioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            mInSamplerate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            mMinBuffer*2
        )
        // Holds 8000*2*5 = 80000 samples, more than one read fills. Every read writes from index
        // 0.
        mBuffer = ShortArray(mInSamplerate*2*5)

        // 7200 + (1.25 * buffer size(byte))
        // buffer size(byte) = mBuffer.length * 2
        mMp3buffer = ByteArray((7200 + (mBuffer.size.toDouble()*2*1.25)).toInt())

        try {
            // Output goes to the app-specific external directory REC_DIR. This same path and name
            // are later sent to the parent fragment.
            mFilePath = context?.getExternalFilesDir(REC_DIR).toString()
            val outputFile = File(mFilePath, mFileName)
            mOutputStream = FileOutputStream(outputFile)

            // Encoder is set up for one output channel at 32 kbps, with equal input and output
            // sample rates.
            mAndroidLame = LameBuilder()
                .setInSampleRate(mInSamplerate)
                .setOutChannels(1)
                .setOutBitrate(32)
                .setOutSampleRate(mInSamplerate)
                .build()

            // Capture starts only after the file and encoder are ready. If the file cannot be
            // opened, the catch releases the recorder and sets STATE_IDLE, which handleMessage
            // checks before scheduling reads.
            mAudioRecord.startRecording()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            mAudioRecord.release()
            mState = STATE_IDLE
        }
    } // end: initRecording()

    /**
     * Performs one pass of the capture loop: read, encode, update the visualizer, append to the
     * file, then queue the next pass.
     */
    inner class RecordingRunnable : Runnable {
        override fun run() {
            // Reads up to mMinBuffer samples into the start of mBuffer; the result is the sample
            // count or a negative error code.
            mBytesRead = mAudioRecord.read(mBuffer, 0, mMinBuffer)
            if (mBytesRead > 0) {
                // The same buffer is passed as left and right input for mono audio. The result is
                // the number of MP3 bytes placed in mMp3buffer; zero means nothing was emitted
                // this pass.
                val encResult = mAndroidLame.encode(mBuffer, mBuffer, mBytesRead, mMp3buffer) //encode mp3
                if (encResult > 0) {
                    try {
                        // Converts the whole 80000-sample mBuffer, not just the samples from this
                        // read, into bytes for the amplitude calculation.
                        val wavBuffer: ByteArray = toShortToByte(mBuffer)
                        val amplitude = mAudioCalculator.getAmplitude(wavBuffer)
                        Log.d(TAG, "amplitude: $amplitude")
                        amplitude?.let {
                            // A null amplitude skips the view update. Otherwise the value is
                            // scaled by the fixed factor before reaching the waveform view.
                            mWaveFormView.updateAmplitude((it * 0.00003).toFloat(), true)
                        }
                        // Only the encResult bytes produced by this encode are appended.
                        mOutputStream?.write(mMp3buffer, 0, encResult) //write the mp3 to file
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            // Re-queuing MSG_RECORDING keeps the loop going. It ends when
            // removeCallbacksAndMessages clears the queue and the state leaves STATE_RECORDING.
            val msg = mEventHandler!!.obtainMessage(MSG_RECORDING)
            mEventHandler?.sendMessage(msg)
        }
    } // end: inner class RecordingRunnable()

    private fun finalizeRecording() {
        Log.d(TAG, "finalizeRecording()")
        // Flush returns the MP3 bytes the encoder still holds. They must be written before the
        // stream is closed below.
        val flushResult = mAndroidLame.flush(mMp3buffer)
        if (flushResult > 0) {
            try {
                mOutputStream?.write(mMp3buffer, 0, flushResult)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        try {
            mOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Recorder and encoder are released here and cannot be reused, so the next start builds
        // new ones in initRecording.
        mAudioRecord.stop()
        mAudioRecord.release()
        mAndroidLame.close()

        // The existence check is only logged and does not change the result sent to the parent.
        val exists = File(
            context?.getExternalFilesDir(REC_DIR),
            mFileName
        ).exists()

        Log.d(TAG, "$REC_DIR/$mFileName: exists($exists)")
    } // end: finalizeRecording()

    /**
     * Dispatches on mState first and then on the message type, so each message is acted on in only
     * one state.
     */
    inner class EventHandler : Handler() {
        override fun handleMessage(msg: Message)
        {
            when (mState) {
                STATE_IDLE -> {
                    when (msg.what) {
                        MSG_START_RECORDING -> {
                            Log.i(TAG, "<-- IDLE::MSG_START_RECORDING")
                            mState = STATE_RECORDING
                            initRecording()
                            // initRecording sets STATE_IDLE when the file cannot be opened;
                            // returning here stops the read loop and timer from being scheduled.
                            if (mState != STATE_RECORDING) return
                            val msg1 = mEventHandler!!.obtainMessage(MSG_RECORDING)
                            mEventHandler?.sendMessage(msg1)

                            // start the recording time counter
                            mStarttime = System.currentTimeMillis()
                            val msg2 = mEventHandler!!.obtainMessage(
                                MSG_ON_CHANGE)
                            mEventHandler!!.sendMessageDelayed(msg2, 1000)
                        } // end: case MSG_START_RECORDING
                        else -> Log.w(TAG, "<-- IDLE::Unknown message type 0x" + Integer.toHexString(msg.what))
                    }
                } // end: case STATE_IDLE

                STATE_RECORDING -> {
                    when (msg.what) {
                        MSG_STOP_RECORDING -> {
                            Log.i(TAG, "<-- RECORDING::MSG_STOP_RECORDING")

                            //remove all callbacks
                            mEventHandler?.removeCallbacksAndMessages(null)

                            mState = STATE_IDLE
                            finalizeRecording()

                            // send result to parent fragment
                            val intent = Intent()
                            intent.putExtra(EXTRA_NAME_RECORD_END, true)
                            // %02d pads to two digits: count 7 gives "Recording 07", while 100
                            // gives "Recording 100".
                            val recordingCntStr = String.format("%02d", mRecordingCnt)
                            intent.putExtra(EXTRA_DISPLAY_NAME, "Recording $recordingCntStr")
                            intent.putExtra(EXTRA_FILE_PATH, mFilePath)
                            intent.putExtra(EXTRA_FILE_NAME, mFileName)

                            // The result is delivered by calling the parent's onActivityResult
                            // directly with this fragment's targetRequestCode.
                            parentFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                        } // end: MSG_STOP_RECORDING

                        MSG_RECORDING -> {
                            /*
                                RecordingRunnable reads the buffer, encodes it, updates the
                                visualizer and then sends MSG_RECORDING again,
                                so it is handled here once more until recording stops.
                            */
                            mEventHandler?.post(RecordingRunnable())
                        } // end: MSG_RECORDING

                        MSG_ON_CHANGE -> {
                            val curRecordTime = (System.currentTimeMillis() - mStarttime)
                            mTvDuration.text = formatTimer(curRecordTime)

                            // RECORDING_TIME_LIMIT is 600000 ms, or 10 minutes. It is checked once
                            // per tick, so the stop can come up to about a second after the limit.
                            if (curRecordTime > RECORDING_TIME_LIMIT) {
                                //remove all callbacks
                                mEventHandler?.removeCallbacksAndMessages(null)

                                mState = STATE_IDLE
                                finalizeRecording()
                                // Unlike the stop button path, no result is sent here; the
                                // dialog's answer decides what the parent receives.
                                showTimeLimitDialog()
                            } else {
                                val msg = mEventHandler!!.obtainMessage(MSG_ON_CHANGE)
                                mEventHandler!!.sendMessageDelayed(msg, 1000)
                            } // end: inner if ELSE

                        } // end: MSG_ON_CHANGE

                        else -> Log.w(TAG, "<-- RECORDING::Unknown message type 0x" + Integer.toHexString(msg.what))

                    }

                } // end: case STATE_RECORDING

                else -> Log.w(TAG, "Unknown State...:  $mState")
            } // end: when

    } // end: fun handleMessage()
    } // end: inner class EventHandler

    /**
     * Converts a ShortArray to an array of type ByteArray
     */
    private fun toShortToByte(input: ShortArray): ByteArray {
        // ByteBuffer writes each short high byte first, so n samples become 2n bytes, e.g. 80000
        // become 160000.
        val shortLen = input.size
        val outputBuffer = ByteBuffer.allocate(input.size * 2)
        for (s in 0 until shortLen) {
            outputBuffer.putShort(input[s])
        }
        return outputBuffer.array()
    } // end: fun toShortToByte()

    /**
     * Format the recording time.
     */
    private fun formatTimer(millisec: Long): String {
        // Worked example: 3725000 ms is 3725 s, which gives 01:02:05. Leftover milliseconds are
        // dropped.
        val sec = (millisec / 1000).toInt()
        val second = sec % 60
        val minute = sec / 60 % 60
        // Hours are not wrapped, so they can exceed two digits.
        val hour = sec / 3600

        return String.format("%02d:%02d:%02d", hour, minute, second)
    }

    private fun showTimeLimitDialog() {
        val dialog = SoundRecordTimeLimitDialog()
        dialog.setOnCompleteListener(object: BaseDialogFragment.OnCompleteListener {
            override fun onComplete(resultCode: Int) {
                // Result code 0 reports the recorded file. Any other code reports record end false
                // with no file extras. Both use RESULT_OK.
                if (resultCode == 0) {
                    // send result to parent fragment
                    val intent = Intent()
                    intent.putExtra(EXTRA_NAME_RECORD_END, true)
                    val recordingCntStr = String.format("%02d", mRecordingCnt)
                    intent.putExtra(EXTRA_DISPLAY_NAME, "Recording $recordingCntStr")
                    intent.putExtra(EXTRA_FILE_PATH, mFilePath)
                    intent.putExtra(EXTRA_FILE_NAME, mFileName)

                    parentFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                } else {
                    // send result to parent fragment
                    val intent = Intent()
                    intent.putExtra(EXTRA_NAME_RECORD_END, false)

                    parentFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                }

            } // end: fun onComplete()
        })

        dialog.show(requireFragmentManager(), TAG)
    } // end: showTimeLimitDialog()


    companion object {
        private const val TAG = "SoundStepRecordFrag"

        // state
        private const val STATE_IDLE = 1
        private const val STATE_RECORDING = 2

        // these constants are used in EventHandler.handleMessage()
        private const val MSG_START_RECORDING = 1
        /**
         * Message codes are compared only against msg.what, separately from the state codes that
         * share the same numbers.
         */
        private const val MSG_STOP_RECORDING = 2
        private const val MSG_RECORDING = 3
        private const val MSG_ON_CHANGE = 4

        // time limit
        const val RECORDING_TIME_LIMIT = 600000

        // recording file name and path
        const val FILE_NAME_PREFIX = "Recording"
        const val FILE_NAME_DELIMITER = "_"
        const val FILE_NAME_EXT = "mp3"
        const val REC_DIR = "rec" // directory name of recording file

        // recording count
        const val MAX_RECORDING_CNT = 99

        // extra info name
        const val EXTRA_NAME_RECORD_END = "extra_name_record_end"

        // extra keys
        const val EXTRA_DISPLAY_NAME = "extra_display_name" // key of default display name
        /**
         * Keys of the file location extras, read together by the parent to find the recorded file.
         */
        const val EXTRA_FILE_PATH = "extra_file_path"
        const val EXTRA_FILE_NAME = "extra_file_name"

        /**
         * Create instance of this class with given param and return it.
         */
        fun create(recordingStep: RecordingStep): SoundRecordStepRecordingFragment {
            // The RecordingStep is stored under "args_bundle"; nothing in this class reads it
            // back.
            val fragment = SoundRecordStepRecordingFragment()
            val args = Bundle(1)
            args.putParcelable("args_bundle", recordingStep)
            fragment.arguments = args
            return fragment
        }
    } // end: companion object
} // end: class SoundRecordStepRecordingFragment
