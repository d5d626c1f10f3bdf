/*
 * Holds the text view of a title row, failing at construction if the layout lacks it.
 */
package com.cysavo.smeeth.logic.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysavo.smeeth.R

class TitleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    val title = itemView.findViewById<TextView>(R.id.tvRstTitleText)!!
}
