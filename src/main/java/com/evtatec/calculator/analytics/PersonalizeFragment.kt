/*
 * Lets the user set analytics and crash-report choices on two switches and reports both through
 * one callback call when saved. The starting switch states come from the arguments written by
 * newInstance. On recreation they come instead from the state written by onSaveInstanceState under
 * the same keys. The switch fields are set in onCreateView and read by setupFromBundle, the save
 * click and onSaveInstanceState, so none of these may run before the view exists.
 */
package com.evtatec.calculator.analytics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.evtatec.calculator.R

class PersonalizeFragment : Fragment() {

    interface Callback {
        fun userConsentSaved(appAnalytics: Boolean, crashReports: Boolean)
    }

    companion object {
        const val TAG = "PersonalizeFragmentTag"

        @JvmStatic
        fun newInstance(appAnalytics: Boolean, crashReports: Boolean): PersonalizeFragment {
            return PersonalizeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(APP_ANALYTICS_ENABLED_KEY, appAnalytics)
                    putBoolean(CRASH_REPORTS_ENABLED_KEY, crashReports)
                }
            }
        }

        /**
         * These keys are shared by the arguments bundle and the saved-state bundle, so
         * setupFromBundle can read either one.
         */
        const val APP_ANALYTICS_ENABLED_KEY = "APP_ANALYTICS_ENABLED_KEY"
        const val CRASH_REPORTS_ENABLED_KEY = "CRASH_REPORTS_ENABLED_KEY"
    }

    // fragment's callback
    var callback: Callback? = null

    private lateinit var appAnalyticsSwitch: Switch

    private lateinit var crashAnalyticsSwitch: Switch

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val contentView = LayoutInflater.from(requireActivity()).inflate(
            R.layout.user_consent_personalize_layout, container, false
        )
        appAnalyticsSwitch = contentView.findViewById(R.id.user_consent_app_analytics_switch)
        crashAnalyticsSwitch = contentView.findViewById(R.id.user_consent_crash_analytics_switch)
        // Saved state wins over arguments, so toggles made before recreation are kept. With
        // neither bundle, both switches start off.
        setupFromBundle(savedInstanceState ?: arguments)
        // The listener clears itself first, so repeated taps report the switch values once.
        contentView.findViewById<View>(R.id.user_consent_save_button).let { saveButton ->
            saveButton.setOnClickListener { button ->
                button.setOnClickListener(null)
                callback?.userConsentSaved(
                    appAnalyticsSwitch.isChecked,
                    crashAnalyticsSwitch.isChecked
                )
            }
        }
        return contentView
    }

    private fun setupFromBundle(bundle: Bundle?) {
        // If the bundle is null, the elvis gives false. If the key is missing, getBoolean also
        // returns false.
        appAnalyticsSwitch.isChecked = bundle?.getBoolean(APP_ANALYTICS_ENABLED_KEY) ?: false
        crashAnalyticsSwitch.isChecked = bundle?.getBoolean(CRASH_REPORTS_ENABLED_KEY) ?: false
    }

    /**
     * The values are written after the super call, under the keys that setupFromBundle reads on
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(APP_ANALYTICS_ENABLED_KEY, appAnalyticsSwitch.isChecked)
        outState.putBoolean(CRASH_REPORTS_ENABLED_KEY, crashAnalyticsSwitch.isChecked)
    }

}
