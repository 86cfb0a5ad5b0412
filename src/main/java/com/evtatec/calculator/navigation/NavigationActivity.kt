/*
 * Hosts the navigation screen as a single NavigationFragment filling the content area and reports
 * back to the activity that started it through result codes. When R.bool.side_by_side is true it
 * finishes at once with SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE. Choosing a history entry returns
 * OPEN_PART_RESULT_CODE with the entry id and middle-dot flag as extras. While a history
 * SelectionMode is active, the activity keeps a reference to it so Back ends the selection, and it
 * swaps the status bar color and hides the toolbar and the fragment's bottom navigation until the
 * mode exits.
 */
package com.evtatec.calculator.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.evtatec.calculator.R
import com.evtatec.calculator.help.HelpFragment
import com.evtatec.calculator.history.Entry
import com.evtatec.calculator.history.HistoryFragment
import com.evtatec.calculator.history.SelectionMode
import com.evtatec.calculator.symbols.SymbolListActivity
import com.evtatec.calculator.tutorial.TutorialActivity

class NavigationActivity : AppCompatActivity(), HelpFragment.IHelpActionCallback, HistoryFragment.IHistoryActionCallback, SelectionMode.ActivityCallback {

    companion object {
        const val HISTORY_ENTRY_TO_OPEN_ID = "NavigationActivityOpenPartKey"
        const val PART_TO_OPEN_HAS_MIDDLE_DOT = "NavigationActivityHasMiddleDot"
        const val OPEN_PART_RESULT_CODE = 3941
        /**
         * Equals 3942, one past OPEN_PART_RESULT_CODE, so the caller can tell the two results
         * apart.
         */
        const val SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE = OPEN_PART_RESULT_CODE + 1

        @JvmStatic
        fun start(activity: Activity, requestCode: Int) {
            // When the screen is left with Back, no result is set here, so the caller gets the
            // default result for requestCode.
            activity.startActivityForResult(Intent(activity, NavigationActivity::class.java), requestCode)
        }
    }

    /**
     * Zero means no color is saved; onSelectionModeStarted saves the window color only when this
     * is zero, so a second start does not overwrite the saved color with the selection color.
     */
    private var originalStatusBarColor: Int = 0
    /**
     * Non-null only between onSelectionModeStarted and onSelectionModeExited; onBackPressed uses
     * it to decide what Back does.
     */
    private var selectionMode: SelectionMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // skip creation if the device is in side by side config
        val isSideBySide = resources.getBoolean(R.bool.side_by_side)
        if (isSideBySide) {
            setResult(SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE)
            finish()
            // Returning here avoids adding the fragment to an activity that is already finishing.
            return
        }

        // make sure no duplicate are created when activity is recreated
        val f = supportFragmentManager.findFragmentByTag(NavigationFragment.TAG)
        val navigationFragment = if (f != null && f is NavigationFragment) f else NavigationFragment.newInstance()

        if (!navigationFragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, navigationFragment, NavigationFragment.TAG)
                .commit()
        }
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out)
    }

    // IHelpActionCallback
    override fun onTutorialRequested() {
        TutorialActivity.start(this)
    }

    override fun onSymbolListRequested() {
        SymbolListActivity.start(this)
    }

    // IHistoryActionCallback
    override fun openHistoryEntry(entry: Entry) {
        val data = Intent()
        // The caller reads these extras back using the same companion keys.
        data.putExtra(HISTORY_ENTRY_TO_OPEN_ID, entry.id)
        data.putExtra(PART_TO_OPEN_HAS_MIDDLE_DOT, entry.hasMiddleDot)

        setResult(OPEN_PART_RESULT_CODE, data)
        finish()

        // override exit transition
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
    }

    /**
     * Throws IllegalStateException if no NavigationFragment is registered under its tag, so this
     * must only run while the fragment is attached.
     */
    override fun onSelectionModeStarted(mode: SelectionMode) {
        selectionMode = mode

        // changing statubar color
        if (originalStatusBarColor == 0) {
            originalStatusBarColor = window.statusBarColor
            window.statusBarColor = ResourcesCompat.getColor(
                resources,
                R.color.history_selection_status_bar_color,
                theme
            )
        }

        // hide toolbar for selection mode
        findViewById<View>(R.id.navigation_toolbar).visibility = View.GONE

        (supportFragmentManager.findFragmentByTag(NavigationFragment.TAG) as? NavigationFragment)
            ?.hideBottomNavigation()
            ?: throw IllegalStateException("Unable to find ${NavigationFragment.TAG}")
    }

    override fun onSelectionModeExited(mode: SelectionMode) {
        selectionMode = null

        // Restores the color saved at start; resetting to zero lets the next selection mode save
        // it again.
        window.statusBarColor = originalStatusBarColor
        originalStatusBarColor = 0

        // display toolbar after selection mode
        findViewById<View>(R.id.navigation_toolbar).visibility = View.VISIBLE

        (supportFragmentManager.findFragmentByTag(NavigationFragment.TAG) as? NavigationFragment)
            ?.showBottomNavigation()
            ?: throw IllegalStateException("Unable to find ${NavigationFragment.TAG}")
    }

    override fun onBackPressed() {
        // While a selection mode is active, Back only ends it; with no mode Back leaves the
        // activity with the slide-out transition.
        selectionMode?.finish() ?: run {
            super.onBackPressed()

            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        }
    }
}
