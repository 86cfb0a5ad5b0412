/*
 * Persists whether the tutorial was completed as a boolean in private shared preferences. A null
 * context makes the setters do nothing and makes isTutorialCompleted return false. Writes use
 * apply, so they are saved asynchronously.
 */
package com.evtatec.calculator.tutorial

import android.content.Context

private const val TUTORIAL_SHARED_PREF_NAME = "TutorialHelperSharedPrefs"
const val TUTORIAL_ALREADY_COMPLETED = "TutorialAlreadyCompleted"

fun setTutorialCompleted(context: Context?) = context?.getSharedPreferences(TUTORIAL_SHARED_PREF_NAME, Context.MODE_PRIVATE)
    ?.edit()
    ?.putBoolean(TUTORIAL_ALREADY_COMPLETED, true)?.apply()

fun isTutorialCompleted(context: Context?): Boolean = context
    ?.getSharedPreferences(TUTORIAL_SHARED_PREF_NAME, Context.MODE_PRIVATE)
    ?.getBoolean(TUTORIAL_ALREADY_COMPLETED, false) ?: false

fun resetTutorialState(context: Context?) = context?.getSharedPreferences(TUTORIAL_SHARED_PREF_NAME, Context.MODE_PRIVATE)
    ?.edit()
    ?.putBoolean(TUTORIAL_ALREADY_COMPLETED, false)?.apply()
