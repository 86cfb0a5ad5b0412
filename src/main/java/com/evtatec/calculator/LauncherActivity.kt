package com.evtatec.calculator

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evtatec.calculator.analytics.UserConsentDialogFragment
import com.evtatec.calculator.settings.Settings
import com.evtatec.calculator.tutorial.isTutorialCompleted

/**
 * The app's start: without an engine it opens InvalidCertificateActivity; otherwise it asks for
 * the user's consent once, sets up analytics, then opens MainActivity (with the tutorial on a first
 * run).
 */
class LauncherActivity : AppCompatActivity(), UserConsentDialogFragment.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as CalculatorApplication
        if (!app.appModule.myScriptEngine.isPresent()) {
            InvalidCertificateActivity.start(this)
            finish()
        } else if (!Settings.isUserConsentDone(this)) {
            // After recreation the dialog is restored by the fragment manager, without its callback.
            val dialog = supportFragmentManager.findFragmentByTag(UserConsentDialogFragment.TAG) as? UserConsentDialogFragment
                ?: UserConsentDialogFragment.newInstance().also { it.show(supportFragmentManager, UserConsentDialogFragment.TAG) }
            dialog.callback = this
        } else {
            app.setupAnalytics()
            startMainActivity()
        }
    }

    override fun userConsentFinished(appAnalytics: Boolean, crashReports: Boolean) {
        (application as CalculatorApplication).initialAnalyticsSetup(appAnalytics, crashReports)
        startMainActivity()
    }

    override fun userConsentDismissed() = finish()

    private fun startMainActivity() {
        MainActivity.start(this, !isTutorialCompleted(this))
        finish()
    }
}
