package com.evtatec.calculator.dnd

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.evtatec.calculator.R
import kotlin.math.ceil
import kotlin.math.max

/**
 * Drags stay inside the app; the shadow is drawn opaque so its feedback colours show.
 */
const val CALCULATOR_DRAG_FLAGS = View.DRAG_FLAG_OPAQUE

/**
 * Draws the dragged expression's bitmap on the drag shadow background, scaled to the height of its
 * Size, with a feedback badge on its top-right corner. The shadow surface is sized once, when the
 * drag starts, for the bigger Size; a Size change animates the scale inside it around the touch
 * point.
 */
class MathSymbolShadowBuilder(context: Context) : View.DragShadowBuilder() {

    enum class Size {
        DRAG, LIFT
    }

    enum class Feedback {
        NONE, POSITIVE, NEGATIVE
    }

    private val dragHeight = context.resources.getDimension(R.dimen.dnd_small_shadow_height)
    private val liftHeight = context.resources.getDimension(R.dimen.dnd_big_shadow_height)
    private val feedbackSize = context.resources.getDimensionPixelSize(R.dimen.dnd_feedback_size)
    private val animationDuration = context.resources.getInteger(R.integer.dnd_animation_duration).toLong()
    private val background: Drawable = requireNotNull(ContextCompat.getDrawable(context, R.drawable.drag_shadow_background)).mutate()
    private val negativeFeedback: Drawable = requireNotNull(ContextCompat.getDrawable(context, R.drawable.ic_dnd_negative_feedback)).mutate()
    private val positivePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.dnd_positive_feedback_color)
    }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * left/top: the touch point inside the content; right/bottom: left/top plus the content size.
     */
    private val shadowMetrics = RectF()

    @Volatile
    private var bitmap: Bitmap? = null
    private var size = Size.DRAG
    private var feedback = Feedback.NONE
    private var scale = Float.NaN
    private var animator: ValueAnimator? = null

    // Where the touch point lies on the shadow surface.
    private var touchX = 0f
    private var touchY = 0f

    fun setShadowMetrics(bounds: RectF) {
        shadowMetrics.set(bounds)
        // A scale reached for other metrics no longer fits.
        animator?.cancel()
        scale = Float.NaN
    }

    /**
     * The metrics scaled so that the content height matches the size.
     */
    fun getShadowMetrics(size: Size): RectF {
        val s = scaleFor(size)
        return RectF(shadowMetrics.left * s, shadowMetrics.top * s, shadowMetrics.right * s, shadowMetrics.bottom * s)
    }

    fun setDragShadowBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    /**
     * Redraws the shadow of the drag that view's window runs, animating to the new size. A null
     * view only records size and feedback.
     */
    fun updateDragShadow(view: View?, size: Size, feedback: Feedback) {
        this.feedback = feedback
        if (size != this.size) {
            val from = currentScale()
            this.size = size
            animator?.cancel()
            animator = ValueAnimator.ofFloat(from, scaleFor(size)).apply {
                duration = animationDuration
                addUpdateListener {
                    scale = it.animatedValue as Float
                    view?.let { v -> ViewCompat.updateDragShadow(v, this@MathSymbolShadowBuilder) }
                }
                start()
            }
        } else {
            view?.let { ViewCompat.updateDragShadow(it, this) }
        }
    }

    /**
     * Forgets the drag: no bitmap, DRAG size, no feedback.
     */
    fun resetDragShadow() {
        animator?.cancel()
        animator = null
        bitmap = null
        size = Size.DRAG
        feedback = Feedback.NONE
        scale = Float.NaN
    }

    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        val big = getShadowMetrics(if (liftHeight >= dragHeight) Size.LIFT else Size.DRAG)
        // Half the badge sticks out above and to the right of the content.
        val overhang = feedbackSize / 2
        outShadowSize.set(
            max(1, ceil(big.width()).toInt() + overhang),
            max(1, ceil(big.height()).toInt() + overhang)
        )
        touchX = big.left.coerceIn(0f, (outShadowSize.x - 1).toFloat())
        touchY = (big.top + overhang).coerceIn(0f, (outShadowSize.y - 1).toFloat())
        outShadowTouchPoint.set(touchX.toInt(), touchY.toInt())
    }

    override fun onDrawShadow(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val s = currentScale()
        val left = touchX - shadowMetrics.left * s
        val top = touchY - shadowMetrics.top * s
        val content = RectF(left, top, left + shadowMetrics.width() * s, top + shadowMetrics.height() * s)
        val contentBounds = Rect()
        content.round(contentBounds)

        background.bounds = contentBounds
        background.draw(canvas)
        bitmap?.let { canvas.drawBitmap(it, null, content, bitmapPaint) }

        val half = feedbackSize / 2f
        when (feedback) {
            Feedback.POSITIVE -> canvas.drawCircle(content.right, content.top, half, positivePaint)
            Feedback.NEGATIVE -> {
                negativeFeedback.setBounds(
                    (content.right - half).toInt(), (content.top - half).toInt(),
                    (content.right + half).toInt(), (content.top + half).toInt()
                )
                negativeFeedback.draw(canvas)
            }
            Feedback.NONE -> Unit
        }
    }

    private fun currentScale(): Float = if (scale.isNaN()) scaleFor(size) else scale

    private fun scaleFor(size: Size): Float {
        val height = shadowMetrics.height()
        if (height <= 0f) return 1f
        return (if (size == Size.LIFT) liftHeight else dragHeight) / height
    }
}
