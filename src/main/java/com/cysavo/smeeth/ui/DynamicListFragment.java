/*
 * Shows a screen of tags, each with a row of member avatars, loaded from a profile request and
 * rebuilt in full on every load. loadTags parses the reply into tagGroups, and loadHandler then
 * installs a TagAdapter that reads those shared fields. Each TagAdapter row builds its own
 * MemberAdapter for one tag: a horizontal list for most tags and a three-column grid for the row
 * at position tag_count − 1. Follow taps send a follow or unfollow request, then rewrite that
 * member's follow state in every tag through refreshFollowState. Scroll listeners and the to-top
 * button share two flags that decide when the CoordinatorLayout offset is shifted or reset.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseFragment;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.AnalyticsTracker;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.listener.CancelCallback;
import com.cysavo.smeeth.logic.listener.MediaCallback;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.DataSearchDialogFragment;

import api.model.MessageListResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads on pull-to-refresh and one second after reloadOnResume, and sets FLAG_SECURE on the host
 * window when its view is created.
 */
public class DynamicListFragment extends BaseFragment {
    /**
     * Set by both onAttach overloads; cast to FragmentActivity wherever a dialog is shown, and
     * null-checked only in the search click and showApiError.
     */
    private Activity activity;

    /**
     * Holds whichever MemberAdapter TagAdapter built last; each bind overwrites it before
     * appending it to memberAdapters.
     */
    private MemberAdapter memberAdapter;
    private TagAdapter tagAdapter;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Scratch list reused during parsing; a fresh list is assigned for each tag so tags never
     * share entries.
     */
    private ArrayList<MessageListResponse.MessageEntry> members;
    private MessageListResponse currentTag;
    /**
     * Indexed by tag row position and replaced on each successful parse; both adapters and
     * refreshFollowState read it directly instead of keeping their own copies.
     */
    private ArrayList<MessageListResponse> tagGroups;
    private RelativeLayout searchButton;
    private Button topButton;
    private NestedScrollView scrollView;
    private CoordinatorLayout coordinatorLayout;
    private CancelCallback callback;
    /**
     * Must name the tapped member before refreshFollowState runs, because that method matches
     * entries against this field and not against an argument.
     */
    private String selectedMemberId = "";
    /**
     * Recreated on each parse and appended to on every TagAdapter bind, so refreshFollowState can
     * notify every member list on screen.
     */
    private ArrayList<MemberAdapter> memberAdapters;
    /**
     * View type codes for MemberAdapter: 0 selects the name and follow-button item, 1 selects the
     * avatar-only item used in the last tag's grid.
     */
    private int normalViewType = 0;
    private int lastViewType = 1;
    /**
     * Kept as the raw string from the reply; TagAdapter calls Integer.parseInt on it for every
     * count and bind, so a non-numeric value throws NumberFormatException.
     */
    private String tagCount;
    /**
     * Set by the to-top button; the next scroll event that reaches a listener applies a ±100 px
     * CoordinatorLayout shift and clears it.
     */
    private boolean shouldAdjustScroll = false;
    /**
     * Set with shouldAdjustScroll; the next pull-to-refresh uses it to reset the CoordinatorLayout
     * offset to 0.
     */
    private boolean scrolledToTop = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context is not an Activity.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hldynamic_list, container, false);
        // Marks the whole host window as secure, which keeps its content out of screenshots and
        // non-secure displays; nothing in this class clears the flag.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.clFhl_ExploreBase);
        scrollView = (NestedScrollView) view.findViewById(R.id.NSV);

        //內部瀏覽項目容器
        recyclerView = (RecyclerView) view.findViewById(R.id.rl_search);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast assumes the LinearLayoutManager installed by loadHandler. Any first
                // visible row other than index 0 means the list has moved past its first tag.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() != 0) {
                    topButton.setVisibility(View.VISIBLE);

                    // Runs at most once per to-top tap: it moves the CoordinatorLayout to 0 and
                    // then down by 100 px.
                    if (shouldAdjustScroll) {
                        coordinatorLayout.scrollTo(0, 0);
                        coordinatorLayout.scrollBy(0, 100);
                        shouldAdjustScroll = false;
                    }
                } else {
                    topButton.setVisibility(View.GONE);
                }
            }
        });

        //內部捲動整體
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // A scrollY of 0 means the NestedScrollView is at its top.
                if (scrollView.getScrollY() == 0) {
                    topButton.setVisibility(View.GONE);

                    // At the top after a to-top tap, this moves the CoordinatorLayout 100 px up
                    // from 0 and leaves scrolledToTop set for the next refresh.
                    if (shouldAdjustScroll) {
                        coordinatorLayout.scrollTo(0, 0);
                        coordinatorLayout.scrollBy(0, -100);
                        shouldAdjustScroll = false;

                        scrolledToTop = true;
                    }
                }

                // Any offset away from the top shows the button. Unless a to-top adjustment is
                // pending, it also puts the CoordinatorLayout back at 0; scrollBy(0, 0) adds
                // nothing.
                if (scrollView.getScrollY() != 0) {
                    topButton.setVisibility(View.VISIBLE);
                    if (!shouldAdjustScroll) {
                        coordinatorLayout.scrollTo(0, 0);
                        coordinatorLayout.scrollBy(0, 0);
                    }
                }
                int verticalScrollParam = scrollView.getScrollY() - (scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom());
                int verticalScrollLength = scrollView.getChildAt(0).getHeight();
            }
        });

        topButton = (Button) view.findViewById(R.id.btn_top);
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topButton.setVisibility(View.GONE);
                // Called with zero velocity just before the smooth scroll back to the top.
                scrollView.fling(0);

                scrollView.smoothScrollTo(0, 0);
                coordinatorLayout.scrollTo(0, 0);
                coordinatorLayout.scrollBy(0, -100);

                // Both flags are read later: shouldAdjustScroll by the two scroll listeners and
                // reloadOnResume, scrolledToTop by the refresh listener.
                shouldAdjustScroll = true;
                scrolledToTop = true;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Undoes the to-top offset by returning the CoordinatorLayout to 0 before
                // reloading.
                if (scrolledToTop) {
                    coordinatorLayout.scrollTo(0, 0);
                    coordinatorLayout.scrollBy(0, 0);
                    scrolledToTop = false;
                }

                loadTags();
                // loadTags only starts the request and returns at once, so the spinner stops
                // before the reply arrives.
                swipeRefreshLayout.setRefreshing(false);//結束重整更新及動畫
            }
        });

        //搜尋按鈕
        searchButton = (RelativeLayout) view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity == null) {
                    return;
                }
                FragmentManager m_fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                Bundle mBundle = new Bundle();
                // The search dialog receives this argument unchanged as its search_type.
                mBundle.putString("search_type", "2");
                DataSearchDialogFragment m_FragList = new DataSearchDialogFragment();
                m_FragList.setArguments(mBundle);
                m_FragList.show(m_fragmentManager, "dataSearchDialogFragmentV2");
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    //聯網-api錯誤訊息提示
    private void showApiError(String m_message, String m_code) {
        if (activity == null) {
            return;
        }

        // Returns early while the shared error dialog is already showing, so repeated failures do
        // not stack dialogs.
        if (ApiErrorDialogFragment.getInstance().isShowing()) return;

        FragmentManager m_fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle m_Bundle = new Bundle();
        m_Bundle.putString("api_error_number", m_message);
        m_Bundle.putString("api_error_msg", m_code);
        ApiErrorDialogFragment m_FragList = ApiErrorDialogFragment.newInstance(m_Bundle);
        m_FragList.show(m_fragmentManager, "hlApiErrorDialogFragment");
    }

    private void loadTags() {
        // Sends the stored member ID and decoded session payload. The reply is handled in
        // onSuccess, and failures go to showApiError.
        ApiClient.getInstance().fetchProfile(SessionStore.getMemberId(), SessionStore.getDecodedPayload(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject responseJson = new JSONObject(response);

                            // Expects a returnData object holding tag_count and list; a missing
                            // key throws JSONException, which skips everything after this point in
                            // onSuccess.
                            tagCount = responseJson.getJSONObject("returnData").getString("tag_count");
                            // The list value is read as a string and parsed a second time as a
                            // JSON array.
                            JSONArray tags_json = new JSONArray(responseJson.getJSONObject("returnData").getString("list"));

                            memberAdapters = new ArrayList<>();
                            tagGroups = new ArrayList<>();

                            for (int i = 0; i < tags_json.length(); i++) {
                                JSONObject tagPosition = tags_json.getJSONObject(i);

                                members = new ArrayList<>();
                                currentTag = new MessageListResponse();
                                currentTag.setTitle(tagPosition.getString("tag"));

                                // member_list is likewise a string holding a JSON array.
                                JSONArray member_json = new JSONArray(tagPosition.getString("member_list"));

                                for (int j = 0; j < member_json.length(); j++) {
                                    JSONObject memberPosition = member_json.getJSONObject(j);

                                    MessageListResponse.MessageEntry entry = new MessageListResponse.MessageEntry();

                                    // Fields are stored as follows: sender holds m_identifier,
                                    // content the nickname, time the face image URL, and type
                                    // follow_check ("0" not followed, "1" followed). The adapters
                                    // read them back under those names.
                                    entry.setSender(memberPosition.getString("m_identifier"));
                                    entry.setContent(memberPosition.getString("m_nickName"));
                                    entry.setTime(memberPosition.getString("m_faceURL"));
                                    entry.setType(memberPosition.getString("follow_check"));

                                    members.add(entry);
                                    // Passes the same list on every pass, so after the loop the
                                    // tag holds all its members.
                                    currentTag.setMessages(members);
                                }

                                tagGroups.add(currentTag);
                            }

                            // Parsing runs inside the network callback. loadHandler builds the
                            // adapter at once, in this same callback, so no layout pass binds the
                            // old adapters to the new lists. The handler reads tagGroups and
                            // tagCount from the fields.
                            Message message = new Message();
                            message.what = 0;
                            loadHandler.dispatchMessage(message);

                            // A reply after the user left this screen opens nothing; the label
                            // stays for the next load.
                            if (!isAdded()) return;

                            // Worked through by label: "2" shows the profile dialog for
                            // getRoomName once, because the label is then cleared; "4" shows it
                            // and keeps the label, so it shows again after every load; "5" clears
                            // the label and opens the pay store; any other value does nothing.
                            boolean m_isRoom = false;
                            switch (SessionStore.getRoomLabel()) {
                                case "2":
                                case "4":
                                    m_isRoom = true;
                                    break;
                                case "5":
                                    // Cleared before the activity starts so the next load does not
                                    // open the store again.
                                    SessionStore.setRoomLabel("");
                                    Intent intent = new Intent(getContext(), HLPayStoreActivity.class);
                                    startActivity(intent);
                                    break;
                                default:

                                    break;
                            }
                            if (m_isRoom) {
                                if ("2".equals(SessionStore.getRoomLabel())) {
                                    SessionStore.setRoomLabel("");
                                }

                                FragmentManager m_fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                                Bundle mBundle = new Bundle();
                                mBundle.putString("m_s_id", SessionStore.getRoomName());
                                AboutItDialogFragment mFragList = new AboutItDialogFragment();
                                mFragList.setArguments(mBundle);
                                mFragList.show(m_fragmentManager, "HLAboutItDialogFragmentV2");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String message, String code) {
                        showApiError(message, code);
                    }
                });
    }

    /**
     * One row per tag. Its count comes from tag_count, not tagGroups.size(), so the parsed list
     * needs at least that many entries.
     */
    public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        private Context context;
        private String tagCount;

        public TagAdapter(Context context, String tagCount) {
            this.context = context;
            this.tagCount = tagCount;
        }

        @Override
        public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.recyclerview_search, parent, false);

            TagViewHolder holder = new TagViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final TagViewHolder holder, int position) {
            // Reads the title straight from the shared tagGroups, which the latest load may have
            // replaced.
            holder.tagName.setText(tagGroups.get(position).getTitle());

            //最後一項榜單RecyclerView restyle
            if (position + 1 == Integer.parseInt(tagCount)) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 150, 0, 0);//left, top, right, bottom

                holder.membersList.setLayoutParams(params);
                holder.baseline.setVisibility(View.GONE);

                // View type 1 makes every item in this grid use the avatar-only layout.
                memberAdapter = new MemberAdapter(tagGroups != null ? tagGroups.get(position).getMessages().size() : 0, position, 1);
                holder.membersList.setLayoutManager(new GridLayoutManager(context, 3));
                holder.membersList.setNestedScrollingEnabled(false);
                holder.membersList.setAdapter(memberAdapter);
            } else {
                try {
                    // View type 0 gives the name and follow-button layout in a horizontal list;
                    // any exception here is swallowed and leaves the row without a new adapter.
                    memberAdapter = new MemberAdapter(tagGroups != null ? tagGroups.get(position).getMessages().size() : 0, position, 0);
                    holder.membersList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                    holder.membersList.setNestedScrollingEnabled(false);
                    holder.membersList.setAdapter(memberAdapter);
                } catch (Exception ignored) {

                }
            }

            memberAdapters.add(memberAdapter);
        }

        @Override
        public int getItemCount() {
            // Parses tagCount again each time RecyclerView asks for the count.
            return Integer.parseInt(tagCount);
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {
            private TextView tagName;
            private RecyclerView membersList;
            private TextView baseline;

            public TagViewHolder(View view) {
                super(view);
                tagName = (TextView) view.findViewById(R.id.tv_search_tag);
                membersList = (RecyclerView) view.findViewById(R.id.rl_search_list);
                baseline = (TextView) view.findViewById(R.id.tv_search_baseline);
            }
        }
    }

    /**
     * Shows the members of the tag at tagIndex. itemCount is fixed when the adapter is built, and
     * entries are read live from tagGroups on each bind.
     */
    public class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int itemCount;
        public int tagIndex;
        public int viewType;
        /**
         * Built once per adapter: one drawable serves as both placeholder and error image, and
         * images are center-cropped.
         */
        private com.bumptech.glide.request.RequestOptions glideOptions;

        public MemberAdapter(int itemCount, int tagIndex, int viewType) {
            this.itemCount = itemCount;
            this.tagIndex = tagIndex;
            this.viewType = viewType;

            //HTTP加載圖片
            glideOptions = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(R.drawable.downloading_square)
                    .error(R.drawable.downloading_square)
                    .centerCrop();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The viewType parameter hides the field of the same name; it is compared with the
            // fragment's type codes. Any other value returns null.
            if (viewType == normalViewType) {
                // Inflating without a parent means the item root's XML layout parameters are not
                // applied.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_search_item_normal, null, false);
                return new ItemViewHolder(view);
            } else if (viewType == lastViewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_search_item_last, null, false);
                return new LastViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).nameText.setText(tagGroups.get(tagIndex).getMessages().get(position).getContent());

                //追蹤鍵處理
                ((ItemViewHolder) holder).followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Recorded first because refreshFollowState matches entries on this field.
                        selectedMemberId = tagGroups.get(tagIndex).getMessages().get(position).getSender();

                        // State "0" sends "fa" and marks the member "1"; any other state sends
                        // "fd" and marks "0". The local state changes at once and is not rolled
                        // back if the request fails.
                        if (tagGroups.get(tagIndex).getMessages().get(position).getType().equals("0")) {//未追蹤
                            //變成追蹤
                            postFollow("fa", tagGroups.get(tagIndex).getMessages().get(position).getSender());
                            refreshFollowState("1");
                            // refreshFollowState has already notified every stored adapter, so
                            // this extra item refresh is redundant.
                            MemberAdapter.this.notifyItemChanged(position);//精準刷新item項目
                        } else {//已追蹤
                            postFollow("fd", tagGroups.get(tagIndex).getMessages().get(position).getSender());
                            refreshFollowState("0");
                            MemberAdapter.this.notifyItemChanged(position);//精準刷新item項目
                        }
                    }
                });

                //本人追蹤鍵隱藏
                if (tagGroups.get(tagIndex).getMessages().get(position).getSender().equals(SessionStore.getMemberId())) {
                    ((ItemViewHolder) holder).followButton.setVisibility(View.GONE);
                } else {
                    // setOnClickListener above makes the button clickable again on every bind, so
                    // only followed entries end up unclickable here.
                    if (tagGroups.get(tagIndex).getMessages().get(position).getType().equals("1")) {
                        ((ItemViewHolder) holder).followButton.setClickable(false);
                        ((ItemViewHolder) holder).followButton.setBackgroundResource(R.drawable.main_follow_true);
                    } else {
                        ((ItemViewHolder) holder).followButton.setBackgroundResource(R.drawable.main_follow_false);
                    }
                }

                //HTTP加載圖片
                com.bumptech.glide.RequestBuilder requestBuilder = com.bumptech.glide.Glide.with(HLApplication.getContext())
                        .load(tagGroups.get(tagIndex).getMessages().get(position).getTime())
                        .apply(glideOptions);

                // The crossfade lasts 500 ms; thumbnail(0.8f) first loads a copy at 80% size.
                requestBuilder.transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade(500));
                requestBuilder.thumbnail(0.8f);
                requestBuilder.listener(glideListener);
                requestBuilder.into(((ItemViewHolder) holder).avatar);//加载图片

                ((ItemViewHolder) holder).avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping your own avatar plays the shake animation and fires the cancel
                        // callback; tapping anyone else's opens their profile dialog.
                        if (tagGroups.get(tagIndex).getMessages().get(position).getSender().equals(SessionStore.getMemberId())) {
                            //搖晃圖片
                            ((ItemViewHolder) holder).avatar.startAnimation(AnimationUtils.loadAnimation(com.facebook.FacebookSdk.getApplicationContext(), R.anim.anim_pic_shock));
                            if (callback != null) {
                                callback.onCancel();
                            }
                        } else {
                            // Set so that the dialog's onLoad result updates this member through
                            // refreshFollowState.
                            selectedMemberId = tagGroups.get(tagIndex).getMessages().get(position).getSender();
                            FragmentManager m_fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                            Bundle mBundle = new Bundle();
                            mBundle.putString("m_s_id", tagGroups.get(tagIndex).getMessages().get(position).getSender());
                            AboutItDialogFragment mFragList = new AboutItDialogFragment();
                            mFragList.setArguments(mBundle);
                            mFragList.show(m_fragmentManager, "HLAboutItDialogFragmentV2");
                            mFragList.setTrackListener(new MediaCallback() {
                                @Override
                                public void onPlay() {

                                }

                                @Override
                                public void onMessage(String curPos) {

                                }

                                @Override
                                public void onLoad(String countdown) {
                                    // The dialog's onLoad string becomes the new follow state for
                                    // selectedMemberId in every tag.
                                    refreshFollowState(countdown);
                                }
                            });
                        }
                    }
                });

            }

            // Avatar-only items have no name or follow button and skip the thumbnail request; a
            // tap always opens the profile dialog, even for your own entry.
            if (holder instanceof LastViewHolder) {
                //HTTP加載圖片
                com.bumptech.glide.RequestBuilder requestBuilder = com.bumptech.glide.Glide.with(HLApplication.getContext())
                        .load(tagGroups.get(tagIndex).getMessages().get(position).getTime())
                        .apply(glideOptions);

                requestBuilder.transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade(500));
                requestBuilder.listener(glideListener);
                requestBuilder.into(((LastViewHolder) holder).avatar);//加载图片

                ((LastViewHolder) holder).avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager m_fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                        Bundle mBundle = new Bundle();
                        mBundle.putString("m_s_id", tagGroups.get(tagIndex).getMessages().get(position).getSender());
                        AboutItDialogFragment mFragList = new AboutItDialogFragment();
                        mFragList.setArguments(mBundle);
                        mFragList.show(m_fragmentManager, "HLAboutItDialogFragmentV2");
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Fixed when the adapter is built; a later follow change alters entries in place and
            // leaves the count unchanged.
            return itemCount;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private ImageView avatar;
            private ImageView followButton;
            private TextView nameText;

            public ItemViewHolder(View view) {
                super(view);
                avatar = (ImageView) view.findViewById(R.id.iv_search_pic);
                followButton = (ImageView) view.findViewById(R.id.iv_search_follow);
                nameText = (TextView) view.findViewById(R.id.tv_search_name);
            }
        }

        public class LastViewHolder extends RecyclerView.ViewHolder {
            private ImageView avatar;

            public LastViewHolder(View view) {
                super(view);
                avatar = (ImageView) view.findViewById(R.id.iv_search_pic_last);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the adapter-wide type; a value other than 0 or 1 falls back to
            // 0.
            if (viewType == normalViewType) {
                return normalViewType;
            } else if (viewType == lastViewType) {
                return lastViewType;
            }
            return 0;
        }
    }

    /**
     * Called through dispatchMessage, so handleMessage runs at once on the calling thread. Each
     * load installs a new layout manager and TagAdapter, dropping the old rows.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(HLApplication.getContext());
            tagAdapter = new TagAdapter(getContext(), tagCount);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(tagAdapter);
        }
    };

    //來監聽加載成功和失敗的結果。
    private com.bumptech.glide.request.RequestListener<Drawable> glideListener = new com.bumptech.glide.request.RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                         com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * A member can appear under several tags. This sets follow_check on every entry whose sender
     * equals selectedMemberId in every tag, then notifies every stored adapter (one per bind, so
     * several may serve one tag). selectedMemberId must be set before the call.
     */
    private void refreshFollowState(String m_track) {
        //對應得榜單座標到整體清單
        for (int i = 0; i < tagGroups.size(); i++) {
            // Scans every tag, because the same member can appear under more than one tag.
            for (int j = 0; j < tagGroups.get(i).getMessages().size(); j++) {
                if (tagGroups.get(i).getMessages().get(j).getSender().equals(selectedMemberId)) {
                    //重設榜單狀態
                    tagGroups.get(i).getMessages().get(j).setType(m_track);
                }
            }
        }

        // Rebinding each stored adapter also builds new TagAdapter binds only if the outer list
        // rebinds; here only the member lists refresh.
        for (MemberAdapter adapter : memberAdapters) {
            adapter.notifyDataSetChanged();//刷新item項目
        }
    }

    /**
     * The callback fires when the user taps their own avatar in a member row.
     */
    public void setCallback(final CancelCallback callback) {
        this.callback = callback;
    }

    /**
     * "fa" follows and records an analytics event first; "fd" unfollows without one. Both go
     * through updateBlockFlag, and a successful reply is ignored.
     */
    private void postFollow(final String follow_fa_fd, final String identifier) {
        if ("fa".equals(follow_fa_fd)) {
            AnalyticsTracker.getInstance().trackFollow(identifier);
        }

        ApiClient.getInstance().updateBlockFlag(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), follow_fa_fd, identifier,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onError(String message, String code) {
                        //聯網異常處理
                        showApiError(message, code);
                    }
                });
    }

    @Override
    public void reloadOnResume() {
        // Puts the CoordinatorLayout back at 0 and drops any pending to-top adjustment before
        // reloading.
        if (shouldAdjustScroll) {
            coordinatorLayout.scrollTo(0, 0);
            coordinatorLayout.scrollBy(0, 0);
            shouldAdjustScroll = false;
        }

        // Reloads 1000 ms later on a Handler bound to the calling thread's looper; the posted task
        // is never cancelled, even if the fragment leaves first.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadTags();
            }
        }, 1000);
    }

}
