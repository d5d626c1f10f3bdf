/*
 * Chat screen for one room. It reads the room, the partner and the price details from the
 * launching intent, pages message history from ApiClient, and keeps a day-grouped map,
 * messagesByDate. That map is flattened into the items list the RecyclerView adapter reads, with
 * one date header row before each day's messages. New messages come from the send reply and from
 * the ChatSocket message listener; each of these, like a history page, rebuilds items from the
 * map. Scrolling near the top requests the next page, with messageCount as offset and PAGE_SIZE as
 * limit. On resume the socket reconnects, logs in, registers the listener and joins the room with
 * the token from the latest history page.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.PopupDialog;
import com.cysavo.smeeth.model.ChatResponse;
import com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.HLBuyDiamond;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HLChatRoomActivity extends AppCompatActivity {
    private RelativeLayout backView;
    /* ---------------元件--------------- */
    private TextView titleView;
    /**
     * Shows the items list through MessageAdapter. scrollListener, added in initViews, drives
     * paging near the top and toggles the go-down arrow when scrolling stops.
     */
    private RecyclerView messageList;
    /**
     * Created and attached in initViews. loadHistory later reads the manager back from
     * messageList, not from this field, before adjusting it.
     */
    private LinearLayoutManager layoutManager;
    private RelativeLayout inputBar;
    private LinearLayout photoLayout;
    /**
     * Its hint reflects the block state and the price. It is written in initViews, again after a
     * successful block or unblock, and on a changCoin socket event.
     */
    private EditText inputEdit;
    /**
     * Swapped by inputWatcher between the send and sendfeedback drawables as the input empties or
     * fills.
     */
    private ImageView sendIcon;
    private LinearLayout sendLayout;
    private ConstraintLayout uploadFailedLayout;
    /**
     * Shown as a banner for 1800 ms after a successful block, just before the screen closes.
     */
    private ConstraintLayout downloadCompleteLayout;
    private RelativeLayout settingLayout;
    /**
     * Hidden at start and hidden again after a tap. The scroll listener shows or hides it only
     * when scrolling comes to rest.
     */
    private ImageView goDownView;

    /* ---------------傳入值--------------- */
    private String diamondCost = "0";
    /**
     * Sent as m_r_id with the send, history and blacklist calls. It is also put in both upload
     * screens' bundles and passed to ChatSocket.joinRoom.
     */
    private String roomId;
    /**
     * Avatar URL and nickname of the partner. Every partner row and the title use these, so they
     * are the same for all received messages.
     */
    private String faceUrl;
    private String nickname;
    /**
     * Block flags compared as strings, with "1" meaning set. otherBlacklistFlag decides whether
     * the options menu offers block or unblock. blockUser and unblockUser set it to "1" or "0",
     * and finishWithResult returns it to the caller.
     */
    private String myBlacklistFlag;
    private String otherBlacklistFlag;
    /**
     * Taken from each successful history reply. joinRoom and deleteMessage use it, so neither has
     * a token before the first page succeeds.
     */
    private String chatToken;

    /* ---------------資料--------------- */
    MessageAdapter adapter;
    /**
     * Flattened rows for the adapter: for each day key in messagesByDate order, one DateItem
     * followed by that day's MessageItems. MessageAdapter holds a reference to this same list, so
     * the list is cleared and refilled rather than reassigned.
     */
    ArrayList<ChatItem> items = new ArrayList<>();
    ArrayList<String> messageIds = new ArrayList<>();
    ArrayList<String> dateKeys = new ArrayList<>();
    /**
     * Stays empty until a message is sent or received or the first history page arrives. The send
     * callback, the socket handler and the delete path all use it directly.
     */
    LinkedHashMap<String, ArrayList<ChatResponse.ChatMessage>> messagesByDate = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);//截圖錄影管制
        setContentView(R.layout.activity_hlchat_room);

        // Order matters. readIntentExtras fills the nickname, flags and diamondCost that initViews
        // reads. initViews creates the adapter over items before loadHistory's reply refills that
        // list and refreshes the adapter.
        readIntentExtras();
        initViews();
        loadHistory();
    }

    /**
     * 讀取 Intent 傳入的資料
     */
    private void readIntentExtras() {
        // msgCoin must be a decimal integer string. initViews (when not blocked), the photo
        // handler, the send handler and unblockUser all pass diamondCost to Integer.parseInt,
        // which throws NumberFormatException on null or non-numeric text.
        this.diamondCost = getIntent().getStringExtra("msgCoin");
        this.roomId = getIntent().getStringExtra("m_r_id");
        this.faceUrl = getIntent().getStringExtra("m_face");
        this.nickname = getIntent().getStringExtra("m_s_nickname");
        // Each extra is read as a String, so a missing key leaves its field null rather than
        // empty.
        this.myBlacklistFlag = getIntent().getStringExtra("my_inothblacklist");
        this.otherBlacklistFlag = getIntent().getStringExtra("oth_inmyblacklist");
    }

    /**
     * 初始化所有 UI 元件與事件監聽
     */
    private void initViews() {
        // 返回按鈕
        backView = findViewById(R.id.iv_chatroom_back);
        // The on-screen back control takes the same exit path as the system back key: leave the
        // room, set the result, finish.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        // 標題顯示對方名稱
        titleView = findViewById(R.id.tv_chatroom_roomName);
        // The title is set once from the intent nickname and is not refreshed later.
        titleView.setText(nickname);

        // RecyclerView 設定
        messageList = findViewById(R.id.rv_message);
        layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);
        // The adapter gets the activity's own items list, not a copy, so later refills of items
        // are what it renders.
        adapter = new MessageAdapter(items);
        messageList.setAdapter(adapter);
        // Adding the listener here means the first scroll stop near the top can already ask for
        // more pages while loadHistory's first request is still pending; loadingMore holds those
        // off.
        messageList.addOnScrollListener(scrollListener);

        // 輸入區元件
        inputBar = findViewById(R.id.rl_chatroom_input);
        photoLayout = findViewById(R.id.ll_chatroom_photo);
        photoLayout.setOnClickListener(photoClickListener);
        inputEdit = findViewById(R.id.et_chatroom_input);
        sendIcon = findViewById(R.id.imageView12);
        inputEdit.addTextChangedListener(inputWatcher);// 監聽輸入框文字，切換送出按鈕圖示
        // Losing focus hides the soft keyboard. Tapping any message row clears the input's focus,
        // which triggers this.
        inputEdit.setOnFocusChangeListener(focusListener);
        sendLayout = findViewById(R.id.ll_chatroom_sendText);
        sendLayout.setOnClickListener(sendClickListener);
        uploadFailedLayout = findViewById(R.id.ll_camera_upload_failed);
        downloadCompleteLayout = findViewById(R.id.ll_dynamic_download_complete);
        // The top-right control opens the block/unblock options dialog.
        settingLayout = findViewById(R.id.iv_chatroom_setting);
        settingLayout.setOnClickListener(settingClickListener);
        // Either flag set to "1" disables photo, text and send together. If otherBlacklistFlag is
        // "1" the hint asks to unblock; otherwise, with only myBlacklistFlag "1", the hint says
        // sending is impossible.
        if ("1".equals(myBlacklistFlag) || "1".equals(otherBlacklistFlag)) {
            photoLayout.setEnabled(false);
            inputEdit.setEnabled(false);
            sendLayout.setEnabled(false);
            if ("1".equals(otherBlacklistFlag)) {
                inputEdit.setHint("解除封鎖繼續對話");
            } else if (myBlacklistFlag.equals("1")) {
                inputEdit.setHint("無法傳送訊息");
            }
        } else {
            // With neither flag set, a positive price shows in the hint: "5" gives 以5水鑽傳送訊息. Zero
            // or a negative number shows the plain prompt.
            if (Integer.parseInt(diamondCost) > 0) {
                inputEdit.setHint("以" + diamondCost + "水鑽傳送訊息");
            } else {
                inputEdit.setHint("請輸入聊天訊息");
            }
        }

        goDownView = findViewById(R.id.iv_go_down);
        // The arrow stays hidden until the scroll listener first stops with the two layout
        // readings differing.
        goDownView.setVisibility(View.GONE);
        goDownView.setOnClickListener(goDownClickListener);

        // 上傳底部彈窗
        this.pickerDialog = new PopupDialog.PopupDialogBuilder()
                .Build(this)
                .setLayout(R.layout.view_selet_faceurl)
                .show();
        // The upload picker's three buttons are looked up through pickerDialog.findView and wired
        // to the camera, gallery and cancel listeners defined further down.
        this.carmaButton = (Button) this.pickerDialog.findView(R.id.btnCarma);
        this.carmaButton.setOnClickListener(cameraClickListener);
        this.memoryButton = (Button) this.pickerDialog.findView(R.id.btnMemory);
        this.memoryButton.setOnClickListener(memoryClickListener);
        this.cancelButton = (Button) this.pickerDialog.findView(R.id.btnCancel);
        this.cancelButton.setOnClickListener(cancelClickListener);
    }

    /**
     * 相片按鈕點擊事件：水鑽足夠時開啟上傳選單，否則前往購買
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the session balance and diamondCost are parsed as integers and compared with
            // >=. A balance of 5 with price 5 opens the picker, while 3 with price 5 goes to the
            // buy screen; a price of 0 always passes for any non-negative balance.
            if (Integer.parseInt(com.cysavo.smeeth.logic.UserSession.getRhinestoneCoin()) >= Integer.parseInt(diamondCost))
            {
                // Shows the picker whose buttons were wired in initViews. Each of its choices
                // dismisses it again.
                pickerDialog.showAtLocation(R.layout.activity_hlchat_room,80, 0, 0);
            } else {
                // With too few coins the user goes to HLBuyDiamond. On return the balance is read
                // again from UserSession at the next tap.
                startActivity(new Intent(HLChatRoomActivity.this, HLBuyDiamond.class));
            }
        }
    };

    /**
     * 輸入框與文字狀態監聽
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}// 輸入前觸發
        @Override public void afterTextChanged(Editable s) {}// 輸入後觸發
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {// 輸入中觸發
            // Reads the field's current text rather than s. Any character, whitespace included,
            // switches to the sendfeedback icon; whitespace-only input is rejected later by the
            // send handler.
            if (inputEdit.getText().length() > 0) {
                sendIcon.setImageResource(R.drawable.sendfeedback);
            } else {
                sendIcon.setImageResource(R.drawable.send);
            }
        }
    };

    /**
     * 輸入框焦點監聽
     */
    private View.OnFocusChangeListener focusListener =  new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {//輸入框失焦收起鍵盤
            // Only the loss of focus hides the keyboard; gaining focus does nothing here.
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            }
        }
    };

    /**
     * 發送訊息點擊事件
     */
    private boolean sending = false;// 防止重複送出
    /**
     * sending is set before the request and cleared at the start of both callbacks, so further
     * taps while a send is pending return early. The guard comes after the coin check, so a short
     * balance still opens the buy screen even during a pending send.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The empty test uses the trimmed text, but the message sent is read again untrimmed,
            // so leading and trailing spaces reach the server.
            if (TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
                Toast.makeText(HLChatRoomActivity.this, "不可以輸入空白", Toast.LENGTH_LONG).show();
                return;
            }
            if (Integer.parseInt(com.cysavo.smeeth.logic.UserSession.getRhinestoneCoin()) >= Integer.parseInt(diamondCost))  //判斷發送訊息的水鑽是否足夠
            {
                if (sending) return;
                sending = true;
                // The session member id and token go with roomId and the text. The reply both
                // confirms the message and reports the new coin balance.
                String m_id = com.cysavo.smeeth.logic.UserSession.getMemberId();
                String m_r_id = roomId;
                String token = com.cysavo.smeeth.logic.UserSession.getToken();
                String msg = inputEdit.getText().toString();
                ApiClient apiService = ApiClient.getInstance();
                apiService.sendMessage(m_id, m_r_id, token, msg, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Cleared first so that a failure while parsing the reply below still lets
                        // the user send again.
                        sending = false;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The balance is taken from returnData.m_rhinestone_coin before
                            // anything else. If returnData or a key is missing, a JSONException
                            // jumps to the empty catch: the input keeps its text and no row is
                            // added.
                            com.cysavo.smeeth.logic.UserSession.setRhinestoneCoin(jsonObject.getJSONObject("returnData").getString("m_rhinestone_coin"));
                            inputEdit.setText("");
                            JSONObject jsonChatMsg = jsonObject.getJSONObject("returnData").getJSONObject("msg_list");
                            // Fills a ChatMessage from msg_list with the same keys the socket's
                            // sendMsg handler reads. getString throws if any key is absent, and
                            // the message is then dropped by the catch.
                            ChatResponse.ChatMessage msg = new ChatResponse().new ChatMessage();
                            msg.setId(jsonChatMsg.getString("cr_id"));
                            msg.setMemberId(jsonChatMsg.getString("cr_m_id"));
                            msg.setMsgType(jsonChatMsg.getString("cr_msg_type"));
                            msg.setMsg(jsonChatMsg.getString("cr_msg"));
                            msg.setSendAt(jsonChatMsg.getString("cr_send_at"));
                            msg.setFilename(jsonChatMsg.getString("cr_filename"));
                            msg.setFilePay(jsonChatMsg.getString("cr_filepay"));
                            msg.setDynamicId(jsonChatMsg.getString("cr_dy_id"));
                            msg.setUnlock(jsonChatMsg.getString("unlock"));
                            msg.setVideoImg(jsonChatMsg.getString("cr_video_img"));
                            msg.setDynamicFilename(jsonChatMsg.getString("dy_filename"));
                            msg.setDynamicVideoImg(jsonChatMsg.getString("dy_video_img"));
                            msg.setDynamicTitle(jsonChatMsg.getString("dy_title"));
                            msg.setPay(jsonChatMsg.getString("cr_pay"));
                            // Counting the sent message shifts the next history offset past it.
                            // After one full page of 20 and one send, the next page is requested
                            // at offset 21.
                            messageCount = messageCount + 1;
                            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The day key comes from parsing send_at with the full pattern and
                            // formatting it as yyyy-MM-dd. 23:59:59 on one day and 00:00:01 on the
                            // next give two keys. A send_at that does not match throws
                            // ParseException into the catch.
                            Date date = sdfTime.parse(msg.getSendAt());
                            String hasDate = sdfDate.format(date);
                            // An existing day gets the message appended to its list. A new day is
                            // added at the end of the map, because LinkedHashMap keeps insertion
                            // order.
                            if(messagesByDate.containsKey(hasDate))
                            {
                                ArrayList<ChatResponse.ChatMessage> messages = messagesByDate.get(hasDate);
                                messages.add(msg);
                            } else {
                                ArrayList<ChatResponse.ChatMessage> messages = new ArrayList<>();
                                messages.add(msg);
                                messagesByDate.put(hasDate,messages);
                            }
                            // Rebuilt from scratch: each day key in map order yields a DateItem,
                            // then one MessageItem per message of that day.
                            items.clear();
                            for (Map.Entry<String, ArrayList<ChatResponse.ChatMessage>> entry : messagesByDate.entrySet())
                            {
                                String date1 = entry.getKey();
                                DateItem dateItem = new DateItem();
                                dateItem.setDate(date1);
                                dateKeys.add(date1);
                                items.add(dateItem);
                                for (ChatResponse.ChatMessage message : entry.getValue())
                                {
                                    MessageItem messageItem = new MessageItem();
                                    messageItem.setMessage(message);
                                    messageIds.add(message.getId());
                                    items.add(messageItem);
                                }
                            }
                            // Both calls receive the index of the final row. That row is the
                            // message just sent whenever its day is the last key in the map.
                            adapter.c(items.size()-1);
                            messageList.d(items.size() - 1);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFailure(String errorMessage, String errorCode) {
                        sending = false;
                    }
                });
            } else {
                // With too few coins the text is kept and the buy screen opens; nothing is sent.
                startActivity(new Intent(HLChatRoomActivity.this, HLBuyDiamond.class));
            }
        }
    };

    /**
     * 右上角設定點擊事件
     */
    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showChatOptions();
        }
    };

    /**
     * Builds a fresh Dialog from dialog_chatroom_option on every call. The option list offers
     * block or unblock plus cancel, and a hidden confirm panel (cl_report_popup) takes the list's
     * place before blocking. Tapping the background (cl_base) dismisses it.
     */
    private void showChatOptions(){
        final Dialog dialog = new Dialog(this, R.style.dialog); //CustomDialog
        dialog.setContentView(R.layout.dialog_chatroom_option);

        ConstraintLayout baseLayout = (ConstraintLayout) dialog.findViewById(R.id.cl_base);
        final LinearLayout optionList = (LinearLayout) dialog.findViewById(R.id.ll_aboutit_option);
        TextView reportButton = (TextView) dialog.findViewById(R.id.tv_aboutit_report);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.tv_aboutit_cancel);
        final ConstraintLayout reportPopup = (ConstraintLayout) dialog.findViewById(R.id.cl_report_popup);
        TextView delete_ok =  (TextView) dialog.findViewById(R.id.tv_delete_ok);
        TextView delete_no =  (TextView) dialog.findViewById(R.id.tv_delete_no);

        baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The label is chosen once, from otherBlacklistFlag as it is when the dialog is built.
        if(otherBlacklistFlag.equals("1"))
        {
            reportButton.setText("解除封鎖");
        } else {
            reportButton.setText("封鎖");
        }

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // The flag is read again at tap time. Unblocking runs at once, while blocking
                // first swaps the option list for the confirm panel.
                if(otherBlacklistFlag.equals("1"))
                {
                    unblockUser(dialog);
                }else {
                    optionList.setVisibility(View.GONE);
                    reportPopup.setVisibility(View.VISIBLE);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });
        delete_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // The confirm button passes the dialog along so blockUser can dismiss it only
                // after the server accepts.
                blockUser(dialog);
            }
        });
        delete_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Declining the confirm panel closes the whole dialog rather than returning to the
                // option list.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends action "ba" through updateBlacklist. On success it dismisses the dialog, disables the
     * three inputs with the unblock hint and shows the banner; 1800 ms later it hides the banner
     * and exits through onBackPressed. On failure ErrorHandler shows the server message and the
     * dialog stays open.
     */
    private void blockUser(final Dialog dialog)
    {
        String m_id = com.cysavo.smeeth.logic.UserSession.getMemberId();
        String m_r_id = roomId;
        String token = com.cysavo.smeeth.logic.UserSession.getToken();
        ApiClient api = ApiClient.getInstance();
        api.updateBlacklist(m_id, m_r_id, token, "ba", new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    dialog.dismiss();
                    photoLayout.setEnabled(false);
                    inputEdit.setEnabled(false);
                    sendLayout.setEnabled(false);
                    inputEdit.setHint("解除封鎖繼續對話");
                    downloadCompleteLayout.setVisibility(View.VISIBLE);
                    // The no-argument Handler uses the Looper of the thread running this callback
                    // for the delayed exit.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            downloadCompleteLayout.setVisibility(View.GONE);
                            // onBackPressed is overridden below to call finishWithResult, so this
                            // delayed step leaves the room and returns the flag.
                            onBackPressed();
                        }
                    }, 1800);
                    // Set right after the exit is scheduled, so it is already "1" when the delayed
                    // step calls finishWithResult and the caller sees the block.
                    otherBlacklistFlag = "1";
                }

                @Override
                public void onFailure(String errorMessage, String errorCode) {
                    new ErrorHandler(HLChatRoomActivity.this, errorMessage).show();
                }
            }
        );
    }

    /**
     * Sends action "bd". On success it re-enables photo, text and send, picks the hint, sets
     * otherBlacklistFlag to "0" and dismisses the dialog; unlike blocking, the screen stays open.
     * On failure ErrorHandler shows the message and nothing changes.
     */
    private void unblockUser(final Dialog dialog)
    {
        String m_id = com.cysavo.smeeth.logic.UserSession.getMemberId();
        String m_r_id = roomId;
        String token = com.cysavo.smeeth.logic.UserSession.getToken();
        ApiClient api = ApiClient.getInstance();
        api.updateBlacklist(m_id, m_r_id, token, "bd", new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    photoLayout.setEnabled(true);
                    inputEdit.setEnabled(true);
                    sendLayout.setEnabled(true);
                    // Only myBlacklistFlag equal to "0" gets the price or plain prompt, as in
                    // initViews. Any other value, "1" included, keeps the cannot-send hint even
                    // though the inputs are enabled again.
                    if(myBlacklistFlag.equals("0"))
                    {
                        if (Integer.parseInt(diamondCost) > 0) {
                            inputEdit.setHint("以" + diamondCost + "水鑽傳送訊息");
                        }else {
                            inputEdit.setHint("請輸入聊天訊息");
                        }
                    } else {
                        inputEdit.setHint("無法傳送訊息");
                    }
                    otherBlacklistFlag = "0";
                    dialog.dismiss();
                }

                @Override
                public void onFailure(String errorMessage, String errorCode) {
                    new ErrorHandler(HLChatRoomActivity.this, errorMessage).show();
                }
            }
        );
    }

    /**
     * 右下往下按鈕點擊事件
     */
    private View.OnClickListener goDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the last row index, item count minus one, to the list and hides the arrow at
            // once, without waiting for the scroll listener.
            messageList.b(messageList.getAdapter().getItemCount()-1);
            goDownView.setVisibility(View.GONE);
        }
    };

    /**
     * 開啟相機拍攝
     */
    private final int REQUEST_CODE = 100;
    /**
     * The picker is built in initViews; its camera and gallery choices both start their screens
     * with REQUEST_CODE 100, so onActivityResult cannot tell which one returned.
     */
    private PopupDialog pickerDialog;
    private Button carmaButton;
    private Button memoryButton;
    private Button cancelButton;
    /**
     * The camera choice opens HLFileUpLoadChatRoomActivity with the member id, room id and an
     * empty dy_id, for a result, then closes the picker.
     */
    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(HLChatRoomActivity.this, HLFileUpLoadChatRoomActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("m_id", com.cysavo.smeeth.logic.UserSession.getMemberId());
            bundle.putString("m_r_id", roomId);
            bundle.putString("dy_id", "");
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE);
            pickerDialog.dismiss();
        }
    };

    /**
     * 選擇圖片
     */
    private View.OnClickListener memoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the camera path, the gallery screen gets only room id and empty dy_id in its
            // bundle, with no m_id.
            Intent intent = new Intent(HLChatRoomActivity.this, HLChatRoomUploadImageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("m_r_id", roomId);
            bundle.putString("dy_id", "");
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE);
            pickerDialog.dismiss();
        }
    };

    /**
     * 取消上傳
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickerDialog.dismiss();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts to request 100 whatever the resultCode or data, cancelled uploads included. It
        // passes the last adapter index, which is -1 when the list is empty.
        if(requestCode == REQUEST_CODE)
        {
            messageList.d(adapter.getItemCount()-1);
        }
    }

    /**
     * 抽象滾動監聽器：捲動到列表前段時載入更多，並切換往下按鈕
     */
    final int PAGE_SIZE = 20;
    /**
     * Offset sent to getMessages. It counts every message taken from history pages, including ones
     * whose send_at fails to parse, plus each message sent or received live. Two full pages give
     * 40, so the third request asks for 20 from offset 40.
     */
    int messageCount = 0;
    /**
     * Set by loadHistory before each request and cleared in both callbacks. The scroll listener
     * only asks for more while it is false.
     */
    boolean loadingMore = false;
    /**
     * Only onScrollStateChanged drives behaviour. On IDLE and on SETTLING it may ask for more
     * history, and only on IDLE does it toggle the go-down arrow. Subclasses supply onLoadMore.
     */
    abstract class ScrollLoadListener extends RecyclerView.OnScrollListener {
        private boolean scrolled = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int firstVisibleItem = layoutManager.o();
                layoutManager.J();
                // Asks for more when firstVisibleItem is 10 or less and no request is pending: 8
                // triggers, 11 does not. A scroll stop near the top always asks again once the
                // previous reply has arrived.
                if((firstVisibleItem <= 10 || firstVisibleItem == 0) && loadingMore == false)
                {
                    onLoadMore();
                }
                // The arrow shows whenever the two layout-manager readings differ and hides when
                // they match. It is re-evaluated only at each IDLE state.
                if(layoutManager.q() != layoutManager.J()-1)
                {
                    goDownView.setVisibility(View.VISIBLE);
                } else {
                    goDownView.setVisibility(View.GONE);
                }
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                // SETTLING repeats the load test from IDLE, so a fling toward the top can start
                // the request before scrolling stops; the arrow is left alone here.
                int firstVisibleItem = layoutManager.o();
                layoutManager.J();
                if((firstVisibleItem <= 10 || firstVisibleItem == 0) && loadingMore == false)
                {
                    onLoadMore();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            scrolled = dy > 0;
        }

        public abstract void onLoadMore();
    }

    /**
     * Routes onLoadMore to loadHistory, the same method onCreate calls for the first page, so
     * paging and the initial load share one path and one offset.
     */
    private ScrollLoadListener scrollListener = new ScrollLoadListener() {
        @Override
        public void onLoadMore() {
            loadHistory();
        }
    };

    /**
     * Requests PAGE_SIZE messages from offset messageCount. Only a reply whose returnValue is "0"
     * changes anything; any other reply and any failure just clear loadingMore.
     */
    private void loadHistory() {
        String m_id = com.cysavo.smeeth.logic.UserSession.getMemberId();
        String m_r_id = roomId;
        // loadingMore holds off further scroll requests until this page's reply or failure.
        loadingMore = true;
        ApiClient api = ApiClient.getInstance();
        api.getMessages(m_id, m_r_id, String.valueOf(messageCount), String.valueOf(PAGE_SIZE), com.cysavo.smeeth.logic.UserSession.getToken(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingMore = false;
                ChatResponse chatResponse = new ChatResponse(response);
                if (chatResponse.getReturnValue().equals("0"))
                {
                    // Each successful page refreshes chatToken and calls registerSocketListeners
                    // again. The message listener is set anew and joinRoom is sent again with the
                    // new token.
                    chatToken = chatResponse.getChatToken();
                    registerSocketListeners();

                    // A fresh map is built from this response's messages, grouped by day in the
                    // order they arrive. The page is older than what is shown, so the shown days
                    // are joined after it below.
                    LinkedHashMap<String, ArrayList<ChatResponse.ChatMessage>> shownByDate = messagesByDate;
                    messagesByDate = new LinkedHashMap<>();
                    // The page's messages go into the fresh map in reply order, each under its
                    // yyyy-MM-dd day key.
                    for (ChatResponse.ChatMessage message : chatResponse.getMessages())
                    {
                        try {
                            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = sdfTime.parse(message.getSendAt());
                            String hasDate = sdfDate.format(date);
                            if(messagesByDate.containsKey(hasDate))
                            {
                                ArrayList<ChatResponse.ChatMessage> hasMessages = messagesByDate.get(hasDate);
                                hasMessages.add(message);
                            } else {
                                ArrayList<ChatResponse.ChatMessage> messages = new ArrayList<>();
                                messages.add(message);
                                messagesByDate.put(hasDate,messages);
                            }
                        } catch (ParseException e) {

                        }
                        // Counted even when send_at fails to parse, so the offset moves past a
                        // message that is never shown.
                        messageCount = messageCount + 1;
                    }
                    // Shown days follow the page's days. When a day is in both, the shown messages
                    // are appended after the page's messages of that day: a page day with a and b
                    // plus a shown day with c gives a, b, c. Days only on screen keep their list
                    // objects.
                    for (Map.Entry<String, ArrayList<ChatResponse.ChatMessage>> entry : shownByDate.entrySet())
                    {
                        if (messagesByDate.containsKey(entry.getKey())) {
                            messagesByDate.get(entry.getKey()).addAll(entry.getValue());
                        } else {
                            messagesByDate.put(entry.getKey(), entry.getValue());
                        }
                    }
                    // items is refilled in place, because the adapter holds this same list.
                    items.clear();
                    // Same flattening as the send and socket paths: a DateItem per day key, then
                    // its messages.
                    for (Map.Entry<String, ArrayList<ChatResponse.ChatMessage>> entry : messagesByDate.entrySet())
                    {
                        String date1 = entry.getKey();
                        DateItem dateItem = new DateItem();
                        dateItem.setDate(date1);
                        dateKeys.add(date1);
                        items.add(dateItem);
                        for (ChatResponse.ChatMessage message : entry.getValue())
                        {
                            MessageItem messageItem = new MessageItem();
                            messageItem.setMessage(message);
                            messageIds.add(message.getId());
                            items.add(messageItem);
                        }
                    }

                    // Counts date headers as rows, so one day with four messages (five rows)
                    // leaves the manager unchanged while one more message crosses the threshold.
                    if(items.size() > 5)
                    {
                        LinearLayoutManager layoutManager1 = (LinearLayoutManager) messageList.getLayoutManager();
                        layoutManager1.a(true);
                        messageList.setLayoutManager(layoutManager1);
                    }
                    adapter.c();
                }
            }

            @Override
            public void onFailure(String errorMessage, String errorCode) {
                // A failed page only clears the flag, so the next scroll stop near the top tries
                // the same offset again.
                loadingMore = false;
            }
        });
    }

    /**
     * Sets ChatSocket's message listener to one bound to this screen, then joins roomId with
     * chatToken. It runs after each successful history page and from onLoggedIn after a reconnect;
     * onDestroy clears the listener.
     */
    private void registerSocketListeners()
    {
        com.cysavo.smeeth.logic.ChatSocket.getInstance().setMessageListener(new com.cysavo.smeeth.logic.ChatSocket.ChatSocketMessageListener() {
            @Override
            public void onMessage(String type, final String message) {
                try {
                    // Events are dispatched by type name. sendMsg, login, changCoin and a
                    // disconnect arriving in the default branch act; inroom and outChatRoom are
                    // ignored.
                    switch (type) {
                        case "sendMsg":
                            // A sendMsg payload carries msg_list with the same keys as the send
                            // reply. A missing key throws JSONException, which drops the event in
                            // the outer catch.
                            JSONObject jsonObjSned = new JSONObject(message);
                            JSONObject jsonChatMsgSend = jsonObjSned.getJSONObject("msg_list");
                            ChatResponse.ChatMessage msgSend = new ChatResponse().new ChatMessage();
                            msgSend.setId(jsonChatMsgSend.getString("cr_id"));
                            msgSend.setMemberId(jsonChatMsgSend.getString("cr_m_id"));
                            msgSend.setMsgType(jsonChatMsgSend.getString("cr_msg_type"));
                            msgSend.setMsg(jsonChatMsgSend.getString("cr_msg"));
                            msgSend.setSendAt(jsonChatMsgSend.getString("cr_send_at"));
                            msgSend.setFilename(jsonChatMsgSend.getString("cr_filename"));
                            msgSend.setFilePay(jsonChatMsgSend.getString("cr_filepay"));
                            msgSend.setDynamicId(jsonChatMsgSend.getString("cr_dy_id"));
                            msgSend.setUnlock(jsonChatMsgSend.getString("unlock"));
                            msgSend.setVideoImg(jsonChatMsgSend.getString("cr_video_img"));
                            msgSend.setDynamicFilename(jsonChatMsgSend.getString("dy_filename"));
                            msgSend.setDynamicVideoImg(jsonChatMsgSend.getString("dy_video_img"));
                            msgSend.setDynamicTitle(jsonChatMsgSend.getString("dy_title"));
                            msgSend.setPay(jsonChatMsgSend.getString("cr_pay"));
                            // The skip needs both conditions. The partner's type "3" messages and
                            // this user's other types are counted and shown.
                            if(msgSend.getMemberId().equals(com.cysavo.smeeth.logic.UserSession.getMemberId())&& msgSend.getMsgType().equals("3"))
                            {
                                // 略過自己送出的類型 3 訊息
                            } else {
                                // Counted before the UI update and before send_at is parsed, so a
                                // ParseException below still leaves the offset advanced.
                                messageCount = messageCount + 1;
                                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // send_at is read again from the JSON, the same value stored in
                                // msgSend, to derive the day key.
                                Date date = sdfTime.parse(jsonChatMsgSend.getString("cr_send_at"));
                                String hasDate = sdfDate.format(date);
                                // The map and items, the list the adapter reads, are changed on
                                // the UI thread together with the adapter calls, where the history
                                // and send replies change them too.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (messagesByDate.containsKey(hasDate)) {
                                            ArrayList<ChatResponse.ChatMessage> hasMessages = messagesByDate.get(hasDate);
                                            hasMessages.add(msgSend);
                                        } else {
                                            ArrayList<ChatResponse.ChatMessage> messages = new ArrayList<>();
                                            messages.add(msgSend);
                                            messagesByDate.put(hasDate, messages);
                                        }
                                        items.clear();
                                        for (Map.Entry<String, ArrayList<ChatResponse.ChatMessage>> entry : messagesByDate.entrySet()) {
                                            String date1 = entry.getKey();
                                            DateItem dateItem = new DateItem();
                                            dateItem.setDate(date1);
                                            dateKeys.add(date1);
                                            items.add(dateItem);
                                            for (ChatResponse.ChatMessage message : entry.getValue()) {
                                                MessageItem messageItem = new MessageItem();
                                                messageItem.setMessage(message);
                                                messageIds.add(message.getId());
                                                items.add(messageItem);
                                            }
                                        }

                                        // As in the send reply, both calls get the index of the
                                        // final row.
                                        adapter.c(items.size()-1);
                                        messageList.d(items.size() - 1);
                                    }
                                });
                            }
                            break;
                        case "inroom":
                        case "outChatRoom":
                            break;
                        // On returnValue 9003 or 9001 the socket is dropped and the reconnect loop
                        // starts. Other values do nothing, and a missing returnValue throws
                        // JSONException into the catch.
                        case "login":
                            if(new JSONObject(message).getString("returnValue").equals("9003") || new JSONObject(message).getString("returnValue").equals("9001"))
                            {
                                com.cysavo.smeeth.logic.ChatSocket.getInstance().disconnect();
                                connectSocket();
                            }
                            break;
                        // msg_list.coin replaces diamondCost, so later photo and send coin checks
                        // use the new price. It must still be an integer string for the hint
                        // update to parse it.
                        case "changCoin":
                            JSONObject jsonChatMsg = new JSONObject(message).getJSONObject("msg_list");
                            diamondCost = jsonChatMsg.getString("coin");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Integer.parseInt(diamondCost) > 0) {
                                        inputEdit.setHint("以" + diamondCost + "水鑽傳送訊息");
                                    }else {
                                        inputEdit.setHint("請輸入聊天訊息");
                                    }
                                }
                            });
                            break;
                        // Among other types only "disconnect" acts, starting connectSocket on the
                        // UI thread; any unknown type is ignored.
                        default:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (type.equals("disconnect")) {
                                        connectSocket();
                                    }
                                }
                            });
                            break;
                    }
                } catch (JSONException | ParseException e) {}
            }
        });
        // Joins with whatever chatToken holds. After a reconnect that is the token from the last
        // successful history page.
        com.cysavo.smeeth.logic.ChatSocket.getInstance().joinRoom(roomId, chatToken);
    }

    /**
     * Does nothing while the socket reports connected. Otherwise it installs a state listener:
     * connected leads to login, and loggedIn leads to registerSocketListeners, after which the
     * state listener is cleared so that step runs once. Callers are onResume, the login and
     * disconnect socket events.
     */
    private void connectSocket()
    {
        if (!com.cysavo.smeeth.logic.ChatSocket.getInstance().isConnected())
        {
            com.cysavo.smeeth.logic.ChatSocket.getInstance().setStateListener(new com.cysavo.smeeth.logic.ChatSocket.ChatSocketStateListener() {
                @Override
                public void onConnected() {
                    com.cysavo.smeeth.logic.ChatSocket.getInstance().login();
                }
                @Override
                public void onDisconnected() {
                }
                @Override
                public void onError(String errorMessage, String errorCode) {
                }
                @Override
                public void onLoggedIn() {
                    registerSocketListeners();
                    com.cysavo.smeeth.logic.ChatSocket.getInstance().setStateListener((com.cysavo.smeeth.logic.ChatSocket.ChatSocketStateListener)null);
                }
            });
            // Retry loop. Each pass that finds the socket disconnected starts a new thread calling
            // connect and listen, then checks again 3000 ms later. Once a pass sees a connection,
            // or the screen is destroyed, the loop stops.
            final Handler handler = new Handler();
            // The first check is posted at once rather than delayed, so an attempt starts as soon
            // as the handler's queue reaches it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(!isDestroyed() && com.cysavo.smeeth.logic.ChatSocket.getInstance().isConnected() == false) {
                        // connect and listen run on a separate thread, so the handler's thread is
                        // not held by them. The state listener set above then carries the login
                        // and room join.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                com.cysavo.smeeth.logic.ChatSocket.getInstance().connect();
                                com.cysavo.smeeth.logic.ChatSocket.getInstance().listen();
                            }
                        }).start();
                        // Every pass that still sees no connection starts another attempt thread
                        // before scheduling the next check.
                        handler.postDelayed(this, 3000);
                    } else {
                        // Removes this runnable so no further checks are pending after the socket
                        // is connected or the screen is gone.
                        handler.removeCallbacks(this);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, after an upload or the file viewer for example, and
        // at start; it returns at once when the socket is already connected.
        connectSocket();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing both listeners stops the socket singleton from calling into this finished
        // screen. The retry loop ends on its own through its isDestroyed check.
        com.cysavo.smeeth.logic.ChatSocket.getInstance().setMessageListener((com.cysavo.smeeth.logic.ChatSocket.ChatSocketMessageListener)null);
        com.cysavo.smeeth.logic.ChatSocket.getInstance().setStateListener((com.cysavo.smeeth.logic.ChatSocket.ChatSocketStateListener)null);
    }

    @Override
    public void onBackPressed() {
        // The system back key is routed through finishWithResult, so the room is left and the
        // block flag returned instead of a plain finish.
        finishWithResult();
    }

    /**
     * Leaves the socket room, then returns RESULT_OK with oth_inmyblacklist set to the current
     * otherBlacklistFlag, so the caller sees a block or unblock made here, and finishes.
     */
    final void finishWithResult() {
        com.cysavo.smeeth.logic.ChatSocket.getInstance().leaveRoom();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("oth_inmyblacklist", otherBlacklistFlag);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Renders the activity's items. View type 0 is a date header and 1 a message row, each row
     * inflating both the partner-side and own-side layouts, of which the bind step shows one. The
     * list is held by reference; the activity refills it and then calls the adapter.
     */
    class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int requestCode = 100;
        private ArrayList<ChatItem> items;
        private int lastPosition = 0;

        public MessageAdapter(ArrayList<ChatItem> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewholder;
            // Type 1 inflates the message layout; any other value, 0 included, inflates the date
            // header layout.
            if(viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_chatroom_msg_item, parent, false);
                viewholder = new MessageViewHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_chatroom_msg_item_date, parent, false);
                viewholder = new DateViewHolder(view);
            }
            return viewholder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            switch (holder.h())
            {
                // The case labels 0 and 1 match DateItem and MessageItem view types, so each cast
                // below follows from the item at that position.
                case 0:
                    DateItem dateItem = (DateItem) items.get(position);
                    ((DateViewHolder) holder).dateView.setText(dateItem.getDate());
                    break;
                case 1:
                    // Kept final because the click listeners and unlock callbacks below read the
                    // message object and holder after bind returns.
                    final MessageItem item = (MessageItem) items.get(position);
                    final MessageViewHolder messageViewHolder = ((MessageViewHolder) holder);
                    //長按開啟複製／刪除選單
                    messageViewHolder.a.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showItemOptions(position);
                            return true;
                        }
                    });
                    messageViewHolder.a.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the input's focus triggers focusListener, which hides the
                            // keyboard, so tapping a message dismisses it.
                            inputEdit.clearFocus();
                        }
                    });
                    // Rows whose member id differs from the session member id show on the partner
                    // side, with the intent's nickname and avatar.
                    if (!item.getMessage().getMemberId().equals(com.cysavo.smeeth.logic.UserSession.getMemberId())) {
                        messageViewHolder.receiverLayout.setVisibility(View.GONE);
                        messageViewHolder.receiverLayout.setVisibility(View.VISIBLE);
                        messageViewHolder.senderLayout.setVisibility(View.GONE);
                        // A dynamic id of "0" is a normal bubble; any other value uses the dynamic
                        // card layout.
                        if (item.getMessage().getDynamicId().equals("0")) {    //一般訊息
                            messageViewHolder.receiverNormalLayout.setVisibility(View.VISIBLE);
                            messageViewHolder.receiverDynamicLayout.setVisibility(View.GONE);
                            messageViewHolder.receiverNickname.setText(nickname);
                            Glide.with(HLChatRoomActivity.this).load(faceUrl).apply(com.bumptech.glide.f.e.c()).into(messageViewHolder.receiverHead);
                            // Takes HH and mm from send_at. From 12 up the prefix is 下午, hours
                            // above 12 lose 12 and are re-padded below 10: 15:07 gives 下午 03:07,
                            // 12:30 gives 下午 12:30, 09:40 gives 上午 09:40, 00:05 gives 上午 00:05. On
                            // ParseException a recycled row keeps its old time text.
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("HH");
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String hour = sdf.format(sdf1.parse(item.getMessage().getSendAt()));
                                SimpleDateFormat sdf_2 = new SimpleDateFormat("mm");
                                SimpleDateFormat sdf_3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String minute = sdf_2.format(sdf_3.parse(item.getMessage().getSendAt()));
                                String ampm = "";
                                if (Integer.parseInt(hour) >= 12) {
                                    ampm = "下午";
                                    if (Integer.parseInt(hour) > 12) {
                                        hour = String.valueOf(Integer.parseInt(hour) - 12);
                                    }
                                    if (Integer.parseInt(hour) < 10) {
                                        hour = "0" + hour;
                                    }
                                } else {
                                    ampm = "上午";
                                }
                                messageViewHolder.receiverTime.setText(ampm + " " + hour + ":" + minute);
                            } catch (ParseException e) {

                            }
                            // pay must parse as an integer. A positive value shows as the amount,
                            // and 0 or less shows blank so a recycled row loses its old amount.
                            if (Integer.parseInt(item.getMessage().getPay()) > 0) {
                                messageViewHolder.receiverMoney.setText(item.getMessage().getPay());
                            } else {
                                messageViewHolder.receiverMoney.setText("");
                            }
                            // Both bubbles are hidden first so a recycled row never shows the
                            // wrong one; exactly one is then made visible.
                            messageViewHolder.receiverImageLayout.setVisibility(View.GONE);
                            messageViewHolder.receiverNoImageLayout.setVisibility(View.GONE);
                            // An empty filename gives a text-only bubble holding the message text.
                            if (item.getMessage().getFilename().equals(""))   //沒有fileName
                            {
                                messageViewHolder.receiverNoImageLayout.setVisibility(View.VISIBLE);
                                messageViewHolder.receiverNoImageText.setText(item.getMessage().getMsg());
                            } else {
                                messageViewHolder.receiverImageLayout.setVisibility(View.VISIBLE);
                                // The image is hidden before the switch. A message type other than
                                // "2" or "1" with a filename leaves the image hidden and the
                                // caption untouched.
                                messageViewHolder.receiverImage.setVisibility(View.GONE);
                                switch (item.getMessage().getMsgType()) {
                                    // Type "2" loads the file URL itself, after clearing any
                                    // earlier Glide request on this recycled ImageView so an old
                                    // image cannot land in the row.
                                    case "2":   //Photo
                                        if (messageViewHolder.receiverImage != null) {
                                            Glide.with(messageViewHolder.a).clear(messageViewHolder.receiverImage);
                                        }
                                        messageViewHolder.receiverImage.setVisibility(View.VISIBLE);
                                        // A locked message (unlock "0") adds one more
                                        // transformation to the chain; any other unlock value uses
                                        // the two-step chain. Both use loading_error for the
                                        // placeholder and error images.
                                        if (item.getMessage().getUnlock().equals("0"))//尚未解鎖，模糊顯示
                                        {
                                            Glide.with(messageViewHolder.a).load(item.getMessage().getFilename()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.b_2(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                    .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverImage);
                                        } else {
                                            Glide.with(messageViewHolder.a).load(item.getMessage().getFilename()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                    .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverImage);
                                        }
                                        messageViewHolder.receiverImageText.setText(item.getMessage().getMsg());
                                        messageViewHolder.receiverVideoIcon.setVisibility(View.GONE);
                                        break;
                                    // Type "1" loads the video thumbnail URL instead of the file
                                    // and shows the video icon over it.
                                    case "1":   //Video
                                        if (messageViewHolder.receiverImage != null) {
                                            Glide.with(messageViewHolder.a).clear(messageViewHolder.receiverImage);
                                        }
                                        messageViewHolder.receiverImage.setVisibility(View.VISIBLE);
                                        if (item.getMessage().getUnlock().equals("0"))//尚未解鎖，模糊顯示
                                        {
                                            Glide.with(messageViewHolder.a).load(item.getMessage().getVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.b_2(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                    .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverImage);
                                        } else {
                                            Glide.with(messageViewHolder.a).load(item.getMessage().getVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                    .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverImage);
                                        }
                                        messageViewHolder.receiverImageText.setText(item.getMessage().getMsg());
                                        messageViewHolder.receiverVideoIcon.setVisibility(View.VISIBLE);
                                        break;
                                }
                                // The tap passes every message field plus ifDynamic false to
                                // HLChatRoomViewFileActivity. The unlock callback is registered on
                                // a locally made instance of that class, whose class then names
                                // the screen to start.
                                messageViewHolder.receiverImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        HLChatRoomViewFileActivity activity = new HLChatRoomViewFileActivity();
                                        activity.setUnlockCallback(new HLChatRoomViewFileActivity.UnlockCallback() {
                                            @Override
                                            public void onUnlocked() {
                                                    // When invoked, the callback reloads with the
                                                    // two-step chain and marks the message unlock "1",
                                                    // so later binds of this message take the unlocked
                                                    // branch.
                                                    Glide.with(messageViewHolder.a).load(item.getMessage().getVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                            .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverImage);
                                                    item.getMessage().setUnlock("1");
                                            }
                                        });
                                        intent.setClass(HLChatRoomActivity.this, activity.getClass());
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("ifDynamic", false);
                                        bundle.putString("cr_id", item.getMessage().getId());
                                        bundle.putString("cr_m_id", item.getMessage().getMemberId());
                                        bundle.putString("cr_msg_type", item.getMessage().getMsgType());
                                        bundle.putString("cr_msg", item.getMessage().getMsg());
                                        bundle.putString("cr_send_at", item.getMessage().getSendAt());
                                        bundle.putString("cr_filename", item.getMessage().getFilename());
                                        bundle.putString("cr_filepay", item.getMessage().getFilePay());
                                        bundle.putString("cr_dy_id", item.getMessage().getDynamicId());
                                        bundle.putString("unlock", item.getMessage().getUnlock());
                                        bundle.putString("cr_video_img", item.getMessage().getVideoImg());
                                        bundle.putString("dy_filename", item.getMessage().getDynamicFilename());
                                        bundle.putString("dy_video_img", item.getMessage().getDynamicVideoImg());
                                        bundle.putString("dy_title", item.getMessage().getDynamicTitle());
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                });
                            }
                        } else {    //動態
                            // The partner's dynamic card repeats the avatar, name, time and amount
                            // of the normal bubble and adds a preview image for the dynamic post.
                            messageViewHolder.receiverDynamicLayout.setVisibility(View.VISIBLE);
                            messageViewHolder.receiverNormalLayout.setVisibility(View.GONE);
                            messageViewHolder.receiverDynamicNickname.setText(nickname);
                            Glide.with(HLChatRoomActivity.this).load(faceUrl).apply(com.bumptech.glide.f.e.c()).into(messageViewHolder.receiverDynamicHead);
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("HH");
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String hour = sdf.format(sdf1.parse(item.getMessage().getSendAt()));
                                SimpleDateFormat sdf_2 = new SimpleDateFormat("mm");
                                SimpleDateFormat sdf_3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String minute = sdf_2.format(sdf_3.parse(item.getMessage().getSendAt()));
                                String ampm = "";
                                if (Integer.parseInt(hour) >= 12) {
                                    ampm = "下午";
                                    if (Integer.parseInt(hour) > 12) {
                                        hour = String.valueOf(Integer.parseInt(hour) - 12);
                                    }
                                    if (Integer.parseInt(hour) < 10) {
                                        hour = "0" + hour;
                                    }
                                } else {
                                    ampm = "上午";
                                }
                                messageViewHolder.receiverDynamicTime.setText(ampm + " " + hour + ":" + minute);
                            } catch (ParseException e) {

                            }
                            if (Integer.parseInt(item.getMessage().getPay()) > 0) {
                                messageViewHolder.receiverDynamicMoney.setText(item.getMessage().getPay());
                            } else {
                                messageViewHolder.receiverDynamicMoney.setText("");
                            }
                            messageViewHolder.receiverDynamicMsgImage.setVisibility(View.GONE);
                            // The preview uses the dynamic video thumbnail when one is set and the
                            // dynamic file otherwise; either way it ends visible.
                            if (!item.getMessage().getDynamicVideoImg().equals(""))    //有動態影片縮圖
                            {
                                messageViewHolder.receiverDynamicMsgImage.setVisibility(View.VISIBLE);
                                Glide.with(HLChatRoomActivity.this).load(item.getMessage().getDynamicVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                        .b(R.drawable.loading_error)).into(messageViewHolder.receiverDynamicMsgImage);
                            } else {
                                messageViewHolder.receiverDynamicMsgImage.setVisibility(View.VISIBLE);
                                Glide.with(HLChatRoomActivity.this).load(item.getMessage().getDynamicFilename()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                        .b(R.drawable.loading_error)).into(messageViewHolder.receiverDynamicMsgImage);
                            }
                            // Tapping the preview opens the viewer with ifDynamic true; tapping
                            // the attached image further down passes false.
                            messageViewHolder.receiverDynamicMsgImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(HLChatRoomActivity.this, HLChatRoomViewFileActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("ifDynamic", true);
                                    bundle.putString("cr_id", item.getMessage().getId());
                                    bundle.putString("cr_m_id", item.getMessage().getMemberId());
                                    bundle.putString("cr_msg_type", item.getMessage().getMsgType());
                                    bundle.putString("cr_msg", item.getMessage().getMsg());
                                    bundle.putString("cr_send_at", item.getMessage().getSendAt());
                                    bundle.putString("cr_filename", item.getMessage().getFilename());
                                    bundle.putString("cr_filepay", item.getMessage().getFilePay());
                                    bundle.putString("cr_dy_id", item.getMessage().getDynamicId());
                                    bundle.putString("unlock", item.getMessage().getUnlock());
                                    bundle.putString("cr_video_img", item.getMessage().getVideoImg());
                                    bundle.putString("dy_filename", item.getMessage().getDynamicFilename());
                                    bundle.putString("dy_video_img", item.getMessage().getDynamicVideoImg());
                                    bundle.putString("dy_title", item.getMessage().getDynamicTitle());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                            messageViewHolder.receiverDynamicImageLayout.setVisibility(View.GONE);
                            messageViewHolder.receiverDynamicNoImageLayout.setVisibility(View.GONE);
                            // The attached file inside a dynamic card follows the normal bubble's
                            // rules: text only when filename is empty, else photo or video by
                            // type.
                            if (item.getMessage().getFilename().equals(""))   //沒有fileName
                            {
                                messageViewHolder.receiverDynamicNoImageLayout.setVisibility(View.VISIBLE);
                                messageViewHolder.receiverDynamicNoImageText.setText(item.getMessage().getMsg());
                            } else {
                                messageViewHolder.receiverDynamicImageLayout.setVisibility(View.VISIBLE);
                                messageViewHolder.receiverDynamicImage.setVisibility(View.GONE);
                                switch (item.getMessage().getMsgType()) {
                                    case "2":   //Photo
                                        if (messageViewHolder.receiverDynamicImage != null) {
                                            Glide.with(messageViewHolder.a).clear(messageViewHolder.receiverDynamicImage);
                                        }
                                        messageViewHolder.receiverDynamicImage.setVisibility(View.VISIBLE);
                                        if (item.getMessage().getUnlock().equals("0"))//尚未解鎖，模糊顯示
                                        {
                                            Glide.with(messageViewHolder.a).load(item.getMessage().getFilename()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.b_2(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                    .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverDynamicImage);
                                        } else {
                                            Glide.with(messageViewHolder.a).load(item.getMessage().getFilename()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                    .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverDynamicImage);
                                        }
                                        messageViewHolder.receiverDynamicVideoIcon.setVisibility(View.GONE);
                                        messageViewHolder.receiverDynamicImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                HLChatRoomViewFileActivity activity = new HLChatRoomViewFileActivity();
                                                activity.setUnlockCallback(new HLChatRoomViewFileActivity.UnlockCallback() {
                                                    @Override
                                                    public void onUnlocked() {
                                                        // This callback reloads the file URL with the
                                                        // two-step chain; unlike the video case it does not
                                                        // change the message's unlock field.
                                                        Glide.with(messageViewHolder.a).load(item.getMessage().getFilename()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                                .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverDynamicImage);
                                                    }
                                                });
                                                intent.setClass(HLChatRoomActivity.this, activity.getClass());
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("ifDynamic", false);
                                                bundle.putString("cr_id", item.getMessage().getId());
                                                bundle.putString("cr_m_id", item.getMessage().getMemberId());
                                                bundle.putString("cr_msg_type", item.getMessage().getMsgType());
                                                bundle.putString("cr_msg", item.getMessage().getMsg());
                                                bundle.putString("cr_send_at", item.getMessage().getSendAt());
                                                bundle.putString("cr_filename", item.getMessage().getFilename());
                                                bundle.putString("cr_filepay", item.getMessage().getFilePay());
                                                bundle.putString("cr_dy_id", item.getMessage().getDynamicId());
                                                bundle.putString("unlock", item.getMessage().getUnlock());
                                                bundle.putString("cr_video_img", item.getMessage().getVideoImg());
                                                bundle.putString("dy_filename", item.getMessage().getDynamicFilename());
                                                bundle.putString("dy_video_img", item.getMessage().getDynamicVideoImg());
                                                bundle.putString("dy_title", item.getMessage().getDynamicTitle());
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        });
                                        messageViewHolder.receiverDynamicImageText.setText(item.getMessage().getMsg());
                                        break;
                                    case "1":   //Video
                                        if (messageViewHolder.receiverDynamicImage != null) {
                                            Glide.with(messageViewHolder.a).clear(messageViewHolder.receiverDynamicImage);
                                        }
                                        messageViewHolder.receiverDynamicImage.setVisibility(View.VISIBLE);
                                        if (item.getMessage().getUnlock().equals("0"))//尚未解鎖，模糊顯示
                                        {
                                            Glide.with(messageViewHolder.a).load(item.getMessage().getVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.b_2(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                    .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverDynamicImage);
                                        } else {
                                            Glide.with(messageViewHolder.a).load(item.getMessage().getVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                    .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverDynamicImage);
                                        }
                                        messageViewHolder.receiverDynamicVideoIcon.setVisibility(View.VISIBLE);
                                        messageViewHolder.receiverDynamicImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                HLChatRoomViewFileActivity activity = new HLChatRoomViewFileActivity();
                                                activity.setUnlockCallback(new HLChatRoomViewFileActivity.UnlockCallback() {
                                                    @Override
                                                    public void onUnlocked() {
                                                        Glide.with(messageViewHolder.a).load(item.getMessage().getVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                                .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.receiverDynamicImage);
                                                        item.getMessage().setUnlock("1");
                                                    }
                                                });
                                                intent.setClass(HLChatRoomActivity.this, activity.getClass());
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("ifDynamic", false);
                                                bundle.putString("cr_id", item.getMessage().getId());
                                                bundle.putString("cr_m_id", item.getMessage().getMemberId());
                                                bundle.putString("cr_msg_type", item.getMessage().getMsgType());
                                                bundle.putString("cr_msg", item.getMessage().getMsg());
                                                bundle.putString("cr_send_at", item.getMessage().getSendAt());
                                                bundle.putString("cr_filename", item.getMessage().getFilename());
                                                bundle.putString("cr_filepay", item.getMessage().getFilePay());
                                                bundle.putString("cr_dy_id", item.getMessage().getDynamicId());
                                                bundle.putString("unlock", item.getMessage().getUnlock());
                                                bundle.putString("cr_video_img", item.getMessage().getVideoImg());
                                                bundle.putString("dy_filename", item.getMessage().getDynamicFilename());
                                                bundle.putString("dy_video_img", item.getMessage().getDynamicVideoImg());
                                                bundle.putString("dy_title", item.getMessage().getDynamicTitle());
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        });
                                        messageViewHolder.receiverDynamicImageText.setText(item.getMessage().getMsg());
                                        break;
                                }
                            }
                        }
                    } else //自己發送的訊息
                    {
                        // The own side uses the session nickname and avatar. Its images never get
                        // the locked transformation, because no unlock check is made on this side.
                        messageViewHolder.receiverLayout.setVisibility(View.GONE);
                        messageViewHolder.senderLayout.setVisibility(View.VISIBLE);
                        if (item.getMessage().getDynamicId().equals("0")) {    //一般訊息
                            messageViewHolder.senderNormalLayout.setVisibility(View.VISIBLE);
                            messageViewHolder.senderDynamicLayout.setVisibility(View.GONE);
                            // Own bubbles show no amount: only partner rows and the own dynamic
                            // card have their money fields set in bind.
                            messageViewHolder.senderNickname.setText(com.cysavo.smeeth.logic.UserSession.getNickname());
                            Glide.with(HLChatRoomActivity.this).load(com.cysavo.smeeth.logic.UserSession.getFaceUrl()).apply(com.bumptech.glide.f.e.c()).into(messageViewHolder.senderHead);
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("HH");
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String hour = sdf.format(sdf1.parse(item.getMessage().getSendAt()));
                                SimpleDateFormat sdf_2 = new SimpleDateFormat("mm");
                                SimpleDateFormat sdf_3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String minute = sdf_2.format(sdf_3.parse(item.getMessage().getSendAt()));
                                String ampm = "";
                                if (Integer.parseInt(hour) >= 12) {
                                    ampm = "下午";
                                    if (Integer.parseInt(hour) > 12) {
                                        hour = String.valueOf(Integer.parseInt(hour) - 12);
                                    }
                                    if (Integer.parseInt(hour) < 10) {
                                        hour = "0" + hour;
                                    }
                                } else {
                                    ampm = "上午";
                                }
                                messageViewHolder.senderTime.setText(ampm + " " + hour + ":" + minute);
                            } catch (ParseException e) {

                            }
                            messageViewHolder.senderImageLayout.setVisibility(View.GONE);
                            messageViewHolder.senderNoImageLayout.setVisibility(View.GONE);
                            if (item.getMessage().getFilename().equals(""))   //沒有fileName
                            {
                                messageViewHolder.senderNoImageLayout.setVisibility(View.VISIBLE);
                                messageViewHolder.senderNoImageText.setText(item.getMessage().getMsg());
                            } else {
                                messageViewHolder.senderImageLayout.setVisibility(View.VISIBLE);
                                messageViewHolder.senderImage.setVisibility(View.GONE);
                                switch (item.getMessage().getMsgType()) {
                                    case "2":   //Photo
                                        if (messageViewHolder.senderImage != null) {
                                            Glide.with(messageViewHolder.a).clear(messageViewHolder.senderImage);
                                        }
                                        messageViewHolder.senderImage.setVisibility(View.VISIBLE);
                                        messageViewHolder.senderVideoIcon.setVisibility(View.GONE);
                                        // Own photos always load with the two-step chain, whatever
                                        // the unlock field holds.
                                        Glide.with(messageViewHolder.a).load(item.getMessage().getFilename()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.senderImage);
                                        // Own-side taps open the viewer without an unlock
                                        // callback.
                                        messageViewHolder.senderImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.setClass(HLChatRoomActivity.this, HLChatRoomViewFileActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("ifDynamic", false);
                                                bundle.putString("cr_id", item.getMessage().getId());
                                                bundle.putString("cr_m_id", item.getMessage().getMemberId());
                                                bundle.putString("cr_msg_type", item.getMessage().getMsgType());
                                                bundle.putString("cr_msg", item.getMessage().getMsg());
                                                bundle.putString("cr_send_at", item.getMessage().getSendAt());
                                                bundle.putString("cr_filename", item.getMessage().getFilename());
                                                bundle.putString("cr_filepay", item.getMessage().getFilePay());
                                                bundle.putString("cr_dy_id", item.getMessage().getDynamicId());
                                                bundle.putString("unlock", item.getMessage().getUnlock());
                                                bundle.putString("cr_video_img", item.getMessage().getVideoImg());
                                                bundle.putString("dy_filename", item.getMessage().getDynamicFilename());
                                                bundle.putString("dy_video_img", item.getMessage().getDynamicVideoImg());
                                                bundle.putString("dy_title", item.getMessage().getDynamicTitle());
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        });
                                        messageViewHolder.senderImageText.setText(item.getMessage().getMsg());
                                        break;
                                    case "1":   //Video
                                        if (messageViewHolder.senderImage != null) {
                                            Glide.with(messageViewHolder.a).clear(messageViewHolder.senderImage);
                                        }
                                        messageViewHolder.senderImage.setVisibility(View.VISIBLE);
                                        messageViewHolder.senderVideoIcon.setVisibility(View.VISIBLE);
                                        Glide.with(messageViewHolder.a).load(item.getMessage().getVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.senderImage);
                                        messageViewHolder.senderImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.setClass(HLChatRoomActivity.this, HLChatRoomViewFileActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("ifDynamic", false);
                                                bundle.putString("cr_id", item.getMessage().getId());
                                                bundle.putString("cr_m_id", item.getMessage().getMemberId());
                                                bundle.putString("cr_msg_type", item.getMessage().getMsgType());
                                                bundle.putString("cr_msg", item.getMessage().getMsg());
                                                bundle.putString("cr_send_at", item.getMessage().getSendAt());
                                                bundle.putString("cr_filename", item.getMessage().getFilename());
                                                bundle.putString("cr_filepay", item.getMessage().getFilePay());
                                                bundle.putString("cr_dy_id", item.getMessage().getDynamicId());
                                                bundle.putString("unlock", item.getMessage().getUnlock());
                                                bundle.putString("cr_video_img", item.getMessage().getVideoImg());
                                                bundle.putString("dy_filename", item.getMessage().getDynamicFilename());
                                                bundle.putString("dy_video_img", item.getMessage().getDynamicVideoImg());
                                                bundle.putString("dy_title", item.getMessage().getDynamicTitle());
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        });
                                        messageViewHolder.senderImageText.setText(item.getMessage().getMsg());
                                        break;
                                }
                            }
                        } else {    //動態
                            // Same card layout as the partner's, with session name and avatar; the
                            // preview follows the same thumbnail-or-file choice.
                            messageViewHolder.senderDynamicLayout.setVisibility(View.VISIBLE);
                            messageViewHolder.senderNormalLayout.setVisibility(View.GONE);
                            messageViewHolder.senderDynamicNickname.setText(com.cysavo.smeeth.logic.UserSession.getNickname());
                            Glide.with(HLChatRoomActivity.this).load(com.cysavo.smeeth.logic.UserSession.getFaceUrl()).apply(com.bumptech.glide.f.e.c()).into(messageViewHolder.senderDynamicHead);
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("HH");
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String hour = sdf.format(sdf1.parse(item.getMessage().getSendAt()));
                                SimpleDateFormat sdf_2 = new SimpleDateFormat("mm");
                                SimpleDateFormat sdf_3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String minute = sdf_2.format(sdf_3.parse(item.getMessage().getSendAt()));
                                String ampm = "";
                                if (Integer.parseInt(hour) >= 12) {
                                    ampm = "下午";
                                    if (Integer.parseInt(hour) > 12) {
                                        hour = String.valueOf(Integer.parseInt(hour) - 12);
                                    }
                                    if (Integer.parseInt(hour) < 10) {
                                        hour = "0" + hour;
                                    }
                                } else {
                                    ampm = "上午";
                                }
                                messageViewHolder.senderDynamicTime.setText(ampm + " " + hour + ":" + minute);
                            } catch (ParseException e) {

                            }
                            // Hidden and then shown again in both branches, so the preview is
                            // visible for every own dynamic card.
                            messageViewHolder.senderDynamicMsgImage.setVisibility(View.GONE);
                            if (!item.getMessage().getDynamicVideoImg().equals(""))    //有動態影片縮圖
                            {
                                messageViewHolder.senderDynamicMsgImage.setVisibility(View.VISIBLE);
                                Glide.with(HLChatRoomActivity.this).load(item.getMessage().getDynamicVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                        .b(R.drawable.loading_error)).into(messageViewHolder.senderDynamicMsgImage);
                            } else {
                                messageViewHolder.senderDynamicMsgImage.setVisibility(View.VISIBLE);
                                Glide.with(HLChatRoomActivity.this).load(item.getMessage().getDynamicFilename()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                        .b(R.drawable.loading_error)).into(messageViewHolder.senderDynamicMsgImage);
                            }
                            messageViewHolder.senderDynamicMsgImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(HLChatRoomActivity.this, HLChatRoomViewFileActivity.class);
                                    Bundle bundle = new Bundle();
                                    // The own dynamic preview also opens the viewer with ifDynamic
                                    // true.
                                    bundle.putBoolean("ifDynamic", true);
                                    bundle.putString("cr_id", item.getMessage().getId());
                                    bundle.putString("cr_m_id", item.getMessage().getMemberId());
                                    bundle.putString("cr_msg_type", item.getMessage().getMsgType());
                                    bundle.putString("cr_msg", item.getMessage().getMsg());
                                    bundle.putString("cr_send_at", item.getMessage().getSendAt());
                                    bundle.putString("cr_filename", item.getMessage().getFilename());
                                    bundle.putString("cr_filepay", item.getMessage().getFilePay());
                                    bundle.putString("cr_dy_id", item.getMessage().getDynamicId());
                                    bundle.putString("unlock", item.getMessage().getUnlock());
                                    bundle.putString("cr_video_img", item.getMessage().getVideoImg());
                                    bundle.putString("dy_filename", item.getMessage().getDynamicFilename());
                                    bundle.putString("dy_video_img", item.getMessage().getDynamicVideoImg());
                                    bundle.putString("dy_title", item.getMessage().getDynamicTitle());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                            messageViewHolder.senderDynamicImageLayout.setVisibility(View.GONE);
                            messageViewHolder.senderDynamicNoImageLayout.setVisibility(View.GONE);
                            // As on the partner side, an empty filename gives a text-only bubble
                            // inside the card.
                            if (item.getMessage().getFilename().equals(""))   //沒有fileName
                            {
                                messageViewHolder.senderDynamicNoImageLayout.setVisibility(View.VISIBLE);
                                messageViewHolder.senderDynamicNoImageText.setText(item.getMessage().getMsg());
                            } else {
                                messageViewHolder.senderDynamicImageLayout.setVisibility(View.VISIBLE);
                                messageViewHolder.senderDynamicImage.setVisibility(View.GONE);
                                switch (item.getMessage().getMsgType()) {
                                    case "2":   //Photo
                                        if (messageViewHolder.senderDynamicImage != null) {
                                            Glide.with(messageViewHolder.a).clear(messageViewHolder.senderDynamicImage);
                                        }
                                        messageViewHolder.senderDynamicImage.setVisibility(View.VISIBLE);
                                        messageViewHolder.senderDynamicVideoIcon.setVisibility(View.GONE);
                                        Glide.with(messageViewHolder.a).load(item.getMessage().getFilename()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.senderDynamicImage);
                                        messageViewHolder.senderDynamicImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.setClass(HLChatRoomActivity.this, HLChatRoomViewFileActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("ifDynamic", false);
                                                bundle.putString("cr_id", item.getMessage().getId());
                                                bundle.putString("cr_m_id", item.getMessage().getMemberId());
                                                bundle.putString("cr_msg_type", item.getMessage().getMsgType());
                                                bundle.putString("cr_msg", item.getMessage().getMsg());
                                                bundle.putString("cr_send_at", item.getMessage().getSendAt());
                                                bundle.putString("cr_filename", item.getMessage().getFilename());
                                                bundle.putString("cr_filepay", item.getMessage().getFilePay());
                                                bundle.putString("cr_dy_id", item.getMessage().getDynamicId());
                                                bundle.putString("unlock", item.getMessage().getUnlock());
                                                bundle.putString("cr_video_img", item.getMessage().getVideoImg());
                                                bundle.putString("dy_filename", item.getMessage().getDynamicFilename());
                                                bundle.putString("dy_video_img", item.getMessage().getDynamicVideoImg());
                                                bundle.putString("dy_title", item.getMessage().getDynamicTitle());
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        });
                                        messageViewHolder.senderDynamicImageText.setText(item.getMessage().getMsg());
                                        break;
                                    case "1":   //Video
                                        if (messageViewHolder.senderDynamicImage != null) {
                                            Glide.with(messageViewHolder.a).clear(messageViewHolder.receiverDynamicImage);
                                        }
                                        messageViewHolder.senderDynamicImage.setVisibility(View.VISIBLE);
                                        messageViewHolder.senderDynamicVideoIcon.setVisibility(View.VISIBLE);
                                        Glide.with(messageViewHolder.a).load(item.getMessage().getVideoImg()).apply(com.bumptech.glide.f.e.a(new MultiTransformation(new com.bumptech.glide.load.c.a.g(), new a.a.a.a.c(20, 0, a.a.a.a.c.a_2.ALL)))
                                                .a(R.drawable.loading_error).b(R.drawable.loading_error)).into(messageViewHolder.senderDynamicImage);
                                        messageViewHolder.senderDynamicImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.setClass(HLChatRoomActivity.this, HLChatRoomViewFileActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("ifDynamic", false);
                                                bundle.putString("cr_id", item.getMessage().getId());
                                                bundle.putString("cr_m_id", item.getMessage().getMemberId());
                                                bundle.putString("cr_msg_type", item.getMessage().getMsgType());
                                                bundle.putString("cr_msg", item.getMessage().getMsg());
                                                bundle.putString("cr_send_at", item.getMessage().getSendAt());
                                                bundle.putString("cr_filename", item.getMessage().getFilename());
                                                bundle.putString("cr_filepay", item.getMessage().getFilePay());
                                                bundle.putString("cr_dy_id", item.getMessage().getDynamicId());
                                                bundle.putString("unlock", item.getMessage().getUnlock());
                                                bundle.putString("cr_video_img", item.getMessage().getVideoImg());
                                                bundle.putString("dy_filename", item.getMessage().getDynamicFilename());
                                                bundle.putString("dy_video_img", item.getMessage().getDynamicVideoImg());
                                                bundle.putString("dy_title", item.getMessage().getDynamicTitle());
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        });
                                        messageViewHolder.senderDynamicImageText.setText(item.getMessage().getMsg());
                                        break;
                                }
                            }
                        }
                    }
                    break;
            }
        }
        @Override
        public int getItemViewType(int position) {
            // Delegates to the ChatItem subclass, so the row type always matches the object stored
            // at that index.
            return items.get(position).getViewType();
        }
        
        @Override
        public int getItemCount() {
            // A null list reports zero rows instead of throwing.
            return items != null ? items.size() : 0;
        }

        /**
         * Builds a dialog for one message row: copy its text, or delete it after a confirm step.
         * The MessageItem is read from items at the given position when the dialog opens, and that
         * same object is used for copy and delete.
         */
        private void showItemOptions(final int position)
        {
            final Dialog dialog = new Dialog(HLChatRoomActivity.this, R.style.dialog); //CustomDialog
            dialog.setContentView(R.layout.dialog_chatroom_item_option);

            ConstraintLayout baseLayout = (ConstraintLayout) dialog.findViewById(R.id.cl_base);
            final LinearLayout optionList = (LinearLayout) dialog.findViewById(R.id.ll_aboutit_option);
            TextView copyButton = (TextView) dialog.findViewById(R.id.tv_copy);
            TextView deleteButton = (TextView) dialog.findViewById(R.id.tv_delete);
            final ConstraintLayout reportPopup = (ConstraintLayout) dialog.findViewById(R.id.cl_report_popup);
            TextView warningCancelButton =  (TextView) dialog.findViewById(R.id.tv_delete_no);
            TextView warningOkButton =  (TextView) dialog.findViewById(R.id.tv_delete_ok);

            final MessageItem messageItem = (MessageItem) items.get(position);

            baseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The copied text is the msg field. For a photo or video it is the caption,
                    // not the file URL.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("copytext", messageItem.getMessage().getMsg());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(HLChatRoomActivity.this, "已複製", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete does nothing yet; it swaps the option list for the confirm panel.
                    optionList.setVisibility(View.GONE);
                    reportPopup.setVisibility(View.VISIBLE);
                }
            });

            warningCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            warningOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message id, held in chatRoomId, goes with the session member id, token
                    // and chatToken.
                    String chatRoomId = messageItem.getMessage().getId();
                    String token = com.cysavo.smeeth.logic.UserSession.getToken();
                    ApiClient api = ApiClient.getInstance();
                    api.deleteMessage(com.cysavo.smeeth.logic.UserSession.getMemberId(), chatRoomId, token, chatToken, new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                // Once the server confirms, the row at the captured position is
                                // removed from items and the adapter gets two calls with that
                                // position.
                                items.remove(position);
                                MessageAdapter.this.e(position);
                                MessageAdapter.this.a(position, items.size());
                                // The removal is mirrored in messagesByDate: the day key is
                                // derived from send_at as elsewhere, the message is found in that
                                // day's list by id, and the entry is removed.
                                try {
                                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                                    SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = sdfTime.parse(messageItem.getMessage().getSendAt());
                                    String hasDate = sdfDate.format(date);
                                    int location = 0;
                                    for(int i = 0; i < messagesByDate.get(hasDate).size(); i++)
                                    {
                                        if (messagesByDate.get(hasDate).get(i).getId().equals(messageItem.getMessage().getId()))
                                        {
                                            location = i;
                                        }
                                    }
                                    messagesByDate.get(hasDate).remove(location);
                                    // When the day's list becomes empty, its key is dropped and
                                    // items is scanned for the DateItem with that key, which is
                                    // removed along with two adapter calls.
                                    if(messagesByDate.get(hasDate).size()==0)
                                    {
                                        messagesByDate.remove(hasDate);
                                        for(int i = 0 ; i < items.size(); i++)
                                        {
                                            if(items.get(i).getViewType() == 0)
                                            {
                                                if (((DateItem) items.get(i)).getDate().equals(hasDate)) {
                                                    items.remove(i);
                                                    MessageAdapter.this.e(i);
                                                    MessageAdapter.this.a(i,items.size());
                                                }
                                            }
                                        }
                                    }
                                    // The dialog is dismissed only after the day key parsed. On
                                    // ParseException the row is already gone from items but the
                                    // dialog stays open.
                                    dialog.dismiss();
                                } catch (ParseException e) {

                                }
                            }

                            @Override
                            public void onFailure(String errorMessage, String errorCode) {
                                // On failure the row and map are left unchanged; only a toast
                                // appears, and the dialog stays open.
                                Toast.makeText(HLChatRoomActivity.this, "發生錯誤，資料已消失", Toast.LENGTH_SHORT).show();
                            }
                        }
                    );
                }
            });
            dialog.show();
        }
    }

    /**
     * Holds the tv_date view that the bind step fills with the yyyy-MM-dd day key.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;
        public DateViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }

    /**
     * Every view for both sides, normal and dynamic, is found once per inflated row. Bind then
     * toggles visibility, so a recycled row can switch from partner to own side without inflating
     * again.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout receiverLayout;
        private ConstraintLayout receiverNormalLayout;
        private TextView receiverNickname;
        private ImageView receiverHead;
        private TextView receiverTime;
        private TextView receiverMoney;
        private ConstraintLayout receiverContent;
        private RelativeLayout receiverNoImageLayout;
        private TextView receiverNoImageText;
        private RelativeLayout receiverImageLayout;
        private ImageView receiverImage;
        private TextView receiverImageText;
        private ImageView receiverVideoIcon;
        /**
         * Partner dynamic-card views: header fields, the post preview image, and the attached-file
         * bubble with its text-only and image variants.
         */
        private ConstraintLayout receiverDynamicLayout;
        private TextView receiverDynamicNickname;
        private ImageView receiverDynamicHead;
        private TextView receiverDynamicMoney;
        private TextView receiverDynamicTime;
        private ImageView receiverDynamicMsgImage;
        private RelativeLayout receiverDynamicNoImageLayout;
        private TextView receiverDynamicNoImageText;
        private RelativeLayout receiverDynamicImageLayout;
        private ImageView receiverDynamicImage;
        private TextView receiverDynamicImageText;
        private ImageView receiverDynamicVideoIcon;

        /**
         * Own-side views mirror the partner set one for one, so each partner branch in bind has an
         * own-side counterpart.
         */
        private LinearLayout senderLayout;
        private ConstraintLayout senderNormalLayout;//普通訊息
        private TextView senderNickname;
        private ImageView senderHead;
        private TextView senderTime;
        private TextView senderMoney;
        private ConstraintLayout senderContent;
        private RelativeLayout senderNoImageLayout;
        private TextView senderNoImageText;
        private RelativeLayout senderImageLayout;
        private ImageView senderImage;
        private TextView senderImageText;
        private ImageView senderVideoIcon;
        private ConstraintLayout senderDynamicLayout;
        private TextView senderDynamicNickname;
        private ImageView senderDynamicHead;
        private TextView senderDynamicTime;
        private TextView senderDynamicMoney;
        private ImageView senderDynamicMsgImage;
        private RelativeLayout senderDynamicNoImageLayout;
        private TextView senderDynamicNoImageText;
        private RelativeLayout senderDynamicImageLayout;
        private ImageView senderDynamicImage;
        private TextView senderDynamicImageText;
        private ImageView senderDynamicVideoIcon;
        public MessageViewHolder(View itemView){
            super(itemView);
            receiverLayout = (LinearLayout) itemView.findViewById(R.id.ll_chatroom_receiver);
            receiverNormalLayout = (ConstraintLayout) itemView.findViewById(R.id.rl_chatroom_receiver_msg_normal);
            receiverNickname = (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_normal_nickname);
            receiverHead = (ImageView) itemView.findViewById(R.id.iv_chatroom_receiver_msg_normal_head);
            receiverTime = (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_normal_time);
            receiverMoney = (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_normal_money);
            receiverContent = (ConstraintLayout) itemView.findViewById(R.id.rl_chatroom_receiver_msg_normal_content);
            receiverNoImageLayout = (RelativeLayout) itemView.findViewById(R.id.rl_chatroom_receiver_msg_normal_msg_noimage);
            receiverNoImageText = (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_normal_msg_noimage);
            receiverImageLayout = (RelativeLayout) itemView.findViewById(R.id.rl_chatroom_receiver_msg_normal_msg_hasimage);
            receiverImage = (ImageView) itemView.findViewById(R.id.iv_chatroom_receiver_msg_normal_msg_hasimage);
            receiverImageText = (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_normal_msg_hasimage);
            receiverVideoIcon = (ImageView) itemView.findViewById(R.id.iv_chatroom_receiver_msg_normal_msg_hasimage_video);
            receiverDynamicLayout =  (ConstraintLayout) itemView.findViewById(R.id.rl_chatroom_receiver_msg_dynamic);
            receiverDynamicNickname =  (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_dynamic_nickname);
            receiverDynamicHead =  (ImageView) itemView.findViewById(R.id.iv_chatroom_receiver_msg_dynamic_head);
            receiverDynamicMoney =  (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_dynamic_money);
            receiverDynamicTime =  (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_dynamic_time);
            receiverDynamicMsgImage =  (ImageView) itemView.findViewById(R.id.iv_chatroom_receiver_msg_dynamic_msg);
            receiverDynamicNoImageLayout = (RelativeLayout) itemView.findViewById(R.id.rl_chatroom_receiver_msg_dynamic_msg_noimage);
            receiverDynamicNoImageText = (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_dynamic_msg_noimage);
            receiverDynamicImageLayout = (RelativeLayout) itemView.findViewById(R.id.rl_chatroom_receiver_msg_dynamic_msg_hasimage);
            receiverDynamicImage = (ImageView) itemView.findViewById(R.id.iv_chatroom_receiver_msg_dynamic_msg_hasimage);
            receiverDynamicImageText = (TextView) itemView.findViewById(R.id.tv_chatroom_receiver_msg_dynamic_msg_hasimage);
            receiverDynamicVideoIcon = (ImageView) itemView.findViewById(R.id.iv_chatroom_receiver_msg_dynamic_msg_hasimage_video);
            
            senderLayout = (LinearLayout) itemView.findViewById(R.id.ll_chatroom_sender);
            senderNormalLayout = (ConstraintLayout) itemView.findViewById(R.id.rl_chatroom_sender_msg_normal);
            senderNickname = (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_normal_nickname);
            senderHead = (ImageView) itemView.findViewById(R.id.iv_chatroom_sender_msg_normal_head);
            senderTime = (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_normal_time);
            senderMoney = (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_normal_money);
            senderContent = (ConstraintLayout) itemView.findViewById(R.id.rl_chatroom_sender_msg_normal_content);
            senderNoImageLayout = (RelativeLayout) itemView.findViewById(R.id.rl_chatroom_sender_msg_normal_msg_noimage);
            senderNoImageText = (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_normal_msg_noimage);
            senderImageLayout = (RelativeLayout) itemView.findViewById(R.id.rl_chatroom_sender_msg_normal_msg_hasimage);
            senderImage = (ImageView) itemView.findViewById(R.id.iv_chatroom_sender_msg_normal_msg_hasimage);
            senderImageText = (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_normal_msg_hasimage);
            senderVideoIcon = (ImageView) itemView.findViewById(R.id.iv_chatroom_sender_msg_normal_msg_hasimage_video);
            senderDynamicLayout =  (ConstraintLayout) itemView.findViewById(R.id.rl_chatroom_sender_msg_dynamic);
            senderDynamicNickname =  (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_dynamic_nickname);
            senderDynamicHead =  (ImageView) itemView.findViewById(R.id.iv_chatroom_sender_msg_dynamic_head);
            senderDynamicTime =  (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_dynamic_time);
            senderDynamicMoney =  (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_dynamic_money);
            senderDynamicMsgImage =  (ImageView) itemView.findViewById(R.id.iv_chatroom_sender_msg_dynamic_msg);
            senderDynamicNoImageLayout = (RelativeLayout) itemView.findViewById(R.id.rl_chatroom_sender_msg_dynamic_msg_noimage);
            senderDynamicNoImageText = (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_dynamic_msg_noimage);
            senderDynamicImageLayout = (RelativeLayout) itemView.findViewById(R.id.rl_chatroom_sender_msg_dynamic_msg_hasimage);
            senderDynamicImage = (ImageView) itemView.findViewById(R.id.iv_chatroom_sender_msg_dynamic_msg_hasimage);
            senderDynamicImageText = (TextView) itemView.findViewById(R.id.tv_chatroom_sender_msg_dynamic_msg_hasimage);
            senderDynamicVideoIcon = (ImageView) itemView.findViewById(R.id.iv_chatroom_sender_msg_dynamic_msg_hasimage_video);

        }
    }

    /**
     * Base of the two row kinds in items. getViewType returns 0 for a date header and 1 for a
     * message, the values onCreateViewHolder and onBindViewHolder switch on.
     */
    private abstract class ChatItem {
        public abstract int getViewType();
    }

    /**
     * A header row whose date is a yyyy-MM-dd day key from messagesByDate, shown verbatim.
     */
    class DateItem extends ChatItem {
        private String date;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        @Override
        public int getViewType() {
            return 0;
        }

    }

    /**
     * A row wrapping one ChatMessage. The same object also sits in messagesByDate, so an unlock
     * update on it shows in both.
     */
    class MessageItem extends ChatItem {
        private ChatResponse.ChatMessage message;

        public ChatResponse.ChatMessage getMessage() {
            return message;
        }

        public void setMessage(ChatResponse.ChatMessage message) {
            this.message = message;
        }

        @Override
        public int getViewType() {
            return 1;
        }

    }
}
