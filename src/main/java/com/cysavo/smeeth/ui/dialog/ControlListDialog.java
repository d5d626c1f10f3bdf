/*
 * Shows a list of actions for one item, including copy, block, follow, delete, edit, download and
 * cancel, with each row shown or hidden by a string status code from the fragment arguments.
 * onCreateDialog sets the layout, readArguments loads the codes into fields, and bindViews finds
 * each row and subscribes a throttled click stream to it. Each observer's onSubscribe sets its
 * row's visibility, and its onNext runs the action. Some rows call ApiClient directly, while
 * others first open InfoBlockadeDialogFragment and continue in infoBlockadeListener with the
 * confirmed kind. Four ApiClient.ResponseCallback fields turn replies into calls on the callbacks
 * the caller sets, and errors into an ApiErrorDialogFragment.
 */
package com.cysavo.smeeth.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.listener.ActionCallback;
import com.cysavo.smeeth.logic.listener.HiddenMarker;
import com.cysavo.smeeth.logic.listener.IndexedActionCallback;
import com.cysavo.smeeth.logic.listener.MediaCallback;
import com.cysavo.smeeth.logic.listener.PairListener;
import com.cysavo.smeeth.logic.listener.PanelCallback;
import com.cysavo.smeeth.logic.listener.SwipeCallback;
import com.cysavo.smeeth.logic.listener.TextCallback;

import com.cysavo.smeeth.R;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import kotlin.Unit;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * All switches compare these status codes as text, so any value not listed, such as "0", falls to
 * the default branch.
 */
public class ControlListDialog extends DialogFragment {
    private Activity activity;
    private FragmentManager fragmentManager;
    private ClipboardManager clipboardManager;
    private Dialog dialog;

    /**
     * When arguments exist, readArguments replaces every field below, and a missing key becomes
     * "0"; every visibility switch in this class hides its row for "0".
     */
    private String reportStatus = "0";//檢舉 1不出現 2出現
    private String blockadeStatus = "0";//封鎖狀態 1隱藏 2封鎖 3解封
    private String followStatus = "0";//關注狀態 1關
    private String copyStatus = "0";//複製狀態 1不出現 2出現
    private String deleteStatus = "0";//刪除狀態 1不出現 2出現
    /**
     * The initial "2" survives only when getArguments() returns null, because readArguments falls
     * back to "0" for a missing cancelStatus key.
     */
    private String cancelStatus = "2";//取消狀態 1不出現 2出現
    /**
     * Copied to the clipboard exactly as given and also put at the front of the confirmation
     * toast.
     */
    private String copyContent = "0";//複製文字
    /**
     * crId and roomId are only sent by the message-delete request in infoBlockadeListener.
     */
    private String crId = "0";
    private String roomId = "0";//聊天室ID
    private String friendId = "0";//朋友ID
    /**
     * Kept as text and parsed with Integer.parseInt only when the message request succeeds, so it
     * must hold a decimal integer; the default "0" yields index 0.
     */
    private String messagePosition = "0";//刪除訊息位置
    private String modifyTextStatus = "0";//修改文字狀態
    private String dynamicDeleteStatus = "0";//刪除動態狀態
    private String dynamicIdentifier = "0";//動態ID
    private String downloadStatus = "0";//下載狀態
    /**
     * downloadUrl and downloadFileType are handed to downloadCallback unchanged; nothing here
     * opens the URL.
     */
    private String downloadUrl = "0";//下載網址
    private String downloadFileType = "0";//下載檔案類型

    private LinearLayout controlGroup;//控制元件群組
    private TextView noticeText;//通知文字
    private TextView reportText;//檢舉文字
    private TextView blockadeText;//封鎖文字
    private TextView followText;//關注文字
    private TextView copyText;//複製文字
    private TextView deleteMessageText;//刪除訊息文字
    private TextView cancelText;//取消文字
    private TextView modifyText;//修改文字
    private TextView deleteDynamicText;//刪除動態文字
    private TextView downloadText;//下載文字

    /**
     * Separator views that follow their row's visibility, except deleteMessageLine, which stays
     * GONE in both branches; the cancel row has no separator.
     */
    private TextView blockadeLine;//封鎖水平線
    private TextView followLine;//關注水平線
    private TextView copyLine;//複製水平線
    private TextView deleteMessageLine;//刪除訊息水平線
    private TextView modifyTextLine;//修改文字水平線
    private TextView deleteDynamicLine;//刪除動態水平線
    private TextView downloadLine;//下載水平線
    private TextView reportLine;//檢舉水平線

    /**
     * Built in bindViews, so showToast must not run before onCreateDialog.
     */
    private NoticeToast noticePopup;//通知彈跳

    /**
     * These are null until their setters are called, and every use checks for null first, so an
     * action without a callback either does nothing or skips the notification.
     */
    private MediaCallback trackCallback;
    private SwipeCallback blockadeCallback;
    private IndexedActionCallback messageCallback;
    private ActionCallback modifyTextCallback;
    private PairListener downloadCallback;
    private PanelCallback deleteCallback;

    /**
     * A single confirmation fragment is reused for four rows; its arguments and callback are
     * replaced before each show, and all four use the same tag.
     */
    private InfoBlockadeDialogFragment infoBlockadeDialog;
    //訂閱API結束回應
    private ApiClient.ResponseCallback trackListener = new ApiClient.ResponseCallback() {
        // Expects a body of the form {"returnData":{"track_type":...}} and maps "0" to
        // onMessage("0") and "1" to onLoad("1"); any other value, including a missing key
        // (optString gives ""), goes to onPlay.
        @Override
        public void onSuccess2(String s) {
            // With no callback this returns before dismiss(), so the dialog stays open after a
            // successful reply.
            if (trackCallback == null) {
                return;
            }

            try {
                JSONObject returnData = new JSONObject(s);
                JSONObject returnJsonData = returnData.getJSONObject("returnData");
                String trackTypeCountText = returnJsonData.optString("track_type");
                switch (trackTypeCountText) {
                    default:
                        trackCallback.onPlay();
                        break;
                    case "0":
                        trackCallback.onMessage("0");
                        break;
                    case "1":
                        trackCallback.onLoad("1");
                        break;
                }
            } catch (Exception e) {
                // Any JSON failure, such as no returnData object, is reported the same way as an
                // unknown track_type.
                trackCallback.onPlay();
            }
            dismiss();
        }

        // On failure the dialog is not dismissed; the callback still gets onPlay, followed by the
        // shared error dialog.
        @Override
        public void onError(String err, String errString) {
            if (trackCallback == null) {
                return;
            }
            trackCallback.onPlay();
            showError(err, errString);
        }
    };
    //栓鎖狀態API結束回應
    private ApiClient.ResponseCallback blockadeListener = new ApiClient.ResponseCallback() {
        // Success notifies onLeft and closes the dialog, while failure notifies onRight and leaves
        // it open behind the error dialog.
        @Override
        public void onSuccess2(String s) {
            if (blockadeCallback != null) {
                blockadeCallback.onLeft();
            }
            dismiss();
        }

        @Override
        public void onError(String err, String errString) {
            if (blockadeCallback != null) {
                blockadeCallback.onRight();
            }
            showError(err, errString);
        }
    };
    //訊息狀態API結束回應
    private ApiClient.ResponseCallback messageListener = new ApiClient.ResponseCallback() {
        // Does not call dismiss(), because infoBlockadeListener has already called dismiss() right
        // after sending the request; the reply comes back to a dialog that was already asked to
        // close.
        @Override
        public void onSuccess2(String s) {
            if (messageCallback != null) {
                messageCallback.onActionAt(Integer.parseInt(messagePosition));
            }
        }

        @Override
        public void onError(String err, String errString) {
            if (messageCallback != null) {
                messageCallback.onAction();
            }
            showError(err, errString);
        }
    };
    //刪除動態狀態API結束回應
    private ApiClient.ResponseCallback deleteListener = new ApiClient.ResponseCallback() {
        // The success toast is shown only when a delete callback is set; dismissal was already
        // requested in infoBlockadeListener.
        @Override
        public void onSuccess2(String s) {
            if (deleteCallback != null) {
                deleteCallback.onClose();
                showToast(HLApplication.getInstance().getResources().getString(R.string.deleteSuccess));
            }
        }

        @Override
        public void onError(String err, String errString) {
            if (deleteCallback != null) {
                deleteCallback.onOpen();
            }
            showError(err, errString);
        }
    };

    /**
     * The host must be an Activity, because the cast throws otherwise; bindViews later also needs
     * it to be a FragmentActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    /**
     * Shows at most one error dialog at a time by checking the shared instance's isShowing, and it
     * needs fragmentManager, which bindViews sets.
     */
    private void showError(String err, String errString) {
        if (activity == null) {
            return;
        }
        if (ApiErrorDialogFragment.getInstance().isShowing()) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("api_error_number", err);
        args.putString("api_error_msg", errString);
        ApiErrorDialogFragment apiErrorDialog = ApiErrorDialogFragment.newInstance(args);
        apiErrorDialog.show(fragmentManager, "hlApiErrorDialogFragment");
    }

    /**
     * Must run before bindViews, because subscribing to each click stream calls onSubscribe at
     * once, and that reads these status fields to set row visibility. Several argument keys differ
     * from the field names, e.g. "listFriendId", "cr_id", "roomid", "ModifyTextStatus".
     */
    private void readArguments() {
        Bundle fetchArguments = getArguments();
        if (fetchArguments == null) {
            return;
        }
        friendId = fetchArguments.getString("listFriendId", "0");
        reportStatus = fetchArguments.getString("reportStatus", "0");
        blockadeStatus = fetchArguments.getString("listBlockadeStatus", "0");
        followStatus = fetchArguments.getString("followStatus", "0");
        copyStatus = fetchArguments.getString("copyStatus", "0");
        deleteStatus = fetchArguments.getString("deleteStatus", "0");
        // Unlike the field's initial value, a missing key here yields "0", which hides the cancel
        // row.
        cancelStatus = fetchArguments.getString("cancelStatus", "0");
        copyContent = fetchArguments.getString("copyText", "0");
        crId = fetchArguments.getString("cr_id", "0");
        roomId = fetchArguments.getString("roomid", "0");
        messagePosition = fetchArguments.getString("chatMessagePosition", "0");
        modifyTextStatus = fetchArguments.getString("ModifyTextStatus", "0");
        dynamicDeleteStatus = fetchArguments.getString("dynamicDeleteStatus", "0");
        dynamicIdentifier = fetchArguments.getString("dynamicIdentifier", "0");
        downloadStatus = fetchArguments.getString("downloadStatus", "0");
        downloadUrl = fetchArguments.getString("downloadUrl", "0");
        downloadFileType = fetchArguments.getString("downloadFileType", "0");
    }

    /**
     * Needs dialog to have its content view set, because every findViewById below searches that
     * layout. Each row's clicks pass through throttleFirst(1000 ms): the first tap goes through
     * and further taps in the next second are dropped, so taps at 0, 400 and 1200 ms give actions
     * at 0 and 1200. The Disposable from subscribe is not kept.
     */
    private void bindViews() {
        infoBlockadeDialog = new InfoBlockadeDialogFragment();
        // Throws ClassCastException unless the attached Activity is a FragmentActivity.
        fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        controlGroup = dialog.findViewById(R.id.llDclGroup);
        reportText = dialog.findViewById(R.id.tvDclReport);
        reportLine = dialog.findViewById(R.id.tvDclReportHorizontalLine);
        blockadeText = dialog.findViewById(R.id.tvDclBlockade);
        blockadeLine = dialog.findViewById(R.id.tvDclBlockadeHorizontalLine);
        followText = dialog.findViewById(R.id.tvDclFollow);
        followLine = dialog.findViewById(R.id.tvDclFollowHorizontalLine);
        copyText = dialog.findViewById(R.id.tvDclCopy);
        copyLine = dialog.findViewById(R.id.tvDclCopyHorizontalLine);
        deleteMessageText = dialog.findViewById(R.id.tvDclDeleteMessage);
        deleteMessageLine = dialog.findViewById(R.id.tvDclDeleteHorizontalLine);
        cancelText = dialog.findViewById(R.id.tvDclCancel);
        modifyText = dialog.findViewById(R.id.tvDclModifyText);
        modifyTextLine = dialog.findViewById(R.id.tvDclModifyTextHorizontalLine);
        deleteDynamicText = dialog.findViewById(R.id.tvDclDeleteDynamic);
        deleteDynamicLine = dialog.findViewById(R.id.tvDclDeleteDynamicHorizontalLine);
        downloadText = dialog.findViewById(R.id.tvDclDownload);
        downloadLine = dialog.findViewById(R.id.tvDclDownloadDynamicHorizontalLine);

        //------------------------------------------------------
        //介面化通知彈出視窗
        NoticeToast.Builder builder = new NoticeToast.Builder(activity);
        builder.setGravity(Gravity.CENTER, 0, 0);
        builder.setLayout(R.layout.view_toast_notice);
        noticePopup = builder.build();
        noticeText = (TextView) noticePopup.findViewById(R.id.tvVtn_NoticeText);

        //檢舉按鈕防二次點擊
        RxView.clicks(reportText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(reportObserver);

        //栓鎖按鈕防二次點擊
        RxView.clicks(blockadeText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(blockadeObserver);

        //關注按鈕防二次點擊
        RxView.clicks(followText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(followObserver);

        //複製按鈕防二次點擊
        RxView.clicks(copyText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(copyObserver);

        //刪除訊息按鈕防二次點擊
        RxView.clicks(deleteMessageText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(deleteMessageObserver);

        //取消按鈕防二次點擊
        RxView.clicks(cancelText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(cancelObserver);

        //修改按鈕防二次點擊
        RxView.clicks(modifyText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(modifyTextObserver);

        //刪除動態按鈕防二次點擊
        RxView.clicks(deleteDynamicText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(deleteDynamicObserver);

        //下載按鈕防二次點擊
        RxView.clicks(downloadText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(downloadObserver);
    }

    //檢舉按鈕動作
    private Observer<? super Unit> reportObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            // RxView calls onSubscribe during subscribe inside bindViews, so this switch runs once
            // at dialog creation with the values from readArguments.
            switch (reportStatus) {
                case "2":
                    reportText.setVisibility(View.VISIBLE);
                    reportLine.setVisibility(View.VISIBLE);
                    break;

                case "1":
                default:
                    reportText.setVisibility(View.GONE);
                    reportLine.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onNext(@NonNull Unit aBoolean) {
            // Hides the action rows while the confirmation is up; both methods of
            // infoBlockadeListener make them visible again.
            controlGroup.setVisibility(View.GONE);
            Bundle infoBlockadeBundle = new Bundle();
            // Kind "3" has no request in infoBlockadeListener, so confirming only closes this
            // dialog.
            infoBlockadeBundle.putString("infoBlockadeStatus", "3");
            infoBlockadeDialog.setArguments(infoBlockadeBundle);
            infoBlockadeDialog.setCallback(infoBlockadeListener);
            infoBlockadeDialog.show(fragmentManager, "hlMessageDeleteDialogFragment");
        }

        @Override
        public void onError(@NonNull Throwable e) {

        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Receives the kind chosen in the confirmation as its first argument: "1" sends the message
     * delete, "2" blocks or unblocks, "4" deletes the post, and "3" or any other value sends
     * nothing. dismiss() follows whichever branch ran, so the dialog closes before any reply
     * arrives.
     */
    private TextCallback infoBlockadeListener = new TextCallback() {
        @Override
        public void onTextPair(String infoBlockadeStatus, String infoBlockadeDoText) {
            controlGroup.setVisibility(View.VISIBLE);
            switch (infoBlockadeStatus) {
                case "1"://訊息刪除
                    ApiClient.getInstance().fetchCreditRoom(SessionStore.getMemberId(), crId, SessionStore.getDecodedPayload(), roomId, messageListener);
                    break;

                case "2"://封鎖
                    // blockadeStatus "2" sends "ba" and "3" sends "bd"; any other status sends no
                    // request.
                    switch (blockadeStatus) {
                        case "2":
                            ApiClient.getInstance().reportComment(SessionStore.getMemberId(), friendId, SessionStore.getDecodedPayload(), "ba", blockadeListener);
                            break;

                        case "3":
                            ApiClient.getInstance().reportComment(SessionStore.getMemberId(), friendId, SessionStore.getDecodedPayload(), "bd", blockadeListener);
                            break;
                    }
                    break;

                case "3"://檢舉
                    break;

                case "4"://動態刪除
                    // The fixed "2" and empty string are passed through as given; deleteListener
                    // handles the reply.
                    ApiClient.getInstance().postDynamic(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), dynamicIdentifier, "2", "", deleteListener);
                    break;

            }
            dismiss();
        }

        // The confirmation ended without a chosen kind, so only the rows come back and this dialog
        // stays open.
        @Override
        public void onText(String infoBlockadeDoText) {
            controlGroup.setVisibility(View.VISIBLE);
        }
    };


    //栓鎖按鈕動作
    private Observer<? super Unit> blockadeObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            switch (blockadeStatus) {//封鎖狀態 1隱藏 2封鎖 3解封
                case "1":
                    blockadeText.setVisibility(View.GONE);
                    blockadeLine.setVisibility(View.GONE);
                    break;
                case "2":
                    blockadeText.setVisibility(View.VISIBLE);
                    blockadeLine.setVisibility(View.VISIBLE);
                    blockadeText.setText(getResources().getString(R.string.blockade));
                    break;
                case "3":
                    blockadeText.setVisibility(View.VISIBLE);
                    blockadeLine.setVisibility(View.VISIBLE);
                    blockadeText.setText(getResources().getString(R.string.unblock));
                    break;
                default:
                    blockadeText.setVisibility(View.GONE);
                    blockadeLine.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onNext(@NonNull Unit aBoolean) {
            // Status "3" sends the request at once, with no confirmation step, and the dialog
            // closes only when blockadeListener reports success.
            if ("3".equals(blockadeStatus)) {
                ApiClient.getInstance().reportComment(SessionStore.getMemberId(), friendId, SessionStore.getDecodedPayload(), "bd", blockadeListener);
            } else {
                // Checked before showing the confirmation because fragmentManager comes from the
                // activity; the rows are left visible when it returns here.
                if (activity == null) {
                    return;
                }
                controlGroup.setVisibility(View.GONE);
                Bundle infoBlockadeBundle = new Bundle();
                infoBlockadeBundle.putString("infoBlockadeStatus", "2");
                infoBlockadeDialog.setArguments(infoBlockadeBundle);
                infoBlockadeDialog.setCallback(infoBlockadeListener);
                infoBlockadeDialog.show(fragmentManager, "hlMessageDeleteDialogFragment");
            }

        }

        @Override
        public void onError(@NonNull Throwable e) {

        }

        @Override
        public void onComplete() {
        }
    };

    //關注按鈕動作
    private Observer<? super Unit> followObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            switch (followStatus) {
                case "1":
                    followText.setVisibility(View.GONE);
                    followLine.setVisibility(View.GONE);
                    break;
                case "2":
                    followText.setVisibility(View.VISIBLE);
                    followLine.setVisibility(View.VISIBLE);
                    followText.setText(getResources().getString(R.string.follow));
                    break;
                case "3":
                    followText.setVisibility(View.VISIBLE);
                    followLine.setVisibility(View.VISIBLE);
                    followText.setText(getResources().getString(R.string.cancelFollow));
                    break;
                default:
                    followText.setVisibility(View.GONE);
                    followLine.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onNext(@NonNull Unit aBoolean) {
            // "2" sends "fa" and "3" sends "fd", both replied to through trackListener, which
            // closes the dialog on success; any other status makes a tap do nothing.
            switch (followStatus) {
                case "2":
                    ApiClient.getInstance().updateBlockFlag(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), "fa", friendId, trackListener);
                    break;

                case "3":
                    ApiClient.getInstance().updateBlockFlag(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), "fd", friendId, trackListener);
                    break;
            }
        }

        @Override
        public void onError(@NonNull Throwable e) {

        }

        @Override
        public void onComplete() {
        }
    };

    //複製按鈕動作
    private Observer<? super Unit> copyObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            switch (copyStatus) {
                case "1":
                    copyText.setVisibility(View.GONE);
                    copyLine.setVisibility(View.GONE);
                    break;
                case "2":
                    copyText.setVisibility(View.VISIBLE);
                    copyLine.setVisibility(View.VISIBLE);
                    break;
                default:
                    copyText.setVisibility(View.GONE);
                    copyLine.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onNext(@NonNull Unit aBoolean) {
            // The label "copyLabel" goes with the clip, and the clip text is copyContent; for
            // copyContent "hi" the toast reads "hi" followed by the saveOnScrapbook string.
            ClipData clip = ClipData.newPlainText("copyLabel", copyContent);
            clipboardManager.setPrimaryClip(clip);
            showToast(copyContent + getResources().getString(R.string.saveOnScrapbook));
            dismiss();
        }

        @Override
        public void onError(@NonNull Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };

    //刪除訊息按鈕動作
    private Observer<? super Unit> deleteMessageObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            switch (deleteStatus) {
                default:
                case "1":
                    deleteMessageText.setVisibility(View.GONE);
                    deleteMessageLine.setVisibility(View.GONE);
                    break;
                case "2":
                    deleteMessageText.setVisibility(View.VISIBLE);
                    // The separator stays hidden even when the delete-message row is shown.
                    deleteMessageLine.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onNext(@NonNull Unit aBoolean) {
            // The rows are hidden before the activity check, and infoBlockadeListener makes them
            // visible again after confirmation.
            controlGroup.setVisibility(View.GONE);
            if (activity == null) {
                return;
            }
            Bundle infoBlockadeBundle = new Bundle();
            // Kind "1" makes infoBlockadeListener call fetchCreditRoom, whose reply goes to
            // messageListener.
            infoBlockadeBundle.putString("infoBlockadeStatus", "1");
            infoBlockadeDialog.setArguments(infoBlockadeBundle);
            infoBlockadeDialog.setCallback(infoBlockadeListener);
            infoBlockadeDialog.show(fragmentManager, "hlMessageDeleteDialogFragment");
        }

        @Override
        public void onError(@NonNull Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };

    //取消按鈕動作
    private Observer<? super Unit> cancelObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            // No separator is handled here because the cancel row has none.
            switch (cancelStatus) {
                case "1":
                    cancelText.setVisibility(View.GONE);
                    break;
                case "2":
                    cancelText.setVisibility(View.VISIBLE);
                    break;
                default:
                    cancelText.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onNext(@NonNull Unit aBoolean) {
            // Closes without any request or callback.
            dismiss();
        }

        @Override
        public void onError(@NonNull Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };

    //修改按鈕動作
    private Observer<? super Unit> modifyTextObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            switch (modifyTextStatus) {
                default:
                case "1":
                    modifyText.setVisibility(View.GONE);
                    modifyTextLine.setVisibility(View.GONE);
                    break;
                case "2":
                    modifyText.setVisibility(View.VISIBLE);
                    modifyTextLine.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onNext(@NonNull Unit aBoolean) {
            // With no callback set, the tap neither notifies anyone nor closes the dialog.
            if (modifyTextCallback != null) {
                modifyTextCallback.onTap();
                dismiss();
            }
        }

        @Override
        public void onError(@NonNull Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };

    //刪除動態按鈕動作
    private Observer<? super Unit> deleteDynamicObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {

            switch (dynamicDeleteStatus) {
                default:
                case "1":
                    deleteDynamicText.setVisibility(View.GONE);
                    deleteDynamicLine.setVisibility(View.GONE);
                    break;
                case "2":
                    deleteDynamicText.setVisibility(View.VISIBLE);
                    deleteDynamicLine.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onNext(@NonNull Unit aBoolean) {
            // Same flow as message delete, but kind "4" routes the confirmation to the post-delete
            // request.
            controlGroup.setVisibility(View.GONE);
            if (activity == null) {
                return;
            }
            Bundle infoBlockadeBundle = new Bundle();
            infoBlockadeBundle.putString("infoBlockadeStatus", "4");
            infoBlockadeDialog.setArguments(infoBlockadeBundle);
            infoBlockadeDialog.setCallback(infoBlockadeListener);
            infoBlockadeDialog.show(fragmentManager, "hlMessageDeleteDialogFragment");
        }

        @Override
        public void onError(@NonNull Throwable e) {

        }

        @Override
        public void onComplete() {
        }
    };

    //下載按鈕動作
    private Observer<? super Unit> downloadObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            switch (downloadStatus) {
                default:
                case "1":
                    downloadText.setVisibility(View.GONE);
                    downloadLine.setVisibility(View.GONE);
                    break;
                case "2":
                    downloadText.setVisibility(View.VISIBLE);
                    downloadLine.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onNext(@NonNull Unit aBoolean) {
            // As with edit, the dialog closes only when a callback is present to receive the URL
            // and file type.
            if (downloadCallback != null) {
                downloadCallback.onPairSelected(downloadUrl, downloadFileType);
                dismiss();
            }
        }

        @Override
        public void onError(@NonNull Throwable e) {

        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Reuses the single popup built in bindViews, so a later call replaces the text of an earlier
     * one.
     */
    private void showToast(String toastText) {
        noticeText.setText(toastText);
        noticePopup.show();
    }

    /**
     * Stores the same reference as the Context overload, so activity is set whichever overload the
     * framework calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The content view must be set before bindViews, and readArguments must come before
        // bindViews, because subscribing immediately applies visibility from the status fields.
        dialog = new Dialog(activity, R.style.ControlDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_control_list);
        readArguments();
        bindViews();
        return dialog;
    }

    /**
     * Each setter replaces any earlier callback; listeners read the field when a reply arrives, so
     * it must be set before the matching action is tapped.
     */
    public void setBlockadeCallback(SwipeCallback callback) {
        blockadeCallback = callback;
    }

    /**
     * Takes the event and ignores it.
     */
    public void onEvent(HiddenMarker event) {
        //do nothing
    }

    public void setMessageCallback(IndexedActionCallback callback) {
        messageCallback = callback;
    }

    public void setTrackCallback(MediaCallback callback) {
        trackCallback = callback;
    }

    public void setModifyTextCallback(ActionCallback callback) {
        modifyTextCallback = callback;
    }

    public void setDownloadCallback(PairListener callback) {
        downloadCallback = callback;
    }

    public void setDeleteCallback(PanelCallback callback) {
        deleteCallback = callback;
    }

    /**
     * Any exception from the framework's show is caught and dropped, so a caller cannot tell
     * whether the dialog actually appeared.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {

        }
    }

    /**
     * Exceptions are dropped here as well, which lets success listeners call dismiss() again after
     * infoBlockadeListener has already done so.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {

        }
    }
}
