/*
 * Runs the consent flow in a dialog that cannot be canceled. Its content area swaps between
 * AnalyticsFragment and PersonalizeFragment, and it acts as the callback for both and forwards
 * their results to its own callback. Accepting reports both choices as true, and saving reports
 * the switch values. Declining finishes the activity and removes its task, and Back reports a
 * dismissal. Child fragments are looked up by tag so an existing one is reused. After recreation
 * only their callbacks are wired again, and onDestroyView clears them.
 */
package com.evtatec.calculator.analytics

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.evtatec.calculator.R

class UserConsentDialogFragment :
    DialogFragment(),
    AnalyticsFragment.Callback,
    PersonalizeFragment.Callback {

    interface Callback {
        fun userConsentDismissed()
        fun userConsentFinished(appAnalytics: Boolean, crashReports: Boolean)
    }

    companion object {
        const val TAG = "UserConsentDialogFragmentTag"

        @JvmStatic
        fun newInstance() = UserConsentDialogFragment()
    }

    // fragment's callback
    var callback: Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme argument is the value from the getTheme override below.
        setStyle(DialogFragment.STYLE_NORMAL, theme)
        // The dialog cannot be canceled by Back or by an outside touch. Back is instead reported
        // through the key listener in onCreateDialog.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val contentView =
            LayoutInflater.from(requireActivity()).inflate(
                R.layout.user_consent_layout,
                container,
                false
            )
        // On first creation the analytics screen is added. After recreation the fragment manager
        // restores whichever child was showing, so only the callback it lost with the old instance
        // is set again.
        if (savedInstanceState == null) {
            showAnalyticsFragment();
        } else {
            setContentFragmentCallback(this);
        }
        return contentView
    }

    override fun onDestroyView() {
        setContentFragmentCallback(null)
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle(R.string.user_consent_title)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Only ACTION_UP reports, so one Back press calls userConsentDismissed once.
                    // The down event returns false.
                    if (event.action == KeyEvent.ACTION_UP) {
                        callback?.userConsentDismissed()
                        return@setOnKeyListener true
                    }
                }
            }
            return@setOnKeyListener false
        }
        return dialog
    }

    override fun getTheme(): Int {
        return com.evtatec.android.util.R.style.AutoSize_Dialog
    }

    /**
     * AnalyticsFragment callbacks
     */

    override fun userConsentAccepted() {
        callback?.userConsentFinished(true, true)
    }

    override fun userConsentDeclined() {
        requireActivity().finishAndRemoveTask()
    }

    /**
     * PersonalizeFragment callbacks
     */

    override fun userConsentSaved(appAnalytics: Boolean, crashReports: Boolean) {
        callback?.userConsentFinished(appAnalytics, crashReports)
    }

    /**
     * Utils
     */

    private fun showAnalyticsFragment() {
        // Any AnalyticsFragment already in the child manager is reused instead of creating a new
        // one.
        val fragment = getAnalyticsFragment() ?: AnalyticsFragment.newInstance()
        fragment.callback = this
        // replace removes whatever child is in the container, with a short fade, and tags the new
        // one so the getters can find it.
        childFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short)
            .replace(R.id.user_consent_content_container, fragment, AnalyticsFragment.TAG)
            .commit()
    }

    private fun getAnalyticsFragment(): AnalyticsFragment? {
        return (childFragmentManager.findFragmentByTag(AnalyticsFragment.TAG) as? AnalyticsFragment)
    }

    override fun showPersonalizeFragment() {
        // A new PersonalizeFragment starts from the resource defaults pref_defaultAppAnalytics and
        // pref_defaultCrashReports.
        val fragment = getPersonalizeFragment() ?: run {
            val appAnalyticsEnabled = resources.getBoolean(R.bool.pref_defaultAppAnalytics)
            val crashReportEnabled = resources.getBoolean(R.bool.pref_defaultCrashReports)
            PersonalizeFragment.newInstance(appAnalyticsEnabled, crashReportEnabled)
        }
        fragment.callback = this
        childFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short)
            .replace(R.id.user_consent_content_container, fragment, PersonalizeFragment.TAG)
            .commit()
    }

    private fun getPersonalizeFragment(): PersonalizeFragment? {
        return (childFragmentManager.findFragmentByTag(PersonalizeFragment.TAG) as? PersonalizeFragment)
    }

    /**
     * Passing null detaches both children, so they stop calling into this fragment once its view
     * is gone.
     */
    private fun setContentFragmentCallback(callback: UserConsentDialogFragment?) {
        getAnalyticsFragment()?.let { fragment ->
            fragment.callback = callback
        }
        getPersonalizeFragment()?.let { fragment ->
            fragment.callback = callback
        }
    }

}
