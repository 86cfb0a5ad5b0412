/*
 * A history record ordered by timestamp. It carries a transient selection state and a removal
 * flag, neither of which is part of the data-class constructor.
 */
package com.evtatec.calculator.history

import kotlin.jvm.Transient

data class Entry(var id: String, var timestamp: Long, var hasMiddleDot: Boolean = false, var latex: String) : Comparable<Entry> {

    @Transient
    var selectionState: SelectionState = SelectionState.NOT_SELECTABLE

    var toBeRemoved = false

    /**
     * Entries with equal timestamps compare as 0 even when their ids or latex differ, unlike the
     * data-class equals.
     */
    override fun compareTo(other: Entry): Int = timestamp.compareTo(other.timestamp)

    fun isSelected(): Boolean {
        return selectionState == SelectionState.SELECTED
    }

    enum class SelectionState {
        NOT_SELECTABLE, DESELECTED, SELECTED
    }
}
