/*
 * Defines the two row holders for the symbol list. One inflates the category heading layout and
 * sets its label. The other inflates the symbol row layout and shows a whole string array as one
 * line of text. Both inflate without attaching and leave that to the RecyclerView.
 */
package com.evtatec.calculator.symbols

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evtatec.calculator.symbols.SymbolListEntity.Category
import com.evtatec.calculator.symbols.SymbolListEntity.List
import com.evtatec.calculator.tutorial.R

sealed class SymbolListEntityViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

    class CategoryViewHolder(parent: ViewGroup) : SymbolListEntityViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.symbol_list_category, parent, false)) {

        private val categoryLabel: TextView = itemView.findViewById(R.id.symbol_list_category_label)

        fun bind(entity: Category) {
            categoryLabel.setText(entity.categoryLabelRes)
        }
    }

    class ListViewHolder(parent: ViewGroup) : SymbolListEntityViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.symbol_list_items, parent, false)) {

        private val symbolsLabel: TextView = itemView.findViewById(R.id.symbol_list_items)

        /**
         * Joins the array with eight spaces between items, so ["+", "-"] gives "+        -"; an
         * empty array gives empty text.
         */
        fun bind(entity: List) {
            val symbols = itemView.resources.getStringArray(entity.listRes)
            val builder = StringBuilder()
            for (i in symbols.indices) {
                if (i > 0) {
                    builder.append("        ")
                }
                builder.append(symbols[i])
            }
            symbolsLabel.text = builder.toString()
        }
    }
}
