/*
 * Shows the tutorial as a paged sequence of slide fragments, either inside a dialog or embedded
 * full screen, with back, next and done controls. onCreateView reads the launch flag from the
 * arguments, builds the pager adapter from the application's media player configurer and restores
 * the current step. onStart wires the page indicator and button listeners and, in dialog mode,
 * sizes the window after layout; onStop removes all of them again. Each page selection restarts
 * that slide's video and recomputes which buttons show, and finishing marks the tutorial completed
 * before closing the dialog or the host activity.
 */
package com.evtatec.calculator.tutorial

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.evtatec.calculator.IMediaPlayerConfigurer
import com.evtatec.calculator.navigation.IFullScreenFragment

class TutorialFragment : DialogFragment(), ViewPager.OnPageChangeListener, IFullScreenFragment {

    companion object {
        private const val CURRENT_STEP_KEY = "CURRENT_STEP_KEY"

        @JvmStatic
        fun newInstance(firstLaunch: Boolean): TutorialFragment {
            val tutorialFragment = TutorialFragment()
            tutorialFragment.arguments = Bundle().apply {
                putBoolean(TUTORIAL_ALREADY_COMPLETED, firstLaunch)
            }
            return tutorialFragment
        }

        const val TAG = "TutorialFragmentTag"
    }

    /**
     * Decides whether the done button can appear on the last page; it stays false until
     * onCreateView reads the arguments.
     */
    private var firstLaunch: Boolean = false
    private lateinit var viewPager: ViewPager
    private lateinit var tutorialPagerAdapter: TutorialPagerAdapter
    private lateinit var pageIndicator: PageIndicator
    private lateinit var nextButton: View
    private lateinit var backButton: View
    private lateinit var doneButton: View

    override fun getTitle(): Int = R.string.tutorial_activity_name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arguments?.let {
            firstLaunch = it.getBoolean(TUTORIAL_ALREADY_COMPLETED)
        } ?: throw IllegalStateException("Fragment should be created using newInstance")
        val view: View = requireNotNull(inflater.inflate(R.layout.tutorial_fragment, container, false))
        // setup instance variables
        val mediaPlayerConfigurer: IMediaPlayerConfigurer = requireActivity().application.let {
            (it as IMediaPlayerConfigurer.Provider).mediaPlayerConfigurer
        }
        // The application must implement IMediaPlayerConfigurer.Provider for the cast above to
        // succeed; the adapter passes this configurer to every slide it instantiates.
        tutorialPagerAdapter = TutorialPagerAdapter(childFragmentManager, mediaPlayerConfigurer)
        viewPager = view.findViewById(R.id.tutorial_pager)
        viewPager.adapter = tutorialPagerAdapter
        // Restores the step written in onSaveInstanceState, falling back to the first page on a
        // fresh start.
        viewPager.currentItem = if (savedInstanceState != null) savedInstanceState.getInt(CURRENT_STEP_KEY, 0) else 0
        pageIndicator = view.findViewById(R.id.tutorial_pager_indicator)
        doneButton = view.findViewById(R.id.tutorial_done_button)
        nextButton = view.findViewById(R.id.tutorial_next_button)
        backButton = view.findViewById(R.id.tutorial_back_button)
        // Applies only in dialog mode: it drops the title bar and keeps outside taps from
        // dismissing the tutorial.
        dialog?.let {
            it.window?.requestFeature(Window.FEATURE_NO_TITLE)
            it.setCanceledOnTouchOutside(false)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Listeners are attached here and detached in onStop, so they exist only while the
        // fragment is started.
        pageIndicator.setPageChangeListener(this)
        pageIndicator.setViewPager(viewPager)
        doneButton.setOnClickListener { onDoneButtonClicked() }
        nextButton.setOnClickListener { onNextButtonClicked() }
        backButton.setOnClickListener { onBackButtonClicked() }
        // Sets button visibility for the page already showing, before any page change arrives.
        updateButtonsState(viewPager.currentItem)
        if (dialog != null) {
            val decorView = activity?.window?.decorView
            // Posted so the decor view has been measured; e.g. a 1080x1920 decor with a 900 px
            // maximum and a 120 px control bar gives a 900x1020 window.
            decorView?.post {
                dialog?.window?.let { window ->
                    val maxTutorialDialogSize = resources.getDimensionPixelSize(R.dimen.tutorial_dialog_max_size)
                    val controlBarSize = resources.getDimensionPixelSize(R.dimen.tutorial_control_bar_size)
                    window.setLayout(
                        decorView.measuredWidth.coerceAtMost(maxTutorialDialogSize),
                        decorView.measuredHeight.coerceAtMost(maxTutorialDialogSize) + controlBarSize
                    )
                }
                // Cancelling the dialog, for example with the back key, is forwarded to the
                // activity's back handling.
                dialog?.setOnCancelListener { onDialogCancelled() }
            }
        }
    }

    private fun onDialogCancelled() = activity?.onBackPressed()

    /**
     * With four pages, position 0 hides back, position 3 hides next and shows done only on a first
     * launch, and positions 1 and 2 show both back and next.
     */
    private fun updateButtonsState(position: Int) {
        val allowBack = position != 0
        backButton.visibility = if (allowBack) View.VISIBLE else View.GONE
        val allowNext = position != tutorialPagerAdapter.count - 1
        nextButton.visibility = if (allowNext) View.VISIBLE else View.GONE
        doneButton.visibility = if (firstLaunch && !allowNext) View.VISIBLE else View.GONE
    }

    private fun onDoneButtonClicked() {
        setTutorialCompleted(context)
        // dismiss returns Unit, so the elvis branch runs only when there is no dialog, and then
        // the host activity is finished with RESULT_OK.
        dialog?.dismiss() ?: activity?.let {
            it.setResult(Activity.RESULT_OK)
            it.finish()
        }
    }

    private fun onNextButtonClicked() {
        val nextItem = viewPager.currentItem + 1
        // Bounds checks keep next and back from moving past the last or first page.
        if (nextItem < tutorialPagerAdapter.count) {
            viewPager.currentItem = nextItem
        }
    }

    private fun onBackButtonClicked() {
        val previousItem = viewPager.currentItem - 1
        if (previousItem >= 0) {
            viewPager.currentItem = previousItem
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

    override fun onPageSelected(position: Int) {
        // getItem returns the cached slide once it is instantiated, otherwise a new unattached
        // instance.
        tutorialPagerAdapter.getItem(position).restartVideo()
        updateButtonsState(position)
    }

    override fun onPageScrollStateChanged(state: Int) { }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so onCreateView can reopen at the same step after recreation.
        outState.putInt(CURRENT_STEP_KEY, viewPager.currentItem)
    }

    override fun onStop() {
        // Mirrors onStart by detaching every listener and the pager from the indicator.
        dialog?.setOnCancelListener(null)
        doneButton.setOnClickListener(null)
        nextButton.setOnClickListener(null)
        backButton.setOnClickListener(null)
        pageIndicator.setViewPager(null)
        pageIndicator.setPageChangeListener(null)
        super.onStop()
    }

    override fun onDestroy() {
        // Clears the configurer held by the adapter, so slides instantiated afterwards receive
        // null.
        tutorialPagerAdapter.resetMediaPlayerConfigurer()
        super.onDestroy()
    }

    override fun getFullScreenFragmentTag(): String = TAG
}
