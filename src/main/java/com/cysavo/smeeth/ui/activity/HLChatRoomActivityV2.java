/*
 * Runs a one-to-one chat screen. It pages message history from ApiClient into a RecyclerView,
 * takes live messages and price changes from the shared ChatSocketClient, sends text through
 * ApiClient, and shows a gift panel and an upload popup. onCreate reads the intent extras, builds
 * the views and click streams, resets paging, requests the first history page and the gift list,
 * and starts a 20-second reconnect poll; onResume and that poll reopen the socket whenever it is
 * closed. The two block flags, the per-message price coinAmount and the hint in inputHintBuilder
 * are shared state: the send, upload, gift and touch handlers check both block flags before
 * acting. The socket room is joined only once chatRoomId has arrived in a history response, either
 * right then if the socket is open or later after login.
 */
package com.cysavo.smeeth.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import api.model.NamePair;
import api.model.ProfileInfo;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.AppUtils;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.GiftTabMediator;
import com.cysavo.smeeth.logic.PopupDialog;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.ValueChecker;
import com.cysavo.smeeth.logic.adapter.ChatRoomAdapter;
import com.cysavo.smeeth.logic.adapter.GiftPageAdapter;
import com.cysavo.smeeth.logic.listener.SwipeCallback;
import com.cysavo.smeeth.logic.xmltool.HLEditText;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.ControlListDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the RxLifecycle activity so every click stream and timer composed with bindToLifecycle()
 * is ended at the matching lifecycle event, and the Observers below stop receiving events after
 * the screen goes away.
 */
public class HLChatRoomActivityV2 extends com.trello.rxlifecycle3.components.support.RxAppCompatActivity {

    private InputMethodManager inputMethodManager;

    /**
     * Holds the price hint shown while the user is not blocked. It is created in initViews, filled
     * once by initInputHint, replaced on each changCoin message, and restored whenever the gift
     * panel closes or a block is lifted.
     */
    private StringBuilder inputHintBuilder;

    /**
     * Built in initViews from view_select_upload; its lens, file and cancel buttons are looked up
     * inside the popup and wired to their own observers.
     */
    private PopupDialog uploadPopup;

    private ImageView backButton, menuButton, sendButton, uploadButton, giftMenuButton, backgroundView;

    private SwipeRefreshLayout chatRefresh, giftRefresh;

    private RecyclerView chatRecycler;

    private TextView lensButton, fileButton, cancelButton, titleText;

    private HLEditText messageInput;

    private LinearLayoutManager layoutManager;

    private ChatRoomAdapter chatAdapter;

    private ViewPager2 giftPager;

    private TabLayout giftTabs;

    private ControlListDialog controlListDialog;

    private GiftPageAdapter giftPagerAdapter;

    private GiftTabMediator giftTabMediator;

    private Disposable disposable;

    /**
     * coinAmount is the price per message as a decimal string, from the intent or a changCoin
     * message, and is compared with the balance by ValueChecker before sending or uploading. The
     * block flags treat "1" as blocked and anything else as not blocked. chatRoomId stays null
     * until the first history response.
     */
    private String coinAmount = "", roomId, faceUrl, nickName, blockedByOther, blockedOther, chatRoomId;

    /**
     * pageOffset counts history rows already fetched and is sent as the offset of the next
     * request; pageSize is the requested count (10 after resetPaging, 0 before it); loadedCount is
     * the row total of the latest response.
     */
    private int pageOffset, pageSize, loadedCount;

    /**
     * firstLoad stays true until a non-empty page has been shown; loading keeps history requests
     * from overlapping; noMoreHistory is set once a page returns fewer rows than pageSize.
     */
    private boolean firstLoad, loading, noMoreHistory ;

    /**
     * giftPanelOpen changes only when the delayed timer fires, not when toggleGiftPanel starts.
     * atBottom is kept by the scroll listener. sendingMessage blocks a second send until
     * sendCallback answers.
     */
    private boolean giftPanelOpen = false, atBottom = true, sendingMessage = false;

    /**
     * Upload button: after the two block checks, a balance below coinAmount opens the pay store;
     * otherwise the upload popup appears.
     */
    private Observer<? super Unit> uploadClickObserver = new Observer<Unit>() {

        @Override
        public void onSubscribe(Disposable d) {
            // Each observer is subscribed once, in initViews, so this onSubscribe sets the button
            // image during setup and not on each click; the other button observers follow the same
            // pattern.
            Glide.with(HLChatRoomActivityV2.this).load(R.drawable.upload_file_white).into(uploadButton);
        }

        @Override
        public void onNext(Unit unit) {
            //判斷當前用戶是否在對方的黑名單，若在，則禁止聊天
            if ("1".equals(blockedByOther)) {

                setInputHint(getResources().getString(R.string.iAmInTheChatBlocklist));
            }
            else {

                //判斷當前用戶是否在自己的黑名單，若在，則禁止聊天
                if ("1".equals(blockedOther)) {

                    setInputHint(getResources().getString(R.string.heIsInTheBlocklistOfChat));
                }
                else {

                    //若僾幣不足
                    if (!ValueChecker.getInstance().isGreaterOrEqual(SessionStore.getCoinAmount(), coinAmount)) {

                        openPayStore();

                    }
                    else {

                        uploadPopup.showAtBottom(R.layout.activity_chat_room);
                    }
                }
            }
        }

        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }
    };

    /**
     * Opens the control dialog for this room. blockedOther "1" maps to listBlockadeStatus "3" and
     * anything else to "2"; the dialog reports swipes back through blocklistListener, which flips
     * blockedOther.
     */
    private Observer<? super Unit> menuClickObserver = new Observer<Unit>() {

        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLChatRoomActivityV2.this).load(R.drawable.toolbar_menu).into(menuButton);
        }

        @Override
        public void onNext(Unit unit) {
            Bundle bundle = new Bundle();

            // A switch on a null String would throw. blockedOther is never null here:
            // initIntentData falls back to "0", and blocklistListener only writes "0" or "1".
            switch (blockedOther) {

                case "0":

                    bundle.putString("listBlockadeStatus", "2");
                    break;

                case "1":

                    bundle.putString("listBlockadeStatus", "3");
                    break;

                default:

                    bundle.putString("listBlockadeStatus", "2");
                    break;
            }

            bundle.putString("listFriendId", roomId);
            bundle.putString("cancelStatus", "2");

            showControlListDialog(bundle);
        }

        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }
    };

    /**
     * Only onSubscribe does any work, loading the dark background once at setup; clicks on the
     * background are received and ignored.
     */
    private Observer<? super Unit> backgroundClickObserver = new Observer<Unit>() {

        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLChatRoomActivityV2.this).load(R.drawable.background_dark).into(backgroundView);
        }

        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onNext(Unit unit) { }
    };

    private Observer<? super Unit> titleClickObserver = new Observer<Unit>() {

        @Override
        public void onSubscribe(Disposable d) {
            // nickName must already be set, which holds because onCreate calls initIntentData
            // before initViews subscribes this observer.
            titleText.setText(nickName);
        }

        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onNext(Unit unit) { }
    };

    /**
     * Switches the send icon between the white and colored image depending on whether the input is
     * empty. It reads the field itself rather than the emitted text. textChanges also emits the
     * current text on subscription, so the icon is set once at startup.
     */
    private Observer<? super CharSequence> inputTextObserver = new Observer<CharSequence>() {

        @Override
        public void onSubscribe(Disposable d) { }

        @Override
        public void onNext(CharSequence charSequence) {

            if (messageInput.getText().length() == 0) {

                Glide.with(HLChatRoomActivityV2.this).load(R.drawable.send_message_white).into(sendButton);
            }
            else {

                //動態訊息輸入匡的內容，控制按鈕顏色
                Glide.with(HLChatRoomActivityV2.this).load(R.drawable.send_message_color).into(sendButton);
            }
        }

        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }
    };

    // Completes the gift panel open/close once the delay has passed
    private Observer<? super Long> pollTimerObserver = new Observer<Long>() {

        @Override
        public void onSubscribe(Disposable d) {

            // Only the latest timer's Disposable is kept; each scheduleGiftPanelToggle call
            // replaces it.
            disposable = d;
        }

        // Second half of toggleGiftPanel. When closing, the pager area was hidden at once and the
        // tabs are hidden here after 400 ms. When opening, the tabs were shown at once and the
        // pager area appears here after 200 ms. Because the flag flips only here, a toggle made
        // during the delay still sees the old state.
        @Override
        public void onNext(Long aLong) {

            if (giftPanelOpen) {

                giftPanelOpen = false;

                giftTabs.setVisibility(View.GONE);
            }
            else {

                giftPanelOpen = true;

                giftRefresh.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onComplete() {

            // take(1) completes right after the single tick, so this runs once per scheduled
            // toggle.
            disposable.dispose();
        }

        @Override
        public void onError(Throwable e) { }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Reacts only when the finger lifts from the message input. It returns false, so the
        // EditText still handles the touch itself (focus and cursor).
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {

                case MotionEvent.ACTION_UP:

                    //判斷是否被對方封鎖起來，若是不能發訊息
                    if ("1".equals(blockedByOther)) {

                        setInputHint(getResources().getString(R.string.iAmInTheChatBlocklist));
                    }
                    else {

                        //判斷是否被自己封鎖起來，若是不能發訊息
                        if ("1".equals(blockedOther)) {

                            setInputHint(getResources().getString(R.string.heIsInTheBlocklistOfChat));
                        }
                        else {

                            //點選對話匡若開啟禮物選單則關閉禮物選單，更改提示內容
                            if (giftPanelOpen) {

                                toggleGiftPanel();
                            }

                            // Puts the price hint back in case the gift hint or an earlier block
                            // hint was showing.
                            setInputHint(inputHintBuilder.toString());

                            // Jumps the list to the newest row when the user starts typing.
                            scrollToBottom();
                        }
                    }
            }

            return false;
        }
    };

    private Observer<? super Unit> giftClickObserver = new Observer<Unit>() {

        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLChatRoomActivityV2.this).load(R.drawable.gift_menu_off).into(giftMenuButton);
        }

        @Override
        public void onNext(Unit unit) {
            //判斷當前用戶是否在對方的黑名單，若在，則禁止聊天
            if ("1".equals(blockedByOther)) {

                setInputHint(getResources().getString(R.string.iAmInTheChatBlocklist));
            }
            else {

                //判斷當前用戶是否在自己的黑名單，若在，則禁止聊天
                if ("1".equals(blockedOther)) {

                    setInputHint(getResources().getString(R.string.heIsInTheBlocklistOfChat));
                }
                else {

                    //如果文字匡開啟中，則關閉鍵盤
                    if (isKeyboardActive(messageInput)) {

                        hideKeyboard(messageInput);
                    }

                    // Opens or closes the panel. The panel's visible parts change in two steps,
                    // with the second step on a timer.
                    toggleGiftPanel();
                }
            }
        }

        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }
    };

    private Observer<? super Unit> lensClickObserver = new Observer<Unit>() {

        @Override
        public void onNext(Unit unit) {

            // Source "1", the tool name and the room id tell the upload screen where it was opened
            // from. Both upload screens use request code 0xD3, and a RESULT_OK for that code makes
            // onActivityResult reload the history.
            Bundle bundle = new Bundle();

            bundle.putString("fromWhere", "1");
            bundle.putString("uploadUseTool", "use_lens");
            bundle.putString("m_r_id", roomId);

            Intent intent = new Intent(HLChatRoomActivityV2.this, HLLensUploadActivity.class);

            intent.putExtras(bundle);

            startActivityForResult(intent, 0xD3);

            // The popup is closed after the upload screen is started, so returning from that
            // screen shows the chat without the popup.
            uploadPopup.dismiss();
        }


        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onSubscribe(Disposable d) { }
    };

    private Observer<? super Unit> fileClickObserver = new Observer<Unit>() {

        @Override
        public void onNext(Unit unit) {
            // Same extras and request code as the lens upload, only with the file tool and
            // HLFileUploadActivity.
            Bundle bundle = new Bundle();

            bundle.putString("fromWhere", "1");
            bundle.putString("uploadUseTool", "use_file");
            bundle.putString("m_r_id", roomId);

            Intent intent = new Intent(HLChatRoomActivityV2.this, HLFileUploadActivity.class);

            intent.putExtras(bundle);

            startActivityForResult(intent, 0xD3);

            uploadPopup.dismiss();
        }


        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onSubscribe(Disposable d) { }
    };

    private Observer<? super Unit> cancelClickObserver = new Observer<Unit>() {

        @Override
        public void onNext(Unit unit) {
            uploadPopup.dismiss();
        }


        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onSubscribe(Disposable d) { }
    };

    /**
     * A left swipe in the control dialog flips blockedOther between "0" and "1". Any other value
     * is left unchanged, and right swipes do nothing. The new value goes back to the opener as
     * oth_inmyblacklist in leaveChatRoom.
     */
    private SwipeCallback blocklistListener = new SwipeCallback() {

        @Override
        public void onLeft() {

            switch (blockedOther) {

                case "0":

                    blockedOther = "1";

                    //禁止繼續輸入訊息
                    messageInput.setText("");
                    messageInput.setEnabled(false);
                    setInputHint(getResources().getString(R.string.heIsInTheBlocklistOfChat));
                    break;

                case "1":

                    blockedOther = "0";

                    //開放繼續輸入訊息
                    messageInput.setText("");
                    messageInput.setEnabled(true);
                    // Unblocking re-enables the input and restores the price hint built from the
                    // current coinAmount.
                    setInputHint(inputHintBuilder.toString());
                    break;
            }
        }

        @Override
        public void onRight() { }
    };

    /**
     * Drives the sequence started by connectSocket: onConnected sends the login, and
     * onLoginSuccess hands over to chatMessageListener. Failures are posted to the UI thread
     * before the error dialog is shown.
     */
    private ChatSocketClient.ConnectionListener chatConnectionListener = new ChatSocketClient.ConnectionListener() {

        @Override
        public void onFailure() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A connection failure shows the error dialog with the fixed code "11" and an
                    // empty message.
                    showApiError("11", "");
                }
            });
        }

        @Override
        public void onLoginSuccess() {
            // After login, messages go to this screen, the room is (re)joined once its roomid is
            // known, and the connection listener is dropped; connectSocket installs it again on
            // the next attempt.
            ChatSocketClient.getInstance().setMessageListener(chatMessageListener);
            ChatSocketClient.getInstance().setConnectionListener(null);

            if (chatRoomId != null) {
                joinChatRoom();
            }
        }

        @Override
        public void onConnected() {
            ChatSocketClient.getInstance().sendLogin();
        }

        @Override
        public void onServerError(String errorCode, String errorMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showApiError(errorCode, errorMessage);
                }
            });
        }
    };

    /**
     * Receives an operation name and payload from the socket client. Both handled operations read
     * a msg_list object, and any parse error drops the message without notice. Other operation
     * names are parsed and ignored.
     */
    private ChatSocketClient.MessageListener chatMessageListener = new ChatSocketClient.MessageListener() {

        @Override
        public void onMessage(String operation, String payload) {
            // A disconnect notice carries plain text, not JSON, so it is handled before parsing. It
            // triggers a reconnect only when the socket is not already open again.
            if ("disconnect".equals(operation)) {
                if (!isSocketConnected()) {
                    connectSocket();
                }
                return;
            }
            try {
                JSONObject object = new JSONObject(payload);
                final JSONObject msgList = object.getJSONObject("msg_list");

                switch (operation) {
                    case "sendMsg": {
                        // Messages from the other member are always shown. The user's own messages
                        // are shown only for types "4" and "5"; other own types are left out here,
                        // because sent text is added by sendCallback and uploads come back through
                        // reloadMessages.
                        if (!isMine(msgList.optString("cr_m_id")) || isSocketDisplayedType(msgList.optString("cr_msg_type"))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is changed on the UI thread; only msgList,
                                    // captured as final, crosses from the socket thread.
                                    chatAdapter.addMessage(new ProfileInfo(
                                            msgList.optString("cr_id"),
                                            msgList.optString("cr_m_id"),
                                            msgList.optString("cr_msg_type"),
                                            msgList.optString("cr_msg"),
                                            msgList.optString("cr_send_at"),
                                            msgList.optString("cr_filename"),
                                            msgList.optString("cr_filepay"),
                                            msgList.optString("cr_pay"),
                                            msgList.optString("cr_dy_id"),
                                            msgList.optString("unlock"),
                                            msgList.optString("cr_video_img"),
                                            msgList.optString("dy_filename"),
                                            msgList.optString("dy_video_img"),
                                            msgList.optString("dy_title"),
                                            getAvatarUrl(msgList.optString("cr_m_id")),
                                            getMessageSide(msgList.optString("cr_m_id"))));

                                    // An own type 4 or 5 message always scrolls to the end. Other
                                    // messages scroll only when atBottom is true, so a user
                                    // reading older rows is not pulled down.
                                    if (isMine(msgList.optString("cr_m_id")) && isSocketDisplayedType(msgList.optString("cr_msg_type"))) {
                                        scrollToBottom();
                                    }
                                    else if (atBottom) {
                                        scrollToBottom();
                                    }
                                }
                            });
                        }

                        break;
                    }
                    case "changCoin": {
                        coinAmount = msgList.optString("coin");

                        // A fresh builder replaces the old text instead of appending to it. A
                        // price change from "10" to "20" leaves only the "20" hint.
                        inputHintBuilder = new StringBuilder();

                        // A free room ("0" or no price) gets the plain hint, while "20" gives
                        // AtDiamond, then "20", then SendMessage.
                        if (!TextUtils.isEmpty(coinAmount) && !"0".equals(coinAmount)) {

                            inputHintBuilder.append(getResources().getString(R.string.AtDiamond));
                            inputHintBuilder.append(coinAmount);
                            inputHintBuilder.append(getResources().getString(R.string.SendMessage));
                        }
                        else {

                            inputHintBuilder.append(getResources().getString(R.string.etAcr_EditMessage_hint));
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The hint is set on the UI thread because this handler runs on
                                // the socket client's thread.
                                setInputHint(inputHintBuilder.toString());
                            }
                        });

                        break;
                    }
                }
            }
            catch (Exception e) { }
        }
    };

    /**
     * Ticks every 20 seconds on the main thread and reopens the socket only when it is closed. It
     * is bound to the lifecycle, so it stops with the screen.
     */
    private Observer<? super Long> pollObserver = new Observer<Long>() {

        @Override
        public void onSubscribe(Disposable d) { }

        @Override
        public void onNext(Long l) {

            if (!isSocketConnected()) {
                connectSocket();
            }
        }

        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }
    };

    /**
     * Serves both the first page and older pages. The response list holds pages, and each page has
     * a tag, shown as a separator row, and a msg_list array of messages.
     */
    private ApiClient.ResponseCallback historyCallback = new ApiClient.ResponseCallback() {

        @Override
        public void onSuccess(String responseData) {
            try {
                JSONObject object = new JSONObject(responseData);
                JSONObject returnData = object.optJSONObject("returnData");
                // Re-parsing optString("list") accepts the list whether the server sends it as a
                // JSON array or as JSON text.
                JSONArray list = new JSONArray(returnData.optString("list"));
                // The room is joined once its roomid is known: here when the socket is already
                // open, otherwise after the login in chatConnectionListener.
                boolean joinPending = chatRoomId == null;
                chatRoomId = returnData.optString("roomid");

                chatAdapter.setRoomId(chatRoomId);

                if (joinPending && isSocketConnected()) {
                    joinChatRoom();
                }

                loadedCount = 0;

                // Rows are counted over all pages before anything is added. For example, pages of
                // 6 and 3 rows give loadedCount 9; since 9 is below pageSize 10, noMoreHistory is
                // set and pageOffset advances by 9.
                int pageCount = list.length();

                for (int i = 0; i < pageCount; i++) {
                    JSONObject pageData = list.getJSONObject(i);
                    JSONArray pageRows = new JSONArray(pageData.optString("msg_list"));

                    loadedCount += pageRows.length();
                }

                if (loadedCount < pageSize) {
                    noMoreHistory = true;
                }

                // An empty answer only stops the spinner. pageOffset and firstLoad keep their
                // values, so a later first load still takes the append path.
                if (loadedCount == 0 && firstLoad) {
                    setLoading(false);

                    return;
                }
                else if (loadedCount == 0) {
                    setLoading(false);

                    return;
                }
                else {
                    pageOffset = pageOffset + loadedCount;

                    // The first load appends in server order, each page's tag row first and then
                    // its messages. The list is scrolled after each page, so the newest row ends
                    // up visible.
                    if (firstLoad) {
                        for (int i = 0; i < pageCount; i++) {
                            JSONObject pageData = list.getJSONObject(i);
                            JSONArray pageRows = new JSONArray(pageData.optString("msg_list"));

                            chatAdapter.addMessage(new ProfileInfo(pageData.optString("tag"), 0));

                            for (int j = 0; j < pageRows.length(); j++) {
                                JSONObject messageData = pageRows.getJSONObject(j);

                                chatAdapter.addMessage(new ProfileInfo(
                                        messageData.optString("cr_id"),
                                        messageData.optString("cr_m_id"),
                                        messageData.optString("cr_msg_type"),
                                        messageData.optString("cr_msg"),
                                        messageData.optString("cr_send_at"),
                                        messageData.optString("cr_filename"),
                                        messageData.optString("cr_filepay"),
                                        messageData.optString("cr_pay"),
                                        messageData.optString("cr_dy_id"),
                                        messageData.optString("unlock"),
                                        messageData.optString("cr_video_img"),
                                        messageData.optString("dy_filename"),
                                        messageData.optString("dy_video_img"),
                                        messageData.optString("dy_title"),
                                        getAvatarUrl(messageData.optString("cr_m_id")),
                                        getMessageSide(messageData.optString("cr_m_id"))
                                ));
                            }

                            scrollToBottom();
                        }
                    }
                    else {
                        // Older pages go in front of the existing rows, so both loops run
                        // backwards and each tag is added after its rows. If prependMessage puts
                        // each row at the front, pages A[a1,a2] and B[b1] end as A,a1,a2,B,b1
                        // ahead of what was shown.
                        for (int i = pageCount - 1; i >= 0; i--) {
                            JSONObject pageData = list.getJSONObject(i);
                            JSONArray pageRows = new JSONArray(pageData.optString("msg_list"));

                            for (int j = pageRows.length() - 1; j >= 0; j--) {
                                JSONObject messageData = pageRows.getJSONObject(j);

                                chatAdapter.prependMessage(new ProfileInfo(
                                        messageData.optString("cr_id"),
                                        messageData.optString("cr_m_id"),
                                        messageData.optString("cr_msg_type"),
                                        messageData.optString("cr_msg"),
                                        messageData.optString("cr_send_at"),
                                        messageData.optString("cr_filename"),
                                        messageData.optString("cr_filepay"),
                                        messageData.optString("cr_pay"),
                                        messageData.optString("cr_dy_id"),
                                        messageData.optString("unlock"),
                                        messageData.optString("cr_video_img"),
                                        messageData.optString("dy_filename"),
                                        messageData.optString("dy_video_img"),
                                        messageData.optString("dy_title"),
                                        getAvatarUrl(messageData.optString("cr_m_id")),
                                        getMessageSide(messageData.optString("cr_m_id"))
                                ));
                            }

                            chatAdapter.prependMessage(new ProfileInfo(pageData.optString("tag"), 0));
                        }
                    }

                    // Set only after a non-empty page, so the next scroll to the top takes the
                    // prepend path.
                    firstLoad = false;
                    setLoading(false);
                }
            }
            catch (Exception e) {
                // A malformed answer only stops the spinner, which lets a later scroll to the top
                // try again.
                setLoading(false);
            }
        }

        @Override
        public void onFailure(String errorCode, String errorMessage) {

            // Stops the spinner before showing the error, so the loading guard does not stay set
            // after a failure.
            setLoading(false);
            showApiError(errorCode, errorMessage);
        }
    };

    private Observer<? super Unit> backClickObserver = new Observer<Unit>() {

        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLChatRoomActivityV2.this).load(R.drawable.toolbar_back).into(backButton);
        }

        // Same exit as the hardware back key when the gift panel is closed.
        @Override
        public void onNext(Unit unit) {
            leaveChatRoom();
        }

        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }
    };

    private Observer<? super Unit> sendClickObserver = new Observer<Unit>() {

        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLChatRoomActivityV2.this).load(R.drawable.send_message_white).into(sendButton);
        }

        // Checks run in this order: the two block flags, empty text, balance, then the in-flight
        // guard. Only when all pass is a request made.
        @Override
        public void onNext(Unit unit) {

            //判斷當前用戶是否在對方的黑名單，若在，則禁止聊天
            if ("1".equals(blockedByOther)) {

                setInputHint(getResources().getString(R.string.iAmInTheChatBlocklist));
            }
            else {

                //判斷當前用戶是否在自己的黑名單，若在，則禁止聊天
                if ("1".equals(blockedOther)) {

                    setInputHint(getResources().getString(R.string.heIsInTheBlocklistOfChat));
                }
                else {

                    //判斷發送訊息欄位是否空白
                    if (TextUtils.isEmpty(Objects.requireNonNull(messageInput.getText(), "").toString().trim())) {

                        return;
                    }
                    else {

                        //若幣不足
                        if (!ValueChecker.getInstance().isGreaterOrEqual(SessionStore.getCoinAmount(), coinAmount)) {

                            // With too few coins the pay store opens, and the typed text stays in
                            // the input.
                            openPayStore();
                        }
                        else {

                            //對訊息作防連點
                            if (sendingMessage) {
                                return;
                            }
                            // Set before the request and cleared in both branches of sendCallback,
                            // so a second tap while waiting is ignored.
                            sendingMessage = true;

                            chatRefresh.setRefreshing(true);

                            ApiClient.getInstance().sendMessage(SessionStore.getMemberId(), roomId, SessionStore.getDecodedPayload(), messageInput.getText().toString().trim(), sendCallback);

                            // The input is cleared as soon as the request is made, before the
                            // answer arrives.
                            messageInput.setText("");
                        }
                    }
                }
            }
        }

        @Override
        public void onComplete() { }

        @Override
        public void onError(Throwable e) { }
    };

    /**
     * Passes every event to the base class; page changes do not affect anything else on this
     * screen.
     */
    private ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
        }
    };

    /**
     * Runs on scroll state changes rather than on every pixel scrolled.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Reaching the top asks for older history. The loading and noMoreHistory guards in
            // loadHistory ignore repeats.
            if (!recyclerView.canScrollVertically(-1)) {

                loadHistory();
            }

            // atBottom is true only when the list cannot scroll further down; the socket handler
            // reads it to decide whether to follow new messages.
            if (!recyclerView.canScrollVertically(1)) {

                atBottom = true;
            }
            else {

                atBottom = false;
            }
        }
    };

    private ApiClient.ResponseCallback sendCallback = new ApiClient.ResponseCallback() {

        @Override
        public void onSuccess(String responseData) {
            // The spinner and the send guard are reset before parsing, so a malformed answer still
            // allows the next send.
            chatRefresh.setRefreshing(false);
            sendingMessage = false;

            try {

                JSONObject object = new JSONObject(responseData);
                JSONObject returnData = object.getJSONObject("returnData");
                JSONObject messageData = returnData.getJSONObject("msg_list");

                // Each sent message is preceded by a separator row holding its send date,
                // reformatted from "yyyy-MM-dd HH:mm:ss" to "yyyy/MM/dd".
                chatAdapter.addMessage(new ProfileInfo(AppUtils.getInstance().reformatDate(messageData.optString("cr_send_at"), "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd", Locale.TAIWAN), 0));
                chatAdapter.addMessage(new ProfileInfo(
                        messageData.optString("cr_id"),
                        messageData.optString("cr_m_id"),
                        messageData.optString("cr_msg_type"),
                        messageData.optString("cr_msg"),
                        messageData.optString("cr_send_at"),
                        messageData.optString("cr_filename"),
                        messageData.optString("cr_filepay"),
                        messageData.optString("cr_pay"),
                        messageData.optString("cr_dy_id"),
                        messageData.optString("unlock"),
                        messageData.optString("cr_video_img"),
                        messageData.optString("dy_filename"),
                        messageData.optString("dy_video_img"),
                        messageData.optString("dy_title"),
                        getAvatarUrl(messageData.optString("cr_m_id")),
                        getMessageSide(messageData.optString("cr_m_id"))));

                scrollToBottom();
            }
            catch (Exception e) { }
        }

        @Override
        public void onFailure(String errorCode, String errorMessage) {
            chatRefresh.setRefreshing(false);
            sendingMessage = false;

            showApiError(errorCode, errorMessage);
        }
    };

    /**
     * Builds one gift page per list entry, each holding its tag and its gift_list JSON text. A
     * parse error leaves the pages added so far.
     */
    private ApiClient.ResponseCallback giftCallback = new ApiClient.ResponseCallback() {

        @Override
        public void onSuccess(String responseData) {
            setGiftRefreshing(false);

            try {
                JSONObject object = new JSONObject(responseData);
                JSONObject returnData = object.optJSONObject("returnData");

                JSONArray list = returnData.getJSONArray("list");

                int pageCount = list.length();

                for (int i = 0; i < pageCount; i++) {
                    JSONObject page = list.getJSONObject(i);

                    giftPagerAdapter.addPage(new NamePair(page.getString("tag"), page.getString("gift_list")));
                }

                // The mediator is attached only after every page is added, so the tabs are created
                // for the complete page set.
                giftTabMediator.attach();
            }
            catch (Exception e) { }
        }

        @Override
        public void onFailure(String errorCode, String errorMessage) {
            setGiftRefreshing(false);

            showApiError(errorCode, errorMessage);
        }
    };

    private GiftTabMediator.GiftTabConfigurator tabConfigurator = new GiftTabMediator.GiftTabConfigurator() {

        // Each tab is labeled with giftPagerAdapter.getPageId for its position.
        @Override
        public void onConfigureTab(TabLayout.Tab tab, int position) {
            String title = giftPagerAdapter.getPageId(position);

            tab.setText(title);
        }
    };

    private void hideKeyboard(View view) {

        // Hides the keyboard for the window that holds the given view; flag 0 requests no special
        // hide behavior.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0xD3 with RESULT_OK reloads the history; other results are ignored.
        switch (requestCode) {
            case 0xD3:

                switch (resultCode) {
                    case RESULT_OK: {
                        reloadMessages();
                    }
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Must come first: initViews sets the title from nickName, and initGiftPager and the
        // history request use roomId.
        initIntentData();

        initViews();

        initRecyclerView();

        initGiftPager();

        // resetPaging must precede loadHistory; before it pageSize is 0 and the guards are unset.
        resetPaging();

        loadHistory();

        loadGiftList();

        startReconnectTimer();

        // Runs after initViews, which creates inputHintBuilder, and after initIntentData, which
        // sets coinAmount and the block flags.
        initInputHint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ChatSocketClient is a shared instance, so both listeners are cleared to stop socket
        // events from reaching this finished screen.
        ChatSocketClient.getInstance().setMessageListener(null);
        ChatSocketClient.getInstance().setConnectionListener(null);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back closes an open gift panel first, and only a second back leaves the room.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK: {

                if (giftPanelOpen) {

                    toggleGiftPanel();
                }
                else {

                    leaveChatRoom();
                }
            }
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the screen reconnects right away instead of waiting for the next 20-second
        // tick.
        if (!isSocketConnected()) {
            connectSocket();
        }
    }

    private void initViews() {
        PopupDialog.Builder uploadBuilder = new PopupDialog.Builder();

        uploadBuilder.setContext(this);
        uploadBuilder.setLayoutRes(R.layout.view_select_upload);
        uploadPopup = uploadBuilder.build();

        giftPagerAdapter = new GiftPageAdapter(this);
        controlListDialog = new ControlListDialog();

        chatAdapter = new ChatRoomAdapter(this);
        layoutManager = new LinearLayoutManager(this);

        inputHintBuilder = new StringBuilder();

        // The popup's buttons are looked up in the popup view, because they are not in the
        // activity layout.
        lensButton = (TextView) uploadPopup.findViewById(R.id.tvVsu_Lens);
        fileButton = (TextView) uploadPopup.findViewById(R.id.tvVsu_File);
        cancelButton = (TextView) uploadPopup.findViewById(R.id.tvVsu_Cancel);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        chatRefresh = findViewById(R.id.srlAcr_ChatRefresh);
        giftRefresh = findViewById(R.id.srlAcr_GiftRefresh);
        backButton = findViewById(R.id.ivAcr_ToolbarBack);
        menuButton = findViewById(R.id.ivAcr_ToolbarMenu);
        sendButton = findViewById(R.id.ivAcr_SendMessage);
        uploadButton = findViewById(R.id.ivAcr_UploadFile);
        giftMenuButton = findViewById(R.id.ivAcr_GiftMenu);
        backgroundView = findViewById(R.id.ivAcr_Background);
        ImageView chatGroup = findViewById(R.id.ivAcr_ChatGroup);
        titleText = findViewById(R.id.tvAcr_ToolbarText);
        messageInput = findViewById(R.id.etAcr_EditMessage);
        chatRecycler = findViewById(R.id.rvAcr_ChatMessage);
        giftPager = findViewById(R.id.vpAcr_GiftSelect);
        giftTabs = findViewById(R.id.tlAcr_GiftTag);

        // Each click stream keeps only the first click in any one-second window, so rapid taps
        // start an action once. All streams end with the lifecycle.
        RxView.clicks(backButton).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(backClickObserver);
        RxView.clicks(menuButton).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(menuClickObserver);
        RxView.clicks(sendButton).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(sendClickObserver);
        RxView.clicks(uploadButton).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(uploadClickObserver);
        RxView.clicks(giftMenuButton).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(giftClickObserver);
        RxView.clicks(backgroundView).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(backgroundClickObserver);
        RxView.clicks(titleText).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(titleClickObserver);
        // Text changes are not throttled (0 ms), so the send icon follows every edit.
        RxTextView.textChanges(messageInput).compose(bindToLifecycle()).throttleFirst(0L, TimeUnit.MILLISECONDS).subscribe(inputTextObserver);
        RxView.clicks(lensButton).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(lensClickObserver);
        RxView.clicks(fileButton).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(fileClickObserver);
        RxView.clicks(cancelButton).compose(bindToLifecycle()).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(cancelClickObserver);

        messageInput.setOnTouchListener(touchListener);

        controlListDialog.setBlockadeCallback(blocklistListener);

        // Pull-to-refresh is disabled on both layouts; they serve only as spinners, driven by
        // setRefreshing.
        giftRefresh.setEnabled(false);
        chatRefresh.setEnabled(false);
    }

    private void initGiftPager() {
        giftPagerAdapter.setTargetId(roomId);

        giftPager.registerOnPageChangeCallback(pageChangeListener);

        giftPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        giftPager.setAdapter(giftPagerAdapter);

        // The mediator is created here but attached in giftCallback, once the pages exist.
        giftTabMediator = new GiftTabMediator(giftTabs, giftPager, tabConfigurator);
    }

    private void connectSocket() {
        // The listener is set before the thread starts, so the connect and login callbacks from
        // that thread reach chatConnectionListener.
        ChatSocketClient.getInstance().setConnectionListener(chatConnectionListener);

        // The server address lookup and the socket open run on a new background thread, in that
        // order. Each call starts its own thread; callers check isSocketConnected first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatSocketClient.getInstance().fetchServerUrl();
                ChatSocketClient.getInstance().openSocket();
            }
        }).start();
    }

    private void joinChatRoom() {
        // Joins with both the member room id and the chat room id from the history response, then
        // makes sure socket messages reach this screen.
        ChatSocketClient.getInstance().joinRoom(roomId, chatRoomId);
        ChatSocketClient.getInstance().setMessageListener(chatMessageListener);
    }

    private void startReconnectTimer() {

        // The first tick comes 20 seconds after start, and then one every 20 seconds.
        Observable.interval(20L, 20L, TimeUnit.SECONDS)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(pollObserver);
    }

    private boolean isSocketConnected() {

        if (ChatSocketClient.getInstance().isSocketOpen()) {
            return true;
        }
        else {
            return false;
        }
    }

    private void openPayStore() {
        Intent payStoreIntent = new Intent(this, HLPayStoreActivity.class);

        startActivity(payStoreIntent);
    }

    private void reloadMessages() {
        // Clears the rows and the paging state, so the next response takes the first-load path and
        // rebuilds the list in server order.
        chatAdapter.clearMessages();

        resetPaging();

        loadHistory();
    }

    private void scrollToBottom() {
        // Scrolls to the last adapter position, the newest row.
        chatRecycler.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    /**
     * Opening shows the "on" icon, makes the tabs visible and sets the gift hint; after 200 ms the
     * pager area appears. Closing hides the pager area at once, restores the price hint, and hides
     * the tabs after 400 ms.
     */
    private void toggleGiftPanel() {
        if (giftPanelOpen) {
            Glide.with(HLChatRoomActivityV2.this).load(R.drawable.gift_menu_off).into(giftMenuButton);
            giftRefresh.setVisibility(View.GONE);
            scheduleGiftPanelToggle(400);

            setInputHint(inputHintBuilder.toString());
        }
        else {
            Glide.with(HLChatRoomActivityV2.this).load(R.drawable.gift_menu_on).into(giftMenuButton);
            giftTabs.setVisibility(View.VISIBLE);
            scheduleGiftPanelToggle(200);

            setInputHint(getResources().getString(R.string.selectGiftHint));
        }
    }

    private void resetPaging() {
        loading = false;
        firstLoad = true;
        noMoreHistory = false;

        loadedCount = 0;
        pageOffset = 0;
        // Every first load and reload asks for 10 rows at a time, starting at offset 0.
        pageSize = 10;
    }

    private void loadGiftList() {
        setGiftRefreshing(true);

        // The gift list response goes to giftCallback, which builds the pager pages and attaches
        // the tabs.
        ApiClient.getInstance().fetchStatus(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), giftCallback);
    }

    private boolean isMine(String senderId) {

        // A sender counts as the user when their id equals the member id stored in SessionStore.
        if (SessionStore.getMemberId().equals(senderId)) {
            return true;
        }
        else {
            return false;
        }
    }

    private void setInputHint(String hint) {

        messageInput.setHint(hint);
    }

    private void initInputHint() {

        // Uses the same price rule as the changCoin handler. The blocked hints below then
        // override it, with blockedByOther checked first.
        if (!TextUtils.isEmpty(coinAmount) && !"0".equals(coinAmount)) {

            inputHintBuilder.append(getResources().getString(R.string.AtDiamond));
            inputHintBuilder.append(coinAmount);
            inputHintBuilder.append(getResources().getString(R.string.SendMessage));
        }
        else {

            inputHintBuilder.append(getResources().getString(R.string.etAcr_EditMessage_hint));
        }

        setInputHint(inputHintBuilder.toString());

        //判斷是否被對方封鎖起來，若是不能發訊息
        if ("1".equals(blockedByOther)) {

            setInputHint(getResources().getString(R.string.iAmInTheChatBlocklist));
        }
        else {

            //判斷是否被自己封鎖起來，若是不能發訊息
            if ("1".equals(blockedOther)) {

                setInputHint(getResources().getString(R.string.heIsInTheBlocklistOfChat));
            }
        }
    }

    private void initRecyclerView() {
        // The linear layout manager lists rows top to bottom, so appended rows appear at the end
        // and prepended rows at the top.
        chatRecycler.setLayoutManager(layoutManager);

        chatRecycler.setAdapter(chatAdapter);

        chatRecycler.setItemAnimator(new DefaultItemAnimator());

        chatRecycler.addOnScrollListener(scrollListener);
    }

    private void leaveChatRoom() {

        ApiClient.getInstance().fetchReplies(SessionStore.getMemberId(), roomId, "0", "0", SessionStore.getDecodedPayload(), historyCallback);

        // Leaves the socket room before the screen closes; the shared socket stays open.
        ChatSocketClient.getInstance().sendLeaveRoom();

        Intent returnChatIntent = new Intent();
        // Returns the block flag, including changes made in the control dialog, so the opener can
        // update its own copy.
        returnChatIntent.putExtra("oth_inmyblacklist", blockedOther);
        setResult(RESULT_OK, returnChatIntent);
        finish();
    }

    /**
     * Requires extras. A "1" in my_inothblacklist or oth_inmyblacklist means blocked; a missing
     * extra (openers that pass only four extras) counts as "0", not blocked.
     */
    private void initIntentData() {
        Bundle bundle = getIntent().getExtras();

        coinAmount = bundle.getString("msgCoin");
        roomId = bundle.getString("m_r_id");
        faceUrl = bundle.getString("faceURL");
        nickName = bundle.getString("nickName");
        // Bundle.getString with a default also returns "0" when the extra is present but null.
        blockedByOther = bundle.getString("my_inothblacklist", "0");
        blockedOther = bundle.getString("oth_inmyblacklist", "0");
    }

    private void setGiftRefreshing(boolean refresh) {

        giftRefresh.setRefreshing(refresh);
    }

    private void loadHistory() {
        // Repeated calls from the top-scroll listener return here while a request is running or
        // once the history has ended.
        if (noMoreHistory) {
            return;
        }

        if (loading) {
            return;
        }

        setLoading(true);

        // Offset and size are sent as strings. After a first page of 10 rows, the next call sends
        // offset "10" and size "10".
        ApiClient.getInstance().fetchReplies(SessionStore.getMemberId(), roomId, String.valueOf(pageOffset), String.valueOf(pageSize), SessionStore.getDecodedPayload(), historyCallback);
    }

    private void setLoading(boolean isLoading) {
        // The flag and the spinner change together, so the spinner is visible exactly while a
        // history request is open.
        loading = isLoading;

        chatRefresh.setRefreshing(isLoading);
    }

    // Own messages of these types are shown when they come back over the socket
    private boolean isSocketDisplayedType(String messageType) {

        // optString returns "" for a missing type, which falls to the default case and is not
        // shown.
        switch (messageType) {

            case "1":

                return false;

            case "2":

                return false;

            case "3":

                return false;

            case "4":

                return true;

            case "5":

                return true;

            default:

                return false;
        }
    }

    private String getAvatarUrl(String senderId) {

        if (SessionStore.getMemberId().equals(senderId)) {

            return SessionStore.getUserName();
        }
        else {

            return faceUrl;
        }
    }

    private void showApiError(String errorCode, String errorMessage) {

        // No dialog is shown while the activity is finishing, and none while another error dialog
        // is showing, so repeated failures from the poll do not stack dialogs.
        if (isFinishing()) {
            return;
        }

        if (ApiErrorDialogFragment.getInstance().isShowing()) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putString("api_error_number", errorCode);
        bundle.putString("api_error_msg", errorMessage);

        ApiErrorDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), "hlApiErrorDialogFragment");
    }

    /**
     * Own messages get side 1 and other messages side 2; separator rows are built with 0 instead.
     */
    private int getMessageSide(String senderId) {

        if (SessionStore.getMemberId().equals(senderId)) {

            return 1;
        }
        else {

            return 2;
        }
    }

    private void scheduleGiftPanelToggle(final int time) {

        // take(1) keeps only the first tick, delivered on the main thread after `time`
        // milliseconds, and pollTimerObserver then completes the toggle.
        Observable.interval(time, 0L, TimeUnit.MILLISECONDS).compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread()).take(1L)
                .subscribe(pollTimerObserver);
    }

    public void showControlListDialog(Bundle bundle) {

        // The same dialog instance is reused, and its arguments are replaced before each show.
        controlListDialog.setArguments(bundle);

        controlListDialog.show(getSupportFragmentManager(), "hlControlListDialogFragment");
    }

    private boolean isKeyboardActive(View view) {
        return inputMethodManager.isActive();
    }
}
