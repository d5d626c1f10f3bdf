/*
 * Holds the image view of a recent-picture row, looked up once when the holder is built.
 */
package com.cysavo.smeeth.logic.holders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cysavo.smeeth.R

class PictureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val picture = itemView.findViewById<ImageView>(R.id.ivRrhRecentPicture)!!
}
