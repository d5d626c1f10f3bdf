/*
 * Shows a member's fan list. When the view is created, it asks the server for the fan count and
 * the fan list of the member named by the "m_s_id" argument. Each fan is parsed into five parallel
 * lists, and then either the empty layout is shown or a FansAdapter is attached over those lists.
 * Each row shows an avatar, a nickname, an introduction and a follow button whose state comes from
 * followStatuses. Pressing that button sends a follow request; on success it marks the row as
 * followed and records the follow for analytics. On the signed-in member's own list, tapping a row
 * opens that fan's about dialog, and follow changes made there are written back into the row.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseFragment;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.AnalyticsTracker;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.listener.MediaCallback;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 粉絲列表
 */
public class FansFragment extends BaseFragment {

    /**
     * 宣告：變數、物件
     */
    private Activity activity;
    /**
     * Found in onViewCreated, but it only gets a layout manager and an adapter once a non-zero
     * count arrives.
     */
    private RecyclerView recyclerView;
    /**
     * Created only in the success callback of loadFans. It is null until then and stays null when
     * the count is "0".
     */
    private FansAdapter adapter;

    /**
     * The five lists are parallel. loadFans appends one entry to each list per fan, in the same
     * order, so index i in every list describes the same fan, and the adapter reads all of them by
     * row position.
     */
    private ArrayList<String> identifiers = new ArrayList<>(); //會員ID
    private ArrayList<String> nicknames = new ArrayList<>(); //會員暱稱
    private ArrayList<String> faceUrls = new ArrayList<>(); //會員大頭貼
    private ArrayList<String> introductions = new ArrayList<>(); //會員自介
    /**
     * Holds the status strings as received. onBindViewHolder treats "0" as not followed and any
     * other value as followed.
     */
    private ArrayList<String> followStatuses = new ArrayList<>(); //粉絲追蹤狀態 0：未追蹤 1：已追蹤

    /**
     * 宣告：文字欄位
     */
    private String fansCount;

    /**
     * 宣告：元件
     */
    private LinearLayout noDataLayout; //沒有追蹤中
    private Button inviteButton; //立即邀請
    private ImageView backButton; //返回

    /**
     * 刷新畫面
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is needed later for Glide, the invite Intent, the screenshot flag and the error
        // and about dialogs. Showing a dialog also casts it to FragmentActivity.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflation and the window flag happen here; the views are looked up in
        // onViewCreated.
        final View view = inflater.inflate(R.layout.aboutme_fans, container, false);
        // 防止螢幕截圖
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ===== 元件設定 =====
        ConstraintLayout cl_fans_view = view.findViewById(R.id.cl_fans_view); //背景
        noDataLayout = view.findViewById(R.id.ll_fans_nodata);
        inviteButton = view.findViewById(R.id.btn_fans_invite);
        backButton = view.findViewById(R.id.iv_setting_back);

        com.bumptech.glide.Glide.with(activity).load(R.drawable.toolbar_back).into(backButton);

        // No adapter is set here. loadFans attaches one when its reply holds a non-zero count.
        recyclerView = view.findViewById(R.id.mRecyclerView); //粉絲列表

        // Both buttons share clickListener, which tells them apart by view id.
        backButton.setOnClickListener(clickListener);
        inviteButton.setOnClickListener(clickListener);

        // ===== 連接網路 =====
        loadFans();
    }

    /**
     * 點擊事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_fans_invite: //立即邀請
                    startActivity(new Intent().setClass(activity, HLShareCodeActivity.class));
                    break;
                case R.id.iv_setting_back: //返回
                    FragmentManager fm = getFragmentManager();
                    // The fragment is looked up by the tag "fans", so it must have been added
                    // under that tag for Back to remove it.
                    Fragment fansFragment = fm.findFragmentByTag("fans");
                    // 關閉FansFragment
                    FragmentTransaction ft2 = fm.beginTransaction();
                    ft2.remove(fansFragment);
                    ft2.commit();
                    break;

            }
        }
    };

    // 圖片載入監聽：不攔截，交由Glide預設處理
    private com.bumptech.glide.request.RequestListener<Drawable> glideListener = new com.bumptech.glide.request.RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
            // Returning false lets Glide carry on and put the downloading_circle error image into
            // the face view.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide set the loaded avatar on the target itself.
            return false;
        }
    };

    /**
     * 要求API錯誤跳出畫面
     */
    private void showApiError(String errorNo, String errorMsg) {
        //避免app拋出runtime error
        if (activity == null)
            return;
        // If the shared error dialog is already showing, this error is dropped, so a burst of
        // failed follow taps shows only one dialog.
        if (ApiErrorDialogFragment.getInstance().isShowing())
            return;
        // The dialog is shown through the host's support fragment manager, which needs a
        // FragmentActivity host.
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", errorNo);
        bundle.putString("api_error_msg", errorMsg);
        ApiErrorDialogFragment dialogFragment = ApiErrorDialogFragment.newInstance(bundle);
        dialogFragment.show(fragmentManager, "hlApiErrorDialogFragment");
    }

    /**
     * 要求粉絲數
     */
    private void loadFans() {
        // The callback parses the reply into the five lists and then chooses between the empty
        // layout and the list.
        ApiClient.ResponseCallback response = new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess2(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response); // parse JSON response

                    // fcount alone decides whether the empty view shows. The list shows fcount rows,
                    // or fewer if flist holds fewer entries.
                    fansCount = jsonObject.getJSONObject("returnData").getString("fcount");

                    // flist arrives as a string holding JSON, so it is read with getString and
                    // parsed again as an array.
                    JSONArray array = new JSONArray(jsonObject.getJSONObject("returnData").getString("flist"));
                    for (int i=0; i<array.length(); i++) {
                        // Every entry needs all five keys. A missing key throws, ends the loop and
                        // skips the display step, but the entries parsed before it stay in the
                        // lists.
                        JSONObject objs = array.getJSONObject(i);
                        String identifier = objs.getString("m_identifier");
                        String nickname = objs.getString("m_nickName");
                        String faceUrl = objs.getString("m_faceURL");
                        String introduction = objs.getString("m_introdoction");
                        String followStatus = objs.getString("follow_status");
                        identifiers.add(identifier);
                        nicknames.add(nickname);
                        faceUrls.add(faceUrl);
                        introductions.add(introduction);
                        followStatuses.add(followStatus);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Returning here leaves the screen as inflated: the empty layout is not
                    // changed and no adapter is set.
                    return;
                }

                //顯示無資料界面
                if (fansCount.equals("0")) { // 粉絲數
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    noDataLayout.setVisibility(View.GONE);

                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(HLApplication.getAppContext());
                    // The row count comes from fcount, capped at the number of parsed entries.
                    adapter = new FansAdapter(getContext(), fansCount);
                    linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);

                    recyclerView.setLayoutManager(linearLayoutManager);
                    // Attaching the adapter makes the RecyclerView call getItemCount, which parses
                    // fansCount at that point.
                    recyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void onError(String errorNo, String errorMsg) {
                showApiError(errorNo, errorMsg);//設置錯誤處理提示畫面
            }
        };

        // 粉絲數
        ApiClient.getInstance().updateBlockFlag(
                SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(),
                "sf",
                getArguments().getString("m_s_id"),
                response);
    }

    /**
     * RecyclerView顯示資料 -- adapter
     */
    public class FansAdapter extends RecyclerView.Adapter<FansAdapter.FansViewHolder> {

        private Context context;
        /**
         * The fcount string is kept as given and converted to a number inside getItemCount.
         */
        private String count;

        /**
         * count must be a decimal integer string, because getItemCount parses it on every call.
         * For example, "12" gives 12 rows (fewer if fewer fans were parsed), while a non-numeric
         * value throws NumberFormatException.
         */
        public FansAdapter(Context context, String count) {
            this.context = context;
            this.count = count;

            com.bumptech.glide.request.RequestOptions options = (com.bumptech.glide.request.RequestOptions) new com.bumptech.glide.request.RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.downloading_square)
                    .error(R.drawable.downloading_square)
                    .priority(com.bumptech.glide.Priority.HIGH)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
        }

        /**
         * ViewHolder -- 宣告::元件
         */
        public class FansViewHolder extends RecyclerView.ViewHolder {

            /**
             * Root of the row. Its click opens the fan's about dialog when the list belongs to the
             * signed-in member.
             */
            private ConstraintLayout cl_fans_item; //大布局
            /**
             * Changed by the bind logic and also by the about-dialog and follow callbacks, which
             * all write to the holder captured at bind time.
             */
            private Button followButton; //追蹤按鈕
            private ImageView faceImage;
            private TextView nameText;
            private TextView infoText;

            public FansViewHolder(View itemView) {
                super(itemView);

                cl_fans_item = itemView.findViewById(R.id.cl_fans_itme);
                faceImage = itemView.findViewById(R.id.iv_fans_face);
                nameText = itemView.findViewById(R.id.tv_fans_name);
                infoText = itemView.findViewById(R.id.tv_fans_info);
                followButton = itemView.findViewById(R.id.btn_fans_follow);
            }
        }


        @Override
        public FansViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated against the parent with attachToRoot false, so RecyclerView adds
            // them itself.
            View view = LayoutInflater.from(context).inflate(R.layout.recyclerview_fans_item, parent, false);
            return new FansViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FansViewHolder holder, final int position) {
            // The listener captures position and holder at bind time. Both are used later, when
            // the about dialog reports a follow change.
            holder.cl_fans_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //只有會員自己的粉絲列表，點擊後才顯示該粉絲的(關於)頁面
                    boolean isVisitor = !getArguments().getString("m_s_id").equals(SessionStore.getMemberId());
                    // For someone else's fan list, a row tap does nothing.
                    if (isVisitor) {
                        return;
                    } else {
                        // A detached fragment has no host to show the dialog from, so the tap is
                        // ignored.
                        if (activity == null)
                            return;
                        Bundle bundle = new Bundle();
                        // The about dialog is opened for this row's fan, whose id is the entry at
                        // the same index in identifiers.
                        bundle.putString("m_s_id", identifiers.get(position));
                        AboutItDialogFragment aboutItDialogFragment = new AboutItDialogFragment();
                        aboutItDialogFragment.setArguments(bundle);
                        aboutItDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "HLAboutItDialogFragmentV2");

                        // 用於接收關於頁面的追蹤狀態監聽
                        aboutItDialogFragment.setTrackListener(new MediaCallback() {
                            // Only onLoad carries data for this screen; onPlay and onMessage are
                            // left empty.
                            @Override
                            public void onPlay() {
                            }

                            @Override
                            public void onMessage(String s) {
                            }

                            @Override
                            public void onLoad(String s) {
                                // onLoad receives the follow state reported by the about dialog.
                                // "0" makes the row not followed and tappable again, "1" makes it
                                // followed and disabled, and any other value changes nothing.
                                switch (s) {
                                    case "0": // 未追蹤
                                        // Removing and then inserting at the same position
                                        // replaces the entry in place, so the lists stay aligned
                                        // by index.
                                        followStatuses.remove(position);
                                        followStatuses.add(position, "0");

                                        holder.followButton.setBackgroundResource(R.drawable.rounded_gradation_ff9b60_ff11b4_radius18_angle0);
                                        holder.followButton.setText(HLApplication.getAppContext().getResources().getString(R.string.notFollow));
                                        holder.followButton.setEnabled(true);
                                        // notifyItemChanged rebinds the row through
                                        // onBindViewHolder. That bind reads the new "0" and
                                        // attaches a fresh follow listener to the button.
                                        FansAdapter.this.notifyItemChanged(position);
                                        break;
                                    case "1": // 已追蹤
                                        followStatuses.remove(position);
                                        followStatuses.add(position, "1");

                                        // For "1" the holder is updated directly without a rebind,
                                        // since a disabled button needs no listener.
                                        holder.followButton.setBackgroundResource(R.drawable.rounded_hollow_ffffff_width1_radius100);
                                        holder.followButton.setText(HLApplication.getAppContext().getResources().getString(R.string.alreadyFollow));
                                        holder.followButton.setEnabled(false);
                                        break;
                                }
                            }
                        });
                    }

                }
            });

            // The avatar loads through the application context, using downloading_circle as the
            // error image and a circle crop.
            com.bumptech.glide.RequestBuilder glide = ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(HLApplication.getAppContext())
                    .load(faceUrls.get(position))
                    .error(R.drawable.downloading_circle))
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
            glide.listener(glideListener);
            glide.into(holder.faceImage);
            holder.nameText.setText(nicknames.get(position));
            holder.infoText.setText(introductions.get(position));

            // Visibility is set in both branches so a recycled holder never keeps the previous
            // row's state. On the signed-in member's own row, the button is hidden but keeps its
            // space.
            if (identifiers.get(position).equals(SessionStore.getMemberId())) { // 自己
                holder.followButton.setVisibility(View.INVISIBLE);
            } else { // 別人
                holder.followButton.setVisibility(View.VISIBLE);
            }
            // The listener is cleared first because holders are recycled. Without this, a followed
            // row could keep the follow action of the row that last used this holder.
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Only "0" counts as not followed; any other status string takes the followed branch.
            if (followStatuses.get(position).equals("0")) { // 尚未追蹤
                holder.followButton.setBackgroundResource(R.drawable.rounded_gradation_ff9b60_ff11b4_radius18_angle0);
                holder.followButton.setText(HLApplication.getAppContext().getResources().getString(R.string.notFollow));
                holder.followButton.setEnabled(true);
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On success the row is marked followed, both in followStatuses and on
                        // screen. Errors go to the shared error dialog and leave the row
                        // unchanged.
                        ApiClient.ResponseCallback response = new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess2(String response) {
                                // A successful follow changes this row's status and button, and
                                // then records the follow for analytics.
                                followStatuses.set(position, "1");
                                holder.followButton.setBackgroundResource(R.drawable.rounded_hollow_ffffff_width1_radius100);
                                holder.followButton.setText("追蹤中");
                                holder.followButton.setEnabled(false);
                                // trackFollow
                                AnalyticsTracker.getInstance().trackFollow(identifiers.get(position));
                            }

                            @Override
                            public void onError(String errorNo, String errorMsg) {
                                showApiError(errorNo, errorMsg);//設置錯誤處理提示畫面
                            }
                        };

                        // The follow request reuses updateBlockFlag, passing the code "fa" and the
                        // fan's identifier as the target, where loading the list passes "sf" and
                        // the "m_s_id" argument.
                        ApiClient.getInstance().updateBlockFlag(
                                SessionStore.getMemberId(),
                                SessionStore.getDecodedPayload(),
                                "fa",
                                identifiers.get(position),
                                response);
                    }
                });
            } else { // 已追蹤
                // Followed rows get the hollow style and a disabled button, so they cannot send a
                // second follow.
                holder.followButton.setBackgroundResource(R.drawable.rounded_hollow_ffffff_width1_radius100);
                holder.followButton.setText("追蹤中");
                holder.followButton.setEnabled(false);
            }
        }

        @Override
        public int getItemCount() {
            // The row count is fcount capped by the parsed list size, so binding never reads past
            // the lists. For example, fcount "3" with 5 parsed fans shows 3 rows, and "8" with 5
            // parsed fans shows 5.
            return Math.min(Integer.parseInt(count), identifiers.size());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Like onAttach(Context), this stores the host in the same field.
        this.activity = activity;
    }
}
