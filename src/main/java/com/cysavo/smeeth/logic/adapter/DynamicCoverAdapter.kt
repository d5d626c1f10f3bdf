/*
 * Binds a grid of cover images, one cell per UserProfile entry. Entries are appended one at a time
 * with addItem and removed together with clear. onBindViewHolder reads each entry's file type,
 * unlock flag and file URL, then offers them to four bind helpers in turn until one accepts the
 * pair. The accepting helper sets the play and lock icon visibility and loads the watermarked
 * cover through Glide, sharp or blurred. Taps are throttled and passed to the listener with the
 * cell position and the whole list.
 */
package com.cysavo.smeeth.logic.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import api.model.UserProfile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding3.view.clicks
import com.cysavo.smeeth.R
import com.cysavo.smeeth.logic.HLConnectUrlMgr
import com.cysavo.smeeth.logic.listener.ItemsListener
import jp.wasabeef.glide.transformations.BlurTransformation
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Shows one cover per entry. dy_file_type (kept in bio, "1" or "2") decides whether the play icon shows.
 * tagline ("1" or "0") decides whether the cover is sharp or blurred with a lock icon.
 */
class DynamicCoverAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * clear assigns a new list instance, so a list already handed to the listener keeps its old
     * items.
     */
    private var dynamicList = ArrayList<UserProfile>()
    /**
     * All three option sets are built once in init and shared by every cell.
     */
    private val blurOptions: RequestOptions
    private val sizedOptions: RequestOptions
    private val rgbOptions: RequestOptions
    private var searchListener: ItemsListener? = null

    init {
        // Locked covers are decoded at 150x150 in RGB_565, which uses 2 bytes per pixel instead of
        // 4, and blurred with radius 300, so only a blurred version is ever shown.
        blurOptions = RequestOptions()
                .placeholder(R.drawable.downloading_square)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(150, 150)
                .transform(BlurTransformation(300))
        // Unlocked covers use the same placeholder, size and format as blurOptions, without the
        // blur.
        sizedOptions = RequestOptions()
                .placeholder(R.drawable.downloading_square)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(150, 150)
        // Used only for the bundled icon drawables, which need no placeholder or resize.
        rgbOptions = RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
    }

    fun setSearchListener(searchListener: ItemsListener) {
        this.searchListener = searchListener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CoverViewHolder(LayoutInflater.from(context).inflate(R.layout.recyclerview_dynamic_cover, viewGroup, false))
    }

    @SuppressLint("CheckResult")
    private fun setupItemClick(holder: RecyclerView.ViewHolder, position: Int) {
        // A subscription is added on every bind. throttleFirst passes only the first tap in each
        // one-second window, so a double tap opens one item. The position is the one captured at
        // bind time.
        holder.itemView.clicks()
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    // With no listener set, taps are dropped.
                    if (null == searchListener) {
                        return@subscribe
                    }
                    searchListener?.onItemsLoaded(position, dynamicList)
                }
    }

    fun clear() {
        dynamicList = ArrayList()
        notifyDataSetChanged()
    }

    fun addItem(dynamic: UserProfile) {
        dynamicList.add(dynamic)
        // Only the new index is reported, so existing cells are not rebound. For example, a list
        // of 3 gets the new entry at index 3.
        notifyItemInserted(dynamicList.size - 1)
    }

    override fun getItemCount(): Int {
        return dynamicList.size
    }

    /**
     * Accepts file type "2" when unlocked: both icons are hidden and the sharp cover is loaded.
     * Any other pair returns false so the next helper can try. Visibility is set on every bind
     * because recycled holders may still show icons from an earlier entry.
     */
    private fun bindPlainCover(fileType: String, unlock: String, holder: CoverViewHolder, fileUrl: String): Boolean {
        if ("2" == fileType && "1" == unlock) {
            holder.videoIconView.visibility = View.GONE
            holder.lockIconView.visibility = View.GONE
            val url = HLConnectUrlMgr.getInstance().buildWatermarkedImageUrl(fileUrl, fileType)
            Glide.with(context)
                .load(url)
                .transition(withCrossFade())
                .centerCrop()
                .thumbnail(0.1f)
                .apply(sizedOptions)
                .into(holder.coverView)
            return true
        }
        return false
    }

    /**
     * Accepts file type "2" while locked: the cover goes through blurOptions and the lock icon is
     * shown over it.
     */
    private fun bindLockedCover(fileType: String, unlock: String, holder: CoverViewHolder, fileUrl: String): Boolean {
        if ("2" == fileType && "0" == unlock) {
            holder.videoIconView.visibility = View.GONE
            holder.lockIconView.visibility = View.VISIBLE
            val url = HLConnectUrlMgr.getInstance().buildWatermarkedImageUrl(fileUrl, fileType)
            Glide.with(context)
                .load(url)
                .transition(withCrossFade())
                .centerCrop()
                .thumbnail(0.1f)
                .apply(blurOptions)
                .into(holder.coverView)
            Glide.with(context)
                .load(R.drawable.lock_white)
                .transition(withCrossFade())
                .apply(rgbOptions)
                .into(holder.lockIconView)
            return true
        }
        return false
    }

    /**
     * Accepts file type "1" when unlocked: the cover is sharp, the play icon is shown and the lock
     * is hidden.
     */
    private fun bindVideoCover(fileType: String, unlock: String, holder: CoverViewHolder, fileUrl: String): Boolean {
        if ("1" == fileType && "1" == unlock) {
            holder.videoIconView.visibility = View.VISIBLE
            holder.lockIconView.visibility = View.GONE
            val url = HLConnectUrlMgr.getInstance().buildWatermarkedImageUrl(fileUrl, fileType)
            Glide.with(context)
                .load(url)
                .transition(withCrossFade())
                .centerCrop()
                .thumbnail(0.1f)
                .apply(sizedOptions)
                .into(holder.coverView)
            Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(withCrossFade())
                .apply(rgbOptions)
                .into(holder.videoIconView)
            return true
        }
        return false
    }

    /**
     * Accepts file type "1" while locked: the cover is blurred and both the play and lock icons
     * are loaded and shown.
     */
    private fun bindVideoLocked(fileType: String, unlock: String, holder: CoverViewHolder, fileUrl: String): Boolean {
        if ("1" == fileType && "0" == unlock) {
            holder.videoIconView.visibility = View.VISIBLE
            holder.lockIconView.visibility = View.VISIBLE
            val url = HLConnectUrlMgr.getInstance().buildWatermarkedImageUrl(fileUrl, fileType)
            Glide.with(context)
                .load(url)
                .transition(withCrossFade())
                .centerCrop()
                .thumbnail(0.1f)
                .apply(blurOptions)
                .into(holder.coverView)
            Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(withCrossFade())
                .apply(rgbOptions)
                .into(holder.videoIconView)
            Glide.with(context)
                .load(R.drawable.lock_white)
                .transition(withCrossFade())
                .apply(rgbOptions)
                .into(holder.lockIconView)
            return true
        }
        return false
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val trendInfo = dynamicList[position]
        if (viewHolder is CoverViewHolder) {
            setupItemClick(viewHolder, position)
            val dynamicFileType = trendInfo.bio
            val unlock = trendInfo.tagline
            // education holds the cover file URL that is passed to buildWatermarkedImageUrl.
            val dynamicFileUrl = trendInfo.education
            // The four helpers match disjoint pairs, so at most one binds the cell and their order
            // does not change the result. A pair such as ("2", "") matches none, and then no image
            // is loaded for that cell.
            if(bindPlainCover(dynamicFileType, unlock, viewHolder, dynamicFileUrl)) {
                return
            }
            if(bindLockedCover(dynamicFileType, unlock, viewHolder, dynamicFileUrl)) {
                return
            }
            if(bindVideoCover(dynamicFileType, unlock, viewHolder, dynamicFileUrl)) {
                return
            }
            bindVideoLocked(dynamicFileType, unlock, viewHolder, dynamicFileUrl)
        }
    }

    /**
     * The three image views are looked up once per holder, and every later bind reuses them.
     */
    private inner class CoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverView: ImageView = itemView.findViewById(R.id.ivRdcDynamicCover)
        val videoIconView: ImageView = itemView.findViewById(R.id.ivRdcDynamicVideoIcon)
        val lockIconView: ImageView = itemView.findViewById(R.id.ivRdcLockIcon)
    }
}
