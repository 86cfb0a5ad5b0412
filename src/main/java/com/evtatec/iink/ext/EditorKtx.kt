/*
 * Adds editor helpers for choosing what a touch drags and for whole-content operations.
 * selectedDraggedBlockAt finds the block under the point. For a number it climbs the parents
 * through findFormattedNumber to the outermost formatted number. It then rejects any pick whose
 * text contains a question mark. The other helpers forward to the private editor API, or call
 * export, copy and convert with a null block.
 */
package com.evtatec.iink.ext

import android.util.Log
import com.evtatec.calculator.dnd.DragSourceType
import com.evtatec.iink.ContentBlock
import com.evtatec.iink.ConversionState
import com.evtatec.iink.DragAndDropSession
import com.evtatec.iink.Editor
import com.evtatec.iink.EditorPriv
import com.evtatec.iink.MimeType
import com.evtatec.iink.ParameterSet
import com.evtatec.iink.ext.jiix.JIIX
import java.io.IOException

fun Editor.selectedDraggedBlockAt(x: Float, y: Float): Pair<ContentBlock?, DragSourceType> {

    val touchedBlock: ContentBlock? = try {
        hitBlock(x, y)
    } catch (e: Exception) {
        // hitBlock may throw; treat it as if no block was hit.
        Log.e(Editor::class.java.simpleName, "Error while hitting block at ($x, $y)", e)
        null
    }

    return when {
        // No block at the given coordinates, or the hit block is the root block
        touchedBlock == null || touchedBlock.id == rootBlock?.id -> Pair(null, DragSourceType.EMPTY)

        touchedBlock.isNumeric() || touchedBlock.isFormattedNumber(this) -> {
            // The hit block may be widened to an ancestor, and the returned id is resolved back to
            // a block.
            val block = getBlockById(findFormattedNumber(this, touchedBlock))
            Pair(block, DragSourceType.NUMERIC)
        }

        else -> {
            Pair(null, DragSourceType.OTHER)
        }
    }.apply {
        // The return inside apply leaves the whole function, so a block whose text holds a
        // question mark is reported as OTHER with no block.
        if (first != null) {
            val selectedBlockText = export_(first, MimeType.TEXT)
            if (
                selectedBlockText.contains("?") //Unknown as no value
            ) {
                return Pair(null, DragSourceType.OTHER)
            }
        }
    }
}

//Dive into parent block finding id of the biggest numeric formatted block (Take care of the formatted number itself)
@Throws(IOException::class)
private fun findFormattedNumber(editor: Editor, hitBlock: ContentBlock): String {
    // The climb stops at the first parent whose JIIX export fails to parse, has other than one
    // expression, or is not a formatted number; a digit inside a single formatted number thus
    // resolves to that number's block.
    var id: String = hitBlock.id
    hitBlock.parent?.let { parentBlock ->
        try {
            JIIX.fromString(
                editor.export_(parentBlock, MimeType.JIIX)
            )?.run {
                if (
                    expressions?.size ?: 0 == 1 &&
                    expressions?.first()?.isFormattedNumber == true
                ) {
                    id = findFormattedNumber(editor, parentBlock)
                }
            }
        } catch (e: IllegalStateException) {
            // An export failure keeps the id found so far instead of propagating.
            Log.e(Editor::class.java.simpleName, "something went wrong during export", e)
        }
    }
    return id
}

fun Editor.createDragAndDropSession(): DragAndDropSession {
    return EditorPriv.createDragAndDropSession(this)
}

fun Editor.getDragAndDropSession(): DragAndDropSession {
    return EditorPriv.getDragAndDropSession(this)
}

@Throws(IOException::class)
fun Editor.exportAll(mimeType: MimeType, parameterSet: ParameterSet? = null): String {
    // A null export result becomes an empty string.
    return export_(null, mimeType, parameterSet) ?: ""
}

fun Editor.copyAll() {
    copy(null)
}

fun Editor.convertAll(conversionState: ConversionState) {
    convert(null, conversionState)
}
