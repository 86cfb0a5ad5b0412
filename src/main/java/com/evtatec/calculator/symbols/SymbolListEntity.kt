package com.evtatec.calculator.symbols

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes

/**
 * A row of the symbol list: a category label, or the symbols of a category.
 */
sealed class SymbolListEntity {

    data class Category(@StringRes val categoryLabelRes: Int) : SymbolListEntity()

    data class List(@ArrayRes val listRes: Int) : SymbolListEntity()
}
