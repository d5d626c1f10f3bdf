/*
 * Holds a search-result row's picture, nickname and text views; the !! lookups make the holder
 * fail at creation if the layout lacks any of these ids.
 */
package com.cysavo.smeeth.logic.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysavo.smeeth.R

class SearchDataViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val picture = itemView.findViewById<ImageView>(R.id.ivRsdDataSearchPicture)!!
    val nickname = itemView.findViewById<TextView>(R.id.tvRsdDataSearchNickname)!!
    val text = itemView.findViewById<TextView>(R.id.tvRsdDataSearchText)!!
}
