/*
 * Keeps a list of recent search texts in which index 0 is an empty placeholder, drawn as a header
 * with a history icon. Each later entry is drawn as a tappable text row with a delete button.
 * addRecent and removeItem change the list, refresh the whole view and then write the full list to
 * ACache under "searchRecentSave". Tapping a text passes it to the StringCallback, and tapping
 * delete removes that row.
 */
package com.cysavo.smeeth.logic.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding3.view.clicks
import com.cysavo.smeeth.R
import com.cysavo.smeeth.logic.ACache
import com.cysavo.smeeth.logic.holders.PictureViewHolder
import com.cysavo.smeeth.logic.holders.RecentSearchViewHolder
import com.cysavo.smeeth.logic.listener.StringCallback
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

/**
 * 最近的搜索列表
 */
class RecentSearchAdapter(
        private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_HEAD = 1
        private const val VIEW_TYPE_NORMAL = 2
    }

    private val cache: ACache = ACache.get(context)
    private var recentList = ArrayList<String>()
    private var listener: StringCallback? = null

    init {
        // Index 0 is reserved for the header, so stored texts start at index 1. getItemViewType
        // relies on this to treat position 0 as the header.
        recentList.add("")
    }

    fun setListener(listener: StringCallback) {
        this.listener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder = if (VIEW_TYPE_HEAD == viewType) {
            val v: View = LayoutInflater.from(context).inflate(R.layout.recyclerview_recent_head, viewGroup, false)
            // Header rows reuse PictureViewHolder, which here only receives the history icon.
            PictureViewHolder(v)
        } else {
            val v: View = LayoutInflater.from(context).inflate(R.layout.recyclerview_recent_search, viewGroup, false)
            RecentSearchViewHolder(v)
        }
        return holder
    }

    /**
     * The item is removed by list index, which equals the adapter position. The whole list is
     * rebound because every later row's index shifts down by one.
     */
    fun removeItem(position: Int) {
        if (recentList.size > 0) {
            recentList.removeAt(position)
            notifyDataSetChanged()
            // The saved list includes the empty header entry at index 0.
            cache.put("searchRecentSave", recentList)
        }
    }

    fun addRecent(recentText: String) {
        // Adding a text that is already present leaves one copy. A LinkedHashSet keeps the first
        // occurrence in place, so the empty header entry stays at index 0.
        recentList.add(recentText)
        // 删除当前列表重复搜索历史记录
        recentList = ArrayList(LinkedHashSet(recentList))
        // The appended text may have been dropped as a duplicate, so no single insert index can be
        // reported.
        notifyDataSetChanged()
        cache.put("searchRecentSave", recentList)
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val recentText = recentList[position]
        if (viewHolder is PictureViewHolder) {
            val iconHistory = R.drawable.history_white
            Glide.with(context).load(iconHistory).into(viewHolder.picture)
        }
        if (viewHolder is RecentSearchViewHolder) {
            // Empty entries are hidden instead of being drawn as blank rows; a recycled row that
            // was hidden is shown again for a real entry.
            if (TextUtils.isEmpty(recentText)) {
                viewHolder.setItemVisible(false)
                return
            }
            viewHolder.setItemVisible(true)
            val iconClosedCircle = R.drawable.close_white
            Glide.with(context).load(iconClosedCircle).into(viewHolder.delete)
            viewHolder.text.text = recentText
            // Only the first tap in each second reaches the callback.
            viewHolder.text.clicks()
                    .throttleFirst(1000, TimeUnit.MILLISECONDS)
                    .subscribe {
                        if (null == listener) {
                            return@subscribe
                        }
                        listener?.onString(recentText)
                    }
            // The position is captured at bind time. notifyDataSetChanged after each removal
            // rebinds every row, so later delete taps use the updated indices.
            viewHolder.deleteGroup.clicks()
                    .throttleFirst(1000, TimeUnit.MILLISECONDS)
                    .subscribe { removeItem(position) }
        }
    }

    override fun getItemCount(): Int {
        return recentList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) VIEW_TYPE_HEAD else VIEW_TYPE_NORMAL
    }
}
