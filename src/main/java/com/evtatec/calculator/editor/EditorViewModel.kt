/*
 * Owns one iink math editor and the content part it edits, tied to a ViewModel lifetime.
 * loadEditor builds the editor when there is none or the renderer DPI differs, attaches the
 * current part and then notifies callback. The editor and contentPart setters close the replaced
 * instance and ask the ObjectWatcher to confirm it becomes unreachable. Settings that need fresh
 * content go through resetPart, which creates a new "Math" part before removing the old one.
 * onCleared releases the editor, then the part, then the package.
 */
package com.evtatec.calculator.editor

import android.graphics.Rect
import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import com.evtatec.calculator.settings.Settings
import com.evtatec.iink.ContentBlock
import com.evtatec.iink.ContentPackage
import com.evtatec.iink.ContentPart
import com.evtatec.iink.ConversionState
import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.IEditorListener
import com.evtatec.iink.IRenderTarget
import com.evtatec.iink.IRenderTarget2
import com.evtatec.iink.MimeType
import com.evtatec.iink.ext.jiix.JIIX
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider
import com.evtatec.util.Optional2
import leakcanary.ObjectWatcher
import java.io.IOException

/**
 * The view model takes ownership of contentPackage, and onCleared closes it if it is still open.
 */
class EditorViewModel(private val contentPackage: ContentPackage, private val refWatcher: ObjectWatcher) : ViewModel() {
    /**
     * Replacing the part closes the previous one only if it is still open. In resetPart the old
     * part is already closed by removePart, so this setter neither closes it again nor watches it.
     */
    var contentPart: ContentPart? = null
        set(value) {
            field?.let {
                if (!it.isClosed) {
                    it.close()
                    refWatcher.expectWeaklyReachable(it, "ContentPart closed in EditorViewModel shouldn't be reachable anymore")
                }
            }
            field = value
        }
    /**
     * Starts true and is refreshed only by updateEditorState.
     */
    var isEmpty: Boolean = true
    /**
     * Any assignment, including null, first releases the old editor through close().
     */
    var editor: Editor? = null
        set(value) {
            field?.let { close(it) }
            field = value
        }
    /**
     * Cached flags that are not read live from the editor. They change only through the setters or
     * updateEditorState.
     */
    private var canUndo = false
    private var canRedo = false
    var callback: EditorViewModelListener? = null

    /**
     * Null editor or null root block gives false, because null == false is false. Otherwise the
     * result is true only when the root's conversion state lacks HANDWRITING.
     */
    val isConverted: Boolean
        get() {
            val rootBlock = editor?.rootBlock
            return rootBlock?.conversionState?.contains(ConversionState.HANDWRITING) == false
        }

    init {
        isEmpty = true
        contentPart = createPart()
    }

    fun canUndo(): Boolean = canUndo

    fun setCanUndo(canUndo: Boolean) {
        this.canUndo = canUndo
    }

    fun canRedo(): Boolean = canRedo

    fun setCanRedo(canRedo: Boolean) {
        this.canRedo = canRedo
    }

    /**
     * A second call with the same DPI keeps the existing editor, so a new theme, middle-dot flag
     * or render target is ignored. A change such as xdpi 320 to 480 rebuilds the editor.
     */
    fun loadEditor(
        engine: Optional2<Engine>,
        isMiddleDotEnabled: Boolean,
        xdpi: Float,
        ydpi: Float,
        fontMetricsProvider: FontMetricsProvider,
        rendererTarget: IRenderTarget2,
        theme: String
    ) {
        if (editor == null || editor!!.renderer?.dpiX != xdpi || editor!!.renderer?.dpiY != ydpi) {
            // If the engine is absent, editor becomes null, which still closes the old one, and
            // callback is skipped.
            editor = engine.get()?.let {
                createEditor(
                    it,
                    isMiddleDotEnabled,
                    xdpi,
                    ydpi,
                    fontMetricsProvider,
                    rendererTarget,
                    theme
                )
            }
            // The rebuilt editor is given the existing part, so its content carries over.
            editor?.part = contentPart
        }
        // Fires on every call while an editor exists, including when it is reused.
        editor?.let {
            callback?.onEditorReady(it)
        }
    }

    /**
     * Detaches the part and font metrics first, then closes configuration, renderer and editor in
     * that order. The part stays open, owned by contentPart.
     */
    private fun close(editor: Editor) {
        editor.part = null
        editor.setFontMetricsProvider(null)
        editor.configuration?.close()
        val renderer = editor.renderer
        if (renderer != null) {
            if (!renderer.isClosed) {
                renderer.close()
            }
            // The renderer is watched even when it was already closed.
            refWatcher.expectWeaklyReachable(renderer, "Closing editor should release iink Renderer")
        }
        if (!editor.isClosed) {
            editor.close()
            refWatcher.expectWeaklyReachable(editor, "Closing editor should release iink Editor")
        }
    }

    /**
     * Always resets the part afterwards, even if the value is unchanged or there is no editor,
     * which discards current content.
     */
    fun updateMiddleDotSetting(isMiddleDotEnabled: Boolean) {
        editor?.configuration?.setString(
            "math.configuration.name",
            if (isMiddleDotEnabled) Settings.CALCULATOR_CONF_NAME else Settings.CALCULATOR_NO_MIDDLE_DOT_CONF_NAME
        )
        resetPart()
    }

    /**
     * Passing value as the default means an absent key reads back as value, so nothing is written.
     * A null editor also does nothing.
     */
    fun setAutoCalculate(key: String, value: Boolean, resetPart: Boolean) {
        editor?.configuration?.let {
            if (it.getBoolean(key, value) != value) {
                it.setBoolean(key, value)
                if (resetPart) {
                    this.resetPart()
                }
            }
        }
    }

    /**
     * Builds {"math":{"margin":{"left","top","right","bottom"}}} and injects it into the given
     * editor, not necessarily the editor field.
     */
    fun updateMargins(editor: Editor, margins: EditorMargins) {
        val root = JsonObject()
        val math = JsonObject()
        val margin = JsonObject()
        margin.addProperty("left", margins.leftMarginMM)
        margin.addProperty("top", margins.topMarginMM)
        margin.addProperty("right", margins.rightMarginMM)
        margin.addProperty("bottom", margins.bottomMarginMM)
        math.add("margin", margin)
        root.add("math", math)
        editor.configuration?.inject(root.toString())
    }

    /**
     * Skipped when the editor is closed. It passes null as the block with target DIGITAL_EDIT.
     */
    fun convert() {
        editor?.let {
            if (!it.isClosed) {
                it.convert(null, ConversionState.DIGITAL_EDIT)
            }
        }
    }

    fun openClipboardPart() {
        // Pastes at coordinates (0, 0).
        editor?.paste(0.0f, 0.0f)
    }

    fun hitBlock(x: Float, y: Float): ContentBlock? =
        editor?.hitBlock(x, y)


    fun undo() {
        editor?.undo()
    }

    fun redo() {
        editor?.redo()
    }

    fun clear() {
        editor?.clear()
    }

    /**
     * Removing first keeps repeated calls from registering the same listener twice.
     */
    fun addEditorListener(listener: IEditorListener) {
        editor?.removeListener(listener)
        editor?.addListener(listener)
    }

    fun removeEditorListener(listener: IEditorListener) {
        editor?.removeListener(listener)
    }

    /**
     * With no editor, this gives canUndo false, canRedo false and isEmpty true.
     */
    fun updateEditorState() {
        canUndo = editor?.canUndo() ?: false
        canRedo = editor?.canRedo() ?: false
        isEmpty = editor?.isEmpty(null) ?: true
    }

    private fun resetPart() {
        // The new part is created before the old one is removed, so contentPart is never assigned
        // a removed part that is still open.
        val part = createPart()
        removePart(contentPart)
        contentPart = part
        editor?.part = contentPart
    }

    fun createPart(): ContentPart {
        return contentPackage.createPart("Math")
    }

    /**
     * Null is ignored. If removePart throws IllegalArgumentException, close is skipped as well.
     */
    fun removePart(part: ContentPart?) {
        if (part != null) {
            try {
                contentPackage.removePart(part)
                part.close()
            } catch (_: IllegalArgumentException) {
                // safe to ignore
            }
        }
    }

    /**
     * Returns null when there is no editor or when export throws IOException, which is logged.
     */
    fun toText(contentBlock: ContentBlock?): String? {
        return try {
            editor?.export_(contentBlock, MimeType.TEXT)
        } catch (e: IOException) {
            Log.e("EditorViewModel", "Error while exporting to text", e)
            null
        }
    }

    /**
     * IOException and IllegalStateException are logged and yield null.
     */
    fun toJIIX(contentBlock: ContentBlock?): JIIX? {
        return try {
            JIIX.fromString(editor?.export_(contentBlock, MimeType.JIIX))
        } catch (e: IOException) {
            Log.e("EditorViewModel", "Error while exporting to JIIX", e)
            null
        } catch (e: IllegalStateException) {
            Log.e("EditorViewModel", "Error while exporting to JIIX", e)
            null
        }
    }

    /**
     * Position and size both go through the same view transform and are truncated to Int. With a
     * pure scale of 2 and box (10, 20, 30, 5), the result is Rect(20, 40, 80, 50).
     */
    fun toScreenRect(contentBlock: ContentBlock?): Rect? {
        contentBlock?.let {
            val renderer = editor?.renderer
            val viewTransform = renderer?.viewTransform
            viewTransform?.let { transform ->
                val viewPosition = transform.apply(it.box.x, it.box.y)
                val viewSize = transform.apply(it.box.width, it.box.height)
                return Rect(
                    viewPosition.x.toInt(),
                    viewPosition.y.toInt(),
                    (viewPosition.x + viewSize.x).toInt(),
                    (viewPosition.y + viewSize.y).toInt()
                )
            }
            // Null when the renderer has no view transform.
            return null
        }
        return null
    }

    /**
     * Editor first so its part is detached, then the part, then the package that owns it.
     */
    override fun onCleared() {
        editor = null
        contentPart = null
        if (!contentPackage.isClosed) {
            contentPackage.close()
        }
        super.onCleared()
    }

    /**
     * Receives the editor each time loadEditor finishes with one available.
     */
    fun interface EditorViewModelListener {
        fun onEditorReady(editor: Editor)
    }

}

private const val CALCULATOR_ENABLE_SUB_BLOCKS: Boolean = true
private const val CALCULATOR_ENABLE_FIT_TO: Boolean = true

/**
 * Strokes are left out of JIIX exports while glyphs and bounding boxes are kept. This shapes what
 * toJIIX returns.
 */
private const val CALCULATOR_ENABLE_JIIX_WITH_STROKES: Boolean = false
private const val CALCULATOR_ENABLE_JIIX_WITH_GLYPHS: Boolean = true
private const val CALCULATOR_ENABLE_JIIX_WITH_BOUNDING_BOXES: Boolean = true

/**
 * Builds a renderer at the given DPI drawing to rendererTarget. It then sets conversion,
 * sub-block, fit-to, configuration-name and JIIX export options before applying the theme.
 */
private fun createEditor(
    engine: Engine,
    isMiddleDotEnabled: Boolean,
    xdpi: Float,
    ydpi: Float,
    fontMetricsProvider: FontMetricsProvider,
    rendererTarget: IRenderTarget,
    theme: String
): Editor {
    val editor = engine.createEditor(engine.createRenderer(xdpi, ydpi, rendererTarget))
    editor.setFontMetricsProvider(fontMetricsProvider)
    editor.configuration?.let {
        it.setBoolean("math.convert.match-input-size", true)
        it.setBoolean("math.enable-sub-blocks", CALCULATOR_ENABLE_SUB_BLOCKS)
        it.setBoolean("math.convert.enable-fit-to", CALCULATOR_ENABLE_FIT_TO)
        // Uses the same name choice as updateMiddleDotSetting.
        it.setString(
            "math.configuration.name",
            if (isMiddleDotEnabled) Settings.CALCULATOR_CONF_NAME else Settings.CALCULATOR_NO_MIDDLE_DOT_CONF_NAME
        )
        it.setBoolean("export.jiix.strokes", CALCULATOR_ENABLE_JIIX_WITH_STROKES)
        it.setBoolean("export.jiix.glyphs", CALCULATOR_ENABLE_JIIX_WITH_GLYPHS)
        it.setBoolean("export.jiix.bounding-box", CALCULATOR_ENABLE_JIIX_WITH_BOUNDING_BOXES)
    }
    editor.setTheme(theme)
    return editor
}
