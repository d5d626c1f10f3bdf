/*
 * Shows the app's about screen as a full dialog. onCreateDialog inflates setting_about_app and
 * wires the back, privacy and terms views to one shared click listener. It then asks the server
 * for the app version and writes it into the version text. The privacy and terms entries each open
 * a PolicyDialogFragment, taking its URL from ApiConfig and its title from a string resource. The
 * host activity is kept in a field from attach to detach, and the screenshot flag, the image loads
 * and the error dialog all go through it.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.page.ShortAltFactory;
import com.cysavo.smeeth.logic.page.ShortFactory;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 關於smeeth
 */
public class AboutAppDialogFragment extends DialogFragment {

    /**
     * 物件/元件宣告
     */
    private Activity activity;
    /**
     * Built in onCreateDialog. initViews looks up every view inside it, and the back button
     * dismisses it.
     */
    private Dialog dialog;
    private TextView versionText, privacyText, termsText;    // TextView
    private ImageView backButton, aboutIcon;                // ImageView

    /**
     * One listener serves the back, privacy and terms views, telling them apart by view id. The
     * privacy and terms cases differ only in the URL factory and the title string handed to
     * PolicyDialogFragment.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivSaa_SettingBack:                // 返回
                    dialog.dismiss();
                    break;

                case R.id.tvSaa_SmeethPrivacy:              // 隱私權政策
                    Bundle bundle1 = new Bundle();
                    // The URL is resolved by ApiConfig from a ShortAltFactory and an empty second
                    // argument. The policy dialog reads it back from the "url" key, together with
                    // "title".
                    bundle1.putString("url", ApiConfig.getInstance().resolveUrl(new ShortAltFactory(), ""));
                    bundle1.putString("title", getResources().getString(R.string.privacy_policy));
                    // getFragmentManager returns the manager this dialog is attached to, so the
                    // policy dialog is shown in that same manager, with an empty tag.
                    FragmentManager fragmentManager1 = getFragmentManager();
                    PolicyDialogFragment dialogFragment1 = new PolicyDialogFragment();
                    dialogFragment1.setArguments(bundle1);
                    dialogFragment1.show(fragmentManager1, "");
                    break;

                case R.id.tvSaa_SmeethTerms:                // 服務條款
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("url", ApiConfig.getInstance().resolveUrl(new ShortFactory(), ""));
                    bundle2.putString("title", getResources().getString(R.string.terms_of_service));
                    FragmentManager fragmentManager2 = getFragmentManager();
                    PolicyDialogFragment dialogFragment2 = new PolicyDialogFragment();
                    dialogFragment2.setArguments(bundle2);
                    dialogFragment2.show(fragmentManager2, "");
                    break;
            }
        } // onClick
    };	// OnClickListener

    /**
     * 要求Smeeth:APP資訊(版本號)
     * */
    private void loadVersion() {
        // The callback writes to versionText, which initViews must already have set. That is why
        // onCreateDialog calls initViews before loadVersion.
        ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess2(String response) {
                // A reply that arrives after the dialog closed has no screen to show the version on.
                if (!isAdded()) return;
                try {
                    // The version is read from returnData.version and appended to the
                    // smeeth_version string. A malformed body or a missing key ends in the catch
                    // and leaves the text as the layout set it.
                    JSONObject jsonObject = new JSONObject(response); // parse JSON response
                    versionText.setText(getResources().getString(R.string.smeeth_version)
                            + jsonObject.getJSONObject("returnData").getString("version"));  // display APP version on screen
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorNo, String errorMsg) {
                showApiError(errorNo, errorMsg);//設置錯誤處理提示畫面
            }
        };
        // request APP info
        ApiClient.getInstance().registerPhone("2", "0", responseCallback);
    }


    /**
     * 初始化物件/元件
     */
    private void initViews() {
        // Every lookup searches the dialog's content, so setContentView must already have run on
        // it.
        backButton = dialog.findViewById(R.id.ivSaa_SettingBack);
        com.bumptech.glide.Glide.with(activity).load(R.drawable.toolbar_back).into(backButton);
        versionText = dialog.findViewById(R.id.tvSaa_SmeethVer);
        privacyText = dialog.findViewById(R.id.tvSaa_SmeethPrivacy);
        termsText = dialog.findViewById(R.id.tvSaa_SmeethTerms);
        aboutIcon = dialog.findViewById(R.id.ivSaa_AboutMeSmeethIcon);
        com.bumptech.glide.Glide.with(activity).load(R.drawable.smeeth_about).into(aboutIcon);

        backButton.setOnClickListener(clickListener);
        privacyText.setOnClickListener(clickListener);
        termsText.setOnClickListener(clickListener);

    } // initViews


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is stored as an Activity here and cast to FragmentActivity in showApiError, so
        // showing an error needs a FragmentActivity host.
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field on detach is what lets the null check in showApiError drop errors
        // that arrive after the fragment has left its activity.
        activity = null;
    }

    /**
     * API錯誤提示畫面
     * */
    private void showApiError(String errorNo, String errorMsg) {
        //避免app拋出runtime error
        if(activity == null)
            return;
        // The error dialog is a shared instance checked through isShowing. While one error is on
        // screen, later errors from this screen are dropped rather than stacked.
        if (ApiErrorDialogFragment.getInstance().isShowing())
            return;
        // The error dialog goes to the activity's support fragment manager, not this fragment's,
        // under the tag "hlApiErrorDialogFragment".
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", errorNo);
        bundle.putString("api_error_msg", errorMsg);
        ApiErrorDialogFragment dialogFragment = ApiErrorDialogFragment.newInstance(bundle);
        dialogFragment.show(fragmentManager, "hlApiErrorDialogFragment");
    }

    /**
     * 初始化Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog takes its look from R.style.SmeethDialogFragment. The onBackPressed override
        // only calls super, so Back dismisses the dialog as usual.
        dialog = new Dialog(getContext(), R.style.SmeethDialogFragment){
            public void onBackPressed(){
                super.onBackPressed();
            }
        };
        // The content view is set before initViews because every findViewById there searches this
        // layout.
        dialog.setContentView(R.layout.setting_about_app);
        // 防止螢幕截圖
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // initViews and the window flag use activity, which onAttach sets before the fragment
        // lifecycle reaches onCreateDialog.
        initViews();
        loadVersion();

        return dialog;
    } // onCreateDialog

    @Override
    public void onAttach(Activity activity) {
        // This overload and the Context one both store the host in the same field.
        super.onAttach(activity);
        this.activity = activity;
    }

} // AboutAppDialogFragment
