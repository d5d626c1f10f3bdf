/*
 * Shows a full-screen pager of wall items passed in through the arguments, and pages in more items
 * from the server when the user scrolls to the end. onCreateDialog reads the arguments, builds the
 * ViewPager2 and its DynamicWallAdapter2, wires the adapter and page callbacks, then sends one
 * detail request for the starting item. When the last page is reached and loading is allowed,
 * loadMore picks an endpoint from fromWherePage. The matching response callback parses the JSON
 * into UserProfile objects, appends them to the adapter and advances the paging offset. isLoading
 * and isEnd stop overlapping or needless requests. Adapter events are passed on to host listeners,
 * or start a storage-permission check and a file download.
 */
package com.cysavo.smeeth.ui.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.FileDownloader2;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.adapter.DynamicWallAdapter2;
import com.cysavo.smeeth.logic.listener.DismissListener;
import com.cysavo.smeeth.logic.listener.PairListener;
import com.cysavo.smeeth.logic.listener.PlaybackListener;
import com.cysavo.smeeth.ui.PermissionDeniedDialog;
import api.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class DynamicWallDialogFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Set by both onAttach overloads and used as the context for the dialog, Glide, the adapter
     * and the permission checks.
     */
    private Activity activity;
    private Dialog dialog;
    private DynamicWallAdapter2 pagerAdapter;
    private ImageView backgroundView;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager2 viewPager;

    /**
     * Starts as the list from the arguments. After each loaded page it is reassigned from the
     * adapter, so the index checks in the page callback see the appended items.
     */
    private List<UserProfile> items = new ArrayList<>();
    /**
     * Index of the starting page from the arguments. Also picks the item whose detail
     * loadDynamicDetail requests.
     */
    private int position = 0;
    /**
     * Offset sent with the next page request. Each non-empty response raises it by the number of
     * items returned, for example from 20 to 30 after 10 items.
     */
    private int startIndex = 0;
    /**
     * Page size sent with each request. It stays 0 unless canLoadMore is set, and then defaults to
     * 10. A response shorter than this marks the end.
     */
    private int searchCount = 0;
    /**
     * Last page the user settled on. skipLockedPage compares against it to tell the scroll
     * direction.
     */
    private int currentPosition = 0;
    /**
     * "0" loads member dynamics and "3" loads search results. Any other value disables paging in
     * loadMore. The value is also handed to the adapter.
     */
    private String fromWherePage = "";
    private String searchText = "";
    private String targetId = "";
    private String fileUrl = "";
    private String fileName = "";
    private boolean canLoadMore = false;
    /**
     * True while a page request is in flight. It is cleared on every success or failure path that
     * reaches setLoading(false).
     */
    private boolean isLoading = false;
    private boolean isFirstPage = true;
    private boolean isEnd = false;

    private DismissListener dismissListener;
    private PlaybackListener pageListener;

    /**
     * Notifies the host listener, if one is set, before closing this dialog.
     */
    private DismissListener onDismissCallback = new DismissListener() {
        @Override
        public void onDismiss() {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }

            dismiss();
        }
    };

    /**
     * Progress is forwarded only when the host has set a listener. onFinished closes the dialog
     * without calling dismissListener.
     */
    private PlaybackListener pageCallback = new PlaybackListener() {
        @Override
        public void onProgress(int i) {
            if (pageListener == null) {
                return;
            }

            pageListener.onProgress(i);
        }

        @Override
        public void onFinished() {
            dismiss();
        }
    };

    private FileDownloader2.DownloadListener downloadCallback = new FileDownloader2.DownloadListener() {
        @Override
        public void onComplete() {

        }

        @Override
        public void onError(String errorText) {

        }
    };

    /**
     * Registered as the adapter's error listener, yet it receives a URL and a file name. It stores
     * them so that startDownload, and the retry in onActivityResult, use the same values.
     */
    private PairListener resultCallback = new PairListener() {
        @Override
        public void onPairSelected(String first, String second) {
            fileUrl = first;
            fileName = second;

            startDownload();
        }
    };

    private ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            // onPageScrolled fires many times during one drag. The isLoading and isEnd guards in
            // loadMore keep this from sending duplicate requests. Returning here skips
            // skipLockedPage and leaves currentPosition unchanged for this call.
            if (canLoadMore && position == items.size() - 1) {
                loadMore();
                return;
            }

            // When the page was redirected, currentPosition is not updated here, so direction is
            // still judged from the last settled page.
            if (skipLockedPage(position)) {
                return;
            }

            currentPosition = position;
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    /**
     * Handles search results. Each entry of returnData.search_list becomes a UserProfile, with
     * missing keys read as empty strings and the unlock flag computed by isUnlocked.
     */
    private ApiClient.ResponseCallback searchCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess(String data) {
            try {
                JSONArray value = new JSONObject(data).getJSONObject("returnData").getJSONArray("search_list");

                for (int i = 0; i < value.length(); i++) {
                    JSONObject item = value.getJSONObject(i);
                    UserProfile profile = new UserProfile(
                            false,
                            searchText,
                            "",
                            item.optString("dy_id", ""),
                            item.optString("m_nickName", ""),
                            item.optString("m_faceURL", ""),
                            item.optString("m_msg_coin", ""),
                            item.optString("m_identifier", ""),
                            item.optString("m_id_name", ""),
                            item.optString("dy_title", ""),
                            item.optString("dy_file_url", ""),
                            item.optString("dy_uptime", ""),
                            item.optString("dy_hour", ""),
                            item.optString("dy_paidcoin", ""),
                            item.optString("dy_file_type", ""),
                            isUnlocked(item.optString("unlock", ""), item.optString("m_identifier")),
                            item.optString("like_check", ""),
                            item.optString("follow_check", ""),
                            item.optString("like_count", ""),
                            item.optString("fire_check", ""),
                            item.optString("dy_clicks", ""),
                            ""
                    );

                    pagerAdapter.addItem(profile);
                }

                items = pagerAdapter.getItems();

                // With searchCount 10, a page of 4 sets isEnd, so loadMore sends no further
                // requests.
                if (value.length() < searchCount) {
                    isEnd = true;
                }

                // An empty page only clears the loading flag. startIndex and isFirstPage stay as
                // they were.
                if (value.length() == 0 && isFirstPage) {
                    setLoading(false);
                    return;
                } else if (value.length() == 0) {
                    setLoading(false);
                    return;
                }

                // Advancing the offset by the actual count keeps the next request starting right
                // after the last item received.
                startIndex += value.length();
                isFirstPage = false;
                setLoading(false);

            }catch (Exception e){
            }
        }

        @Override
        public void onFailure(String errorNumber, String errorMsg) {
            // Clearing the flag lets a later scroll to the end retry the request.
            setLoading(false);
            showApiError(errorNumber , errorMsg);
        }
    };

    /**
     * Same parsing and paging as searchCallback, but it reads the returnData.list array returned
     * for a member's dynamics.
     */
    private ApiClient.ResponseCallback listCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess(String data) {
            try {
                JSONArray value = new JSONObject(data).getJSONObject("returnData").getJSONArray("list");

                for (int i = 0; i < value.length(); i++) {
                    JSONObject item = value.getJSONObject(i);
                    UserProfile profile = new UserProfile(
                            false,
                            searchText,
                            "",
                            item.optString("dy_id", ""),
                            item.optString("m_nickName", ""),
                            item.optString("m_faceURL", ""),
                            item.optString("m_msg_coin", ""),
                            item.optString("m_identifier", ""),
                            item.optString("m_id_name", ""),
                            item.optString("dy_title", ""),
                            item.optString("dy_file_url", ""),
                            item.optString("dy_uptime", ""),
                            item.optString("dy_hour", ""),
                            item.optString("dy_paidcoin", ""),
                            item.optString("dy_file_type", ""),
                            isUnlocked(item.optString("unlock", ""), item.optString("m_identifier")),
                            item.optString("like_check", ""),
                            item.optString("follow_check", ""),
                            item.optString("like_count", ""),
                            item.optString("fire_check", ""),
                            item.optString("dy_clicks", ""),
                            ""
                    );

                    pagerAdapter.addItem(profile);
                }

                items = pagerAdapter.getItems();

                if (value.length() < searchCount) {
                    isEnd = true;
                }

                if (value.length() == 0 && isFirstPage) {
                    setLoading(false);
                    return;
                } else if (value.length() == 0) {
                    setLoading(false);
                    return;
                }

                startIndex += value.length();
                isFirstPage = false;
                setLoading(false);

            }catch (Exception e){
            }
        }

        @Override
        public void onFailure(String errorNumber, String errorMsg) {
            setLoading(false);
            showApiError(errorNumber , errorMsg);
        }
    };

    /**
     * Used for the detail request, whose response is ignored.
     */
    private ApiClient.ResponseCallback emptyCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess(String data) {
        }

        @Override
        public void onFailure(String errorNumber, String errorMsg) {
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Assumes the host context is an Activity; the cast fails otherwise.
        activity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // pagerAdapter is created in onCreateDialog, which runs before onResume.
        pagerAdapter.resumePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the adapter's player while the fragment is paused. onResume resumes it.
        pagerAdapter.pausePlayer();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // 200 is the request code startDownload passes when asking for storage permissions. An OK
        // result re-runs startDownload, which checks the permissions again.
        switch (requestCode) {
            case 200:
                startDownload();

                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A permanent denial cannot be asked for again, so a PermissionDeniedDialog is built for
        // the activity with the denied permissions.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

            new PermissionDeniedDialog(activity, perms);
        }
    }

    /**
     * Without arguments, items stays an empty list and position stays 0.
     */
    private void readArguments() {
        Bundle data = getArguments();

        if (data == null) {
            return;
        }

        // The raw cast trusts that the caller stored a list of UserProfile under this key.
        items = (ArrayList) data.getSerializable("dynamic_wall_array_list");
        fromWherePage = data.getString("fromWherePage", "");
        position = data.getInt("position", 0);
        canLoadMore = data.getBoolean("canLoadDynamicData", false);

        // Paging state is copied only when more pages may load, so paging continues where the
        // opener stopped. A request the opener still has in flight answers the opener, not this
        // dialog, so loading starts out idle here.
        if (canLoadMore) {
            startIndex = data.getInt("startIndex", 0);
            searchCount = data.getInt("searchCount", 10);
            isFirstPage = data.getBoolean("isFirstData", true);
            isEnd = data.getBoolean("isDataEnd", false);
            searchText = data.getString("dataSearchText", "");
            targetId = data.getString("m_s_id", "");
        }
    }

    private void initViews() {
        backgroundView = dialog.findViewById(R.id.ivDdwBackground);
        // setCurrentItem with smoothScroll false jumps straight to the starting page without
        // animating through earlier pages.
        Glide.with(activity)
                .load(Integer.valueOf(R.drawable.background_downloading))
                .into(backgroundView);
        pagerAdapter = new DynamicWallAdapter2(activity, fromWherePage);
        pagerAdapter.setItems(items);
        refreshLayout = dialog.findViewById(R.id.srlDdwDynamicInfoRefresh);
        // Pull-to-refresh is turned off, so the layout only hosts the pager.
        refreshLayout.setEnabled(false);
        viewPager = dialog.findViewById(R.id.vpDdwDynamicInfo);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position, false);
    }

    @SuppressLint("CheckResult")
    private void bindListeners() {
        // Must run after initViews, because both pagerAdapter and viewPager are created there.
        pagerAdapter.setDismissListener(onDismissCallback);
        pagerAdapter.setItemActionListener(pageCallback);
        pagerAdapter.setErrorListener(resultCallback);

        viewPager.registerOnPageChangeCallback(pageChangeListener);
    }

    private void loadDynamicDetail() {
        try {
            // Requests detail for the starting item, sending its getGender() value. Any exception,
            // such as an out-of-range position on an empty list, is swallowed.
            ApiClient.getInstance().fetchDynamicDetail(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), items.get(position).getGender(), emptyCallback);
        }catch (Exception e){
        }
    }

    private void loadMore() {
        // The end check comes first, so a finished list never touches the loading flag.
        if (isEnd) {
            return;
        }

        if (isLoading) {
            return;
        }

        // Set before the request so scroll callbacks arriving before the response are ignored.
        setLoading(true);

        switch (fromWherePage) {
            case "0":
                ApiClient.getInstance().fetchMemberDynamics(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), targetId, String.valueOf(startIndex), String.valueOf(searchCount), listCallback);
                break;
            case "3":
                ApiClient.getInstance().searchRecords(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), searchText, "2", String.valueOf(startIndex), String.valueOf(searchCount), searchCallback);
                break;
            default:
                break;
        }
    }

    private void startDownload() {
        // Both storage permissions must be held. Otherwise a request with code 200 is shown and
        // the download waits for another call.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        if (!EasyPermissions.hasPermissions(activity, permissions)) {

            EasyPermissions.requestPermissions(this, getResources().getString(R.string.openPermissions), 200, permissions);
            return;
        }

        // Uses whatever fileUrl and fileName were last stored by resultCallback.
        FileDownloader2 downloader = new FileDownloader2(fileUrl, fileName, activity);
        downloader.setListener(downloadCallback);
        downloader.startDownload();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The order below matters. initViews needs the items and fromWherePage from readArguments,
        // bindListeners needs the adapter and pager from initViews, and loadDynamicDetail needs
        // the position from readArguments.
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_dynamic_wall);
        // Blocks screenshots and screen recording of the dialog
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        readArguments();
        initViews();
        bindListeners();
        loadDynamicDetail();

        return dialog;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Any exception from showing is swallowed, so a failed show leaves no dialog and reports
        // nothing.
        try {
            super.show(manager, tag);
        }catch (Exception e){
        }
    }

    @Override
    public void dismiss() {
        // Any exception from dismissing is swallowed. The adapter callbacks can call this at any
        // time.
        try {
            super.dismiss();
        }catch (Exception e){
        }
    }

    // Moves past a flagged item in the direction of scrolling
    private boolean skipLockedPage(int position) {
        // Items whose isVerified() is true are skipped. With currentPosition 2, a flagged page 3
        // moves the pager to 4, while a flagged page 1 moves it back to 0. A flagged page 0 always
        // moves forward to 1.
        if (items.get(position).isVerified()) {
            if (position == 0) {
                viewPager.setCurrentItem(position + 1);
                currentPosition = position;

                return true;
            }

            if (position - currentPosition > 0) {
                viewPager.setCurrentItem(position + 1);
            } else {
                viewPager.setCurrentItem(position - 1);
            }

            return true;
        }

        return false;
    }

    private String isUnlocked(String unlocked, String memberIdentifier) {
        // Returns "1" when the server marks the item unlocked, or when it belongs to the current
        // member. For example, unlock "0" with the caller's own identifier still gives "1"; any
        // other case gives "0".
        if ("1".equals(unlocked)){
            return "1";
        }

        if (SessionStore.getMemberId().equals(memberIdentifier)) {
            return "1";
        }

        return  "0";
    }

    /**
     * Read when the adapter requests a dismiss, so it can be set before or after the dialog is
     * shown.
     */
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Read on each progress event, so it can be set at any time before events arrive.
     */
    public void setPageListener(PlaybackListener listener) {
        pageListener = listener;
    }

    private void showApiError(String errorNumber , String errorMsg){
        if (activity == null){
            return;
        }

        // The shared ApiErrorDialogFragment instance is checked, so repeated failures open at most
        // one error dialog at a time.
        if (ApiErrorDialogFragment.getInstance().isShowing()){
            return;
        }

        // Assumes the host activity is a FragmentActivity.
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle data = new Bundle();
        data.putString("api_error_number" , errorNumber);
        data.putString("api_error_msg" , errorMsg);

        ApiErrorDialogFragment.newInstance(data).show(fm, "hlApiErrorDialogFragment");
    }

    /**
     * The only writer of isLoading.
     */
    private void setLoading(boolean i){
        isLoading = i;
    }
}
