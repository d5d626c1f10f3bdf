/*
 * Shows a pull-to-refresh, single-column list of system messages, fetched in pages through
 * ApiClient and appended to SystemMessageAdapter. The constructor binds views, sets up the list
 * and loads offset 0. onScrolled asks for the next page when the list reaches the bottom, no
 * request is pending and the last page has not been seen. A swipe refresh clears the list, resets
 * the counters and bumps requestGeneration, so callbacks from older requests are ignored. The
 * paging rules match MailOfficeView, except for the request type, the two extra item fields, the
 * error handling and the footer threshold.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseView;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.Logger;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.adapter.SystemMessageAdapter;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import api.model.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailSystemView extends BaseView {

    private View rootView;
    private Activity activity;

    private RecyclerView recyclerView;
    private SystemMessageAdapter adapter;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private TextView loadingMessage;

    /**
     * 0 while more pages may follow, and 1 once a response's count is under pageSize; only
     * onRefresh resets it.
     */
    private int loadState = 0;
    /**
     * Paging offset: it starts at 0 and grows by each response's count, for example 0, then 10,
     * then 20 after two full pages.
     */
    private int loadedCount = 0;
    /**
     * Requested page length, and also the last-page threshold for count.
     */
    private int pageSize = 10;
    private int pendingCount = 0;
    /**
     * Holds the latest response's count, which decides both how many entries are read and how far
     * the offset moves.
     */
    private int totalCount = 0;
    /**
     * Gates loadData. It is cleared when a request starts and set again when that request ends
     * or by a refresh.
     */
    private boolean canLoad = true;
    /**
     * Bumped by refresh. A response whose request began before the latest refresh is ignored.
     */
    private int requestGeneration = 0;

    public MailSystemView(Context context) {
        super(context);
        // Throws unless the context is an Activity; showApiError further needs a FragmentActivity.
        activity = (Activity) context;

        rootView = LayoutInflater.from(context).inflate(R.layout.viewpage_mail_system, null);
        addView(rootView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Marks the host activity's entire window as secure; nothing here removes the flag.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Order matters: setupList and loadData rely on the views found by bindViews.
        bindViews();
        setupList();
        loadData();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.rvVms_MailSystem);
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout = findViewById(R.id.srlVms_Group);
        refreshLayout.setOnRefreshListener(refreshListener);
        loadingMessage = findViewById(R.id.tvVms_DataLoadingMessage);
    }

    private void setupList() {
        adapter = new SystemMessageAdapter(activity);
        layoutManager = new GridLayoutManager(activity,1);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void loadData() {
        if (!canLoad) {
            return;
        } else {
            // Taking the gate before the request keeps the many onScrolled calls at the bottom
            // from sending the same offset twice.
            canLoad = false;
        }
        // The generation is remembered so the callbacks can recognise a refresh that happened in
        // between.
        final int generation = requestGeneration;

        // Same call as the office list, but with "2" as the last string argument.
        ApiClient.getInstance().fetchPageAction(
                SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(),
                String.valueOf(loadedCount),
                String.valueOf(pageSize),
                "2",
                new ApiClient.ResponseCallback() {

                    @Override
                    public void onSuccess2(String response) {
                        // Responses from before the latest refresh are discarded untouched, so
                        // they cannot add old messages or reopen the gate held by the newer
                        // request.
                        if (generation != requestGeneration) {
                            return;
                        }
                        // Reopened ahead of parsing, so even a failing parse allows further loads.
                        canLoad = true;

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getJSONObject and getInt throw if returnData or count is missing.
                            // The catch stops the refresh indicator.
                            JSONObject data = jsonObject.getJSONObject("returnData");

                            totalCount = (jsonObject.getJSONObject("returnData").getInt("count"));
                            String data_String = data.optString("list");

                            // pendingCount is added only to an empty offset; in the shown code it
                            // is always 0.
                            if (loadedCount==0) {
                                loadedCount+= pendingCount;
                            }
                            // For example, count 4 sets loadState to 1, whereas count 10 keeps
                            // paging and needs one further request to find the end.
                            if (pageSize>totalCount) {
                                loadState = 1;
                            }
                            // A missing list reads as an empty string, so no message is added and
                            // the offset does not move.
                            if (TextUtils.isEmpty(data_String)) {
                                Logger.log("Call_API_System_mail API: NULL");
                            }
                            else{
                                JSONArray jsonList = new JSONArray(data_String);
                                // Reads count entries by index; a list shorter than count throws
                                // in getJSONObject, keeping the messages already added and
                                // skipping the offset update.
                                for (int i = 0; i < totalCount; i++) {
                                    JSONObject listObject = jsonList.getJSONObject(i);
                                    // Unlike the office list, each entry also carries follow_check
                                    // and type; absent keys become empty strings.
                                    adapter.addMessage(new DeviceInfo(
                                            listObject.optString("nickName"),
                                            listObject.optString("sendID"),
                                            listObject.optString("faceURL"),
                                            listObject.optString("title"),
                                            listObject.optString("sendTime"),
                                            listObject.optString("pic_url"),
                                            listObject.optString("front_content"),
                                            listObject.optString("back_content"),
                                            listObject.optString("follow_check"),
                                            listObject.optString("type")));
                                }
                                loadedCount+= totalCount;
                            }

                            refreshLayout.setRefreshing(false);
                            loadingMessage.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            refreshLayout.setRefreshing(false);
                            loadingMessage.setVisibility(View.GONE);
                        }
                    }

                    // On error, the refresh indicator stops and canLoad is re-armed; the list is left as it was.
                    @Override
                    public void onError(String apiErrorNumber, String apiErrorMsg) {
                        // For the current request only, this stops the indicator, hides the
                        // loading text and reopens the gate, leaving the list unchanged.
                        if (generation == requestGeneration) {
                            refreshLayout.setRefreshing(false);
                            loadingMessage.setVisibility(View.GONE);
                            canLoad = true;
                        }
                        // Called whatever the generation, so even superseded requests can raise
                        // the dialog.
                        showApiError(apiErrorNumber, apiErrorMsg);
                    }
                });
    }

    //-----------------------------------------------------------------------------
    // Private Events
    //-----------------------------------------------------------------------------
    private void showApiError(String api_error_number, String api_error_msg) {
        if (activity == null) {
            return;
        }

        // While the shared error dialog says it is showing, further errors are skipped rather than
        // queued.
        if (ApiErrorDialogFragment.getInstance().isShowing()) { return; }

        // 取得 Fragment Manager 物件
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

        // 設定帶入 Dialog 的參數
        Bundle args = new Bundle();
        args.putString("api_error_number", api_error_number);
        args.putString("api_error_msg", api_error_msg);
        ApiErrorDialogFragment apiErrorDialogFragment = ApiErrorDialogFragment.newInstance(args);

        // 顯示 Dialog
        apiErrorDialogFragment.show(fm, "hlApiErrorDialogFragment");
    }

    //-----------------------------------------------------------------------------
    // View Events
    //-----------------------------------------------------------------------------
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // 判斷是否滾到最下方
            if(!recyclerView.canScrollVertically(1)){
                // 到底才做 Footer View 顯示
                if(1 == loadState) {
                    // At the bottom this shows the end text only when loadState is 1 and the
                    // offset is 0; once the list can scroll again, the text is hidden.
                    if (loadedCount == 0) {
                        loadingMessage.setVisibility(View.VISIBLE);
                        loadingMessage.setText(R.string.dataloadingend);
                    }
                }
            }else{
                // 除了到底以外皆隱藏
                loadingMessage.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A false canLoad means a request is still in flight, so no fetch is started until
            // it ends.
            if(canLoad){
                // 判斷是否滾到最下方
                if(!recyclerView.canScrollVertically(1)){
                    // At the bottom with the gate open: after the last page, or with nothing
                    // loaded, no fetch is made; otherwise the loading text shows and the next page
                    // is requested.
                    if (1 == loadState || loadedCount == 0) {
                        // The end text appears only for more than 6 loaded items; for example, 5
                        // items hide it and 8 show it, and an empty list also hides it.
                        if (loadedCount>6) {
                            loadingMessage.setVisibility(View.VISIBLE);
                            loadingMessage.setText(R.string.dataloadingend);
                        }else{
                            loadingMessage.setVisibility(View.GONE);
                        }
                    } else {
                        loadingMessage.setVisibility(View.VISIBLE);
                        loadingMessage.setText(R.string.dataloading);
                        loadData();
                    }
                }
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Clears the messages and resets every counter to its initial value. It bumps
            // requestGeneration so a pending response is ignored, and forces canLoad true so the
            // reload is not blocked by that pending request.
            refreshLayout.setRefreshing(true);
            adapter.clearMessages();

            loadedCount = 0;
            pendingCount = 0;
            totalCount = 0;
            loadState = 0;
            requestGeneration++;
            canLoad = true;
            loadingMessage.setVisibility(View.GONE);
            loadData();
        }
    };
}
