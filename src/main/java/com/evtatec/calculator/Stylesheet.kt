/*
 * Builds a stylesheet string from the theme's ink and transient colors, writing each color as rgba
 * with its alpha as a 0 to 1 fraction. The selection rules keep a color's RGB but use the fixed
 * SELECTED_ALPHA. When coloredTransient is false, the solved-glyph rules reuse the ink color.
 */
package com.evtatec.calculator

import android.content.Context
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import java.util.Locale

private const val SELECTED_ALPHA = 153

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale, so 0.6f.format(2)
 * gives "0.60".
 */
fun Float.format(digits: Int): String = "%.${digits}f".format(Locale.US, this)

/**
 * Scales 0..255 to 0..1 with two decimals: 153 gives "0.60" and 255 gives "1.00".
 */
private fun toPercentage(value255: Int): String = (value255 / 255f).format(2)

fun stylesheet(context: Context, coloredTransient: Boolean = true): String {

    val resources = context.resources
    val theme = context.theme

    val inkColor = ResourcesCompat.getColor(resources, R.color.inkColor, theme)
    val transientColor =
        if (coloredTransient) ResourcesCompat.getColor(resources, R.color.transientColor, theme)
        else inkColor

    return """
    .math {
        font-family: MyScript-MathSymbols;
        color: rgba(${Color.red(inkColor)}, ${Color.green(inkColor)}, ${Color.blue(inkColor)}, ${toPercentage(Color.alpha(inkColor))});
    }

    .math-selection {
        color: rgba(${Color.red(inkColor)}, ${Color.green(inkColor)}, ${Color.blue(inkColor)}, ${toPercentage(
            SELECTED_ALPHA
        )});
    }

    glyph.math-solved {
        color: rgba(${Color.red(transientColor)}, ${Color.green(
        transientColor
    )}, ${Color.blue(transientColor)}, ${toPercentage(Color.alpha(transientColor))});
    }

    glyph.math-solved-selection {
        color: rgba(${Color.red(transientColor)}, ${Color.green(
        transientColor
    )}, ${Color.blue(transientColor)}, ${toPercentage(
        SELECTED_ALPHA
    )});
    }

    glyph.math-variable {
        font-style: italic;
    }
    """.trimIndent()
}
