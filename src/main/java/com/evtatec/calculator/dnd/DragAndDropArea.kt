/*
 * Enumerates three drag-and-drop areas, with NONE meaning no area.
 */
package com.evtatec.calculator.dnd

enum class DragAndDropArea {
    NONE, MEMORY, EDITOR
}
