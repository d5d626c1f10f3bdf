/*
 * Shows a paged, pull-to-refresh list fetched with ApiClient.fetchDynamicPage, using list type "3"
 * and 12 items per request, in HotAdapter. The first item received after a reset is also copied
 * into a disabled three-column DynamicWallAdapter list. That list's measured height, together with
 * each page's size, builds a running height through PeriodCalculator, and the total is pushed into
 * HotAdapter. Each request captures requestGeneration, and resetState bumps it, so replies to
 * requests sent before a reset are dropped. When the list settles at its bottom and
 * PeriodCalculator's range check allows it, the list scrolls back to its first item and the next
 * page is requested. Refresh, adapter item selection and adapter dismissal also start loads.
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
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestBuilder;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.PeriodCalculator;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.SpeedSmoothScroller;
import com.cysavo.smeeth.logic.adapter.DynamicWallAdapter;
import com.cysavo.smeeth.logic.adapter.HotAdapter;
import com.cysavo.smeeth.logic.listener.DismissListener;
import com.cysavo.smeeth.logic.listener.IndexListener;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.jakewharton.rxbinding3.view.RxView;
import api.model.UserProfile;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment registers itself for refresh, for layout passes of the secondary list, and for
 * HotAdapter's click and dismiss callbacks.
 */
public class DynamicHotFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        ViewTreeObserver.OnGlobalLayoutListener, IndexListener, DismissListener {

    private Activity activity;
    private View rootView;
    private ConstraintLayout groupLayout;
    private HotAdapter dynamicAdapter;
    private DynamicWallAdapter fakeAdapter;
    private RecyclerView dynamicHotList;
    private RecyclerView fakeList;
    private ImageView topButton;
    private SwipeRefreshLayout refreshLayout;
    private GridLayoutManager layoutManager;
    private ViewTreeObserver globalLayoutObserver;

    private Boolean isLoading = false, isFirstLoad = true, isEnd = false;
    /**
     * offset is the next request's start and only grows on non-empty pages. loadedCount is just
     * the latest page's size, not a running total. measuredHeight is captured once in
     * onGlobalLayout. scrolledHeight accumulates in updateScrollOffset.
     */
    private int offset = 0, pageSize = 12, scrolledHeight = 0, loadedCount = 0, measuredHeight = 0;
    // Bumped by resetState; replies to requests sent before the last reset are dropped.
    private int requestGeneration = 0;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Nothing below runs, including the top-button toggle, unless PeriodCalculator's
            // isWithinRange accepts the group layout's measured height with 0 and scrolledHeight.
            if (!PeriodCalculator.getInstance().isWithinRange(groupLayout.getMeasuredHeight(), 0, scrolledHeight)) {return;}
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(-1)) {
                topButton.setVisibility(View.GONE);
            } else {
                topButton.setVisibility(View.VISIBLE);
            }
            // This compares the adapter's full item count with the last completely visible
            // position.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && dynamicAdapter.getItemCount() - 1 == layoutManager.findLastCompletelyVisibleItemPosition()) {
                // The list jumps back to the first item before asking for more; loadNextPage still
                // returns early while loading or after the end.
                scrollToFirstItem();
                loadNextPage();
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                scrollToFirstItem();
                loadNextPage();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    // @formatter:off
    /**
     * 滚动到顶部按钮监听事件
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> scrollToTopCallback = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit event) {
            dynamicHotList.smoothScrollToPosition(0);
        }
    };

    /**
     * 获取热门动态接口回调，将返回数据加入列表
     */
    private ApiClient.ResponseCallback listCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String s) {
            try {
                JSONObject details = new JSONObject(s);
                JSONObject data = details.getJSONObject("returnData");
                JSONArray dynamicsList = data.getJSONArray("list");

                // This must be set before updateScrollOffset below, which adds an amount based on
                // this page's size.
                loadedCount = dynamicsList.length();
                for (int i = 0; i < dynamicsList.length(); i++) {
                    JSONObject item =dynamicsList.getJSONObject(i);
                    // The unlock argument is fixed to "1" for every item, rather than taken from
                    // the reply.
                    UserProfile profile = new UserProfile(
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
                            "1",
                            item.optString("like_check"),
                            item.optString("fallow_check"),
                            item.optString("like_count"),
                            item.optString("fire_check"),
                            item.optString("dy_clicks"),
                            ""
                    );
                    dynamicAdapter.addItem(profile);
                    // This copies the first item of a page that arrives while isFirstLoad is still
                    // true, which is normally the first item of the first non-empty page after a
                    // reset.
                    if (isFirstLoad && i == 0) {
                        fakeAdapter.addItem(profile);
                    }
                }
                // This also runs for an empty page, adding PeriodCalculator's amount for a count
                // of 0.
                updateScrollOffset();
                // For example, 12 items keep paging open, while 5 or 0 close it.
                if (dynamicsList.length() < pageSize) {
                    isEnd = true;
                }
                // With nothing loaded since the last reset, the header switches to the
                // click-or-pull-down-to-refresh prompt; paging stays open, so its tap asks again.
                if (dynamicsList.length() == 0 && isFirstLoad) {
                    isEnd = false;
                    dynamicAdapter.setHeaderText(getResources().getString(R.string.clickOrPullDownToRefresh));
                    setRefreshing(false);
                    return;
                } else if (dynamicsList.length() == 0) {
                    setRefreshing(false);
                    return;
                }
                // The next offset becomes 12, then 24, and so on; empty pages never move it.
                offset += dynamicsList.length();
                isFirstLoad = false;
                setRefreshing(false);
            } catch (Exception ignored) {}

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
        // The cast assumes the fragment is attached to an Activity.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dynamic_hot, container, false);
        // FLAG_SECURE applies to the whole host window and is never cleared here.
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // resetState bumps the generation first. bindViews creates the adapters and layout manager
        // used by the two setup calls. setupFakeList fetches the observer that bindListeners
        // registers on.
        resetState();
        bindViews();
        setupHotList();
        setupFakeList();
        bindListeners();
        loadNextPage();
    }

    /**
     * @name loadNextPage
     * @description 获取热门动态接口请求
     */
    private void loadNextPage() {
        // Either flag stops the request.
        if (isEnd) return;
        if (isLoading) return;
        setRefreshing(true);
        // For example, a request sent at generation 1 whose reply arrives after a refresh moved it
        // to 2 is dropped. resetState has already cleared isLoading, so the newer request is not
        // blocked.
        final int generation = requestGeneration;
        ApiClient.getInstance().fetchDynamicPage(
                SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(),
                "3",
                String.valueOf(offset),
                String.valueOf(pageSize),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess2(String s) {
                        if (generation == requestGeneration) listCallback.onSuccess2(s);
                    }

                    @Override
                    public void onError(String e, String x) {
                        if (generation == requestGeneration) listCallback.onError(e, x);
                    }
                }
        );
    }

    @SuppressLint("CheckResult")
    private void bindViews() {
        groupLayout = rootView.findViewById(R.id.clFdhGroup);
        dynamicHotList = rootView.findViewById(R.id.rvFdhDynamicHot);
        fakeList = rootView.findViewById(R.id.rvFdhFakeDynamicHot);
        topButton = rootView.findViewById(R.id.ivFdhTop);
        refreshLayout = rootView.findViewById(R.id.srlFdhRefreshDynamicHot);
        dynamicAdapter = new HotAdapter(activity);
        // This header text is replaced by the refresh prompt when the first page comes back empty.
        dynamicAdapter.setHeaderText(getResources().getString(R.string.alreadyLoadingFinish));
        // This single-column manager drives the main list and is used by the scroll listener and
        // scrollToFirstItem.
        layoutManager = new GridLayoutManager(activity, 1);
        fakeAdapter = new DynamicWallAdapter(activity);

        // Set up TopButton
        RequestBuilder<Drawable> arrowBlackRequestBuilder = com.bumptech.glide.Glide.with(activity).load(Integer.valueOf(R.drawable.arrow_black_white_top));
        arrowBlackRequestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        arrowBlackRequestBuilder.into(topButton);

        // The secondary list is only used for its items and measured height, so it is disabled.
        fakeList.setEnabled(false);
        dynamicHotList.setFocusableInTouchMode(false);
        dynamicHotList.requestFocus();
    }

    private void setupHotList() {
        dynamicHotList.setLayoutManager(layoutManager);
        dynamicHotList.setAdapter(dynamicAdapter);
        dynamicHotList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    }

    private void setupFakeList() {
        // The three-column grid here belongs only to the secondary list.
        GridLayoutManager m = new GridLayoutManager(activity, 3);
        fakeList.setLayoutManager(m);
        fakeList.setAdapter(fakeAdapter);
        globalLayoutObserver = fakeList.getViewTreeObserver();
    }

    /**
     * @name bindListeners
     * @description 事件监听
     */
    @SuppressLint("CheckResult")
    private void bindListeners() {
        dynamicHotList.addOnScrollListener(scrollListener);
        refreshLayout.setOnRefreshListener(this);
        // onGlobalLayout fires after each layout pass until the secondary list reports a non-zero
        // height.
        globalLayoutObserver.addOnGlobalLayoutListener(this);
        // Item selection routes to onIndexSelected and dismissal routes to onDismiss.
        dynamicAdapter.setClickListener(this);
        dynamicAdapter.setDismissListener(this);
        // 监听事件
        RxView.clicks(topButton).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(scrollToTopCallback);
    }

    /**
     * @name resetState
     * @description 重置参数值（进入或刷新加载时调用）
     */
    private void resetState() {
        scrolledHeight = 0;
        loadedCount = 0;
        // Bumping the counter invalidates every reply still in flight.
        requestGeneration++;
        isLoading = false;
        isFirstLoad = true;
        isEnd = false;
        offset = 0;
        pageSize = 12;
    }

    /**
     * @name scrollToFirstItem
     * @description RecyclerView 平滑滚动到第一项
     */
    private void scrollToFirstItem() {
        RecyclerView.SmoothScroller smoothScroller = new SpeedSmoothScroller(activity);
        smoothScroller.setTargetPosition(0);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    // 按占位列表高度与本页数量累加偏移，并同步给适配器
    private void updateScrollOffset() {
        // The running height grows by calculateAmount for the stored height and the latest page
        // size, then the total is pushed to the adapter. Until the secondary list is measured,
        // measuredHeight is 0.
        scrolledHeight += PeriodCalculator.getInstance().calculateAmount(measuredHeight, loadedCount);
        dynamicAdapter.setHeight(scrolledHeight);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // androidx's onAttach(Context) also calls this overload, so both overloads store the same
        // host.
        this.activity = activity;
    }

    /**
     * @name showApiError
     * @param code -
     * @param errorMessage -
     * @description 调用 ApiErrorDialogFragment 展示 API 错误
     */
    private void showApiError(String code, String errorMessage) {
        if (activity == null) return;
        // An error dialog that is already showing is not stacked; the cast below requires a
        // FragmentActivity host.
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
        // This is the only place isLoading changes, which keeps it equal to the spinner.
        isLoading = isRefreshing;
        refreshLayout.setRefreshing(isRefreshing);
    }

    /**
     * @description 顶部下滑刷新接口方法
     */
    @Override
    public void onRefresh() {
        // After the reset, loadedCount is 0, so the closing updateScrollOffset adds the amount for
        // 0 and pushes the new total before any reply arrives.
        resetState();
        dynamicAdapter.refresh();
        loadNextPage();
        updateScrollOffset();
    }

    @Override
    public void onIndexSelected(int index) {
        // The index is not used; this only asks for the next page, and after an empty first page
        // isEnd was reopened, so a tap retries.
        loadNextPage();
    }

    @Override
    public void onDismiss() {
        // Unlike onRefresh, the adapter is refreshed before the reset and no height update
        // follows.
        dynamicAdapter.refresh();
        resetState();
        loadNextPage();
    }

    @Override
    public void onGlobalLayout() {
        // A zero height means the list is not laid out yet, so the listener stays registered.
        if (fakeList.getMeasuredHeight() == 0) return;
        measuredHeight = fakeList.getMeasuredHeight();
        updateScrollOffset();
        // The listener is removed after the first real measurement, so the height is captured
        // once.
        fakeList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
