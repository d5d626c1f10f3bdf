/*
 * Binds a recent-search row's text and delete views, and can collapse the whole row to zero size
 * so a hidden item takes no space in the list.
 */
package com.cysavo.smeeth.logic.holders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysavo.smeeth.R

class RecentSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val text = itemView.findViewById<TextView>(R.id.tvRrsRecentSearchText)!!
    val deleteGroup = itemView.findViewById<TextView>(R.id.tvRrsRecentSearchDeleteGroup)!!
    val delete = itemView.findViewById<ImageView>(R.id.ivRrsRecentSearchDelete)!!

    fun setItemVisible(isVisible: Boolean) {

        // The cast throws if the view has no layout params yet or they are of another type.
        val params = itemView.layoutParams as RecyclerView.LayoutParams

        params.apply {
            if (isVisible) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                width = ViewGroup.LayoutParams.MATCH_PARENT
                itemView.visibility = View.VISIBLE
            } else {
                height = 0
                width = 0
                itemView.visibility = View.GONE
            }
        }

        // Reassigning the params requests a new layout, so the size change takes effect.
        itemView.layoutParams = params
    }
}
