/*
 * Shows a help screen with the app version and six buttons. Tutorial and symbol-list clicks go to
 * the host activity through IHelpActionCallback. Support and website clicks open URLs, and credits
 * and license clicks start their own activities. Views are looked up in onCreateView, click
 * listeners are attached in onStart and removed in onStop, and the callback is captured in
 * onAttach and cleared in onDetach.
 */
package com.evtatec.calculator.help

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evtatec.android.util.openURL
import com.evtatec.calculator.R
import com.evtatec.calculator.legal.CreditsActivity
import com.evtatec.calculator.legal.EulaActivity
import com.evtatec.calculator.navigation.NavigationFragment
import kotlin.jvm.JvmStatic

class HelpFragment : NavigationFragment.ScrollableNavigationFragment, Fragment() {

    /**
     * The host activity implements this, and onAttach picks it up with a cast; a host without it
     * leaves the tutorial and symbol buttons doing nothing.
     */
    interface IHelpActionCallback {
        fun onTutorialRequested()
        fun onSymbolListRequested()
    }

    /**
     * Computed once, on first read in onCreateView: empty when there is no context or package
     * info, otherwise versionName, a dot and 1119, e.g. "2.0" becomes "2.0.1119".
     */
    private val version: String by lazy {
        val info = context?.packageManager?.getPackageInfo(context?.packageName ?: "", 0)
        if (info == null) "" else String.format("%s.%d", info.versionName, 1119)
    }

    /**
     * Assigned in onCreateView; onStart and onStop dereference these, so they must run only after
     * the view has been created.
     */
    private lateinit var tutorialButton: View
    private lateinit var symbolsButton: View
    private lateinit var supportButton: View
    private lateinit var websiteButton: View
    private lateinit var creditsButton: View
    private lateinit var licenseButton: View

    /**
     * Null when the host lacks the interface or after onDetach; the click handlers use safe calls,
     * so clicks are ignored then.
     */
    private var actionCallback: IHelpActionCallback? = null

    companion object {
        const val TAG = "HelpFragmentTag"

        @JvmStatic
        fun newInstance(): HelpFragment = HelpFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requireNotNull throws IllegalArgumentException instead of returning a null view.
        val view = requireNotNull(inflater.inflate(R.layout.help_fragment_layout, container, false))

        val appVersion = view.findViewById<TextView>(R.id.app_version)
        // The version label is optional here (safe call), whereas each of the six buttons below is
        // required and a missing id throws.
        appVersion?.text = resources.getString(R.string.help_app_version, version)

        tutorialButton = requireNotNull(view.findViewById<View>(R.id.help_tutorial_button))
        symbolsButton = requireNotNull(view.findViewById<View>(R.id.help_symbols_button))
        supportButton = requireNotNull(view.findViewById<View>(R.id.help_support_button))
        websiteButton = requireNotNull(view.findViewById<View>(R.id.help_website_button))
        creditsButton = requireNotNull(view.findViewById<View>(R.id.help_credits_button))
        licenseButton = requireNotNull(view.findViewById<View>(R.id.help_license_button))

        return view
    }

    override fun onStart() {
        super.onStart()

        // Listeners exist only between onStart and onStop, so clicks are handled only while the
        // fragment is started.
        tutorialButton.setOnClickListener { onTutorialButtonClicked() }
        symbolsButton.setOnClickListener { onSymbolsButtonClicked() }
        supportButton.setOnClickListener { onSupportButtonClicked() }
        websiteButton.setOnClickListener { onWebsiteButtonClicked() }
        creditsButton.setOnClickListener { onCreditsButtonClicked() }
        licenseButton.setOnClickListener { onLicenseButtonClicked() }
    }

    override fun onStop() {
        tutorialButton.setOnClickListener(null)
        symbolsButton.setOnClickListener(null)
        supportButton.setOnClickListener(null)
        websiteButton.setOnClickListener(null)
        creditsButton.setOnClickListener(null)
        licenseButton.setOnClickListener(null)

        super.onStop()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Reads activity rather than the context parameter; if activity is null, nothing is cast,
        // no warning is logged and actionCallback keeps its previous value.
        activity?.let {
            actionCallback = it as? IHelpActionCallback
            if (actionCallback == null) {
                Log.w("", "Owning activity should implement ${IHelpActionCallback::class.java.name}")
            }
        }
    }

    override fun onDetach() {
        actionCallback = null
        super.onDetach()
    }

    /**
     * Looks the scroll view up on each call, so this does nothing before the view exists or if the
     * layout has no help_scrollable.
     */
    override fun scrollToTop() {
        val scrollView = view?.findViewById<ScrollView>(R.id.help_scrollable)
        scrollView?.smoothScrollTo(0, 0)
    }

    private fun onTutorialButtonClicked() {
        actionCallback?.onTutorialRequested()
    }

    private fun onSymbolsButtonClicked() {
        actionCallback?.onSymbolListRequested()
    }

    private fun onSupportButtonClicked() {
        // Skipped when the fragment has no context; openURL receives a string resource id, not the
        // URL text.
        context?.let { openURL(it, R.string.calculator_support_url) }
    }

    private fun onWebsiteButtonClicked() {
        context?.let { openURL(it, R.string.calculator_website_url) }
    }

    private fun onCreditsButtonClicked() {
        context?.let { CreditsActivity.start(it) }
    }

    private fun onLicenseButtonClicked() {
        EulaActivity.start(context!!)
    }
}
