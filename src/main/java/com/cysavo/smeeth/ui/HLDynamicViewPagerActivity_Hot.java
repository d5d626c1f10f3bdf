/*
 * Shows a full-screen, swipeable pager of cached posts, each page playing one post's video or
 * showing its image along with the author, caption, like, follow and comment controls. onCreate
 * takes the list from DynamicCache and the start index from the intent. The adapter then builds a
 * fresh DynamicPageView for each slot it instantiates and stores it back into pageViews. Every
 * page reads its post through the shared currentPosition field, so a page shows the right post
 * only when bind runs after currentPosition has been moved to it. The bound page writes activity
 * fields (currentMediaUrl, currentMediaType, inputText, reportReason) that downloads, reports and
 * comment input later read. Leaving saves the possibly changed list back to DynamicCache and
 * returns RESULT_OK with a "back" extra.
 */
package com.cysavo.smeeth.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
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
import com.cysavo.smeeth.logic.DownloadTask;
import com.cysavo.smeeth.logic.FollowManager;
import com.cysavo.smeeth.logic.UserSession;
import com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.HLBuyDiamond;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.wysaid.view.VideoPlayerGLSurfaceView;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Pager screen for posts, entered with an int "position" extra that picks the first page shown;
 * implements EasyPermissions callbacks so the storage permission asked for before a download can
 * restart the download.
 */
public class HLDynamicViewPagerActivity_Hot extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Posts shown by the pager, replaced in loadDynamicList by the list from DynamicCache. Follow,
     * like, edit and delete results change it in place, and it is written back to the cache on
     * back press and after a delete.
     */
    private ArrayList<DynamicItem> dynamicList = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * One entry per post, in the same order as dynamicList. All entries start as the same single
     * view made in loadDynamicList, and instantiateItem replaces slot i with the view it actually
     * attaches, so later lookups by index reach the attached page.
     */
    private ArrayList<DynamicPageView> pageViews = new ArrayList<>();
    /**
     * Index into both dynamicList and pageViews for the active page. Page handlers read their post
     * through this index, not through their own slot, so it must already point at the shown page
     * when they run.
     */
    private int currentPosition = 0;
    private RelativeLayout hotLayout;
    private ConstraintLayout downloadCompleteLayout;
    /**
     * Comment draft carried between openings of the input dialog: saved when the dialog is
     * dismissed, passed back in when it is created, and cleared by bind when another post is
     * shown.
     */
    private String inputText = "";
    private CommentDialog inputDialog;
    /**
     * Request code for the edit screen; onActivityResult matches on it to push the edited caption
     * into the current page.
     */
    private final int editRequestCode = 9527;
    private final int uploadRequestCode = 100;
    /**
     * Address of the shown media, written by bind for a video or an image and read by
     * downloadFile.
     */
    private String currentMediaUrl = "";
    /**
     * File type of the shown post ("1" video, "2" image in bind), passed to DownloadTask with the
     * URL.
     */
    private String currentMediaType = "";
    /**
     * Report reason picked in the report dialog, 1 to 5 in the order of the five reason icons,
     * default 1.
     */
    private int reportReason = 1;

    /**
     * Order matters here: the list and pageViews must be filled before the adapter is set, because
     * the adapter's count is pageViews.size().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings, and its preview
        // shows blank in the recent-apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_hldynamic_view_pager_hot);
        loadDynamicList();
        setupViewPager();
        // The tutorial opens only when the "tutorial" preference is missing or "0", one second
        // after launch, so it starts over a pager that has already been built.
        if (AppPreferences.getInstance(HLApplication.getAppContext()).getString("tutorial") == null || AppPreferences.getInstance(HLApplication.getAppContext()).getString("tutorial").equals("0")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent().setClass(HLDynamicViewPagerActivity_Hot.this, HLTutorialActivity.class));
                }
            }, 1000);
        }
    }

    /**
     * Wires the pager and binds the first page. Binding is done by page index through
     * currentPosition, which the page-selected listener keeps in step after a delay.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.vp_dynamic);
        // A limit of 1 keeps one page on each side of the shown page instantiated, so pages next
        // to the current one already exist when a swipe lands on them.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new DynamicPagerAdapter());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int newPosition) {
                // 用 Handler 延迟执行绑定
                final int position = newPosition;

                // After 500 ms the page that was active is released and only then is
                // currentPosition moved, because releaseMedia must run on the old index before it
                // is overwritten. Example: a swipe from 2 to 3 releases pageViews[2], sets
                // currentPosition to 3, then binds pageViews[3]. Until this runs, currentPosition
                // still names the previous post.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageViews.get(currentPosition).releaseMedia();
                        currentPosition = position;
                        pageViews.get(position).bind(); // 绑定当前页面数据
                    }
                }, 500);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
        // 设置初始页面
        viewPager.setCurrentItem(currentPosition);
        // Selecting item 0 on a pager that already sits at 0 raises no page-selected event, so
        // start index 0 is bound here after 300 ms. Any other start index is bound through the
        // listener above.
        if(currentPosition == 0){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageViews.get(currentPosition).bind();
                }
            }, 300);
        }
        // Root container that the profile fragment is added into (tag "comment"), and the banner
        // shown when a download finishes.
        hotLayout = findViewById(R.id.rl_dynamic_hot);
        downloadCompleteLayout = findViewById(R.id.ll_dynamic_download_complete);
    }

    /**
     * Fills dynamicList and pageViews and reads the start index. It must run before
     * setupViewPager, whose adapter count and initial page depend on both.
     */
    private void loadDynamicList() {
        DynamicCache.getInstance();
        dynamicList = DynamicCache.getList();
        Intent intent = getIntent();
        // Start page comes from the "position" extra and falls back to 0 when the extra is
        // missing.
        currentPosition = intent.getIntExtra("position", 0);
        // One placeholder view is added once per post, so pageViews.size() equals
        // dynamicList.size(). The adapter swaps in real views as pages are instantiated.
        DynamicPageView pageView = new DynamicPageView(this);
        for (int i = 0; i < dynamicList.size(); i++) {
            pageViews.add(pageView);
        }
    }

    /**
     * Pager adapter whose page objects are the DynamicPageView instances themselves, looked up by
     * position in pageViews.
     */
    private class DynamicPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // If the stored view is still attached somewhere, every child of that parent is
            // removed, not just this one view.
            DynamicPageView pageView = pageViews.get(position);
            ViewGroup parent = (ViewGroup) pageView.getParent();

            if (parent != null) {
                parent.removeAllViews();
            }

            // 动态创建新视图并替换
            DynamicPageView newPageView = new DynamicPageView(HLDynamicViewPagerActivity_Hot.this);
            // A new page is attached and written back into slot position, so bind, releaseMedia
            // and destroyItem later act on the view the pager really shows.
            container.addView(newPageView);
            pageViews.set(position, newPageView);

            return newPageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches whatever view is stored at the slot now, which is the one instantiateItem
            // put there.
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check works because instantiateItem returns the view it added as the key
            // object.
            return object == view;
        }
    }

    /**
     * Downloads the media of the shown post from currentMediaUrl and currentMediaType. Without
     * write-storage permission it only asks for it with request code 100, and onPermissionsGranted
     * calls this method again.
     */
    private void downloadFile(){
        String[] perms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "需要權限", 100, perms);
        } else {
            // DownloadTask callbacks are handled through runOnUiThread before touching views, so
            // they also work when called off the main thread.
            DownloadTask downloadTask = new DownloadTask(currentMediaUrl, currentMediaType, this);
            downloadTask.setListener(new DownloadTask.DownloadListener() {
                @Override
                public void onComplete() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The completion banner stays for 1.5 seconds and is then hidden
                            // again.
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

                @Override
                public void onError(String message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failure toast shows the task's message after a fixed prefix.
                            Toast.makeText(HLDynamicViewPagerActivity_Hot.this, "下載失敗:" + message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            downloadTask.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are passed to EasyPermissions so that it can call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        // Some permissions have been granted
        Toast.makeText(this, "權限已開啟", Toast.LENGTH_SHORT).show();
        // Any grant restarts the download; the request code is not checked, so this is the path
        // that finishes a download that first had to ask for permission.
        downloadFile();
    }
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
        // Some permissions have been denied
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            // Only a permanent denial reaches this step, and it builds a PermissionRationaleDialog
            // with the denied list; an ordinary denial does nothing.
            new PermissionRationaleDialog(this, list); // 自定義方法來處理權限請求失敗後的操作
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the edit screen is handled. Its "modifiedText" extra becomes the
        // caption of the page at currentPosition through updateDescription.
        if(resultCode == RESULT_OK && requestCode == editRequestCode){
            Bundle bundle = data.getExtras();
            String t = bundle.getString("modifiedText");
            pageViews.get(currentPosition).updateDescription(t);
        }
    }

    /**
     * Back is handled in layers: an open profile fragment is closed first, then an open delete
     * confirmation, and only when neither is open does the screen save and finish.
     */
    @Override
    public void onBackPressed() {
        int count = 0;
        // Each attached fragment is compared with the one found by tag "comment"; matches are
        // removed and counted so the rest of the back handling is skipped.
        for(Fragment fragment : getSupportFragmentManager().getFragments()){
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("comment") == fragment) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
                count++;
            }
        }
        if(count == 0){
            // With no fragment closed, a visible delete confirmation on the current page is hidden
            // instead of leaving.
            if(pageViews.get(currentPosition).deletePopup.getVisibility() == View.VISIBLE){
                pageViews.get(currentPosition).deletePopup.setVisibility(View.GONE);
            }
            else {
                // Leaving stops the current media, saves the possibly changed list (follow and
                // like states, captions) to DynamicCache, and returns the launch intent with
                // "back"="back" as RESULT_OK.
                pageViews.get(currentPosition).releaseMedia();
                DynamicCache.getInstance().saveList(dynamicList);
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putString("back", "back");
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                // The transition is set right after finish so the slide animation applies to this
                // exit.
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_in_up);
            }
        }
    }

    /**
     * Pauses only the current page's video, and dismisses any open comment dialog; its dismiss
     * listener saves the draft into inputText.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(pageViews != null){
            pageViews.get(currentPosition).pauseVideo();
        }
        if(inputDialog != null){
            inputDialog.dismiss();
        }
    }

    /**
     * Restarts playback on the current page. resumeVideo skips pages whose video view is hidden or
     * has no player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(pageViews != null){
            pageViews.get(currentPosition).resumeVideo();
        }
    }

    /**
     * Builds a report dialog with stages inside one layout: option list, then reason picker, then
     * free-text box, then a success message. Each button moves between stages by switching the
     * visibility of these views.
     */
    private void showReportDialog(){
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_dynamic_option);
        LinearLayout ll_ability_option = dialog.findViewById(R.id.ll_aboutit_option);
        TextView tv_ability_report = dialog.findViewById(R.id.tv_aboutit_report);
        TextView tv_ability_cancel = dialog.findViewById(R.id.tv_aboutit_cancel);
        ConstraintLayout cl_ability_report = dialog.findViewById(R.id.cl_report_popup);
        ImageView iv_ability_report_bother = dialog.findViewById(R.id.iv_report_bother);
        ImageView iv_ability_report_violence = dialog.findViewById(R.id.iv_report_violence);
        ImageView iv_ability_report_steal = dialog.findViewById(R.id.iv_report_steal);
        ImageView iv_ability_report_porn = dialog.findViewById(R.id.iv_report_porn);
        ImageView iv_ability_report_other = dialog.findViewById(R.id.iv_report_other);
        TextView tv_ability_report_OK = dialog.findViewById(R.id.tv_report_ok);
        TextView tv_ability_report_NO = dialog.findViewById(R.id.tv_report_no);
        ConstraintLayout cl_reporttext_popup = dialog.findViewById(R.id.cl_reporttext_popup);
        TextView tv_reporttext_count = dialog.findViewById(R.id.tv_reporttext_count);
        TextView tv_reporttext_ok = dialog.findViewById(R.id.tv_reporttext_ok);
        TextView tv_reporttext_no = dialog.findViewById(R.id.tv_reporttext_no);
        EditText et_reporttext_info = dialog.findViewById(R.id.et_reporttext_info);
        TextView tv_reporttext_notext = dialog.findViewById(R.id.tv_reporttext_notext);
        TextView tv_report_success = dialog.findViewById(R.id.tv_report_success);
        // The report option hides the option list and shows the reason picker.
        tv_ability_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_ability_option.setVisibility(View.GONE);
                cl_ability_report.setVisibility(View.VISIBLE);
            }
        });
        tv_ability_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The five reason icons act as one choice: each sets reportReason to its number (1 to 5)
        // and gives the selected background only to itself, clearing the other four.
        iv_ability_report_bother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 1;
                iv_ability_report_bother.setBackgroundResource(R.drawable.aboutit_report_button_true);
                iv_ability_report_violence.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_steal.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_porn.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_other.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });
        iv_ability_report_violence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 2;
                iv_ability_report_bother.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_violence.setBackgroundResource(R.drawable.aboutit_report_button_true);
                iv_ability_report_steal.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_porn.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_other.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });
        iv_ability_report_steal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 3;
                iv_ability_report_bother.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_violence.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_steal.setBackgroundResource(R.drawable.aboutit_report_button_true);
                iv_ability_report_porn.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_other.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });
        iv_ability_report_porn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 4;
                iv_ability_report_bother.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_violence.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_steal.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_porn.setBackgroundResource(R.drawable.aboutit_report_button_true);
                iv_ability_report_other.setBackgroundResource(R.drawable.aboutit_report_button_false);
            }
        });
        iv_ability_report_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportReason = 5;
                iv_ability_report_bother.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_violence.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_steal.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_porn.setBackgroundResource(R.drawable.aboutit_report_button_false);
                iv_ability_report_other.setBackgroundResource(R.drawable.aboutit_report_button_true);
            }
        });
        // Confirming the reason moves on to the free-text stage.
        tv_ability_report_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cl_reporttext_popup.setVisibility(View.VISIBLE);
                cl_ability_report.setVisibility(View.GONE);
            }
        });
        tv_ability_report_NO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Only onTextChanged does work; it refreshes the counter on every edit.
        et_reporttext_info.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows the current length out of 100, for example "37/100" after 37
                // characters.
                tv_reporttext_count.setText(et_reporttext_info.getText().length() + "/100");
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Non-empty text shows the success message for 2 seconds and then closes the dialog. Empty
        // text shows a no-text hint for 2 seconds and keeps the dialog open.
        tv_reporttext_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(et_reporttext_info.getText().length() > 0){
                    cl_reporttext_popup.setVisibility(View.GONE);
                    tv_report_success.setVisibility(View.VISIBLE);
                    // A 2000 ms timer with 1000 ms ticks; the ticks do nothing, and only onFinish
                    // acts, once 2 seconds have passed.
                    CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
                        public void onTick(long millisUntilFinished) {

                        }
                        public void onFinish() {
                            tv_report_success.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    };
                    countDownTimer.start();
                }
                else{
                    tv_reporttext_notext.setVisibility(View.VISIBLE);
                    CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
                        public void onTick(long millisUntilFinished) {

                        }
                        public void onFinish() {
                            tv_reporttext_notext.setVisibility(View.GONE);
                        }
                    };
                    countDownTimer.start();
                }
            }
        });
        tv_reporttext_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * One pager page. The constructor inflates page_dynamic_hots and wires every control, and bind
     * later fills them from dynamicList.get(currentPosition). Handlers look up the post by
     * currentPosition when they run, not when they are created.
     */
    class DynamicPageView extends BaseItemView {
        private View itemView;
        private ConstraintLayout parentLayout;
        private HLVideoPlayerGLSurfaceView videoView;
        private ImageView imageView;
        private ImageView headView;
        private ImageView settingButton;
        private TextView nicknameView;
        private TextView titleView;
        private ImageView likeButton;
        private RelativeLayout likeLayout;
        private TextView likeCountView;
        private ConstraintLayout followLayout;
        private ImageView messageButton;
        private LinearLayout settingLayout;
        private LinearLayout settingEditLayout;
        private LinearLayout settingDeleteLayout;
        private LinearLayout settingCancelLayout;
        private RelativeLayout messageLayout;
        private ConstraintLayout deletePopup;
        private TextView deleteCancelView;
        private TextView deleteConfirmView;
        private LinearLayout downloadLayout;
        private ConstraintLayout completePopup;
        private TextView completeText;
        private ConstraintLayout failedPopup;
        private TextView datetimeView;
        private ImageView editBackground;
        private BottomPopup faceUrlDialog;
        private Button carmaButton;
        private Button memoryButton;
        private Button cancelButton;
        private ConstraintLayout titleLayout;

        /**
         * Looks up and wires all child views. The layout is inflated without a root and then added
         * to this view at the end.
         */
        public DynamicPageView(Context context) {
            super(context);
            itemView = LayoutInflater.from(context).inflate(R.layout.page_dynamic_hots, null);
            parentLayout = itemView.findViewById(R.id.rv_dynamic_vp_parent);
            // Handles vertical drags and taps on the page background. ACTION_DOWN must return
            // true, or this view gets no ACTION_UP to compare with.
            parentLayout.setOnTouchListener(new View.OnTouchListener() {

                int startY;
                int endY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startY = (int) event.getY();
                        // A touch while the settings menu is open closes it first.
                        if (settingLayout.getVisibility() == View.VISIBLE) {
                            hideSettingOptions(settingLayout);
                            startArrowRotation();
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A drop of more than 150 pixels closes the screen through the activity's
                        // back handling. Example: down at y=200, up at y=400 gives 200, which
                        // leaves; up at y=300 gives 100, which counts as a tap and toggles the
                        // caption.
                        endY = (int) event.getY();
                        // 向下滑動超過 150 像素則返回
                        if (endY - startY > 150) {
                            onBackPressed();
                        } else {
                            // A tap hides a visible caption. A hidden caption is shown again only
                            // when it has text, so an empty caption stays invisible.
                            if(titleView.getVisibility() == View.VISIBLE){
                                titleView.setVisibility(View.INVISIBLE);
                            }
                            else{
                                if(titleView.getText().length() == 0){
                                    titleView.setVisibility(View.INVISIBLE);
                                }
                                else{
                                    titleView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
            this.videoView = itemView.findViewById(R.id.vv_dynamic_vp_hot_video);
            // The creation callback only logs; playback is set up later in bind.
            videoView.setOnCreateCallback(new VideoPlayerGLSurfaceView.OnCreateCallback() {
                @Override
                public void createOK() {
                    Log.e("vv_dynamic_vp_hot_video", "createOK");
                }
            });
            this.imageView = itemView.findViewById(R.id.iv_dynamic_vp_hot_image);
            this.headView = itemView.findViewById(R.id.iv_dynamic_vp_hot_head);
            // Tapping the avatar opens CommentFragment for the author (argument "m_s_id") inside
            // rl_dynamic_hot, tagged "comment" so onBackPressed can find and remove it.
            headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    CommentFragment fragment = new CommentFragment();
                    fragment.setListener(new CommentFragment.CommentListener() {
                        @Override
                        public void onResult(String t) {
                            // The fragment reports "1" for followed and any other value for not
                            // followed. Every post by the same author gets that follow status so
                            // other pages match when they are bound.
                            if(t.equals("1")){
                                messageLayout.setVisibility(View.VISIBLE);
                                for(DynamicItem item : dynamicList){
                                    if(item.getUserId().equals(dynamicList.get(currentPosition).getUserId())){
                                        item.setFollowStatus("1");
                                    }
                                }
                                followLayout.setVisibility(View.GONE);
                            }
                            else{
                                messageLayout.setVisibility(View.GONE);
                                for(DynamicItem item : dynamicList){
                                    if(item.getUserId().equals(dynamicList.get(currentPosition).getUserId())){
                                        item.setFollowStatus("0");
                                    }
                                }
                                followLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onCancel(String t) {

                        }
                    });
                    Bundle bundle = new Bundle();
                    bundle.putString("m_s_id", dynamicList.get(currentPosition).getUserId());
                    fragment.setArguments(bundle);
                    transaction.add(R.id.rl_dynamic_hot, fragment, "comment");
                    transaction.commit();
                }
            });
            this.settingButton = itemView.findViewById(R.id.iv_dynamic_vp_hot_setting);
            // The settings button opens or closes the menu. For posts by other users,
            // showSettingOptions opens the report dialog instead.
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(settingLayout.getVisibility() == View.GONE){
                        showSettingOptions(settingLayout);
                    }
                    else{
                        hideSettingOptions(settingLayout);
                    }
                }
            });
            this.nicknameView = itemView.findViewById(R.id.tv_iv_dynamic_vp_hot_nickname);
            this.titleView = itemView.findViewById(R.id.tv_iv_dynamic_vp_hot_title);
            this.likeButton = itemView.findViewById(R.id.iv_dynamic_vp_hot_like);
            this.likeLayout = itemView.findViewById(R.id.rl_dynamic_vp_hot_like);
            // On another user's post, a tap sends a like toggle. On the viewer's own post, it
            // opens the list of likers for that post.
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!dynamicList.get(currentPosition).getUserId().equals(UserSession.getUserId())){
                        // The button stays disabled until a reply or failure comes back, so
                        // repeated taps cannot send overlapping requests.
                        likeButton.setEnabled(false);
                        likeLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_like_heartbeat));
                        // The post is captured at tap time, so the returned status lands on the
                        // post that was liked even if currentPosition moves before the reply.
                        final DynamicItem likedItem = dynamicList.get(currentPosition);
                        ApiClient.getInstance().likeDynamic(UserSession.getUserId(), UserSession.getToken(), dynamicList.get(currentPosition).getDyId(), "c", "", "", new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String returnValue = jsonObject.getString("returnValue");
                                    // Any reply that parses re-enables the button. Only
                                    // returnValue "0" changes state: the server's returned status
                                    // is stored and picks the empty heart ("0") or the filled one.
                                    likeButton.setEnabled(true);
                                    switch (returnValue) {
                                        case "0": {
                                            likedItem.setLikeStatus(jsonObject.getJSONObject("returnData").getString("status"));
                                            if(likedItem.getLikeStatus().equals("0")){
                                                likeButton.setImageResource(R.drawable.heart);
                                            }
                                            else{
                                                likeButton.setImageResource(R.drawable.heartfeedback);
                                            }
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A reply that is not valid JSON is logged, and the button is
                                    // still re-enabled.
                                    Log.e("JSONExDynamic_Like", e.toString());
                                    likeButton.setEnabled(true);
                                }
                            }
                            @Override
                            public void onFailure(String errorMessage, String errorCode) {
                                // A failed request shows the error code in a toast and the shared
                                // failure banner for 1.5 seconds.
                                Toast.makeText(HLDynamicViewPagerActivity_Hot.this, "按讚功能失敗，錯誤碼:" + errorCode, Toast.LENGTH_SHORT).show();
                                likeButton.setEnabled(true);
                                failedPopup.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        failedPopup.setVisibility(View.GONE);
                                    }
                                }, 1500);
                            }
                        });
                    }
                    else{
                        Intent intent = new Intent();
                        intent.setClass(HLDynamicViewPagerActivity_Hot.this, HLLikeListActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dy_id", dynamicList.get(currentPosition).getDyId());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
            this.likeCountView = itemView.findViewById(R.id.tv_dynamic_vp_hot_like_count);
            this.followLayout = itemView.findViewById(R.id.ll_dynamic_vp_hot_follow);
            // Hidden until bind decides, from ownership and follow status, whether the follow
            // control applies.
            followLayout.setVisibility(View.GONE);
            followLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The follow control toggles: status "1" sends an unfollow request ("fd"), and
                    // any other status sends a follow request ("fa") for the post's author.
                    if(dynamicList.get(currentPosition).getFollowStatus().equals("1")){
                        ApiClient.getInstance().followUser(UserSession.getUserId(), UserSession.getToken(), "fd", dynamicList.get(currentPosition).getUserId(), new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject message = new JSONObject(response);
                                    String returnValue = message.getString("returnValue");
                                    switch (returnValue) {
                                        case "0": {
                                            messageLayout.setVisibility(View.GONE);
                                            // After a successful unfollow, every post by this
                                            // author is marked "0" so pages bound later show the
                                            // follow control.
                                            for(DynamicItem item : dynamicList){
                                                if(item.getUserId().equals(dynamicList.get(currentPosition).getUserId())){
                                                    item.setFollowStatus("0");
                                                }
                                            }
                                            completePopup.setVisibility(View.VISIBLE);
                                            completeText.setText("取消追蹤成功");
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    completePopup.setVisibility(View.GONE);
                                                }
                                            }, 1500);
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e("JSONException_Fd", e.toString());
                                }
                            }

                            @Override
                            public void onFailure(String errorMessage, String errorCode) {
                                // Request failures show the failure banner for 2.5 seconds;
                                // nothing else changes.
                                failedPopup.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        failedPopup.setVisibility(View.GONE);
                                    }
                                }, 2500);
                            }
                        });
                    }
                    else{
                        // The author id is captured at tap time, so the follow status update and
                        // the FollowManager record use the author who was tapped even if the page
                        // changes before the reply.
                        final String followUserId = dynamicList.get(currentPosition).getUserId();
                        ApiClient.getInstance().followUser(UserSession.getUserId(), UserSession.getToken(), "fa", dynamicList.get(currentPosition).getUserId(), new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject message = new JSONObject(response);
                                    String returnValue = message.getString("returnValue");
                                    switch (returnValue) {
                                        case "0": {
                                            messageLayout.setVisibility(View.VISIBLE);
                                            for(DynamicItem item : dynamicList){
                                                if(item.getUserId().equals(followUserId)){
                                                    item.setFollowStatus("1");
                                                }
                                            }
                                            completePopup.setVisibility(View.VISIBLE);
                                            followLayout.setVisibility(View.GONE);
                                            completeText.setText("追蹤成功");
                                            // A successful follow is also recorded in
                                            // FollowManager, in addition to marking every post by
                                            // the author as "1".
                                            FollowManager.getInstance().addFollow(followUserId);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    completePopup.setVisibility(View.GONE);
                                                }
                                            }, 1500);
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e("JSONException_Fa", e.toString());
                                }
                            }

                            @Override
                            public void onFailure(String errorMessage, String errorCode) {
                                failedPopup.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        failedPopup.setVisibility(View.GONE);
                                    }
                                }, 2500);
                            }
                        });
                    }
                }
            });
            this.messageButton = itemView.findViewById(R.id.iv_dynamic_vp_hot_message);
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the comment dialog described in showInputDialog.
                    showInputDialog();
                }
            });
            this.settingLayout = itemView.findViewById(R.id.ll_dynamic_vp_hot_setting);
            this.settingEditLayout = itemView.findViewById(R.id.ll_dynamic_vp_hot_setting_edit);
            // Edit closes the menu and opens HLDynamicEditActivity with the post's ids, text and
            // file fields. The edited text returns through onActivityResult under editRequestCode.
            settingEditLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSettingOptions(settingLayout);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("m_id", dynamicList.get(currentPosition).getUserId());
                    bundle.putString("token", UserSession.getToken());
                    bundle.putString("dy_id", dynamicList.get(currentPosition).getDyId());
                    bundle.putString("dy_text", dynamicList.get(currentPosition).getDyText());
                    bundle.putString("file_name", dynamicList.get(currentPosition).getFileName());
                    bundle.putString("file_type", dynamicList.get(currentPosition).getFileType());
                    intent.putExtras(bundle);
                    intent.setClass(HLDynamicViewPagerActivity_Hot.this, HLDynamicEditActivity.class);
                    startActivityForResult(intent, editRequestCode);
                }
            });
            this.settingDeleteLayout = itemView.findViewById(R.id.ll_dynamic_vp_hot_setting_delete);
            // Delete only shows the confirmation popup; the request is sent from the confirm
            // button, and back press or cancel hides the popup.
            settingDeleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSettingOptions(settingLayout);
                    deletePopup.setVisibility(View.VISIBLE);
                }
            });
            this.settingCancelLayout = itemView.findViewById(R.id.ll_dynamic_vp_hot_setting_cancel);
            settingCancelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSettingOptions(settingLayout);
                }
            });
            this.messageLayout = itemView.findViewById(R.id.rv_dynamic_vp_hot_message);
            messageLayout.setVisibility(View.GONE);
            this.deletePopup = itemView.findViewById(R.id.ll_dynamic_delete_popup);
            this.deleteCancelView = itemView.findViewById(R.id.tv_dynamic_delete_popup_cancel);
            deleteCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deletePopup.setVisibility(View.GONE);
                }
            });
            this.deleteConfirmView = itemView.findViewById(R.id.tv_dynamic_delete_popup_confirm);
            // Confirm sends the delete with the post's author id, which is the viewer, because the
            // menu shows delete only on the viewer's own posts.
            deleteConfirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApiClient.getInstance().deleteDynamic(dynamicList.get(currentPosition).getUserId(), UserSession.getToken(), dynamicList.get(currentPosition).getDyId(), new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String returnValue = jsonObject.getString("returnValue");
                                switch (returnValue) {
                                    case "0": {
                                        // On "0" the post is removed from the list and the list is
                                        // saved. After the 1.5 second banner the list is saved
                                        // again and the screen finishes with RESULT_OK and "back",
                                        // so the pager is never shown again after the removal.
                                        dynamicList.remove(currentPosition);
                                        DynamicCache.getInstance().saveList(dynamicList);
                                        deletePopup.setVisibility(View.GONE);
                                        completePopup.setVisibility(View.VISIBLE);
                                        completeText.setText("動態已刪除");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                completePopup.setVisibility(View.GONE);
                                                DynamicCache.getInstance().saveList(dynamicList);
                                                Intent intent = getIntent();
                                                Bundle bundle = new Bundle();
                                                bundle.putString("back", "back");
                                                intent.putExtras(bundle);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_in_up);
                                            }
                                        }, 1500);
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage, String errorCode) {
                            // A failed delete keeps the post and the confirmation popup, and shows
                            // the failure banner for 2.5 seconds.
                            failedPopup.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    failedPopup.setVisibility(View.GONE);
                                }
                            }, 2500);
                        }
                    });
                }
            });
            // Its click listener is set in bind, where it is wired to downloadFile.
            this.downloadLayout = itemView.findViewById(R.id.ll_dynamic_vp_hot_setting_download);
            this.completePopup = itemView.findViewById(R.id.ll_camera_download_complete);
            completePopup.setVisibility(View.GONE);
            this.completeText = itemView.findViewById(R.id.tv_camera_download_complete);
            this.failedPopup = itemView.findViewById(R.id.ll_camera_upload_failed);
            this.datetimeView = itemView.findViewById(R.id.tv_iv_dynamic_vp_hot_datetime);
            this.editBackground = itemView.findViewById(R.id.iv_dynamic_vp_hot_editbackground);
            // Bottom sheet for attaching a file to a comment, opened from the comment dialog's
            // onShowPopup. Its buttons start an upload screen with a camera (for result) or a
            // memory picker, both addressed to the post's author and post id, or close the sheet.
            faceUrlDialog = new BottomPopup.BottomPopupBuilder()
                    .setContext(context)
                    .setLayout(R.layout.view_selet_faceurl)
                    .build();
            carmaButton = (Button) faceUrlDialog.findViewById(R.id.btnCarma);
            carmaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(HLDynamicViewPagerActivity_Hot.this, HLFileUpLoadChatRoomActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("m_id", UserSession.getUserId());
                    bundle.putString("m_r_id", dynamicList.get(currentPosition).getUserId());
                    bundle.putString("dy_id", dynamicList.get(currentPosition).getDyId());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, uploadRequestCode);
                    faceUrlDialog.dismiss();
                }
            });
            memoryButton = (Button) faceUrlDialog.findViewById(R.id.btnMemory);
            memoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HLDynamicViewPagerActivity_Hot.this, HLChatRoomUploadImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("m_r_id", dynamicList.get(currentPosition).getUserId());
                    bundle.putString("dy_id", dynamicList.get(currentPosition).getDyId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    faceUrlDialog.dismiss();
                }
            });
            cancelButton = (Button) faceUrlDialog.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    faceUrlDialog.dismiss();
                }
            });
            // Caption container; the caption itself is titleView.
            this.titleLayout = itemView.findViewById(R.id.cl_iv_dynamic_vp_hot_title);

            // The inflated layout becomes this page's only content. Because it was inflated with a
            // null root, the layout parameters on the layout's root are not applied.
            addView(itemView);
        }

        /**
         * Opens the comment input. The caption is hidden and a backdrop is shown while it is open.
         * The dialog is kept in the activity field inputDialog so that onPause can dismiss it.
         */
        private void showInputDialog() {
            titleView.setVisibility(View.INVISIBLE);
            editBackground.setVisibility(View.VISIBLE);
            // The dialog starts with the post's placeholder and with the saved draft, so text
            // typed before a dismissal reappears for the same post.
            inputDialog = new CommentDialog(itemView.getContext(), R.style.InputDialog, dynamicList.get(currentPosition).getPlaceholder(), inputText);
            inputDialog.setListener(new CommentDialog.CommentDialogListener() {
                @Override
                public void onShowPopup() {
                    // The attachment sheet opens at the bottom with zero offsets.
                    faceUrlDialog.show(R.layout.page_dynamic_hots, Gravity.BOTTOM, 0, 0);
                }

                @Override
                public void onBuyDiamond() {
                    startActivity(new Intent(getContext(), HLBuyDiamond.class));
                }

                @Override
                public void onSend(String s) {
                    // Sends comment s from the viewer to the post's author. On success the reply's
                    // returnData supplies a new coin balance and a new token, which replace the
                    // session values, so later requests use the refreshed token.
                    ApiClient.getInstance().leaveMessage(UserSession.getUserId(), dynamicList.get(currentPosition).getUserId(), UserSession.getToken(), dynamicList.get(currentPosition).getDyId(), s, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                UserSession.setRhinestoneCoin(jsonObject.getJSONObject("returnData").getString("m_rhinestone_coin"));
                                UserSession.setToken(jsonObject.getJSONObject("returnData").getString("token"));
                                completePopup.setVisibility(View.VISIBLE);
                                completeText.setText("留言成功");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        completePopup.setVisibility(View.GONE);
                                    }
                                }, 1500);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onFailure(String errorMessage, String errorCode) {
                            failedPopup.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    failedPopup.setVisibility(View.GONE);
                                }
                            }, 2500);
                        }
                    });

                }

                @Override
                public void onCancel() {
                    // Cancelling shows the caption again only when it has text.
                    if(titleView.getText().length() > 0){
                        titleView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Every close path restores the caption (if it has text), removes the backdrop and
            // saves the typed text as the draft in inputText.
            inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (titleView.getText().length() > 0) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    editBackground.setVisibility(View.GONE);
                    inputText = inputDialog.getEditText().getText().toString();
                }
            });
            // The dialog is widened to the full display width, and the soft input mode resizes it
            // so the keyboard does not cover the input.
            Display display = getWindowManager().getDefaultDisplay();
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
         * The menu applies only to the viewer's own posts, and it shows edit, delete and download
         * with the highlighted edit icon. Any other post gets the report dialog and no menu.
         */
        private void showSettingOptions(View layout) {
            if(dynamicList.get(currentPosition).getUserId().equals(UserSession.getUserId())){
                layout.setVisibility(View.VISIBLE);
                settingButton.setImageResource(R.drawable.editfeedback);
                settingEditLayout.setVisibility(View.VISIBLE);
                settingDeleteLayout.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
            }
            else{
                showReportDialog();
            }
        }
        /**
         * Builds a 100 ms rotation from 180 to 0 degrees about the view's centre that keeps its
         * end state.
         */
        private void startArrowRotation(){
            RotateAnimation rotate = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setFillAfter(true);
            rotate.setDuration(100);
        }
        /**
         * Hides the menu. The plain edit icon is restored only on the viewer's own posts, because
         * other posts use the morev3 icon set in bind.
         */
        private void hideSettingOptions(View layout) {
            layout.setVisibility(View.GONE);
            if(dynamicList.get(currentPosition).getUserId().equals(UserSession.getUserId())){
                settingButton.setImageResource(R.drawable.edit);
            }
        }
        /**
         * Fills the page from dynamicList.get(currentPosition). The work is posted with a 0 ms
         * delay, so it runs on a later pass of the main loop and reads currentPosition as it is
         * then.
         */
        @Override
        public void bind() {
            inputText = "";
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The type is recorded for downloadFile. Type "1" is played as video and "2"
                    // is shown as an image; any other type leaves both media views as they were.
                    currentMediaType = dynamicList.get(currentPosition).getFileType();
                    switch(dynamicList.get(currentPosition).getFileType()){
                        case "1": {
                            videoView.setVisibility(View.VISIBLE);
                            imageView.setVisibility(View.GONE);
                            videoView.setZOrderMediaOverlay(true);
                            videoView.setFitFullView(true);
                            // Resuming the GL view is needed before playback, and it is paired
                            // with onPause in releaseMedia.
                            videoView.onResume();
                            // The video address uses the viewer's id and token and appends ".mp4"
                            // to the post's file name; for file name "abc" it ends
                            // "&filename=abc.mp4". It is also stored for downloads.
                            String mediaUrl = ApiUrls.DYNAMIC_VIDEO_URL + "id=" + UserSession.getUserId() + "&token=" + UserSession.getToken() + "&filename=" + dynamicList.get(currentPosition).getFileName() + ".mp4";

                            currentMediaUrl = mediaUrl;
                            videoView.setVideoUri(Uri.parse(mediaUrl), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                @Override
                                public void playPrepared(MediaPlayer mp) {
                                    // Playback starts once prepared, and it restarts on
                                    // completion, so the video loops until releaseMedia.
                                    mp.start();
                                }
                            }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                @Override
                                public void playComplete(MediaPlayer mp) {
                                    mp.start();
                                }
                                @Override
                                public boolean playFailed(MediaPlayer mp, int what, int extra) {
                                    Log.e("playFailed", "playFailed");
                                    // Returning true reports the playback error as handled; the
                                    // failure is only logged.
                                    return true;
                                }
                            });
                            break;
                        }
                        case "2": {
                            imageView.setVisibility(View.VISIBLE);
                            // The image address uses "m_id" rather than "id", appends ".png" and
                            // adds the file type as "type". skipMemoryCache makes Glide skip its
                            // memory cache for this load.
                            String mediaUrl = ApiUrls.DYNAMIC_IMAGE_URL + "m_id=" + UserSession.getUserId() +  "&token=" + UserSession.getToken() + "&filename=" + dynamicList.get(currentPosition).getFileName() + ".png&type=" + dynamicList.get(currentPosition).getFileType();
                            Glide.with(itemView)
                                    .load(mediaUrl)
                                    .apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform().skipMemoryCache(true))
                                    .into(imageView);
                            videoView.setVisibility(View.GONE);
                            currentMediaUrl = mediaUrl;
                            break;
                        }
                    }
                    // The author avatar is loaded with a circle crop.
                    Glide.with(itemView)
                            .load(dynamicList.get(currentPosition).getHeadUrl().toString())
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(headView);
                    nicknameView.setText(dynamicList.get(currentPosition).getNickname());
                    // The stored time "yyyy-MM-dd HH:mm:ss" is shown as month, day and hour:minute
                    // with Chinese month and day markers. If parsing fails, the view keeps its
                    // previous text.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat outputFormat = new SimpleDateFormat("MM月dd日 HH:mm");

                    try {
                        Date date = inputFormat.parse(dynamicList.get(currentPosition).getDatetime());
                        datetimeView.setText(outputFormat.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    titleView.setText(dynamicList.get(currentPosition).getDyText());
                    // An empty caption is hidden. A non-empty one keeps whatever visibility it
                    // had, so the tap toggle on the page stays in control.
                    if(titleView.getText().length() == 0){
                        titleView.setVisibility(View.INVISIBLE);
                    }
                    if(dynamicList.get(currentPosition).getLikeStatus().equals("0")){
                        likeButton.setImageResource(R.drawable.heart);
                    }
                    else{
                        likeButton.setImageResource(R.drawable.heartfeedback);
                    }
                    // On the viewer's own post, follow is hidden and the message row shows without
                    // its button. The heart is forced to filled whatever the like status, and the
                    // like count is shown. On other posts, follow status "0" shows the follow
                    // control and hides the message row, and any other value does the reverse.
                    if(dynamicList.get(currentPosition).getUserId().equals(UserSession.getUserId())){
                        settingButton.setVisibility(View.VISIBLE);
                        settingButton.setImageResource(R.drawable.edit);
                        followLayout.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.VISIBLE);
                        messageButton.setVisibility(View.INVISIBLE);
                        likeButton.setImageResource(R.drawable.heartfeedback);
                        likeCountView.setText(dynamicList.get(currentPosition).getLikeCount());
                    }
                    else{
                        settingButton.setVisibility(View.VISIBLE);
                        settingButton.setImageResource(R.drawable.morev3);
                        if(dynamicList.get(currentPosition).getFollowStatus().equals("0")){
                            messageLayout.setVisibility(View.GONE);
                            followLayout.setVisibility(View.VISIBLE);
                        }
                        else{
                            messageLayout.setVisibility(View.VISIBLE);
                            followLayout.setVisibility(View.GONE);
                        }
                    }
                    // The download handler closes the menu and downloads currentMediaUrl, which
                    // this bind has just set.
                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideSettingOptions(settingLayout);
                            downloadFile();
                        }
                    });
                }
            }, 0);
        }

        /**
         * Stops this page's media before another page takes over or the screen closes. The video
         * view is made invisible after release, so pauseVideo, resumeVideo and a second
         * releaseMedia skip it until bind shows it again.
         */
        public void releaseMedia() {
            if (videoView.getVisibility() == View.VISIBLE) {
                videoView.release();
                videoView.onPause();
                videoView.setVisibility(View.INVISIBLE);
            }
            if (imageView.getVisibility() == View.VISIBLE) {
                // Clearing the Glide request for the image frees its load and bitmap.
                Glide.with(itemView).clear(imageView);
            }
        }

        /**
         * Pausing needs a visible video view with a player; image posts and released pages do
         * nothing.
         */
        public void pauseVideo(){
            if(videoView.getVisibility() == View.VISIBLE && videoView.getPlayer() != null){
                videoView.getPlayer().pause();
            }
        }

        /**
         * Uses the same check as pauseVideo before restarting the player.
         */
        public void resumeVideo(){
            if(videoView.getVisibility() == View.VISIBLE && videoView.getPlayer() != null){
                videoView.getPlayer().start();
            }
        }

        /**
         * Stores the edited text in the current post. The view is updated only when the caption
         * already has text, so a post whose caption was empty shows the new text on its next bind.
         */
        public void updateDescription(String text){
            dynamicList.get(currentPosition).setDyText(text);
            if(titleView.getText().length() > 0){
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(dynamicList.get(currentPosition).getDyText());
            }
        }
    }
}
