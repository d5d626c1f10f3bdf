/*
 * Shows the list of a member's fans. Once the view exists, loadFollowList asks ApiClient for the
 * list of the member whose id comes in the "m_s_id" argument, parses the JSON reply into five
 * parallel lists and, unless the reported count is "0", builds a FollowAdapter that reads those
 * lists straight from the enclosing fragment. A row tap opens that fan's profile dialog, but only
 * when the list belongs to the signed-in member, and each row's chat button starts a chat activity
 * with the fan's details. API errors go to one shared error dialog, and the back icon removes the
 * fragment by its "follow" tag.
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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseFragment;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.activity.HLChatRoomActivityV2;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowFragment extends BaseFragment {

    /* 表格 */
    private RecyclerView recyclerView;
    /**
     * Created only after a successful reply with a count other than "0"; until then the
     * RecyclerView has no adapter.
     */
    private FollowAdapter adapter;
    /**
     * Host activity, set by both onAttach overloads; used for the window flag, Glide requests and
     * the fragment manager that shows dialogs.
     */
    private Activity activity;
    private ImageView backButton;
    /**
     * Value of returnData.fcount exactly as the server sent it; compared with "0" to choose the
     * empty view, then passed to the adapter, which parses it as an int.
     */
    private String fansCount;

    /**
     * Appended together in each loop iteration and in the same order, so row i of the adapter
     * reads index i from all five lists.
     */
    private ArrayList<String> memberIds = new ArrayList<>();
    private ArrayList<String> nicknames = new ArrayList<>();
    private ArrayList<String> faceUrls = new ArrayList<>();
    private ArrayList<String> introductions = new ArrayList<>();
    /**
     * Filled last in each iteration; getItemCount uses its size as the upper bound on rows.
     */
    private ArrayList<String> coins = new ArrayList<>();

    /** 关注 */
    private TextView emptyText;

    /**
     * The cast assumes the fragment is attached to an Activity context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.aboutme_follow,
                viewGroup, false);
        // FLAG_SECURE goes on the host activity's own window, so that window's content is kept out
        // of screenshots and non-secure displays while this list is shown.
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ConstraintLayout clFollowParentView = view
                .findViewById(R.id.cl_follow_view);
        emptyText = view.findViewById(R.id.tv_follow_text);

        backButton = view.findViewById(R.id.iv_setting_back);
        // The back icon is loaded through Glide from a drawable resource id.
        Glide
                .with(activity)
                .load(Integer.valueOf(R.drawable.toolbar_back))
                .into(backButton);

        recyclerView = view.findViewById(R.id.mRecyclerView);

        backButton.setOnClickListener(backClickListener);

        // Starts the request only after the views are bound, because the callback writes into
        // emptyText and recyclerView.
        loadFollowList();
    }

    /**
     * Older overload; assigns the same field as onAttach(Context), so activity is set whichever
     * one the framework calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Empty: refresh reloads nothing, and the list is fetched once in onViewCreated.
     */
    @Override
    public void refresh() {

    }

    /**
     * Shows the API error dialog with the given number and message, unless there is no host or the
     * instance from ApiErrorDialogFragment.getInstance() already reports that it is showing, so
     * overlapping failures give one dialog.
     */
    private void showApiError(
            String errorNumber,
            String errorMessage) {
        if (activity == null) {
            return;
        }

        ApiErrorDialogFragment apiErrorDialogFragment =
                ApiErrorDialogFragment.getInstance();
        if (apiErrorDialogFragment.isShowing()) {
            return;
        }
        FragmentManager fm =
                (((FragmentActivity) activity)
                        .getSupportFragmentManager());
        Bundle args = new Bundle();
        args.putString("api_error_number",
                errorNumber);
        args.putString("api_error_msg",
                errorMessage);
        // A new dialog carrying the error text replaces the reference checked above and is shown
        // under a fixed tag.
        apiErrorDialogFragment =
                ApiErrorDialogFragment.newInstance(args);

        apiErrorDialogFragment.show(fm,
                "hlApiErrorDialogFragment");
    }

    /**
     * Requests the follow list for the member in the "m_s_id" argument, authenticated with the
     * session member id and decoded payload, so the fragment needs arguments holding that key.
     */
    private void loadFollowList() {
        Bundle args = getArguments();
        ApiClient.getInstance().updateBlockFlag(
                SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(),
                "st",
                args.getString("m_s_id"),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess2(String response) {
                        try {
                            JSONObject jsonObject =
                                    new JSONObject(response);
                            // Expected reply shape is {returnData: {fcount, flist}}; flist is read
                            // with getString and parsed again, so it can arrive as an array or as
                            // a string holding one.
                            fansCount = jsonObject.getJSONObject(
                                    "returnData").getString(
                                    "fcount");
                            JSONArray fans = new JSONArray(jsonObject
                                    .getJSONObject("returnData")
                                    .getString("flist"));

                            // Each fan object needs all five keys, including the key spelled
                            // m_introdoction; a missing key throws JSONException and ends parsing.
                            for (int i = 0; i < fans.length(); i++) {
                                JSONObject fansJsonObject = fans.getJSONObject(i);
                                memberIds.add(
                                        fansJsonObject.getString("m_identifier"));
                                nicknames.add(
                                        fansJsonObject.getString("m_nickName"));
                                faceUrls.add(
                                        fansJsonObject.getString(
                                                "m_faceURL"));
                                introductions.add(
                                        fansJsonObject.getString(
                                                "m_introdoction"));
                                coins.add(
                                        fansJsonObject.getString("m_msg_coin"));
                            }
                        } catch (JSONException ex) {
                            // On malformed JSON the error is only printed and the screen stays as
                            // it was: no empty text, no adapter and no error dialog. Entries
                            // appended before the failure stay in the lists.
                            ex.printStackTrace();
                            return;
                        }
                        // The view is chosen by the server's count string, not by the list length:
                        // "0" shows the empty text, and any other value builds the adapter.
                        if (fansCount.equals("0")) {
                            emptyText.setVisibility(View.VISIBLE);
                        } else {
                            emptyText.setVisibility(View.GONE);
                            final LinearLayoutManager layoutManager =
                                    new LinearLayoutManager(
                                            HLApplication.getInstance());
                            adapter = new FollowAdapter(
                                    getContext(), fansCount);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(adapter);
                        }
                    }

                    @Override
                    public void onError(String errorNumber,
                                        String errorMessage) {
                        // Server or transport failures go to the shared error dialog.
                        showApiError(errorNumber, errorMessage);
                    }
                }
        );
    }

    /**
     * Removes the fragment tagged "follow", so this fragment must have been added with that tag;
     * the id check passes only for the back icon.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_setting_back) {
                FragmentManager fm = getFragmentManager();
                Fragment fragment = fm.findFragmentByTag("follow");
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }
    };

    /** 適配器 */
    public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowViewHolder> {
        /**
         * Server count string; getItemCount parses it and shows at most min(count, coins.size())
         * rows.
         */
        private String count;
        private Context context;

        public FollowAdapter(Context context, String count) {
            this.context = context;
            this.count = count;
            RequestOptions requestOptions = (RequestOptions) new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.downloading_square)
                    .error(R.drawable.downloading_square)
                    .priority(Priority.HIGH)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
        }

        @Override
        public FollowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.recyclerview_follow_item, parent, false);
            return new FollowViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FollowViewHolder holder, int position) {
            // A row tap opens the tapped fan's profile only when the "m_s_id" argument equals the
            // signed-in member's id, that is, on the member's own list; on anyone else's list taps
            // do nothing. position is the value captured at bind time.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = getArguments();
                    if (args.getString("m_s_id").equals(
                            SessionStore.getMemberId())) {

                        if (activity == null) {
                            return;
                        }

                        // A new Bundle replaces the local reference, so the fragment's own
                        // arguments stay unchanged; it carries the fan's id under "m_s_id".
                        args = new Bundle();
                        args.putString("m_s_id",
                                memberIds.get(position));
                        AboutItDialogFragment instance =
                                new AboutItDialogFragment();
                        instance.setArguments(args);

                        instance.show(
                                (((FragmentActivity) activity)
                                        .getSupportFragmentManager()),
                                "HLAboutItDialogFragmentV2");
                    }
                }
            });

            // Avatar request through the application context, cropped to a circle, with
            // downloading_circle shown on failure.
            RequestBuilder<Drawable> infoRequest = ((RequestBuilder<Drawable>) Glide
                    .with(HLApplication.getInstance())
                    .load(faceUrls.get(position))
                    .error(R.drawable.downloading_circle))
                    .apply(RequestOptions.circleCropTransform());
            infoRequest.listener(glideListener);
            infoRequest.into(holder.faceImage);

            holder.nameText.setText(nicknames.get(position));
            holder.infoText.setText(introductions.get(position));
            // Opens HLChatRoomActivityV2 for this fan, passing their coin value, their id as
            // m_r_id, their face URL and their nickname.
            holder.chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),
                            HLChatRoomActivityV2.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("msgCoin", coins.get(position));
                    bundle.putString("m_r_id", memberIds.get(position));
                    bundle.putString("faceURL", faceUrls.get(position));
                    bundle.putString("nickName", nicknames.get(position));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count is the smaller of the parsed count and the number of parsed entries:
            // fcount "20" with 12 entries gives 12 rows, and "3" with 12 entries gives 3. count
            // must parse as a decimal int.
            return Math.min(Integer.parseInt(count), coins.size());
        }

        /**
         * Looks up each row's views once, when the row is inflated, so binding reuses them.
         */
        public class FollowViewHolder extends RecyclerView.ViewHolder {
            //整個項目的layout
            private ConstraintLayout itemLayout;
            private ImageView faceImage;
            private TextView nameText;
            private TextView infoText;
            private Button chatButton;

            public FollowViewHolder(View view) {
                super(view);
                itemLayout = view.findViewById(R.id.cl_follow_item);
                faceImage = view.findViewById(R.id.iv_fans_face);
                nameText = view.findViewById(R.id.tv_fans_name);
                infoText = view.findViewById(R.id.tv_fans_info);
                chatButton = view.findViewById(R.id.btn_fans_chat);
            }
        }
    }

    /**
     * Both callbacks return false, which lets Glide carry on with its default handling and set the
     * image or the error drawable into the target.
     */
    private RequestListener<Drawable> glideListener =
            new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(
                        Drawable resource,
                        Object model,
                        Target<Drawable> target,
                        DataSource dataSource,
                        boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(
                        GlideException e,
                        Object model,
                        Target<Drawable> target,
                        boolean isFirstResource) {
                    return false;
                }
            };
}
