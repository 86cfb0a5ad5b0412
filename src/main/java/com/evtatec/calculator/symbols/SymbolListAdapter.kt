/*
 * Feeds a RecyclerView from a fixed array in which each category heading is followed by its list
 * of symbols. getItemViewType picks the row kind from the entry's subtype, and onCreateViewHolder
 * builds the matching holder. onBindViewHolder then binds the entry at the same position, so the
 * cast there fits the holder.
 */
package com.evtatec.calculator.symbols

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evtatec.calculator.symbols.SymbolListEntity.Category
import com.evtatec.calculator.symbols.SymbolListEntity.List
import com.evtatec.calculator.tutorial.R

class SymbolListAdapter : RecyclerView.Adapter<SymbolListEntityViewHolder>() {

    /**
     * Eight Category and List pairs make 16 rows; the order here is the display order, and each
     * heading must stay directly before its list.
     */
    private val symbolList = arrayOf(
            Category(R.string.symbols_basic_operation_category),
            List(R.array.symbols_basic_operation_list),
            Category(R.string.symbols_power_roots_category),
            List(R.array.symbols_power_roots_list),
            Category(R.string.symbols_misc_category),
            List(R.array.symbols_misc_list),
            Category(R.string.symbols_brackets_category),
            List(R.array.symbols_brackets_list),
            Category(R.string.symbols_trigonometry_category),
            List(R.array.symbols_trigonometry_list),
            Category(R.string.symbols_inverse_trigonometry_category),
            List(R.array.symbols_inverse_trigonometry_list),
            Category(R.string.symbols_logarithms_category),
            List(R.array.symbols_logarithms_list),
            Category(R.string.symbols_constants_category),
            List(R.array.symbols_constants_list))

    init {
        // Stable ids come from getItemId, so ids must stay distinct across rows.
        setHasStableIds(true)
    }

    /**
     * Any view type other than CATEGORY or LIST_ITEM throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolListEntityViewHolder =
        when (viewType) {
            CATEGORY -> SymbolListEntityViewHolder.CategoryViewHolder(parent)
            LIST_ITEM -> SymbolListEntityViewHolder.ListViewHolder(parent)
            else -> throw IllegalArgumentException()
        }

    override fun onBindViewHolder(holder: SymbolListEntityViewHolder, position: Int) {
        val symbolListEntity = symbolList[position]
        when (holder) {
            is SymbolListEntityViewHolder.CategoryViewHolder ->
                holder.bind(symbolListEntity as Category)
            is SymbolListEntityViewHolder.ListViewHolder ->
                holder.bind(symbolListEntity as List)
        }
    }

    override fun getItemViewType(position: Int): Int = when (symbolList[position]) {
        is Category -> CATEGORY
        is List -> LIST_ITEM
    }

    /**
     * Each entry's hashCode becomes its id, so two equal entries would share an id.
     */
    override fun getItemId(position: Int) = symbolList[position].hashCode().toLong()

    override fun getItemCount(): Int = symbolList.size

    companion object {
        const val CATEGORY = 0
        const val LIST_ITEM = 1
    }
}
