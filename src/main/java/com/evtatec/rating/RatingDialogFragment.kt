/*
 * Shows a rating prompt whose title includes an app name and passes each button press to a
 * callback that it holds only weakly. The app name comes from the fragment arguments and is saved
 * again on every state save. The callback is not saved, so setCallback must run before any button
 * press or cancel reads callbackRef.
 */
package com.evtatec.rating

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evtatec.android.util.openPlayStore
import java.lang.ref.WeakReference

class RatingDialogFragment : DialogFragment() {

    private lateinit var appName: String
    /**
     * The weak reference does not keep the callback alive; once get() returns null, buttons still
     * close the dialog, and Rate still opens the store.
     */
    private lateinit var callbackRef: WeakReference<Callback>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes priority over arguments, and a missing name in the chosen source
        // throws.
        appName = if (savedInstanceState != null) {
            savedInstanceState.getString(APP_NAME_KEY, null)
                ?: throw IllegalStateException("App name not saved")
        } else {
            arguments?.getString(APP_NAME_KEY, null)
                ?: throw IllegalArgumentException("No app name given")
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(APP_NAME_KEY, appName)
    }

    internal fun setCallback(callback: Callback) {
        callbackRef = WeakReference(callback)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.rating_dialog_title, appName))
            .setMessage(R.string.rating_dialog_message)
            .setPositiveButton(R.string.rating_dialog_rate) { _, _ ->
                requireContext().openPlayStore()
                callbackRef.get()?.onRate()
            }
            .setNegativeButton(R.string.rating_dialog_stop) { _, _ ->
                callbackRef.get()?.onStop()
            }
            .setNeutralButton(R.string.rating_dialog_later) { _, _ ->
                callbackRef.get()?.onLater()
            }
            .setCancelable(false)
            .create()
            .apply { setCanceledOnTouchOutside(false) }
    }

    /**
     * If a callback is present, a cancel counts as "later" and super.onCancel is skipped;
     * otherwise the default runs.
     */
    override fun onCancel(dialog: DialogInterface) {
        callbackRef.get()?.let {
            it.onLater()
        } ?: super.onCancel(dialog)
    }

    fun show(fragmentManager: FragmentManager) {
        // One lock is shared by every instance, and executePendingTransactions registers the tag
        // at once, so a second call finds it and adds nothing.
        synchronized(showLock) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                try {
                    show(fragmentManager, TAG)
                    fragmentManager.executePendingTransactions()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "Not displaying RatingDialog", e)
                }
            }
        }
    }

    companion object {

        const val TAG = "RatingDialogFragment"
        private val showLock = Any()
        private const val APP_NAME_KEY = "APP_NAME_KEY"

        fun newInstance(applicationName: String, callback: Callback) = RatingDialogFragment().apply {
            arguments = Bundle().apply {
                putString(APP_NAME_KEY, applicationName)
            }
            setCallback(callback)
        }
    }

    interface Callback {

        fun onRate()

        fun onStop()

        fun onLater()
    }
}
