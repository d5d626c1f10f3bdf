/*
 * Shows a list of posts, one UserProfile per row, in a single row layout whose visible parts,
 * media and click actions depend on a mode string. The mode comes from the viewType given at
 * construction, with the member's own posts switched to mode "4". onBindViewHolder makes three
 * passes in order: bindMediaByType fills texts and loads pictures or wires a video TextureView,
 * bindItemByType sets visibility per mode and then per media kind, and bindItemActions attaches
 * touch and throttled click handlers. Those handlers call ApiClient and write the results back
 * into items before rebinding rows. Video rows get their player from VideoPlayerManager; attach,
 * detach and recycle callbacks plus pausePlayer/resumePlayer start and stop it, and leaving the
 * RecyclerView releases it.
 */
package com.cysavo.smeeth.logic.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.BlurHelper;
import com.cysavo.smeeth.logic.DateConverter;
import com.cysavo.smeeth.logic.IntegerComparer;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.player.VideoPlayerManager;
import com.cysavo.smeeth.logic.holders.DynamicViewHolder;
import com.cysavo.smeeth.logic.listener.ActionCallback;
import com.cysavo.smeeth.logic.listener.DismissListener;
import com.cysavo.smeeth.logic.listener.PairListener;
import com.cysavo.smeeth.logic.listener.PanelCallback;
import com.cysavo.smeeth.logic.listener.PlaybackListener;
import com.cysavo.smeeth.logic.listener.PlayerListener;
import com.cysavo.smeeth.logic.xmltool.HLEditText;
import com.cysavo.smeeth.ui.HLLikeListActivity;
import com.cysavo.smeeth.ui.activity.HLFileUploadActivity;
import com.cysavo.smeeth.ui.activity.HLLensUploadActivity;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.ControlListDialog;
import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;

import api.model.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed on the base RecyclerView.ViewHolder, but every holder it creates is a DynamicViewHolder,
 * so the instanceof checks in the bind and lifecycle callbacks always pass for its own rows.
 */
public class DynamicWallAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for Glide loads, layout inflation and starting activities, and cast to FragmentActivity
     * whenever a dialog is shown (about, menu and API error), so those paths need an activity
     * context.
     */
    Context context;
    // 数据列表
    private List<UserProfile> items = new ArrayList<>();
    // 视角类型
    private String viewType;
    // 头像 Options
    private RequestOptions placeholderCircleOptions;
    // 带变换的 Options
    private RequestOptions roundedOptions;
    // 默认 Options
    private RequestOptions defaultOptions;
    /**
     * Adapter-wide edit flag rather than per row: the menu's edit action sets it true, and submit
     * success, submit error and the cancel button set it false; while true, taps on any row stop
     * toggling the post text.
     */
    boolean isSubmitting = false;
    // 数据变动监听器
    private PlaybackListener itemActionListener;
    // 触摸起止坐标（下滑关闭）
    private float touchDownY = 0f;
    /**
     * Shared by all rows: ACTION_DOWN stores the y position and ACTION_UP stores the end y, and
     * their difference decides whether a downward swipe closes the screen.
     */
    private float touchUpY = 0f;
    /**
     * Called on a downward swipe over a row, after an edit submit succeeds, and when the menu
     * dialog closes through dismissCallback.
     */
    private DismissListener dismissListener;
    // 控制弹窗回调的外部监听
    private PairListener errorListener;
    // 控制弹窗关闭事件监听
    PanelCallback dismissCallback = new PanelCallback() {
        // Opening the menu dialog needs no action here; only its close is forwarded.
        @Override
        public void onOpen() {

        }

        // Handed to ControlListDialog as its delete callback, so its close reaches dismissListener
        // when one is set and is dropped otherwise.
        @Override
        public void onClose() {
            if(dismissListener == null) return;
            dismissListener.onDismiss();
        }
    };
    /**
     * Handed to ControlListDialog as its download callback; the two strings are passed unchanged
     * to errorListener when set and dropped when not.
     */
    PairListener errorCallback = new PairListener() {
        @Override
        public void onPairSelected(String extra1, String extra2) {
            if(errorListener == null) return;
            errorListener.onPairSelected(extra1, extra2);
        }
    };
    /**
     * The holder last passed to onViewAttachedToWindow, set for every DynamicViewHolder there, picture rows
     * included. pausePlayer and resumePlayer act on it.
     */
    private RecyclerView.ViewHolder currentHolder;

    /**
     * Builds the three Glide option sets once so each bind reuses them: a circle crop with a round
     * placeholder for avatars, a blurred RGB_565 picture for locked posts and a plain RGB_565
     * picture for unlocked ones.
     */
    public DynamicWallAdapter2(Context context, String viewType) {
        this.context = context;
        // This is the adapter-wide mode string, not RecyclerView's per-row int view type, and it
        // is never reassigned after construction.
        this.viewType = viewType;
        placeholderCircleOptions = RequestOptions
                .circleCropTransform()
                .placeholder(R.drawable.downloading_circle);
        roundedOptions = new RequestOptions()
                .placeholder(R.drawable.background_downloading)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(new jp.wasabeef.glide.transformations.BlurTransformation(300));
        defaultOptions = new RequestOptions()
                .placeholder(R.drawable.background_downloading)
                .format(DecodeFormat.PREFER_RGB_565);
    }

    /**
     * 设置 “关闭” 监听器
     * @param listener 监听器变量
     */
    public void setDismissListener(DismissListener listener) {
        // One listener at a time; a later call replaces the earlier one, and null turns the
        // dismiss paths into no-ops.
        this.dismissListener = listener;
    }

    public void setItemActionListener(PlaybackListener itemActionListener) {
        // Receives onProgress(position) after an unlock succeeds and onFinished() after the avatar
        // tap opens the about dialog; null skips both notifications.
        this.itemActionListener = itemActionListener;
    }

    /**
     * 设置所有行数据
     * @param items 所有行数据
     */
    public void setItems(List<UserProfile> items) {
        // Keeps the caller's list object itself, so addItem and the handlers that call setNote,
        // setTagline or setAlias change that same list; notifyDataSetChanged then rebinds every
        // visible row.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * 插入一个新行数据
     * @param items 用户档案
     */
    public void addItem(UserProfile items) {
        if (this.items == null) {
            notifyItemInserted(0);
            return;
        }
        // Appends at the end and reports the new last index, e.g. a list of 3 rows grows to 4 and
        // index 3 is announced as inserted.
        this.items.add(items);
        notifyItemInserted(this.items.size() - 1);
    }

    /**
     * 获得所有行数据
     * @return 所有行数据
     */
    public List<UserProfile> getItems() {
        return this.items;
    }

    /**
     * 获得列表项数量
     * @return 列表项数量
     */
    @Override
    public int getItemCount() {
        // Counts the list from setItems or addItem; an adapter that never received items reports 0
        // from the initial empty list.
        return this.items.size();
    }

    /**
     * 按视角类型与动态发布者，返回该行使用的模式
     * @param position 列表项位置
     * @return     模式值
     */
    public String getItemType(int position) {
        // Resolves the per-row mode: for viewType "0" to "7", a row whose getWeight() equals the
        // session member id becomes "4", otherwise the viewType is returned; "8" and unknown
        // values pass through. Example: viewType "2" gives "4" for the member's own post and "2"
        // for others, while viewType "4" gives "4" for every row.
        switch (viewType) {
            case "0" :
            case "7" :
            case "1" :
            case "2" :
            case "3" :
            case "4" :
            case "5" :
            case "6" :
                // 自己发布的动态使用模式 "4"
               if(SessionStore.getMemberId().equals(items.get(position).getWeight())) return "4";
               return viewType;
            case "8" :
                return viewType;
            default : return viewType;
        }
    }

    /**
     * 创建列表（Recycle View）布局元素
     * @param parent     父布局
     * @param viewType   列表元素类型
     * @return           列表元素对象
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The int viewType argument is not used: every row inflates the same layout, and modes
        // differ only in what is shown and which actions respond.
        View view = LayoutInflater.from(context).inflate(R.layout.recyclerview_dynamic_wall_v2, parent, false);
        return new DynamicViewHolder(view);
    }

    /**
     * 绑定数据
     * @param holder    列表空间参数集
     * @param position  列表行号
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // 获得本行数据
        UserProfile profile = items.get(position);
        // 方法转换，绑定对应的参数
        if (holder instanceof DynamicViewHolder) {
            // The order matters: media and texts are set first, then bindItemByType sets
            // visibility over them, and last bindItemActions installs handlers that capture this
            // profile and this position.
            DynamicViewHolder item = (DynamicViewHolder) holder;
            // 绑定资源文件
            bindMediaByType(profile, item, position);
            // 根据参数，设置可见性
            bindItemByType(profile, item, position);
            // 绑定动作
            bindItemActions(profile, item, position);
        }
    }

    /**
     * 根据分类，设置可见性
     * @param profile 用户档案
     * @param holder  列表空间参数集
     * @param position  列表行号
     */
    private void bindItemByType(UserProfile profile, DynamicViewHolder holder, int position) {
        // 根据模式绑定不同的可见性参数
        switch (getItemType(position)) {
            // Each mode picks one visibility routine; an unknown mode matches no case and only the
            // media visibility at the end is applied, leaving other views as a reused holder had
            // them.
            case "0" : // 模式一
            case "7" :
                bindViews(profile, holder);
                break;
            case "1" : // 模式二
                bindTextAndIcons(profile, holder);
                break;
            case "2" : // 模式三
                bindCompactViews(profile, holder);
                break;
            case "3" : // 模式四
                bindExpiredViews(profile, holder);
                break;
            // Mode "4" is reached for the member's own posts under any viewType from "0" to "7" as
            // well as for viewType "4" itself, so its routine shows the like count, diamonds and
            // an always-visible menu.
            case "4" : // 模式五
                bindStatusViews(profile, holder, position);
                break;
            case "5" : // 模式六
            case "6" : // 模式七
                bindDefaultViews(profile, holder);
                break;
            case "8" : // 模式八
                bindCountViews(profile, holder, position);
                break;
        }
        // 媒体可见性
        updateMediaVisibility(profile.getBio(), profile.getTagline(), holder);
    }

    /**
     * 绑定个人资源文件
     * @param profile  用户档案
     * @param holder  列表空间参数集
     * @param position  列表行号
     */
    private void bindMediaByType(UserProfile profile, DynamicViewHolder holder, int position) {
        // Modes "0", "7", "1", "2" and "3" load the plain menu icon and bindMediaImage, which
        // turns getEducation() into a full URL through ApiConfig; "4" and "5" use the dotted menu
        // icon with the same loader; "6" uses the dotted icon with bindMediaItem, which loads
        // getEducation() as given; "8" uses bindMediaItem and loads no menu icon.
        switch (getItemType(position)) {
            case "0" :
            case "7":
            case "1" :
            case "2" :
            case "3" :
                RequestBuilder<Drawable> menuRequestBuilder = Glide
                        .with(context)
                        .load(R.drawable.menu_white);
                menuRequestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
                menuRequestBuilder.into(holder.menu);
                bindMediaImage(
                        profile.getBio(),
                        profile.getTagline(),
                        holder,
                        profile.getEducation()
                );
                break;
            case "4" :
            case "5" :
                RequestBuilder<Drawable> menuRequestBuilder1 = Glide
                        .with(context)
                        .load(R.drawable.menu_point_white);
                menuRequestBuilder1.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
                menuRequestBuilder1.into(holder.menu);
                bindMediaImage(
                        profile.getBio(),
                        profile.getTagline(),
                        holder,
                        profile.getEducation()
                );
                break;
            case "6" :
                RequestBuilder<Drawable> menuRequestBuilder2 = Glide
                        .with(context)
                        .load(R.drawable.menu_point_white);
                menuRequestBuilder2.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
                menuRequestBuilder2.into(holder.menu);
                bindMediaItem(
                        profile.getBio(),
                        profile.getTagline(),
                        profile.getEducation(),
                        holder,
                        position
                );
                break;
            // No menu drawable is set in this mode, so a reused holder keeps the menu image it was
            // last given.
            case "8" :
                bindMediaItem(
                        profile.getBio(),
                        profile.getTagline(),
                        profile.getEducation(),
                        holder,
                        position
                );
                break;
        }
        // 过期文本
        holder.dynamicExpiredTime.setText(HLApplication.getInstance().getResources()
                .getString(R.string.dynamicExpiredTime, profile.getInterest()));
        // 喜欢数量
        holder.likeNumber.setText(profile.getTags());
        // 钻石数量
        holder.rhinestoneNumber.setText(defaultIfEmpty(profile.getHometown()));
        // 用户名
        holder.nickname.setText(profile.getRegion());
        // 动态文字
        holder.dynamicText.setText(profile.getJob());
        // 开锁文字
        holder.unlock.setText(HLApplication.getInstance().getString(
                R.string.useRhinestoneUnlock, profile.getHometown()
        ));
        // 日期（格式化）
        holder.date.setText(DateConverter.getInstance().convertDateFormat(
                profile.getIncome(),
                "yyyy-MM-dd HH:mm:ss",
                "MM月dd日 HH:mm"
        ));
        // 动态页
        holder.dynamicPage.setText(HLApplication.getInstance().getString(
                R.string.tvRdwDynamicPage_text, position + 1, items.size()
        ));
        // 资源文件倒计时
        holder.countdownText.setText(
                HLApplication.getInstance().getString(
                        R.string.countDownHour, profile.getMarital()
                ));
        // 爱心
        loadHeartIcon(profile.getAlias(), profile.getWeight(), holder.like);
        // 用户头像
        RequestBuilder<Drawable> easyRequestBuilder = Glide
                .with(context)
                .load(profile.getBirthday());
        // The avatar comes from getBirthday() with the circle crop. Before this, every mode filled
        // the same texts: the page label formats position + 1 and items.size(), e.g. index 0 of 5
        // rows gives 1 and 5; the diamond count goes through defaultIfEmpty; and the date is
        // reformatted from yyyy-MM-dd HH:mm:ss into month, day, hour and minute.
        easyRequestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        easyRequestBuilder
                .apply(placeholderCircleOptions)
                .into(holder.headPicture);
        // 倒计时图标
        RequestBuilder<Drawable> easyRequest2Builder = Glide
                .with(context)
                .load(R.drawable.reciprocal_white);
        // The countdown, chat, diamond and cancel-edit icons are fixed drawables but are loaded
        // again on every bind, each with a cross-fade.
        easyRequest2Builder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        easyRequest2Builder.into(holder.countDownPicture);
        // 消息图标
        RequestBuilder<Drawable> easyRequest3Builder = Glide
                .with(context)
                .load(R.drawable.dynamic_chat_white);
        easyRequest3Builder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        easyRequest3Builder.into(holder.chatMessage);
        // 钻石图标
        RequestBuilder<Drawable> easyRequest6Builder = Glide
                .with(context)
                .load(R.drawable.rhinestone_color);
        easyRequest6Builder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        easyRequest6Builder.into(holder.rhinestonePicture);
        // 取消编辑图标
        RequestBuilder<Drawable> easyRequest7Builder = Glide
                .with(context)
                .load(R.drawable.return_white);
        easyRequest7Builder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        easyRequest7Builder.into(holder.modifyCancel);
    }

    /**
     * Null or empty becomes "0", e.g. null gives "0" and "12" stays "12"; only the diamond count
     * uses it, while the unlock text formats getHometown() unchanged.
     */
    private String defaultIfEmpty(String content) {
        return TextUtils.isEmpty(content) ? "0" : content;
    }

    /**
     * 根据资源绑定事件
     * @param path  资源类型
     * @param status 开锁状态
     * @param holder 玩家动态布局
     * @param cover 资源文件名
     */
    private void bindMediaImage(String path,
                                String status,
                                DynamicViewHolder holder,
                                String cover) {
        // Four branches chosen by path (getBio()) and status (getTagline()): "2"/"1" loads the
        // plain picture, "2"/"0" loads the blurred picture, "1"/"1" plays a visible video with
        // sound and "1"/"0" plays a hidden, silent video with a live blur. Any other pair binds no
        // media at all.
        if("2".equals(path) && "1".equals(status)) {
            RequestBuilder<Drawable> easyRequestBuilder1 = Glide
                    .with(context)
                    .load(ApiConfig.getInstance().buildImageUrl(cover));
            easyRequestBuilder1.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
            easyRequestBuilder1
                    .apply(defaultOptions)
                    .into(holder.dynamicPicture);
        } else if("2".equals(path) && "0".equals(status)) {
            RequestBuilder<Drawable> easyRequestBuilder1 = Glide
                    .with(context)
                    .load(ApiConfig.getInstance().buildImageUrl(cover));
            easyRequestBuilder1.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
            easyRequestBuilder1
                    .apply(roundedOptions)
                    .into(holder.dynamicPicture);
        } else if("1".equals(path) && "1".equals(status)){
            // The player is set on dynamicVideo, but frames are drawn into dynamicVideoTexture
            // through playVideo, and updateMediaVisibility keeps dynamicVideo GONE in every
            // branch.
            holder.dynamicVideo.setPlayer(VideoPlayerManager.getInstance().getPlayer());
            // A reused holder may come from a locked row, whose texture was made transparent.
            holder.dynamicVideoTexture.setAlpha(1);
            // Playback begins from onSurfaceTextureAvailable, so it waits until the texture has a
            // surface; volume 1f makes the unlocked video audible.
            holder.dynamicVideoTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    playVideo(ApiConfig.getInstance().buildVideoUrl(cover), surfaceTexture, 1f, holder);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false tells TextureView not to release the SurfaceTexture itself
                    // when it is destroyed.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } else if("1".equals(path) && "0".equals(status)) {
            holder.dynamicVideo.setPlayer(VideoPlayerManager.getInstance().getPlayer());
            // Locked video: the texture is made fully transparent and played at volume 0f, yet it
            // still receives frames, and those frames feed the blurred image below.
            holder.dynamicVideoTexture.setAlpha(0);
            holder.dynamicVideoTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // 播放视频
                    playVideo(ApiConfig.getInstance().buildVideoUrl(cover), texture, 0f, holder);
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    // Runs on each new frame: the texture's current bitmap is copied, blurred with
                    // a newly created BlurHelper and shown in dynamicVideoBlur, so the blur
                    // follows playback frame by frame at the cost of one copy and one blur per
                    // frame.
                    BlurHelper blurHelper = BlurHelper.create(HLApplication.getInstance());
                    blurHelper.setInput(holder.dynamicVideoTexture.getBitmap());
                    // 模糊半径为20
                    blurHelper.setRadius(20);
                    // 缩放 25
                    blurHelper.setScale(25);
                    // 返回模糊处理后的bitmap
                    Bitmap blurBitmap = blurHelper.build();
                    holder.dynamicVideoBlur.setImageBitmap(blurBitmap);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    return false;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }
            });
        }
    }

    /**
     * 绑定事件
     * @param path     资源类型
     * @param status   开锁状态
     * @param cover    文件连接
     * @param holder   动态布局
     * @param position 行号
     */
    private void bindMediaItem(String path, String status, String cover, DynamicViewHolder holder, int position) {
        // Same four path/status branches as bindMediaImage, but cover is used directly as the
        // picture or video address instead of going through ApiConfig's URL builders; modes "6"
        // and "8" use it.
        if("2".equals(path) && "1".equals(status)) {
            RequestBuilder<Drawable> easyRequestBuilder1 = Glide
                    .with(context)
                    .load(cover);
            easyRequestBuilder1.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
            easyRequestBuilder1
                    .apply(defaultOptions)
                    .into(holder.dynamicPicture);
        } else if("2".equals(path) && "0".equals(status)) {
            RequestBuilder<Drawable> easyRequestBuilder1 = Glide
                    .with(context)
                    .load(cover);
            easyRequestBuilder1.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
            easyRequestBuilder1
                    .apply(roundedOptions)
                    .into(holder.dynamicPicture);
        } else if("1".equals(path) && "1".equals(status)){
            holder.dynamicVideo.setPlayer(VideoPlayerManager.getInstance().getPlayer());
            holder.dynamicVideoTexture.setAlpha(1);
            holder.dynamicVideoTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // 播放视频
                    playVideo(cover, texture, 1f, holder);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } else if("1".equals(path) && "0".equals(status)) {
            holder.dynamicVideo.setPlayer(VideoPlayerManager.getInstance().getPlayer());
            holder.dynamicVideoTexture.setAlpha(0);
            holder.dynamicVideoTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // 播放视频
                    playVideo(cover, texture, 0f, holder);
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    BlurHelper blurHelper = BlurHelper.create(HLApplication.getInstance());
                    blurHelper.setInput(holder.dynamicVideoTexture.getBitmap());
                    // 模糊半径为20
                    blurHelper.setRadius(20);
                    // 缩放 25
                    blurHelper.setScale(25);
                    // 返回模糊处理后的bitmap
                    Bitmap blurBitmap = blurHelper.build();
                    holder.dynamicVideoBlur.setImageBitmap(blurBitmap);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    return false;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}
            });
        }
    }

    /**
     * 播放视频资源文件
     * @param path     路径
     * @param texture  纹理文件
     * @param sound    声音
     * @param holder   动态布局
     */
    private void playVideo(String path, SurfaceTexture texture, Float sound, DynamicViewHolder holder) {
        // Uri.parse receives the full address built by the caller, and sound (1f or 0f) is passed
        // through to the manager as the volume. Both callbacks of the listener do nothing, so
        // player state changes and errors have no effect on the row.
        VideoPlayerManager.getInstance().play(sound, Uri.parse(path), texture, new PlayerListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {

            }
        });
    }

    /**
     * 配置行文字、图标可见性（模式八）
     * @param profile  用户档案
     * @param holder   动态布局
     * @param position 行号
     */
    private void bindCountViews(UserProfile profile, DynamicViewHolder holder, int position) {
        // 过期文字
        updateTextVisibility(profile.getInterest(), profile.getTagline(), holder.dynamicExpiredTime);
        // 动态文字
        setTextVisibleIfNotEmpty(profile.getJob(), holder.dynamicText);
        // 开锁文字
        setTextVisibleIfZero(profile.getTagline(), holder.unlock);
        // 钻石数量、图标
        setActionsVisible(holder.rhinestonePicture,holder.rhinestoneNumber, position);
    }

    /**
     * 配置行文字、图标可见性（模式六、七）
     * @param profile  用户档案
     * @param holder   动态布局
     */
    private void bindDefaultViews(UserProfile profile, DynamicViewHolder holder) {
        // 动态文字
        setTextVisibleIfNotEmpty(profile.getJob(), holder.dynamicText);
        // 头像
        showImage(holder.headPicture);
        // 昵称
        showTextView(holder.nickname);
        // 动态页
        showTextLabel(holder.dynamicPage);
    }

    /**
     * 配置行文字、图标可见性（模式五）
     * @param profile  用户档案
     * @param holder   动态布局
     */
    private void bindStatusViews(UserProfile profile, DynamicViewHolder holder, int position) {
        // 动态文字
        setTextVisibleIfNotEmpty(profile.getJob(), holder.dynamicText);
        // 头像
        showImage(holder.headPicture);
        // 昵称
        showTextView(holder.nickname);
        // 日期
        showTextElement(holder.date);
        // 钻石数量、图标
        setActionsVisible(holder.rhinestonePicture,holder.rhinestoneNumber, position);
        // 喜欢（爱心）
        setVisibilityByOwner(profile, holder.like);
        // 爱心下数量
        setVisibleIfNotEmpty(profile.getTags(), holder.likeNumber);
        // 菜单
        setImageVisibleIfOne("1", holder.menu);
    }

    /**
     * 配置行文字、图标可见性（模式三）
     * @param profile  用户档案
     * @param holder   动态布局
     */
    private void bindCompactViews(UserProfile profile, DynamicViewHolder holder) {
        // 动态文字
        setTextVisibleIfNotEmpty(profile.getJob(), holder.dynamicText);
        // 用户头像
        showImage(holder.headPicture);
        // 用户名
        showTextView(holder.nickname);
        // 日期
        showTextElement(holder.date);
        // 用户开锁（用于购买资源文件）
        setTextVisibleIfZero(profile.getTagline(), holder.unlock);
        // 倒计时区域
        setPanelVisibility(profile.getTagline(), holder);
        // 菜单
        setImageVisibleIfOne(profile.getTagline(), holder.menu);
        // 用户发信息
        updateImageVisibility(profile.getTagline(), profile.getNote(), holder.chatMessage);
        // 喜欢（爱心）
        setVisibilityByOwner(profile, holder.like);
    }

    /**
     * 配置行文字、图标可见性（模式一）
     * @param profile  用户档案
     * @param holder   动态布局
     */
    private void bindViews(UserProfile profile, DynamicViewHolder holder) {
        // 动态文字
        setTextVisibleIfNotEmpty(profile.getJob(), holder.dynamicText);
        // Follow
        setVisibleIfZero(profile.getNote(), holder.follow);
        // 用户开锁（用于购买资源文件）
        setTextVisibleIfZero(profile.getTagline(), holder.unlock);
        // 头像
        showImage(holder.headPicture);
        // 昵称
        showTextView(holder.nickname);
        // 日期
        showTextElement(holder.date);
        // 倒计时区域
        setPanelVisibility(profile.getTagline(), holder);
        // 菜单
        setImageVisibleIfOne(profile.getTagline(), holder.menu);
        // 用户发送信息显示与否
        updateImageVisibility(profile.getTagline(), profile.getNote(), holder.chatMessage);
        // 喜欢（爱心）
        setVisibilityByOwner(profile, holder.like);
    }

    /**
     * 配置行文字、图标可见性（模式二）
     * @param profile  用户档案
     * @param holder   动态布局
     */
    private void bindTextAndIcons(UserProfile profile, DynamicViewHolder holder) {
        // 动态文字
        setTextVisibleIfNotEmpty(profile.getJob(), holder.dynamicText);
        // Follow
        setVisibleIfZero(profile.getNote(), holder.follow);
        // 头像
        showImage(holder.headPicture);
        // 昵称
        showTextView(holder.nickname);
        // 日期
        showTextElement(holder.date);
        // 菜单
        setImageVisibleIfOne(profile.getTagline(), holder.menu);
        // 用户发信息
        updateImageVisibility(profile.getTagline(), profile.getNote(), holder.chatMessage);
        // 喜欢（爱心）
        setVisibilityByOwner(profile, holder.like);
    }

    /**
     * 配置行文字、图标可见性（模式四）
     * @param profile  用户档案
     * @param holder   动态布局
     */
    private void bindExpiredViews(UserProfile profile, DynamicViewHolder holder) {
        // 动态文字
        setTextVisibleIfNotEmpty(profile.getJob(), holder.dynamicText);
        // Follow
        setVisibleIfZero(profile.getNote(), holder.follow);
        // 用户开锁（用于购买资源文件）
        setTextVisibleIfZero(profile.getTagline(), holder.unlock);
        // 头像
        showImage(holder.headPicture);
        // 昵称
        showTextView(holder.nickname);
        // 日期
        showTextElement(holder.date);
        // 倒计时区域
        setPanelVisibility(profile.getTagline(), holder);
        // 菜单
        setImageVisibleIfOne(profile.getTagline(), holder.menu);
        // 用户发送信息显示与否
        updateImageVisibility(profile.getTagline(), profile.getNote(), holder.chatMessage);
        // 喜欢（爱心）
        setVisibilityByOwner(profile, holder.like);
    }

    // 行布局资源队列
    private void bindItemActions(UserProfile profile, DynamicViewHolder holder, int position) {
        // 触摸监听器配置
        bindTouchListener(profile, holder);
        // follow 按钮
        updateTrackType(profile, holder, position);
        // 开锁按钮
        unlockWithCoin(profile, holder, position);
        // 提交动态文字修改
        submitComment(profile, holder);
        // 取消编辑
        hideAfterTap(holder, position);
        // 进入用户详情页
        bindAboutItAction(profile, holder, position);
        // 菜单按钮动作
        bindControlButton(profile, holder, position);
        // 爱心动作
        bindLikeAction(profile, holder, position);
        // 消息按钮
        bindMessageButton(profile, holder);
    }

    // 提交开关（消息正在发送）
    private boolean commentSending = false;

    /**
     * 打开输入框
     * @param holder 动态布局
     */
    @SuppressLint("CheckResult")
    private void bindMessageButton(UserProfile profile, DynamicViewHolder holder) {
        // Each tap inflates a new message popup at the bottom of the window and wires its send,
        // upload and text-change handlers afresh; the row's popupWindowBackground overlay is shown
        // while it is open and hidden again in onDismiss.
        holder.chatMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取自定义布局view
                @SuppressLint("InflateParams")
                View view = LayoutInflater.from(context).inflate(R.layout.view_message_control, null);
                // 创建弹窗
                PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 软键盘弹出时调整大小
                popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // 获取焦点
                popupWindow.setFocusable(true);
                popupWindow.isTouchable();
                popupWindow.isOutsideTouchable();
                // 设置PopupWindow的背景
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // 设置PopupWindow进入和退出的动画
                popupWindow.setAnimationStyle(R.style.PopupWindowAnim);
                ImageView uploadFile = view.findViewById(R.id.ivVmcUploadFile); // 添加
                ImageView sendMessage = view.findViewById(R.id.ivVmcSendMessage); // 发送文字确认
                HLEditText messageText = view.findViewById(R.id.etVmcEditMessage); // 回复文字
                // The hint formats getHeight(), the same value that sendComment and the upload
                // button compare with the member's coin amount.
                messageText.setHint(HLApplication.getInstance()
                        .getString(R.string.SendRhinestoneMessage, profile.getHeight()));
                Glide.with(context).load(R.drawable.upload_file_white).into(uploadFile);
                Glide.with(context).load(R.drawable.send_message_white).into(sendMessage);
                // 背景遮罩可见
                holder.popupWindowBackground.setVisibility(View.VISIBLE);
                // 显示
                popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                // The send icon swaps between plain and colored as the text empties or fills, and
                // a successful send clears the text and dismisses this popup.
                watchInputForSendIcon(sendMessage, messageText); // 发送图标随输入切换
                sendComment(popupWindow, sendMessage, messageText, profile); // 发送信息
                // v is the tapped chat icon; it anchors the second popup, and this popup is passed
                // along so the upload choices can close it too.
                bindUploadButton(v, popupWindow, uploadFile); // 绑定文件选择器
                // PopupWindow关闭事件监听
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // 弹窗消失，隐藏背景遮罩
                        holder.popupWindowBackground.setVisibility(View.GONE);
                    }
                });
            }

            /**
             * 文件添加按钮绑定
             * @param v 查看器
             * @param subPopupWindow 下级弹窗
             * @param uploadFile 文件图标
             */
            private void bindUploadButton(View v, PopupWindow subPopupWindow, ImageView uploadFile) {
                // Opens the upload chooser only after the same coin check as sending: when the
                // coin amount in SessionStore is not at least getHeight(), the pay store opens and
                // no chooser appears.
                RxView.clicks(uploadFile)
                        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                        .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                            @Override
                            public void accept(kotlin.Unit unit) {
                                // 玩家钻石不足提供支付
                                if(!IntegerComparer.getInstance()
                                        .isGreaterOrEqual(SessionStore.getCoinAmount(), profile.getHeight())){
                                    openPayStore();
                                    return;
                                }

                                // 获取自定义布局view
                                @SuppressLint("InflateParams")
                                View view = LayoutInflater.from(context).inflate(R.layout.view_select_upload, null);
                                // 创建弹窗
                                PopupWindow popupWindow2 = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // 软键盘弹出时调整大小
                                popupWindow2.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                // 获取焦点
                                popupWindow2.setFocusable(true);
                                popupWindow2.isTouchable();
                                popupWindow2.isOutsideTouchable();
                                //设置PopupWindow的背景
                                popupWindow2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                //设置PopupWindow进入和退出的动画
                                popupWindow2.setAnimationStyle(R.style.PopupWindowAnim);
                                TextView lens = view.findViewById(R.id.tvVsu_Lens); // Lens
                                TextView file = view.findViewById(R.id.tvVsu_File); // 选择文件
                                TextView cancel = view.findViewById(R.id.tvVsu_Cancel); // 取消
                                popupWindow2.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                                // Lens and file each start an upload screen and then dismiss both
                                // the chooser and the message popup, while cancel dismisses only
                                // the chooser.
                                bindLensButton(popupWindow2, lens, subPopupWindow); // Lens
                                startFileUpload(popupWindow2, file, profile, subPopupWindow); // 选择文件
                                dismissOnClick(popupWindow2, cancel); // 取消按钮
                            }

                            /**
                             * 绑定 Lens 按钮
                             * @param subPopupWindow 上传方式弹窗
                             * @param lens Lens 按钮
                             * @param subPopupWindow4 消息弹窗
                             */
                            private void bindLensButton(PopupWindow subPopupWindow, TextView lens, PopupWindow subPopupWindow4) {
                                RxView.clicks(lens)
                                        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                                        .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                                            @Override
                                            public void accept(kotlin.Unit unit) {
                                                // Both upload screens get the same keys and differ
                                                // only in uploadUseTool (use_lens here, use_file in
                                                // startFileUpload); m_r_id carries getWeight() and
                                                // dy_id carries getGender().
                                                Bundle bundle = new Bundle();
                                                bundle.putString("fromWhere", "1");
                                                bundle.putString("uploadUseTool", "use_lens");
                                                bundle.putString("m_r_id",profile.getWeight());
                                                bundle.putString("dy_id",profile.getGender());
                                                Intent intent = new Intent(context, HLLensUploadActivity.class);
                                                intent.putExtras(bundle);
                                                context.startActivity(intent);
                                                // The chooser closes first and then the message
                                                // popup, whose dismiss hides the row's background
                                                // overlay.
                                                subPopupWindow.dismiss();
                                                subPopupWindow4.dismiss();
                                            }
                                        });
                            }
                        });
            }
        });
    }

    /**
     * 打开支付商店页面
     */
    final void openPayStore() {
        // Starts the store screen from the adapter's context; it is called whenever a coin check
        // fails, for unlocking, sending a message or opening the upload chooser.
        Intent intent = new Intent(context, HLPayStoreActivity.class);
        context.startActivity(intent);
    }

    /**
     * 绑定 follow 按钮，提交追踪请求
     * @param holder   动态布局
     * @param position 行号
     */
    @SuppressLint("CheckResult")
    private void updateTrackType(UserProfile profile, DynamicViewHolder holder, int position) {
        // throttleFirst lets through the first click in each one-second window and drops the rest,
        // so a double tap sends a single follow request.
        RxView.clicks(holder.follow)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    @Override
                    public void accept(kotlin.Unit unit) {
                        ApiClient.getInstance().trackMember(
                                SessionStore.getMemberId(),
                                SessionStore.getDecodedPayload(),
                                "fa",
                                profile.getWeight(),
                                new ApiClient.ResponseCallback() {
                                    @Override
                                    public void onSuccess2(String result) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            JSONObject returnData = jsonObject.getJSONObject("returnData");
                                            String trackType = returnData.optString("track_type");
                                            // The response's track_type goes into the tapped row's
                                            // note before the loop below runs.
                                            items.get(position).setNote(trackType);
                                            // 同步同一发布者的所有行
                                            int index = 0;
                                            // Walks every row and, where getWeight() matches the
                                            // tapped post's, sets note to "1" and rebinds it, so
                                            // each post by that publisher hides its follow button
                                            // on rebind (follow shows only for note "0"). The
                                            // tapped row matches too, so its note also ends as
                                            // "1". Example: rows 0, 2 and 5 by the same publisher
                                            // are all notified.
                                            for (UserProfile item : items) {
                                                if (item.getWeight().equals(profile.getWeight())) {
                                                    items.get(index).setNote("1");
                                                    DynamicWallAdapter2.this.notifyItemChanged(index);
                                                }
                                                index++;
                                            }
                                        } catch (JSONException ignore) {}
                                    }

                                    @Override
                                    public void onError(String error_number, String error_msg) {
                                        showApiError(error_number, error_msg);
                                    }
                                });
                    }
                });
    }

    /**
     * 绑定开锁按钮
     * @param holder   动态布局
     * @param position 行号
     */
    @SuppressLint("CheckResult")
    private void unlockWithCoin(UserProfile profile, DynamicViewHolder holder, int position) {
        // The coin amount must be at least getHometown(), the price shown in the unlock text, or
        // the store opens instead. The endpoint is chosen by the adapter-wide viewType, not the
        // per-row mode: "0" to "7" call likeDynamic with the post id getGender(), "8" calls
        // fetchCredit with getWeight() and getGender().
        RxView.clicks(holder.unlock)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    @Override
                    public void accept(kotlin.Unit unit) {
                        // 支付的钻石数量不足，就打开商店窗口。
                        if(!IntegerComparer.getInstance()
                                .isGreaterOrEqual(SessionStore.getCoinAmount(), profile.getHometown())){
                            openPayStore();
                            return;
                        }
                        // 选择开锁接口
                        switch (viewType) {
                            case "0" :
                            case "7" :
                            case "1" :
                            case "2" :
                            case "3" :
                            case "4" :
                            case "5" :
                            case "6" :
                                // Any viewType outside "0" to "8" matches no case, so the tap
                                // passes the coin check and then sends nothing.
                                ApiClient.getInstance().likeDynamic(
                                        SessionStore.getMemberId(),
                                        SessionStore.getDecodedPayload(),
                                        profile.getGender(),
                                        new ApiClient.ResponseCallback() {
                                            @Override
                                            public void onSuccess2(String result) {
                                                try {
                                                    // 动作反馈（用户状态，钻石数）
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    // 同步：钻石数
                                                    JSONObject returnData = jsonObject.getJSONObject("returnData");
                                                    // The server's new balance replaces the session's
                                                    // coin amount, so the next coin check in any row
                                                    // uses it.
                                                    SessionStore.setCoinAmount(returnData.optString("member_coin"));
                                                    // 同步：修改数据上的锁状态
                                                    items.get(position).setTagline("1");
                                                    DynamicWallAdapter2.this.notifyItemChanged(position);
                                                    // 通知外部
                                                    if(itemActionListener == null) return;
                                                    // The position passed out is the one captured when
                                                    // the handler was bound, and the row has already
                                                    // been asked to rebind.
                                                    itemActionListener.onProgress(position);
                                                } catch (JSONException ignore) {}
                                            }

                                            @Override
                                            public void onError(String error_number, String error_msg) {
                                                showApiError(error_number, error_msg);
                                            }
                                        });
                                break;
                            // Mode "8" uses a different endpoint whose reply reports the balance
                            // under m_rhinestone_coin instead of member_coin; the row update and
                            // notification are otherwise the same.
                            case "8" :
                                ApiClient.getInstance().fetchCredit(
                                        SessionStore.getMemberId(),
                                        profile.getWeight(),
                                        profile.getGender(),
                                        SessionStore.getDecodedPayload(), new ApiClient.ResponseCallback() {
                                            @Override
                                            public void onSuccess2(String result) {
                                                try {
                                                    // 动作反馈（用户状态，钻石数）
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    // 同步：钻石数
                                                    JSONObject returnData = jsonObject.getJSONObject("returnData");
                                                    // Same updates as the branch above, only read from
                                                    // this endpoint's own balance field.
                                                    SessionStore.setCoinAmount(returnData.optString("m_rhinestone_coin"));
                                                    // 同步：修改数据上的锁状态
                                                    items.get(position).setTagline("1");
                                                    DynamicWallAdapter2.this.notifyItemChanged(position);
                                                    // 通知外部
                                                    if(itemActionListener == null) return;
                                                    itemActionListener.onProgress(position);
                                                } catch (JSONException ignore) {}
                                            }

                                            @Override
                                            public void onError(String error_number, String error_msg) {
                                                showApiError(error_number, error_msg);
                                            }
                                        });
                                break;
                        }
                    }
                });
    }

    /**
     * 提交动态文字修改
     * @param profile  用户档案
     * @param holder   动态布局
     */
    @SuppressLint("CheckResult")
    private void submitComment(UserProfile profile, DynamicViewHolder holder) {
        // Posts the trimmed text of the edit box for this post (getGender()) together with a
        // constant "1". Success leaves edit mode and asks dismissListener to close the parent;
        // failure leaves edit mode and shows the error dialog while the edit widgets stay on
        // screen.
        RxView.clicks(holder.modifyConfirm)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    @Override
                    public void accept(kotlin.Unit unit) {
                        ApiClient.getInstance().postDynamic(
                                SessionStore.getMemberId(),
                                SessionStore.getDecodedPayload(),
                                profile.getGender(),
                                "1",
                                holder.modifyDynamicText
                                        .getText()
                                        .toString()
                                        .trim(),
                                new ApiClient.ResponseCallback() {
                                    @Override
                                    public void onSuccess2(String result) {
                                        // 退出编辑状态
                                        isSubmitting = false;
                                        // With no dismiss listener, success ends here with edit
                                        // mode cleared but the edit widgets still visible.
                                        if(dismissListener == null) return;
                                        // 关闭父窗口
                                        dismissListener.onDismiss();
                                    }

                                    @Override
                                    public void onError(String error_number, String error_msg) {
                                        // 退出编辑状态
                                        isSubmitting = false;
                                        showApiError(error_number, error_msg);
                                    }
                                });
                    }
                });
    }

    /**
     * 取消编辑按钮
     * @param holder 动态布局
     * @param position 行号
     */
    @SuppressLint("CheckResult")
    private void hideAfterTap(DynamicViewHolder holder, int position) {
        // Leaves edit mode, hides the cancel, input and confirm views, and then rebinds the row so
        // the mode's visibility rules run again over the views the edit action had hidden.
        RxView.clicks(holder.modifyCancel)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    @Override
                    public void accept(kotlin.Unit unit) {
                        // 退出编辑状态
                        isSubmitting = false;
                        // 取消布局
                        holder.modifyCancel.setVisibility(View.GONE);
                        // 输入框
                        holder.modifyDynamicText.setVisibility(View.GONE);
                        // 确认布局
                        holder.modifyConfirm.setVisibility(View.GONE);
                        // Without this rebind, the header, text and icon views set to GONE by the
                        // edit action would stay hidden.
                        DynamicWallAdapter2.this.notifyItemChanged(position);
                    }
                });
    }

    /**
     * 进入用户详情页
     * @param holder 动态布局
     * @param position 行号
     */
    @SuppressLint("CheckResult")
    private void bindAboutItAction(UserProfile profile, DynamicViewHolder holder, int position) {
        // An avatar tap opens the about dialog with getWeight() under m_s_id only in modes "0",
        // "7", "1", "2" and "3"; in modes "4", "5", "6" and "8" the tap does nothing.
        RxView.clicks(holder.headPicture)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    @Override
                    public void accept(kotlin.Unit unit) {
                        switch (getItemType(position)) {
                            case "0": // 模式一
                            case "7":
                            case "1": // 模式二
                            case "2": // 模式三
                            case "3": // 模式四
                                // 传递一个朋友ID
                                Bundle bundle = new Bundle();
                                bundle.putString("m_s_id", profile.getWeight());
                                AboutItDialogFragment aboutItDialogFragment = new AboutItDialogFragment();
                                aboutItDialogFragment.setArguments(bundle);
                                aboutItDialogFragment.show(
                                        ((FragmentActivity)context)
                                                .getSupportFragmentManager(),
                                        "HLAboutItDialogFragmentV2"
                                );
                                // 通知外部
                                if(itemActionListener == null) return;
                                // Fired after show() is called, and only when a listener has been
                                // set.
                                itemActionListener.onFinished();
                                break;
                            case "4":
                            case "5":
                            case "6":
                            case "8":
                                break;
                        }
                    }
                });
    }

    /**
     * 控制按钮响应函数
     * @param holder 动态布局
     * @param position 行号
     */
    @SuppressLint("CheckResult")
    private void bindControlButton(UserProfile profile, DynamicViewHolder holder, int position) {
        // A menu tap builds a bundle according to the per-row mode and always shows the control
        // dialog, attaching download, delete and edit callbacks after showing it.
        RxView.clicks(holder.menu)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    @Override
                    public void accept(kotlin.Unit unit) {
                        // 上下文为空则不处理
                        if(context == null) return;
                        Bundle bundle = new Bundle();
                        // Modes for other members' posts send the friend id with report and cancel
                        // set to "2"; mode "4" sends edit, delete, download and cancel flags, the
                        // post id and a download URL; mode "8" sends an empty bundle.
                        switch(getItemType(position)) {
                            case "0" :
                            case "1" :
                            case "2" :
                            case "3" :
                            case "6" :
                            case "5" :
                            case "7" :
                                bundle.putString("listFriendId", profile.getWeight());
                                bundle.putString("reportStatus", "2");
                                bundle.putString("cancelStatus", "2");
                                break;
                            case "4" :
                                bundle.putString("ModifyTextStatus", "2"); // 显示：编辑文本
                                bundle.putString("dynamicDeleteStatus", "2"); // 显示：删除动态
                                bundle.putString("dynamicIdentifier", profile.getGender()); // 动态ID
                                bundle.putString("downloadStatus", "2"); // 显示：下载按钮
                                bundle.putString("cancelStatus", "2"); // 显示：关闭弹窗按钮
                                // When getBio() is "2" the download URL is built as an image URL;
                                // any other value, "1" included, builds a video URL.
                                bundle.putString("downloadFileType", profile.getBio()); // 资源类型
                                // 拼接资源链接
                                if("2".equals(profile.getBio()))
                                    bundle.putString("downloadUrl", ApiConfig.getInstance().buildImageUrl(profile.getEducation()));
                                else
                                    bundle.putString("downloadUrl", ApiConfig.getInstance().buildVideoUrl(profile.getEducation()));
                                break;
                            case "8":
                                break;
                        }
                        // 组件 --- 菜单（控制含义）
                        ControlListDialog controlListDialog = new ControlListDialog();
                        // 参数设置
                        controlListDialog.setArguments(bundle);
                        // 显示组件
                        controlListDialog.show(((FragmentActivity)context).getSupportFragmentManager() , "hlControlListDialogFragment");
                        // 设置监听 ：download
                        controlListDialog.setDownloadCallback(errorCallback);
                        // 设置监听 ：delete
                        controlListDialog.setDeleteCallback(dismissCallback);
                        // 修改动态
                        controlListDialog.setModifyTextCallback(new ActionCallback() {
                            // Edit action: it turns edit mode on, hides every header, countdown,
                            // text, action and diamond view of this holder, shows the cancel,
                            // input and confirm views, and prefills the input with getJob() only
                            // when that text is non-empty.
                            @Override
                            public void onTap() {
                                // 进入编辑状态
                                isSubmitting = true;
                                // 头像 GONE
                                holder.headPicture.setVisibility(View.GONE);
                                // 昵称 GONE
                                holder.nickname.setVisibility(View.GONE);
                                // 日期 GONE
                                holder.date.setVisibility(View.GONE);
                                // 菜单 GONE
                                holder.menu.setVisibility(View.GONE);
                                // 倒计时区域 GONE
                                holder.countdownGroup.setVisibility(View.GONE);
                                // 倒计时图标 GONE
                                holder.countDownPicture.setVisibility(View.GONE);
                                // 倒计时文字 GONE
                                holder.countdownText.setVisibility(View.GONE);
                                // 动态文字 GONE
                                holder.dynamicText.setVisibility(View.GONE);
                                // Follow GONE
                                holder.follow.setVisibility(View.GONE);
                                // 开锁 GONE
                                holder.unlock.setVisibility(View.GONE);
                                // 消息图标 GONE
                                holder.chatMessage.setVisibility(View.GONE);
                                // 爱心图标 GONE
                                holder.like.setVisibility(View.GONE);
                                // 页签图标 GONE
                                holder.dynamicPage.setVisibility(View.GONE);
                                // 增值货币（钻石）文字 GONE
                                holder.rhinestoneNumber.setVisibility(View.GONE);
                                // 增值货币（钻石）图标 GONE
                                holder.rhinestonePicture.setVisibility(View.GONE);
                                // 取消编辑图标 VISIBLE
                                holder.modifyCancel.setVisibility(View.VISIBLE);
                                // 提交编辑输入框 VISIBLE
                                holder.modifyDynamicText.setVisibility(View.VISIBLE);
                                // 提交编辑图标 VISIBLE
                                holder.modifyConfirm.setVisibility(View.VISIBLE);
                                // 填入动态内容
                                if(!TextUtils.isEmpty(profile.getJob()))
                                    holder.modifyDynamicText.setText(profile.getJob());
                            }
                        });
                    }
                });
    }

    /**
     * 爱心按钮：自己的动态打开喜欢列表，否则提交喜欢
     * @param holder 动态布局
     * @param position 行号
     */
    @SuppressLint("CheckResult")
    private void bindLikeAction(UserProfile profile, DynamicViewHolder holder, int position) {
        // A heart tap on a mode "4" row opens the like list for this post; on other rows it calls
        // sendLike for the post with a constant "c" and redraws the heart in place without
        // rebinding the row.
        RxView.clicks(holder.like)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    @Override
                    public void accept(kotlin.Unit unit) {
                        // Uses the per-row mode, so the like list opens for the member's own posts
                        // and for every row when viewType is "4".
                        if ("4".equals(getItemType(position))) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dy_id", profile.getGender());
                            Intent intent = new Intent(context, HLLikeListActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                            return;
                        }
                        ApiClient.getInstance().sendLike(
                                SessionStore.getMemberId(),
                                SessionStore.getDecodedPayload(),
                                profile.getGender(),
                                "c",
                                new ApiClient.ResponseCallback() {
                                    @Override
                                    public void onSuccess2(String result) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            JSONObject returnData = jsonObject.getJSONObject("returnData");
                                            String status = returnData.optString("status");
                                            items.get(position).setAlias(status);
                                            // profile is the object items held at this position
                                            // when the row was bound, so after setAlias it carries
                                            // the new status; "0" draws heart_off and any other
                                            // value draws heart_on.
                                            loadHeartIcon(profile.getAlias(), profile.getWeight(), holder.like);
                                        } catch (JSONException ignore) {}
                                    }

                                    @Override
                                    public void onError(String error_number, String error_msg) {
                                        showApiError(error_number, error_msg);
                                    }
                                });
                    }
                });
    }

    /**
     * 行视图回调：视频行时调用播放器的 stop()
     * @param holder 动态布局
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // The row is looked up with this index before any type check, so every holder with a
        // position goes through items.get. The player call is made only for video rows (getBio()
        // "1") that have a player.
        int position = holder.getAdapterPosition();
        // A holder no longer tied to a position returns here, so items.get is never called with
        // NO_POSITION.
        if (position == RecyclerView.NO_POSITION) return;
        UserProfile profile = items.get(position);
        // 播器
        if(holder instanceof DynamicViewHolder
                && "1".equals(profile.getBio())
                && ((DynamicViewHolder) holder).dynamicVideo.getPlayer() != null) {
            ((DynamicViewHolder) holder).dynamicVideo.getPlayer().stop();
        }
    }

    /**
     * 行视图回调：暂停视频行的播放器
     * @param holder 动态布局
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Pauses instead of stopping: the player keeps its media, and onViewAttachedToWindow can
        // later resume the same row with setPlayWhenReady(true).
        super.onViewDetachedFromWindow(holder);
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        UserProfile profile = items.get(position);
        // 播器
        if(holder instanceof DynamicViewHolder) {
            DynamicViewHolder dynamicViewHolder = (DynamicViewHolder) holder;
            // Both checks must pass, a player on the view and a video row ("1"), so picture rows
            // and rows never given a player are left alone.
            if(dynamicViewHolder.dynamicVideo.getPlayer() == null) return; // 图片
            if(! "1".equals(profile.getBio())) return; // 图片
            ((DynamicViewHolder) holder).dynamicVideo.getPlayer().setPlayWhenReady(false);
        }
    }

    /**
     * 暂停当前行的播放器
     */
    public void pausePlayer(){
        // Unlike onViewDetachedFromWindow and onViewAttachedToWindow, this checks only for a player, not for a video row. A holder that got a
        // player in an earlier video bind still gets the call.
        if(currentHolder instanceof DynamicViewHolder && ((DynamicViewHolder) currentHolder).dynamicVideo.getPlayer() != null) {
            ((DynamicViewHolder) currentHolder).dynamicVideo.getPlayer().setPlayWhenReady(false);
        }
    }

    /**
     * 恢复当前行的播放器
     */
    public void resumePlayer(){
        // Mirror of pausePlayer: it checks only that the last attached holder has a player, not
        // the row's media kind, and then resumes playback.
        if(currentHolder instanceof DynamicViewHolder && ((DynamicViewHolder) currentHolder).dynamicVideo.getPlayer() != null) {
            ((DynamicViewHolder) currentHolder).dynamicVideo.getPlayer().setPlayWhenReady(true);
        }
    }

    /**
     * 行视图回调：记录当前行，视频行恢复播放
     * @param holder 列表行布局
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getAdapterPosition();
        UserProfile profile = items.get(position);
        // 播器
        if(holder instanceof DynamicViewHolder) {
            DynamicViewHolder dynamicViewHolder = (DynamicViewHolder) holder;
            // Set before the player checks, so the most recently attached row becomes current
            // whether it holds a picture or a video.
            currentHolder = holder;
            if(dynamicViewHolder.dynamicVideo.getPlayer() == null) return; // 图片
            if(! "1".equals(profile.getBio())) return; // 图片
            ((DynamicViewHolder) holder).dynamicVideo.getPlayer().setPlayWhenReady(true);
        }
    }

    /**
     * 列表回调：释放播放器
     * @param recyclerView 列表控件
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases the manager's player when the list drops this adapter; it is the only release
        // call in this class, whereas recycling, detaching and pausePlayer only stop or pause.
        VideoPlayerManager.getInstance().release();
    }

    /**
     * 行触摸：切换动态文字显示，下滑时关闭
     * @param holder 列表行元素
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindTouchListener(UserProfile profile, DynamicViewHolder holder) {
        // Handles only DOWN and UP on the row's group view; other actions return false, while DOWN
        // returns true so this listener also receives the UP that follows.
        holder.group.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event == null) return false;
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        touchDownY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP:{
                        // A post without text keeps its text GONE on every tap; with text, each
                        // tap flips it between shown and hidden, unless edit mode is on, in which
                        // case UP returns true at once and neither the toggle nor the swipe check
                        // runs.
                        if(TextUtils.isEmpty(profile.getJob())) {
                            holder.dynamicText.setVisibility(View.GONE);
                        } else{
                            // 编辑状态下，点击跳过
                            if(isSubmitting) return true;
                            // 隐藏、显示文字
                            if (holder.dynamicText.getVisibility() == View.VISIBLE)
                                holder.dynamicText.setVisibility(View.GONE);
                            else
                                holder.dynamicText.setVisibility(View.VISIBLE);
                        }
                        touchUpY = event.getY();
                        // Screen y grows downward, so UP minus DOWN above 150 px means a downward
                        // swipe, e.g. down at 200 and up at 400 gives 200 and calls
                        // dismissListener; the text toggle above has already run by then.
                        if(touchUpY - touchDownY > 150){
                            if(dismissListener != null) dismissListener.onDismiss();
                        }
                        break;
                    }
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * 按分类设置可见性
     * @param path   类别
     * @param status 开锁状态
     * @param view   目标控件
     */
    private void updateTextVisibility(String path, String status, TextView view) {
        // Shown only when path has text and status is anything but "1". Example: getInterest()
        // "24" with tagline "0" shows the expiry line, and tagline "1" hides it; mode "8" is the
        // only caller.
        if (!TextUtils.isEmpty(path) && !"1".equals(status))
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * 动态类型显示逻辑
     * @param path 资源类型
     * @param status 开锁状态
     * @param holder 动态布局
     */
    private void updateMediaVisibility(String path, String status, DynamicViewHolder holder) {
        // Pictures ("2") show whatever the lock state, because locking is done by the blurred
        // Glide options. An unlocked video shows only the texture; a locked one shows the texture
        // and the blur image; any other pair leaves visibility as the reused holder had it.
        if ("2".equals(path)) { // 显示静态
            holder.dynamicPicture.setVisibility(View.VISIBLE);
            holder.dynamicVideo.setVisibility(View.GONE);
            holder.dynamicVideoTexture.setVisibility(View.GONE);
            holder.dynamicVideoBlur.setVisibility(View.GONE);
        } else if ("1".equals(path) && "1".equals(status)) { // 显示视频
            holder.dynamicPicture.setVisibility(View.GONE);
            holder.dynamicVideo.setVisibility(View.GONE);
            holder.dynamicVideoTexture.setVisibility(View.VISIBLE);
            holder.dynamicVideoBlur.setVisibility(View.GONE);
        } else if ("1".equals(path) && "0".equals(status)) { // 显示模糊
            holder.dynamicPicture.setVisibility(View.GONE);
            holder.dynamicVideo.setVisibility(View.GONE);
            holder.dynamicVideoTexture.setVisibility(View.VISIBLE);
            holder.dynamicVideoBlur.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 按分类，开关控件可见性
     * @param image 钻石图标
     * @param number 钻石文字
     * @param position 行号
     */
    private void setActionsVisible(ImageView image, TextView number, int position) {
        // Decided by the adapter-wide viewType: "0" to "7" always show the diamond count and icon,
        // while "8" looks at the row's values.
        switch (viewType) {
            case "0":
            case "7":
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
                // 钻石文字
                number.setVisibility(View.VISIBLE);
                // 钻石图标
                image.setVisibility(View.VISIBLE);
                break;
            // Hidden when either the price getHometown() or the lock state getTagline() is "0".
            // Example: price "5" with tagline "1" shows both views, and tagline "0" hides them.
            case "8":
                // 钻石数为 “0” 或锁定状态为 “0” 时隐藏
                if("0".equals(items.get(position).getHometown())
                        || "0".equals(items.get(position).getTagline())) {
                    // 钻石文字
                    number.setVisibility(View.GONE);
                    // 钻石图标
                    image.setVisibility(View.GONE);
                } else {
                    // 钻石文字
                    number.setVisibility(View.VISIBLE);
                    // 钻石图标
                    image.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * 设置爱心可见性
     * @param profile 用户档案
     * @param view 目标控件
     */
    private void setVisibilityByOwner(UserProfile profile, ImageView view) {
        // 自己的动态总是可见
        if (SessionStore.getMemberId().equals(profile.getWeight())) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        // Checks run in order: the member's own post is always visible, then note "0" hides it,
        // then tagline "0" hides it, and anything else shows it. Example: another member's
        // unlocked post with note "1" shows the heart.
        if ("0".equals(profile.getNote())) {
            view.setVisibility(View.GONE);
            return;
        }
        if ("0".equals(profile.getTagline())) {
            view.setVisibility(View.GONE);
            return;
        }
        // 其余可见
        view.setVisibility(View.VISIBLE);
    }

    /**
     * 绑定爱心图标
     * @param path 喜欢状态
     * @param memberId 动态发布者ID
     * @param heartImage 爱心图标
     */
    private void loadHeartIcon(String path, String memberId, ImageView heartImage) {
        // 自己的动态显示 heart_on
        if (SessionStore.getMemberId().equals(memberId)) {
            // The member's own posts always show heart_on whatever the status; for other posts
            // only "0" gives heart_off, so null, empty or any other status shows heart_on.
            RequestBuilder<Drawable> easyRequestBuilder = Glide
                    .with(context)
                    .load(R.drawable.heart_on);
            easyRequestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
            easyRequestBuilder.into(heartImage);
            return;
        }
        // 状态为 “0” 显示 heart_off
        if ("0".equals(path)) {
            RequestBuilder<Drawable> easyRequestBuilder = Glide
                    .with(context)
                    .load(R.drawable.heart_off);
            easyRequestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
            easyRequestBuilder.into(heartImage);
            return;
        }
        // 其余显示 heart_on
        RequestBuilder<Drawable> easyRequestBuilder = Glide
                .with(context)
                .load(R.drawable.heart_on);
        easyRequestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        easyRequestBuilder.into(heartImage);
    }

    /**
     * 显示图片
     * @param view 图片组件
     */
    private void showImage(ImageView view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * 显示文字
     * @param view 文字控件
     */
    private void showTextView(TextView view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * 显示文字
     * @param view 文字控件
     */
    private void showTextLabel(TextView view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * 显示文字
     * @param view 文字控件
     */
    private void showTextElement(TextView view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * 当属性是 “0” 时可见
     * @param path 属性值
     * @param view 文字控件
     */
    private void setTextVisibleIfZero(String path, TextView view) {
        // Only exactly "0" shows the view, and null or any other string hides it; the unlock text
        // uses it, so it appears only on posts whose tagline is "0".
        if ("0".equals(path)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 如果属性不是空，则设置为可见
     * @param content 属性值
     * @param view 文字控件
     */
    private void setVisibleIfNotEmpty(String content, TextView view) {
        // Same rule as setTextVisibleIfNotEmpty; mode "4" uses it for the like count below the
        // heart.
        if (TextUtils.isEmpty(content)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 如果属性不是空，则设置为可见
     * @param content 属性值
     * @param view 文字控件
     */
    private void setTextVisibleIfNotEmpty(String content, TextView view) {
        if (TextUtils.isEmpty(content)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 如果属性是 “0” 则设置为可见
     * @param path 属性值
     * @param view 文字控件
     */
    private void setVisibleIfZero(String path, TextView view) {
        // The follow button uses it, so follow shows only when note is exactly "0" and hides for
        // null or any other value.
        if ("0".equals(path)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 属性为 “0” 时显示倒计时区域，否则隐藏
     * @param path 属性值
     * @param holder 动态布局
     */
    private void setPanelVisibility(String path, DynamicViewHolder holder) {
        // The countdown group, icon and text always switch together, shown only when the tagline
        // is "0".
        if( "0".equals(path) ) {
            holder.countdownGroup.setVisibility(View.VISIBLE);
            holder.countDownPicture.setVisibility(View.VISIBLE);
            holder.countdownText.setVisibility(View.VISIBLE);
        } else {
            holder.countdownGroup.setVisibility(View.GONE);
            holder.countDownPicture.setVisibility(View.GONE);
            holder.countdownText.setVisibility(View.GONE);
        }
    }

    /**
     * 属性为 “1” 时显示图标
     * @param path 属性值
     * @param icon 可见性切换组件
     */
    private void setImageVisibleIfOne(String path, ImageView icon) {
        // Used for the menu: modes "0" to "3" and "7" show it only when tagline is "1", while mode
        // "4" passes a constant "1" so it is always shown.
        if( "1".equals(path) ) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * 更新图标可见性
     * @param path 属性值
     * @param status 属性值
     * @param chatMessage 可见性切换组件
     */
    private void updateImageVisibility(String path, String status, ImageView chatMessage) {
        // The chat icon needs tagline "1" and then a note other than "0". Example: "1" with note
        // "0" hides it, "1" with note "1" shows it, and tagline "0" hides it whatever the note.
        if( "1".equals(path) ) {
            chatMessage.setVisibility(("0".equals(status)) ? View.GONE : View.VISIBLE);
        } else {
            chatMessage.setVisibility(View.GONE);
        }
    }

    // —————————— 报错 ——————————
    // 设置控制弹窗回调的外部监听
    public void setErrorListener(PairListener listener) {
        // Receives the two strings that ControlListDialog hands to the download callback,
        // forwarded through errorCallback.
        this.errorListener = listener;
    }

    // 打开服务器返回消息界面（发送状态码和消息）
    private void showApiError(String error_number, String error_msg) {
        // Needs a context that is a FragmentActivity; when the shared ApiErrorDialogFragment
        // instance already reports that it is showing, no second dialog is opened.
        if(context == null) return;
        // 已在显示则跳过
        if(ApiErrorDialogFragment.getInstance().isShowing()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", error_number);
        bundle.putString("api_error_msg", error_msg);
        ApiErrorDialogFragment apiErrorDialogFragment = ApiErrorDialogFragment.newInstance(bundle);
        apiErrorDialogFragment.show(((FragmentActivity)context)
                .getSupportFragmentManager(), "hlApiErrorDialogFragment");
    }

    // —————————— 提交回复监听器 ——————————

    /**
     * 监听提交回复按钮
     * @param send      提交按钮
     * @param editText  信息框
     */
    @SuppressLint("CheckResult")
    private void watchInputForSendIcon(ImageView send, HLEditText editText) {
        // throttleFirst passes the first text change in each 100 ms window and drops the rest; the
        // handler reads the edit box's current text, not the emitted value, to choose the plain or
        // colored send icon.
        RxTextView.textChanges(editText)
                .throttleFirst(100L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence data) {
                        // An empty box gets the plain icon and any text gets the colored one.
                        if (Objects.requireNonNull(editText.getText()).length() == 0) {
                            Glide.with(context).load(R.drawable.send_message_white).into(send);
                        } else {
                            Glide.with(context).load(R.drawable.send_message_color).into(send);
                        }
                    }
                });
    }

    /**
     * 提交对话内容
     * @param popup 消息弹窗
     * @param send 发送按钮
     * @param editText 输入框
     * @param profile 用户档案
     */
    @SuppressLint("CheckResult")
    private void sendComment(PopupWindow popup, ImageView send, HLEditText editText, UserProfile profile) {
        // Click actions
        RxView.clicks(send)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    // Guards run in order: empty text ends, too few coins for getHeight() opens
                    // the store, and a send still in flight ends; only then is commentSending set
                    // and the reply posted with a constant "3". The flag is adapter-wide, so a
                    // pending send blocks sends from every popup.
                    @Override
                    public void accept(kotlin.Unit unit) {
                        // 信息内容是空就终止
                        if (TextUtils.isEmpty(editText.getText()))
                            return;
                        // 支付的钻石数量不足，就打开商店窗口。
                        if(!IntegerComparer.getInstance()
                                .isGreaterOrEqual(SessionStore.getCoinAmount(), profile.getHeight())){
                            openPayStore();
                            return;
                        }
                        // 用于检测上一条消息是否完成。
                        if (commentSending) return;
                        // 发送信息到服务器
                        commentSending = true;
                        ApiClient.getInstance().sendCommentReply(
                                SessionStore.getMemberId(),
                                profile.getWeight(),
                                profile.getGender(),
                                "3",
                                editText.getText()
                                        .toString()
                                        .trim(),
                                SessionStore.getDecodedPayload(),
                                new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess2(String result) {
                                // 发送完成后，清除框内的文本
                                editText.setText("", TextView.BufferType.EDITABLE);
                                // The flag is cleared in both callbacks, so the next send is
                                // accepted once either one has run; on error the popup stays open
                                // with its text.
                                commentSending = false;
                                popup.dismiss();
                            }

                            @Override
                            public void onError(String error_number, String error_msg) {
                                commentSending = false;
                                showApiError(error_number, error_msg);
                            }
                        });
                    }
                });
    }

    /**
     * Closes only the given popup on a throttled tap; the upload chooser's cancel option uses it.
     */
    @SuppressLint("CheckResult")
    private void dismissOnClick(PopupWindow popup, TextView cancelView) {
        RxView.clicks(cancelView)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    @Override
                    public void accept(kotlin.Unit unit) {
                        popup.dismiss();
                    }
                });
    }

    /**
     * File counterpart of bindLensButton: the same bundle keys with use_file, then the chooser
     * (popup) and the message popup (popup1) are both dismissed.
     */
    @SuppressLint("CheckResult")
    private void startFileUpload(PopupWindow popup, TextView file, UserProfile profile, PopupWindow popup1) {
        RxView.clicks(file)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                    @Override
                    public void accept(kotlin.Unit unit) {
                        Bundle bundle = new Bundle();
                        bundle.putString("fromWhere", "1");
                        bundle.putString("uploadUseTool", "use_file");
                        bundle.putString("m_r_id",profile.getWeight());
                        bundle.putString("dy_id",profile.getGender());
                        Intent intent = new Intent(context, HLFileUploadActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        popup.dismiss();
                        popup1.dismiss();
                    }
                });
    }
}
