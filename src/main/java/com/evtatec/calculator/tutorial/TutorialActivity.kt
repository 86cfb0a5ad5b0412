/*
 * Hosts a TutorialFragment under a fixed tag and tracks whether the tutorial was already
 * completed. That flag comes from the saved state on recreation, or otherwise from the launching
 * intent. It decides whether the up button is shown and is passed, inverted, to the fragment. The
 * companion functions write the flag into an intent and launch this activity.
 */
package com.evtatec.calculator.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.evtatec.calculator.navigation.NavigationChildActivity

class TutorialActivity : NavigationChildActivity() {

    private var alreadyCompleted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if already showed once
        alreadyCompleted = if (savedInstanceState != null) {
            savedInstanceState.getBoolean(TUTORIAL_ALREADY_COMPLETED)
        } else {
            // A missing extra defaults to true, so an intent not prepared by setupIntent is
            // treated as already completed.
            intent.getBooleanExtra(TUTORIAL_ALREADY_COMPLETED, true)
        }

        // The up button appears only when the tutorial was completed before.
        supportActionBar!!.setDisplayHomeAsUpEnabled(alreadyCompleted)

        // Default result
        setResult(Activity.RESULT_CANCELED)

        // Looking the fragment up by tag lets a recreated activity reuse the restored fragment
        // instead of adding a second one.
        val fragment = supportFragmentManager.findFragmentByTag(TUTORIAL_FRAGMENT_TAG) ?: TutorialFragment.newInstance(!alreadyCompleted)
        if (!fragment.isAdded) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(android.R.id.content, fragment, TUTORIAL_FRAGMENT_TAG)
                    .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(TUTORIAL_ALREADY_COMPLETED, alreadyCompleted)
    }

    companion object {
        private const val TUTORIAL_ALREADY_COMPLETED = "TutorialAlreadyCompleted"
        private const val TUTORIAL_FRAGMENT_TAG = "TutorialFragmentTag"

        @JvmStatic
        fun setupIntent(intent: Intent, firstLaunch: Boolean) {
            // Stores the inverse: firstLaunch true means not yet completed.
            intent.putExtra(TUTORIAL_ALREADY_COMPLETED, !firstLaunch)
        }

        @JvmStatic
        @JvmOverloads
        fun start(context: Context, firstLaunch: Boolean = false) {
            val intent = Intent(context, TutorialActivity::class.java)
            setupIntent(intent, firstLaunch)
            context.startActivity(intent)
        }

        @JvmStatic
        fun startForResult(activity: Activity, firstLaunch: Boolean, requestCode: Int) {
            val intent = Intent(activity, TutorialActivity::class.java)
            setupIntent(intent, firstLaunch)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
