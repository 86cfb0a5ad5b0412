/*
 * Lets a math expression be dragged between an ink editor view and a memory view, linking Android
 * platform drag events to the editor's own drag-and-drop session. A drag starts either from a
 * stored memory item or from a converted block under a touch point. Both paths put a MemoryItem in
 * memory.draggedData, open a session and request a bitmap. When the bitmap arrives,
 * onMemoryImageAvailable sets the drag shadow and, in some cases, starts the platform drag. Two
 * inner listeners, attached when editorView and memoryView are assigned, share the session,
 * canDrop, dropArea, currentX and feedback fields. The editor listener's DRAG_ENDED handler
 * settles the drop, reports it and clears the shared state.
 */
package com.evtatec.calculator.dnd

import android.content.ClipDescription
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.util.Log
import android.view.DragEvent
import android.view.View
import androidx.core.view.ViewCompat
import com.evtatec.calculator.R
import com.evtatec.calculator.memory.Memory
import com.evtatec.calculator.memory.MemoryItem
import com.evtatec.calculator.util.IClock
import com.evtatec.calculator.util.ImageStorage
import com.evtatec.iink.DragAndDropSession
import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.MimeType
import com.evtatec.iink.ParameterSet
import com.evtatec.iink.ext.buildDragAndDropParameterSet
import com.evtatec.iink.ext.createDragAndDropSession
import com.evtatec.iink.ext.getDragAndDropSession
import com.evtatec.iink.ext.jiix.JIIX
import com.evtatec.iink.ext.selectedDraggedBlockAt
import com.evtatec.iink.graphics.Point
import com.evtatec.iink.graphics.Rectangle
import com.evtatec.util.Optional2
import java.io.IOException
import kotlin.math.abs

/**
 * Constructor parameters after parameterSet are mutable drag state with defaults for a fresh
 * controller. olderAndroidVersion is computed once and decides which view starts the platform
 * drag, and when.
 */
class DragAndDropController(
    private val shadowBuilder: MathSymbolShadowBuilder,
    private val dragItemId: String,
    private val clock: IClock,
    private val listener: Callback,
    private val imageStorage: ImageStorage,
    private val parameterSet: ParameterSet?,
    private var dragAndDropSession: DragAndDropSession? = null,
    private var canDrop: Boolean = false,
    private var dropArea: DragAndDropArea? = null,
    var editor: Editor? = null,
    var memory: Memory? = null,
    private var currentX: Float = 0f,
    private var feedback: MathSymbolShadowBuilder.Feedback = MathSymbolShadowBuilder.Feedback.NONE,
    private val olderAndroidVersion: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.N,
    private val stylesheet: String = ""
) {

    /**
     * True exactly while a session is held; cancelDragAndDrop and the editor listener's DRAG_ENDED
     * handler both clear it.
     */
    val isDragging: Boolean
        get() = dragAndDropSession != null

    /**
     * These getters throw IllegalStateException when the backing property is unset. Inside the try
     * block of startDragAndDrop(x, y) that exception is logged rather than propagated.
     */
    private val checkedEditor: Editor
        get() = checkNotNull(editor)

    private val checkedEditorView: View
        get() = checkNotNull(editorView)

    private val checkedMemoryView: View
        get() = checkNotNull(memoryView)

    /**
     * The previous view's listener is detached first, so only the current view receives editor
     * drag events; assigning null simply detaches it.
     */
    var editorView: View? = null
        set(editorView) {
            field?.setOnDragListener(null)
            field = editorView
            editorView?.setOnDragListener(EditorDragListener())
        }

    /**
     * Same detach-then-attach rule as editorView, and the view is also raised above its siblings.
     */
    var memoryView: View? = null
        set(memoryView) {
            field?.setOnDragListener(null)
            field = memoryView
            memoryView?.let {
                it.bringToFront()
                it.setOnDragListener(MemoryDragListener())
            }
        }

    /**
     * When the engine optional yields null, parameterSet stays null and is passed as-is to the
     * JIIX export.
     */
    constructor(
        context: Context,
        clock: IClock,
        listener: Callback,
        engine: Optional2<Engine>,
        imageStorage: ImageStorage,
        stylesheet: String
    ) : this(MathSymbolShadowBuilder(context),
            context.getString(R.string.uri_type_clipboard_name),
            clock,
            listener,
            imageStorage,
            engine.get()?.buildDragAndDropParameterSet(),
            stylesheet = stylesheet)

    /**
     * Returns early without touching draggedData when no session could be created. For this path
     * the platform drag is launched from onMemoryImageAvailable, in its decodeOnly branch.
     */
    fun startDragAndDrop(memoryItem: MemoryItem) {
        dragAndDropSession = createDragAndDropSession()
        if (dragAndDropSession == null) return

        val timestamp = memoryItem.timestamp
        memory?.draggedData = memoryItem
        imageStorage.requestMemoryImage(timestamp) { bitmap, decodeOnly -> onMemoryImageAvailable(bitmap, decodeOnly) }
    }

    /**
     * Returns NUMERIC and does nothing while a session already exists. When no block is hit, or
     * its JIIX is not converted, it returns the type reported by selectedDraggedBlockAt without
     * starting anything.
     */
    fun startDragAndDrop(x: Float, y: Float): DragSourceType {
        if (dragAndDropSession != null) {
            return DragSourceType.NUMERIC
        }

        val (blockId, dragSourceType) = checkedEditor.selectedDraggedBlockAt(x, y)

        if (blockId == null) {
            return dragSourceType
        }

        try {
            val exportedContent = checkedEditor.export_(blockId, MimeType.JIIX, parameterSet)
            val jiix = JIIX.fromString(exportedContent)

            if (jiix?.isConverted != true) {
                return dragSourceType
            }

            // Only the first expression's bounds size the shadow. originPoint is the touch offset
            // inside the block, in view coordinates: with a touch at x=150 and the block's left
            // edge at 100, the left is 50, and with an 80-wide block the right is 130.
            val now = clock.time
            val firstExpression = jiix.expressions.iterator().next()
            val bounds = firstExpression.boundingBox
            val viewTransform = checkedEditor.renderer.viewTransform
            val origin = viewTransform.apply(bounds.x, bounds.y)
            val originPoint = Point(x - origin.x, y - origin.y)
            val size = viewTransform.apply(bounds.width, bounds.height)
            val sizePoint = Point(size.x, size.y)
            val dragBounds = RectF(originPoint.x, originPoint.y, originPoint.x + sizePoint.x, originPoint.y + sizePoint.y)
            shadowBuilder.setShadowMetrics(dragBounds)
            val metrics = shadowBuilder.getShadowMetrics(MathSymbolShadowBuilder.Size.DRAG)

            val latex = checkedEditor.export_(blockId, MimeType.LATEX)
            val text = checkedEditor.export_(blockId, MimeType.TEXT)
            val item = MemoryItem(text, latex, exportedContent, now)
            memory?.draggedData = item

            // On N and later the platform drag starts here from the memory view, tagged EDITOR as
            // its local state. On older versions it waits for the bitmap in
            // onMemoryImageAvailable.
            if (!olderAndroidVersion) {
                ViewCompat.startDragAndDrop(checkedMemoryView, item.toClipData(dragItemId, false), shadowBuilder, DragAndDropArea.EDITOR, CALCULATOR_DRAG_FLAGS)
            }

            // The session item takes the DRAG-size shadow's right and bottom as its width and
            // height.
            dragAndDropSession = createDragAndDropSession()?.apply { setDragItemSize(Rectangle(0f, 0f, metrics.right, metrics.bottom)) }

            imageStorage.requestMemoryImage(checkedEditor, blockId, stylesheet, now) { bitmap, decodeOnly ->
                onMemoryImageAvailable(bitmap, decodeOnly)
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error while handling selection", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Error while handling selection", e)
        }

        // Posted so that start runs on a later pass of the view's message loop. If the try block
        // failed before a session was created, dragAndDropSession is null and nothing starts.
        checkedEditorView.post {
            dragAndDropSession?.apply {
                start(x, y)
            }
        }

        return dragSourceType
    }

    /**
     * With no session, only the platform drag is cancelled; the field is cleared either way.
     */
    fun cancelDragAndDrop() {
        ViewCompat.cancelDragAndDrop(checkedMemoryView)
        dragAndDropSession?.run {
            cancel()
            close()
        }
        dragAndDropSession = null
    }

    /**
     * Skipped entirely when the session was cleared before the image arrived. The bitmap is copied
     * as mutable so the shadow builder holds its own instance.
     */
    private fun onMemoryImageAvailable(bitmap: Bitmap, decodeOnly: Boolean) {
        dragAndDropSession?.apply {
            shadowBuilder.setDragShadowBitmap(bitmap.copy(bitmap.config, true))
            if (decodeOnly) {
                val width = bitmap.width
                val height = bitmap.height
                val halfWidth = width.toFloat() / 2f
                val halfHeight = height.toFloat() / 2f
                // Shadow left and top equal half the bitmap size, and update subtracts them, which
                // centres the item on the finger. A 200x100 bitmap gives RectF(100, 50, 300, 150),
                // so the item sits at (x-100, y-50).
                shadowBuilder.setShadowMetrics(RectF(halfWidth, halfHeight, halfWidth + width, halfHeight + height))
                setDragItemSize(Rectangle(0f, 0f, width.toFloat(), height.toFloat()))
                ViewCompat.startDragAndDrop(checkedEditorView, memory?.draggedData?.toClipData(dragItemId, false), shadowBuilder, DragAndDropArea.MEMORY, CALCULATOR_DRAG_FLAGS)
                start(0f, 0f)
                shadowBuilder.updateDragShadow(editorView, MathSymbolShadowBuilder.Size.DRAG, feedback)
            } else if (olderAndroidVersion) {
                ViewCompat.startDragAndDrop(checkedEditorView, memory?.draggedData?.toClipData(dragItemId, false), shadowBuilder, DragAndDropArea.EDITOR, CALCULATOR_DRAG_FLAGS)
            }
        }
    }

    /**
     * Any session the editor still holds is cancelled and closed before a new one is made, so at
     * most one editor session is open.
     */
    private fun createDragAndDropSession(): DragAndDropSession? {
        val editor = checkedEditor
        editor.getDragAndDropSession()?.run {
            cancel()
            close()
        }
        return editor.createDragAndDropSession()
    }

    /**
     * Only drags whose local state is a DragAndDropArea pass, so drags without such local state
     * are refused. On N and later the clip must also declare plain text.
     */
    private fun supportsDrag(event: DragEvent): Boolean {
        val isLocalDrag = event.localState is DragAndDropArea
        if (olderAndroidVersion) {
            return isLocalDrag
        }
        val clipDescription = event.clipDescription
        val hasPlainText = clipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ?: false
        return isLocalDrag && hasPlainText
    }

    interface Callback {
        fun onDragAndDropStarted()

        fun onDragAndDropEnded(dropArea: DragAndDropArea?, x: Float)
    }

    /**
     * isInDropZone tracks whether the pointer is over the memory view. wasOut records whether it
     * has left that view since the drag began, so a memory-originated drag shows no feedback until
     * it leaves and comes back.
     */
    private inner class MemoryDragListener : View.OnDragListener {

        private var isInDropZone: Boolean = false
        private var wasOut: Boolean = false

        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    // dropArea is reset at every start. Returning false declines the rest of this
                    // drag's events for the view.
                    dropArea = DragAndDropArea.NONE

                    if (!supportsDrag(event)) {
                        return false
                    }

                    listener.onDragAndDropStarted()

                    if (event.localState == DragAndDropArea.MEMORY) {
                        feedback = MathSymbolShadowBuilder.Feedback.NONE
                        shadowBuilder.updateDragShadow(v, MathSymbolShadowBuilder.Size.DRAG, feedback)
                    }
                }

                DragEvent.ACTION_DRAG_ENTERED -> {
                    isInDropZone = true
                    val canDropHere = memory?.canDrop() ?: false
                    // POSITIVE when memory accepts the item, NEGATIVE otherwise; an unset memory
                    // counts as not accepting.
                    feedback = if (canDropHere) MathSymbolShadowBuilder.Feedback.POSITIVE else MathSymbolShadowBuilder.Feedback.NEGATIVE

                    if (event.localState == DragAndDropArea.MEMORY && !wasOut) {
                        feedback = MathSymbolShadowBuilder.Feedback.NONE
                    }

                    shadowBuilder.updateDragShadow(v, MathSymbolShadowBuilder.Size.DRAG, feedback)
                }

                DragEvent.ACTION_DRAG_LOCATION -> {
                    // currentX is what the editor listener later reports to
                    // Callback.onDragAndDropEnded.
                    currentX = event.x
                }

                DragEvent.ACTION_DRAG_EXITED -> {
                    isInDropZone = false
                    wasOut = true
                }

                // Only editor-originated items dropped while inside the zone are accepted. Setting
                // dropArea to MEMORY makes the editor listener cancel the session rather than drop
                // it.
                DragEvent.ACTION_DROP -> return if (event.localState == DragAndDropArea.EDITOR && isInDropZone) {
                    dropArea = DragAndDropArea.MEMORY
                    true
                } else {
                    false
                }

                DragEvent.ACTION_DRAG_ENDED -> {
                    // Reset so the next drag starts with the in-before-out rule again.
                    wasOut = false
                    shadowBuilder.resetDragShadow()
                }

                else -> {
                    // NOOP
                }
            }

            return true
        }
    }

    /**
     * xOffset and yOffset hold the editor view's screen position before N and zero otherwise. They
     * are subtracted on each update and added back at drop time. shouldDisplayFeedback stays true
     * once set, until DRAG_ENDED.
     */
    private inner class EditorDragListener : View.OnDragListener {

        private var xStart: Float = 0f
        private var yStart: Float = 0f
        internal var dragStarted: Boolean = false
        internal var shouldDisplayFeedback: Boolean = false

        private var xOffset: Int = 0
        private var yOffset: Int = 0
        private var xDropped: Float = 0f
        private var yDropped: Float = 0f

        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    dropArea = DragAndDropArea.NONE

                    if (!supportsDrag(event)) {
                        return false
                    }

                    // Same condition as olderAndroidVersion, tested directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        val editorViewPosition = intArrayOf(0, 0)
                        checkedEditorView.getLocationOnScreen(editorViewPosition)
                        xOffset = editorViewPosition[0]
                        yOffset = editorViewPosition[1]
                    } else {
                        xOffset = 0
                        yOffset = 0
                    }

                    dragStarted = false
                    xStart = event.x
                    yStart = event.y
                    feedback = MathSymbolShadowBuilder.Feedback.NONE

                    shadowBuilder.updateDragShadow(v, MathSymbolShadowBuilder.Size.LIFT, feedback)
                }

                DragEvent.ACTION_DRAG_ENTERED -> {
                    // NOOP
                }

                DragEvent.ACTION_DRAG_LOCATION -> {
                    val x = event.x
                    val y = event.y
                    currentX = x
                    // Recomputed on each event until it becomes true. That happens when the
                    // pointer is over the root block or over no block; a hit-test exception also
                    // counts as no block.
                    if (!shouldDisplayFeedback) {
                        val block = try {
                            checkedEditor.hitBlock(x, y)
                        } catch (e: RuntimeException) {
                            null
                        }
                        if (block != null) {
                            shouldDisplayFeedback = block.id == checkedEditor.rootBlock?.id
                        } else {
                            shouldDisplayFeedback = true
                        }
                    }
                    canDrop = dragAndDropSession?.canDrop(x, y) ?: false
                    // NONE when the session accepts a drop here, NEGATIVE otherwise.
                    // Editor-originated drags are forced to NONE until shouldDisplayFeedback turns
                    // true.
                    feedback = if (canDrop) MathSymbolShadowBuilder.Feedback.NONE else MathSymbolShadowBuilder.Feedback.NEGATIVE

                    if (event.localState == DragAndDropArea.EDITOR && !shouldDisplayFeedback) {
                        feedback = MathSymbolShadowBuilder.Feedback.NONE
                    }

                    // Moving more than 20 units on either axis switches the shadow from LIFT to
                    // DRAG for the rest of the drag. A start at (100,100) and a move to (115,121)
                    // crosses the threshold on y.
                    if (abs(xStart - event.x) > 20 || abs(yStart - event.y) > 20) {
                        dragStarted = true
                    }

                    val size = if (dragStarted) MathSymbolShadowBuilder.Size.DRAG else MathSymbolShadowBuilder.Size.LIFT
                    shadowBuilder.updateDragShadow(v, size, feedback)
                    val metrics = shadowBuilder.getShadowMetrics(size)
                    dragAndDropSession?.apply {
                        // Passes the item's top-left corner: the pointer position minus the
                        // shadow's touch offset and the pre-N screen offset.
                        update(x - metrics.left - xOffset, y - metrics.top - yOffset)
                    }
                }

                DragEvent.ACTION_DRAG_EXITED -> {
                    // NOOP
                }

                DragEvent.ACTION_DROP -> {
                    // Relies on canDrop from the last LOCATION event. ratio rescales the dragged
                    // JIIX to the editor's scale, for example 0.5/0.25 gives 2. When the editor
                    // export does not parse, the ratio becomes 1.
                    if (canDrop) {
                        val draggedDataJIIX = JIIX.fromString(memory?.draggedData?.jiix)
                        if (draggedDataJIIX != null) {
                            val editorJIIX = JIIX.fromString(checkedEditor.export_(checkedEditor.rootBlock, MimeType.JIIX))
                            val ratio = (editorJIIX?.scale ?: draggedDataJIIX.scale!!) / draggedDataJIIX.scale!!
                            val viewportTransform = checkedEditor.renderer.viewTransform
                            // The view transform is inverted so that the pre-N screen offset and
                            // the drop position map into editor coordinates before translate.
                            viewportTransform.invert()
                            val offset = viewportTransform.apply(xOffset.toFloat(), yOffset.toFloat())
                            // Saved for session.drop in DRAG_ENDED, which arrives after this
                            // event.
                            xDropped = event.x + xOffset
                            yDropped = event.y + yOffset
                            val point = viewportTransform.apply(xDropped, yDropped)

                            draggedDataJIIX.resize(ratio)
                            draggedDataJIIX.translate(offset, point)
                            checkedEditor.import_(
                                    MimeType.JIIX, draggedDataJIIX.toString(),
                                    checkedEditor.rootBlock
                            )
                            dropArea = DragAndDropArea.EDITOR
                        }
                    }
                }

                // The session is dropped only when the editor claimed the drop; a MEMORY or NONE
                // outcome cancels it. The session is then closed, the end is reported with
                // currentX minus the pre-N offset, and draggedData is cleared.
                DragEvent.ACTION_DRAG_ENDED -> {
                    shouldDisplayFeedback = false
                    shadowBuilder.resetDragShadow()
                    if (dropArea == DragAndDropArea.EDITOR) {
                        dragAndDropSession?.drop(xDropped, yDropped)
                    } else {
                        dragAndDropSession?.cancel()
                    }
                    dragAndDropSession?.close()
                    dragAndDropSession = null
                    listener.onDragAndDropEnded(dropArea, currentX - xOffset)
                    memory?.draggedData = null
                }

                else -> {
                    // NOOP
                }
            }

            return true
        }
    }

    companion object {

        private const val TAG = "DragAndDropController"
    }
}
