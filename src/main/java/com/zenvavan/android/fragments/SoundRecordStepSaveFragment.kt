/*
 * Lets the user name a finished recording, optionally attach an image, and store it as a row in
 * the "phoneSounds" table. The RecordingStep arrives through the arguments built by create() and
 * can later be replaced through update(). The name field is revalidated after every edit against a
 * character pattern, a 12-character limit and the display names already in the table. Image
 * selection runs a permission check, then a chooser, then the camera or gallery, whose result
 * returns through onActivityResult and sets mBackgroundImageUri. Saving reads the audio duration,
 * inserts the row, asks the music service to refresh the phone album, and reports save or cancel
 * to the parent fragment through its onActivityResult; mDB is opened in onCreate and its helper
 * closed in onDestroy, so validation and saving belong between those calls.
 */
package com.zenvavan.android.fragments

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.zenvavan.android.R
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.SoundRecordConfirmDialog
import com.zenvavan.android.dialogs.SoundRecordSaveRetryDialog
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.model.RecordingStep
import com.zenvavan.android.utils.BitmapHelper
import com.zenvavan.android.utils.Permission

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class SoundRecordStepSaveFragment : BaseFragment(), View.OnClickListener {
    /**
     * A non-null obj must be a RecordingStep, since the cast throws for any other type; it
     * replaces the current step and resets the name field to its display name. The setText also
     * fires the TextWatcher, so validation reruns. The what value is handled independently of obj:
     * WHAT_BACK_PRESSED opens the cancel confirmation, and every other value is ignored.
     */
    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        if (obj != null) {
            val aRecordingStep = obj as RecordingStep
            Log.d(TAG, "update(): $aRecordingStep")
            mRecordingStep = aRecordingStep
            mEtFileName.setText(aRecordingStep.mDisplayName, TextView.BufferType.EDITABLE)
        }

        when (what) {
            WHAT_BACK_PRESSED -> { showConfirmDialog() }
        }
    }

    /**
     * Set from the arguments in onCreateView; saveFile takes the audio file path and name from it,
     * and the touch handler compares the field against its display name.
     */
    private lateinit var mRecordingStep: RecordingStep
    private lateinit var mEtFileName: EditText
    private lateinit var mTvInputFieldError: TextView
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button
    private lateinit var mLlImageBtn: LinearLayout
    private lateinit var mSoundImage: ImageView
    /**
     * Value written to the imageUri column. It starts as the bundled sound_recording drawable and
     * is replaced by the camera target URI or the gallery pick.
     */
    private lateinit var mBackgroundImageUri: String
    /**
     * Snapshot of mBackgroundImageUri taken just before the camera starts, so a cancelled photo
     * can restore the earlier image.
     */
    private var mImageUriBeforePhoto: String? = null

    /**
     * Both stay null if there is no context in onCreate; the duplicate-name check and the insert
     * are then skipped because they go through mDB?.
     */
    private var mDataBaseHelper: DataBaseHelper? = null
    private var mDB: SQLiteDatabase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDataBaseHelper = context?.let { DataBaseHelper(it) }
        mDB = mDataBaseHelper?.writableDatabase
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // retrieve info passed to our fragment
        mRecordingStep = requireArguments().getParcelable<Parcelable>("args_bundle") as RecordingStep

        Log.d(TAG, "RecordingStep: $mRecordingStep")

        mEtFileName = mRootLayout.findViewById(R.id.et_soundRecordStepSave_inputText)
        mEtFileName.setText(mRecordingStep.mDisplayName, TextView.BufferType.EDITABLE)

        // Revalidating after each change keeps the error text and trailing icon in step with
        // typing.
        mEtFileName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                isInputFieldValid()
            }
        })

        // The event goes to the EditText first so focus and cursor handling behave normally. Then,
        // if the field still holds the default display name, it is cleared so the user types a
        // fresh name; the cursor is moved to the end, and returning true consumes the event.
        // Clearing runs validation on empty text, which passes and hides any error.
        mEtFileName.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                v.onTouchEvent(event)
                val et_v = v as EditText
                if (et_v.text.toString() == mRecordingStep.mDisplayName) {
                    et_v.setText("", TextView.BufferType.EDITABLE)
                }
                et_v.setSelection(et_v.text.toString().length)
                return true
            }
        })

        // Caps input at 12 characters, the same limit as the max-length check in
        // isInputFieldValid.
        mEtFileName.filters = arrayOf(InputFilter.LengthFilter(12))
        mTvInputFieldError = mRootLayout.findViewById(R.id.et_soundRecordStepSave_inputTextError)
        mSaveButton = mRootLayout.findViewById(R.id.btn_soundRecordStepSave_save)
        mCancelButton = mRootLayout.findViewById(R.id.btn_soundRecordStepSave_cancel)
        mLlImageBtn = mRootLayout.findViewById(R.id.ll_soundRecordStepSave_imageBtn)
        mSoundImage = mRootLayout.findViewById(R.id.iv_soundRecordStepSave_image)
        // Bundled drawable referenced by an android.resource URI; it is saved as the image unless
        // the user picks another.
        mBackgroundImageUri = "android.resource://${requireContext().packageName}/drawable/sound_recording"

        mSaveButton.setOnClickListener(this)
        mCancelButton.setOnClickListener(this)
        mLlImageBtn.setOnClickListener(this)

        return mRootLayout
    }

    override fun layoutId(): Int = R.layout.fragment_sound_record_step_save

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
    }

    /**
     * The helper is closed before super; mDB came from it and must not be used afterwards.
     */
    override fun onDestroy() {
        mDataBaseHelper?.close()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_soundRecordStepSave_save -> {
                // isInputFieldValid returns true for empty text, so the length check below is what
                // rejects an empty name with the min-length error.
                if (isInputFieldValid()) {
                    if (mEtFileName.length() > 0) {
                        // The row is written before the parent is told. The parent receives this
                        // fragment's targetRequestCode with RESULT_OK in every case, and
                        // EXTRA_NAME_SAVE_RESULT tells a save (0) from a cancel (1).
                        saveFile()
                        val aResultIntent = Intent()
                        aResultIntent.putExtra(
                            EXTRA_NAME_SAVE_RESULT, EXTRA_VAL_SAVE_SAVE
                        )

                        val aTargetFragment = parentFragment
                        aTargetFragment?.onActivityResult(
                            targetRequestCode,
                            Activity.RESULT_OK, aResultIntent
                        )
                    } else {
                        mTvInputFieldError.text = context?.resources?.getString(R.string.form_error_min_length)
                        mTvInputFieldError.visibility = View.VISIBLE
                        mEtFileName.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_alert, 0
                        )
                    }
                }
            }

            R.id.btn_soundRecordStepSave_cancel -> {
                showConfirmDialog()
            }

            R.id.ll_soundRecordStepSave_imageBtn -> {
                if (activity != null) {
                    // The chooser opens only when checkAndRequestPermissions returns true for both
                    // storage permissions; otherwise this tap ends here.
                    if (Permission.checkAndRequestPermissions(requireActivity(),
                            listOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        )
                    ) {
                        showSelectImageDialog()
                    }
                }
            }
        }
    }

    /**
     * The camera writes the photo to the EXTRA_OUTPUT URI rather than returning it in data, so the
     * photo branch decodes from mBackgroundImageUri, which was set before launching the camera.
     * The gallery branch takes its URI from data. Any other result code leaves the image
     * unchanged, and a cancelled photo gives back the URI held before the camera started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var bitmap: Bitmap? = null
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_TAKE_PHOTO -> {
                    Log.d(TAG, "<-- REQUEST_CODE_TAKE_PHOTO(mBackgroundImageUri: $mBackgroundImageUri)")

                    // Below API 28 the image is decoded with MediaStore.Images.Media.getBitmap;
                    // from 28 on, ImageDecoder reads the same URI.
                    bitmap = if (Build.VERSION.SDK_INT < 28) {
                        MediaStore.Images.Media.getBitmap(context?.contentResolver,
                            Uri.parse(mBackgroundImageUri))
                    } else {
                        val aSource = ImageDecoder.createSource(
                            context?.contentResolver!!, Uri.parse(mBackgroundImageUri)
                        )
                        ImageDecoder.decodeBitmap(aSource)
                    }
                    // The bitmap goes through BitmapHelper.scaleBitmap with 512.0 before display.
                    // saveFile stores the URI, not this bitmap.
                    mSoundImage.setImageBitmap(bitmap?.let { BitmapHelper.scaleBitmap(it, 512.0) })
                }
                REQUEST_CODE_ADD_IMAGE_FROM_GALLERY -> {
                    // The picked URI replaces mBackgroundImageUri before decoding, so it is the
                    // value saveFile records.
                    mBackgroundImageUri = data?.data.toString()
                    Log.d(TAG, "<-- REQUEST_CODE_ADD_IMAGE_FROM_GALLERY(mBackgroundImageUri: $mBackgroundImageUri)")

                    bitmap = if (Build.VERSION.SDK_INT < 28) {
                        MediaStore.Images.Media.getBitmap(context?.contentResolver, data?.data)
                    } else {
                        val aSource = ImageDecoder.createSource(
                            context?.contentResolver!!, data?.data!!
                        )
                        ImageDecoder.decodeBitmap(aSource)
                    }
                    mSoundImage.setImageBitmap(bitmap?.let { BitmapHelper.scaleBitmap(it, 512.0) })
                }
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PHOTO && mImageUriBeforePhoto != null) {
            mBackgroundImageUri = mImageUriBeforePhoto!!
        }
    }

    /**
     * Serves both the cancel button and back presses routed through update(). Any non-zero dialog
     * result reports EXTRA_VAL_SAVE_CANCEL to the parent; a zero result does nothing and leaves
     * the user on this screen.
     */
    private fun showConfirmDialog() {
        val aDialog = SoundRecordConfirmDialog()
        aDialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                if (result != 0) {
                    val aResultIntent = Intent()
                    aResultIntent.putExtra(
                        EXTRA_NAME_SAVE_RESULT, EXTRA_VAL_SAVE_CANCEL
                    )

                    val aTargetFragment = parentFragment
                    aTargetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, aResultIntent)
                }
            }
        })

        aDialog.show(requireFragmentManager(), TAG)
    }

    private fun showSaveRetryDialog() {
        val aRetryDialog = SoundRecordSaveRetryDialog(mEtFileName.text.toString())
        aRetryDialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                // A result of 0 saves under the name the user left in the dialog and reports it to
                // the parent, as the save button does.
                if (result == 0) {
                    mEtFileName.setText(aRetryDialog.fileName)
                    saveFile()
                    val dialogIntent = Intent()
                    dialogIntent.putExtra(
                        EXTRA_NAME_SAVE_RESULT, EXTRA_VAL_SAVE_SAVE
                    )

                    val aTargetFragment = parentFragment
                    aTargetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, dialogIntent)
                }
            }
        })

        aRetryDialog.show(requireFragmentManager(), TAG)
    }

    /**
     * Offers three labelled options. The tapped entry is identified by comparing its text with the
     * string resources, not by its index.
     */
    private fun showSelectImageDialog() {
        val options: Array<CharSequence> = arrayOf(
            resources.getString(R.string.dialogImageSelect_take_photo),
            resources.getString(R.string.dialogImageSelect_gallery),
            resources.getString(R.string.cancel)
        )

        val aBuilder = context?.let { AlertDialog.Builder(it, R.style.AlertDialogTheme) }
        aBuilder?.setTitle(resources.getString(R.string.dialogImageSelect_title))

        aBuilder?.setItems(options) { dialogInterface, index ->
            if (options[index] == resources.getString(R.string.dialogImageSelect_take_photo)) {
                // Captured before mBackgroundImageUri is overwritten with the camera target, so
                // onActivityResult can restore it if the camera returns without RESULT_OK.
                mImageUriBeforePhoto = mBackgroundImageUri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val contentValues = ContentValues(1).apply {
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    }
                    val aUri: Uri? = context?.contentResolver?.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
                    )
                    Log.d(TAG, "aUri(SDK >= Android N): $aUri")
                    mBackgroundImageUri = aUri.toString()

                    // Install intent with options and start
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                        takePictureIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, aUri)
                        startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO)
                    }
                } else {
                    // Below N, a plain file URI is used in the app's external "img" directory. The
                    // name is "Santi_" followed by the yyyyMMdd_HHmmss timestamp and ".jpg", so
                    // each photo gets a new file.
                    val aFileName = SimpleDateFormat("yyyyMMdd_HHmmss")
                    val aFileExtension = "jpg"
                    val aUri = Uri.fromFile(
                        File(context?.getExternalFilesDir("img").toString(),
                            "$FILE_NAME_PREFIX$FILE_NAME_DELIMITER${aFileName.format(Date())}.$aFileExtension"
                        )
                    )
                    Log.d(TAG, "aUri(SDK < Android N): $aUri")
                    mBackgroundImageUri = aUri.toString()

                    Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, aUri)
                        startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO)
                    }
                }
                Log.d(TAG, "mBackgroundImageUri: $mBackgroundImageUri")
            } else if (options[index] == resources.getString(R.string.dialogImageSelect_gallery)) {
                // Opens the external image collection; the picked URI returns in data under
                // REQUEST_CODE_ADD_IMAGE_FROM_GALLERY.
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).also { pickPhotoIntent ->
                    startActivityForResult(pickPhotoIntent, REQUEST_CODE_ADD_IMAGE_FROM_GALLERY)
                }
            } else if (options[index] == "Cancel") {
                dialogInterface.dismiss()
            }
        }

        val aDialog = aBuilder?.create()
        aDialog?.listView
        aDialog?.show()
    }

    // also used for real-time input check
    private fun isInputFieldValid(): Boolean {
        // Checks run in order, and the first failure shows its message with the alert icon and
        // returns false; passing all of them hides the error and restores the edit icon. Empty
        // text skips every check and counts as valid.
        if (mEtFileName.length() > 0) {
            // matches() requires the whole string to match, so only word characters and spaces
            // pass: "My song 2" is accepted, while "song-2" fails on the hyphen.
            val regex = Regex("[\\w ]+")
            if (!regex.matches(mEtFileName.text.toString())) {
                mTvInputFieldError.text = context?.resources?.getString(R.string.form_error_pattern)
                mTvInputFieldError.visibility = View.VISIBLE
                mEtFileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_alert, 0)

                return false
            }

            if (mEtFileName.length() > 12) {
                mTvInputFieldError.text = context?.resources?.getString(R.string.form_error_max_length)
                mTvInputFieldError.visibility = View.VISIBLE
                mEtFileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_alert, 0)

                return false
            }

            // check if an entry with the same name already exists
            val columns = null
            // Bound parameter, so the typed name is compared literally. Any existing row with the
            // same displayName marks the name as taken.
            val selection = "displayName = ?"
            val selectionArgs = arrayOf(mEtFileName.text.toString())
            val sortOrder = null
            val cursor = mDB?.query(
                "phoneSounds",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder,
                null
            )
            // When mDB is null, the cursor is null and the duplicate check is skipped.
            if (cursor != null) {
                if (cursor.count > 0) {
                    mTvInputFieldError.text = context?.resources?.getString(R.string.form_error_already_exists)
                    mTvInputFieldError.visibility = View.VISIBLE
                    mEtFileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_alert, 0)
                    cursor.close()

                    return false
                }
                cursor.close()
            }
        }

        mTvInputFieldError.visibility = View.GONE
        mEtFileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit, 0)

        return true
    }

    private fun saveFile() {
        // The audio file is addressed by a file URI built from the step's path and name; the same
        // URI string goes into the fileUri column.
        val audioMediaFileUri = Uri.fromFile(File(mRecordingStep.mFilePath, mRecordingStep.mFileName))
        val aUri = Uri.parse(audioMediaFileUri.toString())
        val mediaMetadataRetriever = MediaMetadataRetriever()
        // Duration comes back as a millisecond string; the retriever is released in finally even
        // if setDataSource throws.
        val aDuration = try {
            mediaMetadataRetriever.setDataSource(context, aUri)

            // extract audio metadata
            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            mediaMetadataRetriever.release()
        }
        val durationInMs = aDuration.toLong()

        var aDurationString: String? = null
        // Formats hours, minutes and seconds by subtracting the larger units. For example, 3723500
        // ms is 1 hour, 62 − 60 = 2 minutes and 3723 − 3720 = 3 seconds, giving "01:02:03". The
        // formatted string is only logged; the row stores the raw millisecond value.
        if (durationInMs > 0) {
            aDurationString = String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(durationInMs),
                TimeUnit.MILLISECONDS.toMinutes(durationInMs) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMs)),
                TimeUnit.MILLISECONDS.toSeconds(durationInMs) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMs))
            )
        }
        Log.d(TAG, "save file display name: ${mEtFileName.text}")
        Log.d(TAG, "save file name: ${mRecordingStep.mFileName}")
        Log.d(TAG, "save file uri: $audioMediaFileUri")
        Log.d(TAG, "save file duration: $aDurationString")

        // Create new row
        val newRow = ContentValues().apply {
            put("fileName", mRecordingStep.mFileName)
            put("fileUri", audioMediaFileUri.toString())
            put("type", 1)
            put("displayName", mEtFileName.text.toString())
            put("imageUri", mBackgroundImageUri)
            put("duration", aDuration)
        }

        // Insert new row. Value returned is the id of the newly inserted row
        val aNewRowID = mDB?.insert("phoneSounds", null, newRow)
        Log.d(TAG, "aNewRowID: $aNewRowID")

        // Refresh browser implemented using a service
        val aComponent = ComponentName(requireContext(), MusicService::class.java)
        val aMediaBrowser = MusicServiceConnection.getInstance(requireContext(), aComponent)

        val aBundleAlbum = Bundle()
        aBundleAlbum.putString("com.example.android.uamp.command.extra.album", "album_phone")
        aMediaBrowser.sendCommand(
            "com.example.android.uamp.COMMAND.REFRESH",
            aBundleAlbum
        ) { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "[LOG_AUDIO] successful refresh")
            } else {
                Log.d(TAG, "[LOG_AUDIO] unsuccessful refresh")
            }
        }
    }

    /**
     * The two request codes let onActivityResult tell a camera result from a gallery result. The
     * EXTRA values are what the parent reads under EXTRA_NAME_SAVE_RESULT.
     */
    companion object {
        private const val TAG = "SoundRecordStepSave"
        const val FILE_NAME_PREFIX = "Santi"
        const val FILE_NAME_DELIMITER = "_"
        const val FILE_NAME_EXT = "jpg"
        const val REQUEST_CODE_TAKE_PHOTO = 0
        const val REQUEST_CODE_ADD_IMAGE_FROM_GALLERY = 1

        // constants for results passed to the parent fragment
        const val EXTRA_NAME_SAVE_RESULT = "extra_name_save_result"
        const val EXTRA_VAL_SAVE_SAVE = 0
        const val EXTRA_VAL_SAVE_CANCEL = 1

        /**
         * Wraps the step in a one-entry Bundle under "args_bundle", the key onCreateView reads.
         * Fragment arguments are kept by the framework when the fragment is recreated.
         */
        fun create(recordingStep: RecordingStep): SoundRecordStepSaveFragment {
            val aFragment = SoundRecordStepSaveFragment()
            val args = Bundle(1)

            args.putParcelable("args_bundle", recordingStep)
            aFragment.arguments = args

            return aFragment
        }
    }
}
