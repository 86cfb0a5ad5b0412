/*
 * Full-screen fragment that shows the symbol reference list. It inflates its layout, gives the
 * RecyclerView a SymbolListAdapter and a divider decoration, and reports its title and tag to the
 * navigation interface.
 */
package com.evtatec.calculator.symbols

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.evtatec.calculator.navigation.IFullScreenFragment
import com.evtatec.calculator.tutorial.R

class SymbolListFragment : androidx.fragment.app.Fragment(), IFullScreenFragment {

    @StringRes
    override fun getTitle(): Int = R.string.symbols_activity_name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.symbol_list_fragment_layout, container, false)
        // If the layout has no view with this id, no adapter is set and the root is still
        // returned.
        rootView?.findViewById<RecyclerView>(R.id.math_symbol_list)?.apply {
            adapter = SymbolListAdapter()
            // The divider color is resolved against the current theme, and its thickness is read
            // in pixels from the dimension resource.
            addItemDecoration(
                SymbolListDecoration(
                    ResourcesCompat.getColor(this@apply.resources, com.evtatec.calculator.common.R.color.divider_color, this@apply.context?.theme),
                    this@apply.resources.getDimension(com.evtatec.calculator.common.R.dimen.divider_size)))
        }
        return rootView
    }

    override fun getFullScreenFragmentTag(): String = TAG

    companion object {
        @JvmStatic
        fun newInstance(): SymbolListFragment = SymbolListFragment()
        const val TAG = "SymbolListFragment"
    }
}
