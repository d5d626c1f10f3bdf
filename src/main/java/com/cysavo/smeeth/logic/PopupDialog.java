/*
 * Wraps an Android PopupWindow built from a Builder that holds layout, size, animation, keyboard
 * mode, background and focus settings. The constructor inflates and measures the layout and
 * configures the window. The show methods place it and set the host Activity's window alpha to
 * 0.6; dismissal, whether through dismiss() or through the window's own dismiss listener, puts the
 * alpha back to 1.0. Dismiss and touch events are forwarded to a PopupListener whenever the
 * listener field is non-null. PopupDialogBuilder is a second fluent front end that feeds the same
 * Builder.
 */
package com.cysavo.smeeth.logic;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cysavo.smeeth.R;

public class PopupDialog {

    /**
     * Popup窗口
     */
    private View contentView;
    private PopupWindow popupWindow;
    private PopupListener listener;
    private boolean pending = false;


    /**
     * 背景顏色相關
     */
    private WindowManager.LayoutParams lp;
    private PopupDialog.Builder builder;


    /**
     * popupWindow and contentView are created only when the builder has a context and a layout
     * other than the 529 default. The dismiss and touch listeners below are then attached to that
     * window.
     */
    public PopupDialog(final PopupDialog.Builder builder) {
        this.builder = builder;
        // 529 代表未设定布局
        if (builder.context != null && 529 != builder.layoutRes) {
            contentView = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null);
            //注意,在窗口弹出之前,调用contentView的measure方法,来获得contentView的实际尺寸
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popupWindow = new PopupWindow(contentView, builder.width, builder.height);
            popupWindow.setAnimationStyle(builder.animationStyle);
            popupWindow.setSoftInputMode(builder.softInputMode);
            popupWindow.setBackgroundDrawable(builder.background);
            // Mode 0 makes the popup focusable and touchable and lets a tap outside dismiss it.
            // Mode 1 keeps focus and touch but ignores outside taps. Any other value leaves the
            // PopupWindow defaults.
            switch (builder.focusMode) {
                case 0:
                    popupWindow.setFocusable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(true);
                    break;
                case 1:
                    popupWindow.setFocusable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(false);
                    break;

                default:
                    break;
            }
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss2();
                } else {
                    boolean isPending = pending;
                }
                // Undoes the 0.6 alpha set by the show methods whenever the window closes,
                // including an outside-tap dismissal that never goes through dismiss().
                if (builder != null) {
                    setWindowAlpha(1.0f);
                }
            }
        });
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    listener.onTouch2(v, event);
                } else {
                    boolean isPending = pending;
                }
                //不消费触摸事件,否则外部无法捕获到触摸事件
                return false;
            }
        });
    }

    /**
     * 显示在底部
     *
     * @param layoutId 布局文件
     */
    public PopupDialog showAtBottom(int layoutId) {
        // layoutId is inflated only to supply the parent view argument of showAtLocation; the
        // popup itself displays contentView.
        if (popupWindow != null) {
            //获得popview根view
            View view = LayoutInflater.from(builder.context).inflate(layoutId, null);
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        }
        if (builder != null) {
            setWindowAlpha(0.6f);
        }
        return this;
    }

    /**
     * Works like showAtBottom but takes a caller-chosen Gravity and pixel offsets, e.g.
     * Gravity.CENTER with 0, 0 to centre the popup.
     */
    public PopupDialog showAt(int layoutId, int gravity, int offsetX, int offsetY) {
        if (popupWindow != null) {
            View view = LayoutInflater.from(builder.context).inflate(layoutId, null);
            popupWindow.showAtLocation(view, gravity, offsetX, offsetY);
        }
        if (builder != null) {
            setWindowAlpha(0.6f);
        }
        return this;
    }

    /**
     * 根据id查找弹窗中的控件
     */
    public View findViewById(int resId) {
        // contentView is inflated only alongside popupWindow, so checking the window also covers
        // contentView. Without a window this returns null.
        if (popupWindow != null) {
            return contentView.findViewById(resId);
        }
        return null;
    }

    public View getView(int resId) {
        return findViewById(resId);
    }

    public View findView(int resId) {
        return findViewById(resId);
    }

    public PopupDialog showAtLocation(int layoutId, int gravity, int offsetX, int offsetY) {
        return showAt(layoutId, gravity, offsetX, offsetY);
    }

    /**
     * 关闭
     */
    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (builder != null) {
            setWindowAlpha(1.0f);
        }
    }

    /**
     * 设置背景透明度
     */
    private void setWindowAlpha(float alpha) {
        // builder.context must be an Activity, or the cast throws ClassCastException. Alpha 1.0
        // leaves the host window fully opaque, and 0.6 makes it 40% transparent behind the popup.
        Activity activity = (Activity) builder.context;
        lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 弹窗消失、触摸监听
     */
    public interface PopupListener {
        /**
         * Called from the window's dismiss listener, so it fires both for dismiss() and for
         * outside taps.
         */
        void onDismiss2();

        /**
         * Receives every touch that reaches the popup's touch interceptor. It returns void, so it
         * cannot consume the event.
         */
        void onTouch2(View v, MotionEvent event);
    }

    /**
     * 内部构造类，用于构建弹窗
     */
    public static class Builder {

        private Context context;
        /**
         * 529 is the sentinel that the PopupDialog constructor checks for; change both together.
         */
        private int layoutRes = 529;
        /**
         * Full width and content height are passed straight to the PopupWindow constructor.
         */
        private int width = ViewGroup.LayoutParams.MATCH_PARENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        //弹窗动画
        private int animationStyle = R.style.hl_publish_setting;
        //键盘模式
        private int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        //设置背景颜色
        private Drawable background = new ColorDrawable(0);

        /**
         * Expected to be 0 or 1; see the switch in the PopupDialog constructor.
         */
        private int focusMode = 0;

        public PopupDialog.Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public PopupDialog.Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public PopupDialog.Builder setContentView(int layoutRes) {
            return setLayoutRes(layoutRes);
        }

        /**
         * Each call creates a new PopupDialog, which inflates the layout again.
         */
        public PopupDialog build() {
            return new PopupDialog(this);
        }
    }

    /**
     * The older builder spelling: Build(context).setLayout(id).show() builds the dialog.
     */
    public static class PopupDialogBuilder {

        /**
         * Every show() call uses this one Builder, so each call builds a separate PopupDialog from
         * the same settings.
         */
        private final PopupDialog.Builder builder = new PopupDialog.Builder();

        public PopupDialogBuilder Build(Context context) {
            builder.setContext(context);
            return this;
        }

        public PopupDialogBuilder setLayout(int layoutRes) {
            builder.setLayoutRes(layoutRes);
            return this;
        }

        public PopupDialog show() {
            return builder.build();
        }
    }
}
