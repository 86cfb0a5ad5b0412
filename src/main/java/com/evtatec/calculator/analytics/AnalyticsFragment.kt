/*
 * Inflates the first consent screen and turns each of its three buttons into one call on callback:
 * show the personalize screen, decline, or accept. Each click listener removes itself before
 * forwarding, so a button reports at most once per created view. While callback is null, clicks
 * are still used up but nothing is reported. The explanation text gets link movement so that links
 * inside it respond to taps.
 */
package com.evtatec.calculator.analytics

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evtatec.calculator.R

class AnalyticsFragment : Fragment() {

    interface Callback {
        fun userConsentAccepted()
        fun showPersonalizeFragment()
        fun userConsentDeclined()
    }

    companion object {
        const val TAG = "AnalyticsFragmentTag"

        @JvmStatic
        fun newInstance() = AnalyticsFragment()
    }

    // fragment's callback
    var callback: Callback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated from the activity's inflater, not the one passed in, and is not
        // attached to container.
        val contentView = LayoutInflater.from(requireActivity()).inflate(
            R.layout.user_consent_analytics_layout, container, false
        )
        // The view is cleared as the click listener before callback is called, so a quick second
        // tap cannot send the same event again.
        contentView.findViewById<View>(R.id.user_consent_personalize_button).let { personalizeButton ->
            personalizeButton.setOnClickListener { button ->
                button.setOnClickListener(null)
                callback?.showPersonalizeFragment()
            }
        }
        contentView.findViewById<View>(R.id.user_consent_cancel_button).let { cancelButton ->
            cancelButton.setOnClickListener { button ->
                button.setOnClickListener(null)
                callback?.userConsentDeclined()
            }
        }
        contentView.findViewById<View>(R.id.user_consent_i_understand_button).let { understandButton ->
            understandButton.setOnClickListener { button ->
                button.setOnClickListener(null)
                callback?.userConsentAccepted()
            }
        }
        // With a nullable lookup, a layout without this view just skips the link setup.
        contentView.findViewById<TextView?>(R.id.user_consent_explanation2)?.let { privacyLinks ->
            privacyLinks.movementMethod = LinkMovementMethod.getInstance()
        }
        return contentView
    }

}
