/*
 * Shows a paged, pull-to-refresh list of posts fetched with ApiClient.fetchDynamicPage, using list
 * type "4" and 20 items per request. Each JSON item becomes a UserProfile that is appended to
 * DynamicFollowAdapter. When the scroll listener sees the list settle at its bottom, it asks for
 * the next page. The isLoading and isEnd flags, kept in step with the spinner through
 * setRefreshing, stop overlapping or further requests until onRefresh resets them and clears the
 * adapter. An empty first page triggers a follow-count request whose reply chooses between a
 * follow-new-friend prompt and a "no new posts" state. The host window is also marked secure.
 */
package com.cysavo.smeeth.ui.dynamic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestBuilder;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.SpeedSmoothScroller;
import com.cysavo.smeeth.logic.adapter.DynamicFollowAdapter;
import com.cysavo.smeeth.logic.listener.ProgressCallback;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.jakewharton.rxbinding3.view.RxView;
import api.model.UserProfile;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the swipe layout's refresh listener in bindListeners, so a pull-down calls
 * onRefresh.
 */
public class DynamicFollowFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Activity activity;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ImageView topButton;
    private TextView noNewChineseText, noNewEnglishText, followNewFriendText;
    private ImageView handClapImage;

    private DynamicFollowAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * isLoading only changes through setRefreshing. isFirstLoad stays true until a non-empty page
     * arrives. isEnd becomes true after a short page and blocks loadNextPage until resetState.
     */
    private Boolean isLoading = false, isFirstLoad = true, isEnd = false;
    /**
     * loadedCount is the offset for the next request, for example 40 after two full pages of 20.
     * lastPageCount is the size of the latest page and is read by followCountCallback.
     */
    private int loadedCount = 0, pageSize = 20, lastPageCount = 0;
    private ProgressCallback listener;

    // @formatter:off
    /**
     * 关注新朋友按钮点击事件
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> newFriendClickCallback = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit event) {
            // setListener may never be called, so a tap with no listener is ignored.
            if (listener == null) return;
            listener.onProgress(3);
        }
    };

    /**
     * 滚动到顶部按钮监听事件
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> scrollToTopCallback = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit event) {
            recyclerView.smoothScrollToPosition(0);
        }
    };

    /**
     * RecyclerView 的滚动监听事件
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // The top button is hidden only once scrolling has stopped at the very top. Every
            // other state, including an active drag, shows it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(-1)) {
                topButton.setVisibility(View.GONE);
            } else {
                topButton.setVisibility(View.VISIBLE);
            }

            // 检测到 RV 滚动到底部（正好下一滚动事件无法滚动为判断依据）
            if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter.getItems().size() - 1 == layoutManager.findLastVisibleItemPosition()) {
                // loadNextPage returns at once while a request is in flight or after the end, so
                // repeated idle events at the bottom never stack requests; the scroll to the last
                // item still runs.
                loadNextPage();
                scrollToLastItem();
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                loadNextPage();
                scrollToLastItem();
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    /**
     * 获取关注数量接口回调，根据返回数据切换显示内容
     */
    private ApiClient.ResponseCallback followCountCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String s) {
            try {
                JSONObject details = new JSONObject(s);
                JSONObject data = details.getJSONObject("returnData");
                // A missing count defaults to "0" and is treated as having no follows. A value
                // such as "5" takes the else branch.
                String response = data.optString("follow_st_count", "0");
                if ("0".equals(response)) {
                    followNewFriendText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    noNewChineseText.setVisibility(View.GONE);
                    noNewEnglishText.setVisibility(View.GONE);
                    handClapImage.setVisibility(View.GONE);
                } else {
                    // On the path that sends this request, lastPageCount was just set to 0. A
                    // later list reply, for example after a refresh, can change it before this
                    // reply arrives and select the list branch instead.
                    if (lastPageCount == 0) {
                        followNewFriendText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        noNewChineseText.setVisibility(View.VISIBLE);
                        noNewEnglishText.setVisibility(View.VISIBLE);
                        handClapImage.setVisibility(View.VISIBLE);
                    } else {
                        followNewFriendText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        noNewChineseText.setVisibility(View.GONE);
                        noNewEnglishText.setVisibility(View.GONE);
                        handClapImage.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException ignored) {}
        }

        @Override
        public void onError(String e, String x) {
            showApiError(e, x);
        }
    };

    /**
     * 获取好友动态接口回调，将返回数据加入列表
     */
    private ApiClient.ResponseCallback listCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String s) {
            try {
                JSONObject details = new JSONObject(s);
                JSONObject data = details.getJSONObject("returnData");
                JSONArray dynamicsList = data.getJSONArray("list");

                // 统计当前页数量
                lastPageCount = dynamicsList.length();

                for (int i = 0; i < dynamicsList.length(); i++) {
                    JSONObject item =dynamicsList.getJSONObject(i);
                    // optString turns missing keys into empty strings. The leading false and empty
                    // strings and the trailing empty string are the same for every item.
                    adapter.addItem(new UserProfile(
                            false, "", "",
                            item.optString("dy_id"),
                            item.optString("m_nickname"),
                            item.optString("m_faceurl"),
                            item.optString("m_msg_coin"),
                            item.optString("m_identifier"),
                            item.optString("m_id_name"),
                            item.optString("dy_title"),
                            item.optString("dy_file_name"),
                            item.optString("dy_uptime"),
                            item.optString("dy_hour"),
                            item.optString("dy_paidcoin"),
                            item.optString("dy_file_type"),
                            item.optString("unlock"),
                            item.optString("like_check"),
                            item.optString("fallow_check"),
                            item.optString("like_count"),
                            item.optString("fire_check"),
                            item.optString("dy_clicks"),
                            ""
                    ));
                }
                // A page shorter than pageSize ends paging. For example, 20 items keep it open,
                // while 7 or 0 close it.
                if (dynamicsList.length() < pageSize) {
                    isEnd = true;
                }
                // An empty first page has nothing to show, so the follow count decides which empty
                // state appears. An empty later page only stops the spinner and keeps the list.
                if (dynamicsList.length() == 0 && isFirstLoad) {
                    setRefreshing(false);
                    requestFollowCount();
                    return;
                } else if (dynamicsList.length() == 0) {
                    setRefreshing(false);
                    return;
                }
                // A non-empty page shows the list again, replacing an empty state an earlier
                // load left on screen.
                recyclerView.setVisibility(View.VISIBLE);
                followNewFriendText.setVisibility(View.GONE);
                noNewChineseText.setVisibility(View.GONE);
                noNewEnglishText.setVisibility(View.GONE);
                handClapImage.setVisibility(View.GONE);
                // loadedCount only grows on non-empty pages, so the next offset always equals the
                // number of items received since the last reset.
                loadedCount += dynamicsList.length();
                isFirstLoad = false;
                setRefreshing(false);

            } catch (JSONException ignored) {
                // Clearing the loading state on a parse failure lets a later scroll or refresh
                // call loadNextPage again.
                setRefreshing(false);
            }
        }

        @Override
        public void onError(String e, String x) {
            // Loading is cleared before the dialog, so paging can resume after an error.
            setRefreshing(false);
            showApiError(e, x);
        }
    };

    // @formatter:on

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept for the adapter, Glide, the window flag and the error dialog. The cast
        // assumes the fragment is attached to an Activity.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dynamic_follow, container, false);
        // FLAG_SECURE applies to the whole host window, not only this fragment, and nothing here
        // clears it.
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order below matters: bindViews finds the views and creates the adapter that
        // setupRecyclerView and bindListeners use, and loadNextPage needs refreshLayout for
        // setRefreshing.
        super.onViewCreated(view, savedInstanceState);
        // 重置参数值
        resetState();
        // 进行实例化
        bindViews();
        // 初始化 RV
        setupRecyclerView();
        // 初始化事件监听
        bindListeners();
        // 首次加载数据
        loadNextPage();
    }

    /**
     * @name loadNextPage
     * @description 获取好友动态接口请求
     */
    private void loadNextPage() {
        // Boolean.TRUE.equals reads the boxed flags without unboxing them.
        if (Boolean.TRUE.equals(isEnd)) return;
        if (Boolean.TRUE.equals(isLoading)) return;
        // isLoading is set before the request goes out, so later calls return until listCallback
        // clears it.
        setRefreshing(true);
        // The offset is loadedCount and the limit is pageSize. The fixed "4" differs from the "3"
        // that the hot list sends.
        ApiClient.getInstance().fetchDynamicPage(
                SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(),
                "4",
                String.valueOf(loadedCount),
                String.valueOf(pageSize),
                listCallback
        );
    }

    /**
     * @name bindViews
     * @description 实例化 View
     */
    private void bindViews() {
        refreshLayout = rootView.findViewById(R.id.srlFdfRefreshDynamicFollow);
        recyclerView = rootView.findViewById(R.id.rvFdfDynamicFollow);
        topButton = rootView.findViewById(R.id.ivFdfTop);
        noNewChineseText = rootView.findViewById(R.id.tvFdfNoNewDynamicChineseText);
        noNewEnglishText = rootView.findViewById(R.id.tvFdfNoNewDynamicEnglishText);
        handClapImage = rootView.findViewById(R.id.ivFdfHandClap);
        followNewFriendText = rootView.findViewById(R.id.tvFdfFollowNewFriend);
        // The adapter must exist before setupRecyclerView attaches it.
        adapter = new DynamicFollowAdapter(activity);
        adapter.setHeaderText(getResources().getString(R.string.alreadyLoadingFinish));

        // Set up TopButton
        RequestBuilder<Drawable> arrowBlackRequestBuilder = com.bumptech.glide.Glide.with(activity).load(Integer.valueOf(R.drawable.arrow_black_white_top));
        arrowBlackRequestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        arrowBlackRequestBuilder.into(topButton);

        // Set up HandClap
        RequestBuilder<Drawable> handClapRequestBuilder = com.bumptech.glide.Glide.with(activity).load(Integer.valueOf(R.drawable.hand_clap_white));
        handClapRequestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        handClapRequestBuilder.into(handClapImage);

        // 触摸模式下不可获取焦点，并请求焦点
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.requestFocus();
    }

    /**
     * @name bindListeners
     * @description 事件监听
     */
    @SuppressLint("CheckResult")
    private void bindListeners() {
        // throttleFirst lets only the first tap in each one-second window reach the callback.
        RxView.clicks(topButton).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(scrollToTopCallback);
        RxView.clicks(followNewFriendText).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(newFriendClickCallback);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(scrollListener);
    }
    /**
     * @name setupRecyclerView
     * @description 设置 RecyclerView
     */
    private void setupRecyclerView() {
        // A one-span GridLayoutManager lays items out as a single vertical column. It is kept in a
        // field for the scroll listener and scrollToLastItem.
        layoutManager = new GridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    }

    /**
     * @name resetState
     * @description 重置参数值（进入或刷新加载时调用）
     */
    private void resetState() {
        // lastPageCount and the adapter contents are not touched here; onRefresh clears the
        // adapter separately.
        isLoading = false;
        isFirstLoad = true;
        isEnd = false;
        loadedCount = 0;
        pageSize = 20;
    }

    /**
     * @name scrollToLastItem
     * @description RecyclerView 平滑滚动到最后一项
     */
    private void scrollToLastItem() {
        // Without this guard, an empty list would produce a target position of -1.
        if (adapter.getItems().isEmpty()) return;
        RecyclerView.SmoothScroller smoothScroller = new SpeedSmoothScroller(activity);
        smoothScroller.setTargetPosition(adapter.getItems().size() - 1);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    /**
     * @name requestFollowCount
     * @description 获取关注数量接口请求
     */
    private void requestFollowCount() {
        // The member id is passed for both of the first two arguments.
        ApiClient.getInstance().fetchSubInfo(
                SessionStore.getMemberId(),
                SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(),
                followCountCallback
        );
    }

    @Override
    public void onAttach(Activity activity) {
        // androidx's onAttach(Context) also calls this overload when there is a host activity, so
        // both overloads store the same object.
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
    * @name showApiError
    * @param code -
    * @param errorMessage -
    * @description 调用 ApiErrorDialogFragment 展示 API 错误
    */
    private void showApiError(String code, String errorMessage) {
        // With no activity there is no fragment manager. While an error dialog is already showing,
        // a second one is not stacked. The cast below requires a FragmentActivity host.
        if (activity == null) return;
        if (ApiErrorDialogFragment.getInstance().isShowing()) return;
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", code);
        bundle.putString("api_error_msg", errorMessage);
        ApiErrorDialogFragment.newInstance(bundle).show(fragmentManager, "hlApiErrorDialogFragment");
    }

    /**
     * @name setRefreshing
     * @param isRefreshing -
     * @description 设置 RV 加载状态
     */
    private void setRefreshing(boolean isRefreshing) {
        // This is the only place isLoading changes, which keeps it equal to the spinner state.
        isLoading = isRefreshing;
        refreshLayout.setRefreshing(isRefreshing);
    }

    /**
     * @name setListener
     * @param listener -
     * @description 外部事件监听传入参数值
     */
    public void setListener(ProgressCallback listener) {
        // The listener set here receives onProgress(3) when the follow-new-friend prompt is
        // tapped.
        this.listener = listener;
    }

    /**
     * @description 顶部下滑刷新接口方法
     */
    @Override
    public void onRefresh() {
        // Counters are reset and the adapter is cleared before loading, so offset 0 matches an
        // empty list.
        resetState();
        adapter.clear();
        loadNextPage();
    }

}
