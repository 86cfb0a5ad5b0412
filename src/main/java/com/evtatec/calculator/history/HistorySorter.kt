/*
 * Builds a flat display list of history entries, newest first, with a date header before the first
 * entry of each age bucket. Bucket boundaries are midnights computed from the given moment using
 * one Calendar in the default zone and locale. Each boundary is computed by resetting that
 * calendar to the moment, adjusting it, and snapshotting the result.
 */
package com.evtatec.calculator.history

import java.util.Calendar
import java.util.Date

// Resets the time of day to 00:00:00.000
private fun Calendar.atMidnight() {
    this[Calendar.HOUR_OF_DAY] = getActualMinimum(Calendar.HOUR_OF_DAY)
    this.clear(Calendar.MINUTE)
    this.clear(Calendar.SECOND)
    this.clear(Calendar.MILLISECOND)
}

/**
 * moment is epoch milliseconds. The input entries are not mutated: each one is copied and the copy
 * carries its display selection state.
 */
internal fun getChronologicallySortedList(entries: List<Entry>, moment: Long, isSelectionModeEnabled: Boolean = false): MutableList<HistoryItem> {
    val result = mutableListOf<HistoryItem>()
    // An empty input gives an empty list with no headers.
    if (entries.isEmpty()) return result

    // Newest first. Because each slice test is "at or after a boundary", descending times map to
    // non-decreasing slice positions, so each slice's entries are contiguous.
    val sortedEntries = entries.sortedDescending()
    val cal = Calendar.getInstance().apply { this.timeInMillis = moment }

    // Each apply mutates the shared cal, and .time returns a new Date, so earlier boundaries stay
    // fixed. For a moment of 15 March 10:30, tomorrow is 16 March 00:00.
    val tomorrow = cal.apply {
        this.add(Calendar.DATE, 1)
        atMidnight()
    }.time
    val today = cal.apply {
        this.timeInMillis = moment
        atMidnight()
    }.time
    val yesterday = cal.apply {
        this.timeInMillis = moment
        this.add(Calendar.DATE, -1)
        atMidnight()
    }.time
    // Moves to the locale's first weekday of the current week; with a Monday start and a Thursday
    // 14 March moment, this gives Monday 11 March 00:00.
    val thisWeek = cal.apply {
        this.timeInMillis = moment
        this[Calendar.DAY_OF_WEEK] = firstDayOfWeek
        atMidnight()
    }.time
    val lastWeek = cal.apply {
        this.timeInMillis = moment
        this[Calendar.DAY_OF_WEEK] = firstDayOfWeek
        this.add(Calendar.WEEK_OF_YEAR, -1)
        atMidnight()
    }.time
    val thisMonth = cal.apply {
        this.timeInMillis = moment
        // First day of the current month, at midnight.
        this.set(Calendar.DAY_OF_MONTH, getActualMinimum(Calendar.DAY_OF_MONTH))
        atMidnight()
    }.time
    val lastMonth = cal.apply {
        this.timeInMillis = moment
        this.set(Calendar.DAY_OF_MONTH, getActualMinimum(Calendar.DAY_OF_MONTH))
        this.add(Calendar.MONTH, -1)
        atMidnight()
    }.time
    val thisYear = cal.apply {
        this.timeInMillis = moment
        // 1 January of the current year, at midnight.
        this.set(Calendar.DAY_OF_YEAR, 1)
        atMidnight()
    }.time

    sortedEntries.forEach { entry ->
        val entryDate = Date(entry.timestamp)
        // Each test includes its boundary and the first match wins. An entry at exactly 16 March
        // 00:00 with the moment above is FUTURE. Some slices can stay empty: on the 1st of a
        // month, thisMonth equals today, so TODAY catches those entries first.
        val itemDateSlice = when {
            entryDate.after(tomorrow) || entryDate == tomorrow -> DateSlice.FUTURE
            entryDate.after(today) || entryDate == today -> DateSlice.TODAY
            entryDate.after(yesterday) || entryDate == yesterday -> DateSlice.YESTERDAY
            entryDate.after(thisWeek) || entryDate == thisWeek -> DateSlice.THIS_WEEK
            entryDate.after(lastWeek) || entryDate == lastWeek -> DateSlice.LAST_WEEK
            entryDate.after(thisMonth) || entryDate == thisMonth -> DateSlice.THIS_MONTH
            entryDate.after(lastMonth) || entryDate == lastMonth -> DateSlice.LAST_MONTH
            entryDate.after(thisYear) || entryDate == thisYear -> DateSlice.THIS_YEAR
            else -> DateSlice.OLDER
        }
        // The header is added only when an equal one is not yet in the list, so one header
        // precedes each contiguous run.
        val headerItem = HistoryDateItem(itemDateSlice)
        if (!result.contains(headerItem)) {
            result.add(headerItem)
        }

        // copy() copies only constructor properties, so the copy starts with default
        // selectionState and toBeRemoved. Selection is then set from the original entry, or
        // NOT_SELECTABLE when selection mode is off.
        entry.copy().apply {
            selectionState = when {
                !isSelectionModeEnabled -> Entry.SelectionState.NOT_SELECTABLE
                entry.isSelected() -> Entry.SelectionState.SELECTED
                else -> Entry.SelectionState.DESELECTED
            }
        }.let { copy ->
            result.add(HistoryEntryItem(copy))
        }
    }

    return result
}
