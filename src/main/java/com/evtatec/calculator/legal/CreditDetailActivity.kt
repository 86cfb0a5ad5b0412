/*
 * Shows one credit's detail on its own screen, for when the credits list has no detail pane beside
 * it. start puts the credit's title and content string resource ids into the intent under the
 * fragment's argument keys. onCreate reads them back and places a CreditDetailFragment in the
 * container, but only on a fresh start.
 */
package com.evtatec.calculator.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evtatec.calculator.navigation.NavigationChildActivity

class CreditDetailActivity : NavigationChildActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.credit_detail_activity)

        // requireNotNull throws if the theme supplies no action bar.
        requireNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)

        // With saved state, the fragment manager restores the existing fragment, so adding one
        // here would stack a duplicate.
        savedInstanceState ?: run {
            // Find or create the detail fragment
            val fragment = supportFragmentManager.findFragmentByTag(CreditDetailFragment.TAG)
                ?: CreditDetailFragment.newInstance(
                    intent.getIntExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_TITLE, -1),
                    intent.getIntExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_DESCRIPTION, -1)
                )

            // A fragment found by its tag is already added, so committing it again is skipped.
            if (!fragment.isAdded) {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.credit_detail_container, fragment, CreditDetailFragment.TAG)
                    .commit()
            }
        }
    }

    companion object {

        @JvmStatic
        fun start(context: Context, credit: CreditData) {
            context.startActivity(
                Intent(context, CreditDetailActivity::class.java).apply {
                    putExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_TITLE, credit.title)
                    putExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_DESCRIPTION, credit.content)
                }
            )
        }
    }
}
