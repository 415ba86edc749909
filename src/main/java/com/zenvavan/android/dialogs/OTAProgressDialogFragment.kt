package com.zenvavan.android.dialogs

import com.zenvavan.android.R

/**
 * Shown while a firmware update found by the version check is in progress. Wires no buttons and
 * reports no result, so closing it is up to the caller.
 */
class OTAProgressDialogFragment : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_ota_progress_fragment
    }

    companion object {
        private val TAG = OTAProgressDialogFragment::class.java.simpleName
    }
}
