/*
 * Parses HTML text or a string resource into styled text, passing the legacy-mode flag on API 24
 * and up where the two-argument form exists.
 */
package com.evtatec.ktx

import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.annotation.StringRes

@SuppressWarnings("DEPRECATION")
fun Resources.getHtml(str: String): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
    else
        Html.fromHtml(str)
}

fun Resources.getHtml(@StringRes res: Int) = getHtml(getString(res))
