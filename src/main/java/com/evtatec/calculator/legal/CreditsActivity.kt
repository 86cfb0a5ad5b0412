/*
 * Lists the credits and opens the chosen one, either in a detail pane beside the list or in a
 * separate CreditDetailActivity. Whether the pane exists is read from the inflated layout and
 * passed to the adapter. When the pane exists, the adapter also tracks and highlights the selected
 * row. A row tap updates that selection and calls onCreditClicked. onCreditClicked reuses the
 * tagged CreditDetailFragment if there is one, otherwise creates and commits a new one.
 */
package com.evtatec.calculator.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.evtatec.calculator.navigation.NavigationChildActivity

class CreditsActivity : NavigationChildActivity() {

    /**
     * True only when the current layout contains credit_detail_container, the two-pane case.
     */
    private var hasDetailPane = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(resources.getString(R.string.credits_activity_name))
        setContentView(R.layout.credits_activity)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // findViewById returns null when the layout has no view with that id.
        hasDetailPane = findViewById<View>(R.id.credit_detail_container) != null
        findViewById<RecyclerView>(R.id.credits_list).apply {
            adapter =
                CreditsAdapter(
                    { onCreditClicked(it) },
                    hasDetailPane
                )
            addItemDecoration(DividerItemDecoration(this@CreditsActivity, DividerItemDecoration.VERTICAL))
        }
    }

    private fun onCreditClicked(credit: CreditData) {
        if (hasDetailPane) {
            // Find or create the detail fragment
            val fragment = supportFragmentManager.findFragmentByTag(CreditDetailFragment.TAG)
                ?: CreditDetailFragment.newInstance(credit.title, credit.content)

            // A fragment found by its tag is already in the container, so only a new one is
            // committed.
            if (!fragment.isAdded) {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.credit_detail_container, fragment, CreditDetailFragment.TAG)
                    .commit()
            }
            (fragment as CreditDetailFragment).setCreditData(credit)
        } else {
            CreditDetailActivity.start(this, credit)
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, CreditsActivity::class.java))
        }
    }


    /**
     * Binds each entry of CREDITS to a row; when displaySelected is false, no row is ever marked
     * selected. A null mClickListener still lets taps update the selection.
     */
    class CreditsAdapter(
        private val mClickListener: ((CreditData) -> Unit)?,
        private val displaySelected: Boolean
    ) :
        RecyclerView.Adapter<CreditsAdapter.ViewHolder>() {
        /**
         * Holds the currently highlighted row view so the next tap can clear it directly without
         * rebinding.
         */
        private var currentSelectedView: View? = null
        /**
         * NO_POSITION matches no bound position, so no row starts highlighted.
         */
        private var selectedPosition = RecyclerView.NO_POSITION

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(parent)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = CREDITS[position]
            // A recycled row shows the selection of the position it is bound to, not its last one.
            holder.itemView.isSelected = displaySelected && position == selectedPosition
            // Recorded so that a tap after scrolling clears the view that now shows the selection.
            if (holder.itemView.isSelected) currentSelectedView = holder.itemView

            // The listener keeps this bind's position and data: after tapping row 0, tapping row 2
            // clears row 0's view, selects row 2's view, sets selectedPosition to 2 and passes
            // CREDITS[2] on.
            holder.bind(data, View.OnClickListener { view ->
                if (displaySelected) {
                    // Update selected item
                    currentSelectedView?.apply {
                        isSelected = false
                    }
                    view?.isSelected = true
                    currentSelectedView = view
                    selectedPosition = position
                }
                // Notify the click listener of the selected credit
                mClickListener?.invoke(data)
            })

        }

        /**
         * The list is fixed, so the count is the array size, 14 entries.
         */
        override fun getItemCount() = CREDITS.size

        class ViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.credits_button, parent, false)
        ) {
            /**
             * The lookup runs once per holder, on the first bind, rather than on every bind.
             */
            private val creditLabel: TextView by lazy {
                itemView.findViewById(R.id.credit_item)
            }

            fun bind(credit: CreditData, listener: View.OnClickListener) {
                creditLabel.setText(credit.title)
                creditLabel.setOnClickListener(listener)
            }
        }

        companion object {

            /**
             * Array order is display order; an adapter position indexes this array directly.
             */
            private val CREDITS = arrayOf(
                CreditData(R.string.credits_aosp_title, R.string.credits_aosp_content),
                CreditData(R.string.credits_firebase_title, R.string.credits_firebase_content),
                CreditData(R.string.credits_crashlytics_title, R.string.credits_crashlytics_content),
                CreditData(R.string.credits_mdc_title, R.string.credits_mdc_content),
                CreditData(R.string.credits_kotlin_title, R.string.credits_kotlin_content),
                CreditData(R.string.credits_gson_title, R.string.credits_gson_content),
                CreditData(R.string.credits_leakcanary_title, R.string.credits_leakcanary_content),
                CreditData(R.string.credits_ejml_title, R.string.credits_ejml_content),
                CreditData(R.string.credits_roboto_title, R.string.credits_roboto_content),
                CreditData(R.string.credits_libffi_title, R.string.credits_libffi_content),
                CreditData(R.string.credits_dtoa_title, R.string.credits_dtoa_content),
                CreditData(R.string.credits_miniz_title, R.string.credits_miniz_content),
                CreditData(R.string.credits_xxhash_title, R.string.credits_xxhash_content),
                CreditData(R.string.credits_libc_title, R.string.credits_libc_content)
            )
        }
    }
}
