/*
 * Invitation-code screen: it shows the user's own code with a share action, shows how many times
 * that code has been entered, and lets the user submit another code. Both server calls go through
 * ApiClient.submitInvitation with the member id and decoded payload from SessionStore; the call
 * with "1" and an empty code loads the current state, and the call with "2" and the typed code is
 * made on submit. loadShareCode runs at the end of onCreate and fills the three string fields,
 * which drive updateInvitedCountView and can lock the input. A successful submit stores the
 * returned coin amount, shows a success label for 1.5 seconds, then closes the screen; errors from
 * either call go to one error dialog.
 */
package com.cysavo.smeeth.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.ShareDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class HLShareCodeActivity extends AppCompatActivity {

    private ImageView backButton;
    private TextView myShareCodeText;
    private TextView goShareText;
    private TextView msgInfoText;
    private ImageView currentSharedImage;
    private TextView enteredCountText;
    private EditText enterShareCodeEdit;
    private TextView finishButton;
    private TextView successDiamondText;

    /**
     * State from the load response, with these defaults until it arrives; invitationCount stays a
     * string because updateInvitedCountView switches on its text.
     */
    private String myInvitationCode = "";
    private String invitationCount = "0";
    private String otherInvitation = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hlshare_code);

        // Toolbar back
        backButton = (ImageView) findViewById(R.id.iv_setting_back);
        Glide.with(this).load(R.drawable.toolbar_back).into(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Share code info scroll
        ScrollView infoScroll = (ScrollView) findViewById(R.id.sc_main);

        // My share code
        myShareCodeText = (TextView) findViewById(R.id.tv_my_share_code);
        goShareText = (TextView) findViewById(R.id.tv_go_share);
        goShareText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShareDialogFragment hlShareDialogFragment = new ShareDialogFragment();
                Bundle args = new Bundle();
                // Shares whatever the code label shows at tap time; before loadShareCode succeeds
                // that is only what the layout gives it.
                args.putString("shareClipboardText", myShareCodeText.getText().toString());
                hlShareDialogFragment.setArguments(args);
                hlShareDialogFragment.show(getSupportFragmentManager(), "hlShareCodeDialogFragment");
            }
        });

        // Message info explanation
        msgInfoText = (TextView) findViewById(R.id.tv_msg_info);

        // Current shared
        currentSharedImage = (ImageView) findViewById(R.id.iv_current_shared);

        // Has entered count
        enteredCountText = (TextView) findViewById(R.id.tv_has_entered_count);

        // Enter share code
        RelativeLayout enterShareCodeRelative = (RelativeLayout) findViewById(R.id.rl_enter_share_code);
        enterShareCodeEdit = (EditText) findViewById(R.id.et_enter_share_code);

        // Action
        enterShareCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard; gaining focus is left to the system.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        enterShareCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the setText calls in loadShareCode and in the
                // success runnable. Any non-empty text, even spaces, enables the button with the
                // gradient background, and empty text greys it out. finishButton is assigned
                // further down in onCreate, before any edit can fire this.
                if (enterShareCodeEdit.getText().length() > 0) {
                    finishButton.setClickable(true);
                    finishButton.setBackground(getResources().getDrawable(R.drawable.rounded_gradation_ff11b4_ff9b60_radius100_angle0, null));
                }
                else {
                    finishButton.setClickable(false);
                    finishButton.setBackground(getResources().getDrawable(R.drawable.rounded_b8b8b8_radius18, null));
                }
            }
        });

        // Finish share code
        finishButton = (TextView) findViewById(R.id.tv_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The length check is repeated here, and the text is sent exactly as typed, with
                // no trimming.
                if (enterShareCodeEdit.getText().length() > 0)
                    submitInviteCode(enterShareCodeEdit.getText().toString());
            }
        });
        // Must come after setOnClickListener, which makes a view clickable again; this way the
        // button starts inert while the field is empty.
        finishButton.setClickable(false); // Default

        // Success diamond
        successDiamondText = (TextView) findViewById(R.id.tv_success_getdiamond);
        // Keeps the keyboard hidden when the screen opens, even though the code field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        loadShareCode();
    }

    /**
     * Chooses the progress image from the count text. Only "0" to "3" are handled, so any other
     * value, such as "4" or " 1", leaves both the image and the count label as they were.
     */
    private void updateInvitedCountView() {
        // 根據邀請次數進行變換
        switch (invitationCount) {
            case "0":
                currentSharedImage.setBackground(getDrawable(R.drawable.get0group));
                enteredCountText.setText("我的邀請碼已被輸入 : " + invitationCount + "次");
                break;
            case "1":
                // stage1
                currentSharedImage.setBackground(getDrawable(R.drawable.get200group));
                enteredCountText.setText("我的邀請碼已被輸入 : " + invitationCount + "次");
                break;
            case "2":
                // stage2
                currentSharedImage.setBackground(getDrawable(R.drawable.get400group));
                enteredCountText.setText("我的邀請碼已被輸入 : " + invitationCount + "次");
                break;
            case "3":
                // stage3
                currentSharedImage.setBackground(getDrawable(R.drawable.get600group));
                enteredCountText.setText("我的邀請碼已被輸入 : " + invitationCount + "次");
                break;
        }
    }

    private void submitInviteCode(String inviteCode) {
        // Sends the typed code with "2"; success updates the coin balance and closes the screen,
        // while an error leaves the screen open and shows the error dialog.
        ApiClient.getInstance().submitInvitation(SessionStore.getMemberId(), SessionStore.getDecodedPayload(),
                "2", inviteCode, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess2(String message) {
                        // 1. Extract available diamond number and store it
                        try {
                            JSONObject responseJson = new JSONObject(message);
                            // Reads returnData.m_rhinestone_coin as a string and stores it
                            // unchanged in SessionStore.
                            String coinAmount = responseJson.getJSONObject("returnData").getString("m_rhinestone_coin");
                            SessionStore.setCoinAmount(coinAmount);;
                        } catch (JSONException e) {
                            // finish() does not return from this method, so step 2 below still
                            // runs after a response that is not JSON or lacks those keys.
                            finish();
                        }

                        // 2. 顯示獲得鑽石
                        successDiamondText.setVisibility(View.VISIBLE);
                        // Handler() with no argument uses the calling thread's Looper, so this
                        // relies on the callback arriving on a thread that has one, such as the
                        // main thread these view updates need.
                        Handler successDiamondHandler = new Handler();
                        // After 1500 ms the label is hidden and the field cleared, which greys the
                        // finish button again through the watcher, and then the activity closes.
                        successDiamondHandler.postDelayed(new Runnable() {
                            public void run() {
                                // Hide successful diamond
                                successDiamondText.setVisibility(View.GONE);

                                // Clear share code edit
                                enterShareCodeEdit.setText("");

                                // Finish activity
                                finish();
                            }
                        }, 1500);
                    }

                    @Override
                    public void onError(String number, String message) {
                        showApiErrorDialog(number, message);
                    }
                });
    }

    private void showApiErrorDialog(String errorNumber, String errorMsg) {
        // A finishing activity gets no dialog, and if the shared instance reports it is already
        // showing, the new error is dropped, so repeated errors give one dialog.
        if (isFinishing()) return;

        ApiErrorDialogFragment apiErrorDialog = ApiErrorDialogFragment.getInstance();
        if (apiErrorDialog.isShowing()) return;

        Bundle args = new Bundle();
        args.putString("api_error_number", errorNumber);
        args.putString("api_error_msg", errorMsg);
        ApiErrorDialogFragment.newInstance(args).show(getSupportFragmentManager(), "hlApiErrorDialogFragment");
    }

    private void loadShareCode() {
        // Each getString throws if its key is missing, which skips every later step in the try
        // block; for example, a missing other_invitation leaves the count image and the input
        // untouched. The invitation key is read as spelled here.
        ApiClient.getInstance().submitInvitation(SessionStore.getMemberId(), SessionStore.getDecodedPayload(),
                "1", "", new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess2(String message) {

                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            myInvitationCode = jsonObject.getJSONObject("returnData").getString("memeber_invitation");

                            // Update UI
                            invitationCount = jsonObject.getJSONObject("returnData").getString("invitation_count");
                            msgInfoText.setText(jsonObject.getJSONObject("returnData").getString("msg_info"));
                            myShareCodeText.setText(myInvitationCode);

                            // Other invitation
                            otherInvitation = jsonObject.getJSONObject("returnData").getString("other_invitation");
                            updateInvitedCountView();
                            // When other_invitation is non-empty it is put into the field, and
                            // both the field and the finish button are disabled.
                            if (!TextUtils.isEmpty(otherInvitation)) {
                                enterShareCodeEdit.setText(otherInvitation);
                                enterShareCodeEdit.setEnabled(false);

                                // These lines must follow setText, whose watcher has just made the
                                // button clickable with the gradient background; resetting the
                                // grey background and disabling it here undoes that.
                                finishButton.setBackground(getResources().getDrawable(R.drawable.rounded_b8b8b8_radius18, null));
                                finishButton.setEnabled(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String number, String message) {
                        showApiErrorDialog(number, message);
                    }
                });
    }
}
