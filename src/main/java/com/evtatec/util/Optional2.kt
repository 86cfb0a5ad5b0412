/*
 * Wraps a possibly null value; the private constructor leaves of, ofNullable and empty as the
 * factories, and ofNullable and empty share one empty instance.
 */
package com.evtatec.util

import kotlin.jvm.JvmStatic

/**
 * Holder for a value that may be absent.
 */
class Optional2<T> private constructor(private val obj: T?) {

    fun get(): T? {
        return obj
    }

    fun isPresent(): Boolean {
        // Presence means non-null, so of(null) with a nullable T also reports false.
        return obj != null
    }

    companion object {
        /**
         * A single instance can serve every T because the value it holds is null.
         */
        private val EMPTY: Optional2<Any> = Optional2<Any>(null)

        @JvmStatic
        fun <T> of(obj: T): Optional2<T> {
            return Optional2(obj)
        }

        @JvmStatic
        fun <T> ofNullable(obj: T?): Optional2<T> {
            return if (obj == null) empty() else of(obj)
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> empty(): Optional2<T> {
            // The cast only changes the static type, so get on the result returns null for any T.
            return EMPTY as Optional2<T>
        }
    }
}
