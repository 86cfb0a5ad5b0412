/*
 * Shows the preference screen loaded from XML and keeps the summary of three list settings equal
 * to the display name of their stored choice. initPref reads each stored value and passes it to
 * setSummary, then hooks a change listener that repeats the same lookup for every new value. A
 * stored value is an index into a string array of names. Tapping the privacy policy entry opens
 * its URL, and scrollToTop scrolls the list back to its first row.
 */
package com.evtatec.calculator.settings

import android.content.SharedPreferences
import android.os.Bundle

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.evtatec.android.util.openURL
import com.evtatec.calculator.R
import com.evtatec.calculator.navigation.NavigationFragment

class SettingsFragment : PreferenceFragmentCompat(), NavigationFragment.ScrollableNavigationFragment {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)

        // Without a context or shared preferences, setup stops here and leaves summaries and the
        // click handler unset.
        val context = context ?: return
        val sharedPreferences = this.preferenceManager.sharedPreferences ?: return
        initPref(sharedPreferences, R.string.pref_approximation_key, R.array.approximationNames, Settings.getDefaultApproximationIndex(context))
        initPref(sharedPreferences, R.string.pref_decimals_shown_key, R.array.decimalsNames, Settings.getDefaultDecimalsIndex(context))
        initPref(sharedPreferences, R.string.pref_palm_rejection_key, R.array.palmRejectionNames, Settings.getDefaultPalmRejectionIndex(context))
        findPreference<Preference>(getString(R.string.pref_privacy_policy_key))?.setOnPreferenceClickListener {
            this@SettingsFragment.context?.openURL(R.string.pref_privacy_policy_url)
            true
        }
    }

    private fun initPref(sharedPref: SharedPreferences, @StringRes prefKey: Int, @ArrayRes namesArrayId: Int, defaultValueIndex: String) {
        val prefValue = sharedPref.getString(getString(prefKey), defaultValueIndex)!!
        val pref = findPreference<Preference>(getString(prefKey)) ?: return
        setSummary(pref, namesArrayId, prefValue)
        // Returning true lets the new value be saved, and the summary is updated from that value
        // first.
        pref.setOnPreferenceChangeListener { preference, value ->
            setSummary(preference, namesArrayId, value!!)
            true
        }
    }

    // The stored value is an index into the names array
    private fun setSummary(preference: Preference, @ArrayRes namesArrayId: Int, value: Any?) {
        if (value is String) {
            val names = resources.getStringArray(namesArrayId)
            val index = value.toInt()
            // A value of "2" with a three-name array shows names[2]; an index outside the array
            // leaves the summary as it was.
            if (index in names.indices) {
                preference.summary = names[index]
            }
        }
    }

    override fun scrollToTop() {
        listView?.smoothScrollToPosition(0)
    }

    companion object {
        @JvmStatic
        fun newInstance(): SettingsFragment = SettingsFragment()
        const val TAG = "SettingsFragment"
    }
}
