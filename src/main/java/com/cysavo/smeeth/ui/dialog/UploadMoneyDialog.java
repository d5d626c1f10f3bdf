/*
 * Lets the user choose a price with a slider and then uploads a prepared item at that price.
 * onCreateDialog reads the arguments, binds views, creates both uploaders and sets the range text.
 * The fromWhere, uploadUseTool and type arguments choose the range text and the pricing tiers used
 * on each slider change. Release locks the controls and subscribes to an Observable whose source
 * starts a background thread; fromWhere "1" uses ChatroomUploader and "2" uses DynamicUploader.
 * Each uploader callback pushes its raw reply into the shared emitter, and the observer on the
 * main thread parses it as JSON. A returnValue of "0" reports success to UploadListener, any other
 * value opens an error dialog, and the observer then closes this dialog.
 */
package com.cysavo.smeeth.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.trello.rxlifecycle3.components.support.RxDialogFragment;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.AppUtils;
import com.cysavo.smeeth.logic.ChatroomUploader;
import com.cysavo.smeeth.logic.DynamicUploader;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.xmltool.HLWaveLoadingView;

import org.json.JSONException;
import org.json.JSONObject;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * RxDialogFragment supplies bindToLifecycle, which startUpload uses to tie the upload stream to
 * this fragment's lifecycle.
 */
public class UploadMoneyDialog extends RxDialogFragment {

    private HLWaveLoadingView waveView;

    private ImageView
            uploadLogo,
            backgroundImage,
            closeButton,
            rhinestoneMask;

    private AppCompatTextView
            rangeExplanation,
            moneyText,
            releaseButton;

    private SeekBar
            animationSeekBar;

    private Dialog dialog;

    /**
     * Filled by readArguments. fromWhere, uploadUseTool and type pick the range, tiers and
     * uploader, and default to values that match no branch when absent.
     */
    private String
            recordId,
            title,
            path,
            type,
            thumbnail,
            fromWhere = "",
            uploadUseTool = "",
            dynamicId = "";

    private Activity activity;

    /**
     * Set in the observer's onSubscribe and disposed in onComplete.
     */
    private Disposable disposable;

    /**
     * Links the uploader callbacks to the observer; uploadSource stores it before starting the
     * upload thread, so it is set before either uploader can call back.
     */
    private ObservableEmitter<Object> emitter;

    private UploadListener listener;

    private DynamicUploader lensUploader;

    private ChatroomUploader fileUploader;

    /**
     * In the code shown, onDismiss comes from the close button and the back key, onClose from the
     * stream's onError, and onReleaseSuccess from a reply whose returnValue is "0".
     */
    public interface UploadListener {

        /**
         * 弹窗关闭回调
         */
        public void onDismiss();

        /**
         * 上传失败回调
         */
        public void onClose();

        /**
         * 上传成功回调
         *
         * @param result 上传成功提示文本
         */
        public void onReleaseSuccess(String result);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    /**
     * Joins two string resources with the numbers; for example (1000, 1400) gives the start text,
     * "1000", the end text, then "1400".
     */
    private void updateRangeText(int _start, int _end) {
        String startRange = getResources().getString(R.string.pictureRhinestoneText);
        String endRange = getResources().getString(R.string.movieRhinestoneText);
        rangeExplanation.setText(startRange + _start + endRange + _end);
    }

    /**
     * Locks price changes and stops a second release or a close while the upload runs; the back
     * key listener is not affected.
     */
    private void disableButtons() {
        releaseButton.setEnabled(false);
        closeButton.setEnabled(false);
        animationSeekBar.setEnabled(false);
    }

    /**
     * 读取业务相关传递的参数
     */
    private void readArguments() {
        final Bundle bundle = getArguments();
        // With no arguments every field keeps its initializer, so fromWhere stays "" and no range,
        // tier or uploader branch matches.
        if (bundle == null) return;
        this.recordId = bundle.getString("m_r_id", "");
        this.fromWhere = bundle.getString("fromWhere", "");
        // path, title, uploadUseTool and type have no default and may become null; the comparisons
        // elsewhere put the literal first, so a null value just fails to match.
        this.path = bundle.getString("path");
        this.title = bundle.getString("title");
        this.uploadUseTool = bundle.getString("uploadUseTool");
        this.dynamicId = bundle.getString("dy_id", "");
        this.type = bundle.getString("type");
        this.thumbnail = bundle.getString("thumbnail", "");
    }

    /**
     * Must run after setContentView; it also creates a fresh pair of uploaders each time the
     * dialog is built and connects their callbacks.
     */
    private void bindViews() {
        /**
         * 图片、文本、Glide装配等
         */
        uploadLogo = dialog.findViewById(R.id.ivDfm_UploadLogo);
        Glide.with(activity).load(R.drawable.rhinestone_shine).into(uploadLogo);
        backgroundImage = dialog.findViewById(R.id.ivDfm_Background);
        Glide.with(activity).load(R.drawable.rounded_231716_radius28).into(backgroundImage);
        closeButton = dialog.findViewById(R.id.ivDfm_Close);
        closeButton.setOnClickListener(closeClickListener);
        Glide.with(activity).load(R.drawable.close_white).into(closeButton);
        rhinestoneMask = dialog.findViewById(R.id.ivDfm_RhinestoneMediumMask);
        Glide.with(activity).load(R.drawable.rhinestone_setting_mask_svg).into(rhinestoneMask);

        /**
         * 文本相关View
         */
        rangeExplanation = dialog.findViewById(R.id.tvDfm_SettingRangeExplanation);
        final AppCompatTextView tvTitle = dialog.findViewById(R.id.tvDfm_Title);
        moneyText = dialog.findViewById(R.id.tvDfm_Money);
        // The price starts at "0" and the wave at 0, so a release before the slider moves uploads
        // with a price of "0".
        moneyText.setText("0");
        releaseButton = dialog.findViewById(R.id.tvDfm_Release);
        releaseButton.setOnClickListener(releaseClickListener);

        /**
         * 关键功能
         */
        animationSeekBar = dialog.findViewById(R.id.sbDfm_SettingAnimation);
        animationSeekBar.setOnSeekBarChangeListener(progressListener);

        /**
         * 核心部件
         */
        waveView = dialog.findViewById(R.id.wlvDfm_WaterWave);
        waveView.setProgressValue(0);


        /**
         * 初始化上传器
         */
        lensUploader = new DynamicUploader();
        lensUploader.setCallback(lensCallback);
        fileUploader = new ChatroomUploader();
        fileUploader.setCallback(fileCallback);

        /**
         * 设置监听
         */
        dialog.setOnKeyListener(keyListener);
    }

    /**
     * Only four argument combinations set the text; any other combination leaves the range text as
     * the layout defines it. For example fromWhere "2", uploadUseTool "use_lens" and type "1" give
     * 1000 and 1400.
     */
    private void applyInitialRange() {
        if ("1".equals(fromWhere) && "use_lens".equals(uploadUseTool)) {
            updateRangeText(10000, 10000);
        } else if ("1".equals(fromWhere) && "use_file".equals(uploadUseTool) && "1".equals(type)) {
            updateRangeText(10000, 10000);
        } else if ("2".equals(fromWhere) && "use_lens".equals(uploadUseTool) && "2".equals(type)) {
            updateRangeText(1000, 1400);
        } else if ("2".equals(fromWhere) && "use_lens".equals(uploadUseTool) && "1".equals(type)) {
            updateRangeText(1000, 1400);
        }
    }

    /*============================================ 核心功能 ============================================*/

    /**
     * 上传相关
     */
    private void startUpload() {
        // observeOn moves the observer to the main thread, because it updates views and dismisses
        // the dialog; bindToLifecycle ends the stream with the fragment.
        Observable.create(uploadSource).compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uploadObserver);
    }

    private ObservableOnSubscribe<? extends Object> uploadSource = new ObservableOnSubscribe<Object>() {

        @Override
        public void subscribe(ObservableEmitter<Object> _emitter) {
            emitter = _emitter;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // fromWhere cannot be null here: the field starts as "" and readArguments uses
                    // a default. Values other than "1" and "2" start no upload, so no event
                    // arrives.
                    switch (UploadMoneyDialog.this.fromWhere) {
                        case "1":
                            // The chat-room path sends recordId and dynamicId, while the lens path
                            // sends thumbnail and the fixed "ALL"; both read the price from the
                            // displayed money text.
                            fileUploader.upload(
                                    path,
                                    SessionStore.getDecodedPayload(),
                                    SessionStore.getMemberId(),
                                    title,
                                    type,
                                    moneyText.getText().toString().trim(),
                                    recordId,
                                    dynamicId);
                            break;
                        case "2":
                            lensUploader.upload(
                                    path,
                                    thumbnail,
                                    SessionStore.getDecodedPayload(),
                                    SessionStore.getMemberId(),
                                    title,
                                    type,
                                    moneyText.getText().toString().trim(),
                                    "ALL");
                            break;
                    }
                }
            }).start();
        }
    };

    private Observer<? super Object> uploadObserver = new Observer<Object>() {

        @Override
        public void onSubscribe(Disposable d) {
            disposable = d;
        }

        @Override
        public void onNext(Object o) {
            try {
                JSONObject jsonObject = new JSONObject(String.valueOf(o));
                if ("0".equals(jsonObject.optString("returnValue"))) {

                    // This return exits onNext itself, so when no listener is set the dismiss call
                    // below is skipped and the dialog stays open.
                    if (listener == null) return;

                    listener.onReleaseSuccess(getResources().getString(R.string.uploadSuccess));
                } else {
                    showApiError(
                            jsonObject.optString("returnValue"),
                            jsonObject.optString("returnMsg"));
                }
            } catch (JSONException ignore) {
            }
            // dismiss() runs after success, after an API error, and after a JSON parse failure. A
            // malformed response therefore still reaches this call, but the listener is not told.
            UploadMoneyDialog.this.dismiss();
        }

        @Override
        public void onError(Throwable e) {
            if (listener != null) listener.onClose();
            UploadMoneyDialog.this.dismiss();
        }

        @Override
        public void onComplete() {
            // Releases the subscription saved in onSubscribe.
            disposable.dispose();
        }
    };

    /**
     * 上传回调
     */
    private DynamicUploader.DynamicUploadCallback lensCallback = new DynamicUploader.DynamicUploadCallback() {

        @Override
        public void onSuccess(String result) {
            // Success and failure both forward the raw reply unchanged, leaving the decision to
            // the observer.
            emitter.onNext(result);
        }

        @Override
        public void onFailure(String result) {
            emitter.onNext(result);
        }
    };

    /**
     * 上传回调
     */
    private ChatroomUploader.ChatroomUploadCallback fileCallback = new ChatroomUploader.ChatroomUploadCallback() {
        @Override
        public void onSuccess(String result) {
            // As with the lens callback, both outcomes emit the raw text.
            emitter.onNext(result);
        }

        @Override
        public void onFailure(String result) {
            emitter.onNext(result);
        }
    };

    /**
     * 进度监听Callback
     */
    private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // 第一段: 0x0 - 10,000P
            if ("1".equals(fromWhere) && "use_lens".equals(uploadUseTool)) {
                updateProgress(progress, 10000, 4, 6, 30, 1000, 500, 100);

            } else if ("1".equals(fromWhere) && "use_file".equals(uploadUseTool) && "1".equals(type)) {
                updateProgress(progress, 10000, 4, 6, 30, 1000, 500, 100);

                // 第二段: 0x0 - 1,000P
            } else if ("2".equals(fromWhere) && "use_lens".equals(uploadUseTool) && "2".equals(type)) {
                // This tier and the next differ only in the absolute maximum (1000 or 1400) and
                // the first precision (2 or 6), which only affects the slider's max.
                updateProgress(progress, 1000, 2, 12, 20, 100, 50, 10);

                // 第三段: 0x0 - 1,400P
            } else if ("2".equals(fromWhere) && "use_lens".equals(uploadUseTool) && "1".equals(type)) {
                updateProgress(progress, 1400, 6, 12, 20, 100, 50, 10);
            }
        }
    };

    /**
     * 进度公式
     *
     * @param absolutePrecision        绝对精度
     * @param precision1               精度1
     * @param precision2               精度2
     * @param precision3               精度3
     * @param progressBySeekByDividing 滑动条的拖动率
     * @param progressBySeek1          精度1的拖动率
     * @param progressBySeek2          精度2的拖动率
     */
    private void updateProgress(
            final int progress,
            final int absolutePrecision,
            int precision1,
            int precision2,
            int precision3,
            int progressBySeekByDividing,
            int progressBySeek1,
            int progressBySeek2
    ) {
        // The slider's max comes from the three precisions through AppUtils.
        int progressBySeekBar = AppUtils.getInstance().sumThree(precision1, precision2, precision3);
        // The max is recomputed from the three precisions on every progress change. A progress
        // above the new max is cut to it, so the price is read from the slider's own progress.
        animationSeekBar.setMax(progressBySeekBar);
        // The price depends on the slider's current progress, precision2, precision3 and the three
        // drag rates; precision1 is used only for the max above.
        int progressByMoney = AppUtils.getInstance().tieredPrice(
                animationSeekBar.getProgress(),
                precision2,
                precision3,
                progressBySeekByDividing,
                progressBySeek1,
                progressBySeek2);
        moneyText.setText(String.valueOf(progressByMoney));
        // The wave level is the value percentOf derives from the price and absolutePrecision, so
        // each tier scales the wave to its own maximum.
        waveView.setProgressValue(AppUtils.getInstance().percentOf(progressByMoney, absolutePrecision));
    }

    /**
     * 发布事件监听
     */
    private View.OnClickListener releaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = null;
            if (activity != null) fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            // The controls are locked before the upload starts, so a second tap cannot start a
            // parallel upload or change the price midway.
            disableButtons();
            startUpload();
        }
    };

    /**
     * 关闭功能
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is called without a null check, so setListener must run before the
            // close button is used.
            listener.onDismiss();
            dismiss();
        }
    };

    /**
     * 返回键监听
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Returning true consumes the back key, so the dialog's own cancel does not
                    // run. On key up the listener is notified and the dialog is dismissed.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        listener.onDismiss();
                        dismiss();
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /*============================================ 弹窗基础 ============================================*/
    public void setListener(UploadListener listener) {
        // Needed before close or back are used, and before an upload finishes if success should be
        // reported.
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        // Cancelable is true, but keyListener consumes the back key, so back closes the dialog
        // through that listener instead.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogfragment_fileupload_money_v3);
        // FLAG_SECURE is set on the dialog's own window, so it goes away when the dialog closes.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // readArguments must run before applyInitialRange, and before any slider change, because
        // both branch on the fields it sets.
        readArguments();
        bindViews();
        applyInitialRange();
        return dialog;
    }

    /**
     * Does nothing when not attached or when an error dialog is already showing; the caller
     * dismisses this dialog afterwards in either case.
     */
    private void showApiError(String errorNumber, String errorMsg) {
        if (activity == null) return;
        if (ApiErrorDialogFragment.getInstance().isShowing()) return;
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", errorNumber);
        bundle.putString("api_error_msg", errorMsg);
        ApiErrorDialogFragment.newInstance(bundle).show(fragmentManager, "hlApiErrorDialogFragment");
    }


    @Override
    public void dismiss() {
        try {
            // Any exception from the framework's dismiss is swallowed, so this can be called from
            // the observer and key handlers without failing.
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Deprecated overload that keeps activity set on hosts that still call it.
        this.activity = activity;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Any exception while showing is swallowed, so a failed show leaves the dialog unshown
            // without an error reaching the caller.
            super.show(manager, tag);
        } catch (Exception ignore) {
        }
    }
}
