/*
 * Hosts the symbol list fragment as the screen's content, and start opens this screen from any
 * context.
 */
package com.evtatec.calculator.symbols

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.evtatec.calculator.navigation.NavigationChildActivity

class SymbolListActivity : NavigationChildActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses a fragment the manager already holds under the tag, as after recreation, and only
        // adds it when it isn't attached, so no second copy is stacked.
        var fragment = supportFragmentManager.findFragmentByTag(SymbolListFragment.TAG)
        if (fragment == null) {
            fragment = SymbolListFragment.newInstance()
        }
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, SymbolListFragment.TAG)
                .commit()
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(
                Intent(context, SymbolListActivity::class.java)
            )
        }
    }
}
