/*
 * Shows the people who liked one post, named by the "dy_id" intent extra, as a paged list with
 * pull-to-refresh and load-more. loadFirstPage empties the shared list, resets the offset and
 * bumps listGeneration before it asks for rows. loadNextPage asks for the next pageSize rows
 * starting at loadedCount, and drops the answer if a reset happened while it waited. Both
 * callbacks parse returnData into LikeItem objects and append them to likeList, which LikeAdapter
 * holds by reference, so appending and then calling notifyDataSetChanged is how rows appear. Each
 * row opens AboutItDialogFragment from its avatar and HLChatRoomActivityV2 from its chat icon.
 */
package com.cysavo.smeeth.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.activity.HLChatRoomActivityV2;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HLLikeListActivity extends AppCompatActivity {


    /**
     * Spinner shown only while a first page loads. Each loadFirstPage call replaces it with a new
     * instance, and that load's callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Post id from the "dy_id" extra, passed unchanged to every fetch; it is null if the extra is
     * absent.
     */
    private String dyId;

    private ImageView backButton;
    private XRecyclerView recyclerView;
    private LikeAdapter adapter;
    /**
     * The same list object the adapter reads. It is never reassigned, so clearing it or appending
     * to it changes what the adapter shows.
     */
    private ArrayList<LikeItem> likeList = new ArrayList<>();
    /**
     * Offset for the next request: rows appended since the last reset. After a full first page it
     * is 20, so the next page asks from offset 20; if that page returns 5 rows, it becomes 25.
     */
    private int loadedCount = 0;
    /**
     * Rows asked for per call, sent to the API as a string.
     */
    private int pageSize = 20;
    /**
     * Counted up on every reset, so a page requested before the reset can be told apart.
     */
    private int listGeneration = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hllike_list);

        dyId = getIntent().getStringExtra("dy_id");

        ConstraintLayout root = findViewById(R.id.rl_likelist_root);


        recyclerView = findViewById(R.id.rv_likelist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets likeList itself, not a copy, which is what lets the load callbacks feed
        // it directly.
        adapter = new LikeAdapter(likeList);
        recyclerView.setAdapter(adapter);

        // The library's own header and footer indicators are hidden, so the progress dialog is the
        // only visible sign of a first-page load.
        recyclerView.getDefaultRefreshHeaderView().setVisibility(View.GONE);
        recyclerView.getDefaultFootView().setVisibility(View.GONE);
        recyclerView.setPullRefreshEnabled(true);
        // A pull-to-refresh restarts from offset 0. Reaching the end continues from loadedCount.
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                loadFirstPage(dyId);
            }

            @Override
            public void onLoadMore() {
                loadNextPage(dyId);
            }
        });


        backButton = findViewById(R.id.iv_setting_back);

        Glide.with(HLLikeListActivity.this)
                .load(R.drawable.toolbar_back)
                .into(backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Block screenshots of this screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Runs after the adapter and recyclerView are set up, because loadFirstPage uses both at
        // once.
        loadFirstPage(dyId);


    }



    private void loadFirstPage(String dyId) {
        // Empties likeList through the adapter before loadedCount goes back to 0, so the row count
        // and the offset agree at zero.
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        loadedCount = 0;
        // Any next-page request still in flight now holds an older generation and will discard its
        // result.
        listGeneration++;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("搜尋中，請稍後...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();


        // The offset sent here is always "0", since loadedCount was just reset.
        ApiClient.getInstance().fetchDynamicList(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), dyId, String.valueOf(loadedCount), String.valueOf(pageSize), new ApiClient.ResponseCallback() {
            @Override

            public void onSuccess2(final String response) {
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // The loop runs to the returned count, not to the array's length. If count is
                    // larger, getJSONObject throws JSONException, the catch below stops the
                    // indicators, and rows already appended stay in the list.
                    int itemCount = Integer.parseInt(jsonObject.getJSONObject("returnData").getString("count"));

                    if (itemCount > 0) {
                        for (int i = 0; i < itemCount; i++) {
                            final LikeItem itemData = new LikeItem();
                            itemData.setIdentifier(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("identifier"));
                            itemData.setNickname(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("nickname"));
                            itemData.setMsgCoin(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("msg_coin"));
                            itemData.setFaceUrl(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("faceURL"));
                            itemData.setIntroduction(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("introdoction"));
                            itemData.setFollowCheck(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("follow_check"));



                            likeList.add(itemData);
                            loadedCount++;
                        }
                    }

                    // One notify after all appends redraws the whole list once, not once per row.
                    adapter.notifyDataSetChanged();

                    // Ends the pull-to-refresh state so another refresh can start.
                    recyclerView.refreshComplete();
                    // The dialog stays up one more second after the rows are shown. The Handler
                    // posts to the looper of the thread this callback runs on.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    }, 1000);


                } catch (JSONException e) {
                    // A malformed response only closes both indicators; no error dialog is shown
                    // for it.
                    progressDialog.dismiss();
                    recyclerView.refreshComplete();
                }
            }

            @Override
            public void onError(String errors, String errorState) {
                progressDialog.dismiss();
                recyclerView.refreshComplete();
                // API errors also close both indicators first, then report the code and message.
                showApiError(errors, errorState);
            }
        });
    }

    private void showApiError(String errors, String errorState) {

        // Showing a fragment dialog on an activity that is closing is skipped.
        if (isFinishing()) return;

        // Checks the shared getInstance so at most one error dialog is open, even when several
        // requests fail together.
        if (ApiErrorDialogFragment.getInstance().isShowing()) return;

        Bundle bundle = new Bundle();

        bundle.putString("api_error_number", errors);
        bundle.putString("api_error_msg", errorState);

        ApiErrorDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), "hlApiErrorDialogFragment");
    }


    private void loadNextPage(String dyId) {
        // Snapshot of the generation this request belongs to, compared when the answer arrives.
        final int generation = listGeneration;

        ApiClient.getInstance().fetchDynamicList(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), dyId, String.valueOf(loadedCount), String.valueOf(pageSize), new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess2(final String response) {
                if (generation != listGeneration) {
                    // The list was reset after this page was requested.
                    recyclerView.loadMoreComplete();
                    return;
                }
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // Same parsing as the first page, but rows are appended after the existing
                    // ones, and loadedCount keeps growing from its current value.
                    int itemCount = Integer.parseInt(jsonObject.getJSONObject("returnData").getString("count"));

                    if (itemCount > 0) {

                        for (int i = 0; i < itemCount; i++) {
                            final LikeItem itemData = new LikeItem();
                            itemData.setIdentifier(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("identifier"));
                            itemData.setNickname(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("nickname"));
                            itemData.setMsgCoin(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("msg_coin"));
                            itemData.setFaceUrl(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("faceURL"));
                            itemData.setIntroduction(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("introdoction"));
                            itemData.setFollowCheck(jsonObject.getJSONObject("returnData").getJSONArray("list").getJSONObject(i).getString("follow_check"));

                            likeList.add(itemData);
                            loadedCount++;
                        }
                    }

                    adapter.notifyDataSetChanged();

                    // Only load-more state is closed here; the progress dialog is never shown for
                    // next pages.
                    recyclerView.loadMoreComplete();
                } catch (JSONException e) {
                    // A parse failure ends the load-more state so scrolling can trigger another
                    // attempt at the same offset.
                    recyclerView.loadMoreComplete();

                }
            }

            @Override
            public void onError(String errors, String errorState) {

                recyclerView.loadMoreComplete();

                // The load-more state is closed before the error dialog, so the list is not left
                // waiting.
                showApiError(errors, errorState);
            }
        });
    }



    /**
     * Binds LikeItem entries to list rows. It reads the list it was given, so its size always
     * matches likeList.
     */
    private class LikeAdapter extends RecyclerView.Adapter<LikeViewHolder> {
        private ArrayList<LikeItem> items;

        public LikeAdapter(ArrayList<LikeItem> items) {
            this.items = items;
        }

        /**
         * Clears the shared list, so likeList becomes empty too; the caller must notify the
         * adapter afterwards.
         */
        public void clearItems() {
            items.clear();
        }

        @Override
        public LikeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.recyclerview_likelist_item, parent, false);

            return new LikeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LikeViewHolder holder, final int position) {
            // Loads the avatar from faceURL with a circular crop into the row's image.
            Glide.with(holder.itemView.getContext())
                    .load(items.get(position).getFaceUrl())
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                    .into(holder.avatarImage);

            // The click reads items.get(position) when the tap happens, using the position from
            // the last bind. Each rebind replaces the listener.
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the identifier is passed, under "m_s_id".
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("m_s_id", items.get(position).getIdentifier());

                    AboutItDialogFragment hlAboutItDialogFragment = new AboutItDialogFragment();
                    hlAboutItDialogFragment.setArguments(dataBundle);
                    hlAboutItDialogFragment.show(getSupportFragmentManager(), "HLAboutItDialogFragmentV2");


                }
            });

            holder.nicknameText.setText(items.get(position).getNickname());
            holder.introText.setText(items.get(position).getIntroduction());

            // Starts HLChatRoomActivityV2 with the row's coin value, identifier, avatar URL and
            // nickname as string extras.
            holder.chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent();
                    intent.setClass(HLLikeListActivity.this, HLChatRoomActivityV2.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("msgCoin", items.get(position).getMsgCoin());
                    bundle.putString("m_r_id", items.get(position).getIdentifier());
                    bundle.putString("faceURL", items.get(position).getFaceUrl());
                    bundle.putString("nickName", items.get(position).getNickname());
                    intent.putExtras(bundle);

                    startActivity(intent);

                }
            });
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Looks up the row's four views once, so binding does not search the layout again.
     */
    private class LikeViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarImage;
        private TextView nicknameText;
        private TextView introText;
        private ImageView chatButton;

        public LikeViewHolder(View view) {
            super(view);
            avatarImage = view.findViewById(R.id.iv_likelist_item_img);
            nicknameText = view.findViewById(R.id.tv_chatroom_list_item_nickname);
            introText = view.findViewById(R.id.tv_likelist_item_intro);
            chatButton = view.findViewById(R.id.iv_likelist_item_gotoChatroom);
        }
    }

    /**
     * Holds the strings read from one returned list entry. Every field stays null until its setter
     * runs, and the load loops set all five.
     */
    private class LikeItem {
        private String identifier;
        private String nickname;
        private String msgCoin;
        private String faceUrl;
        private String introduction;


        public LikeItem() {
        }

        public String getFaceUrl() {
            return faceUrl;
        }


        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public String getMsgCoin() {
            return msgCoin;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setFaceUrl(String faceUrl) {
            this.faceUrl = faceUrl;
        }

        public String getIntroduction() {
            return introduction;
        }

        public void setIntroduction(String introduction) {
            this.introduction = introduction;
        }

        public void setMsgCoin(String msgCoin) {
            this.msgCoin = msgCoin;
        }

        // The follow state is read from the response but not kept
        public void setFollowCheck(String followCheck) {

        }
    }


}
