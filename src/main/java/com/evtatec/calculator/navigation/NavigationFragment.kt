/*
 * Builds the navigation screen: a toolbar, a bottom menu switching between the history, help and
 * settings child fragments, and a second container where a full-screen child fragment can cover
 * them. currentNavigationFragmentId and fullscreenFragmentTag record which page and which
 * full-screen fragment are shown; they are saved in onSaveInstanceState, read back in
 * onCreateView, and onStart uses them to restore either the page or the full-screen layout. The
 * toolbar's navigation button closes the screen in the normal layout and removes the full-screen
 * fragment in the full-screen layout. showBottomNavigation and hideBottomNavigation slide the
 * bottom menu in and out with a constraint transition.
 */
package com.evtatec.calculator.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.fragment.app.Fragment
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evtatec.android.util.setNavigationIcon
import com.evtatec.calculator.R
import com.evtatec.calculator.help.HelpFragment
import com.evtatec.calculator.history.HistoryFragment
import com.evtatec.calculator.settings.SettingsFragment

class NavigationFragment : Fragment() {

    companion object {
        const val TAG = "NavigationFragmentTag"
        private const val NAVIGATION_FRAGMENT_ID_KEY = "NAVIGATION_FRAGMENT_ID_KEY"
        private const val IS_FULL_SCREEN_FRAGMENT_DISPLAYED = "IsFullScreenFragmentDisplayed"

        @JvmStatic
        fun newInstance() = NavigationFragment()
    }

    /**
     * Lets a holder take over the close button; when set, onNavigationClicked calls it instead of
     * finishing the activity.
     */
    fun interface INavigationListener {
        fun onNavigationCloseRequest()
    }

    /**
     * Pages implementing this scroll to the top when their already selected menu item is tapped
     * again.
     */
    interface ScrollableNavigationFragment {
        fun scrollToTop()
    }

    private lateinit var bottomNav: BottomNavigationView
    private lateinit var toolbar: Toolbar
    /**
     * Tag of the full-screen child fragment, or null while the normal layout is shown.
     */
    private var fullscreenFragmentTag: String? = null
    /**
     * Target visibility of the bottom menu; the transition listeners read it when they fire, so
     * the latest show or hide request wins even if an earlier transition ends later.
     */
    internal var lastRequestedBottomNavVisibility = View.VISIBLE

    /**
     * Stays -1 until onCreateView sets it; afterwards it holds a bottom menu item id.
     */
    private var currentNavigationFragmentId = -1

    var navigationListener: INavigationListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = requireNotNull(inflater.inflate(R.layout.navigation_menu_layout, container, false))
        bottomNav = requireNotNull(view.findViewById<BottomNavigationView>(R.id.nav_bottom_menu))

        toolbar = requireNotNull(view.findViewById<Toolbar>(R.id.navigation_toolbar))
        toolbar.setTitle(R.string.app_name)
        toolbar.setNavigationIcon(R.drawable.ic_close)

        // The history page is the default both on first creation and when the saved state lacks
        // the key.
        currentNavigationFragmentId = savedInstanceState?.getInt(
            NAVIGATION_FRAGMENT_ID_KEY,
            R.id.nav_menu_history_item
        ) ?: R.id.nav_menu_history_item

        fullscreenFragmentTag = savedInstanceState?.getString(IS_FULL_SCREEN_FRAGMENT_DISPLAYED)
        return view
    }

    /**
     * Reuses a child fragment already registered under the tag, for instance after recreation, and
     * only otherwise calls create.
     */
    private fun mapFragment(tag: String, create: () -> Fragment): Pair<String, Fragment> {
        return tag to ((childFragmentManager.findFragmentByTag(tag)) ?: create())
    }

    /**
     * Returns false for unknown ids, which the bottom menu listener passes on so that item is not
     * shown as selected; returns true otherwise.
     */
    private fun switchToFragment(bottomNavigationId: Int, internalNavigation: Boolean = false): Boolean {
        val (fTag, fragment) = when (bottomNavigationId) {
            R.id.nav_menu_history_item -> mapFragment(HistoryFragment.TAG) { HistoryFragment.newInstance() }
            R.id.nav_menu_help_item -> mapFragment(HelpFragment.TAG) { HelpFragment.newInstance() }
            R.id.nav_menu_settings_item -> mapFragment(SettingsFragment.TAG) { SettingsFragment.newInstance() }
            else -> return false
        }

        // Compared before the update so a repeated tap is detected: with history selected, tapping
        // history again gives true, and since that fragment is already added it scrolls to the
        // top.
        val isSameFragment = currentNavigationFragmentId == bottomNavigationId
        currentNavigationFragmentId = bottomNavigationId
        if (!fragment.isAdded) {
            childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short)
                .replace(R.id.navigation_fragment_container, fragment, fTag)
                .commit()
        } else if (internalNavigation && isSameFragment && fragment is ScrollableNavigationFragment) {
            fragment.scrollToTop()
        }
        return true
    }

    override fun onStart() {
        super.onStart()

        toolbar.setNavigationOnClickListener { onNavigationClicked() }
        // internalNavigation marks a user tap, so only taps, not the restore call below, can
        // trigger scrollToTop.
        bottomNav.setOnNavigationItemSelectedListener { switchToFragment(it.itemId, internalNavigation = true) }

        // When no full-screen fragment is found under the saved tag, the selected page is shown;
        // otherwise the full-screen layout is rebuilt around it.
        val fullscreenFragment = childFragmentManager.findFragmentByTag(fullscreenFragmentTag)
        if (fullscreenFragment == null) {
            switchToFragment(currentNavigationFragmentId)
        } else {
            // The cast throws ClassCastException if the fragment under that tag does not implement
            // IFullScreenFragment.
            configureNavigationToolbar((fullscreenFragment as IFullScreenFragment).title)
        }
    }

    /**
     * Adds the fragment only if it is not already added, so calling this again for a restored
     * fragment only reconfigures the containers and toolbar.
     */
    fun setFragmentFullScreen(iFragment: IFullScreenFragment) {
        val tag = iFragment.fullScreenFragmentTag
        val fragment = iFragment as Fragment
        if (!fragment.isAdded) {
            childFragmentManager.beginTransaction()
                .replace(R.id.navigation_fullscreen_fragment_container, fragment, tag)
                .commit()
        }

        configureNavigationToolbar(iFragment.title)
        fullscreenFragmentTag = tag
    }

    private fun configureNavigationToolbar(@StringRes title: Int) {
        // Without a view only the caller's tag update takes effect; onStart applies the layout
        // later.
        val view = view ?: return
        view.findViewById<View>(R.id.navigation_fullscreen_fragment_container).visibility = View.VISIBLE
        view.findViewById<View>(R.id.navigation_fragment_container).visibility = View.GONE
        bottomNav.visibility = View.GONE

        toolbar.setTitle(title)
        toolbar.setNavigationIcon(R.drawable.nav_close_to_back_avd, true)
        // Replaces the close listener set in onStart, so the button now leaves the full-screen
        // layout instead of the screen.
        toolbar.setNavigationOnClickListener { restoreDefaultNavigationLayout() }
    }

    private fun restoreDefaultNavigationLayout() {
        // Removes the fragment only if it is still added, then resets the layout even when none
        // was found.
        childFragmentManager.findFragmentByTag(fullscreenFragmentTag)?.let {
            if (it.isAdded) {
                childFragmentManager.beginTransaction().remove(it).commit()
            }
        }

        fullscreenFragmentTag = null
        view?.let {
            it.findViewById<View>(R.id.navigation_fullscreen_fragment_container).visibility = View.GONE
            it.findViewById<View>(R.id.navigation_fragment_container).visibility = View.VISIBLE
            bottomNav.visibility = View.VISIBLE

            toolbar.setTitle(R.string.app_name)
            toolbar.setNavigationIcon(R.drawable.nav_back_to_close_avd, true)
            toolbar.setNavigationOnClickListener { onNavigationClicked() }
        }
    }

    private fun onNavigationClicked() {
        // The ?.let returns when a listener is set, since the call yields Unit; with no listener
        // the activity finishes with the slide-out transition.
        navigationListener?.onNavigationCloseRequest()?.let { return }

        activity?.finish()
        activity?.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(IS_FULL_SCREEN_FRAGMENT_DISPLAYED, fullscreenFragmentTag)
        outState.putInt(NAVIGATION_FRAGMENT_ID_KEY, currentNavigationFragmentId)
    }

    /**
     * The view is absent here, so setFragmentFullScreen only updates the tag; this finds a
     * fragment only if the field still holds a tag from earlier in this instance's life.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val fullscreenFragment = childFragmentManager.findFragmentByTag(fullscreenFragmentTag)
        if (fullscreenFragment != null) {
            setFragmentFullScreen(fullscreenFragment as IFullScreenFragment)
        }
    }

    override fun onDetach() {
        // Clears the listener so the holder is not referenced after detach.
        navigationListener = null
        super.onDetach()
    }

    override fun onStop() {
        // Drops the listener set in onStart or configureNavigationToolbar; onStart sets the close
        // listener again on restart.
        toolbar.setNavigationOnClickListener(null)
        super.onStop()
    }

    fun showBottomNavigation() {
        lastRequestedBottomNavVisibility = View.VISIBLE
        val view = view ?: return
        val set = ConstraintSet()
        val layout = requireNotNull(view.findViewById<ConstraintLayout>(R.id.nav_layout))

        set.clone(layout)
        // Clearing TOP and anchoring BOTTOM to the parent's bottom puts the menu back at the
        // bottom edge.
        set.clear(R.id.nav_bottom_menu, TOP)
        set.connect(R.id.nav_bottom_menu, BOTTOM, PARENT_ID, BOTTOM)

        val transition = AutoTransition()
        // the menu must be visible while sliding in
        transition.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionStart(transition: Transition) {
                view.findViewById<View>(R.id.nav_bottom_menu).visibility = lastRequestedBottomNavVisibility
            }
        })
        // beginDelayedTransition must run before applyTo so the constraint change is animated.
        TransitionManager.beginDelayedTransition(layout, transition)
        set.applyTo(layout)
    }

    fun hideBottomNavigation() {
        lastRequestedBottomNavVisibility = View.INVISIBLE
        val view = view ?: return
        val set = ConstraintSet()
        val layout = requireNotNull(view.findViewById<ConstraintLayout>(R.id.nav_layout))

        set.clone(layout)
        set.clear(R.id.nav_bottom_menu, TOP)
        set.clear(R.id.nav_bottom_menu, BOTTOM)
        // Attaching the menu's top to the parent's bottom places the whole menu just below the
        // visible area.
        set.connect(R.id.nav_bottom_menu, TOP, PARENT_ID, BOTTOM)

        val transition = AutoTransition()
        // the menu is hidden only once it has slid out
        transition.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                view.findViewById<View>(R.id.nav_bottom_menu).visibility = lastRequestedBottomNavVisibility
            }
        })
        TransitionManager.beginDelayedTransition(layout, transition)
        set.applyTo(layout)
    }
}
