/*
 * Reserves and paints a horizontal divider under every row except the last in the adapter. The
 * space asked for in getItemOffsets and the band painted in onDraw share the same height, so each
 * divider lands in the gap left for it.
 */
package com.evtatec.calculator.symbols

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a divider of the given color and height (in pixels) below every row but the last.
 */
class SymbolListDecoration(@ColorInt color: Int, private val size: Float) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color }

    /**
     * The offset is size cut to whole pixels (1.5f gives 1), while onDraw paints the full float
     * height.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!isLast(view, parent, state)) {
            outRect.set(0, 0, 0, size.toInt())
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!isLast(child, parent, state)) {
                // Adding translationY keeps the divider under its row while the row is moved by an
                // item animation.
                val top = child.bottom + child.translationY
                c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + size, paint)
            }
        }
    }

    /**
     * Compares the adapter position with the item count of the current layout pass, so the row is
     * the last in the data, not merely the last one on screen.
     */
    private fun isLast(view: View, parent: RecyclerView, state: RecyclerView.State) =
        parent.getChildAdapterPosition(view) == state.itemCount - 1
}
