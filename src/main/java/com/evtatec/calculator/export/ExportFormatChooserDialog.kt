package com.evtatec.calculator.export

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.evtatec.calculator.R
import com.evtatec.iink.MimeType

/**
 * Lets the user pick one export format and reports the choice or the cancellation through
 * Callback.
 */
class ExportFormatChooserDialog : DialogFragment() {
    /**
     * Callback interface that notifies when a dialog has been closed (via a button or other).
     */
    interface Callback {
        /**
         * Called when a format has been selected by the user.
         *
         * @param mimeType the chosen mime type
         */
        fun onFormatChosen(mimeType: MimeType)

        /**
         * Called when the user has cancelled interaction with the selector.
         */
        fun onCancelled()
    }

    private lateinit var availableMimeTypes: Array<MimeType>

    /**
     * Held only on this instance and not in arguments. While it is null, choosing or cancelling
     * notifies nobody.
     */
    private var callback: Callback? = null

    private lateinit var chosenMimeType: MimeType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are set by newInstance; creating the fragment any other way throws here.
        val args = requireNotNull(arguments)
        val mimeTypeNames = args.getStringArrayList(MIME_TYPES_KEY)
        if (mimeTypeNames != null) {
            // Reverses the typeName encoding written by newInstance.
            availableMimeTypes = mimeTypeNames.map { MimeType.fromTypeName(it) }.toTypedArray()
        } else {
            throw IllegalArgumentException("no mime types provided")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // By default, first item selected
        chosenMimeType = availableMimeTypes[0]

        return AlertDialog.Builder(context).run {
            setTitle(R.string.export_format_dialog_title)
            setSingleChoiceItems(
                availableMimeTypes.map { it.getName() }.toTypedArray(),
                0) { _: DialogInterface?, which: Int ->
                    // Keep internal reference to the selected MimeType
                    chosenMimeType = availableMimeTypes[which]
                }
            setPositiveButton(R.string.export_format_choose_valid) { _: DialogInterface?, _: Int ->
                callback?.onFormatChosen(chosenMimeType)
            }
            setNegativeButton(R.string.export_format_choose_cancel) { dialog: DialogInterface, _: Int ->
                dialog.cancel()
            }
            setCancelable(true)

            create().apply {
                setCanceledOnTouchOutside(true)
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // With a callback set, super.onCancel is not called; without one, the default handling
        // runs.
        callback?.onCancelled() ?: run {
            super.onCancel(dialog)
        }
    }

    companion object {
        const val TAG = "ExportFormatChooserDialog"

        private const val MIME_TYPES_KEY = "MIME_TYPES_KEY"

        /**
         * Builds a new dialog.
         *
         * @param mimeTypes list of possible values
         * @param callback the callback to notify when a choice has been made
         * @return a non null dialog fragment instance set up with callback and arguments
         */
        @JvmStatic
        fun newInstance(mimeTypes: Array<MimeType>, callback: Callback): ExportFormatChooserDialog {
            val dialog = ExportFormatChooserDialog()
            dialog.callback = callback
            val args = Bundle()

            // JIIX is not offered as an export format
            val filteredMimeTypes = mimeTypes.filter { m ->  m != MimeType.JIIX }

            args.putStringArrayList(
                MIME_TYPES_KEY,
                ArrayList(filteredMimeTypes.map { mimeType: MimeType -> mimeType.typeName })
            )
            dialog.arguments = args
            return dialog
        }
    }
}
