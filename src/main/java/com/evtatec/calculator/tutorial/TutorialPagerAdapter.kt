/*
 * Supplies tutorial slide fragments to the ViewPager, one per entry in
 * TutorialSlideFragment.PAGES_DATA, and hands each instantiated slide the media player configurer.
 * Instantiated slides are cached by position so the hosting fragment can reach them through
 * getItem. destroyItem clears a slide's configurer and drops it from the cache.
 */
package com.evtatec.calculator.tutorial

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.evtatec.calculator.IMediaPlayerConfigurer

internal class TutorialPagerAdapter(
    fragmentManager: FragmentManager,
    private var mediaPlayerConfigurer: IMediaPlayerConfigurer?
) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Holds only the slides the pager currently has instantiated, keyed by position.
     */
    private val fragments = SparseArray<TutorialSlideFragment>()

    internal fun resetMediaPlayerConfigurer() {
        mediaPlayerConfigurer = null
    }

    /**
     * Creates a new instance when the position is not cached, which is also how
     * FragmentPagerAdapter obtains pages the first time.
     */
    override fun getItem(position: Int): TutorialSlideFragment {
        var fragment: TutorialSlideFragment? = fragments[position]
        if (fragment == null) {
            fragment = TutorialSlideFragment.newInstance(position)
        }
        return fragment
    }

    override fun instantiateItem(container: ViewGroup, position: Int): TutorialSlideFragment {
        val fragment = super.instantiateItem(container, position) as TutorialSlideFragment
        fragment.setMediaPlayerConfigurer(mediaPlayerConfigurer)
        fragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        fragments[position].setMediaPlayerConfigurer(null)
        fragments.remove(position)
    }

    override fun getCount(): Int = TutorialSlideFragment.PAGES_DATA.size
}
