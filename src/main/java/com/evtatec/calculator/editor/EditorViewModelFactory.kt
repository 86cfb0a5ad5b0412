/*
 * Builds EditorViewModel instances, opening or creating the content package at editorFilepath
 * through the engine held in the Optional2, and passes refWatcher along.
 */
package com.evtatec.calculator.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evtatec.iink.Engine
import com.evtatec.iink.PackageOpenOption
import com.evtatec.util.Optional2
import leakcanary.ObjectWatcher

class EditorViewModelFactory(private val engine: Optional2<Engine>, private val editorFilepath: String, private val refWatcher: ObjectWatcher) : ViewModelProvider.Factory {

    /**
     * Throws IllegalArgumentException when the engine is absent or the requested class is not
     * EditorViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass == EditorViewModel::class.java) {
            val engine = this.engine.get() ?: throw IllegalArgumentException()
            // A null package from openPackage fails here with IllegalArgumentException.
            EditorViewModel(requireNotNull(engine.openPackage(editorFilepath, PackageOpenOption.CREATE)), refWatcher) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel $modelClass")
        }
    }
}
