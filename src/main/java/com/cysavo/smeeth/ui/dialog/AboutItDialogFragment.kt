/*
 * Shows another member's profile as a full-screen dialog: cover, avatar, name, introduction and
 * counts, a follow/chat/unblock button, and a paged three-column grid of that member's posts. On
 * creation it subscribes once to a merged stream of two requests, the profile and the first wall
 * page, keyed by the "m_s_id" argument; the spinner stays until both have finished. Later wall
 * pages are fetched straight through a callback when the grid is scrolled to its end. Follow and
 * block states are string flags that several callbacks update and then re-render through
 * applyFollowButton and applyStatusMessage.
 */
package com.cysavo.smeeth.ui.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding3.view.clicks
import com.cysavo.smeeth.R
import com.cysavo.smeeth.base.HLApplication
import com.cysavo.smeeth.logic.ApiClient
import com.cysavo.smeeth.logic.AppUtils
import com.cysavo.smeeth.logic.NoticeToast
import com.cysavo.smeeth.logic.SessionStore
import com.cysavo.smeeth.logic.adapter.DynamicCoverAdapter
import com.cysavo.smeeth.logic.listener.HiddenMarker
import com.cysavo.smeeth.logic.listener.ItemsListener
import com.cysavo.smeeth.logic.listener.MediaCallback
import com.cysavo.smeeth.logic.listener.SwipeCallback
import com.cysavo.smeeth.ui.activity.HLChatRoomActivityV2
import api.model.UserProfile
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class AboutItDialogFragment : DialogFragment() {

    /**
     * Filled by initDynamicGrid; wall results are appended here, and the click handler on its
     * cells opens the full wall viewer.
     */
    private var dynamicAdapter: DynamicCoverAdapter? = null
    /**
     * Optional outside listener; it gets onLoad with the new follow state whenever that state
     * changes in this dialog.
     */
    private var trackListener: MediaCallback? = null
    /**
     * Both sources are wrapped in initViews and subscribed once, merged, so their work starts only
     * at that subscription.
     */
    private lateinit var aboutItObservable: Observable<JSONObject>
    private lateinit var dynamicWallObservable: Observable<JSONObject>
    /**
     * The single subscription to the merged stream; it is disposed on completion and on dismiss.
     */
    private var disposable: Disposable? = null
    private var rootView: View? = null
    /**
     * Set in onAttach; most navigation and dialog code returns or does nothing while it is null.
     */
    private var hostActivity: Activity? = null
    /**
     * True while the detail card (full introduction) is shown instead of the summary card; toggled
     * by switchDataCard.
     */
    private var isInfoVisible =  false
    /**
     * Set when the first wall page comes back empty, so applyStatusMessage shows the empty-wall
     * text instead of the grid.
     */
    private var hasNoDynamicData = false
    /**
     * Guards requestDynamicWall against concurrent page requests; cleared whenever a page result
     * or error is handled.
     */
    private var isRequesting = false
    private var isFirstPage = true
    /**
     * Set once a page returns fewer than pageSize items; after that, scrolling asks for nothing
     * more until resetRequestData.
     */
    private var isDataEnd = false
    private var memberId = ""
    private var msgCoin = ""
    private var faceUrl = ""
    private var coverUrl = ""
    private var nickName = ""
    /**
     * Flags are compared with "0" and "1" only; any other value the server sends matches none of
     * those branches.
     */
    private var myBlockStatus = "0"
    private var otherBlockStatus = "0"
    private var followStatus = "0"
    /**
     * Offset of the next wall page; it advances by the number of items received, so it always
     * equals the number of cells loaded since the last reset.
     */
    private var startIndex = 0
    /**
     * Nine items per page fill three rows of the three-column grid.
     */
    private var pageSize = 9
    private val coverRequestOptions = RequestOptions().placeholder(R.drawable.downloading_rectangle)
    private val circleRequestOptions = RequestOptions.circleCropTransform().placeholder(R.drawable.downloading_circle)
    /**
     * Throttle window in milliseconds for every click stream: the first tap passes and further
     * taps within one second are dropped.
     */
    private val interval: Long = 1000
    private var toastNotice: NoticeToast? = null
    private var toastText: TextView? = null

    /**
     * The context is cast to Activity, so attaching to a context that is not an Activity throws
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostActivity = context as Activity
    }

    /**
     * The style must be set before the dialog is built in onCreateDialog, which is why it comes
     * ahead of super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setStyle(STYLE_NORMAL, R.style.SmeethDialogFragment)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val attr = dialog.window
        // Window features must be requested before content is set on the dialog, and
        // DialogFragment sets the content later, so this call is in time.
        attr?.requestFeature(Window.FEATURE_NO_TITLE)
        attr?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // FLAG_SECURE keeps the window out of screenshots and off displays that are not secure.
        attr?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.dialogfragment_about_it, container)
        // The arguments must be read before initViews, because initViews subscribes to the sources
        // and they read memberId at that moment.
        readArguments()
        rootView?.let { initViews(it) }
        rootView?.let { initDynamicGrid(it) }
        // Listeners are bound last because bindClickListeners registers the item listener on the
        // adapter that initDynamicGrid creates.
        rootView?.let { bindClickListeners(it) }

        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Disposing here stops the merged stream from delivering after the dialog is gone, so its
        // observer no longer touches the views.
        disposable?.dispose()
    }

    /**
     * The older Activity overload also stores the host, so hostActivity is set whichever attach
     * callback the framework calls.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        hostActivity = activity
    }

    /**
     * Any exception from the base dismiss is caught and dropped; callers cannot tell whether the
     * dialog actually closed.
     */
    override fun dismiss() {
        try { super.dismiss() } catch (ignore: Exception) { }
    }

    /**
     * As with dismiss, a failure while showing is swallowed and the dialog just does not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try { super.show(manager, tag) } catch (ignore: Exception) { }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // 关注状态改变后回调给外部
    fun setTrackListener(trackListener: MediaCallback) {
        // Kept until the fragment is gone and invoked from trackTypeApiCallback and
        // updateFollowStatus.
        this.trackListener = trackListener
    }

    /**
     * Loads static images, builds the reusable toast, turns off the refresh gesture, then starts
     * both network requests through one merged subscription and shows the spinner until it
     * completes.
     */
    private fun initViews(rootView: View) {
        val clipboardManager = hostActivity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 加载视图数据
        Glide.with(rootView).load(R.drawable.background_dark).transition(DrawableTransitionOptions.withCrossFade()).into(rootView.findViewById<ImageView>(R.id.ivDaiBackground))
        Glide.with(rootView).load(R.drawable.toolbar_back).transition(DrawableTransitionOptions.withCrossFade()).into(rootView.findViewById<ImageView>(R.id.ivDaiToolbarBack))
        Glide.with(rootView).load(R.drawable.toolbar_menu).transition(DrawableTransitionOptions.withCrossFade()).into(rootView.findViewById<ImageView>(R.id.ivDaiToolbarMenu))
        // 准备并初始化toast
        val builder = NoticeToast.Builder(hostActivity)
        builder.setLayout(R.layout.view_toast_notice)
        toastNotice = builder.build()
        // The toast view is built once here and its text view kept, so showToastText only swaps
        // the text before each show.
        toastText = toastNotice?.findViewById(R.id.tvVtn_NoticeText) as TextView
        // 使简介可以滚动起来
        rootView.findViewById<TextView>(R.id.tvDaiDetailIntroduction).movementMethod = ScrollingMovementMethod.getInstance()
        // 禁用布局设置刷新事件
        rootView.findViewById<SwipeRefreshLayout>(R.id.srlDaiAboutItGroup).isEnabled = false
        // 拿到数据源并设置成输出与订阅关系
        aboutItObservable = Observable.create(aboutItSource)
        dynamicWallObservable = Observable.create(dynamicWallSource)
        // merge subscribes to both sources, so both requests are sent now; observeOn delivers
        // every result and the completion on the main thread, and the merged stream completes only
        // after both sources have completed.
        Observable.merge(aboutItObservable, dynamicWallObservable).observeOn(AndroidSchedulers.mainThread()).subscribe(aboutItObserver)
        // Loading state is set after subscribing; the observer's onComplete clears it once both
        // requests have ended.
        showLoading(true)
    }

    private fun initDynamicGrid(view: View) {
        // 初始化适配器
        dynamicAdapter = hostActivity?.let { DynamicCoverAdapter(it) }
        // Span count 3 matches pageSize 9, so each full page adds three rows.
        val layoutManager = GridLayoutManager(hostActivity, 3)
        view.findViewById<RecyclerView>(R.id.rvDaiDynamicCover).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.rvDaiDynamicCover).adapter = dynamicAdapter
        // 设置子item动画
        view.findViewById<RecyclerView>(R.id.rvDaiDynamicCover).itemAnimator = DefaultItemAnimator()
    }

    /**
     * The click subscriptions are not stored, so CheckResult is suppressed; they last as long as
     * their views.
     */
    @SuppressLint("CheckResult")
    private fun bindClickListeners(view: View) {
        // 返回按钮点击事件
        view.findViewById<ImageView>(R.id.ivDaiToolbarBack).clicks().throttleFirst(interval, TimeUnit.MILLISECONDS).subscribe(backClickConsumer)
        // 圆点点击事件
        view.findViewById<ImageView>(R.id.ivDaiToolbarMenu).clicks().throttleFirst(interval, TimeUnit.MILLISECONDS).subscribe(menuClickConsumer)
        // 复制id事件
        view.findViewById<TextView>(R.id.tvDaiFakeId).clicks().throttleFirst(interval, TimeUnit.MILLISECONDS).subscribe(copyIdConsumer)
        // 简介点击事件
        view.findViewById<TextView>(R.id.tvDaiIntroduction).clicks().throttleFirst(interval, TimeUnit.MILLISECONDS).subscribe(introClickConsumer)
        // Both the summary and detail introductions toggle the card, so the user can switch either
        // way.
        view.findViewById<TextView>(R.id.tvDaiDetailIntroduction).clicks().throttleFirst(interval, TimeUnit.MILLISECONDS).subscribe(detailIntroClickConsumer)
        // 头像点击事件
        view.findViewById<ImageView>(R.id.ivDaiHeadPicture).clicks().throttleFirst(interval, TimeUnit.MILLISECONDS).subscribe(headClickConsumer)
        // 关注状态点击事件
        view.findViewById<TextView>(R.id.tvDaiFollowStatus).clicks().throttleFirst(interval, TimeUnit.MILLISECONDS).subscribe(followClickConsumer)
        // 动态墙的懒加载
        view.findViewById<RecyclerView>(R.id.rvDaiDynamicCover).addOnScrollListener(scrollListener)
        // 动态小格子点击事件监察
        dynamicAdapter?.setSearchListener(dynamicItemClickListener)
    }

    /**
     * Each handler below receives throttled clicks from bindClickListeners.
     */
    private val backClickConsumer = Consumer<Any> { dismiss() }

    /**
     * Builds arguments for the action-list dialog from the current follow and block flags, then
     * wires its callbacks back into this dialog.
     */
    private val menuClickConsumer = Consumer<Any> {
        if (hostActivity == null) return@Consumer
        val args = Bundle()
        args.putString("listFriendId", memberId)
        // Example: followStatus "0" with myBlockStatus "0" sends followStatus "2" and
        // listBlockadeStatus "2"; with followStatus "1" and myBlockStatus "1" none of the three
        // branches match and only the report and cancel values are sent.
        if (followStatus == "0" && myBlockStatus == "0") {
            args.putString("followStatus", "2")
            args.putString("listBlockadeStatus", "2")
        }
        if (followStatus == "0" && myBlockStatus == "1") {
            args.putString("listBlockadeStatus", "3")
        }
        if (followStatus == "1" && myBlockStatus == "0") {
            args.putString("followStatus", "3")
            args.putString("listBlockadeStatus", "2")
        }
        // Report and cancel flags are set to "2" in every case.
        args.putString("reportStatus", "2")
        args.putString("cancelStatus", "2")
        // trackTypeListener handles follow changes made in that dialog, and
        // fragmentCallback.onLeft handles a block toggle.
        val controlListDialog = ControlListDialog()
        controlListDialog.setTrackCallback(trackTypeListener)
        controlListDialog.onEvent(emptyListener)
        controlListDialog.setBlockadeCallback(fragmentCallback)
        controlListDialog.arguments = args
        // context is cast to FragmentActivity to reach its fragment manager, so the host has to be
        // one.
        controlListDialog.show((context as FragmentActivity).supportFragmentManager, "hlControlListDialogFragment")
    }

    private val copyIdConsumer = Consumer<Any> {
        // Copies whatever the ID view currently shows, then confirms with a toast made of the
        // copied-text prefix plus that same text.
        AppUtils.getInstance().copyToClipboard(rootView?.findViewById<TextView>(R.id.tvDaiFakeId)?.text as String)
        showToastText(StringBuilder().append(HLApplication.getContext().resources.getString(R.string.alreadyCopy)).append(rootView?.findViewById<TextView>(R.id.tvDaiFakeId)?.text as String).toString())
    }

    /**
     * Both cards go through switchDataCard, which returns early when the text fits without
     * truncation.
     */
    private val introClickConsumer = Consumer<Any> { switchDataCard() }

    private val detailIntroClickConsumer = Consumer<Any> { switchDataCard() }

    private val headClickConsumer = Consumer<Any> { showFullPicture(faceUrl) }

    /**
     * Decides what the action button does, in priority order: unblock first, then chat for VIP
     * level "1", then chat or follow by followStatus.
     */
    private val followClickConsumer = Consumer<Any> {
        if (myBlockStatus == "1") {
            ApiClient.getInstance().reportRoom(SessionStore.getMemberId(), memberId, SessionStore.getDecodedPayload(), "bd", followApiCallback)
            return@Consumer
        }
        // VIP level "1" opens the chat whatever the follow state, matching the chat label
        // applyFollowButton shows for it.
        if (SessionStore.getVipLevel() == "1") {
            openChatRoom()
            return@Consumer
        }
        // followStatus "1" opens the chat; "0" sends a follow request whose reply updates
        // followStatus in trackTypeApiCallback; any other value does nothing.
        when (followStatus) {
            "1" -> { openChatRoom() }
            "0" -> { ApiClient.getInstance().updateBlock(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), "fa", memberId, trackTypeApiCallback) }
        }
    }

    /**
     * Renders the action button from the same priority order as followClickConsumer, so label and
     * action stay in step; it never makes the button visible again once hidden.
     */
    private fun applyFollowButton() {
        val followStatusTextView = rootView?.findViewById<TextView>(R.id.tvDaiFollowStatus)
        when {
            // If the other member has blocked me the button is hidden, whatever my own flags say.
            otherBlockStatus == "1" -> { followStatusTextView?.visibility = View.GONE }
            myBlockStatus == "1" -> {
                followStatusTextView?.text = resources.getString(R.string.unblock)
                followStatusTextView?.background = hostActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_c9caca_radius100) }
            }
            SessionStore.getVipLevel() == "1" -> { // "1"聊天，"0"，关注
                followStatusTextView?.text = resources.getString(R.string.toChatWith)
                followStatusTextView?.background = hostActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_gradation_hollow_ff4ba8_ff898e_angle0_width1_1c1421_radius100) }
            }
            else -> {
                // Without VIP, the label follows followStatus: "1" shows chat, "0" shows follow,
                // and anything else hides the button.
                when (followStatus) {
                    "1" -> { // 1聊天，0，关注
                        followStatusTextView?.text = resources.getString(R.string.toChatWith)
                        followStatusTextView?.background = hostActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_gradation_hollow_ff4ba8_ff898e_angle0_width1_1c1421_radius100) }
                    }
                    "0" -> {
                        followStatusTextView?.text = resources.getString(R.string.plusFollow)
                        followStatusTextView?.background = hostActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_gradation_ff11b4_ff9b60_radius100_angle0) }
                    }
                    else -> { followStatusTextView?.visibility = View.GONE }
                }
            }
        }
    }

    /**
     * Opens the full wall viewer at the tapped cell, handing over the loaded list and the current
     * paging state.
     */
    private val dynamicItemClickListener = object : ItemsListener {
        override fun onItemsLoaded(index: Int, infoList: java.util.ArrayList<UserProfile>) {
            val args = Bundle()
            args.putSerializable("dynamic_wall_array_list", infoList)
            args.putString("fromWherePage", "0")
            args.putInt("position", index)
            args.putBoolean("canLoadDynamicData", false)
            // startIndex and the flags below are copied as they stand at the tap, so the viewer
            // receives the offset of the next unloaded page.
            args.putInt("startIndex", startIndex)
            args.putInt("searchCount", pageSize)
            args.putBoolean("isDataRunning", isRequesting)
            args.putBoolean("isFirstData", isFirstPage)
            args.putBoolean("isDataEnd", isDataEnd)
            args.putString("m_s_id", memberId)

            val controlListDialog = DynamicWallDialogFragment()
            controlListDialog.arguments = args
            controlListDialog.show((hostActivity as FragmentActivity).supportFragmentManager, "HLDynamicWallDialogFragment")
        }
    }

    /**
     * Page loading is driven only by scroll-state changes, so a first page too short to scroll
     * never triggers a second request from here.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // This runs on every scroll-state change while the list cannot scroll further down. The
            // guards in requestDynamicWall drop repeated calls.
            if (!recyclerView.canScrollVertically(1)) {
                requestDynamicWall()
            }
        }
    }

    /**
     * Both callbacks from the action-list dialog re-run updateFollowStatus, which also reloads the
     * wall from the start.
     */
    private val trackTypeListener = object : MediaCallback {
        override fun onMessage(trackType: String) {
            updateFollowStatus(trackType)
        }

        // Play events need nothing here.
        override fun onPlay() {
        }

        override fun onLoad(trackType: String) {
            updateFollowStatus(trackType)
        }
    }

    /**
     * Chooses between the grid and a status line, in priority order: blocked by the other member,
     * blocked by me, then empty wall or normal grid.
     */
    private fun applyStatusMessage() {
        val statusTextView = rootView?.findViewById<TextView>(R.id.tvDaiStatusMessage)
        val rvc = rootView?.findViewById<RecyclerView>(R.id.rvDaiDynamicCover)
        when {
            // In this branch the grid's visibility is left as it was and only the empty-wall text
            // is shown.
            otherBlockStatus == "1" -> {
                statusTextView?.visibility = View.VISIBLE
                statusTextView?.text = HLApplication.getContext().resources.getString(R.string.noNewDynamic)
            }
            myBlockStatus == "1" -> {
                rvc?.visibility = View.GONE
                statusTextView?.visibility = View.VISIBLE
                statusTextView?.text = HLApplication.getContext().resources.getString(R.string.alreadyInBlacklist)
            }
            // Only with myBlockStatus "0" is the grid shown again; a value other than "0" or "1"
            // leaves both views as they were.
            myBlockStatus == "0" -> {
                if (hasNoDynamicData) {
                    statusTextView?.visibility = View.VISIBLE
                    statusTextView?.text = HLApplication.getContext().resources.getString(R.string.noNewDynamic)
                    rvc?.visibility = View.GONE
                } else {
                    statusTextView?.visibility = View.GONE
                    rvc?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Block callback from the action-list dialog; only onLeft acts.
     */
    private val fragmentCallback = object : SwipeCallback {
        override fun onRight() {
        }

        // Flips the local block flag and sends the request, then re-renders at once without
        // waiting for the reply.
        override fun onLeft() {
            changeBlockStatus()
            applyFollowButton()
            applyStatusMessage()
        }
    }

    /**
     * With no arguments memberId stays empty, and the requests are sent with that empty id.
     */
    private fun readArguments() {
        if (arguments != null) {
            memberId = requireArguments().getString("m_s_id", "")
        }
    }

    /**
     * true shows the refresh spinner and hides the content and the menu button; false reverses all
     * three. The refresh gesture is disabled in initViews, so only this method drives the spinner.
     */
    private fun showLoading(boolean: Boolean) {
        if (boolean) {
            rootView?.findViewById<SwipeRefreshLayout>(R.id.srlDaiAboutItGroup)?.isRefreshing = true
            rootView?.findViewById<ConstraintLayout>(R.id.clDaiAboutItGroup)?.visibility = View.GONE
            rootView?.findViewById<ImageView>(R.id.ivDaiToolbarMenu)?.visibility = View.GONE
        } else {
            rootView?.findViewById<SwipeRefreshLayout>(R.id.srlDaiAboutItGroup)?.isRefreshing = false
            rootView?.findViewById<ConstraintLayout>(R.id.clDaiAboutItGroup)?.visibility = View.VISIBLE
            rootView?.findViewById<ImageView>(R.id.ivDaiToolbarMenu)?.visibility = View.VISIBLE
        }
    }

    /**
     * Runs when the merged stream is subscribed and wraps the profile reply under
     * "member_about_it" so the observer can tell it apart from wall pages.
     */
    private val aboutItSource = ObservableOnSubscribe<JSONObject> { emitter ->
        ApiClient.getInstance().fetchSubInfo(SessionStore.getMemberId(), memberId, SessionStore.getDecodedPayload(), object : ApiClient.ResponseCallback {
            override fun onSuccess2(message: String) {
                val jsonObject = JSONObject()
                jsonObject.put("member_about_it", message)
                emitter.onNext(jsonObject)
                emitter.onComplete()
            }

            // Errors are reported by dialog and the source completes instead of signalling
            // onError, so merge still completes and the spinner is cleared.
            override fun onError(error: String, errorMessage: String) {
                showApiErrorDialog(error, errorMessage)
                emitter.onComplete()
            }
        }) // 加载关于他的文件
    }

    /**
     * Receives both wrapped replies on the main thread and routes each by the key it carries.
     */
    private val aboutItObserver = object : Observer<JSONObject> {
        // Runs once, after both sources have completed, whether they succeeded or failed.
        override fun onComplete() {
            showLoading(false)
            disposable?.dispose()
        }

        override fun onSubscribe(d: Disposable) {
            disposable = d
        }

        // A profile payload is handled by parseAboutIt, which returns true; anything else is
        // treated as a wall page.
        override fun onNext(t: JSONObject) {
            if (parseAboutIt(t)) return // 加载封面和了解
            handleDynamicWallData(t) // 加载动态墙文件
        }

        // Sources never call onError, so nothing is expected here.
        override fun onError(e: Throwable) {
        }
    }

    /**
     * Appends one wall page to the adapter and advances the paging state; it is used for the first
     * page from the stream and for later pages from aboutItApiCallback.
     */
    private fun handleDynamicWallData(t: JSONObject) {
        if (t.optString("sg_dynamic_wall").isNotEmpty()) {
            // The reply must hold returnData.list; getJSONObject and getJSONArray throw if either
            // is missing.
            val jsonObject = JSONObject(t.optString("sg_dynamic_wall")).getJSONObject("returnData").getJSONArray("list")
            val listSize = jsonObject.length()
            // 配置动态封面
            for (index in 0 until listSize) {
                val dataItem = jsonObject.getJSONObject(index)
                dynamicAdapter?.addItem(UserProfile(false, "",
                    "", dataItem.optString("dy_id"), dataItem.optString("m_nickname"),
                    dataItem.optString("m_faceurl"), dataItem.optString("m_msg_coin"),
                    dataItem.optString("m_identifier"), dataItem.optString("m_id_name"),
                    dataItem.optString("dy_title"), dataItem.optString("dy_file_url"),
                    dataItem.optString("dy_uptime"), dataItem.optString("dy_hour"),
                    dataItem.optString("dy_paidcoin"), dataItem.optString("dy_file_type"),
                    dataItem.optString("unlock"), dataItem.optString("like_check"),
                    followStatus, dataItem.optString("like_count"), "", "", ""))
            }
            // Example: with pageSize 9, a page of 4 sets isDataEnd, so the next scroll returns at
            // once.
            if (listSize < pageSize) isDataEnd = true // 数据不足一页，说明已到末尾
            // An empty first page marks the wall as empty and shows the empty-wall text;
            // startIndex stays 0.
            if (listSize == 0 && isFirstPage) { // 第一页就没有数据，说明动态墙卡片无数据
                isRequesting = false
                hasNoDynamicData = true
                rootView?.findViewById<TextView>(R.id.tvDaiStatusMessage)?.visibility = View.VISIBLE
                rootView?.findViewById<TextView>(R.id.tvDaiStatusMessage)?.text = HLApplication.getContext().resources.getString(R.string.noNewDynamic)
                return
            } else if (listSize == 0) {
                isRequesting = false
                isDataEnd = true
                return
            } else {
                // Example: first page of 9 sets startIndex 0 to 9; a second page of 4 sets it to
                // 13 and has already set isDataEnd.
                startIndex += listSize
                isFirstPage = false
                isRequesting = false
                hasNoDynamicData = false
            }
        }
    }

    /**
     * Handles the replies to later wall pages sent by requestDynamicWall, outside the merged
     * stream.
     */
    private val aboutItApiCallback = object : ApiClient.ResponseCallback {
        // Clearing isRequesting lets a later scroll retry the same offset.
        override fun onError(error: String, errorMessage: String) {
            isRequesting = false
            showApiErrorDialog(error, errorMessage)
        }

        // Wraps the reply under the same key the stream uses, so handleDynamicWallData serves both
        // paths.
        override fun onSuccess2(message: String) {
            val jsonObject = JSONObject()
            jsonObject.put("sg_dynamic_wall", message)
            handleDynamicWallData(jsonObject)
        }
    }

    /**
     * startIndex and pageSize are read when the stream is subscribed, which is 0 and 9 on first
     * load.
     */
    private val dynamicWallSource = ObservableOnSubscribe<JSONObject> { emitter ->
        ApiClient.getInstance().fetchMemberDynamics(
            SessionStore.getMemberId(),
            SessionStore.getDecodedPayload(),
            memberId,
            startIndex.toString(),
            pageSize.toString(),
            object : ApiClient.ResponseCallback {
                // One page is emitted and then the source completes, so it sends only the first
                // page.
                override fun onSuccess2(message: String) {
                    val jsonObject = JSONObject()
                    jsonObject.put("sg_dynamic_wall", message)
                    emitter.onNext(jsonObject)
                    emitter.onComplete()
                }
                override fun onError(error: String, errorMessage: String) {
                    showApiErrorDialog(error, errorMessage)
                    emitter.onComplete()
                }
            })
    }

    /**
     * Starts a wall request for the next page from the current offset; its result and isRequesting
     * are settled in aboutItApiCallback.
     */
    private fun requestDynamicWall() {
        if (isDataEnd) return // 已经到达数据末尾
        if (isRequesting) return // 正在请求网络
        // 标记正在请求网络
        isRequesting = true
        // Later pages do not go through the merged stream. Their reply arrives in
        // aboutItApiCallback and is handled there directly, and isRequesting is cleared inside
        // handleDynamicWallData or when the request fails.
        ApiClient.getInstance().fetchMemberDynamics(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), memberId, startIndex.toString(), pageSize.toString(), aboutItApiCallback)
    }

    /**
     * Passed to onEvent as a listener with no behaviour of its own.
     */
    private val emptyListener = object : HiddenMarker {}

    /**
     * Returns true only when the payload carries the profile key, after filling every header view
     * and the state flags from returnData.
     */
    private fun parseAboutIt(t: JSONObject): Boolean {
        if (t.optString("member_about_it").isNotEmpty()) {
            val jsonObject = JSONObject(t.optString("member_about_it")).getJSONObject("returnData")
            coverUrl = jsonObject.optString("m_coverURL")
            rootView?.let { Glide.with(it).load(coverUrl).transition(DrawableTransitionOptions.withCrossFade()).apply(coverRequestOptions).into(it.findViewById<ImageView>(R.id.ivDaiCoverPicture)) }
            faceUrl = jsonObject.optString("m_faceURL")
            rootView?.let { Glide.with(it).load(faceUrl).transition(DrawableTransitionOptions.withCrossFade()).apply(circleRequestOptions).into(it.findViewById<ImageView>(R.id.ivDaiHeadPicture)) }
            // Gender "2" and "1" load their icons into both cards; any other value hides both
            // gender icons.
            when (jsonObject.optString("gender")) {
                "2" -> {
                    rootView?.let { Glide.with(it).load(R.drawable.gender_white_female).transition(DrawableTransitionOptions.withCrossFade()).into(it.findViewById<ImageView>(R.id.ivDaiGender)) }
                    rootView?.let { Glide.with(it).load(R.drawable.gender_white_female).transition(DrawableTransitionOptions.withCrossFade()).into(it.findViewById<ImageView>(R.id.ivDaiDetailGender)) }
                }
                "1" -> {
                    rootView?.let { Glide.with(it).load(R.drawable.gender_white_male).transition(DrawableTransitionOptions.withCrossFade()).into(it.findViewById<ImageView>(R.id.ivDaiGender)) }
                    rootView?.let { Glide.with(it).load(R.drawable.gender_white_male).transition(DrawableTransitionOptions.withCrossFade()).into(it.findViewById<ImageView>(R.id.ivDaiDetailGender)) }
                }
                else -> {
                    rootView?.findViewById<ImageView>(R.id.ivDaiGender)?.visibility = View.GONE
                    rootView?.findViewById<ImageView>(R.id.ivDaiDetailGender)?.visibility = View.GONE
                }
            }
            // The three flags must be set before applyFollowButton and applyStatusMessage, because
            // both read them.
            otherBlockStatus = jsonObject.optString("blacklist_othcheck")
            myBlockStatus = jsonObject.optString("blacklist_check")
            followStatus = jsonObject.optString("follow_status")
            applyFollowButton() // 配置关注按钮
            nickName = jsonObject.optString("m_nickName") // 配置昵称
            rootView?.findViewById<TextView>(R.id.tvDaiName)?.text = nickName
            rootView?.findViewById<TextView>(R.id.tvDaiDetailName)?.text = nickName

            rootView?.findViewById<TextView>(R.id.tvDaiFakeId)?.text = jsonObject.optString("m_id_name") // 配置虚假id
            rootView?.findViewById<TextView>(R.id.tvDaiDetailFakeId)?.text = jsonObject.optString("m_id_name") // 配置虚假id

            rootView?.findViewById<TextView>(R.id.tvDaiIntroduction)?.text = jsonObject.optString("m_introdoction") // 配置简介
            rootView?.findViewById<TextView>(R.id.tvDaiDetailIntroduction)?.text = jsonObject.optString("m_introdoction") // 配置详情简介
            rootView?.findViewById<TextView>(R.id.tvDaiFollowersNumber)?.text = jsonObject.optString("follow_sf_count") // 配置粉丝数量
            rootView?.findViewById<TextView>(R.id.tvDaiFollowingNumber)?.text = jsonObject.optString("follow_st_count") // 配置关注数量
            // Kept for openChatRoom, which passes it on to the chat screen.
            msgCoin = jsonObject.optString("m_msg_coin")
            // Called last so the grid and status line reflect the block flags just read.
            applyStatusMessage()
            return true
        }
        return false
    }

    /**
     * Swaps the summary card for the detail card and back, flipping isInfoVisible and darkening or
     * clearing the cover behind the text.
     */
    private fun switchDataCard() {
        // 如果文本的高度是一样的，就是说文本没有溢出截断点，就不要显示详情界面了。
        rootView?.findViewById<TextView>(R.id.tvDaiDetailIntroduction)?.measure(0,0)
        // measure(0,0) passes an unspecified spec, so both introductions are measured at their
        // natural size for the same text; equal heights mean the detail card would show nothing
        // more and the toggle is skipped.
        rootView?.findViewById<TextView>(R.id.tvDaiIntroduction)?.measure(0,0)
        val detailHeight = rootView?.findViewById<TextView>(R.id.tvDaiDetailIntroduction)?.measuredHeight
        val outHeight = rootView?.findViewById<TextView>(R.id.tvDaiIntroduction)?.measuredHeight

        if (detailHeight == outHeight) { return }

        // The if expression returns the new state: the detail branch yields true and the summary
        // branch false.
        isInfoVisible = if (isInfoVisible) {
            rootView?.findViewById<TextView>(R.id.tvDaiName)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.tvDaiFakeId)?.visibility = View.VISIBLE
            rootView?.findViewById<ImageView>(R.id.ivDaiGender)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.tvDaiIntroduction)?.visibility = View.VISIBLE

            rootView?.findViewById<TextView>(R.id.tvDaiDetailGroup)?.visibility = View.GONE
            rootView?.findViewById<TextView>(R.id.tvDaiDetailName)?.visibility = View.GONE
            rootView?.findViewById<TextView>(R.id.tvDaiDetailFakeId)?.visibility = View.GONE
            rootView?.findViewById<ImageView>(R.id.ivDaiDetailGender)?.visibility = View.GONE
            rootView?.findViewById<TextView>(R.id.tvDaiDetailIntroduction)?.visibility = View.GONE

            // Back on the summary card the cover takes the transparent tint.
            rootView?.findViewById<ImageView>(R.id.ivDaiCoverPicture)?.setColorFilter(ContextCompat.getColor(HLApplication.getContext(), R.color.coverTransparent))
            false
        } else {
            rootView?.findViewById<TextView>(R.id.tvDaiName)?.visibility = View.INVISIBLE
            rootView?.findViewById<TextView>(R.id.tvDaiFakeId)?.visibility = View.INVISIBLE
            rootView?.findViewById<ImageView>(R.id.ivDaiGender)?.visibility = View.INVISIBLE
            rootView?.findViewById<TextView>(R.id.tvDaiIntroduction)?.visibility = View.INVISIBLE

            rootView?.findViewById<TextView>(R.id.tvDaiDetailGroup)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.tvDaiDetailName)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.tvDaiDetailFakeId)?.visibility = View.VISIBLE
            rootView?.findViewById<ImageView>(R.id.ivDaiDetailGender)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.tvDaiDetailIntroduction)?.visibility = View.VISIBLE

            // The detail card takes the dark tint on the cover behind the full text.
            rootView?.findViewById<ImageView>(R.id.ivDaiCoverPicture)?.setColorFilter(ContextCompat.getColor(HLApplication.getContext(), R.color.coverBlack))
            true
        }
    }

    /**
     * Shows the given image URL in a picture dialog; the avatar handler passes faceUrl, which is
     * empty until the profile has loaded.
     */
    private fun showFullPicture(pictureUrl: String) {
        val args = Bundle()
        args.putString("pic_url", pictureUrl)
        val dialog = PictureDialogFragment()
        dialog.arguments = args
        // Like the menu handler, it needs the context to be a FragmentActivity.
        dialog.show((context as FragmentActivity).supportFragmentManager, "hlFullPictureDialogFragment")
    }

    /**
     * Flips myBlockStatus between "0" and "1" locally, then sends the update whose reply goes to
     * trackTypeApiCallback.
     */
    private fun changeBlockStatus() {
        // Values other than "0" and "1" stay as they are, yet the request is still sent.
        when (myBlockStatus) {
            "1" -> { myBlockStatus = "0" }
            "0" -> { myBlockStatus = "1" }
        } // 屏蔽拉黑
        // The reply is parsed for track_type, so a block change also refreshes followStatus.
        ApiClient.getInstance().updateBlock(
            SessionStore.getMemberId(),
            SessionStore.getDecodedPayload(),
            "sc",
            memberId,
            trackTypeApiCallback)
    }

    /**
     * Opens the chat screen with the profile fields and both block flags, then closes this dialog.
     */
    private fun openChatRoom() {
        val args = Bundle()
        args.putString("msgCoin", msgCoin)
        args.putString("m_r_id", memberId)
        args.putString("faceURL", faceUrl)
        args.putString("nickName", nickName)
        args.putString("my_inothblacklist", myBlockStatus)
        args.putString("oth_inmyblacklist", otherBlockStatus)
        val intent = Intent(hostActivity, HLChatRoomActivityV2::class.java)
        intent.putExtras(args)
        hostActivity?.startActivity(intent)
        // Closing after startActivity leaves the chat screen in front of the host activity.
        dismiss() // 销毁对话框
    }

    /**
     * Shows the server error in a dialog unless there is no host or an error dialog is already
     * showing, so failures from several requests do not stack dialogs.
     */
    private fun showApiErrorDialog(error: String, errorMessage: String) {
        if (hostActivity == null) return
        val apiErrorDialog = ApiErrorDialogFragment.getInstance()
        // getInstance is checked only for isShowing; the dialog actually shown is a new one from
        // newInstance.
        if (apiErrorDialog.isShowing) { return }
        val fragmentManager = (hostActivity as FragmentActivity).supportFragmentManager
        val args = Bundle()
        args.putString("api_error_number", error)
        args.putString("api_error_msg", errorMessage)
        ApiErrorDialogFragment.newInstance(args).show(fragmentManager,"hlApiErrorDialogFragment")
    }

    /**
     * Shared by the follow and block update requests; on success the reply's track_type becomes
     * the new followStatus.
     */
    private val trackTypeApiCallback = object : ApiClient.ResponseCallback {
        override fun onError(error: String, errorMessage: String) {
            showApiErrorDialog(error, errorMessage)
        }

        override fun onSuccess2(message: String) {
            val jsonObject = JSONObject(message).getJSONObject("returnData")
            // The outside listener is told before the button and status line are re-rendered.
            followStatus = jsonObject.optString("track_type")
            trackListener?.onLoad(followStatus)
            applyFollowButton() // 配置关注按钮
            applyStatusMessage()
        }
    }

    /**
     * Reply to the unblock request sent from the action button.
     */
    private val followApiCallback = object : ApiClient.ResponseCallback {
        override fun onError(error: String, errorMessage: String) {
            showApiErrorDialog(error, errorMessage)
        }

        override fun onSuccess2(message: String) {
            // changeBlockStatus flips the flag and sends a second update, whose reply then goes
            // through trackTypeApiCallback.
            changeBlockStatus()
            applyFollowButton() // 配置关注按钮
            applyStatusMessage()
        }
    }

    /**
     * No toast appears if initViews has not built it yet.
     */
    private fun showToastText(string: String) {
        toastText?.text = string
        toastNotice?.show()
    }

    /**
     * Returns paging to the first page; updateFollowStatus calls it before requesting again.
     */
    private fun resetRequestData() {
        isRequesting = false
        isFirstPage = true
        isDataEnd = false
        startIndex = 0
        // pageSize is never changed elsewhere, so restoring 9 keeps the reset explicit.
        pageSize = 9
    }

    /**
     * Applies a follow state that arrives from the action-list dialog, then reloads the wall from
     * the first page.
     */
    private fun updateFollowStatus(status: String) {
        followStatus = status
        trackListener?.onLoad(followStatus)
        applyFollowButton() // 改变关注按钮
        // The reset has to run before requestDynamicWall: otherwise the isDataEnd or isRequesting
        // guards could drop the request, and startIndex would continue from the old offset.
        resetRequestData() // 重置分页状态
        dynamicAdapter?.clear() // 清除所有的
        // The new page goes through aboutItApiCallback, and its items take the new followStatus.
        requestDynamicWall() // 重新请求动态墙
    }

}
