package com.evtatec.calculator.editor

import androidx.lifecycle.DefaultLifecycleObserver

/**
 * Debug-only ink recording controls of MainActivity (R.bool.editor_allow_ink_recording), driven
 * by the activity's lifecycle.
 */
interface InkRecordingUIDelegate : DefaultLifecycleObserver
