/*
 * Builds a screen with an ad banner, a coin counter, search and store buttons, and a two-page tab
 * pager. onCreateView marks the host window secure, finds the views, wires the pager and throttled
 * click streams, then requests banners. onResume requests the coin count. Tapping a banner reports
 * the tap and then acts on the ad's numeric type, either through pageCallback or a Navigator. Page
 * changes keep the tab fonts and banner visibility in step. Progress events from the tab adapter
 * go to an outside listener, and refresh rebuilds the adapter.
 */
package com.cysavo.smeeth.ui.dynamic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import api.model.ShareInfo;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseFragment;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.Navigator;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.adapter.TabPagerAdapter;
import com.cysavo.smeeth.logic.listener.IntCallback;
import com.cysavo.smeeth.logic.listener.ProgressCallback;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.DataSearchDialogFragment;
import com.jakewharton.rxbinding3.view.RxView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.functions.Consumer;
import kotlin.Unit;

public class DynamicListFragment extends BaseFragment implements ProgressCallback {

    /**
     * Gets the progress events forwarded by onProgress. It is set through setListener, and while
     * it is null those events are dropped.
     */
    private ProgressCallback listener;
    /**
     * Set by both onAttach overloads. It is used as the Glide and Navigator context and is cast to
     * FragmentActivity to reach the fragment manager.
     */
    private Activity activity;
    /**
     * Gets the ad type when a banner tap should switch pages in the app, not open a screen. It may
     * be null.
     */
    private IntCallback pageCallback;

    private View rootView;
    private ImageView searchIcon;
    private ImageView rhinestoneIcon;
    private ImageView backgroundIcon;
    private TextView rhinestoneNumber;
    private TextView hotTab;
    private TextView followTab;
    private BGABanner adBanner;
    private ViewPager2 tabPager;

    /**
     * Replaced with a new instance on every refresh, so nothing outside the current pager setup
     * should keep a reference to it.
     */
    private TabPagerAdapter tabAdapter;

    /**
     * 广告
     */
    private ArrayList<ShareInfo> adItems = new ArrayList<>();
    /**
     * The same callback handles the first load and every tap report. Any success response to a tap
     * report therefore runs this parse too and replaces adItems and the banner data.
     */
    private ApiClient.ResponseCallback adCallback = new ApiClient.ResponseCallback() {

        @Override
        public void onSuccess2(String t) {
            try {
                // A missing returnData or ad_info throws JSONException, which is caught. In that
                // case adItems is left as it was, because it is cleared only after the array has
                // been read.
                JSONObject returnData = new JSONObject(t).getJSONObject("returnData");
                if (TextUtils.isEmpty(String.valueOf(returnData))) {
                    return;
                }

                ArrayList<String> adData = new ArrayList<>();
                ArrayList<String> adTips = new ArrayList<>();

                JSONArray adInfo = returnData.getJSONArray("ad_info");
                adItems.clear();
                for (int i = 0; i < adInfo.length(); i++) {
                    JSONObject jsonObject = adInfo.getJSONObject(i);
                    // optString returns an empty string for a missing key, so every ShareInfo
                    // field is non-null even when the server leaves keys out.
                    adItems.add(new ShareInfo(jsonObject.optString("num"), jsonObject.optString("content"),
                            jsonObject.optString("pic_url"), jsonObject.optString("link"),
                            jsonObject.optString("template"), jsonObject.optString("eventtype"),
                            jsonObject.optString("SG_id"), jsonObject.optString("full_ad_type"),
                            jsonObject.optString("follow_check"), jsonObject.optString("full_ad_time"),
                            jsonObject.optString("function"), jsonObject.optString("fun_data")));

                    // adData keeps the same index as adItems, and the click handler depends on
                    // this when it looks up adItems.get(position). The tips list gets one empty
                    // entry per image so its size matches.
                    adData.add(jsonObject.optString("pic_url"));
                    adTips.add("");
                }

                adBanner.setIsNeedShowIndicatorOnOnlyOnePage(false);
                // Auto-play runs only when there are at least two ads. With a single ad the banner
                // stays still.
                adBanner.setAutoPlayAble(adItems.size() > 1);
                adBanner.setAutoPlayInterval(2500);
                adBanner.setData(adData, adTips);
                adBanner.setAdapter(new BGABanner.Adapter<ImageView, String>() {

                    @SuppressLint("CheckResult")
                    @Override
                    public void fillBannerItem(BGABanner banner, ImageView itemView, String model, int position) {
                        itemView.setScaleType(ImageView.ScaleType.FIT_XY);
                        Glide.with(activity).load(model).into(itemView);

                        // throttleFirst lets the first tap through and drops any further taps on
                        // this item within one second.
                        RxView.clicks(itemView).throttleFirst(1000L, TimeUnit.MILLISECONDS)
                                .subscribe(new Consumer<Unit>() {
                                    @Override
                                    public void accept(Unit unit) {
                                        // The tap is reported with type "c" and the ad's title
                                        // before the type is parsed. Ads whose type cannot be
                                        // parsed are still reported.
                                        ApiClient.getInstance().fetchBanners(SessionStore.getMemberId(),
                                                SessionStore.getDecodedPayload(), "c", "1",
                                                adItems.get(position).getTitle(), adCallback);

                                        // The value must parse as an int; a non-numeric type or
                                        // summary ends the click here with no further action.
                                        try {
                                        // For example, type 12 with summary 1 calls
                                        // pageCallback.onIndex(12), and type 12 with summary 2
                                        // opens a comment action. Type 4 with summary 3 calls
                                        // onIndex(4), and type 4 with any other summary opens a
                                        // comment action. Any other type, such as 7, calls
                                        // openLink(7, link).
                                        int adType = Integer.parseInt(adItems.get(position).getIconUrl());
                                        switch (adType) {
                                            case 12:
                                                // Only summaries 1 and 2 do anything here. Any other
                                                // numeric summary for type 12 does nothing.
                                                switch (Integer.parseInt(adItems.get(position).getSummary())) {
                                                    case 1:
                                                        if (pageCallback != null) {
                                                            pageCallback.onIndex(adType);
                                                        }
                                                        break;

                                                    case 2:
                                                        // The type is passed as the literal 12, and the
                                                        // summary is parsed a second time to supply the
                                                        // integer argument.
                                                        new Navigator(activity).openCommentAction(12,
                                                                adItems.get(position).getLink(), Integer.parseInt(
                                                                        adItems.get(position).getSummary()),
                                                                adItems.get(position).getFooter());
                                                        break;
                                                }
                                                break;

                                            case 4:
                                                switch (Integer.parseInt(adItems.get(position).getSummary())) {
                                                    case 3:
                                                        if (pageCallback != null) {
                                                            pageCallback.onIndex(adType);
                                                        }
                                                        break;

                                                    // This branch is reached by every parsable summary
                                                    // except 3, so type 4 opens a comment action far
                                                    // more often than it switches pages.
                                                    default:
                                                        new Navigator(activity).openCommentAction(adType,
                                                                adItems.get(position).getLink(), Integer.parseInt(
                                                                        adItems.get(position).getSummary()),
                                                                adItems.get(position).getFooter());
                                                        break;
                                                }
                                                break;

                                            default:
                                                new Navigator(activity).openLink(adType, adItems.get(position).getLink());
                                                break;
                                        }
                                        } catch (NumberFormatException ignored) {
                                        }
                                    }
                                });
                    }
                });
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onError(String n, String e) {
            // Errors from both the first load and the tap reports end up in the shared error
            // dialog.
            showApiError(n, e);
        }
    };

    /**
     * The coin amount is stored in SessionStore before it is shown, so refresh can show it later
     * without another request. A missing key is caught, and errors are ignored with no message to
     * the user.
     */
    private ApiClient.ResponseCallback coinCallback = new ApiClient.ResponseCallback() {

        @Override
        public void onSuccess2(String t) {
            try {
                SessionStore.setCoinAmount(new JSONObject(t).getJSONObject("returnData").getString("m_rhinestone_coin"));

                rhinestoneNumber.setText(SessionStore.getCoinAmount());
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onError(String n, String e) {
        }
    };

    /**
     * The dialog is opened with search_type "1". Without an attached activity the tap does
     * nothing.
     */
    private Consumer<? super Unit> searchClick = new Consumer<Unit>() {

        @Override
        public void accept(Unit unit) {
            if (activity == null) {
                return;
            }

            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString("search_type", "1");
            DataSearchDialogFragment searchFragment = new DataSearchDialogFragment();
            searchFragment.setArguments(bundle);
            searchFragment.show(manager, "dataSearchDialogFragmentV2");
        }
    };

    /**
     * Opens the store with request code 0. The coin text is updated again on the next onResume.
     */
    private Consumer<? super Unit> storeClick = new Consumer<Unit>() {

        @Override
        public void accept(Unit unit) {
            Intent intent = new Intent();
            intent.setClass(activity, HLPayStoreActivity.class);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Sets the bold style right away and moves the pager. The move also goes through
     * onPageSelected, which calls updateTabStyle again with the same effect.
     */
    private Consumer<? super Unit> hotTabClick = new Consumer<Unit>() {

        @Override
        public void accept(Unit unit) {
            updateTabStyle(0);
            tabPager.setCurrentItem(0);
        }
    };

    private Consumer<? super Unit> followTabClick = new Consumer<Unit>() {

        @Override
        public void accept(Unit unit) {
            updateTabStyle(1);
            tabPager.setCurrentItem(1);
        }
    };

    /**
     * Only onPageSelected does any work, so swiping keeps the tab fonts and the banner in step
     * just as tapping a tab does.
     */
    private ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        // 滚动事件
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        // 发生改变
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            updateTabStyle(position);
            updateBannerVisibility(position);
        }

        // 滚动状态改变
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    /**
     * Called from onCreateView and again from refresh, so the pager always shows whichever adapter
     * instance tabAdapter holds at that moment.
     */
    private void initTabPager() {
        tabPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        tabPager.setAdapter(tabAdapter);
        tabPager.setUserInputEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_dynamic_list, container, false);


        // 设置属性[FLAG_SECURE],不能截屏
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The order matters. initViews finds the views and creates tabAdapter, and the steps after
        // it use them. loadAds comes last because its callback writes into adBanner.
        initViews();
        initTabPager();
        initClickListeners();
        loadAds();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The coin count is fetched on every resume, including each return from the store screen.
        loadCoins();
    }

    /**
     * 筹码
     */
    private void loadCoins() {
        // The member id is passed as both of the first two arguments.
        ApiClient.getInstance().fetchSubInfo(SessionStore.getMemberId(), SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(), coinCallback);
    }

    /**
     * 广告
     */
    private void loadAds() {
        // Type "s" with no title loads the list, while banner taps send "c" with the ad's title.
        ApiClient.getInstance().fetchBanners(SessionStore.getMemberId(), SessionStore.getDecodedPayload(),
                "s", "1", null, adCallback);
    }

    private void initViews() {
        searchIcon = rootView.findViewById(R.id.ivFdlSearch);
        rhinestoneIcon = rootView.findViewById(R.id.ivFdiRhinestonePicture);
        backgroundIcon = rootView.findViewById(R.id.ivFdlBackground);
        rhinestoneNumber = rootView.findViewById(R.id.tvFdiRhinestoneNumber);
        hotTab = rootView.findViewById(R.id.tvFdlDynamicHot);
        followTab = rootView.findViewById(R.id.tvFdlDynamicFollow);
        adBanner = rootView.findViewById(R.id.bgabFdlAdvertisement);
        tabPager = rootView.findViewById(R.id.vpFdlDynamicSelect);

        Glide.with(activity)
                .load(R.drawable.explore_false) // 查找页
                .into(searchIcon);
        Glide.with(activity)
                .load(R.drawable.rhinestone_color)
                .into(rhinestoneIcon);
        Glide.with(activity)
                .load(R.drawable.background_dark)
                .into(backgroundIcon);

        // The adapter is hosted by this fragment. Its page listener is attached later, in
        // initClickListeners.
        tabAdapter = new TabPagerAdapter(this);
    }

    @SuppressLint("CheckResult")
    private void initClickListeners() {
        // The page callback is registered once, on the pager itself, so it survives the adapter
        // being replaced in refresh.
        tabPager.registerOnPageChangeCallback(pageChangeListener);
        tabAdapter.setPageListener(this);

        RxView.clicks(searchIcon).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(searchClick);

        RxView.clicks(rhinestoneIcon).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(storeClick);
        RxView.clicks(rhinestoneNumber).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(storeClick);
        RxView.clicks(hotTab).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(hotTabClick);
        RxView.clicks(followTab).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(followTabClick);
    }

    /**
     * A new adapter does not have the old page listener, so it is attached again before the pager
     * is set up. The coin text comes from SessionStore with no new request.
     */
    @Override
    public void refresh() {
        tabAdapter = new TabPagerAdapter(this);
        tabAdapter.setPageListener(this);
        initTabPager();

        rhinestoneNumber.setText(SessionStore.getCoinAmount());
    }

    /**
     * No dialog appears when the fragment is detached or an error dialog is already showing, so a
     * burst of failures produces only one dialog.
     */
    private void showApiError(String number, String error) {
        if (activity == null) {
            return;
        }

        // 只显示一次
        if (ApiErrorDialogFragment.getInstance().isShowing()) {
            return;
        }

        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", number);
        bundle.putString("api_error_msg", error);
        ApiErrorDialogFragment errorFragment = ApiErrorDialogFragment.newInstance(bundle);
        errorFragment.show(manager, "hlApiErrorDialogFragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    public void setListener(ProgressCallback callback) {
        listener = callback;
    }

    public void setPageCallback(IntCallback callback) {
        pageCallback = callback;
    }

    /**
     * The index that arrives is ignored. The listener is always passed 3.
     */
    @Override
    public void onProgress(int index) {
        if (listener == null) {
            return;
        }

        listener.onProgress(3);
    }

    /**
     * Page 0 shows the banner and page 1 hides it. Any other position leaves its visibility
     * unchanged.
     */
    private void updateBannerVisibility(int position) {
        switch (position) {
            case 0:
                adBanner.setVisibility(View.VISIBLE);
                break;

            case 1:
                adBanner.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Whichever tab matches the position is bold and the other uses the plain sans-serif face.
     * Positions other than 0 and 1 change nothing.
     */
    private void updateTabStyle(int position) {
        switch (position) {
            case 0:
                followTab.setTypeface(Typeface.SANS_SERIF);
                hotTab.setTypeface(Typeface.DEFAULT_BOLD);
                break;

            case 1:
                followTab.setTypeface(Typeface.DEFAULT_BOLD);
                hotTab.setTypeface(Typeface.SANS_SERIF);
                break;
        }
    }
}
