/*
 * Enumerates three drag source kinds: EMPTY, NUMERIC and OTHER.
 */
package com.evtatec.calculator.dnd

enum class DragSourceType {
    EMPTY, NUMERIC, OTHER
}
