/*
 * Shows a full-screen, swipeable pager of followed posts, one image or video per page, with like,
 * unlock, comment and report actions. The post list comes from the DynamicCache singleton and is
 * written back to it, along with a change flag, when the screen closes. The pager adapter swaps
 * its placeholder entries in pageViews for real DynamicPageView pages as they are created. Each
 * page reads the shared currentPosition to find its post, so currentPosition must be updated
 * before refresh() runs. The page listener does this by stopping the old page, moving the position
 * and then refreshing the new one.
 */
package com.cysavo.smeeth.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.data.DynamicCache;
import com.cysavo.smeeth.data.model.DynamicItem;
import com.cysavo.smeeth.base.ApiUrls;
import com.cysavo.smeeth.base.BaseItemView;
import com.cysavo.smeeth.base.BottomPopup;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.base.HLVideoPlayerGLSurfaceView;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.AppPreferences;
import com.cysavo.smeeth.logic.UserSession;
import com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.HLBuyDiamond;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.wysaid.view.VideoPlayerGLSurfaceView;

/**
 * Activity holding the pager, one DynamicPageView per post in dynamicList, and the report dialog
 * that any page can open from its setting button.
 */
public class HLDynamicViewPagerActivity_Follow extends AppCompatActivity {

    /**
     * Pager whose adapter serves entries of pageViews. The offscreen limit set in initViews keeps
     * up to three pages on each side alive.
     */
    private ViewPager viewPager;
    /**
     * Replaced in loadData by the list held in DynamicCache. The whole list is saved back to the
     * cache in onBackPressed, so changes to like, unlock and reply status survive for the calling
     * screen.
     */
    private ArrayList<DynamicItem> dynamicList = new ArrayList<>();
    /**
     * One entry per post, index for index with dynamicList. Entries start as a shared placeholder
     * and are replaced with a fresh page in instantiateItem.
     */
    private ArrayList<DynamicPageView> pageViews = new ArrayList<>();
    /**
     * Index of the post on screen, in both dynamicList and pageViews. It starts from the
     * "position" intent extra and is changed only by the delayed runnable in onPageSelected.
     */
    private int currentPosition = 0;
    /**
     * Last comment dialog that was opened. It is kept here so onPause can dismiss it.
     */
    private CommentDialog inputDialog;
    private RelativeLayout hotLayout;
    /**
     * Request code sent with the camera upload activity in DynamicPageView.
     */
    private final int requestCode = 100;
    /**
     * Set to true when the comment fragment reports a change. It is returned to the caller as
     * "hasChange".
     */
    private boolean hasChanged = false;
    /**
     * Report category from 1 to 5, set by the icon tapped in the report dialog. It starts at 1 and
     * keeps its last value across dialogs.
     */
    private int reportType = 1;
    /**
     * Reply text handed to each new CommentDialog. It is cleared to "" at the start of every page
     * refresh.
     */
    private String replyText = "";

    /**
     * Data must load before the views, because the adapter's count is the size of pageViews, which
     * loadData fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and keeps the window content off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_hldynamic_view_pager_hot);
        loadData();
        initViews();
        // A missing "tutorial" preference counts the same as "0". In either case the tutorial
        // activity opens one second after creation, on top of this screen.
        if(AppPreferences.getInstance(HLApplication.getContext()).getString("tutorial") == null || AppPreferences.getInstance(HLApplication.getContext()).getString("tutorial").equals("0")){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent().setClass(HLDynamicViewPagerActivity_Follow.this, HLTutorialActivity.class));
                }
            }, 1000);
        }
    }

    /**
     * Builds the pager, wires page changes to stop and refresh pages, and jumps to the starting
     * post. It must run after loadData.
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_dynamic);
        // A limit of 3 keeps pages within three places of the current one from being destroyed, so
        // their views stay in pageViews while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new DynamicPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            // The 500 ms delay lets the swipe settle first. The old page is stopped while
            // currentPosition still points at it, and only then is the index moved, because
            // refresh() reads currentPosition. Example: swiping from post 2 to post 3 stops page
            // 2, sets currentPosition to 3 and refreshes page 3.
            @Override
            public void onPageSelected(final int position) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageViews.get(currentPosition).stopVideo();
                        currentPosition = position;
                        pageViews.get(position).refresh();
                    }
                }, 500);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // ViewPager fires onPageSelected only when the item changes. Opening at a non-zero
        // position therefore refreshes through the listener.
        viewPager.setCurrentItem(currentPosition);
        // Starting at position 0 selects no new page, so the first page is refreshed here after
        // the same 500 ms delay. This needs at least one post in the list.
        if (currentPosition == 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageViews.get(currentPosition).refresh();
                }
            }, 500);
        }
        hotLayout = findViewById(R.id.rl_dynamic_hot);
    }

    /**
     * Takes the cached list and the starting position, then fills pageViews with one placeholder
     * entry per post. Example: 5 posts give 5 references to the same placeholder page.
     */
    private void loadData() {
        dynamicList = DynamicCache.getInstance().getDynamicList();
        Intent intent = getIntent();
        // The position defaults to 0 when the caller sends no "position" extra.
        currentPosition = intent.getIntExtra("position",0);
        // A single placeholder page is created and added for every index. It only fixes the count
        // and gives instantiateItem an entry to replace.
        DynamicPageView pageView = new DynamicPageView(this);
        for (int i = 0; i < dynamicList.size(); i++) {
            pageViews.add(pageView);
        }
    }


    /**
     * Adapter backed by pageViews. It creates a new page for each position it is asked for and
     * stores that page back at the same index, so later lookups by position reach the page that is
     * actually on screen.
     */
    private class DynamicPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The count is the size of pageViews, which equals the number of posts loaded.
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Any earlier view at this index that is still attached has all views cleared from its
            // parent before a replacement is built.
            View parent = pageViews.get(position);
            ViewGroup p = (ViewGroup) parent.getParent();
            if (p != null) {
                p.removeAllViews();
            }
            // A new page is built every time, instead of reusing the stored entry, so each post
            // gets its own views and video surface.
            DynamicPageView dynamicPageView = new DynamicPageView(HLDynamicViewPagerActivity_Follow.this);
            container.addView(dynamicPageView);
            // Storing the new page here lets onPageSelected, onPause and onBackPressed find it by
            // index.
            pageViews.set(position, dynamicPageView);
            return dynamicPageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page currently stored at this index. That is the one instantiateItem put
            // there.
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity is
            // enough here.
            return object == view;
        }

    }

    /**
     * One post's page: media view, author head, title, like, unlock and comment controls, and the
     * bottom popup for picking media. Its handlers and refresh() read the activity's
     * currentPosition, not a position of their own, so they always act on the post on screen.
     */
    class DynamicPageView extends BaseItemView {

        private View rootView;
        private ConstraintLayout vpParent;
        private HLVideoPlayerGLSurfaceView videoView;
        private ImageView imageView, headImage, settingButton, likeButton, messageButton;
        private TextView nicknameText, titleText, unlockText, downloadCompleteText, datetimeText, hourText;
        private RelativeLayout messageLayout;
        private ConstraintLayout unlockLayout, downloadCompleteLayout,uploadFailedLayout;
        private LinearLayout settingLayout, settingCancelLayout, settingReportLayout;
        private ImageView editBackground;
        private BottomPopup selectDialog;
        private Button cameraButton, memoryButton, cancelButton;
        private RelativeLayout hourLayout;


        /**
         * Inflates the page layout, binds every view and attaches the click and touch handlers.
         * Content is filled in later by refresh().
         */
        public DynamicPageView(Context context) {
            super(context);
            // The layout is inflated without a parent and added to this view at the end of the
            // constructor.
            this.rootView = LayoutInflater.from(context).inflate(R.layout.page_dynamic_follows, null);
            this.vpParent = rootView.findViewById(R.id.rv_dynamic_vp_parent);
            // The touch handler tells a downward swipe from a tap by comparing the y positions of
            // the press and the release.
            this.vpParent.setOnTouchListener(new View.OnTouchListener() {
                // startY is kept across events, because the press and the release arrive in
                // separate calls.
                int startY,endY;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction()== MotionEvent.ACTION_DOWN) {
                        startY = (int)event.getY();
                        // Returning true on the press is needed for the matching release to be
                        // delivered to this listener.
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        endY = (int)event.getY();
                        // swiping down more than 150px closes the page, a tap toggles the title
                        if(endY-startY > 150){
                            onBackPressed();
                        }else{
                            // A visible title is hidden. A hidden title is shown again only when
                            // it has text, so an empty title stays invisible.
                            if(titleText.getVisibility() == View.VISIBLE){
                                titleText.setVisibility(View.INVISIBLE);
                            }else{
                                if(titleText.getText().length()==0){
                                    titleText.setVisibility(View.INVISIBLE);
                                }else{
                                    titleText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            this.videoView = rootView.findViewById(R.id.vv_dynamic_vp_hot_video);
            this.imageView = rootView.findViewById(R.id.iv_dynamic_vp_hot_image);
            this.headImage = rootView.findViewById(R.id.iv_dynamic_vp_hot_head);
            // Tapping the head adds the comment fragment over the activity's root layout, tagged
            // "comment" so that onBackPressed can find and remove it.
            this.headImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    CommentFragment fragment = new CommentFragment();
                    // The listener runs with currentPosition as it is when the fragment calls
                    // back, not as it was when the head was tapped.
                    fragment.setCommentListener(new CommentFragment.CommentListener() {
                        @Override
                        public void onCommentChanged(String mSId) {
                            hasChanged = true;
                        }

                        @Override
                        public void onCommentSent(String mSId) {
                            // Every post whose id equals mSId is marked as replied with "1".
                            // Duplicate ids are all marked.
                            for(DynamicItem item : dynamicList){
                                if(item.getId().equals(mSId)){
                                    item.setReply("1");
                                }
                            }
                            unlockLayout.setVisibility(View.GONE);
                            // Type "2" is an image, reloaded with the plain fit-center transform
                            // and no blur. Any other type takes the video path.
                            if (dynamicList.get(currentPosition).getType().equals("2")) {
                                String imageUrl = ApiUrls.IMAGE_URL +
                                        "m_id=" + UserSession.getMemberId() +
                                        "&token=" + UserSession.getToken() +
                                        "&filename=" + dynamicList.get(currentPosition).getFileName() + ".png" +
                                        "&type=" + dynamicList.get(currentPosition).getType();

                                Glide.with(rootView).load(imageUrl).apply(RequestOptions.fitCenterTransform()).into(imageView);
                            } else {
                                // The old player is released and the surface paused before it is
                                // resumed, so the new playVideo call starts from a clean surface.
                                videoView.release();
                                videoView.onPause();
                                imageView.setVisibility(View.GONE);
                                videoView.setVisibility(View.VISIBLE);
                                videoView.setZOrderMediaOverlay(true);
                                videoView.setFitFullView(true);
                                videoView.onResume();
                                String videoUrl = ApiUrls.VIDEO_URL +
                                        "id=" + UserSession.getMemberId() +
                                        "&token=" + UserSession.getToken() +
                                        "&filename=" + dynamicList.get(currentPosition).getFileName() + ".mp4";
                                videoView.playVideo(Uri.parse(videoUrl), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                    @Override
                                    public void playPrepared(MediaPlayer mediaPlayer) {
                                        // The filter value 0 and a volume of 50 on both channels
                                        // match the unlocked settings used in refresh().
                                        videoView.setFilterWithConfig("@blur lerp 0");
                                        videoView.getPlayer().setVolume(50f, 50f);
                                        mediaPlayer.start();
                                    }
                                }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                    @Override
                                    public void playComplete(MediaPlayer mediaPlayer) {
                                        // Restarting on completion loops the video.
                                        mediaPlayer.start();
                                    }
                                    @Override
                                    public boolean playFailed(MediaPlayer mediaPlayer, int i, int i1) {
                                        Log.e("playFailed","playFailed");
                                        return false;
                                    }
                                });
                            }
                            messageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    // The fragment gets the post's member id under "m_s_id". The add is committed
                    // right away, so the fragment is found by its tag on the next back press.
                    Bundle bundle = new Bundle();
                    bundle.putString("m_s_id",dynamicList.get(currentPosition).getMemId());
                    fragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.rl_dynamic_hot, fragment, "comment");
                    fragmentTransaction.commit();
                }
            });
            this.settingButton = rootView.findViewById(R.id.iv_dynamic_vp_hot_setting);
            this.nicknameText = rootView.findViewById(R.id.tv_iv_dynamic_vp_hot_nickname);
            this.titleText = rootView.findViewById(R.id.tv_iv_dynamic_vp_hot_title);
            this.likeButton = rootView.findViewById(R.id.iv_dynamic_vp_hot_like);
            // Sends a like toggle for the post on screen and sets the heart icon from the status
            // the server returns.
            this.likeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button stays disabled until the request ends, so repeated taps send no
                    // further likes. It is re-enabled on any return value, on a JSON error and on a
                    // failure.
                    likeButton.setEnabled(false);
                    likeButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_like_heartbeat));
                    // The post is captured at tap time, so the returned status is saved on the
                    // post that was tapped even if currentPosition changes before the response
                    // arrives.
                    final DynamicItem likedItem = dynamicList.get(currentPosition);
                    ApiClient.getInstance().like(UserSession.getMemberId(), UserSession.getToken(), dynamicList.get(currentPosition).getId(), "c", "", "", new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(final String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                // Only returnValue "0" updates the status and icon. Any other
                                // value just re-enables the button and leaves the post unchanged.
                                switch (object.getString("returnValue")) {
                                    case "0":
                                        // The status is saved on the post before the icon is
                                        // chosen. "0" shows the plain heart and any other value
                                        // shows the filled one, the same rule refresh() applies.
                                        likedItem.setLikeStatus(object.getJSONObject("returnData").getString("status"));
                                        if (likedItem.getLikeStatus().equals("0")) {
                                            likeButton.setImageResource(R.drawable.heart);
                                        } else {
                                            likeButton.setImageResource(R.drawable.heartfeedback);
                                        }
                                        likeButton.setEnabled(true);
                                        break;
                                    default:
                                        likeButton.setEnabled(true);
                                        break;
                                }
                            } catch (JSONException e) {
                                Log.e("JSONExDynamic_Like",e.toString());
                                likeButton.setEnabled(true);
                            }
                        }
                        @Override
                        public void onFailure(final String status,String error){
                            // A failed request re-enables the button and shows the failure banner,
                            // and the like status stays as it was.
                            likeButton.setEnabled(true);
                            showUploadFailed();
                        }
                    });
                }
            });
            this.unlockLayout = rootView.findViewById(R.id.ll_dynamic_vp_follow_unlock);
            // Unlocks the post with the user's coins when the balance covers the price. Otherwise
            // the diamond purchase screen opens and no request is sent.
            this.unlockLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the price and the balance are parsed as decimal ints. Example: price
                    // "30" with coin "25" fails the check and opens the purchase screen, while
                    // coin "30" passes.
                    if ( Integer.parseInt(dynamicList.get(currentPosition).getUnlockPrice()) <= Integer.parseInt(UserSession.getCoin())) {
                        ApiClient.getInstance().unlock(UserSession.getMemberId(), UserSession.getToken(), dynamicList.get(currentPosition).getId(), new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(final String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    switch (object.getString("returnValue")) {
                                        case "0":
                                            // The new token is stored before the media URL is
                                            // built below, so the reload uses the new token.
                                            UserSession.setToken(object.getJSONObject("returnData").getString("token"));
                                            UserSession.setCoin(object.getJSONObject("returnData").getString("member_coin"));
                                            // Marking the cached post as unlocked makes later
                                            // refreshes and the saved list show it unblurred.
                                            dynamicList.get(currentPosition).setUnlockStatus("1");
                                            unlockLayout.setVisibility(View.GONE);
                                            settingButton.setVisibility(View.VISIBLE);
                                            // The media reload matches onCommentSent: an image is
                                            // reloaded with no blur, and a video is restarted
                                            // unblurred at volume 50.
                                            if (dynamicList.get(currentPosition).getType().equals("2")) {
                                                String imageUrl = ApiUrls.IMAGE_URL +
                                                        "m_id=" + UserSession.getMemberId() +
                                                        "&token=" + UserSession.getToken() +
                                                        "&filename=" + dynamicList.get(currentPosition).getFileName() + ".png" +
                                                        "&type=" + dynamicList.get(currentPosition).getType();
                                                Glide.with(rootView).load(imageUrl).apply(RequestOptions.fitCenterTransform()).into(imageView);
                                            } else {
                                                videoView.release();
                                                videoView.onPause();
                                                imageView.setVisibility(View.GONE);
                                                videoView.setVisibility(View.VISIBLE);
                                                videoView.setZOrderMediaOverlay(true);
                                                videoView.setFitFullView(true);
                                                videoView.onResume();
                                                String videoUrl = ApiUrls.VIDEO_URL +
                                                        "id=" + UserSession.getMemberId() +
                                                        "&token=" + UserSession.getToken() +
                                                        "&filename=" + dynamicList.get(currentPosition).getFileName() + ".mp4";
                                                videoView.playVideo(Uri.parse(videoUrl), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                                    @Override
                                                    public void playPrepared(MediaPlayer mediaPlayer) {
                                                        videoView.setFilterWithConfig("@blur lerp 0");
                                                        videoView.getPlayer().setVolume(50f, 50f);
                                                        mediaPlayer.start();
                                                    }
                                                }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                                    @Override
                                                    public void playComplete(MediaPlayer mediaPlayer) {
                                                        mediaPlayer.start();
                                                    }
                                                    @Override
                                                    public boolean playFailed(MediaPlayer mediaPlayer, int i, int i1) {
                                                        Log.e("playFailed","playFailed");
                                                        return false;
                                                    }
                                                });
                                            }
                                            // The countdown is hidden, and the success banner
                                            // shows for 1.5 s before it is hidden again.
                                            hourLayout.setVisibility(View.GONE);
                                            downloadCompleteLayout.setVisibility(View.VISIBLE);
                                            downloadCompleteText.setText("解鎖成功");
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    downloadCompleteLayout.setVisibility(View.GONE);
                                                }
                                            }, 1500);
                                            // Comment, like and setting controls become visible
                                            // together. This mirrors the unlocked branch of
                                            // refresh().
                                            messageLayout.setVisibility(View.VISIBLE);
                                            likeButton.setVisibility(View.VISIBLE);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (JSONException e) {
                                    Log.e("JSONException_Fd",e.toString());
                                }
                            }
                            @Override
                            public void onFailure(String status, String error) {
                                // A failed request changes no state and only shows the failure
                                // banner.
                                Log.e("HttpFail",error.toString());
                                showUploadFailed();
                            }
                        });
                    } else {
                        // The coins are short of the price, so the purchase screen is opened
                        // instead.
                        startActivity(new Intent(HLDynamicViewPagerActivity_Follow.this, HLBuyDiamond.class));
                    }
                }
            });
            this.unlockText = rootView.findViewById(R.id.tv_dynamic_vp_follow_unlock);
            this.messageButton = rootView.findViewById(R.id.iv_dynamic_vp_hot_message);
            // Opens the comment dialog for the post on screen.
            this.messageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInputDialog();
                }
            });
            this.messageLayout = rootView.findViewById(R.id.rv_dynamic_vp_hot_message);
            this.downloadCompleteLayout = rootView.findViewById(R.id.ll_camera_download_complete);
            this.downloadCompleteLayout.setVisibility(View.GONE);
            this.downloadCompleteText = rootView.findViewById(R.id.tv_camera_download_complete);
            this.uploadFailedLayout = rootView.findViewById(R.id.ll_camera_upload_failed);
            this.settingButton = rootView.findViewById(R.id.iv_dynamic_vp_hot_setting);
            // Opens the activity-level report dialog.
            this.settingButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportDialog();
                }
            });
            this.settingLayout = rootView.findViewById(R.id.ll_dynamic_vp_hot_setting);
            this.settingCancelLayout = rootView.findViewById(R.id.ll_dynamic_vp_hot_setting_cancel);
            this.settingCancelLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.settingReportLayout = rootView.findViewById(R.id.ll_dynamic_vp_hot_setting_report);
            this.settingReportLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.datetimeText = rootView.findViewById(R.id.tv_iv_dynamic_vp_hot_datetime);
            this.editBackground = rootView.findViewById(R.id.iv_dynamic_vp_hot_editbackground);
            // Bottom popup from the media option of the comment dialog, offering camera, memory
            // and cancel. It is built once per page and reused for each show.
            this.selectDialog = new BottomPopup.BottomPopupBuilder()
                    .setContext(context)
                    .setLayout(R.layout.view_selet_faceurl)
                    .build();
            // The camera option starts an upload screen for the result, with the current user, the
            // post's member and the post id as extras, then closes the popup.
            this.cameraButton = (Button) this.selectDialog.findViewById(R.id.btnCarma);
            this.cameraButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(HLDynamicViewPagerActivity_Follow.this, HLFileUpLoadChatRoomActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("m_id", UserSession.getMemberId());
                    bundle.putString("m_r_id", dynamicList.get(currentPosition).getMemId());
                    bundle.putString("dy_id", dynamicList.get(currentPosition).getId());
                    intent.putExtras(bundle);
                    // The result comes back to the activity with request code 100.
                    startActivityForResult(intent,requestCode);
                    selectDialog.dismiss();
                }
            });
            this.memoryButton = (Button) this.selectDialog.findViewById(R.id.btnMemory);
            this.memoryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The memory option opens the image upload screen with the post's member id
                    // and post id. No result is requested.
                    Intent intent = new Intent(HLDynamicViewPagerActivity_Follow.this, HLChatRoomUploadImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("m_r_id", dynamicList.get(currentPosition).getMemId());
                    bundle.putString("dy_id", dynamicList.get(currentPosition).getId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    selectDialog.dismiss();
                }
            });
            this.cancelButton = (Button) this.selectDialog.findViewById(R.id.btnCancel);
            this.cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectDialog.dismiss();
                }
            });
            this.hourLayout = rootView.findViewById(R.id.rl_hlpost_item_dyhour);
            this.hourText = rootView.findViewById(R.id.tv_hlpost_item_dyhour);
            // Until this add, the inflated layout is not shown by the page.
            addView(rootView);
        }

        /**
         * Opens a new comment dialog each time, sized to the full screen width and resized with
         * the keyboard. While it is open the title is hidden and an edit background is shown, and
         * its dismiss listener undoes both.
         */
        private void showInputDialog(){
            titleText.setVisibility(View.INVISIBLE);
            editBackground.setVisibility(View.VISIBLE);
            // The dialog gets the post's reply status and the shared replyText. refresh() clears
            // replyText, so a new page starts with an empty reply.
            inputDialog = new CommentDialog(rootView.getContext(), R.style.InputDialog, dynamicList.get(currentPosition).getReply(),replyText);
            inputDialog.setListener(new CommentDialog.CommentDialogListener() {
                @Override
                public void onSelectMedia() {
                    // Media selection opens this page's bottom popup at the bottom edge with no
                    // offset.
                    selectDialog.show(R.layout.page_dynamic_follows, Gravity.BOTTOM, 0, 0);
                }
                @Override
                public void onBuyDiamond() {
                    startActivity(new Intent(HLDynamicViewPagerActivity_Follow.this, HLBuyDiamond.class));
                }
                @Override
                public void onSendComment(String content) {
                    // Posts the comment from the current user to the post's member, using the
                    // current token and the post id.
                    ApiClient.getInstance().postComment(UserSession.getMemberId(), dynamicList.get(currentPosition).getMemId(), UserSession.getToken(), dynamicList.get(currentPosition).getId(), content, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // The response carries the new balance under "m_rhinestone_coin"
                                // and a new token. A missing key ends in the catch, which shows the
                                // failure banner, and neither value is saved.
                                String coin = jsonObject.getJSONObject("returnData").getString("m_rhinestone_coin");
                                String token = jsonObject.getJSONObject("returnData").getString("token");
                                UserSession.setCoin(coin);
                                UserSession.setToken(token);
                                // On success the new balance and token are already stored, and the
                                // success banner shows for 1.5 s.
                                downloadCompleteLayout.setVisibility(View.VISIBLE);
                                downloadCompleteText.setText("留言成功");
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadCompleteLayout.setVisibility(View.GONE);
                                    }
                                }, 1500);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showUploadFailed();
                            }
                        }
                        @Override
                        public void onFailure(String status, String error){
                            showUploadFailed();
                        }
                    });
                }
                @Override
                public void onCancel() {
                    // Cancelling shows the title only when it has text, so an empty title is not
                    // made visible.
                    if(titleText.getText().length() > 0){
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Dismissing by any route restores the title when it has text and hides the edit
            // background.
            inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (titleText.getText().length() > 0) {
                        titleText.setVisibility(View.VISIBLE);
                    }
                    editBackground.setVisibility(View.GONE);
                }
            });
            // The dialog width is set to the display width in pixels, because a dialog window does
            // not fill the screen width on its own.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            Window window = inputDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = width;
            inputDialog.getWindow().setAttributes(lp);
            // ADJUST_RESIZE makes the dialog window resize above the soft keyboard.
            inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            inputDialog.show();
        }

        /**
         * Fills this page from the post at currentPosition: media with the blur and mute that
         * match its unlock state, head image, name, title, countdown, like icon, unlock controls
         * and date.
         */
        @Override
        public void refresh(){
            // Clearing the shared reply text means the next comment dialog on this page starts
            // empty.
            replyText = "";
            // The delay of 0 posts the work to the end of the main queue, so it runs after the
            // current message has finished.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Type "1" plays a video and "2" shows an image. Any other value leaves the
                    // media views as they are but still fills the rest of the page.
                    switch (dynamicList.get(currentPosition).getType()) {
                        case "1":
                            imageView.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                            videoView.setZOrderMediaOverlay(true);
                            videoView.setFitFullView(true);
                            videoView.onResume();
                            String videoUrl = ApiUrls.VIDEO_URL +
                                    "id=" + UserSession.getMemberId() +
                                    "&token=" + UserSession.getToken() +
                                    "&filename=" + dynamicList.get(currentPosition).getFileName() + ".mp4";
                            // The video URL sends the member id as "id" and adds the ".mp4" suffix
                            // to the file name.
                            videoView.playVideo(Uri.parse(videoUrl), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                @Override
                                public void playPrepared(MediaPlayer mediaPlayer) {
                                    // locked videos play blurred and muted
                                    if (dynamicList.get(currentPosition).getUnlockStatus().equals("1")) {
                                        videoView.setFilterWithConfig("@blur lerp 0");
                                        videoView.getPlayer().setVolume(50f, 50f);
                                    } else {
                                        // Filter value 1 with zero volume on both channels is the
                                        // locked setting. The unlocked branch above uses value 0
                                        // at volume 50.
                                        videoView.setFilterWithConfig("@blur lerp 1");
                                        videoView.getPlayer().setVolume(0f, 0f);
                                    }
                                    mediaPlayer.start();
                                }
                            }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                @Override
                                public void playComplete(MediaPlayer mediaPlayer) {
                                    mediaPlayer.start();
                                }
                                @Override
                                public boolean playFailed(MediaPlayer mediaPlayer, int i, int i1) {
                                    Log.e("playFailed","playFailed");
                                    return true;
                                }
                            });
                            break;
                        case "2":
                            imageView.setVisibility(View.VISIBLE);
                            videoView.setVisibility(View.GONE);
                            // Example: for file name "abc" the URL ends in
                            // "&filename=abc.png&type=2".
                            String imageUrl = ApiUrls.IMAGE_URL +
                                    "m_id=" + UserSession.getMemberId() +
                                    "&token=" + UserSession.getToken() +
                                    "&filename=" + dynamicList.get(currentPosition).getFileName() + ".png" +
                                    "&type=" + dynamicList.get(currentPosition).getType();
                            // Unlocked images load with fit-center. Locked images load blurred and
                            // center-cropped. Both skip the memory cache.
                            if (dynamicList.get(currentPosition).getUnlockStatus().equals("1")) {
                                Glide.with(rootView).load(imageUrl).apply(RequestOptions.fitCenterTransform().skipMemoryCache(true)).into(imageView);
                            } else {
                                // The wasabeef BlurTransformation is given radius 50 and sampling
                                // 5, and is applied before CenterCrop in the chain.
                                MultiTransformation<Bitmap> multiTransformation = new MultiTransformation<>(new jp.wasabeef.glide.transformations.BlurTransformation(50, 5), new com.bumptech.glide.load.resource.bitmap.CenterCrop());
                                Glide.with(rootView).load(imageUrl).apply(RequestOptions.bitmapTransform(multiTransformation).skipMemoryCache(true)).into(imageView);
                            }
                            break;
                        default:
                            break;
                    }

                    // toString is called on getHeadUrl, so the head URL must be non-null. The head
                    // is loaded with a circle crop.
                    Glide.with(rootView).load(dynamicList.get(currentPosition).getHeadUrl().toString()).apply(RequestOptions.circleCropTransform()).into(headImage);
                    nicknameText.setText(dynamicList.get(currentPosition).getNickname());
                    titleText.setText(dynamicList.get(currentPosition).getTitle());
                    // The remaining hours are shown between a fixed prefix and the "hr" suffix.
                    hourText.setText("倒數 "+dynamicList.get(currentPosition).getRemainHours()+" hr");
                    // An empty title is hidden. A non-empty title keeps whatever visibility it
                    // already had.
                    if(titleText.getText().length()==0){
                        titleText.setVisibility(View.INVISIBLE);
                    }
                    // The like rule matches the like handler: "0" shows the plain heart and any
                    // other value shows the filled one.
                    if(dynamicList.get(currentPosition).getLikeStatus().equals("0")){
                        likeButton.setImageResource(R.drawable.heart);
                    }else{
                        likeButton.setImageResource(R.drawable.heartfeedback);
                    }
                    // The unlock status "1" is the only value treated as unlocked. Any other
                    // value, including an empty one, shows the unlock controls and hides the
                    // comment, like and setting controls.
                    if (dynamicList.get(currentPosition).getUnlockStatus().equals("1")) {
                        unlockLayout.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.VISIBLE);
                        settingButton.setVisibility(View.VISIBLE);
                        likeButton.setVisibility(View.VISIBLE);
                        hourLayout.setVisibility(View.GONE);
                    } else {
                        unlockLayout.setVisibility(View.VISIBLE);
                        // The unlock label shows the price from the post as given, with no
                        // formatting.
                        unlockText.setText("以" + dynamicList.get(currentPosition).getUnlockPrice() + "水鑽進行解鎖");
                        messageLayout.setVisibility(View.GONE);
                        settingButton.setVisibility(View.GONE);
                        likeButton.setVisibility(View.GONE);
                        hourLayout.setVisibility(View.VISIBLE);
                    }
                    try {
                        // The creation time must follow "yyyy-MM-dd HH:mm:ss" and is shown as
                        // month, day and hour:minute. If parsing fails the stack trace is printed
                        // and the date text is left as it was.
                        datetimeText.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dynamicList.get(currentPosition).getCreateTime())));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            },0);
        }

        /**
         * Releases the video and hides its surface, and clears the Glide image load. Each step
         * runs only for the media view that is visible.
         */
        public void stopVideo() {
            // The surface is set to invisible rather than gone. refresh() makes it visible again
            // before its next playVideo call.
            if(videoView.getVisibility() == View.VISIBLE){
                videoView.release();
                videoView.onPause();
                videoView.setVisibility(INVISIBLE);
            }
            // Clearing the Glide target stops any pending load and frees the image for this page.
            if (imageView.getVisibility() == View.VISIBLE){
                Glide.with(rootView).clear(imageView);
            }
        }

        /**
         * Pauses the player without releasing it, so resumeVideo can continue from the same point.
         * It does nothing when the video surface is hidden or has no player.
         */
        public void pauseVideo(){
            if(videoView.getVisibility() == View.VISIBLE && videoView.getPlayer() != null){
                videoView.getPlayer().pause();
            }
        }

        /**
         * Restarts the existing player only when the video surface is visible and a player exists.
         */
        public void resumeVideo() {
            if (videoView.getVisibility() == View.VISIBLE && videoView.getPlayer() != null) {
                videoView.getPlayer().start();
            }
        }

        /** Shows the failure banner for 2.5 s. */
        private void showUploadFailed() {
            uploadFailedLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadFailedLayout.setVisibility(View.GONE);
                }
            }, 2500);
        }
    }

    /**
     * Pauses the current page's video and dismisses any open comment dialog. The bounds check
     * avoids an index error when there are fewer pages than the position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(pageViews != null && currentPosition < pageViews.size()){
            pageViews.get(currentPosition).pauseVideo();
        }
        // Dismissing here runs the dialog's dismiss listener, which restores the title and hides
        // the edit background.
        if(inputDialog != null){
            inputDialog.dismiss();
        }
    }

    /**
     * Resumes the current page's video, with the same bounds check as onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(pageViews != null && currentPosition < pageViews.size()){
            pageViews.get(currentPosition).resumeVideo();
        }
    }

    /**
     * The first back press removes the "comment" fragment if it is present. A press with no such
     * fragment stops the video, saves the list to the cache, returns the change flag and finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        int fragmentCount = 0;
        // Each attached fragment is compared by identity to the one tagged "comment". Only that
        // fragment is removed and counted.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            if (supportFragmentManager.findFragmentByTag("comment") == fragment) {
                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
                fragmentCount++;
            }
        }
        // A count of 0 means no comment fragment was open, so this press closes the screen.
        if (fragmentCount == 0) {
            pageViews.get(currentPosition).stopVideo();
            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            // The list is saved before finishing, so the caller reads the updated like, unlock and
            // reply status from the cache.
            DynamicCache.getInstance().saveDynamicList(dynamicList);
            // The result reuses the starting intent, now carrying "hasChange", and is returned
            // with RESULT_OK.
            bundle.putBoolean("hasChange",hasChanged);
            intent.putExtras(bundle);
            setResult(RESULT_OK,intent);
            finish();
            // The exit uses the slide_in_up animation for both the entering and the exiting
            // window.
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_in_up);
        }
    }

    /**
     * Builds the report dialog, which steps through three panels in order: options, then a
     * category choice, then a text box. An empty text shows a hint for 2 s. Non-empty text shows a
     * success hint for 2 s and then closes the dialog.
     */
    private void showReportDialog(){
        final Dialog dialog = new Dialog(HLDynamicViewPagerActivity_Follow.this,R.style.dialog);
        dialog.setContentView(R.layout.dialog_dynamic_option);
        final LinearLayout optionLayout = dialog.findViewById(R.id.ll_aboutit_option);
        final TextView reportButton = dialog.findViewById(R.id.tv_aboutit_report);
        final TextView cancelButton = dialog.findViewById(R.id.tv_aboutit_cancel);
        final ConstraintLayout reportPopupLayout = dialog.findViewById(R.id.cl_report_popup);
        final ImageView botherIcon = dialog.findViewById(R.id.iv_report_bother);
        final ImageView violenceIcon = dialog.findViewById(R.id.iv_report_violence);
        final ImageView stealIcon = dialog.findViewById(R.id.iv_report_steal);
        final ImageView pornIcon = dialog.findViewById(R.id.iv_report_porn);
        final ImageView otherIcon = dialog.findViewById(R.id.iv_report_other);
        final TextView okButton = dialog.findViewById(R.id.tv_report_ok);
        final TextView noButton = dialog.findViewById(R.id.tv_report_no);
        final ConstraintLayout reportTextLayout = dialog.findViewById(R.id.cl_reporttext_popup);
        final TextView countText = dialog.findViewById(R.id.tv_reporttext_count);
        final TextView textOkButton = dialog.findViewById(R.id.tv_reporttext_ok);
        final TextView textNoButton = dialog.findViewById(R.id.tv_reporttext_no);
        final EditText infoEdit = dialog.findViewById(R.id.et_reporttext_info);
        final TextView noTextHint = dialog.findViewById(R.id.tv_reporttext_notext);
        final TextView successHint = dialog.findViewById(R.id.tv_report_success);
        // The report option hides the option list and shows the category panel.
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionLayout.setVisibility(View.GONE);
                reportPopupLayout.setVisibility(View.VISIBLE);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Each category icon sets reportType to its own value from 1 to 5 and highlights itself,
        // resetting the other four to the off background, so at most one icon is highlighted.
        botherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = 1;
                botherIcon.setBackgroundResource(R.drawable.aboutit_report_button_true);
                violenceIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                stealIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                pornIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                otherIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });
        violenceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = 2;
                botherIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violenceIcon.setBackgroundResource(R.drawable.aboutit_report_button_true);
                stealIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                pornIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                otherIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });
        stealIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = 3;
                botherIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violenceIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                stealIcon.setBackgroundResource(R.drawable.aboutit_report_button_true);
                pornIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                otherIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });
        pornIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = 4;
                botherIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violenceIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                stealIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                pornIcon.setBackgroundResource(R.drawable.aboutit_report_button_true);
                otherIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });
        otherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = 5;
                botherIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violenceIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                stealIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                pornIcon.setBackgroundResource(R.drawable.aboutit_report_button_false);
                otherIcon.setBackgroundResource(R.drawable.aboutit_report_button_true);
            }
        });
        // Confirming a category moves to the text panel. The chosen reportType stays in the field.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportTextLayout.setVisibility(View.VISIBLE);
                reportPopupLayout.setVisibility(View.GONE);
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        infoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows the current length over 100, for example "37/100" after 37
                // characters.
                countText.setText(infoEdit.getText().length()+"/100");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        textOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text keeps the text panel open and shows the hint for 2 s.
                if(infoEdit.getText().length() <= 0){
                    noTextHint.setVisibility(View.VISIBLE);
                    // The timer is used only as a 2 s delay: onTick does nothing and all the work
                    // happens in onFinish.
                    new CountDownTimer(2000, 1000){
                        @Override
                        public void onTick(long l) {

                        }
                        @Override
                        public void onFinish() {
                            noTextHint.setVisibility(View.GONE);
                        }
                    }.start();
                }else{
                    // Non-empty text hides the panel, shows the success hint for 2 s and then
                    // closes the dialog.
                    reportTextLayout.setVisibility(View.GONE);
                    successHint.setVisibility(View.VISIBLE);
                    new CountDownTimer(2000, 1000){
                        @Override
                        public void onTick(long l) {

                        }
                        @Override
                        public void onFinish() {
                            successHint.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    }.start();
                }
            }
        });
        textNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
