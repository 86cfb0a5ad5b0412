/*
 * Shows a credit's title as the host activity's title and its content as HTML with tappable links.
 * Both are string resource ids carried in the arguments bundle. onCreate reads them and hands them
 * to setCreditData, which stores them, writes them back into the arguments and binds the text.
 * Binding runs from both setCreditData and onCreateView because either may come first; until the
 * view exists, creditContent is null and the bind does nothing.
 */
package com.evtatec.calculator.legal

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.evtatec.ktx.getHtml

class CreditDetailFragment : Fragment() {
    private lateinit var data: CreditData
    private var creditContent: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be set, as newInstance does; a fragment created without them throws here.
        val bundle = requireNotNull(arguments)
        val title = bundle.getInt(CREDIT_DETAILS_INTENT_TITLE)
        val content = bundle.getInt(CREDIT_DETAILS_INTENT_DESCRIPTION)
        setCreditData(CreditData(title, content))
    }

    fun setCreditData(credit: CreditData) {
        data = credit
        // Writing back into the arguments makes a recreated fragment restore the credit shown
        // last, not the one it was created with.
        arguments?.putInt(CREDIT_DETAILS_INTENT_TITLE, credit.title)
        arguments?.putInt(CREDIT_DETAILS_INTENT_DESCRIPTION, credit.content)
        activity?.setTitle(getString(data.title))
        bindCreditContent()
    }

    private fun bindCreditContent() {
        // Null before onCreateView has run, so the text is set later, when the view is made.
        creditContent?.apply {
            text = this@CreditDetailFragment.resources.getHtml(data.content)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = requireNotNull(inflater.inflate(R.layout.credit_detail, container, false))
        creditContent = view.findViewById<TextView>(R.id.credit_details_content).apply {
            // LinkMovementMethod makes the links in the HTML text respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
            setLinksClickable(true)
        }
        bindCreditContent()
        return view
    }

    companion object {
        const val TAG = "CreditDetailFragment"
        /**
         * These keys are also used as the activity's intent extra names, so the same values carry
         * both.
         */
        const val CREDIT_DETAILS_INTENT_TITLE = "CreditDetailActivity#Title"
        const val CREDIT_DETAILS_INTENT_DESCRIPTION = "CreditDetailActivity#Description"

        @JvmStatic
        fun newInstance(@StringRes titleRes: Int, @StringRes contentRes: Int): CreditDetailFragment {
            return CreditDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(CREDIT_DETAILS_INTENT_TITLE, titleRes)
                    putInt(CREDIT_DETAILS_INTENT_DESCRIPTION, contentRes)
                }
            }
        }
    }
}
