/*
 * A full-screen search dialog for members (search_type "2") or records (search_type "1"), picked
 * once from the arguments. On open, startRefresh fetches tagged groups through refreshCallback and
 * fills the result adapter with a tag row followed by that tag's items. A search from the keyboard
 * or from a recent entry calls resetState and then requestPage. Each page reply passes through
 * currentPageCallback, which drops replies from an older search, and then through
 * loadMoreCallback, which appends rows and moves startIndex forward. Reaching the bottom of the
 * list asks for the next page, and tapping a row opens a detail dialog for that row.
 */
package com.cysavo.smeeth.ui.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding3.view.clicks
import com.cysavo.smeeth.R
import com.cysavo.smeeth.logic.ApiClient
import com.cysavo.smeeth.logic.LocalStorage
import com.cysavo.smeeth.logic.SessionStore
import com.cysavo.smeeth.logic.adapter.RecentSearchAdapter
import com.cysavo.smeeth.logic.adapter.SearchAdapter
import com.cysavo.smeeth.logic.listener.ItemsListener
import com.cysavo.smeeth.logic.listener.StringCallback
import com.cysavo.smeeth.logic.xmltool.HLEditText
import com.cysavo.smeeth.ui.HLTutorialActivity
import api.model.UserProfile
import io.reactivex.functions.Consumer
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class DataSearchDialogFragment : DialogFragment() {
    private var activity: Activity? = null
    private var rootView: View? = null

    /**
     * Number of entries in the last page reply, counted before any filtering, so it can exceed the
     * rows actually added.
     */
    private var resultCount = 0
    private var startIndex = 0
    /**
     * Zero until the first resetState sets it to 10; no page request goes out before that, because
     * every search path calls resetState first.
     */
    private var pageSize = 0
    private var isLoading = false
    private var isFirstPage = false
    private var isDataEnd = false

    private var dataSearchAdapter: SearchAdapter? = null
    private var recentSearchAdapter: RecentSearchAdapter? = null
    private var preferences: LocalStorage? = null

    private var searchType = ""

    /**
     * Stays true until the first requestPage, so bottom-of-list scrolling cannot request pages
     * before the user has searched.
     */
    private var isFirstLoad = true

    /**
     * Raised by every resetState; currentPageCallback compares it with the value captured when the
     * request was sent, to recognise stale replies.
     */
    private var pageRequestId = 0

    /**
     * Handles the initial load, whose returnData is an array of groups, each with a "tag" and a
     * "list". A JSONException halts parsing at the bad group but keeps any rows already added, and
     * the spinner is cleared either way.
     */
    private val refreshCallback = object : ApiClient.ResponseCallback {
        override fun onSuccess(message: String) {
            try {
                val jsonObject = JSONObject(message)
                val returnData = jsonObject.getJSONArray("returnData")
                for (i in 0 until returnData.length()) {
                    val item = returnData.getJSONObject(i)
                    val tag = item.optString("tag")
                    addSearchTag(tag)
                    addItemsFromList(item)
                }
            } catch (e: JSONException) {
            }
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.srlDdsDataSearchRefresh)
                .isRefreshing = false
        }

        override fun onError(errorCode: String, errorMessage: String) {
            showApiError(errorCode, errorMessage)
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.srlDdsDataSearchRefresh)
                .isRefreshing = false
        }
    }

    /**
     * Reached only through currentPageCallback, and only for the latest search. The reply's
     * returnData is an object whose array key depends on searchType.
     */
    private val loadMoreCallback = object : ApiClient.ResponseCallback {
        override fun onSuccess(message: String) {
            try {
                val returnData = JSONObject(message).getJSONObject("returnData")
                when (searchType) {
                    "2" -> {
                        val list = returnData.getJSONArray("list")
                        resultCount = list.length()
                        for (i in 0 until list.length()) {
                            val item = list.getJSONObject(i)
                            val user = item.optString("m_identifier")
                            // Entries belonging to the signed-in member are skipped, but they
                            // still count toward resultCount.
                            if (SessionStore.memberId != user) {
                                val key = rootView!!.findViewById<HLEditText>(R.id.aetDdsDataSearchInput)
                                    .text
                                    .toString()
                                    .trim()
                                // The trimmed query is stored in the row's second field; for type
                                // "2" the avatar comes from m_faceURL.
                                addItemFromJson(key, "", item, "m_faceURL")
                            }
                        }
                    }

                    "1" -> {
                        val items = returnData.getJSONArray("search_list")
                        resultCount = items.length()
                        for (i in 0 until items.length()) {
                            val item = items.getJSONObject(i)
                            val keyInput = rootView!!.findViewById<HLEditText>(R.id.aetDdsDataSearchInput)
                            val key = keyInput.text.toString().trim()
                            // Type "1" rows carry the query as their search flag and take the
                            // display name from m_nickName.
                            addDetailedItem(key, "", item, "m_nickName")
                        }
                    }
                }

                // A short page marks the end. With pageSize 10, a reply of 7 sets isDataEnd, and
                // requestPage then returns at once.
                if (resultCount < pageSize) {
                    isDataEnd = true
                }
                // With zero results, startIndex and isFirstPage keep their values and only the
                // spinner and loading flag are cleared.
                if (resultCount == 0 && isFirstPage) {
                    setLoading(false)
                    return
                }
                if (resultCount == 0) {
                    setLoading(false)
                    return
                }

                // Example: after pages of 10 and 7 entries, startIndex goes 0, then 10, then 17,
                // and the next request would send 17 as its offset.
                startIndex += resultCount
                isFirstPage = false
                setLoading(false)
            } catch (e: JSONException) {
                setLoading(false)
            }
        }

        override fun onError(errorCode: String, errorMessage: String) {
            showApiError(errorCode, errorMessage)
            // An error stops the spinner and clears the loading flag but leaves the rest of the
            // paging state untouched.
            isLoading = false
            val rv = rootView!!.findViewById<SwipeRefreshLayout>(R.id.srlDdsDataSearchRefresh)
            rv.isRefreshing = false
        }
    }

    /**
     * Bound with a one-second throttleFirst, so rapid taps close the dialog only once.
     */
    private val backClickListener = Consumer<Unit> {
        dismiss()
    }

    /**
     * Clears the query and shows the placeholder picture again; which list is visible does not
     * change.
     */
    private val cancelClickListener = Consumer<Unit> {
        val input = rootView!!.findViewById<HLEditText>(R.id.aetDdsDataSearchInput)
        input.setText("")
        val picture = rootView!!.findViewById<ImageView>(R.id.ivDdsDataSearchPicture)
        picture.visibility = View.VISIBLE
    }

    /**
     * Touching the input shows recent searches in place of results. It returns false so the
     * EditText still handles the touch itself, taking focus and opening the keyboard.
     */
    private val searchTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (MotionEvent.ACTION_UP == event!!.action) {
                setListVisibility(View.GONE, View.VISIBLE)
                val picture = rootView!!.findViewById<ImageView>(R.id.ivDdsDataSearchPicture)
                picture.visibility = View.GONE
            }
            return false
        }
    }

    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Only the IME Done action starts a search; other actions, and a blank query after
            // trimming, do nothing.
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                val key = rootView!!.findViewById<HLEditText>(R.id.aetDdsDataSearchInput)
                    .text
                    .toString()
                    .trim()
                if (TextUtils.isEmpty(key)) {
                    return false
                }
                setListVisibility(View.VISIBLE, View.GONE)
                // resetState has to run before requestPage. It clears isLoading and isDataEnd,
                // which would otherwise block the request, and it invalidates replies still in
                // flight from the previous query.
                resetState()
                requestPage()
                // The query is added to the recent list only after the request has been sent.
                recentSearchAdapter?.addRecent(key)
            }
            return false
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (isFirstLoad) return
            // canScrollVertically(1) is false once the list cannot move further down, and that
            // triggers the next page. The isLoading and isDataEnd guards in requestPage stop
            // duplicate or useless calls.
            if (!recyclerView.canScrollVertically(1)) {
                requestPage()
            }
        }
    }

    /**
     * Tapping a recent entry copies it into the input and runs the same reset and request sequence
     * as a keyboard search, without adding it to the recent list again.
     */
    private val searchItemClickListener = object : StringCallback {
        override fun onString(text: String) {
            rootView!!.findViewById<HLEditText>(R.id.aetDdsDataSearchInput)
                .setText(text)
            setListVisibility(View.VISIBLE, View.GONE)
            resetState()
            requestPage()
        }
    }

    private val itemsListener = object : ItemsListener {
        override fun onItemsLoaded(position: Int, itemList: ArrayList<UserProfile>) {
            // activity is cleared nowhere in this class, so this check only guards against a tap
            // before onAttach has run.
            if (activity == null) return
            when (searchType) {
                "2" -> {
                    // The selected member's id (m_identifier, kept in weight) is passed as m_s_id.
                    val b = Bundle()
                    val sid = itemList[position].weight
                    b.putString("m_s_id", sid)
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val dialogFragment = AboutItDialogFragment()
                    dialogFragment.arguments = b
                    dialogFragment.show(fragmentManager, "HLAboutItDialogFragmentV2")
                }

                "1" -> {
                    // The tutorial activity is started after the wall dialog is shown, and only
                    // while no Finger_Slide_Close value is stored.
                    openDynamicWall(itemList, position)
                    showFingerSlideTutorial()
                }
            }
        }
    }

    /**
     * Both onAttach overloads keep the host in activity; the cast assumes the host context is an
     * Activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as Activity
    }

    override fun onCreateDialog(savedInstance: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstance)
        val window = dialog.window
        if (window != null) {
            // requestFeature only takes effect before the dialog gets its content. At this point
            // super has built the dialog but the view has not been attached yet.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    override fun onCreate(savedInstance: Bundle?) {
        // setStyle must come before super.onCreate and before the dialog is created, or the theme
        // is not applied.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SmeethDialogFragment)
        super.onCreate(savedInstance)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.dialogfragment_data_search, container)

        // Order matters: searchType must be read before setupViews passes it to the adapter. The
        // adapters must exist before the list setups attach them and before bindListeners gives
        // them listeners.
        readArguments()
        rootView?.let { setupViews(it) }
        rootView?.let { setupResultList(it) }
        rootView?.let { setupRecentList(it) }
        rootView?.let { bindListeners(it) }
        rootView?.let { startRefresh(it) }

        return rootView
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
    }

    /**
     * Exceptions thrown while dismissing, for example after state has been saved, are swallowed.
     * show does the same.
     */
    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: Exception) {
        }
    }

    /**
     * The Rx subscriptions are not kept or disposed here; they live as long as the clicked views.
     */
    @SuppressLint("CheckResult")
    private fun bindListeners(view: View) {
        view.findViewById<ImageView>(R.id.ivDdsDataSearchBack).clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe(backClickListener)
        view.findViewById<TextView>(R.id.tvDdsDataSearchCancel).clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe(cancelClickListener)
        view.findViewById<HLEditText>(R.id.aetDdsDataSearchInput)
            .setOnTouchListener(searchTouchListener)
        view.findViewById<HLEditText>(R.id.aetDdsDataSearchInput)
            .setOnEditorActionListener(editorActionListener)
        view.findViewById<RecyclerView>(R.id.rvDdsDataSearch)
            .addOnScrollListener(scrollListener)
        // The safe calls mean listeners are set only on adapters that were created, and that
        // requires activity to be non-null in setupViews.
        dataSearchAdapter?.setSearchListener(itemsListener)
        recentSearchAdapter?.setListener(searchItemClickListener)
    }

    private fun setupViews(view: View) {
        preferences = LocalStorage.getInstance(activity)

        activity?.let {
            Glide.with(it)
                .load(R.drawable.background_dark)
                .into(view.findViewById<ImageView>(R.id.ivDdsDataSearchBackground))
        }
        activity?.let {
            Glide.with(it)
                .load(R.drawable.toolbar_back)
                .into(view.findViewById<ImageView>(R.id.ivDdsDataSearchBack))
        }
        activity?.let {
            Glide.with(it)
                .load(R.drawable.explore_false)
                .into(view.findViewById<ImageView>(R.id.ivDdsDataSearchPicture))
        }

        // Starts with the result area showing and the recent list hidden.
        setListVisibility(View.VISIBLE, View.GONE)

        recentSearchAdapter = activity?.let { RecentSearchAdapter(it) }
        dataSearchAdapter = activity?.let { SearchAdapter(it) }

        dataSearchAdapter?.setType(searchType)

        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.srlDdsDataSearchRefresh)
        // Pull-to-refresh by the user is turned off; the spinner is driven only in code through
        // isRefreshing.
        refresh.isEnabled = false
    }

    private fun setupResultList(view: View) {
        val layoutManager = GridLayoutManager(activity, 1)
        view.findViewById<RecyclerView>(R.id.rvDdsDataSearch).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.rvDdsDataSearch).adapter = dataSearchAdapter
        view.findViewById<RecyclerView>(R.id.rvDdsDataSearch).itemAnimator = DefaultItemAnimator()
    }

    private fun setupRecentList(view: View) {
        val layoutManager = GridLayoutManager(activity, 1)
        view.findViewById<RecyclerView>(R.id.rvDdsRecentSearch).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.rvDdsRecentSearch).adapter = recentSearchAdapter
        view.findViewById<RecyclerView>(R.id.rvDdsRecentSearch).itemAnimator = DefaultItemAnimator()
        // Any stored value that is not an ArrayList becomes null through the safe cast, so nothing
        // is added.
        val array = preferences?.readObject("searchRecentSave") as? ArrayList<String>
        if (array != null) {
            for (text in array) {
                recentSearchAdapter?.addRecent(text)
            }
        }
    }

    private fun requestPage() {
        // Cleared before the guards, so even a blocked request enables scroll loading from then
        // on.
        isFirstLoad = false
        if (isDataEnd) return
        if (isLoading) return
        // setLoading(true) is set before the call goes out, so a second scroll event arriving in
        // the meantime returns at the isLoading check.
        setLoading(true)

        when (searchType) {
            "2" -> {
                val memberId = SessionStore.memberId
                val token = SessionStore.decodedPayload
                val query = rootView!!.findViewById<HLEditText>(R.id.aetDdsDataSearchInput)
                    .text
                    .toString()
                    .trim()
                ApiClient.instance.searchMembers(
                    memberId,
                    token,
                    query,
                    startIndex.toString(),
                    pageSize.toString(),
                    currentPageCallback()
                )
            }

            "1" -> {
                val memberId = SessionStore.memberId
                val token = SessionStore.decodedPayload
                val query = rootView!!.findViewById<HLEditText>(R.id.aetDdsDataSearchInput)
                    .text
                    .toString()
                    .trim()
                ApiClient.instance.searchRecords(
                    memberId,
                    token,
                    query,
                    "2",
                    startIndex.toString(),
                    pageSize.toString(),
                    currentPageCallback()
                )
            }
        }
    }

    /**
     * Captures pageRequestId now. Example: a request sent with id 3 and answered after a new
     * search raised the id to 4 is dropped, so its rows are never added to the cleared adapter and
     * its paging values are never applied.
     */
    private fun currentPageCallback(): ApiClient.ResponseCallback {
        val id = pageRequestId
        return object : ApiClient.ResponseCallback {
            override fun onSuccess(message: String) {
                if (id == pageRequestId) loadMoreCallback.onSuccess(message)
            }

            override fun onError(errorCode: String, errorMessage: String) {
                if (id == pageRequestId) loadMoreCallback.onError(errorCode, errorMessage)
            }
        }
    }

    private fun readArguments() {
        val args = arguments
        if (args != null) {
            searchType = args.getString("search_type", "")
        }
    }

    /**
     * Clearing isLoading lets a new search start even while an older request is still pending;
     * that older reply is then discarded by the id check.
     */
    private fun resetState() {
        pageRequestId++
        isLoading = false
        isFirstPage = true
        isDataEnd = false
        startIndex = 0
        pageSize = 10
        dataSearchAdapter?.clear()
    }

    private fun showFingerSlideTutorial() {
        // Nothing in this class writes Finger_Slide_Close, so the tutorial opens on each record
        // tap until some other code stores a value.
        if (preferences!!.readValue("Finger_Slide_Close") == null)
            startActivity(Intent(activity, HLTutorialActivity::class.java))
    }

    private fun startRefresh(view: View) {
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.srlDdsDataSearchRefresh)
        // Shows the spinner until refreshCallback answers. A searchType other than "1" or "2"
        // sends no request and leaves the spinner running.
        swipe.isRefreshing = true
        when (searchType) {
            "2" -> ApiClient.instance.fetchRoomStatus(SessionStore.memberId, SessionStore.decodedPayload, refreshCallback)
            "1" -> ApiClient.instance.fetchLogs(SessionStore.memberId, SessionStore.decodedPayload, refreshCallback)
        }
    }

    /**
     * The single place where page loading state and the spinner are kept in step.
     */
    private fun setLoading(loading: Boolean) {
        isLoading = loading
        val swipe = rootView!!.findViewById<SwipeRefreshLayout>(R.id.srlDdsDataSearchRefresh)
        swipe.isRefreshing = loading
    }

    /**
     * Returns "1" when the server reports the item unlocked, or when the signed-in member posted
     * it; otherwise "0". Example: unlock "0" from another member gives "0", and unlock "0" from
     * yourself gives "1".
     */
    private fun resolveSearchFlag(unlock: String, searchFrom: String): String {
        if ("1" == unlock) return "1"
        if (SessionStore.memberId != searchFrom) return "0"
        return "1"
    }

    /**
     * The first argument controls the result area, the refresh layout that wraps the results; the
     * second controls the recent-search list.
     */
    private fun setListVisibility(top: Int, bottom: Int) {
        rootView!!.findViewById<SwipeRefreshLayout>(R.id.srlDdsDataSearchRefresh).visibility = top
        rootView!!.findViewById<RecyclerView>(R.id.rvDdsRecentSearch).visibility = bottom
    }

    /**
     * Items posted by the signed-in member always get "1"; all others keep the server's
     * follow_check value.
     */
    private fun resolveFollowFlag(action: String, searchFrom: String): String {
        if (SessionStore.memberId == searchFrom) return "1"
        return action
    }

    private fun addSearchTag(item: String) {
        // Tag rows are the only rows built with true as the first argument; every row built from
        // JSON passes false.
        dataSearchAdapter?.addItem(
            UserProfile(
                true,
                "",
                item,
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", ""
            )
        )
    }

    /**
     * The userId argument names the JSON key read for the avatar field: m_faceURL for page replies
     * and faceURL for the initial load.
     */
    private fun addItemFromJson(types: String, tag: String, data: JSONObject, userId: String) {
        dataSearchAdapter?.addItem(
            UserProfile(
                false,
                types,
                tag,
                "",
                data.optString("m_nickName"),
                data.optString(userId),
                "",
                data.optString("m_identifier"),
                data.optString("m_id_name"),
                data.optString("m_introdoction"),
                "", "", "", "", "", "",
                "", "", "", "", "", ""
            )
        )
    }

    private fun openDynamicWall(itemList: ArrayList<UserProfile>, position: Int) {
        val bundle = Bundle()
        bundle.putSerializable("dynamic_wall_array_list", itemList)
        bundle.putString("fromWherePage", "3")
        // Passes the current paging state so the wall can go on loading from the same offset.
        // canLoadDynamicData is true once any page request has run.
        bundle.putBoolean("canLoadDynamicData", !isFirstLoad)
        bundle.putInt("position", position)
        bundle.putInt("startIndex", startIndex)
        bundle.putInt("searchCount", pageSize)
        bundle.putBoolean("isDataRunning", isLoading)
        bundle.putBoolean("isFirstData", isFirstPage)
        bundle.putBoolean("isDataEnd", isDataEnd)
        val input = rootView!!.findViewById<HLEditText>(R.id.aetDdsDataSearchInput).text
        bundle.putString("dataSearchText", input.toString().trim())

        val dialog = DynamicWallDialogFragment()
        dialog.arguments = bundle
        dialog.show((activity as FragmentActivity).supportFragmentManager, "HLDynamicWallDialogFragment")
    }

    private fun showApiError(code: String?, msg: String?) {
        if (activity == null) return
        val api = ApiErrorDialogFragment.getInstance()
        // If an error dialog is already showing, no second one is stacked on top of it.
        if (api.isShowing) return
        val fragmentManager = (activity as FragmentActivity).supportFragmentManager
        val b = Bundle()
        b.putString("api_error_number", code)
        b.putString("api_error_msg", msg)
        ApiErrorDialogFragment.newInstance(b).show(fragmentManager, "hlApiErrorDialogFragment")
    }

    private fun addItemsFromList(data: JSONObject) {
        // getJSONArray throws when "list" is missing; refreshCallback catches that and stops
        // processing the remaining groups.
        val array = data.getJSONArray("list")
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            when (searchType) {
                "2" -> {
                    val tagValue = data.optString("tag")
                    addItemFromJson("", tagValue, item, "faceURL")
                }

                "1" -> {
                    val tagName = data.optString("tag")
                    // The initial load reads the display name from m_nickname, while page replies
                    // read it from m_nickName.
                    addDetailedItem("", tagName, item, "m_nickname")
                }
            }
        }
    }

    /**
     * orderKey selects the JSON key that fills the name field. The unlock and follow values are
     * normalised by resolveSearchFlag and resolveFollowFlag before they are stored.
     */
    private fun addDetailedItem(searchFlag: String, searchKey: String, data: JSONObject, orderKey: String) {
        if (dataSearchAdapter != null) {
            dataSearchAdapter!!.addItem(
                UserProfile(
                    false,
                    searchFlag,
                    searchKey,
                    data.optString("dy_id"),
                    data.optString(orderKey),
                    data.optString("m_faceURL"),
                    data.optString("m_msg_coin"),
                    data.optString("m_identifier"),
                    data.optString("m_id_name"),
                    data.optString("dy_title"),
                    data.optString("dy_file_url"),
                    data.optString("dy_uptime"),
                    data.optString("dy_hour"),
                    data.optString("dy_paidcoin"),
                    data.optString("dy_file_type"),
                    resolveSearchFlag(
                        data.optString("unlock"),
                        data.optString("m_identifier")
                    ),
                    data.optString("like_check"),
                    resolveFollowFlag(
                        data.optString("follow_check"),
                        data.optString("m_identifier")
                    ),
                    data.optString("like_count"),
                    "", "", ""
                )
            )
        }
    }
}
