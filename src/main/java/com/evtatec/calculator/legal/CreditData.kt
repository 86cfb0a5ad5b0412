package com.evtatec.calculator.legal

import androidx.annotation.StringRes

/**
 * One credit: the string resources of its title and of its (HTML) content.
 */
data class CreditData(@StringRes val title: Int, @StringRes val content: Int)
