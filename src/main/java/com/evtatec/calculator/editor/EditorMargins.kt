/*
 * Holds four margin values that EditorViewModel.updateMargins writes into the editor's math margin
 * configuration.
 */
package com.evtatec.calculator.editor

data class EditorMargins(
    val leftMarginMM: Float,
    val topMarginMM: Float,
    val rightMarginMM: Float,
    val bottomMarginMM: Float
)
