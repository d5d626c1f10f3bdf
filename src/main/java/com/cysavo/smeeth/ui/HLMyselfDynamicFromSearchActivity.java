/*
 * Shows a swipeable, full-screen ViewPager of dynamic posts taken from DynamicCache, starting at
 * the "position" intent extra. Each page is a DynamicItemView that plays a video or shows a
 * picture, blurred or muted until the post is unlocked or belongs to the signed-in member. The
 * activity and its pages share the dynamics list, the itemViews list that the adapter fills per
 * position, and currentIndex, which every page handler reads to pick its post, so the page-change
 * listener must move currentIndex before loading the new page. Page buttons call ApiClient to
 * unlock, follow, like, comment and delete, then update both the views and the shared post
 * objects, which onBackPressed writes back to DynamicCache. Downloads go through EasyPermissions
 * and DownloadTask, using the URL and type the current page last loaded.
 */
package com.cysavo.smeeth.ui;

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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.data.DynamicCache;
import com.cysavo.smeeth.data.DynamicPost;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.wysaid.view.VideoPlayerGLSurfaceView;

import pub.devrel.easypermissions.EasyPermissions;

public class HLMyselfDynamicFromSearchActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Post models in pager order. loadDynamics replaces this list with DynamicCache.getDynamics(),
     * and it is written back to the cache on back press, so unlock, follow, like and text changes
     * made here carry over to the caller.
     */
    private ArrayList<DynamicPost.DynamicItem> dynamics = new ArrayList<>();
    /**
     * One view slot per post, the same size as dynamics. It starts with one shared placeholder in
     * every slot, and instantiateItem overwrites each slot with the page view the pager actually
     * attaches.
     */
    private ArrayList<DynamicItemView> itemViews = new ArrayList<>();
    private ViewPager viewPager;
    private CommentDialog commentDialog;
    /**
     * Every page handler reads this to pick its post from dynamics. It trails the pager by the 500
     * ms delay in onPageSelected.
     */
    private int currentIndex = 0; // 追踪當前頁面索引
    private ConstraintLayout downloadCompleteView;
    /**
     * Request code passed to HLDynamicEditActivity; onActivityResult matches on it to apply the
     * edited text.
     */
    private final int editRequestCode = 9527;
    /**
     * Code handed to EasyPermissions for the storage request in downloadFile.
     */
    private final int permissionRequestCode = 100;
    /**
     * Selected report category, from 1 to 5, set by the five reason icons in showReportDialog. It
     * starts at 1, which matches the first option.
     */
    private int reportReason = 1;
    /**
     * URL of the media the current page last loaded. loadContent sets it together with
     * currentMediaType, and downloadFile reads both.
     */
    private String currentMediaUrl = "";


    /**
     * Static, so one callback is shared by all instances of this activity. It is null-checked
     * before the delete success path calls it.
     */
    private static DeleteCallback deleteCallback;
    /**
     * "1" for video and "2" for picture, as set by loadContent; it stays empty until a page has
     * loaded.
     */
    private String currentMediaType = "";
    /**
     * Unsent comment draft. It is saved when the comment dialog is dismissed, passed back into the
     * next CommentDialog, and cleared by loadContent so that a draft does not follow the user to
     * another post.
     */
    private String commentText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays
        // while posts are shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_hlaboutme_dynamic);

        // loadDynamics must run first, because initViews builds the adapter, whose page count
        // comes from itemViews, and moves the pager to the currentIndex read there.
        loadDynamics();
        initViews();

        // A missing "tutorial" preference means first use and "0" means not yet seen. Both open
        // HLTutorialActivity after a 1 s delay, and any other stored value skips it.
        if (AppPreferences.getInstance(HLApplication.getInstance()).getString("tutorial") != null) {
            if (AppPreferences.getInstance(HLApplication.getInstance()).getString("tutorial").equals("0")) {
                //還沒看過教學 執行教學狀況
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent().setClass(HLMyselfDynamicFromSearchActivity.this, HLTutorialActivity.class);
                        startActivity(intent);
                    }
                }, 1000);

            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //初次使用app
                    Intent intent = new Intent().setClass(HLMyselfDynamicFromSearchActivity.this, HLTutorialActivity.class);
                    startActivity(intent);
                }
            }, 1000);
        }

    }

    /**
     * Takes the post list from DynamicCache, reads the starting index from the "position" extra (0
     * if absent), and sizes itemViews to match by placing one placeholder view in every slot. For
     * three posts, itemViews holds the same object three times until the adapter swaps in real
     * pages.
     */
    private void loadDynamics() {
        dynamics = DynamicCache.getDynamics();
        Intent intent = getIntent();
        currentIndex = intent.getIntExtra("position", 0);
        DynamicItemView itemView = new DynamicItemView(this);
        for (int i = 0; i < dynamics.size(); i++) {
            itemViews.add(itemView);
        }

    }

    /**
     * Wires the pager, its adapter and the page-change listener, then jumps to the starting page.
     */
    private void initViews() {
        downloadCompleteView = findViewById(R.id.ll_dynamic_download_complete);
        viewPager = findViewById(R.id.vp_dynamic);
        viewPager.setAdapter(new DynamicPagerAdapter());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The switch is deferred by 500 ms. When the runnable runs, currentIndex still
                // names the previous page, so that page's media is released before currentIndex
                // moves and the new page loads its post. For example, swiping from 2 to 3 releases
                // page 2, sets currentIndex to 3, then loads page 3.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        itemViews.get(currentIndex).releaseVideo();
                        currentIndex = position;
                        itemViews.get(position).loadContent();
                    }
                }, 500);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // 空實現
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // 空實現
            }
        });
        // 設置初始頁面
        viewPager.setCurrentItem(currentIndex);

        // ViewPager reports onPageSelected only when the current item changes. When the start
        // index is 0, the listener never fires for the first page, so that page is loaded here
        // with the same 500 ms delay.
        if (currentIndex == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemViews.get(currentIndex).loadContent();
                }
            }, 500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the edit screen is handled. The new text arrives in the
        // "modifiedText" extra and is applied to the current page and its post; other request
        // codes fall through the switch untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case editRequestCode: {
                    itemViews.get(currentIndex).setDynamicText(data.getExtras().getString("modifiedText"));
                }
            }
        }

    }

    /**
     * Downloads currentMediaUrl as currentMediaType. Without the storage permission it only starts
     * the permission request; onPermissionsGranted then calls this method again, which finds the
     * permission granted and runs the DownloadTask.
     */
    private void downloadFile() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, "需要權限",
                    permissionRequestCode, permissions);
        } else {
            // 已有權限，直接進行下載
            DownloadTask task = new DownloadTask(currentMediaUrl, currentMediaType, this);
            task.setListener(new DownloadTask.DownloadListener() {
                @Override
                public void onComplete() {
                    // Listener work is wrapped in runOnUiThread because it touches views from the
                    // task's callbacks. The completion banner stays visible for 1.5 s.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadCompleteView.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    downloadCompleteView.setVisibility(View.GONE);
                                }
                            }, 1500);
                        }
                    });

                }

                // Every error, whatever its message, shows the same failure toast.
                @Override
                public void onError(String s) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HLMyselfDynamicFromSearchActivity.this, "下載失敗", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            task.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what routes the grant or denial to onPermissionsGranted
        // or onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(this, "權限已開啟", Toast.LENGTH_SHORT).show();
        // Calling downloadFile again resumes the download the user asked for before the permission
        // prompt.
        downloadFile();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A plain denial does nothing. Only when a permission is permanently denied, so the system
        // will not prompt again, is a PermissionRationaleDialog built with the denied list.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new PermissionRationaleDialog(this, perms);
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the current page's media, then stores the possibly modified posts back in
        // DynamicCache before normal back handling finishes the activity.
        itemViews.get(currentIndex).releaseVideo();
        DynamicCache.getInstance().setDynamics(dynamics);
        super.onBackPressed();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback on the page at currentIndex. Dismissing an open comment dialog also runs
        // its dismiss listener, which saves the draft text.
        if (itemViews != null) {
            itemViews.get(currentIndex).pauseVideo();
        }
        if (commentDialog != null) {
            commentDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the player of the current page. resumeVideo checks both visibility and that a
        // player exists, so nothing happens before a video has loaded.
        if (itemViews != null) {
            itemViews.get(currentIndex).resumeVideo();
        }
    }

    /**
     * Builds the whole report flow inside one dialog whose layout holds three panels: an option
     * list, a reason picker and a free-text form. Buttons switch which panel is visible instead of
     * opening new dialogs. The dialog ends either on any cancel button or 2 s after a successful
     * submission.
     */
    private void showReportDialog() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_dynamic_option);

        LinearLayout optionLayout = dialog.findViewById(R.id.ll_aboutit_option);
        TextView reportBtn = dialog.findViewById(R.id.tv_aboutit_report);
        TextView cancelBtn = dialog.findViewById(R.id.tv_aboutit_cancel);

        ConstraintLayout popupLayout = dialog.findViewById(R.id.cl_report_popup);
        ImageView bother = dialog.findViewById(R.id.iv_report_bother);
        ImageView violence = dialog.findViewById(R.id.iv_report_violence);
        ImageView steal = dialog.findViewById(R.id.iv_report_steal);
        ImageView porn = dialog.findViewById(R.id.iv_report_porn);
        ImageView other = dialog.findViewById(R.id.iv_report_other);
        TextView okBtn = dialog.findViewById(R.id.tv_report_ok);
        TextView noBtn = dialog.findViewById(R.id.tv_report_no);

        ConstraintLayout reportTextLayout = dialog.findViewById(R.id.cl_reporttext_popup);
        TextView countView = dialog.findViewById(R.id.tv_reporttext_count);
        TextView reportOkBtn = dialog.findViewById(R.id.tv_reporttext_ok);
        TextView reportNoBtn = dialog.findViewById(R.id.tv_reporttext_no);
        EditText reportInfo = dialog.findViewById(R.id.et_reporttext_info);
        TextView noText = dialog.findViewById(R.id.tv_reporttext_notext);
        TextView reportSuccess = dialog.findViewById(R.id.tv_report_success);

        // Report moves from the option list to the reason picker.
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionLayout.setVisibility(View.GONE);
                popupLayout.setVisibility(View.VISIBLE);
            }
        });

        // Cancel on the option list closes the whole dialog.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Each reason icon stores its number in reportReason, marks itself with the true
        // background and resets the other four, so exactly one appears selected: bother 1,
        // violence 2, steal 3, porn 4, other 5.
        bother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 1;
                bother.setBackgroundResource(R.drawable.aboutit_report_button_true);
                violence.setBackgroundResource(R.drawable.aboutit_report_button_false);
                steal.setBackgroundResource(R.drawable.aboutit_report_button_false);
                porn.setBackgroundResource(R.drawable.aboutit_report_button_false);
                other.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });

        violence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 2;
                bother.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violence.setBackgroundResource(R.drawable.aboutit_report_button_true);
                steal.setBackgroundResource(R.drawable.aboutit_report_button_false);
                porn.setBackgroundResource(R.drawable.aboutit_report_button_false);
                other.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });

        steal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 3;
                bother.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violence.setBackgroundResource(R.drawable.aboutit_report_button_false);
                steal.setBackgroundResource(R.drawable.aboutit_report_button_true);
                porn.setBackgroundResource(R.drawable.aboutit_report_button_false);
                other.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });

        porn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 4;
                bother.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violence.setBackgroundResource(R.drawable.aboutit_report_button_false);
                steal.setBackgroundResource(R.drawable.aboutit_report_button_false);
                porn.setBackgroundResource(R.drawable.aboutit_report_button_true);
                other.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });

        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 5;
                bother.setBackgroundResource(R.drawable.aboutit_report_button_false);
                violence.setBackgroundResource(R.drawable.aboutit_report_button_false);
                steal.setBackgroundResource(R.drawable.aboutit_report_button_false);
                porn.setBackgroundResource(R.drawable.aboutit_report_button_false);
                other.setBackgroundResource(R.drawable.aboutit_report_button_true);

            }
        });

        // Confirming a reason advances to the text form; the no button closes the dialog instead.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportTextLayout.setVisibility(View.VISIBLE);
                popupLayout.setVisibility(View.GONE);
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        reportInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows the current length over 100, so 12 typed characters display as
                // 12/100. It reads the field's text rather than the callback arguments.
                countView.setText(String.valueOf(reportInfo.getText().length()) + "/100");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        reportOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty description shows the no-text hint for 2 s and leaves the form open.
                // Otherwise the form gives way to the success message, and the dialog closes when
                // the 2 s timer finishes; onTick does nothing, so only onFinish matters.
                if (reportInfo.getText().length() <= 0) {
                    noText.setVisibility(View.VISIBLE);
                    new CountDownTimer(2000, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            noText.setVisibility(View.GONE);
                        }
                    }.start();
                } else {
                    reportTextLayout.setVisibility(View.GONE);
                    reportSuccess.setVisibility(View.VISIBLE);
                    new CountDownTimer(2000, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            reportSuccess.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    }.start();
                }
            }
        });

        // Cancel on the text form also closes the whole dialog.
        reportNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Adapter over itemViews with one page per post. It creates a fresh DynamicItemView whenever
     * the pager asks for a position and records it in that slot, so lookups by currentIndex reach
     * the attached view.
     */
    private class DynamicPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return itemViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // If the view stored in this slot is still attached somewhere, all of its parent's
            // children are removed before the new view is added.
            ViewGroup parentViewGroup = (ViewGroup) itemViews.get(position).getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }

            DynamicItemView itemView = new DynamicItemView(HLMyselfDynamicFromSearchActivity.this);
            container.addView(itemView);
            // Overwriting the slot makes later itemViews.get(position) calls, such as loadContent
            // and releaseVideo from the page listener, target the view the pager shows.
            itemViews.set(position, itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view currently recorded for the slot, which is the one instantiateItem
            // last returned for it.
            container.removeView(itemViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return object == view;
        }
    }

    /**
     * One page of the pager. The constructor only inflates the layout and attaches listeners;
     * nothing about the post is shown until loadContent runs. All handlers read
     * dynamics.get(currentIndex) rather than a stored post, so they act on whichever post is
     * current when they fire.
     */
    class DynamicItemView extends BaseItemView {
        private View rootView;
        private HLVideoPlayerGLSurfaceView videoView;
        private ImageView picView;
        private ImageView settingIcon;
        private ImageView faceView;
        private TextView nameView;
        private TextView dateView;
        private TextView titleView;
        private LinearLayout settingBox;
        private TextView editContentView;
        private TextView editDeleteView;
        private TextView editCancelView;
        private ConstraintLayout unlockBtn;
        private TextView unlockCostView;
        private TextView unlockSuccessView;
        private RelativeLayout deletePopup;
        private ImageView messageBtn;
        private ImageView likeBtn;
        private RelativeLayout backdrop;
        private ConstraintLayout followBtn;
        private LinearLayout coinLayout;
        private TextView coinView;
        private TextView likeCountView;
        private TextView networkErrorView;
        private LinearLayout downloadLayout;
        private ImageView editBackground;

        /**
         * Bottom sheet offered by the comment dialog's image option, with camera upload,
         * chat-history upload and cancel buttons.
         */
        private BottomPopup faceDialog;
        private Button carmaBtn;
        private Button memoryBtn;
        private Button cancelBtn;

        /**
         * Inflates the page layout, looks up its views, attaches the click, swipe-back and
         * upload-sheet listeners, and finally adds the inflated root as this view's child.
         */
        public DynamicItemView(Context context) {
            super(context);

            // Inflated without a parent; it is attached with addView at the end of the
            // constructor.
            rootView = LayoutInflater.from(context).inflate(R.layout.page_aboutme_dynamic_item, null);
            videoView = rootView.findViewById(R.id.vv_video);
            picView = rootView.findViewById(R.id.iv_pic);
            settingIcon = rootView.findViewById(R.id.iv_setting);
            faceView = rootView.findViewById(R.id.iv_face);
            nameView = rootView.findViewById(R.id.tv_name);
            dateView = rootView.findViewById(R.id.tv_datetime);
            titleView = rootView.findViewById(R.id.tv_title);
            settingBox = rootView.findViewById(R.id.ll_setting_box);
            editContentView = rootView.findViewById(R.id.tv_edit_content);
            editDeleteView = rootView.findViewById(R.id.tv_edit_delete);
            editCancelView = rootView.findViewById(R.id.tv_edit_cancel);
            unlockBtn = rootView.findViewById(R.id.ll_unlock_btn);
            unlockCostView = rootView.findViewById(R.id.tv_unlock_cost);
            unlockSuccessView = rootView.findViewById(R.id.tv_unlock_success);
            deletePopup = rootView.findViewById(R.id.rl_delete_popup);
            messageBtn = rootView.findViewById(R.id.iv_message_btn);
            likeBtn = rootView.findViewById(R.id.iv_like_btn);
            backdrop = rootView.findViewById(R.id.rl_backdrop);
            followBtn = rootView.findViewById(R.id.tv_follow_btn);
            coinLayout = rootView.findViewById(R.id.ll_coin);
            coinView = rootView.findViewById(R.id.tv_coin);
            likeCountView = rootView.findViewById(R.id.tv_like_count);
            networkErrorView = rootView.findViewById(R.id.tv_network_error);
            downloadLayout = rootView.findViewById(R.id.ll_dynamic_vp_hot_setting_download);
            editBackground = rootView.findViewById(R.id.iv_dynamic_vp_hot_editbackground);

            // clickListener is already set here because field initializers run before the
            // constructor body. The same listener serves every button and dispatches on view id.
            settingIcon.setOnClickListener(clickListener);
            settingBox.setOnClickListener(clickListener);
            editContentView.setOnClickListener(clickListener);
            editDeleteView.setOnClickListener(clickListener);
            editCancelView.setOnClickListener(clickListener);
            unlockBtn.setOnClickListener(clickListener);
            followBtn.setOnClickListener(clickListener);
            messageBtn.setOnClickListener(clickListener);
            likeBtn.setOnClickListener(clickListener);
            coinView.setOnClickListener(clickListener);
            likeCountView.setOnClickListener(clickListener);
            downloadLayout.setOnClickListener(clickListener);

            // 向下滑動超過 150 像素時返回
            backdrop.setOnTouchListener(new OnTouchListener() {
                int downY, upY;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true on ACTION_DOWN claims the gesture, so ACTION_UP is delivered.
                    // A release more than 150 px below the press triggers back: down at 200 and up
                    // at 400 gives 200, which exceeds 150, so the activity exits; up at 300 gives
                    // 100 and does nothing. Upward swipes give negative differences and never
                    // exit.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        downY = (int) motionEvent.getY();
                        return true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        upY = (int) motionEvent.getY();
                        if (upY - downY > 150) {
                            onBackPressed();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // The sheet is built once per page and reused each time the comment dialog asks for an
            // image.
            faceDialog = new BottomPopup.BottomPopupBuilder().setContext(context).setLayout(R.layout.view_selet_faceurl).build();
            carmaBtn = (Button) faceDialog.findView(R.id.btnCarma);//拍照上傳
            carmaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens HLFileUpLoadChatRoomActivity for a result, passing the signed-in
                    // member id, the current post's owner and the post id.
                    Intent intent = new Intent();
                    intent.setClass(HLMyselfDynamicFromSearchActivity.this, HLFileUpLoadChatRoomActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("m_id", UserSession.getMemberId());
                    bundle.putString("m_r_id", dynamics.get(currentIndex).getMemberId());
                    bundle.putString("dy_id", dynamics.get(currentIndex).getDynamicId());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 100);
                    faceDialog.dismiss();
                }
            });
            memoryBtn = (Button) faceDialog.findView(R.id.btnMemory);//從聊天記錄中上傳
            memoryBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens HLChatRoomUploadImageActivity without expecting a result. Unlike the
                    // camera path, it does not pass the signed-in member id.
                    Intent intent = new Intent(HLMyselfDynamicFromSearchActivity.this, HLChatRoomUploadImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("m_r_id", dynamics.get(currentIndex).getMemberId());
                    bundle.putString("dy_id", dynamics.get(currentIndex).getDynamicId());
                    intent.putExtras(bundle);
                    HLMyselfDynamicFromSearchActivity.this.startActivity(intent);
                    faceDialog.dismiss();
                }
            });
            // Cancel only closes the sheet.
            cancelBtn = (Button) faceDialog.findView(R.id.btnCancel);//取消鈕
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    faceDialog.dismiss();
                }
            });
            addView(rootView);
        }

        /**
         * Shared click handler for every button on the page. Each case reads the current post from
         * dynamics at click time.
         */
        private View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    // The owner sees the edit box with edit and delete actions; anyone else gets
                    // the report dialog.
                    case R.id.iv_setting: {
                        if (dynamics.get(currentIndex).getMemberId().equals(UserSession.getMemberId())) {
                            settingIcon.setBackgroundResource(R.drawable.editfeedback);
                            settingBox.setVisibility(View.VISIBLE);
                        } else {
                            showReportDialog();
                        }
                    }
                    break;
                    // Sends the post's id, text and file fields, plus the session token, to
                    // HLDynamicEditActivity. The edited text returns through onActivityResult
                    // under editRequestCode.
                    case R.id.tv_edit_content: {
                        settingIcon.setBackgroundResource(R.drawable.edit);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("m_id", dynamics.get(currentIndex).getMemberId());
                        bundle.putString("token", UserSession.getToken());
                        bundle.putString("dy_id", dynamics.get(currentIndex).getDynamicId());
                        bundle.putString("dy_text", dynamics.get(currentIndex).getText());
                        bundle.putString("file_name", dynamics.get(currentIndex).getFileName());
                        bundle.putString("file_type", dynamics.get(currentIndex).getFileType());
                        intent.putExtras(bundle);
                        intent.setClass(HLMyselfDynamicFromSearchActivity.this, HLDynamicEditActivity.class);
                        startActivityForResult(intent, editRequestCode);
                    }
                    break;
                    // Asks for confirmation in a separate dialog; the deletion request runs only
                    // when OK is tapped.
                    case R.id.tv_edit_delete: {
                        settingIcon.setBackgroundResource(R.drawable.edit);
                        Dialog dialog = new Dialog(getContext(), R.style.dialog);
                        dialog.setContentView(R.layout.dialog_dynamic_delete);

                        TextView okBtnView = dialog.findViewById(R.id.tv_delete_ok);
                        TextView noBtnView = dialog.findViewById(R.id.tv_delete_no);

                        okBtnView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // A returnValue of "0" counts as deleted: deleteCallback is told,
                                // the dialog closes and the activity finishes. Any other value,
                                // unparseable JSON or a request failure shows the same failure
                                // toast and keeps the dialog open.
                                ApiClient.getInstance().deleteDynamic(UserSession.getMemberId(), UserSession.getToken(), dynamics.get(currentIndex).getDynamicId(), new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(String response) {
                                        try {
                                            JSONObject obj = new JSONObject(response);
                                            String statusCode = obj.getString("returnValue");

                                            switch (statusCode) {
                                                case "0": {
                                                    //刪除成功
                                                    if (deleteCallback != null) {
                                                        deleteCallback.onDeleted(true);
                                                    }
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                                break;
                                                default:
                                                    Toast.makeText(HLMyselfDynamicFromSearchActivity.this, "刪除失敗", Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(HLMyselfDynamicFromSearchActivity.this, "刪除失敗", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(String error, String errorMessage) {
                                        Toast.makeText(HLMyselfDynamicFromSearchActivity.this, "刪除失敗", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });

                        noBtnView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                    }
                    break;
                    // Closes the edit box and restores the plain edit icon.
                    case R.id.tv_edit_cancel: {
                        settingIcon.setBackgroundResource(R.drawable.edit);
                        settingBox.setVisibility(View.GONE);
                    }
                    break;
                    // Closes the edit box, then downloads whatever loadContent last stored in
                    // currentMediaUrl.
                    case R.id.ll_dynamic_vp_hot_setting_download: {
                        settingIcon.setBackgroundResource(R.drawable.edit);
                        settingBox.setVisibility(View.GONE);
                        downloadFile();
                    }
                    break;
                    case R.id.ll_unlock_btn: {
                        // Both values are decimal strings parsed with Integer.parseInt, which
                        // throws on non-numeric text. The unlock request is sent only when the
                        // cost fits the balance: a cost of 30 with 50 coins proceeds, while a cost
                        // of 30 with 25 coins opens HLBuyDiamond instead.
                        if (Integer.parseInt(dynamics.get(currentIndex).getCoinCost()) <= Integer.parseInt(UserSession.getCoin())) {
                            ApiClient.getInstance().unlockDynamic(UserSession.getMemberId(), UserSession.getToken(), dynamics.get(currentIndex).getDynamicId(), new ApiClient.ApiCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONObject obj = new JSONObject(response);
                                        String statusCode = obj.getString("returnValue");

                                        // Only returnValue "0" changes anything. The new balance
                                        // from returnData.member_coin is stored, the post is
                                        // marked unlocked and the page switches to the unlocked
                                        // layout; other values leave the page as it was.
                                        switch (statusCode) {
                                            case "0": {
                                                UserSession.setCoin(obj.getJSONObject("returnData").getString("member_coin"));
                                                dynamics.get(currentIndex).setUnlockStatus("1");
                                                unlockBtn.setVisibility(View.GONE);
                                                settingIcon.setVisibility(View.VISIBLE);
                                                editContentView.setVisibility(View.GONE);
                                                editDeleteView.setVisibility(View.GONE);
                                                // Follow state picks the buttons: a post that is not
                                                // followed shows follow and hides message and like,
                                                // and a followed post shows message and like.
                                                if (dynamics.get(currentIndex).getFollowStatus().equals("0")) {
                                                    followBtn.setVisibility(View.VISIBLE);
                                                    messageBtn.setVisibility(View.GONE);
                                                    likeBtn.setVisibility(View.GONE);
                                                } else {
                                                    followBtn.setVisibility(View.GONE);
                                                    messageBtn.setVisibility(View.VISIBLE);
                                                    likeBtn.setVisibility(View.VISIBLE);
                                                }
                                                // Type "2" reloads the picture without the locked
                                                // transformation. Anything else is treated as video
                                                // and restarted with the unlocked filter config and
                                                // volume 50.
                                                if (dynamics.get(currentIndex).getFileType().equals("2")) {
                                                    String picUrl = ApiUrls.IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() +
                                                            "&filename=" + dynamics.get(currentIndex).getFileName() + ".png" + "&type=" + dynamics.get(currentIndex).getFileType();
                                                    Glide.with(rootView).load(picUrl).apply(RequestOptions.b()).into(picView);
                                                } else {
                                                    videoView.a();
                                                    videoView.onPause();
                                                    picView.setVisibility(View.GONE);
                                                    videoView.setVisibility(View.VISIBLE);
                                                    videoView.setZOrderMediaOverlay(true);
                                                    videoView.setFitFullView(true);
                                                    videoView.onResume();
                                                    String videoUrl = ApiUrls.VIDEO_URL + "id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() +
                                                            "&filename=" + dynamics.get(currentIndex).getFileName() + ".mp4";
                                                    // The first callback applies the unlocked filter and
                                                    // volume before starting. The second callback's
                                                    // three-argument method returns false here, while
                                                    // loadContent's returns true.
                                                    videoView.a(Uri.parse(videoUrl), new VideoPlayerGLSurfaceView.c() {
                                                        @Override
                                                        public void a(MediaPlayer mediaPlayer) {
                                                            videoView.setFilterWithConfig("@blur lerp 0");
                                                            videoView.getPlayer().setVolume(50f, 50f);
                                                            mediaPlayer.start();
                                                        }
                                                    }, new VideoPlayerGLSurfaceView.b_2() {
                                                        @Override
                                                        public void a(MediaPlayer mediaPlayer) {
                                                            mediaPlayer.start();
                                                        }

                                                        @Override
                                                        public boolean a(MediaPlayer mediaPlayer, int what, int extra) {
                                                            return false;
                                                        }
                                                    });
                                                }
                                                // The unlock confirmation shows for 1.5 s.
                                                unlockSuccessView.setVisibility(View.VISIBLE);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        unlockSuccessView.setVisibility(View.GONE);
                                                    }
                                                }, 1500);
                                            }
                                            break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFailure(String error, String errorMessage) {
                                    // Any request failure shows the network error notice for 2.5
                                    // s; nothing else changes.
                                    networkErrorView.setVisibility(View.VISIBLE);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            networkErrorView.setVisibility(View.GONE);
                                        }
                                    }, 2500);
                                }
                            });
                        } else {
                            Intent intent = new Intent(HLMyselfDynamicFromSearchActivity.this
                                    , HLBuyDiamond.class);
                            startActivity(intent);
                        }
                    }
                    break;
                    case R.id.tv_follow_btn: {
                        // Follows the post's author; the "fa" argument is passed as given.
                        ApiClient.getInstance().followMember(UserSession.getMemberId(), UserSession.getToken(), "fa", dynamics.get(currentIndex).getMemberId(),
                                new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(String response) {
                                        try {
                                            // A returnValue other than "0", or unparseable JSON,
                                            // shows a failure toast and returns before any state
                                            // changes.
                                            if (!new JSONObject(response).getString("returnValue").equals("0")) {
                                                Toast.makeText(HLMyselfDynamicFromSearchActivity.this, "追蹤失敗", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(HLMyselfDynamicFromSearchActivity.this, "追蹤失敗", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        followBtn.setVisibility(View.GONE);
                                        // Message and like appear only if the post is also
                                        // unlocked, which matches the rule loadContent uses.
                                        if (dynamics.get(currentIndex).getUnlockStatus().equals("1")) {
                                            messageBtn.setVisibility(View.VISIBLE);
                                            likeBtn.setVisibility(View.VISIBLE);
                                        }
                                        // Every loaded post by the same author is marked followed,
                                        // so that author's other pages show no follow button when
                                        // they load. FollowManager is also told about the new
                                        // follow.
                                        for (int i = 0; i < dynamics.size(); i++) {
                                            if (dynamics.get(i).getMemberId().equals(dynamics.get(currentIndex).getMemberId())) {
                                                dynamics.get(i).setFollowStatus("1");
                                            }
                                        }
                                        FollowManager.getInstance().addFollowing(dynamics.get(currentIndex).getMemberId());
                                    }

                                    // Request failures are ignored, and the follow button stays
                                    // visible.
                                    @Override
                                    public void onFailure(String error, String errorMessage) {

                                    }
                                });
                    }
                    break;
                    // Tapping the like count opens HLLikeListActivity for this post id.
                    case R.id.tv_like_count: {
                        Intent intent = new Intent();
                        intent.setClass(HLMyselfDynamicFromSearchActivity.this, HLLikeListActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dy_id", dynamics.get(currentIndex).getDynamicId());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    break;
                    case R.id.iv_message_btn:    //留言鈕
                    {
                        showCommentDialog();
                    }
                    break;
                    case R.id.iv_like_btn:  //喜歡鈕
                    {
                        // The heartbeat animation starts at once, before the server replies.
                        likeBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_like_heartbeat));
                        ApiClient.getInstance().likeDynamic(UserSession.getMemberId(), UserSession.getToken(), dynamics.get(currentIndex).getDynamicId(), "c", "", "",
                                new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(String response) {
                                        try {
                                            JSONObject obj = new JSONObject(response);
                                            // The server's returnData.status decides the result,
                                            // so one request both likes and unlikes. "1" sets the
                                            // filled heart and likeStatus "1"; anything else sets
                                            // the empty heart and "0".
                                            String status = obj.getJSONObject("returnData").getString("status");
                                            if (status.equals("1")) {
                                                likeBtn.setImageResource(R.drawable.heartfeedback);
                                                dynamics.get(currentIndex).setLikeStatus("1");
                                                // The network-error label is borrowed to show the
                                                // liked message. Its text is saved, replaced for 1.5
                                                // s, then restored, so later error notices read as
                                                // before.
                                                String errorText = networkErrorView.getText().toString();
                                                networkErrorView.setVisibility(View.VISIBLE);
                                                networkErrorView.setText("已點讚");
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        networkErrorView.setVisibility(View.GONE);
                                                        networkErrorView.setText(errorText);
                                                    }
                                                }, 1500);
                                            } else {
                                                likeBtn.setImageResource(R.drawable.heart);
                                                dynamics.get(currentIndex).setLikeStatus("0");
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Failures leave the icon unchanged.
                                    @Override
                                    public void onFailure(String error, String errorMessage) {

                                    }
                                });
                    }
                    break;
                }
            }
        };

        /**
         * Opens the comment input with this post's comment cost and any saved draft, hiding the
         * title and showing the edit background until the dialog closes. The dialog is stored in
         * the activity field so onPause can dismiss it.
         */
        private void showCommentDialog() {
            titleView.setVisibility(View.INVISIBLE);
            editBackground.setVisibility(View.VISIBLE);

            commentDialog = new CommentDialog(rootView.getContext(), R.style.InputDialog, dynamics.get(currentIndex).getCommentCost(), commentText);
            commentDialog.setListener(new CommentDialog.CommentDialogListener() {
                @Override
                public void onSelectImage() {
                    // Shows the upload bottom sheet at the bottom of the screen.
                    faceDialog.showAtLocation(R.layout.page_aboutme_dynamic_item, Gravity.BOTTOM, 0, 0);
                }

                @Override
                public void onBuyDiamond() {
                    // Opens HLBuyDiamond, the same screen shown when an unlock costs more than the
                    // balance.
                    Intent intent = new Intent(HLMyselfDynamicFromSearchActivity.this, HLBuyDiamond.class);
                    startActivity(intent);
                }

                @Override
                public void onSend(String text) {
                    // On success, the reply's returnData must carry m_rhinestone_coin and token,
                    // which replace the session balance and token. A missing key lands in the
                    // catch and shows the failure toast.
                    ApiClient.getInstance().sendComment(UserSession.getMemberId(), dynamics.get(currentIndex).getMemberId(), UserSession.getToken(), dynamics.get(currentIndex).getDynamicId(), text, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                UserSession.setCoin(obj.getJSONObject("returnData").getString("m_rhinestone_coin"));
                                UserSession.setToken(obj.getJSONObject("returnData").getString("token"));

                                // unlockSuccessView is reused to show the comment confirmation for
                                // 1.5 s.
                                unlockSuccessView.setVisibility(View.VISIBLE);
                                unlockSuccessView.setText("留言成功");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        unlockSuccessView.setVisibility(View.GONE);
                                    }
                                }, 1500);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                //留言失敗
                                Toast.makeText(HLMyselfDynamicFromSearchActivity.this, "留言失敗", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onFailure(String error, String errorMessage) {
                            // A request failure shows the network error notice for 2.5 s.
                            networkErrorView.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    networkErrorView.setVisibility(View.GONE);
                                }
                            }, 2500);
                        }
                    });
                }

                @Override
                public void onHide() {
                    titleView.setVisibility(View.VISIBLE);
                    if (dynamics.get(currentIndex).getText().equals("")) {
                        titleView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Dismissal restores the title and background and saves the typed text into
            // commentText, so reopening the dialog on the same page shows the draft.
            commentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    titleView.setVisibility(View.VISIBLE);
                    if (dynamics.get(currentIndex).getText().equals("")) {
                        titleView.setVisibility(View.INVISIBLE);
                    }
                    editBackground.setVisibility(View.GONE);
                    commentText = commentDialog.getEditText().getText().toString();
                }
            });
            //设置宽度为屏宽
            Display display = getWindowManager().getDefaultDisplay();
            // The width comes from the display size in pixels. ADJUST_RESIZE lets the dialog
            // window resize when the soft keyboard opens.
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            WindowManager.LayoutParams lp = commentDialog.getWindow().getAttributes();
            lp.width = width; // 设置宽度
            commentDialog.getWindow().setAttributes(lp);
            commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            commentDialog.show();
        }

        /**
         * Binds the post at currentIndex to this page: media, date, owner-specific controls,
         * title, avatar, name and like icon. The page listener calls it after currentIndex moves,
         * and initViews calls it once at start for page 0.
         */
        @Override
        public void loadContent() {
            // Clearing the draft keeps a comment typed on one post from appearing on the next.
            commentText = "";
            // File type "1" plays video and "2" shows a picture. Any other type shows neither and
            // leaves currentMediaUrl and currentMediaType as the previous page set them.
            switch (dynamics.get(currentIndex).getFileType()) {
                case "1": {   //影片
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setZOrderMediaOverlay(true);
                    videoView.setFitFullView(true);
                    videoView.onResume();
                    // The video URL carries the session member id and token, plus the file name
                    // with .mp4 appended.
                    String videoUrl = ApiUrls.VIDEO_URL + "id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() +
                            "&filename=" + dynamics.get(currentIndex).getFileName() + ".mp4";
                    currentMediaUrl = videoUrl;
                    currentMediaType = "1";
                    videoView.a(Uri.parse(videoUrl), new VideoPlayerGLSurfaceView.c() {
                        @Override
                        public void a(MediaPlayer mediaPlayer) {
                            // Decided when the player callback runs. Unlocked posts and the
                            // member's own posts get the "@blur lerp 0" filter config and volume
                            // 50; others get "@blur lerp 1" and volume 0, so locked videos still
                            // play but silently.
                            if (dynamics.get(currentIndex).getUnlockStatus().equals("1") || dynamics.get(currentIndex).getMemberId().equals(UserSession.getMemberId())) {
                                videoView.setFilterWithConfig("@blur lerp 0");
                                videoView.getPlayer().setVolume(50f, 50f);
                            } else {
                                videoView.setFilterWithConfig("@blur lerp 1");
                                videoView.getPlayer().setVolume(0f, 0f);
                            }
                            mediaPlayer.start();
                        }
                    }, new VideoPlayerGLSurfaceView.b_2() {
                        @Override
                        public void a(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }

                        @Override
                        public boolean a(MediaPlayer mediaPlayer, int what, int extra) {
                            return true;
                        }
                    });

                }
                break;
                case "2": {   //照片
                    picView.setVisibility(View.VISIBLE);
                    // Locked pictures load through a MultiTransformation built from two
                    // transformations, while own or unlocked ones load plain. Both use the same
                    // URL, which also becomes currentMediaUrl for downloads.
                    if (dynamics.get(currentIndex).getUnlockStatus().equals("1") || dynamics.get(currentIndex).getMemberId().equals(UserSession.getMemberId())) {
                        Glide.with(rootView).load(ApiUrls.IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() +
                                "&filename=" + dynamics.get(currentIndex).getFileName() + ".png&type=2").apply(RequestOptions.b()).into(picView);
                    } else {
                        MultiTransformation multi = new MultiTransformation<>(
                                new a.a.a.a.b_2(50, 5),
                                new com.bumptech.glide.load.c.a.g());
                        Glide.with(rootView).load(ApiUrls.IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() +
                                "&filename=" + dynamics.get(currentIndex).getFileName() + ".png&type=2").apply(RequestOptions.bitmapTransform(multi).b(true)).into(picView);
                    }
                    currentMediaUrl = ApiUrls.IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() +
                            "&filename=" + dynamics.get(currentIndex).getFileName() + ".png&type=2";
                    currentMediaType = "2";
                    // Hides the video surface, so releaseVideo, pauseVideo and resumeVideo, which
                    // check its visibility, leave the player alone on picture pages.
                    videoView.setVisibility(View.GONE);
                }
                break;
            }

            try {
                // Converts the server's yyyy-MM-dd HH:mm:ss timestamp to a month-day and time
                // label. A value in another format throws ParseException, and the date text stays
                // as inflated.
                dateView.setText((new SimpleDateFormat("MM月dd日 HH:mm")).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dynamics.get(currentIndex).getDateTime())));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The owner gets the edit icon plus the post's coin price and like count. For others,
            // the settings icon appears only once the post is unlocked, using the more icon, and
            // the edit and delete actions stay hidden either way.
            if (dynamics.get(currentIndex).getMemberId().equals(UserSession.getMemberId())) {
                settingIcon.setImageResource(R.drawable.edit);
                coinLayout.setVisibility(View.VISIBLE);
                coinView.setText(dynamics.get(currentIndex).getCoinCost());
                likeCountView.setVisibility(View.VISIBLE);
                likeCountView.setText(dynamics.get(currentIndex).getLikeCount());
            } else {
                if (dynamics.get(currentIndex).getUnlockStatus().equals("0")) {
                    settingIcon.setVisibility(View.GONE);
                    editContentView.setVisibility(View.GONE);
                    editDeleteView.setVisibility(View.GONE);
                } else {
                    settingIcon.setVisibility(View.VISIBLE);
                    settingIcon.setImageResource(R.drawable.morev3);
                    editContentView.setVisibility(View.GONE);
                    editDeleteView.setVisibility(View.GONE);
                }
            }

            // Owners get no action buttons. For others, message and like need both unlocked "1"
            // and followed "1"; otherwise unlock shows while the post is locked, with the cost in
            // its label, and follow shows while the author is not followed. For example, a post
            // that is unlocked but not followed shows only follow.
            if (dynamics.get(currentIndex).getMemberId().equals(UserSession.getMemberId())) {
                messageBtn.setVisibility(View.GONE);
                followBtn.setVisibility(View.GONE);
                unlockBtn.setVisibility(View.GONE);
                likeBtn.setVisibility(View.GONE);
            } else {
                if (dynamics.get(currentIndex).getUnlockStatus().equals("1") && dynamics.get(currentIndex).getFollowStatus().equals("1")) {
                    unlockBtn.setVisibility(View.GONE);
                    followBtn.setVisibility(View.GONE);
                    messageBtn.setVisibility(View.VISIBLE);
                    likeBtn.setVisibility(View.VISIBLE);
                } else {
                    messageBtn.setVisibility(View.GONE);
                    likeBtn.setVisibility(View.GONE);
                    if (dynamics.get(currentIndex).getUnlockStatus().equals("1")) {
                        unlockBtn.setVisibility(View.GONE);
                    } else {
                        unlockBtn.setVisibility(View.VISIBLE);
                        unlockCostView.setText("以" + dynamics.get(currentIndex).getCoinCost() + "水鑽進行解鎖");
                    }

                    if (dynamics.get(currentIndex).getFollowStatus().equals("0")) {
                        followBtn.setVisibility(View.VISIBLE);
                    } else {
                        followBtn.setVisibility(View.GONE);
                    }
                }
            }

            // Empty text hides the title but keeps its space, because INVISIBLE is used.
            titleView.setText(dynamics.get(currentIndex).getText());
            if (dynamics.get(currentIndex).getText().equals("")) {
                titleView.setVisibility(View.INVISIBLE);
            }

            // The avatar loads through the application context. The listener returns false in both
            // cases, letting Glide set the image or error on faceView itself.
            Glide.with(HLApplication.getInstance()).load(dynamics.get(currentIndex).getAvatarUrl()).apply(RequestOptions.c()).a(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).into(faceView);

            nameView.setText(dynamics.get(currentIndex).getMemberName());

            // Like status "0" shows the empty heart; any other value shows the filled one.
            if (dynamics.get(currentIndex).getLikeStatus().equals("0")) {
                likeBtn.setImageResource(R.drawable.heart);
            } else {
                likeBtn.setImageResource(R.drawable.heartfeedback);
            }
        }

        /**
         * Runs before leaving a page and touches only the media kind that is visible. A visible
         * video surface is paused through onPause and hidden, and a visible picture has its Glide
         * load cleared.
         */
        public void releaseVideo() {
            if (videoView.getVisibility() == View.VISIBLE) {
                videoView.a();
                videoView.onPause();
                videoView.setVisibility(View.INVISIBLE);
            }
            if (picView.getVisibility() == View.VISIBLE) {
                Glide.with(rootView).clear(picView);
            }
        }

        /**
         * Pauses the player only when the video surface is visible and a player exists, so picture
         * pages and unloaded pages are skipped.
         */
        public void pauseVideo() {
            if (videoView.getVisibility() == View.VISIBLE) {
                if (videoView.getPlayer() != null) {
                    videoView.getPlayer().pause();
                }
            }
        }

        /**
         * Counterpart of pauseVideo, called from onResume, with the same visibility and player
         * checks.
         */
        public void resumeVideo() {
            if (videoView.getVisibility() == View.VISIBLE) {
                if (videoView.getPlayer() != null) {
                    videoView.getPlayer().start();
                }
            }
        }

        /**
         * Applies text returned from the edit screen to the post model and the title. The title's
         * visibility is left as loadContent set it.
         */
        public void setDynamicText(String modifyText) {
            dynamics.get(currentIndex).setText(modifyText);
            titleView.setText(dynamics.get(currentIndex).getText());
        }
    }


    /**
     * Both callbacks return false, so Glide applies the result or error to the target itself.
     */
    private RequestListener<Drawable> loadListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * Receives true after the server confirms a deletion, just before this activity finishes.
     */
    public interface DeleteCallback {
        public void onDeleted(boolean isDelete);
    }
}
