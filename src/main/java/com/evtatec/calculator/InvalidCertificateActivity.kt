/*
 * Shows a screen with one button that, while the activity is started, hands the activity to
 * openPlayStore; start launches it from a Context. The button is looked up in onCreate, and its
 * listener is set in onStart and cleared in onStop.
 */
package com.evtatec.calculator

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evtatec.android.util.openPlayStore

class InvalidCertificateActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, InvalidCertificateActivity::class.java))
        }
    }

    /**
     * Assigned in onCreate, so onStart and onStop can use it without a null check.
     */
    private lateinit var gotoStoreButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invalid_certificate_activity)
        gotoStoreButton = findViewById(R.id.invalid_certificate_goto_store)
    }

    override fun onStart() {
        super.onStart()
        gotoStoreButton.setOnClickListener {
            openPlayStore(this)
        }
    }

    override fun onStop() {
        gotoStoreButton.setOnClickListener(null)
        super.onStop()
    }

}
