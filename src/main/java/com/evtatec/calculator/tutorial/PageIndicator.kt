/*
 * Shows one bullet image per page of a ViewPager inside a horizontally scrolling strip and marks
 * the bullet of the current page as selected. setViewPager registers this view as the pager's
 * page-change listener and builds the bullets from the adapter count. After that, each
 * onPageSelected moves the selection from the stored currentItem to the new position. Tapping a
 * bullet sets the pager to that bullet's page. All three pager callbacks are passed on to the
 * optional listener set through setPageChangeListener.
 */
package com.evtatec.calculator.tutorial

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener


class PageIndicator : HorizontalScrollView, OnPageChangeListener {

    private lateinit var itemDrawable: Drawable
    private var imagePadding: Int = 0

    private lateinit var indicatorList: LinearLayout
    private var viewPager: ViewPager? = null
    private var currentItem: Int = 0
    private var listener: OnPageChangeListener? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        indicatorList = LinearLayout(context)
        indicatorList.orientation = LinearLayout.HORIZONTAL
        // The width is WRAP_CONTENT so a long row of bullets can scroll sideways, and
        // Gravity.CENTER centres a short row within the scroll view.
        addView(indicatorList, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        ))

        imagePadding = context.resources.getDimension(R.dimen.pager_indicator_padding).toInt()
        currentItem = 0

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator)

            // When attributes are given, bullet_drawable must be set: requireNotNull throws
            // IllegalArgumentException if it is absent.
            itemDrawable = requireNotNull(typedArray.getDrawable(R.styleable.PageIndicator_bullet_drawable))
            // Falls back to the pager_indicator_padding dimension read above when bullet_padding
            // is not set.
            imagePadding = typedArray.getDimension(R.styleable.PageIndicator_bullet_padding, imagePadding.toFloat()).toInt()

            typedArray.recycle()
        } else {
            itemDrawable = requireNotNull(ContextCompat.getDrawable(context, R.drawable.ic_pager_indicator_tutorial))
        }
    }

    fun setViewPager(viewPager: ViewPager?) {
        // Unregisters from the previous pager first, so it no longer drives this indicator.
        this.viewPager?.removeOnPageChangeListener(this)

        this.viewPager = viewPager

        this.viewPager?.addOnPageChangeListener(this)
        setStepCount()
    }

    private fun setStepCount() {
        viewPager?.let {
            currentItem = it.currentItem
            val count = it.adapter!!.count
            // Both counts are the adapter count, so every bullet is enabled.
            setStepCount(count, count)
        }
    }

    private fun setStepCount(actualTotal: Int, unlockedCount: Int) {
        val context = this.context
        for (i in 0 until actualTotal) {
            // Existing bullets are reused and only their state is updated. New ones are created
            // only for indexes past the current child count.
            var child = indicatorList.getChildAt(i) as? ImageView
            if (child == null) {
                child = ImageView(context)
                // Builds a separate Drawable from the shared constant state for each bullet, so
                // bullets do not share one instance. If there is no constant state, the bullet has
                // no image.
                child.setImageDrawable(itemDrawable.constantState?.newDrawable())
                child.setPadding(imagePadding, imagePadding, imagePadding, imagePadding)
                // The tag holds the page index that the click listener reads back.
                child.tag = i
                child.setOnClickListener { view -> viewPager?.currentItem = view.tag as Int }
                indicatorList.addView(child)
            }
            // With currentItem 2 and four pages, only bullet 2 is selected.
            child.isSelected = i == currentItem
            child.isEnabled = i < unlockedCount
        }
        // Bullets beyond the count, left from a longer pager, are removed.
        indicatorList.removeViews(actualTotal, indicatorList.childCount - actualTotal)
    }

    /**
     * Indexes bullets directly by page position, so the bullet list must already match the pager's
     * pages.
     */
    private fun setCurrentItem(position: Int) {
        (indicatorList.getChildAt(currentItem) as ImageView).isSelected = false
        (indicatorList.getChildAt(position) as ImageView).isSelected = true

        currentItem = position
    }

    fun setPageChangeListener(listener: OnPageChangeListener?) {
        this.listener = listener
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        setCurrentItem(position)

        listener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }
}
