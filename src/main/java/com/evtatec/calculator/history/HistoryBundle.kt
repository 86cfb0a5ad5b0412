/*
 * Groups a history with its editor and storage as one value.
 */
package com.evtatec.calculator.history

import com.evtatec.iink.Editor

data class HistoryBundle(
    val history: History,
    val historyEditor: Editor,
    val historyStorage: HistoryStorage
)
