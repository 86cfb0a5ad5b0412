/*
 * Works as a lifecycle observer of MainActivity. onCreate wires the record button, and each click
 * toggles on recordingStart. onDestroy drops the button and the activity, so the observer holds
 * neither afterwards. The start time comes from the application's clock. Stopping reads that time
 * to name the file and clears it before the save is tried, so a failed save still leaves the
 * button ready to record again.
 */
package com.evtatec.calculator.editor

import android.graphics.drawable.Animatable
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.evtatec.calculator.CalculatorApplication
import com.evtatec.calculator.MainActivity
import com.evtatec.calculator.R
import com.evtatec.iink.MimeType
import com.evtatec.iink.ext.buildDragAndDropParameterSet
import com.evtatec.iink.ext.exportAll
import java.io.File
import java.io.IOException

/**
 * The editor_record button starts a recording and stops it. Stopping saves the editor's ink, as
 * JIIX with its strokes, to files/ink_recordings/<start time>.jiix; when that fails,
 * editor_ink_recording_error is shown.
 */
class InkRecordingUIDelegateImpl(private var activity: MainActivity?) : InkRecordingUIDelegate {

    private var recordButton: ImageView? = null
    /**
     * Start time of the running recording, 0 when none runs.
     */
    private var recordingStart = 0L

    override fun onCreate(owner: LifecycleOwner) {
        // Runs once the activity's content is set; a layout without the button leaves this idle.
        recordButton = activity?.findViewById<ImageView>(R.id.editor_record)?.apply {
            setImageResource(R.drawable.record_to_stop_avd)
            visibility = View.VISIBLE
            // A recordingStart of 0 means idle, so this click starts a recording; any other value
            // means one is running and this click stops and saves it.
            setOnClickListener { if (recordingStart == 0L) startRecording() else stopRecording() }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        recordButton?.setOnClickListener(null)
        recordButton = null
        activity = null
    }

    private fun startRecording() {
        // Without a CalculatorApplication nothing is recorded, and recordingStart stays 0.
        val application = activity?.application as? CalculatorApplication ?: return
        recordingStart = application.clock.time
        animateButton(R.drawable.record_to_stop_avd)
    }

    private fun stopRecording() {
        val activity = activity ?: return
        val start = recordingStart
        recordingStart = 0L
        animateButton(R.drawable.stop_to_record_avd)
        val editor = (activity.supportFragmentManager.findFragmentByTag(EditorFragment.TAG) as? EditorFragment)?.editor
        val engine = (activity.application as CalculatorApplication).appModule.myScriptEngine.get()
        // The && chain skips the write when the editor fragment or the engine is missing; either
        // case, or an IOException while writing, leaves saved false and shows the error toast.
        val saved = editor != null && engine != null && try {
            val file = File(File(activity.filesDir, RECORDINGS_DIRECTORY), "$start.jiix")
            // mkdirs creates ink_recordings on first use; its result is ignored, so a directory
            // that cannot be made surfaces as an IOException from writeText.
            file.parentFile?.mkdirs()
            file.writeText(editor.exportAll(MimeType.JIIX, engine.buildDragAndDropParameterSet()))
            true
        } catch (e: IOException) {
            false
        }
        if (!saved) {
            Toast.makeText(activity, R.string.editor_ink_recording_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun animateButton(drawableRes: Int) {
        recordButton?.let {
            // Setting the resource first gives a fresh drawable whose animation is then started; a
            // drawable that is not Animatable is only shown.
            it.setImageResource(drawableRes)
            (it.drawable as? Animatable)?.start()
        }
    }

    private companion object {
        const val RECORDINGS_DIRECTORY = "ink_recordings"
    }
}
