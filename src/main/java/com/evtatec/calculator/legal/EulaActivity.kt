/*
 * Shows the EULA as HTML in a text view whose links respond to taps. start launches the screen.
 * onCreate sets the title, the layout and the up button, then fills in the text.
 */
package com.evtatec.calculator.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.evtatec.calculator.navigation.NavigationChildActivity
import com.evtatec.ktx.getHtml

class EulaActivity : NavigationChildActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(resources.getString(R.string.eula_activity_name))
        setContentView(R.layout.eula_activity)
        // The !! throws if the theme supplies no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val eulaContent = findViewById<TextView>(R.id.eula_content).apply {
            movementMethod = LinkMovementMethod.getInstance()
            setLinksClickable(true)
        }
        // The text is read through the text view's own resources.
        eulaContent.text = eulaContent.resources.getHtml(R.string.calculator_eula)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, EulaActivity::class.java))
        }
    }
}
