/*
 * Shows the signed-in member's own profile screen: a header filled from the member-info API, a
 * swipe-to-refresh action, and a tabbed pager whose pages list the member's posts, purchased items
 * and unlocked chats. The stored VIP level decides which tabs exist. Each page's constructor
 * starts its own load, and each load builds a fresh ItemAdapter that reads the fragment's list
 * fields directly. Changing the face or cover photo is a chain of steps: a tap records imageType,
 * then camera or gallery, then onActivityResult, cropImage, a UCrop result, a preview dialog, and
 * finally FaceCoverUploader on a worker thread.
 */
package com.cysavo.smeeth.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseFragment;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.FaceCoverUploader;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.PopupDialog;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.indicator.LineIndicator;
import com.cysavo.smeeth.logic.indicator.TabLineIndicator;
import com.cysavo.smeeth.logic.listener.DismissListener;
import com.cysavo.smeeth.logic.xmltool.HLAboutMeDynamicViewPager;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.DynamicWallDialogFragment;
import com.cysavo.smeeth.ui.dialog.EditIntroductionDialogFragment;
import com.cysavo.smeeth.ui.dialog.ModifyNicknameDialog;
import com.yalantis.ucrop.UCrop;

import api.model.BannerListResponse;
import api.model.ItemListResponse;
import api.model.ShopInfo;
import api.model.UserProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import pub.devrel.easypermissions.EasyPermissions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile fragment that owns the header views, the tab pages and the image-change flow. It
 * overrides refreshData from BaseFragment so the host can ask for a full reload.
 */
public class AboutMeFragment extends BaseFragment {
    /**
     * Host activity, stored in onAttach. It is cast to FragmentActivity for dialogs and used for
     * runOnUiThread in upload callbacks. The handlers that open dialogs check it for null before
     * use.
     */
    private Activity activity;
    /**
     * Raw "count" string from the chat-unlock response. ItemAdapter parses it as the grid's item
     * count, so it must hold a decimal integer.
     */
    private String chatCount;
    /**
     * Detail list of the group currently being parsed in loadChats. It is replaced for each group,
     * and the group keeps its own reference through setDetails.
     */
    private ArrayList<BannerListResponse.BannerGroup.BannerItem> chatDetails;
    /**
     * Every chat group from the last loadChats, in server order. The single BannerListResponse in
     * chatList also holds this same list as its banners.
     */
    private ArrayList<BannerListResponse.BannerGroup> chatItems;
    private ArrayList<BannerListResponse> chatList;
    private String dynamicCount;
    /**
     * Posts from the last loadDynamics. The posts adapter indexes it by position, and a post click
     * turns every entry into a UserProfile.
     */
    private ArrayList<ShopInfo> dynamicList;
    /**
     * Shared Glide options for post thumbnails: center crop, downloading placeholder and error
     * image, high priority, and full disk caching.
     */
    private RequestOptions glideOptions;
    /**
     * "1" for the face photo and "2" for the cover. The tap on either image sets it. cropImage
     * reads it for the aspect ratio, the uploader receives it, and the success callback reads it
     * to choose which view gets the new bitmap.
     */
    private String imageType;
    /**
     * Accumulated income string from the profile response. The non-VIP income dialog receives it
     * as its "income" argument.
     */
    private String income;
    /**
     * The navigation branches of the click handler reassign this field and the transaction below
     * each time they add a fragment.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private NoticeToast toast;
    private TextView toastText;
    private SwipeRefreshLayout refreshLayout;
    private ImageView settingButton;
    private ImageView mailButton;
    private ImageView genderIcon;
    private TextView diamondCountText;
    private ImageView coverImage;
    private ImageView faceImage;
    private TextView nicknameText;
    private ImageView nameEditButton;
    private TextView idText;
    private TextView introText;
    private ImageView introEditButton;
    private TextView fansCountText;
    private TextView followCountText;
    private LinearLayout fansButton;
    private LinearLayout followButton;
    private LinearLayout buyButton;
    private RelativeLayout incomeButton;
    private MagicIndicator tabIndicator;
    private HLAboutMeDynamicViewPager viewPager;
    private List<String> tabTitleList;
    private String[] tabTitles;
    private ArrayList<RelativeLayout> pages;
    private DynamicPage dynamicPage;
    private BuyPage buyPage;
    private ChatPage chatPage;
    private ItemAdapter dynamicAdapter;
    private ItemAdapter purchaseAdapter;
    private ItemAdapter chatAdapter;
    private PopupDialog selectDialog;
    private TextView lensOption;
    private TextView fileOption;
    private TextView cancelOption;
    /**
     * Mirrors chatList for purchases: one ItemListResponse, added once per group, whose items list
     * is purchaseItems.
     */
    private ArrayList<ItemListResponse> purchaseList;
    private ArrayList<ItemListResponse.ItemGroup> purchaseItems;
    private ArrayList<ItemListResponse.ItemGroup.ItemDetail> purchaseDetails;
    /**
     * Raw "count" string from the purchases response, used as the purchase grid's item count.
     */
    private String purchaseCount;
    private ProgressDialog progressDialog;
    /**
     * Destination file URI passed to UCrop as its output.
     */
    private Uri croppedUri;
    /**
     * File URI the camera writes its photo to. Request code 100 reads it back here because the
     * camera's result intent is not used for the location.
     */
    private Uri cropFileUri;
    /**
     * "SG_check" from the profile. It is also written to SessionStore as the VIP level and
     * forwarded to the settings dialog.
     */
    private String sgCheck;
    private String faceUrl;
    /**
     * Cropped image decoded for the preview dialog. The upload success callback reuses it to
     * update the face or cover view without a new download.
     */
    private Bitmap selectedBitmap;
    /**
     * Receives "0" when the mail screen is opened at tier "1", and "1" when the profile reports
     * unread mail. It must be set before either can happen.
     */
    private MailReadListener callback;
    private RefreshListener refreshListener;
    /**
     * Used after the nickname and introduction dialogs close. It reloads all four data sources,
     * since an edit can change header text.
     */
    private DismissListener introDismissListener = new DismissListener() {
        @Override
        public void onDismiss() {
            loadUserInfo();
            loadDynamics();
            loadPurchases();
            loadChats();
            // The loads are asynchronous, so the spinner is stopped right away rather than when
            // the responses arrive.
            refreshLayout.setRefreshing(false);
        }
    };
    /**
     * Used after the post wall opened from the posts grid closes. Only posts are reloaded, because
     * likes or unlocks made there affect only that list.
     */
    private DismissListener dynamicDismissListener = new DismissListener() {
        @Override
        public void onDismiss() {
            loadDynamics();
        }
    };
    /**
     * One listener serves every header control and the three options of the upload-source dialog,
     * dispatching on the clicked view's id.
     */
    private View.OnClickListener clickListener = (View v) -> {
        switch (v.getId()) {
            case R.id.iv_aboutme_setting: {
                Bundle mBundle = new Bundle();
                // The settings dialog receives the SG_check value from the last profile load. It
                // is null until a profile response has been parsed.
                mBundle.putString("SG_check", sgCheck);
                AboutMeSettingDialogFragment fragmentAboutMeSettingDialog = new AboutMeSettingDialogFragment();
                fragmentAboutMeSettingDialog.setArguments(mBundle);
                fragmentAboutMeSettingDialog.show(getFragmentManager(), "");
                break;
            }
            case R.id.iv_aboutme_mail: {
                // At tier "1" the host is told the mail has been read, and the icon switches to
                // the read state before the mail screen opens.
                if (SessionStore.getTier().equals("1")) {
                    callback.onMailRead("0");
                }
                mailButton.setBackgroundResource(R.drawable.mail_read);
                AboutMeMailFragment fragmentAboutMeMail = new AboutMeMailFragment();
                fragmentManager = getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // add, not replace: the mail screen is layered inside cl_myself_view while this
                // fragment stays underneath. The same holds for the fans and follow screens.
                fragmentTransaction.add(R.id.cl_myself_view, fragmentAboutMeMail, "mail");
                fragmentTransaction.commit();
                break;
            }
            case R.id.iv_aboutme_cover: // 封面按鈕
                // imageType must be recorded before the source dialog opens, because cropping and
                // upload happen later and read it.
                imageType = "2";
                selectDialog.showAt(R.layout.fragment_hlabout_me, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.iv_aboutme_face: // 個人照片按鈕
                imageType = "1";
                selectDialog.showAt(R.layout.fragment_hlabout_me, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.tv_aboutme_nickname: { // 暱稱文字TextView
                // return rather than break: without a host activity there is no fragment manager
                // to show the dialog with.
                if (null == activity) return;

                Bundle mBundle = new Bundle();
                // The dialog is prefilled with the current nickname, trimmed of surrounding
                // whitespace.
                mBundle.putString("m_nickName", String.valueOf(nicknameText.getText()).trim());
                ModifyNicknameDialog fragmentModifyNickname = new ModifyNicknameDialog();
                fragmentModifyNickname.setArguments(mBundle);
                fragmentModifyNickname.show(((FragmentActivity) activity).getSupportFragmentManager(), "hlModifyNicknameDialogFragment");
                // The listener is attached after show(). A save followed by dismissal then
                // triggers the full reload through introDismissListener.
                fragmentModifyNickname.setListener(introDismissListener);
                break;
            }
            // Same dialog as tapping the nickname text, so the pencil icon and the text behave
            // identically.
            case R.id.iv_aboutme_name_edit: { // 編輯暱稱按鈕
                if (null == activity) return;

                Bundle mBundle2 = new Bundle();
                mBundle2.putString("m_nickName", String.valueOf(nicknameText.getText()).trim());
                ModifyNicknameDialog fragmentModifyNickname2 = new ModifyNicknameDialog();
                fragmentModifyNickname2.setArguments(mBundle2);
                fragmentModifyNickname2.show(((FragmentActivity) activity).getSupportFragmentManager(), "hlModifyNicknameDialogFragment");
                fragmentModifyNickname2.setListener(introDismissListener);
                break;
            }
            case R.id.tv_aboutme_id: { // ID文字TextView
                // Tapping the ID copies its shown text and confirms with a toast that includes the
                // copied value.
                copyToClipboard(idText.getText().toString());
                break;
            }
            // The text view and the pencil icon below both open the introduction editor, prefilled
            // with the current text.
            case R.id.tv_aboutme_info: { // 簡介文字TextView
                if (null == activity) return;

                Bundle mBundle = new Bundle();
                mBundle.putString("info", introText.getText().toString());
                EditIntroductionDialogFragment fragmentEditIntroduction = new EditIntroductionDialogFragment();
                fragmentEditIntroduction.setArguments(mBundle);
                fragmentEditIntroduction.show(((FragmentActivity) activity).getSupportFragmentManager(), "hlEditIntroductionDialogFragment");
                fragmentEditIntroduction.setDismissListener(introDismissListener);
                break;
            }
            case R.id.iv_aboutme_info_edit: { // 編輯簡介按鈕
                if (null == activity) return;

                Bundle mBundle = new Bundle();
                mBundle.putString("info", introText.getText().toString());
                EditIntroductionDialogFragment fragmentEditIntroduction = new EditIntroductionDialogFragment();
                fragmentEditIntroduction.setArguments(mBundle);
                fragmentEditIntroduction.show(((FragmentActivity) activity).getSupportFragmentManager(), "hlEditIntroductionDialogFragment");
                fragmentEditIntroduction.setDismissListener(introDismissListener);
                break;
            }
            // Fans and follow lists both receive the signed-in member's id as "m_s_id", so they
            // always show this member's own relations.
            case R.id.ll_fans_btn: { // 粉絲按鈕
                Bundle mBundle = new Bundle();
                mBundle.putString("m_s_id", SessionStore.getMemberId());
                Fragment fragmentFans = new FansFragment();
                fragmentFans.setArguments(mBundle);
                fragmentManager = getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.cl_myself_view, fragmentFans, "fans");
                fragmentTransaction.commit();
                break;
            }
            case R.id.ll_follow_btn: {// 追蹤者按鈕
                Bundle mBundle = new Bundle();
                mBundle.putString("m_s_id", SessionStore.getMemberId());
                Fragment fragmentFollow = new FollowFragment();
                fragmentFollow.setArguments(mBundle);
                fragmentManager = getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.cl_myself_view, fragmentFollow, "follow");
                fragmentTransaction.commit();
                break;
            }
            case R.id.ll_aboutme_buy: // 購買按鈕
                startActivity(new Intent(getContext(), HLPayStoreActivity.class));
                break;
            case R.id.rl_income_btn: // 收益按鈕
                // VIP level "1" opens IncomeFragment, whose chat action is forwarded to
                // refreshListener. Any other level gets the simpler IncomeDialogFragment built
                // from the stored income string.
                if (SessionStore.getVipLevel().equals("1")) {
                    IncomeFragment incomeFragment = new IncomeFragment();
                    incomeFragment.show(getFragmentManager(), "");
                    incomeFragment.setChatListener(() -> refreshListener.onRefresh());
                } else {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("income", income);
                    IncomeDialogFragment fragmentIncome = new IncomeDialogFragment();
                    fragmentIncome.setArguments(mBundle);
                    fragmentIncome.show(getFragmentManager(), "");
                }
                break;
            case R.id.tvVsu_Lens:
                // takePhoto may only request permissions instead of opening the camera. The dialog
                // is dismissed in both cases, so the user taps the image again after granting.
                takePhoto();
                selectDialog.dismiss();
                break;
            case R.id.tvVsu_File:
                pickImage();
                selectDialog.dismiss();
                break;
            case R.id.tvVsu_Cancel:
                selectDialog.dismiss();
                break;
        }
    };

    /**
     * Both callbacks return false, so Glide carries on with its default handling: the loaded
     * drawable or the error drawable is set on the target.
     */
    private RequestListener<Drawable> glideListener = new RequestListener<Drawable>() {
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
     * Static, so the one-second throttle in isThrottled is shared by every instance and by all
     * three grids' click handlers.
     */
    private static long lastClickTime;


    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay.
     */
    public AboutMeFragment() {
    }

    /**
     * Older entry point taking an Activity. Both overloads store the host so later code can use it
     * as an Activity.
     */
    @Override
    public void onAttach(Activity attachedActivity) {
        super.onAttach(attachedActivity);
        activity = attachedActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host context is an Activity, which holds for fragments hosted by a
        // FragmentActivity.
        activity = (Activity) context;
    }

    /**
     * Handles the three steps of the image flow in order: camera (100) or gallery (200), then the
     * UCrop result. A cancelled or failed step returns early and leaves the face, cover and stored
     * URIs as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case 100:
                // The camera wrote to cropFileUri set in takePhoto, so that file becomes the crop
                // source.
                cropImage(cropFileUri);
                break;

            case 200:
                // The gallery returns the picked image as the intent's data URI. A missing URI
                // ends the flow silently.
                if (data.getData() != null) {
                    cropImage(data.getData());
                }
                break;

            case UCrop.REQUEST_CROP:
                // UCrop's output is the croppedUri file created in cropImage. It is shown in a
                // preview dialog with Cancel and Upload buttons.
                Uri resultUri = UCrop.getOutput(data);
                String imagePath = resultUri.toString();
                BitmapFactory.decodeFile(imagePath);
                Dialog mPopDialog = new Dialog(getContext(), R.style.SmeethDialogFragment);
                mPopDialog.setContentView(R.layout.aboutme_edit_face);
                ImageView mImageUpload;
                mImageUpload = mPopDialog.findViewById(R.id.iv_aboutme_edit_face);
                Button btCancel = mPopDialog.findViewById(R.id.edit_cancel);
                Button btUpload = mPopDialog.findViewById(R.id.edit_upload);
                // If reading the cropped image throws IOException, the preview stays empty and
                // selectedBitmap keeps its previous value.
                try {
                    selectedBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), resultUri);
                    mImageUpload.setImageBitmap(selectedBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                btCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPopDialog.dismiss();
                    }
                });

                btUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The upload runs on its own thread, and each callback switches to the UI
                        // thread before showing a toast or touching image views. It starts once
                        // the progress dialog below is up, so a quick reply closes that dialog.
                        Thread upload = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A new uploader is created for each Upload tap, so callbacks from
                                // an earlier attempt stay tied to their own instance.
                                FaceCoverUploader mFaceCoverUploader = new FaceCoverUploader();
                                mFaceCoverUploader.setCallback(new FaceCoverUploader.UploadCallback() {
                                    @Override
                                    public void onError(String errMsg) {
                                        // On failure both the progress dialog and the preview
                                        // close, and a failure toast is shown.
                                        progressDialog.dismiss();
                                        mPopDialog.dismiss();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(getResources().getString(R.string.uploadFail));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(String successMsg) {
                                        progressDialog.dismiss();
                                        mPopDialog.dismiss();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(getResources().getString(R.string.uploadSuccess));
                                                // A new face is circle-cropped through Glide with
                                                // the shared listener. A new cover is set directly
                                                // with CENTER_CROP to match how the cover is first
                                                // loaded.
                                                if (imageType.equals("1")) {
                                                    RequestBuilder<Drawable> requestBuilder = Glide.with(HLApplication.getAppContext()).load(selectedBitmap).error(R.drawable.downloading_square);
                                                    RequestOptions requestOptions = RequestOptions.circleCropTransform();
                                                    RequestBuilder resource = requestBuilder.apply(requestOptions);
                                                    resource.listener(glideListener);
                                                    resource.into(faceImage);
                                                } else {
                                                    coverImage.setImageBitmap(selectedBitmap);
                                                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                }
                                            }
                                        });
                                    }
                                });
                                // Sends the cropped file's path together with the member id, the
                                // stored token and imageType, which tells the server whether the
                                // file is a face or a cover.
                                mFaceCoverUploader.uploadFaceCover(resultUri.getPath(), SessionStore.getMemberId(), SessionStore.getDecodedPayload(), imageType);
                            }
                        });
                        // Not cancelable by touch or back, so the user waits until a callback
                        // dismisses it.
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("上傳中..請稍等");
                        progressDialog.show();
                        upload.start();
                    }
                });
                mPopDialog.show();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_hlabout_me, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the header each time the fragment starts. On the first show this repeats the
        // load that onViewCreated also makes.
        loadUserInfo();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // FLAG_SECURE blocks screenshots and display on non-secure screens for the whole host
        // window. This class never clears it.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        glideOptions = new RequestOptions().centerCrop().placeholder(R.drawable.downloading_square).error(R.drawable.downloading_square).priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.ALL);
        //顯示Toast
        NoticeToast.Builder NoticeToastBuilder = new NoticeToast.Builder(activity);
        NoticeToastBuilder.setGravity(Gravity.CENTER, 0, 0);
        NoticeToastBuilder.setContentView(R.layout.view_toast_notice);
        toast = NoticeToastBuilder.build();
        toastText = (TextView) toast.getView(R.id.tvVtn_NoticeText);

        // Bottom dialog offering camera, gallery or cancel. Its options are wired to clickListener
        // so the tvVsu_ cases handle them.
        PopupDialog.Builder builder = new PopupDialog.Builder();
        builder.setContext(getContext());
        builder.setContentView(R.layout.view_select_upload);
        selectDialog = builder.build();

        lensOption = (TextView) selectDialog.getView(R.id.tvVsu_Lens);
        lensOption.setOnClickListener(clickListener);
        fileOption = (TextView) selectDialog.getView(R.id.tvVsu_File);
        fileOption.setOnClickListener(clickListener);
        cancelOption = (TextView) selectDialog.getView(R.id.tvVsu_Cancel);
        cancelOption.setOnClickListener(clickListener);

        ConstraintLayout mConstraintLayout = view.findViewById(R.id.cl_myself_view);
        refreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
        buyButton = view.findViewById(R.id.ll_aboutme_buy);
        settingButton = view.findViewById(R.id.iv_aboutme_setting);
        mailButton = view.findViewById(R.id.iv_aboutme_mail);
        genderIcon = view.findViewById(R.id.iv_abomte_gender);
        diamondCountText = view.findViewById(R.id.tv_aboutme_diamond_count);
        coverImage = view.findViewById(R.id.iv_aboutme_cover);
        faceImage = view.findViewById(R.id.iv_aboutme_face);
        nicknameText = view.findViewById(R.id.tv_aboutme_nickname);
        nameEditButton = view.findViewById(R.id.iv_aboutme_name_edit);
        idText = view.findViewById(R.id.tv_aboutme_id);
        introText = view.findViewById(R.id.tv_aboutme_info);
        introEditButton = view.findViewById(R.id.iv_aboutme_info_edit);
        fansCountText = view.findViewById(R.id.tv_aboutme_fans_count);
        followCountText = view.findViewById(R.id.tv_aboutme_follow_count);
        fansButton = view.findViewById(R.id.ll_fans_btn);
        followButton = view.findViewById(R.id.ll_follow_btn);
        incomeButton = view.findViewById(R.id.rl_income_btn);

        tabIndicator = view.findViewById(R.id.tl_aboutme);
        viewPager = view.findViewById(R.id.aboutme_viewpager);

        // View Click Listener
        buyButton.setOnClickListener(clickListener);
        settingButton.setOnClickListener(clickListener);
        mailButton.setOnClickListener(clickListener);
        coverImage.setOnClickListener(clickListener);
        faceImage.setOnClickListener(clickListener);
        fansButton.setOnClickListener(clickListener);
        followButton.setOnClickListener(clickListener);



        incomeButton.setOnClickListener(clickListener);
        nicknameText.setOnClickListener(clickListener);
        nameEditButton.setOnClickListener(clickListener);
        idText.setOnClickListener(clickListener);
        introText.setOnClickListener(clickListener);
        introEditButton.setOnClickListener(clickListener);

        // Shows the unread mail icon from the stored tier before the profile response arrives.
        // loadUserInfo may later set it again.
        if (!SessionStore.getTier().equals("0")) {
            mailButton.setBackgroundResource(R.drawable.mail_unread);
        }

        // Pull-to-refresh reloads the same four sources as introDismissListener.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUserInfo();
                loadDynamics();
                loadPurchases();
                loadChats();
                refreshLayout.setRefreshing(false);
            }
        });

        // Tabs depend on the VIP level stored at this moment. "0" gives purchases and chats, "1"
        // adds posts in front. Any other value leaves pages empty and tabTitleList null, so both
        // the pager and the navigator report zero tabs.
        pages = new ArrayList<>();
        if (SessionStore.getVipLevel().equals("0")) {
            // Each page constructor starts its own load, so creating the pages also fetches their
            // data.
            buyPage = new BuyPage(getContext());
            chatPage = new ChatPage(getContext());
            tabTitles = new String[]{"已購項目", "聊天解鎖"};
            tabTitleList = Arrays.asList(tabTitles);
            // Insertion order sets the pager order, and it must match the tabTitles order so each
            // tab title sits over its page.
            pages.add(0, buyPage);
            pages.add(1, chatPage);
        } else if (SessionStore.getVipLevel().equals("1")) {
            dynamicPage = new DynamicPage(getContext());
            buyPage = new BuyPage(getContext());
            chatPage = new ChatPage(getContext());
            tabTitles = new String[]{"個人動態", "已購項目", "聊天解鎖"};
            pages.add(0, dynamicPage);
            pages.add(1, buyPage);
            pages.add(2, chatPage);
            tabTitleList = Arrays.asList(tabTitles);
        }

        viewPager.setAdapter(new TabPagerAdapter());
        // A limit of 3 keeps all pages (at most three) attached, so their RecyclerViews are not
        // torn down when switching tabs.
        viewPager.setOffscreenPageLimit(3);

        CommonNavigator tabNavigator = new CommonNavigator(getContext());
        // Adjust mode spreads the tab titles evenly across the indicator's width instead of
        // letting them scroll.
        tabNavigator.setAdjustMode(true);
        tabNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // tabTitleList is null when the VIP level matched neither branch, so the navigator
                // shows no tabs.
                return tabTitleList == null ? 0 : tabTitleList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView titleView = new net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView(context);
                titleView.setText(tabTitleList.get(index));
                titleView.setTextSize(15);
                titleView.setNormalColor(getResources().getColor(android.R.color.white));
                titleView.setSelectedColor(getResources().getColor(android.R.color.white));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a title moves the pager. ViewPagerHelper below moves the
                        // indicator in turn.
                        viewPager.setCurrentItem(index);
                    }
                });

                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LineIndicator indicator = new TabLineIndicator(context);
                indicator.setMode(2);
                // The underline is 2dp high and 50dp wide with square corners. Its leading edge
                // accelerates and its trailing edge decelerates while sliding between tabs.
                indicator.setLineHeight(UIUtil.dip2px(context, 2));
                indicator.setLineWidth(UIUtil.dip2px(context, 50));
                indicator.setRoundRadius(UIUtil.dip2px(context, 0));
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));

                return indicator;
            }
        });

        tabIndicator.setNavigator(tabNavigator);
        // Binding forwards the pager's scroll and selection events so the indicator follows
        // swipes.
        ViewPagerHelper.bind(tabIndicator, viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                viewPager.updatePage(i);
            }
        });

        loadUserInfo();
    }

    /**
     * The page views themselves serve as the pager's item keys, so isViewFromObject compares them
     * by identity.
     */
    private class TabPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView title = new TextView(container.getContext());
            title.setText(tabTitleList.get(position));
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.BLACK);
            title.setTextSize(24);

            // The stored page view is attached and returned as the key. destroyItem detaches that
            // same view, and the next instantiate re-attaches it with its state intact.
            container.addView(pages.get(position));

            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * One adapter class for three grids: type 0 shows posts from dynamicList, 1 purchases from
     * purchaseList, 2 chat unlocks from chatList. It reads those fragment fields at bind time, and
     * its size is the server's count string, not a list length.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private String count;
        private int type;

        public ItemAdapter(Context context, String count, int type) {
            this.count = count;
            this.type = type;
            NoticeToast.Builder NoticeToastBuilder = new NoticeToast.Builder(context);
            NoticeToastBuilder.setGravity(Gravity.CENTER, 0, 0);
            NoticeToastBuilder.setContentView(R.layout.view_toast_notice);
            NoticeToastBuilder.build();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type comes from the adapter's fixed type, not from the position, so every
            // cell in one grid uses the same layout. Unknown types fall back to 0.
            if (type == 1) {
                return 1;
            } else if (type == 0) {
                return 0;
            } else if (type == 2) {
                return 2;
            } else
                return 0;
        }

        @Override
        public int getItemCount() {
            // Parses the count string. For example, "12" gives twelve cells. A non-numeric value
            // throws NumberFormatException.
            return Integer.parseInt(count);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_aboutme_posts, null, false);
                return new PostViewHolder(postView);
            } else if (viewType == 1) {
                View buyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_aboutme_buy, null, false);
                return new BuyViewHolder(buyView);
            } else if (viewType == 2) {
                View chatView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_aboutme_chat, null, false);
                return new ChatViewHolder(chatView);
            } else
                return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PostViewHolder) {
                PostViewHolder postHolder = (PostViewHolder) holder;
                // Opens the post wall at the tapped post. All posts go along as UserProfile
                // entries with "fromWherePage" "4". Closing the wall reloads posts through
                // dynamicDismissListener, and isThrottled drops taps within one second of the last
                // accepted one.
                postHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isThrottled(1000)) {
                            ArrayList<UserProfile> sendList = new ArrayList<>();
                            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                            for (ShopInfo shop : dynamicList) {
                                // UserProfile is built from ShopInfo fields that loadDynamics
                                // filled from post JSON. For example, shopRating holds dy_file_url
                                // and shopOwner holds dy_file_type.
                                UserProfile dynamicProFile = new UserProfile(false, "", "", shop.getShopId(), shop.getShopName(), SessionStore.getUserName(),
                                        shop.getShopLogo(), shop.getShopAddress(), shop.getShopPhone(), shop.getShopHours(), shop.getShopRating(),
                                        shop.getShopCategory(), "", shop.getShopBanner(), shop.getShopOwner(), "1",
                                        shop.getShopTag(), "1", shop.getShopStatus(), "", shop.getShopNotice(), "");
                                sendList.add(dynamicProFile);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("dynamic_wall_array_list", sendList);
                            bundle.putString("fromWherePage", "4");
                            bundle.putInt("position", position);
                            bundle.putBoolean("canLoadDynamicData", false);
                            DynamicWallDialogFragment fragmentDynamicWall = new DynamicWallDialogFragment();
                            fragmentDynamicWall.setArguments(bundle);
                            fragmentDynamicWall.show(fragmentManager, "HLDynamicWallDialogFragment");
                            fragmentDynamicWall.setDismissListener(dynamicDismissListener);
                        }
                    }
                });
                // dy_file_type "1" shows the play icon and requests type=1. Anything else hides it
                // and requests type=2. Either way the thumbnail filename is the file URL plus
                // "_X.png", so "abc" is requested as abc_X.png.
                if (dynamicList.get(position).getShopOwner().equals("1")) {
                    // 影片
                    postHolder.playIcon.setVisibility(View.VISIBLE);
                    RequestBuilder<Drawable> requestBuilder = Glide.with(HLApplication.getAppContext()).load(ApiConfig.getInstance().getBaseUrl() + "/dynamic/dynamic_watch?m_id=" +
                            SessionStore.getMemberId() + "&token=" + SessionStore.getDecodedPayload() + "&filename=" +
                            dynamicList.get(position).getShopRating() + "_X.png" + "&type=" + "1");
                    RequestBuilder resource = requestBuilder.apply(glideOptions);
                    resource.listener(glideListener);
                    resource.into(postHolder.image);
                } else {
                    // 圖片
                    postHolder.playIcon.setVisibility(View.GONE);
                    RequestBuilder<Drawable> requestBuilder = Glide.with(HLApplication.getAppContext()).load(ApiConfig.getInstance().getBaseUrl() + "/dynamic/dynamic_watch?m_id=" +
                            SessionStore.getMemberId() + "&token=" + SessionStore.getDecodedPayload() + "&filename=" +
                            dynamicList.get(position).getShopRating() + "_X.png" + "&type=" + "2");
                    RequestBuilder resource = requestBuilder.apply(glideOptions);
                    resource.listener(glideListener);
                    resource.into(postHolder.image);
                }
            }
            if (holder instanceof BuyViewHolder) {
                BuyViewHolder buyholder = (BuyViewHolder) holder;
                buyholder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isThrottled(1000)) {
                            ArrayList<UserProfile> sendList = new ArrayList<>();
                            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                            // purchaseList holds the same ItemListResponse once per group, and its
                            // items are the groups in order. So indexing both lists by position
                            // selects group position: with three groups, position 2 reaches group
                            // 2 and walks its details.
                            for (ItemListResponse.ItemGroup.ItemDetail detail : purchaseList.get(position).getItems().get(position).getDetails()) {
                                // Field reuse follows loadPurchases: detailImage holds dy_title,
                                // detailPrice dy_file_url, detailNote dy_file_type, groupName the
                                // seller's face URL and groupId m_identifier.
                                UserProfile ProFile = new UserProfile(false, "", "", detail.getDetailId(), detail.getDetailName(), purchaseList.get(position).getItems().get(position).getGroupName(),
                                        "", purchaseList.get(position).getItems().get(position).getGroupId(), "",
                                        detail.getDetailImage(), detail.getDetailPrice(), "", "", "", detail.getDetailNote(),
                                        "1", "", "1", "", "", "", "");
                                sendList.add(ProFile);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("dynamic_wall_array_list", sendList);
                            // Purchases open the wall with "fromWherePage" "5" and no start
                            // position or dismiss listener, unlike the posts grid.
                            bundle.putString("fromWherePage", "5");
                            bundle.putBoolean("canLoadDynamicData", false);
                            DynamicWallDialogFragment fragmentDynamicWall = new DynamicWallDialogFragment();
                            fragmentDynamicWall.setArguments(bundle);
                            fragmentDynamicWall.show(fragmentManager, "HLDynamicWallDialogFragment");
                        }
                    }
                });

                ((RequestBuilder) Glide.with(HLApplication.getAppContext()).load(purchaseList.get(position).getItems().get(position).getGroupName()).error(R.drawable.downloading_square)).apply(RequestOptions.bitmapTransform(new MultiTransformation(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new jp.wasabeef.glide.transformations.RoundedCornersTransformation(20, 0, jp.wasabeef.glide.transformations.RoundedCornersTransformation.CornerType.ALL)))).into(buyholder.image);
                // groupIcon holds the nickname and groupDesc the per-seller count, as set in
                // loadPurchases.
                buyholder.nameText.setText(purchaseList.get(position).getItems().get(position).getGroupIcon());
                buyholder.countText.setText(purchaseList.get(position).getItems().get(position).getGroupDesc());
            }
            if (holder instanceof ChatViewHolder) {
                ChatViewHolder chatholder = (ChatViewHolder) holder;
                chatholder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isThrottled(1000)) {
                            ArrayList<UserProfile> sendList = new ArrayList<>();
                            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                            for (BannerListResponse.BannerGroup.BannerItem detail : chatList.get(position).getBanners().get(position).getDetails()) {
                                // Details come through chatList while the name and id come from
                                // chatItems. Both resolve to the same group, because loadChats
                                // gives the shared BannerListResponse chatItems as its banners.
                                UserProfile ProFile = new UserProfile(false, "", "", detail.getDetailId(), detail.getDetailName(), chatItems.get(position).getGroupName(),
                                        "", chatItems.get(position).getGroupId(), "",
                                        detail.getDetailImage(), detail.getDetailPrice(), "", "", "", detail.getDetailNote(),
                                        "1", "", "1", "", "", "", "");
                                sendList.add(ProFile);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("dynamic_wall_array_list", sendList);
                            // Chat unlocks use "fromWherePage" "6", with no start position or
                            // dismiss listener.
                            bundle.putString("fromWherePage", "6");
                            bundle.putBoolean("canLoadDynamicData", false);
                            DynamicWallDialogFragment fragmentDynamicWall = new DynamicWallDialogFragment();
                            fragmentDynamicWall.setArguments(bundle);
                            fragmentDynamicWall.show(fragmentManager, "HLDynamicWallDialogFragment");
                        }
                    }
                });

                chatholder.nameText.setText(chatList.get(position).getBanners().get(position).getGroupIcon());
                chatholder.countText.setText(chatList.get(position).getBanners().get(position).getGroupDesc());
                ((RequestBuilder) Glide.with(HLApplication.getAppContext()).load(chatList.get(position).getBanners().get(position).getGroupName()).error(R.drawable.downloading_square)).apply(RequestOptions.bitmapTransform(new MultiTransformation(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new jp.wasabeef.glide.transformations.RoundedCornersTransformation(20, 0, jp.wasabeef.glide.transformations.RoundedCornersTransformation.CornerType.ALL)))).into(chatholder.image);
            }
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {
            private ImageView image;
            private ImageView playIcon;

            public PostViewHolder(View v) {
                super(v);
                image = v.findViewById(R.id.ivIap_ItemAboutMePosts);
                playIcon = v.findViewById(R.id.ivIap_VideoPlayIcon);
            }
        }

        public class BuyViewHolder extends RecyclerView.ViewHolder {
            private ImageView image;
            private TextView nameText;
            private TextView countText;

            public BuyViewHolder(View v) {
                super(v);
                image = v.findViewById(R.id.iv_buy_pic);
                nameText = v.findViewById(R.id.tv_buy_name);
                countText = v.findViewById(R.id.tv_buy_count);
            }
        }

        public class ChatViewHolder extends RecyclerView.ViewHolder {
            private ImageView image;
            private TextView nameText;
            private TextView countText;

            public ChatViewHolder(View v) {
                super(v);
                image = v.findViewById(R.id.iv_chat_pic);
                nameText = v.findViewById(R.id.tv_chat_name);
                countText = v.findViewById(R.id.tv_chat_count);
            }
        }
    }

    /**
     * Page wrapping the posts grid and its empty-state layout. The constructor starts loadDynamics
     * before the dynamicPage field is assigned, and the callback reads that field, not this
     * instance.
     */
    public class DynamicPage extends RelativeLayout {
        public RecyclerView recyclerView;
        public RelativeLayout noDataLayout;

        public DynamicPage(Context context) {
            super(context);
            View view = LayoutInflater.from(context).inflate(R.layout.page_aboutme_dynamic, null);
            recyclerView = view.findViewById(R.id.rl_aboutme_dynamic);
            noDataLayout = view.findViewById(R.id.rl_aboutme_dynamic_nodata);
            loadDynamics();
            addView(view);
        }
    }

    /**
     * Page for the purchases grid and its "no data" text. loadPurchases fills it through the
     * buyPage field.
     */
    public class BuyPage extends RelativeLayout {
        public RecyclerView recyclerView;
        public TextView noDataText;

        public BuyPage(Context context) {
            super(context);
            View view = LayoutInflater.from(context).inflate(R.layout.page_aboutme_buy, null);
            noDataText = view.findViewById(R.id.tv_aboutme_buy_nodata);
            recyclerView = view.findViewById(R.id.rl_aboutme_buy);
            loadPurchases();
            addView(view);
        }
    }

    /**
     * Page for the chat-unlock grid and its "no data" text, filled by loadChats through the
     * chatPage field.
     */
    public class ChatPage extends RelativeLayout {
        public RecyclerView recyclerView;
        public TextView noDataText;

        public ChatPage(Context context) {
            super(context);
            View view = LayoutInflater.from(context).inflate(R.layout.page_aboutme_chat, null);
            noDataText = view.findViewById(R.id.tv_aboutme_chat_nodata);
            recyclerView = view.findViewById(R.id.rl_aboutme_chat);
            loadChats();
            addView(view);
        }
    }

    /**
     * Needs camera and both storage permissions. Without them it only asks, under request code
     * 100, and the user must tap again. From API 24 the output must be a content URI from
     * FileProvider, with read permission granted to the camera app. Older versions pass a plain
     * file URI.
     */
    private void takePhoto() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            if (Build.VERSION.SDK_INT >= 24) {
                // The millisecond timestamp gives each capture a new name, for example
                // playPic123.jpg.
                cropFileUri = createFileProviderUri("playPic" + System.currentTimeMillis());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropFileUri);
                startActivityForResult(intent, 100);
            } else {
                cropFileUri = createExternalImageUri("playPic" + System.currentTimeMillis());
                Intent mIntentPlay = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                mIntentPlay.putExtra(MediaStore.EXTRA_OUTPUT, cropFileUri);
                startActivityForResult(mIntentPlay, 100);
            }
        } else {
            EasyPermissions.requestPermissions((Activity) getContext(), "開啟相關權限", 100, permissions);
        }
    }

    /**
     * Opens a local-only picker limited to image/jpeg. The result arrives as request 200. The two
     * branches differ only in the read-permission flag.
     */
    private void pickImage() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            if (Build.VERSION.SDK_INT >= 24) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, 200);
            } else {
                Intent mIntentPhoto = new Intent(Intent.ACTION_GET_CONTENT);
                mIntentPhoto.setType("image/jpeg");
                mIntentPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(mIntentPhoto, 200);
            }
        } else {
            EasyPermissions.requestPermissions((Activity) getContext(), "開啟相關權限", 200, permissions);
        }
    }

    /**
     * Builds a file in the SmeetH1 folder of external storage, so "playPic123" becomes
     * SmeetH1/playPic123.jpg. Without write permission it asks under code 2 and returns null.
     * Otherwise it creates the folder, deletes any stale file of that name, and returns a content
     * URI whose authority is the package name plus ".fileprovider".
     */
    private Uri createFileProviderUri(String fileName) {
        fileName = fileName + ".jpg";
        String photoPath = Environment.getExternalStorageDirectory() + "/SmeetH1";
        File photo = new File(photoPath, fileName);

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return null;
        } else {
            try {
                File file = new File(photoPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (photo.exists()) {
                    photo.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Uri fileProviderUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", photo);
            return fileProviderUri;
        }
    }

    private Uri createExternalImageUri(String fileName) {
        fileName = fileName + ".jpg";
        String photoPath = String.valueOf(Environment.getExternalStorageDirectory());
        File photo = new File(photoPath, fileName);

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return null;

        } else {
            try {
                File file = new File(photoPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (photo.exists()) {
                    photo.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Uri imageUri = Uri.fromFile(photo);
            return imageUri;
        }
    }

    /**
     * Fetches the member's profile, passing the own member id for both id arguments along with the
     * stored token. Only returnValue "0" updates anything. Another value is ignored, and a missing
     * key stops parsing, leaving the fields read before it applied.
     */
    private void loadUserInfo() {
        ApiClient.getInstance().getMemberInfo(SessionStore.getMemberId(), SessionStore.getMemberId(), SessionStore.getDecodedPayload(), new ApiClient.ResponseCallback() {
            @Override
            public void onError(String errorCode, String errorDesc) {
                showApiError(errorCode, errorDesc);
            }

            @Override
            public void onSuccess2(String response) {
                try {
                    JSONObject mJson = new JSONObject(response);
                    String returnValue = mJson.getString("returnValue");
                    switch (returnValue) {
                        case "0": // 返回成功
                            JSONObject returnData = mJson.getJSONObject("returnData");
                            // 以下是爲文字内容設置
                            sgCheck = returnData.getString("SG_check");
                            // The stored VIP level decides the tabs the next time the view is
                            // created and which income screen opens.
                            SessionStore.setVipLevel(sgCheck);
                            diamondCountText.setText(returnData.getString("m_rhinestone_coin"));
                            nicknameText.setText(returnData.getString("m_nickName"));
                            idText.setText(returnData.getString("m_id_name"));
                            introText.setText(returnData.getString("m_introdoction"));
                            fansCountText.setText(returnData.getString("follow_sf_count"));
                            followCountText.setText(returnData.getString("follow_st_count"));
                            income = returnData.getString("m_accu_income");
                            SessionStore.setAvatarUrl(returnData.getString("m_msg_coin"));
                            // 封面
                            RequestBuilder<Drawable> requestBuilderCover = Glide.with(HLApplication.getAppContext()).load(returnData.getString("m_coverURL"));
                            RequestOptions RequestOptionsCover = new RequestOptions().centerCrop().placeholder(R.drawable.downloading_rectangle).error(R.drawable.downloading_circle).priority(Priority.HIGH);
                            RequestBuilder resourceCover = requestBuilderCover.apply(RequestOptionsCover.diskCacheStrategy(DiskCacheStrategy.ALL));
                            resourceCover.listener(glideListener);
                            resourceCover.into(coverImage);
                            // 個人圖片
                            RequestBuilder<Drawable> requestBuilderFace = Glide.with(HLApplication.getAppContext()).load(returnData.getString("m_faceURL"));
                            RequestOptions RequestOptionsFace = new RequestOptions();
                            RequestBuilder resourceFace = requestBuilderFace.apply(RequestOptionsFace.circleCrop().placeholder(R.drawable.downloading_circle).error(R.drawable.downloading_circle).priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.ALL));
                            resourceFace.listener(glideListener);
                            resourceFace.into(faceImage);
                            faceUrl = returnData.getString("m_faceURL");
                            // 性別
                            if (returnData.getString("m_gender").equals("1")) {
                                genderIcon.setBackgroundResource(R.drawable.gender_white_male);
                            }

                            String m_mail_read = returnData.getString("m_mail_read");
                            // Any value other than "0" marks mail unread, stores that value as the
                            // tier and tells the host "1". A "0" changes nothing here.
                            if (!m_mail_read.equals("0")) {
                                mailButton.setBackgroundResource(R.drawable.mail_unread);
                                SessionStore.setTier(m_mail_read);
                                callback.onMailRead("1");
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reuses the single toast built in onViewCreated, so a new message replaces the shown one.
     */
    private void showToast(String toastMsg) {
        toastText.setText(toastMsg);
        toast.show();
    }

    /**
     * Fetches chat unlocks. A count of 0 or less shows the empty text. Otherwise every group from
     * "list" joins chatItems, while chatList gets the same BannerListResponse once per group. With
     * two groups, chatList is [L, L] and L holds [g0, g1].
     */
    private void loadChats() {
        ApiClient.getInstance().getChatUnlockList(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), new ApiClient.ResponseCallback() {
            @Override
            public void onError(String errorCode, String errorDesc) {
                showApiError(errorCode, errorDesc);
            }

            @Override
            public void onSuccess2(String response) {
                chatList = new ArrayList<>();
                chatItems = new ArrayList<>();
                try {
                    JSONObject mJson = new JSONObject(response);
                    JSONObject returnData = mJson.getJSONObject("returnData");
                    chatCount = returnData.getString("count");
                    if (Integer.parseInt(chatCount) <= 0) {
                        chatPage.noDataText.setVisibility(View.VISIBLE);
                        chatPage.recyclerView.setVisibility(View.GONE);
                    } else {
                        chatPage.noDataText.setVisibility(View.GONE);
                        chatPage.recyclerView.setVisibility(View.VISIBLE);
                        JSONObject returnData2 = mJson.getJSONObject("returnData");
                        String listDynamic = returnData2.getString("list");
                        JSONArray listDynamicArray = new JSONArray(listDynamic);
                        BannerListResponse listItem = new BannerListResponse();
                        for (int i = 0; i < listDynamicArray.length(); i++) {
                            JSONObject chatListObject = listDynamicArray.getJSONObject(i);
                            BannerListResponse.BannerGroup Items = new BannerListResponse.BannerGroup();
                            Items.setGroupId(chatListObject.getString("m_identifier"));
                            Items.setGroupName(chatListObject.getString("m_faceURL"));
                            Items.setGroupIcon(chatListObject.getString("m_nickName"));
                            Items.setGroupDesc(chatListObject.getString("count"));
                            // Each group gets its own detail list, and setDetails repeats on each
                            // added detail. A group with an empty list_info never has setDetails
                            // called.
                            chatDetails = new ArrayList<>();
                            JSONArray chatDetailObject = new JSONArray(chatListObject.getString("list_info"));
                            for (int j = 0; j < chatDetailObject.length(); j++) {
                                JSONObject chatDetailArray = chatDetailObject.getJSONObject(j);
                                BannerListResponse.BannerGroup.BannerItem detailItem = new BannerListResponse.BannerGroup.BannerItem();
                                detailItem.setDetailId(chatDetailArray.getString("cr_id"));
                                detailItem.setDetailName(chatDetailArray.getString("m_nickName"));
                                detailItem.setDetailImage(chatDetailArray.getString("cr_title"));
                                detailItem.setDetailPrice(chatDetailArray.getString("cr_file_url"));
                                detailItem.setDetailNote(chatDetailArray.getString("cr_file_type"));
                                chatDetails.add(detailItem);
                                Items.setDetails(chatDetails);
                            }
                            chatItems.add(Items);
                            listItem.setBanners(chatItems);
                            chatList.add(listItem);
                            // The adapter and layout manager are rebuilt on every group iteration.
                            // The one set for the last group stays, sized by chatCount and laid
                            // out two columns wide.
                            chatAdapter = new ItemAdapter(getContext(), chatCount, 2);
                            GridLayoutManager gridLayoutChat = new GridLayoutManager(getContext(), 2);
                            chatPage.recyclerView.setLayoutManager(gridLayoutChat);
                            chatPage.recyclerView.getItemAnimator().setChangeDuration(0L);
                            chatPage.recyclerView.setNestedScrollingEnabled(false);
                            chatPage.recyclerView.setAdapter(chatAdapter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the member's own posts with the fixed arguments "0" and "500". dynamicList is reset
     * before parsing, so a failed parse leaves it empty or partly filled.
     */
    private void loadDynamics() {
        ApiClient.getInstance().getDynamicList(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), SessionStore.getMemberId(), "0", "500", new ApiClient.ResponseCallback() {
            @Override
            public void onError(String errorCode, String errorDesc) {
                showApiError(errorCode, errorDesc);
            }

            @Override
            public void onSuccess2(String response) {
                dynamicList = new ArrayList<>();
                try {
                    JSONObject mJson = new JSONObject(response);
                    JSONObject returnData = mJson.getJSONObject("returnData");
                    dynamicCount = returnData.getString("count");
                    // A count of 0 or less shows the empty layout. The list is parsed and shown
                    // only when the posts page exists.
                    if (Integer.parseInt(dynamicCount) <= 0) {
                        // The posts page exists only when the tabs were built at level "1", so
                        // at other levels there is nothing to show.
                        if (dynamicPage != null) {
                            dynamicPage.noDataLayout.setVisibility(View.VISIBLE);
                            dynamicPage.recyclerView.setVisibility(View.GONE);
                        }
                    } else if (dynamicPage != null) {
                        dynamicPage.noDataLayout.setVisibility(View.GONE);
                        dynamicPage.recyclerView.setVisibility(View.VISIBLE);
                        JSONObject returnData2 = mJson.getJSONObject("returnData");
                        String listDynamic = returnData2.getString("list");
                        JSONArray listDynamicArray = new JSONArray(listDynamic);
                        for (int i = 0; i < listDynamicArray.length(); i++) {
                            JSONObject dynamicListObject = listDynamicArray.getJSONObject(i);
                            ShopInfo dynamicItems = new ShopInfo();
                            dynamicItems.setShopId(dynamicListObject.getString("dy_id"));
                            dynamicItems.setShopName(dynamicListObject.getString("m_nickname"));
                            dynamicItems.setShopAddress(dynamicListObject.getString("m_identifier"));
                            dynamicItems.setShopPhone(dynamicListObject.getString("m_id_name"));
                            dynamicItems.setShopHours(dynamicListObject.getString("dy_title"));
                            dynamicItems.setShopRating(dynamicListObject.getString("dy_file_url"));
                            dynamicItems.setShopCategory(dynamicListObject.getString("dy_uptime"));
                            dynamicItems.setShopBanner(dynamicListObject.getString("dy_paidcoin"));
                            dynamicItems.setShopOwner(dynamicListObject.getString("dy_file_type"));
                            dynamicItems.ignoreShopNotice(dynamicListObject.getString("unlock"));
                            dynamicItems.setShopLogo(dynamicListObject.getString("m_msg_coin"));
                            dynamicItems.setShopTag(dynamicListObject.getString("like_check"));
                            dynamicItems.setShopStatus(dynamicListObject.getString("like_count"));
                            dynamicItems.setShopNotice(dynamicListObject.getString("fire_check"));
                            dynamicList.add(dynamicItems);
                        }
                        // A new three-column adapter is attached after the whole list is parsed,
                        // sized by dynamicCount.
                        dynamicAdapter = new ItemAdapter(getContext(), dynamicCount, 0);
                        GridLayoutManager gridLayoutDynamic = new GridLayoutManager(getContext(), 3);
                        dynamicPage.recyclerView.setLayoutManager(gridLayoutDynamic);
                        dynamicPage.recyclerView.getItemAnimator().setChangeDuration(0L);
                        dynamicPage.recyclerView.setNestedScrollingEnabled(false);
                        dynamicPage.recyclerView.setAdapter(dynamicAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing without an activity. If an error dialog is already showing, later errors are
     * dropped, so the four parallel loads failing together show one dialog.
     */
    private void showApiError(String errorCode, String errorMsg) {
        if (null == activity) {
            return;
        }

        ApiErrorDialogFragment fragment = ApiErrorDialogFragment.getInstance();
        if (fragment.isShowing()) return;

        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", errorCode);
        bundle.putString("api_error_msg", errorMsg);

        fragment = ApiErrorDialogFragment.newInstance(bundle);
        fragment.show(fm, "hlApiErrorDialogFragment");
    }

    private void copyToClipboard(String mText) {
        // Before Honeycomb only the older text clipboard exists. Later versions store a plain-text
        // ClipData labelled "label".
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager mClipboard = (android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            mClipboard.setText(mText);
        } else {
            android.content.ClipboardManager mClipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData mClip = android.content.ClipData.newPlainText("label", mText);
            mClipboard.setPrimaryClip(mClip);
        }
        showToast(getResources().getString(R.string.alreadyCopy) + mText);
    }

    /**
     * Reloads all four sources, then shows the locally stored coin amount at once. A profile
     * response that arrives afterwards replaces it with the server's m_rhinestone_coin.
     */
    @Override
    public void refreshData() {
        loadUserInfo();
        loadDynamics();
        loadPurchases();
        loadChats();
        String balance = SessionStore.getCoinAmount();
        diamondCountText.setText(balance);
    }

    /**
     * Fetches purchases from "dynamic_list", with the same shared-list layout as loadChats:
     * purchaseList gets one ItemListResponse per group, and its items are purchaseItems. A
     * two-column adapter is rebuilt for each group, and the last one, sized by purchaseCount,
     * stays.
     */
    private void loadPurchases() {
        ApiClient.getInstance().getPurchasedList(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), new ApiClient.ResponseCallback() {
            @Override
            public void onError(String errorCode, String errorDesc) {
                showApiError(errorCode, errorDesc);
            }

            @Override
            public void onSuccess2(String response) {
                purchaseList = new ArrayList<>();
                purchaseItems = new ArrayList<>();
                try {
                    JSONObject mJson = new JSONObject(response);
                    JSONObject returnData = mJson.getJSONObject("returnData");
                    purchaseCount = returnData.getString("count");
                    if (Integer.parseInt(purchaseCount) <= 0) {
                        buyPage.noDataText.setVisibility(View.VISIBLE);
                        buyPage.recyclerView.setVisibility(View.GONE);
                    } else {
                        buyPage.noDataText.setVisibility(View.GONE);
                        buyPage.recyclerView.setVisibility(View.VISIBLE);
                        JSONObject returnData2 = mJson.getJSONObject("returnData");
                        String itemArray = returnData2.getString("dynamic_list");
                        JSONArray jsonArray = new JSONArray(itemArray);
                        ItemListResponse listItem = new ItemListResponse();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject dynamicObject = jsonArray.getJSONObject(i);
                            ItemListResponse.ItemGroup Items = new ItemListResponse.ItemGroup();
                            Items.setGroupId(dynamicObject.getString("m_identifier"));
                            Items.setGroupName(dynamicObject.getString("m_faceURL"));
                            Items.setGroupIcon(dynamicObject.getString("m_nickName"));
                            Items.setGroupDesc(dynamicObject.getString("count"));
                            purchaseDetails = new ArrayList<>();
                            JSONArray jsonArray2 = new JSONArray(dynamicObject.getString("list_info"));
                            for (int j = 0; j < jsonArray2.length(); j++) {
                                JSONObject infoObject = jsonArray2.getJSONObject(j);
                                ItemListResponse.ItemGroup.ItemDetail detailItem = new ItemListResponse.ItemGroup.ItemDetail();
                                detailItem.setDetailId(infoObject.getString("dy_id"));
                                detailItem.setDetailName(infoObject.getString("m_nickName"));
                                detailItem.setDetailImage(infoObject.getString("dy_title"));
                                detailItem.setDetailPrice(infoObject.getString("dy_file_url"));
                                detailItem.setDetailNote(infoObject.getString("dy_file_type"));
                                purchaseDetails.add(detailItem);
                                Items.setDetails(purchaseDetails);
                            }
                            purchaseItems.add(Items);
                            listItem.setItems(purchaseItems);
                            purchaseList.add(listItem);
                            purchaseAdapter = new ItemAdapter(getContext(), purchaseCount, 1);
                            GridLayoutManager gridLayoutBuy = new GridLayoutManager(getContext(), 2);
                            buyPage.recyclerView.setLayoutManager(gridLayoutBuy);
                            buyPage.recyclerView.getItemAnimator().setChangeDuration(0L);
                            buyPage.recyclerView.setNestedScrollingEnabled(false);
                            buyPage.recyclerView.setAdapter(purchaseAdapter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true for a click within millis of the last accepted one, without moving the mark.
     * With lastClickTime 5000 and millis 1000, a click at 5600 is throttled, and one at 6200
     * passes and sets the mark to 6200. The very first call always passes, since the mark starts
     * at 0.
     */
    public static boolean isThrottled(long millis) {
        if (System.currentTimeMillis() - lastClickTime <= millis) return true;
        lastClickTime = System.currentTimeMillis();
        return false;
    }

    public void setCallback(MailReadListener callback) {
        this.callback = callback;
    }

    /**
     * Receives the chat action forwarded from IncomeFragment. It must be set before the VIP income
     * screen is used.
     */
    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * The value is "0" after opening mail at tier "1" and "1" when the profile reports unread
     * mail.
     */
    public interface MailReadListener {
        void onMailRead(String from);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Crops into a new external "crop" + timestamp JPEG file with a black toolbar. Faces are 1:1
     * and covers 16:9, both capped at 1000×1000. Starting UCrop with this fragment sends its
     * result back as UCrop.REQUEST_CROP. An imageType other than "1" or "2" starts no crop, and
     * missing storage permission only triggers a request.
     */
    public void cropImage(Uri sourceUri) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            croppedUri = createExternalImageUri("crop" + System.currentTimeMillis());

            UCrop.Options crop_options = new UCrop.Options();
            crop_options.setToolbarColor(ContextCompat.getColor(getContext(), R.color.black));
            crop_options.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.black));
            crop_options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            UCrop crop = null;
            switch (imageType) {
                case "1":  // 修改個人照片
                    crop_options.setToolbarTitle("剪裁個人照");
                    crop = UCrop.of(sourceUri, croppedUri)
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(1000, 1000)
                            .withOptions(crop_options);
                    crop.start(getContext(), this);

                    break;
                case "2":
                    crop_options.setToolbarTitle("剪裁背景照");
                    crop = UCrop.of(sourceUri, croppedUri)
                            .withAspectRatio(16, 9)
                            .withMaxResultSize(1000, 1000)
                            .withOptions(crop_options);
                    crop.start(getContext(), this);
                    break;
            }

        } else {
            EasyPermissions.requestPermissions((Activity) getContext(), "開啟相關權限", 100, permissions);
        }
    }
}
