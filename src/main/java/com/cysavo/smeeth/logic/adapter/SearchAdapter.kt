/*
 * Shows search results as a mixed list. Entries whose isVerified is true are drawn as section
 * titles, and all others as result rows with an image, a highlighted name and a secondary text.
 * The caller chooses the image style with setType and then fills the list through addItem.
 * onBindViewHolder loads rounded square images for type "1", blurred when locked, and circular
 * face images for type "2". Taps on result rows are throttled and reported to the ItemsListener
 * with the position and the whole list, title entries included.
 */
package com.cysavo.smeeth.logic.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import api.model.UserProfile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding3.view.clicks
import com.cysavo.smeeth.R
import com.cysavo.smeeth.logic.AppUtils
import com.cysavo.smeeth.logic.HLConnectUrlMgr
import com.cysavo.smeeth.logic.holders.SearchDataViewHolder
import com.cysavo.smeeth.logic.holders.TitleViewHolder
import com.cysavo.smeeth.logic.listener.ItemsListener
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.CropSquareTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class SearchAdapter(
        private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_HEAD_CHECKED = 1
        private const val VIEW_TYPE_NORMAL = 2
    }

    private var infoList = ArrayList<UserProfile>()
    private var searchListener: ItemsListener? = null
    private val roundedBlurOptions: RequestOptions
    private val roundedOptions: RequestOptions
    private val circleOptions: RequestOptions
    /**
     * This is empty until setType is called. With any value other than "1" or "2", result rows
     * load no image.
     */
    private var type = ""

    fun setType(type: String) {
        this.type = type
    }

    fun setSearchListener(searchListener: ItemsListener) {
        this.searchListener = searchListener
    }

    init {
        // Sets a corner radius of 8 with zero margin on all four corners. This object and the
        // square crop are shared by both rounded option sets.
        val roundedCornersTransformation = RoundedCornersTransformation(8, 0, RoundedCornersTransformation.CornerType.ALL)
        val cropTransformation = CropSquareTransformation()
        // The image is cropped to a square first, then blurred, then given rounded corners, so the
        // rounding follows the final square edge.
        roundedBlurOptions = RequestOptions().placeholder(R.drawable.rounded_face_loading)
                .error(R.drawable.rounded_face_loading)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(150, 150)
                .transform(MultiTransformation(cropTransformation, BlurTransformation(300), roundedCornersTransformation))
        roundedOptions = RequestOptions().placeholder(R.drawable.rounded_face_loading)
                .error(R.drawable.rounded_face_loading)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(150, 150)
                .transform(MultiTransformation(cropTransformation, roundedCornersTransformation))
        // Type "2" faces are cropped to a circle and use their own circular placeholder and error
        // image.
        circleOptions = RequestOptions.circleCropTransform()
                .placeholder(R.drawable.downloading_circle)
                .error(R.drawable.downloading_circle)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(150, 150)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (VIEW_TYPE_HEAD_CHECKED == viewType) {
            TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.recyclerview_search_title, viewGroup, false))
        } else {
            SearchDataViewHolder(LayoutInflater.from(context).inflate(R.layout.recyclerview_data_search, viewGroup, false))
        }
    }

    @SuppressLint("CheckResult")
    private fun setupItemClick(holder: RecyclerView.ViewHolder, position: Int) {
        // This is attached only to result rows, so title rows do not respond to taps. Only the
        // first tap each second is passed on, and the position counts title entries as well.
        holder.itemView.clicks()
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    if (null == searchListener) {
                        return@subscribe
                    }
                    searchListener?.onItemsLoaded(position, infoList)
                }
    }

    private fun bindItemText(item: UserProfile, holder: SearchDataViewHolder) {
        // With a non-empty name, region is shown with name highlighted in red through
        // AppUtils.highlightText. Otherwise region is shown as plain text.
        if (item.name.isNullOrEmpty()) {
            holder.nickname.text = item.region
        } else {
            holder.nickname.text = AppUtils.getInstance().highlightText(item.region, item.name, Color.RED)
        }
    }

    fun clear() {
        infoList = ArrayList()
        notifyDataSetChanged()
    }

    fun addItem(dynamic: UserProfile) {
        infoList.add(dynamic)
        notifyItemInserted(infoList.size - 1)
    }

    /**
     * The row type comes from the data: a verified entry becomes a title row.
     */
    override fun getItemViewType(position: Int): Int {
        val trendInfo = infoList[position]
        return if (trendInfo.isVerified) {
            VIEW_TYPE_HEAD_CHECKED
        } else {
            VIEW_TYPE_NORMAL
        }
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val trendInfo = infoList[position]
        if (viewHolder is TitleViewHolder) {
            // Title rows use the avatar field as their heading text.
            viewHolder.title.text = trendInfo.avatar
        }
        if (viewHolder is SearchDataViewHolder) {
            when (type) {
                "1" -> {
                    val url: String
                    // A tagline of "0" marks a locked entry, which gets the blurred options; any
                    // other value gets the sharp ones. Both branches build the URL from education
                    // as the file and bio as the file type.
                    if ("0" == trendInfo.tagline) {
                        url = HLConnectUrlMgr.getInstance().buildWatermarkedImageUrl(trendInfo.education, trendInfo.bio)
                        loadImage(url, roundedBlurOptions, viewHolder)
                    } else {
                        url = HLConnectUrlMgr.getInstance().buildWatermarkedImageUrl(trendInfo.education, trendInfo.bio)
                        loadImage(url, roundedOptions, viewHolder)
                    }
                }
                "2" -> {
                    // Type "2" loads m_faceURL (kept in birthday) directly, cropped to a circle.
                    loadImage(trendInfo.birthday, circleOptions, viewHolder)
                }
            }
            bindItemText(trendInfo, viewHolder)
            // The job field fills the row's secondary text view.
            viewHolder.text.text = trendInfo.job
            setupItemClick(viewHolder, position)
        }
    }

    /**
     * Loads the URL with the given option set and cross-fades it into the row's picture view.
     */
    private fun loadImage(url: String, htmlOptions: RequestOptions, viewHolder: SearchDataViewHolder) {
        Glide.with(context)
                .load(url)
                .transition(withCrossFade())
                .apply(htmlOptions)
                .into(viewHolder.picture)
    }

    override fun getItemCount(): Int {
        return infoList.size
    }
}
