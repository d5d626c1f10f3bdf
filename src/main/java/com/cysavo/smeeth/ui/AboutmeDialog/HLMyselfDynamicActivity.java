/*
 * Shows a member's posts full screen in a swipeable pager, one page per post, opening at the post
 * index passed in the launching intent. The activity holds the post list, the current index and
 * the media URL of the page on screen. Each page view reads the post at that shared index when
 * loadContent runs, which happens only after a page is selected and the previous page's media is
 * released. Page controls call ApiClient and report delete, unlock and follow changes to a static
 * listener. Lifecycle callbacks pause, resume or release the current page's media.
 */
package com.cysavo.smeeth.ui.AboutmeDialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.model.DynamicPost;
import com.cysavo.smeeth.base.ApiUrls;
import com.cysavo.smeeth.base.BaseItemView;
import com.cysavo.smeeth.base.BottomPopup;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.base.HLVideoPlayerGLSurfaceView;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.AppPreferences;
import com.cysavo.smeeth.logic.DownloadTask;
import com.cysavo.smeeth.logic.FollowManager;
import com.cysavo.smeeth.logic.UserSession;
import com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.HLBuyDiamond;
import com.cysavo.smeeth.ui.CommentDialog;
import com.cysavo.smeeth.ui.HLChatRoomUploadImageActivity;
import com.cysavo.smeeth.ui.HLDynamicEditActivity;
import com.cysavo.smeeth.ui.HLFileUpLoadChatRoomActivity;
import com.cysavo.smeeth.ui.HLLikeListActivity;
import com.cysavo.smeeth.ui.HLTutorialActivity;
import com.cysavo.smeeth.ui.PermissionRationaleDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.wysaid.view.VideoPlayerGLSurfaceView;

/**
 * 個人頁面 --> 動態 (自己)
 */
public class HLMyselfDynamicActivity extends AppCompatActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    /**
     * Posts shown by the pager. initData replaces this list with the "arrayList" intent extra, so
     * that extra must be present or the sizing loop in initData fails on null. Item views index
     * into it with the shared position and write back unlock, like and text changes.
     */
    private ArrayList<DynamicPost.DynamicItem> dynamics = new ArrayList<>();
    /**
     * Holds one entry per post, the same length as dynamics, so getCount matches the post list.
     * Entries start as a placeholder and are overwritten in instantiateItem with the view actually
     * attached to the pager for that slot.
     */
    private ArrayList<DynamicItemView> itemViews = new ArrayList<>();
    private ViewPager viewPager;
    private ConstraintLayout downloadCompleteLayout;
    /**
     * Index of the post on screen, shared by the activity and every item view: loadContent, the
     * click handlers and setDescription all read dynamics.get(position) rather than an index of
     * their own. After startup it moves only in the delayed page-selected task, once the old
     * page's media has been released.
     */
    private int position = 0;

    /**
     * Avatar URL from the intent, drawn on every page whichever post is shown.
     */
    private String faceUrl;
    private String followStatus;  // 追蹤狀態: 1 追蹤中, 0 未追蹤
    /**
     * Media kind and URL of the last page loaded, kept for saveMedia. loadContent sets "1" with
     * the video URL or "2" with the image URL, so videoUrl can hold an image address.
     */
    private String mediaType = "";
    private String videoUrl = "";
    /**
     * Request code for the edit screen; onActivityResult applies the returned text only when the
     * result comes back with this code.
     */
    private final int requestCode = 9527;
    /**
     * Comment dialog most recently opened; onPause dismisses it so its dismiss listener can store
     * the unsent text.
     */
    private CommentDialog inputDialog;
    /**
     * Unsent comment text carried between openings of the comment dialog on the same post;
     * loadContent clears it on each page change.
     */
    private String pendingText = "";
    /**
     * Static, so it outlives this activity instance; the setter writes it through an instance and
     * onDestroy clears it. The delete, unlock and follow handlers call it without a null check, so
     * a caller has to set it before those actions can run.
     */
    private static DynamicActionListener dynamicActionListener;

    /**
     * Shared by the camera upload request and the storage permission request in saveMedia.
     */
    private final int photoRequestCode = 100;
    /**
     * Report reason picked in the report dialog, 1 to 5 in the order of the five reason icons. It
     * is an activity field, so a reason picked in one dialog is still set when the next dialog
     * opens, until another icon is tapped.
     */
    private int reportReason = 1;

    public void setDynamicActionListener(DynamicActionListener listener) {
        this.dynamicActionListener = listener;
    }

    /**
     * Marks the window secure before inflating, which blocks its content from screenshots and
     * non-secure displays. Intent data is loaded before the views are built because the adapter's
     * count and the starting page depend on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
        setContentView(R.layout.activity_hlaboutme_dynamic);
        initData();
        initViews();

        // Opens the tutorial one second after creation when the "tutorial" preference is missing
        // or equals "0"; any other stored value skips it.
        if (AppPreferences.getInstance(HLApplication.getInstance()).get("tutorial") == null || AppPreferences.getInstance(HLApplication.getInstance()).get("tutorial").equals("0")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent().setClass(HLMyselfDynamicActivity.this, HLTutorialActivity.class));
                }
            }, 1000);
        }
    }

    /**
     * 初始化資料
     */
    private void initData() {
        // 取得貼文內容資訊
        dynamics = (ArrayList<DynamicPost.DynamicItem>) getIntent().getSerializableExtra("arrayList");
        // Index of the post to open first. It defaults to 0 when the extra is absent, which also
        // selects the manual first load in initViews.
        position = getIntent().getIntExtra("position", 0);
        faceUrl = getIntent().getStringExtra("faceurl");
        // Follow state of the posts' owner as "1" or "0". loadContent and the unlock handler
        // compare it with equals, so a missing extra would throw there.
        followStatus = getIntent().getStringExtra("follow_status");
        // The same placeholder instance is added once per post only to give the list its size;
        // instantiateItem replaces each slot with a fresh view before it is shown.
        DynamicItemView view = new DynamicItemView(this);

        for (int i = 0; i < dynamics.size(); i++) {
            itemViews.add(view);
        }
    }

    /**
     * 初始化元件
     */
    private void initViews() {
        // 下載完成訊息
        downloadCompleteLayout = findViewById(R.id.ll_dynamic_download_complete);
        // 貼文放置容器
        viewPager = findViewById(R.id.vp_dynamic);
        // The adapter reads itemViews, so it has to be set after initData has filled that list.
        viewPager.setAdapter(new DynamicPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // The work runs 500 ms after selection. The field is read through the qualified
                // name because the parameter shadows it: first the page at the old index releases
                // its media, then the index moves, then the new page loads. Swapping these steps
                // would release the new page instead of the old one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        itemViews.get(HLMyselfDynamicActivity.this.position).releaseMedia();
                        HLMyselfDynamicActivity.this.position = position;
                        itemViews.get(position).loadContent();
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

        // 切換至指定貼文
        viewPager.setCurrentItem(position);
        // Selecting page 0 on a pager that already sits at page 0 brings no page-selected
        // callback, so the first post is loaded here after 100 ms. For any other start index,
        // onPageSelected performs the load.
        if (position == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 此做法為進行第一個貼文的顯示與影片播放
                    itemViews.get(HLMyselfDynamicActivity.this.position).loadContent();
                }
            }, 100);
        }
    }

    /**
     * Only an OK result carrying the edit request code is handled. The returned "modifiedText"
     * extra goes into the current page's caption and into the post model; the data intent and its
     * extras are used without checks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == this.requestCode) {
                // 更新貼文內容
                itemViews.get(position).setDescription(data.getExtras().getString("modifiedText"));
            }
        }
    }

    /**
     * 下載媒體檔
     */
    private void saveMedia() {
        // Downloads the media last recorded by loadContent. Without storage permission it only
        // asks for it; EasyPermissions then calls onPermissionsGranted, which calls this method
        // again to start the download.
        String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, perms)) {
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, "\u9700\u8981\u6b0a\u9650", photoRequestCode, perms);
        } else {
            // The download listener may report from another thread, so both callbacks switch to
            // the UI thread before touching views.
            DownloadTask task = new DownloadTask(this.videoUrl, this.mediaType, this);
            task.setListener(new DownloadTask.DownloadListener() {
                @Override
                public void onFailure(final String errorMessage) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HLMyselfDynamicActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onComplete() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the download-complete banner for 1.5 s, then hides it again.
                            downloadCompleteLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    downloadCompleteLayout.setVisibility(View.GONE);
                                }
                            }, 1500);
                        }
                    });
                }
            });
            task.start();
        }
    }

    /**
     * Forwards the system result to EasyPermissions so it can dispatch to onPermissionsGranted or
     * onPermissionsDenied below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(this, "\u6b0a\u9650\u5df2\u958b\u555f", Toast.LENGTH_SHORT).show();
        saveMedia();
    }

    /**
     * Only a permanent denial opens the rationale dialog. An ordinary denial does nothing, and
     * tapping download again asks again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        if (pub.devrel.easypermissions.EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new PermissionRationaleDialog(this, perms);
        }
    }

    /**
     * Releases the current page's video before the activity finishes; the swipe-down gesture on
     * the backdrop also ends up here.
     */
    @Override
    public void onBackPressed() {
        itemViews.get(position).releaseMedia();
        super.onBackPressed();
    }

    /**
     * Pausing stops only the current player, and resumeMedia restarts it. Dismissing the comment
     * dialog here also runs its dismiss listener, which saves the unsent text into pendingText.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (itemViews != null) {
            // 暫停媒體播放
            itemViews.get(position).pauseMedia();
        }

        if (inputDialog != null) {
            inputDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (itemViews != null) {
            // 重新開始播放媒體
            itemViews.get(position).resumeMedia();
        }
    }

    /**
     * 顯示檢舉視窗
     */
    private void showReportDialog() {
        // Builds a one-shot dialog whose stages share one layout and are switched by visibility:
        // option list, then reason picker, then free-text box, then a success message. Each stage
        // hides itself when moving on, and the cancel buttons at every stage dismiss the whole
        // dialog.
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_dynamic_option);
        LinearLayout optionsLayout = dialog.findViewById(R.id.ll_aboutit_option);
        TextView reportLayout = dialog.findViewById(R.id.tv_aboutit_report);
        TextView cancelLayout = dialog.findViewById(R.id.tv_aboutit_cancel);
        ConstraintLayout reportPopup = dialog.findViewById(R.id.cl_report_popup);
        ImageView botherImageView = dialog.findViewById(R.id.iv_report_bother);
        ImageView violenceImageView = dialog.findViewById(R.id.iv_report_violence);
        ImageView stealImageView = dialog.findViewById(R.id.iv_report_steal);
        ImageView pornImageView = dialog.findViewById(R.id.iv_report_porn);
        ImageView otherImageView = dialog.findViewById(R.id.iv_report_other);

        TextView reportOkButton = dialog.findViewById(R.id.tv_report_ok);
        TextView reportNoButton = dialog.findViewById(R.id.tv_report_no);

        ConstraintLayout reportTextPopup = dialog.findViewById(R.id.cl_reporttext_popup);
        final TextView reportTextCount = dialog.findViewById(R.id.tv_reporttext_count);
        TextView reportTextOkButton = dialog.findViewById(R.id.tv_reporttext_ok);
        TextView reportTextNoButton = dialog.findViewById(R.id.tv_reporttext_no);
        final EditText reportTextInput = dialog.findViewById(R.id.et_reporttext_info);
        final TextView reportTextNoText = dialog.findViewById(R.id.tv_reporttext_notext);

        final TextView reportSuccessView = dialog.findViewById(R.id.tv_report_success);

        // Report leaves the option list and shows the reason picker.
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsLayout.setVisibility(View.GONE);
                reportPopup.setVisibility(View.VISIBLE);
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Each reason icon stores its number in reportReason and repaints all five backgrounds so
        // exactly one shows the selected drawable; tapping the violence icon, for example, sets 2
        // and marks only that icon.
        botherImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportReason = 1;
                botherImageView.setBackgroundResource(R.drawable.aboutit_report_button_true);
                violenceImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                stealImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                pornImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                otherImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });

        violenceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportReason = 2;
                botherImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violenceImageView.setBackgroundResource(R.drawable.aboutit_report_button_true);
                stealImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                pornImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                otherImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });

        stealImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportReason = 3;
                botherImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violenceImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                stealImageView.setBackgroundResource(R.drawable.aboutit_report_button_true);
                pornImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                otherImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });

        pornImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportReason = 4;
                botherImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violenceImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                stealImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                pornImageView.setBackgroundResource(R.drawable.aboutit_report_button_true);
                otherImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });

        otherImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportReason = 5;
                botherImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violenceImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                stealImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                pornImageView.setBackgroundResource(R.drawable.aboutit_report_button_false);
                otherImageView.setBackgroundResource(R.drawable.aboutit_report_button_true);
            }
        });

        // Confirming a reason moves on to the text stage; the reason itself stays in reportReason.
        reportOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportTextPopup.setVisibility(View.VISIBLE);
                reportPopup.setVisibility(View.GONE);
            }
        });

        reportNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        reportTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter is rebuilt from the field's full length on each change, so typing 12
                // characters shows 12/100.
                reportTextCount.setText(reportTextInput.getText().length() + "/" + "100");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        reportTextOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text shows the missing-text hint for 2 s and keeps this stage open.
                // CountDownTimer serves only as a delay here: onTick does nothing and onFinish
                // runs once at 2000 ms.
                if (reportTextInput.getText().length() <= 0) {
                    reportTextNoText.setVisibility(View.VISIBLE);
                    new CountDownTimer(2000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            reportTextNoText.setVisibility(View.GONE);
                        }
                    }.start();
                } else {
                    // Non-empty text hides the input, shows the success message and closes the
                    // dialog 2 s later.
                    reportTextPopup.setVisibility(View.GONE);
                    reportSuccessView.setVisibility(View.VISIBLE);
                    new CountDownTimer(2000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            reportSuccessView.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    }.start();
                }
            }
        });

        reportTextNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Shows the dialog at its first stage; the later stages keep their layout visibility until
        // reached.
        dialog.show();
    }

    /**
     * Pager供應商
     */
    private class DynamicPagerAdapter extends PagerAdapter {
        /**
         * Page count follows itemViews, which initData sizes to the post count.
         */
        @Override
        public int getCount() {
            return itemViews.size();
        }

        /**
         * Pages are the item views themselves, so comparing identity is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }


        /**
         * Each instantiation builds a new item view and stores it at that slot, so the list points
         * at the view attached to the pager. Before that, any parent holding the previous view for
         * this slot is emptied; for the first placeholder that parent is null. The new view shows
         * only its bare layout until loadContent runs for it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup viewGroup = (ViewGroup) itemViews.get(position).getParent();

            if (viewGroup != null) {
                viewGroup.removeAllViews();
            }

            DynamicItemView view = new DynamicItemView(HLMyselfDynamicActivity.this);
            container.addView(view);
            itemViews.set(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view stored at this slot; since instantiateItem stores what it adds,
            // this is the view the pager was given.
            container.removeView(itemViews.get(position));
        }
    }

    /**
     * 單一貼文頁面
     */
    class DynamicItemView extends BaseItemView {
        /**
         * 控制項
         */
        // 佈局
        private View rootView;
        // 內容 - 影片
        private HLVideoPlayerGLSurfaceView videoView;
        // 內容 - 圖片
        private ImageView picView;
        // 編輯
        private ImageView settingButton;
        // 大頭貼
        private ImageView faceView;
        // 名稱
        private TextView nameView;
        // 時間
        private TextView datetimeView;
        // 描述
        private TextView titleView;
        // 設定箱
        private LinearLayout settingBox;
        // 編輯內容按鈕
        private TextView editContentView;
        // 編輯刪除按鈕
        private TextView editDeleteView;
        // 編輯取消按鈕
        private TextView editCancelView;
        // 解鎖按鈕
        private ConstraintLayout unlockButton;
        // 解鎖需求
        private TextView unlockCostView;
        // 解鎖成功訊息
        private TextView unlockSuccessView;
        // 刪除提示視窗容器
        private RelativeLayout deletePopup;
        // 留言填寫按鈕
        private ImageView messageButton;
        // 愛心按鈕
        private ImageView likeButton;
        // 背景 (觸控手勢)
        private RelativeLayout backdrop;
        // 追蹤
        private ConstraintLayout followButton;
        // 鑽石容器
        private LinearLayout coinLayout;
        // 鑽石
        private TextView coinView;
        // 點讚數
        private TextView likeCountView;
        // 網路錯誤
        private TextView networkErrorView;
        // 編輯 => 下載按鈕容器
        private LinearLayout settingDownloadLayout;
        // 編輯背景
        private ImageView editBackground;
        // 倒數時間容器
        private RelativeLayout dayHourLayout;
        // 倒數時間文字
        private TextView dayHourView;
        // 拍照方式容器
        private BottomPopup selectFacePopup;
        // 拍照
        private Button cameraButton;
        // 相簿
        private Button memoryButton;
        // 取消
        private Button cancelButton;

        /**
         * 建構子
         */
        public DynamicItemView(Context context) {
            // Inflates the page layout, looks up its controls and gives them all the one
            // clickListener, which is already set here because field initializers run before the
            // rest of the constructor body. Content is filled in later by loadContent.
            super(context);
            // 初始化值
            rootView = LayoutInflater.from(context).inflate(R.layout.page_aboutme_dynamic_item, null);
            videoView = rootView.findViewById(R.id.vv_video);
            picView = rootView.findViewById(R.id.iv_pic);
            settingButton = rootView.findViewById(R.id.iv_setting);
            faceView = rootView.findViewById(R.id.iv_face);
            nameView = rootView.findViewById(R.id.tv_name);
            datetimeView = rootView.findViewById(R.id.tv_datetime);
            titleView = rootView.findViewById(R.id.tv_title);
            settingBox = rootView.findViewById(R.id.ll_setting_box);
            editContentView = rootView.findViewById(R.id.tv_edit_content);
            editDeleteView = rootView.findViewById(R.id.tv_edit_delete);
            editCancelView = rootView.findViewById(R.id.tv_edit_cancel);
            unlockButton = rootView.findViewById(R.id.ll_unlock_btn);
            unlockCostView = rootView.findViewById(R.id.tv_unlock_cost);
            unlockSuccessView = rootView.findViewById(R.id.tv_unlock_success);
            deletePopup = rootView.findViewById(R.id.rl_delete_popup);
            messageButton = rootView.findViewById(R.id.iv_message_btn);
            likeButton = rootView.findViewById(R.id.iv_like_btn);
            backdrop = rootView.findViewById(R.id.rl_backdrop);
            followButton = rootView.findViewById(R.id.tv_follow_btn);
            coinLayout = rootView.findViewById(R.id.ll_coin);
            coinView = rootView.findViewById(R.id.tv_coin);
            likeCountView = rootView.findViewById(R.id.tv_like_count);
            networkErrorView = rootView.findViewById(R.id.tv_network_error);
            settingDownloadLayout = rootView.findViewById(R.id.ll_dynamic_vp_hot_setting_download);
            editBackground = rootView.findViewById(R.id.iv_dynamic_vp_hot_editbackground);
            dayHourLayout = rootView.findViewById(R.id.rl_hlpost_item_dyhour);
            dayHourView = rootView.findViewById(R.id.tv_hlpost_item_dyhour);

            settingButton.setOnClickListener(clickListener);
            settingBox.setOnClickListener(clickListener);
            editContentView.setOnClickListener(clickListener);
            editDeleteView.setOnClickListener(clickListener);
            editCancelView.setOnClickListener(clickListener);
            unlockButton.setOnClickListener(clickListener);
            followButton.setOnClickListener(clickListener);
            messageButton.setOnClickListener(clickListener);
            likeButton.setOnClickListener(clickListener);
            coinView.setOnClickListener(clickListener);
            likeCountView.setOnClickListener(clickListener);
            settingDownloadLayout.setOnClickListener(clickListener);

            // Makes the backdrop a swipe-down-to-close and tap-to-toggle-caption area. ACTION_DOWN
            // must return true, or the view would not receive the matching ACTION_UP.
            backdrop.setOnTouchListener(new View.OnTouchListener() {
                int downY;   // 手指按下的地方
                int upY;     // 手指抬起的地方
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downY = (int) event.getY();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        upY = (int) event.getY();

                        // A drop of more than 150 pixels counts as a swipe down: with down at 300
                        // and up at 500, the difference of 200 closes the page, while a difference
                        // of 100 is a tap. Upward moves give a negative difference and also count
                        // as taps.
                        if (upY - downY > 150) {
                            // 此觸控為下滑手勢
                            HLMyselfDynamicActivity.this.onBackPressed();
                        } else {
                            // 此觸控為輕觸螢幕
                            if (titleView.getVisibility() == View.VISIBLE) {
                                titleView.setVisibility(View.INVISIBLE);
                            } else {
                                // When the current post's text is empty, the caption stays hidden
                                // instead of being shown.
                                if (dynamics.get(position).getText().equals("")) {
                                    titleView.setVisibility(View.INVISIBLE);
                                } else {
                                    titleView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        return true;
                    }
                    // Other actions, such as moves, are not consumed.
                    return false;
                }
            });

            // 拍照方式容器
            selectFacePopup = new BottomPopup.BottomPopupBuilder().setContext(context).setContentView(R.layout.view_selet_faceurl).build();
            // The camera option opens the upload screen for a result with the viewer's id, the
            // post owner's id and the post id, then closes the popup.
            cameraButton = (Button) selectFacePopup.findView(R.id.btnCarma);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(HLMyselfDynamicActivity.this, HLFileUpLoadChatRoomActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("m_id", UserSession.getMemberId());
                    bundle.putString("m_r_id", dynamics.get(position).getMemberId());
                    bundle.putString("dy_id", dynamics.get(position).getDynamicId());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, photoRequestCode);
                    selectFacePopup.dismiss();
                }
            });

            // The album option opens the image upload screen with the owner's id and the post id,
            // without waiting for a result.
            memoryButton = (Button) selectFacePopup.findView(R.id.btnMemory);
            memoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent memoryIntent = new Intent(HLMyselfDynamicActivity.this, HLChatRoomUploadImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("m_r_id", dynamics.get(position).getMemberId());
                    bundle.putString("dy_id", dynamics.get(position).getDynamicId());
                    memoryIntent.putExtras(bundle);
                    startActivity(memoryIntent);
                    selectFacePopup.dismiss();
                }
            });

            cancelButton = (Button) selectFacePopup.findView(R.id.btnCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectFacePopup.dismiss();
                }
            });

            // The inflated layout becomes this view's child, so the pager shows it once the item
            // view is added.
            addView(rootView);
        }

        /**
         * 開啟留言
         */
        private void showCommentDialog() {
            // Hides the caption and shows the dim background while the dialog is up; both are
            // restored in onClose and again in the dismiss listener.
            titleView.setVisibility(View.INVISIBLE);
            editBackground.setVisibility(View.VISIBLE);
            // A new dialog is created on each opening, seeded with the post's comment info and the
            // draft kept in pendingText.
            inputDialog = new CommentDialog(rootView.getContext(), R.style.InputDialog, dynamics.get(position).getCommentInfo(), pendingText);
            inputDialog.setListener(new CommentDialog.CommentDialogListener() {
                @Override
                public void onSend(String sendText) {
                    // Sends the comment for the current post. A successful reply carries a new
                    // coin balance and a new token, which replace the session values so later
                    // requests use that token.
                    ApiClient.getInstance().sendComment(UserSession.getMemberId(), dynamics.get(position).getMemberId(), UserSession.getToken(), dynamics.get(position).getDynamicId(), sendText, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject returnData = jsonObject.getJSONObject("returnData");
                                UserSession.setCoin(returnData.getString("m_rhinestone_coin"));
                                UserSession.setToken(returnData.getString("token"));
                                // The unlock-success view doubles as a short comment-sent message,
                                // hidden after 1.5 s.
                                unlockSuccessView.setVisibility(View.VISIBLE);
                                unlockSuccessView.setText("\u7559\u8a00\u6210\u529f");

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        unlockSuccessView.setVisibility(View.GONE);
                                    }
                                }, 1500);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String response, String errorMessage) {
                            // Any failure reply shows the shared network error banner.
                            showNetworkError();
                        }
                    });
                }

                @Override
                public void onPickImage() {
                    // Image picking goes through the bottom popup built in the constructor, whose
                    // camera and album buttons start the upload screens.
                    selectFacePopup.showAtLocation(R.layout.page_aboutme_dynamic_item, Gravity.BOTTOM, 0, 0);
                }

                /**
                 * 開啟購買
                 */
                @Override
                public void onBuyDiamond() {
                    startActivity(new Intent(HLMyselfDynamicActivity.this, HLBuyDiamond.class));
                }

                /**
                 * 恢復描述顯示
                 */
                @Override
                public void onClose() {
                    titleView.setVisibility(View.VISIBLE);

                    // Same rule as the tap handler: an empty post text keeps the caption hidden.
                    if (dynamics.get(position).getText().equals("")) {
                        titleView.setVisibility(View.INVISIBLE);
                    }

                }
            });

            // Runs on every dismissal, including the one from onPause, and copies the dialog's
            // current text into pendingText so reopening the dialog on this post restores the
            // draft.
            inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    titleView.setVisibility(View.VISIBLE);

                    if (dynamics.get(position).getText().equals("")) {
                        titleView.setVisibility(View.INVISIBLE);
                    }

                    editBackground.setVisibility(View.GONE);

                    // 紀錄當前未送出留言內容
                    pendingText = inputDialog.getEditText().getText().toString();
                }
            });

            // 將對畫方塊寬度與母視窗對齊
            Display display = getWindowManager().getDefaultDisplay();
            // Reads the display width and applies it to the dialog window so the dialog spans the
            // screen; the soft keyboard then resizes the window rather than covering it.
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            WindowManager.LayoutParams params = inputDialog.getWindow().getAttributes();
            params.width = width;
            inputDialog.getWindow().setAttributes(params);
            inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            inputDialog.show();
        }

        /**
         * 點擊監聽器
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            // One listener for all page controls, branching on the clicked view's id. Every branch
            // acts on dynamics.get(position), the post currently selected in the pager.
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    // 設定按鈕: 自己的貼文顯示編輯選項, 他人貼文顯示檢舉
                    case R.id.iv_setting:
                        // The post's owner gets the edit box; any other member's post opens the
                        // report dialog.
                        if (dynamics.get(position).getMemberId().equals(UserSession.getMemberId())) {
                            // 此貼文為本人 => 彈出三種選項: 刪除、取消、編輯
                            settingButton.setBackgroundResource(R.drawable.editfeedback);
                            settingBox.setVisibility(View.VISIBLE);
                        } else {
                            // 此貼文非本人 => 彈出檢舉
                            showReportDialog();
                        }
                        break;

                    // 下載
                    case R.id.ll_dynamic_vp_hot_setting_download:
                        // Closes the edit box before downloading the media recorded for this page.
                        settingButton.setBackgroundResource(R.drawable.edit);
                        settingBox.setVisibility(View.GONE);
                        saveMedia();
                        break;

                    // 編輯 => 跳轉至編輯頁面
                    case R.id.tv_edit_content:
                        settingButton.setBackgroundResource(R.drawable.edit);
                        // Opens the editor for a result with the post id, text and file details;
                        // the new text comes back through onActivityResult under requestCode.
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("m_id", dynamics.get(position).getMemberId());
                        bundle.putString("token", UserSession.getToken());
                        bundle.putString("dy_id", dynamics.get(position).getDynamicId());
                        bundle.putString("dy_text", dynamics.get(position).getText());
                        bundle.putString("file_name", dynamics.get(position).getFileName());
                        bundle.putString("file_type", dynamics.get(position).getFileType());
                        intent.putExtras(bundle);
                        intent.setClass(HLMyselfDynamicActivity.this, HLDynamicEditActivity.class);
                        startActivityForResult(intent, HLMyselfDynamicActivity.this.requestCode);
                        break;

                    // 刪除 => 彈出視窗詢問是否刪除: 選是則刪除並返回, 否則關閉視窗
                    case R.id.tv_edit_delete:
                        settingButton.setBackgroundResource(R.drawable.edit);

                        // Asks for confirmation in a separate dialog. On returnValue "0" the
                        // listener is told, the dialog closes and the activity finishes; any other
                        // value leaves the dialog open, and JSON errors are only printed.
                        final Dialog deleteDialog = new Dialog(getContext(), R.style.dialog);
                        deleteDialog.setContentView(R.layout.dialog_dynamic_delete);
                        TextView deleteOkButton = deleteDialog.findViewById(R.id.tv_delete_ok);
                        TextView deleteNoButton = deleteDialog.findViewById(R.id.tv_delete_no);

                        // 確認刪除
                        deleteOkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ApiClient.getInstance().deleteDynamic(UserSession.getMemberId(), UserSession.getToken(), dynamics.get(position).getDynamicId(), new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(String response) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            String returnValue = jsonObject.getString("returnValue");
                                            switch (returnValue) {
                                                case "0":
                                                    dynamicActionListener.onDeleted(true);
                                                    deleteDialog.dismiss();
                                                    HLMyselfDynamicActivity.this.finish();
                                                    break;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(String response, String errorMessage) {
                                        showNetworkError();
                                    }
                                });
                            }
                        });

                        deleteNoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                deleteDialog.dismiss();
                            }
                        });
                        deleteDialog.show();
                        break;

                    // 取消編輯或刪除
                    case R.id.tv_edit_cancel:
                        settingButton.setBackgroundResource(R.drawable.edit);
                        settingBox.setVisibility(View.GONE);
                        break;

                    // 關注
                    case R.id.tv_follow_btn:
                        // Follows the owner of the first post in the list, using the "fa" action.
                        // Success sets the local follow state, hides the button, informs the
                        // listener and records the member in FollowManager; the message and like
                        // buttons appear only if the current post is already unlocked. Failure
                        // changes nothing.
                        ApiClient.getInstance().updateFollow(UserSession.getMemberId(), UserSession.getToken(), "fa", dynamics.get(0).getMemberId(), new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                followStatus = "1";
                                followButton.setVisibility(View.GONE);
                                dynamicActionListener.onFollowStatusChanged("1");

                                // 已解鎖
                                if (dynamics.get(position).getUnlockStatus().equals("1")) {
                                    messageButton.setVisibility(View.VISIBLE);
                                    likeButton.setVisibility(View.VISIBLE);
                                }

                                FollowManager.getInstance().addFollowing(dynamics.get(0).getMemberId());
                            }

                            @Override
                            public void onFailure(String response, String errorMessage) {

                            }
                        });
                        break;

                    // 解鎖
                    case R.id.ll_unlock_btn:
                        // Compares the post price with the session coin balance as integers; a
                        // non-numeric value throws NumberFormatException. With price 30 and
                        // balance 50 the unlock request is sent; with balance 20 the buy page
                        // opens instead.
                        if (Integer.parseInt(dynamics.get(position).getPrice()) <= Integer.parseInt(UserSession.getCoin())) {
                            // 此貼文需求水晶低於使用者已有, 並顯示相關資訊
                            ApiClient.getInstance().unlockDynamic(UserSession.getMemberId(), UserSession.getToken(), dynamics.get(position).getDynamicId(), new ApiClient.ApiCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String returnValue = jsonObject.getString("returnValue");
                                        switch (returnValue) {
                                            case "0": // 正常
                                                // On returnValue "0" the balance from returnData
                                                // replaces the session coin, the listener gets both
                                                // unlock callbacks, and the model is marked unlocked
                                                // so later loads of this post show it unblurred.
                                                UserSession.setCoin(jsonObject.getJSONObject("returnData").getString("member_coin"));

                                                dynamicActionListener.onPostUnlocked(dynamics.get(position).getDynamicId());
                                                dynamicActionListener.onUnlockStateChanged(true);
                                                dynamics.get(position).setUnlockStatus("1");

                                                // 更新介面、隱藏解鎖按鈕、重新嘗試瀏覽網址資源
                                                unlockButton.setVisibility(View.GONE);
                                                // Unlocked posts of others show the settings button,
                                                // with the edit and delete entries hidden.
                                                settingButton.setVisibility(View.VISIBLE);
                                                editContentView.setVisibility(View.GONE);
                                                editDeleteView.setVisibility(View.GONE);

                                                // The follow state decides the action row, as in
                                                // loadContent: when not following only the follow
                                                // button shows; when following, message and like
                                                // show.
                                                if (followStatus.equals("0")) {
                                                    followButton.setVisibility(View.VISIBLE);
                                                    messageButton.setVisibility(View.GONE);
                                                    likeButton.setVisibility(View.GONE);
                                                } else {
                                                    followButton.setVisibility(View.GONE);
                                                    messageButton.setVisibility(View.VISIBLE);
                                                    likeButton.setVisibility(View.VISIBLE);
                                                }

                                                String mediaUrl = "";

                                                // The media is loaded again without blur: images
                                                // through Glide with type "2", any other type as
                                                // video.
                                                if (dynamics.get(position).getFileType().equals("2")) {
                                                    // 讀取圖片
                                                    mediaUrl = ApiUrls.IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() + "&filename=" + dynamics.get(position).getFileName() + ".png&type=" + dynamics.get(position).getFileType();
                                                    Glide.with(rootView).load(mediaUrl).apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform()).into(picView);
                                                } else {
                                                    // 讀取影片
                                                    videoView.release();
                                                    // The current player is released and the surface
                                                    // paused before the video is set up again with the
                                                    // clear filter.
                                                    videoView.onPause();
                                                    picView.setVisibility(View.GONE);
                                                    videoView.setVisibility(View.VISIBLE);
                                                    videoView.setZOrderMediaOverlay(true);
                                                    videoView.setFitFullView(true);
                                                    videoView.onResume();
                                                    mediaUrl = ApiUrls.VIDEO_URL + "id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() + "&filename=" + dynamics.get(position).getFileName() + ".mp4";
                                                    videoView.setVideoUri(Uri.parse(mediaUrl), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                                        @Override
                                                        public void playPrepared(MediaPlayer mp) {
                                                            // 設置濾鏡參數
                                                            videoView.setFilterWithConfig("@blur lerp 0");

                                                            // The prepared video starts with the lerp 0 filter
                                                            // and sound on; on completion it is started again,
                                                            // so it loops.
                                                            videoView.getPlayer().setVolume(50.0f, 50.0f);
                                                            mp.start();
                                                        }
                                                    }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                                        @Override
                                                        public boolean playFailed(MediaPlayer mp, int what, int extra) {
                                                            return false;
                                                        }

                                                        @Override
                                                        public void playComplete(MediaPlayer mp) {
                                                            mp.start();
                                                        }
                                                    });
                                                }

                                                // Shows the unlock-success message for 1.5 s.
                                                unlockSuccessView.setVisibility(View.VISIBLE);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        unlockSuccessView.setVisibility(View.GONE);
                                                    }
                                                }, 1500);
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(String response, String errorMessage) {
                                    // Failure only shows the network error banner; balance and
                                    // buttons stay as they were.
                                    showNetworkError();
                                }
                            });
                        } else {
                            // 購買水晶
                            startActivity(new Intent(HLMyselfDynamicActivity.this, HLBuyDiamond.class));
                        }
                        break;

                    // 開啟留言
                    case R.id.iv_message_btn:
                        showCommentDialog();
                        break;

                    // 點讚提交
                    case R.id.iv_like_btn:
                        // Plays the heartbeat animation at once, before the server replies. The
                        // reply's returnData status picks the icon: "1" marks the post liked and
                        // any other value unliked, so the same button toggles.
                        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_like_heartbeat);
                        likeButton.startAnimation(animation);
                        ApiClient.getInstance().likeDynamic(UserSession.getMemberId(), UserSession.getToken(), dynamics.get(position).getDynamicId(), "c", "", "", new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(response);
                                    String status = jsonObject.getJSONObject("returnData").getString("status");

                                    // 提交成功
                                    if (status.equals("1")) {
                                        likeButton.setImageResource(R.drawable.heartfeedback);
                                        dynamics.get(position).setLikeStatus("1");

                                        // 顯示已點讚訊息
                                        final String networkMessage = networkErrorView.getText().toString();
                                        networkErrorView.setVisibility(View.VISIBLE);
                                        networkErrorView.setText("\u5df2\u9ede\u8b9a");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                networkErrorView.setVisibility(View.GONE);
                                                networkErrorView.setText(networkMessage);
                                            }
                                        }, 1500);
                                    } else {
                                        likeButton.setImageResource(R.drawable.heart);
                                        dynamics.get(position).setLikeStatus("0");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Failures leave the icon and like status unchanged.
                            @Override
                            public void onFailure(String response, String errorMessage) {

                            }
                        });
                        break;

                    // 開啟點贊者列表
                    case R.id.tv_like_count:
                        // Opens the list of members who liked this post.
                        Intent likeListIntent = new Intent();
                        likeListIntent.setClass(HLMyselfDynamicActivity.this, HLLikeListActivity.class);
                        Bundle likeBundle = new Bundle();
                        likeBundle.putString("dy_id", dynamics.get(position).getDynamicId());
                        likeListIntent.putExtras(likeBundle);
                        startActivity(likeListIntent);
                        break;
                }
            }
        };

        /**
         * 透過滑動切換至本貼文
         */
        @Override
        public void loadContent() {
            // Fills this page for the post at the shared position, so it has to run after the
            // position is updated; changing pages also drops any unsent comment draft. A file type
            // other than "1" or "2" matches no case, so neither media view changes and the
            // download fields keep the previous page's values.
            pendingText = "";

            // 依貼文類型設置影片或圖片
            switch (dynamics.get(position).getFileType()) {
                // 影片
                case "1":
                    // Video: the URL goes to the GL player and is recorded for downloads. Locked
                    // posts play blurred (lerp 1) and muted, unlocked ones clear (lerp 0) with
                    // sound, and completion restarts playback so it loops.
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setZOrderMediaOverlay(true);
                    videoView.setFitFullView(true);
                    videoView.onResume();
                    String mediaUrl = ApiUrls.VIDEO_URL + "id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() + "&filename=" + dynamics.get(position).getFileName() + ".mp4";

                    // 用於供存媒體
                    videoUrl = mediaUrl;
                    mediaType = "1";

                    videoView.setVideoUri(Uri.parse(mediaUrl), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                        @Override
                        public void playPrepared(MediaPlayer mp) {

                            // 已解鎖: 取消模糊並開啟音量
                            if (dynamics.get(position).getUnlockStatus().equals("1")) {
                                videoView.setFilterWithConfig("@blur lerp 0");
                                videoView.getPlayer().setVolume(50.0f, 50.0f);
                            } else {
                                // 未解鎖: 模糊並靜音
                                videoView.setFilterWithConfig("@blur lerp 1");
                                videoView.getPlayer().setVolume(0.0f, 0.0f);
                            }

                            mp.start();
                        }
                    }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                        @Override
                        public boolean playFailed(MediaPlayer mp, int what, int extra) {
                            return true;
                        }

                        @Override
                        public void playComplete(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    break;

                // 圖片
                case "2":
                    // Image: unlocked posts load fit-centred. Locked ones are blurred with radius
                    // 50 at sampling 5, centre-cropped, and skip the memory cache so the blurred
                    // bitmap is not kept there. The same URL is recorded for downloads.
                    picView.setVisibility(View.VISIBLE);

                    // 已解鎖
                    if (dynamics.get(position).getUnlockStatus().equals("1")) {
                        Glide.with(rootView).load(ApiUrls.IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() + "&filename=" + dynamics.get(position).getFileName() + ".png&type=2").apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform()).into(picView);
                    } else {
                        com.bumptech.glide.load.MultiTransformation<android.graphics.Bitmap> multi = new com.bumptech.glide.load.MultiTransformation<>(new jp.wasabeef.glide.transformations.BlurTransformation(50, 5), new com.bumptech.glide.load.resource.bitmap.CenterCrop());
                        //較模糊
                        Glide.with(rootView).load(ApiUrls.IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() + "&filename=" + dynamics.get(position).getFileName() + ".png&type=2").apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(multi).skipMemoryCache(true)).into(picView);
                    }

                    // 用於供存媒體
                    videoUrl = ApiUrls.IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() + "&filename=" + dynamics.get(position).getFileName() + ".png&type=2";
                    mediaType = "2";
                    // Hides the video surface left over from an earlier video post.
                    videoView.setVisibility(View.GONE);
                    break;
            }

            // 發文時間
            try {
                // Parses the post time with the yyyy-MM-dd HH:mm:ss pattern and shows it as month,
                // day and HH:mm; a string that does not match keeps the previous text and only
                // prints the error.
                datetimeView.setText(new SimpleDateFormat("MM\u6708dd\u65e5 HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dynamics.get(position).getCreateTime())));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // 自己貼文
            if (dynamics.get(position).getMemberId().equals(UserSession.getMemberId())) {
                // The post's owner sees the price and like count. For others the countdown text is
                // set; unlocked posts show the settings button with the other icon, while locked
                // posts show the countdown instead.
                settingButton.setImageResource(R.drawable.edit);
                coinLayout.setVisibility(View.VISIBLE);
                coinView.setText(dynamics.get(position).getPrice());
                likeCountView.setVisibility(View.VISIBLE);
                likeCountView.setText(dynamics.get(position).getLikeCount());
            } else {
                dayHourView.setText("\u5012\u6578" + dynamics.get(position).getRemainingHours() + " hr");

                // 未解鎖
                if (dynamics.get(position).getUnlockStatus().equals("0")) {
                    settingButton.setVisibility(View.GONE);
                    editContentView.setVisibility(View.GONE);
                    editDeleteView.setVisibility(View.GONE);
                    dayHourLayout.setVisibility(View.VISIBLE);
                } else {
                    settingButton.setVisibility(View.VISIBLE);
                    settingButton.setImageResource(R.drawable.morev3);
                    editContentView.setVisibility(View.GONE);
                    editDeleteView.setVisibility(View.GONE);
                    dayHourLayout.setVisibility(View.GONE);
                }
            }

            // 自己的貼文
            if (dynamics.get(position).getMemberId().equals(UserSession.getMemberId())) {
                // Own posts hide the message, follow, unlock and like buttons.
                messageButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                unlockButton.setVisibility(View.GONE);
                likeButton.setVisibility(View.GONE);
            } else {

                // 已解鎖
                if (dynamics.get(position).getUnlockStatus().equals("1") && followStatus.equals("1")) {
                    unlockButton.setVisibility(View.GONE);
                    followButton.setVisibility(View.GONE);
                    messageButton.setVisibility(View.VISIBLE);
                    likeButton.setVisibility(View.VISIBLE);
                } else {
                    messageButton.setVisibility(View.GONE);
                    likeButton.setVisibility(View.GONE);

                    if (dynamics.get(position).getUnlockStatus().equals("1")) {
                        unlockButton.setVisibility(View.GONE);
                    } else {
                        // 顯示解鎖按鈕
                        unlockButton.setVisibility(View.VISIBLE);
                        unlockCostView.setText("\u4ee5" + dynamics.get(position).getPrice() + "\u6c34\u947d\u9032\u884c\u89e3\u9396");
                    }

                    if (followStatus.equals("0")) {
                        this.followButton.setVisibility(View.VISIBLE);
                    } else {
                        this.followButton.setVisibility(View.GONE);
                    }
                }
            }

            // The caption text is set on each load but only hidden here when empty; it is made
            // visible again by the tap handler or the comment dialog callbacks.
            titleView.setText(dynamics.get(position).getText());
            if (dynamics.get(position).getText().equals("")) {
                titleView.setVisibility(View.INVISIBLE);
            }
            // The avatar is the intent's faceUrl cropped to a circle, the same image on every
            // page.
            Glide.with(HLApplication.getInstance()).load(faceUrl).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).listener(imageLoadListener).into(faceView);
            // The name comes from the post. Below, a like status of "0" shows the empty heart and
            // any other value the liked one.
            nameView.setText(dynamics.get(position).getNickname());

            // 點讚
            if (dynamics.get(position).getLikeStatus().equals("0")) {
                // 無點讚
                likeButton.setImageResource(R.drawable.heart);
            } else {
                // 已點讚
                likeButton.setImageResource(R.drawable.heartfeedback);
            }
        }

        /**
         * 釋出媒體資料
         */
        public void releaseMedia() {
            // Frees the video player and pauses the GL surface, then makes the surface invisible
            // so pauseMedia and resumeMedia, which check visibility, leave it alone until the next
            // load. Images are cleared from Glide so the request and its bitmap are dropped.
            if (videoView.getVisibility() == View.VISIBLE) {
                videoView.release();
                videoView.onPause();
                videoView.setVisibility(View.INVISIBLE);
            }

            if (picView.getVisibility() == View.VISIBLE) {
                Glide.with(rootView).clear(picView);
            }
        }

        /**
         * 暫停播放媒體
         */
        public void pauseMedia() {
            // Acts only when a video is showing and its player exists; image pages and released
            // pages are skipped.
            if (videoView.getVisibility() == View.VISIBLE && videoView.getPlayer() != null) {
                videoView.getPlayer().pause();
            }
        }

        /**
         * 重新開始播放媒體
         */
        public void resumeMedia() {
            if (videoView.getVisibility() == View.VISIBLE && videoView.getPlayer() != null) {
                videoView.getPlayer().start();
            }
        }

        /**
         * 設置描述
         */
        public void setDescription(String text) {
            // Writes the edited text into the current post and the caption; caption visibility is
            // left as it is.
            dynamics.get(position).setText(text);
            titleView.setText(dynamics.get(position).getText());
        }

        /**
         * Both callbacks return false, so Glide still places the loaded image, or its failure
         * placeholder, into the target as usual.
         */
        private com.bumptech.glide.request.RequestListener<Drawable> imageLoadListener = new com.bumptech.glide.request.RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                // 取得圖片失敗
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };

        /** Shows the network error banner for 2.5 s. */
        private void showNetworkError() {
            // The same view also carries the temporary liked message, which puts its text back
            // when done.
            networkErrorView.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    networkErrorView.setVisibility(View.GONE);
                }
            }, 2500);
        }
    }

    /**
     * 當毀除時被呼叫
     */
    @Override
    protected void onDestroy() {

        // 釋出當前監聽器
        if (dynamicActionListener != null) {
            // Clears the static listener so it does not keep a reference once this activity is
            // gone.
            setDynamicActionListener(null);
        }

        super.onDestroy();
    }

    /**
     * 此介面用於回傳關鍵活動狀態
     */
    public interface DynamicActionListener {
        /**
         * 當貼文被刪除時被呼叫
         * @param delete 是否進行刪除動作
         */
        void onDeleted(boolean delete);

        /**
         * 當貼文解鎖時被呼叫
         * @param dyId 貼文ID
         */
        void onPostUnlocked(String dyId);

        /**
         * 當解鎖狀態改變時被呼叫
         * @param isUnlocked 是否已解鎖
         */
        void onUnlockStateChanged(boolean isUnlocked);

        /**
         * 追蹤狀態改變時被呼叫
         * @param followStatus "0" => 未追蹤 "1" => 追蹤中
         */
        void onFollowStatusChanged(String followStatus);
    }
}
