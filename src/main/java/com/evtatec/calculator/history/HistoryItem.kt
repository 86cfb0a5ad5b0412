package com.evtatec.calculator.history

/**
 * One row of the history list: a date header or an entry. Both are data classes, so the sorter
 * finds an existing header by value.
 */
internal sealed class HistoryItem

internal data class HistoryDateItem(val slice: DateSlice) : HistoryItem()

internal data class HistoryEntryItem(val entry: Entry) : HistoryItem()
