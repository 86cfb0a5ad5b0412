/*
 * Age buckets for history entries, declared from newest to oldest.
 */
package com.evtatec.calculator.history

internal enum class DateSlice {
    FUTURE,
    TODAY,
    YESTERDAY,
    THIS_WEEK,
    LAST_WEEK,
    THIS_MONTH,
    LAST_MONTH,
    THIS_YEAR,
    OLDER
}
