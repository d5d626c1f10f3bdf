/*
 * Shows the user's own invitation code and how often others have entered it, and lets the user
 * submit someone else's code once. onCreate wires the views and then calls loadInvitationInfo,
 * which calls ApiClient.requestInvitation with mode "1". Its success handler fills the views,
 * calls updateInvitationCount and locks the input if a code was already entered. Typing enables
 * the finish button, whose click sends the text through submitShareCode with mode "2". On success
 * that stores the returned coin balance in UserSession, shows a notice for 1.5 seconds and closes
 * the screen, while errors become toasts.
 */
package com.cysavo.smeeth.ui.AboutmeDialog;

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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.UserSession;
import com.cysavo.smeeth.ui.ShareCodeDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class HLShareCodeActivity extends AppCompatActivity {
    private RelativeLayout settingBackLayout, enterShareCodeLayout;
    private ScrollView mainScrollView;
    private TextView myShareCodeText, goShareText, msgInfoText, hasEnteredCountText, finishText, successDiamondText;
    private ImageView currentSharedImage;
    private EditText enterShareCodeEdit;
    /**
     * These fields are filled by loadInvitationInfo's success handler; until then invitationCount
     * is "0" and both codes are empty, so an empty otherInvitationCode keeps the input editable.
     */
    private String memberInvitationCode = "", invitationCount = "0", otherInvitationCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hlshare_code);

        settingBackLayout = findViewById(R.id.rl_setting_back);
        settingBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mainScrollView = findViewById(R.id.sc_main);
        myShareCodeText = findViewById(R.id.tv_my_share_code);
        goShareText = findViewById(R.id.tv_go_share);
        goShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareCodeDialog myDialog = new ShareCodeDialog();
                Bundle bundle = new Bundle();
                // The dialog receives whatever text view shows right now, which is the real code
                // only after loadInvitationInfo has filled it.
                bundle.putString("clipCode", myShareCodeText.getText().toString());
                myDialog.setArguments(bundle);
                myDialog.show(getFragmentManager(), "");
            }
        });
        msgInfoText = findViewById(R.id.tv_msg_info);
        currentSharedImage = findViewById(R.id.iv_current_shared);
        hasEnteredCountText = findViewById(R.id.tv_has_entered_count);
        enterShareCodeLayout = findViewById(R.id.rl_enter_share_code);
        enterShareCodeEdit = findViewById(R.id.et_enter_share_code);
        enterShareCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //隐藏键盘
                }
            }
        });
        enterShareCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // finishText is assigned further down in onCreate, but this runs only on later
                // text changes, including the setText in loadInvitationInfo, so it is already set
                // by then; clickability and background follow whether the field has any text.
                if (enterShareCodeEdit.getText().length() > 0) {
                    finishText.setClickable(true);
                    finishText.setBackground(getResources().getDrawable(R.drawable.gradationbutton05, null));
                } else {
                    finishText.setClickable(false);
                    finishText.setBackground(getResources().getDrawable(R.drawable.graybutton03, null));
                }
            }
        });
        finishText = findViewById(R.id.tv_finish);
        finishText.setOnClickListener(new View.OnClickListener() { // 送出邀請碼
            @Override
            public void onClick(View v) {
                // Empty input is never sent, even if the view is clicked while still clickable.
                if (enterShareCodeEdit.getText().length() > 0)
                    submitShareCode(enterShareCodeEdit.getText().toString());
            }
        });
        // Must come after setOnClickListener, which makes the view clickable again; without this
        // the button would accept clicks before anything is typed.
        finishText.setClickable(false);
        successDiamondText = findViewById(R.id.tv_success_getdiamond);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // 隱藏鍵盤
        loadInvitationInfo();
    }

    private void submitShareCode(String inputCode) {
        // Mode "2" with the typed code submits it; on failure the apiCode chooses the toast text.
        ApiClient.getInstance().requestInvitation(UserSession.getUserId(), UserSession.getToken(), "2", inputCode, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseData) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    // The value at returnData.m_rhinestone_coin becomes the session coin balance;
                    // a parse failure calls finish(), yet the notice and delayed close below still
                    // run.
                    UserSession.setRhinestoneCoin(jsonObject.getJSONObject("returnData").getString("m_rhinestone_coin"));
                } catch (JSONException e) {
                    finish();
                }
                successDiamondText.setVisibility(View.VISIBLE);
                // After 1500 ms the notice is hidden, the field cleared and the activity closed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        successDiamondText.setVisibility(View.GONE);
                        enterShareCodeEdit.setText("");
                        finish();
                    }
                }, 1500);
            }

            @Override
            public void onError(String apiCode, String errorMessage) {
                String msgText;
                // Codes 2003 to 2007 map to specific messages (bad format, own code, code not
                // found, already entered by this member, weekly limit reached); any other code
                // shows a message asking the user to log in again.
                switch (apiCode) {
                    case "2003":
                        msgText = "驗證碼格式錯誤";
                        break;
                    case "2004":
                        msgText = "無法輸入自己的邀請碼";
                        break;
                    case "2005":
                        msgText = "查無此驗證碼";
                        break;
                    case "2006":
                        msgText = "此驗證碼該會員已經輸入過";
                        break;
                    case "2007":
                        msgText = "該邀請碼已達當週上限";
                        break;
                    default:
                        msgText = "資料驗證錯誤，請重新登入";
                        break;
                }
                Toast.makeText(HLShareCodeActivity.this, msgText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadInvitationInfo() {
        // Mode "1" with an empty code fetches the invitation state; errors are ignored, so the
        // views keep their layout values.
        ApiClient.getInstance().requestInvitation(UserSession.getUserId(), UserSession.getToken(), "1", "", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseData) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    // Each getString throws JSONException when its key is missing, so the first
                    // absent key skips every later assignment and view update in this block.
                    memberInvitationCode = jsonObject.getJSONObject("returnData").getString("memeber_invitation");
                    invitationCount = jsonObject.getJSONObject("returnData").getString("invitation_count");
                    msgInfoText.setText(jsonObject.getJSONObject("returnData").getString("msg_info"));
                    myShareCodeText.setText(memberInvitationCode);
                    otherInvitationCode = jsonObject.getJSONObject("returnData").getString("other_invitation");
                    // Runs after invitationCount is assigned, since updateInvitationCount reads
                    // that field.
                    updateInvitationCount();
                    // A non-empty other code means a code was already submitted, so it is shown
                    // read-only and the button disabled; setText fires afterTextChanged, which
                    // sets the coloured background, so the grey one must be applied after it.
                    if (!TextUtils.isEmpty(otherInvitationCode)) {
                        enterShareCodeEdit.setText(otherInvitationCode);
                        enterShareCodeEdit.setEnabled(false);
                        finishText.setBackground(getResources().getDrawable(R.drawable.graybutton03, null));
                        finishText.setEnabled(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String apiCode, String errorMessage) {
            }
        });
    }

    // Shows the reward image and text for how many times the own invitation code was entered
    private void updateInvitationCount() {
        // Counts "0" to "3" each pick their reward image and show the count, e.g. "2" gives
        // get400group and "…: 2次"; any other value, such as "4" or a non-number, leaves both views
        // unchanged.
        switch (invitationCount) {
            case "0":
                currentSharedImage.setBackground(getDrawable(R.drawable.get0group));
                hasEnteredCountText.setText("我的邀請碼已被輸入 : " + invitationCount + "次");
                break;
            case "1":
                currentSharedImage.setBackground(getDrawable(R.drawable.get200group));
                hasEnteredCountText.setText("我的邀請碼已被輸入 : " + invitationCount + "次");
                break;
            case "2":
                currentSharedImage.setBackground(getDrawable(R.drawable.get400group));
                hasEnteredCountText.setText("我的邀請碼已被輸入 : " + invitationCount + "次");
                break;
            case "3":
                currentSharedImage.setBackground(getDrawable(R.drawable.get600group));
                hasEnteredCountText.setText("我的邀請碼已被輸入 : " + invitationCount + "次");
                break;
            default:
                break;
        }
    }
}
