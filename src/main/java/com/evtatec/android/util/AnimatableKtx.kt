package com.evtatec.android.util

import android.graphics.drawable.Animatable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar

/**
 * Sets the navigation icon and, when animate is true and the drawable is animated (an
 * animated-vector drawable), starts its animation.
 */
fun Toolbar.setNavigationIcon(@DrawableRes resId: Int, animate: Boolean) {
    val icon = AppCompatResources.getDrawable(context, resId)
    navigationIcon = icon
    if (animate) {
        (icon as? Animatable)?.start()
    }
}
