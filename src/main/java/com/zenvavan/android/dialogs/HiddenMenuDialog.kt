/*
 * Gates a hidden menu behind a typed password. The OK button compares the text field with
 * PASSWORD. On a match it reports RESULT_OK to mListener and closes. On a mismatch it stays open,
 * shows the error label and swaps the field's end icon to an alert. Any later edit hides the error
 * and restores the edit icon, so the error state lasts only until the user types again. Cancel
 * reports RESULT_CANCEL and closes.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zenvavan.android.R

class HiddenMenuDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_hidden_menu
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Start with the error label hidden so it appears only after a failed check.
        requireView().findViewById<TextView>(R.id.dialogHiddenMenu_inputTextError).visibility =
            View.GONE
        requireView().findViewById<Button>(R.id.dialogHiddenMenu_ok).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (validatePassword()) {
                        // The call is null-safe: with no listener set, the dialog still closes but
                        // no one receives the result.
                        mListener?.onComplete(RESULT_OK)
                        dismiss()
                    } else {
                        requireView().findViewById<TextView>(R.id.dialogHiddenMenu_inputTextError).visibility =
                            View.VISIBLE
                        // Arguments are in left, top, right, bottom order, so only the right-hand
                        // icon is set and the zeros clear the other three.
                        requireView().findViewById<EditText>(R.id.dialogHiddenMenu_inputText)
                            .setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                0,
                                R.drawable.ic_alert,
                                0
                            )
                    }
                }
            }
        )
        requireView().findViewById<Button>(R.id.dialogHiddenMenu_cancel).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onComplete(RESULT_CANCEL)
                    dismiss()
                }
            }
        )
        // Fires on every change, even a single keystroke, so the failed-check styling resets at
        // once; it does not validate again.
        requireView().findViewById<EditText>(R.id.dialogHiddenMenu_inputText)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<TextView>(R.id.dialogHiddenMenu_inputTextError).visibility =
                        View.GONE
                    requireView().findViewById<EditText>(R.id.dialogHiddenMenu_inputText)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.ic_edit,
                            0
                        )
                }
            })
    }

    /**
     * Reads the field at call time through requireView(), so it works only while the view exists.
     */
    private fun validatePassword(): Boolean {
        val edittext = requireView().findViewById<EditText>(R.id.dialogHiddenMenu_inputText)

        // Exact, case-sensitive comparison of the whole text, so leading or trailing spaces make
        // it fail.
        if (edittext.text.toString() == PASSWORD) return true
        return false
    }

    companion object {
        private val TAG = HiddenMenuDialog::class.java.simpleName

        private const val PASSWORD = "cypha000"

        /**
         * The codes passed to onComplete; 0 and -1 match the OK and cancel codes used by the other
         * dialogs in this package.
         */
        const val RESULT_OK = 0
        const val RESULT_CANCEL = -1
    }
}
