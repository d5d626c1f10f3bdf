/*
 * Builds a Toast whose view is a layout inflated once, in the constructor. The Builder collects
 * the context, layout, duration and an optional position, and build() applies them all in one
 * step. Every show displays the same inflated view, so text set through findViewById or
 * show(String) stays until it is changed.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavo.smeeth.R;

/**
 * A Toast showing a custom layout (by default view_toast_notice). Callers look up its text view
 * once and change the text before each show().
 */
public class NoticeToast {

    private final Toast toast;
    private final View contentView;

    private NoticeToast(Builder builder) {
        // Inflated without a parent, so the layout root's own layout params are not applied. The
        // view is kept so that later lookups and show(String) edit the same instance the toast
        // displays.
        contentView = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null);
        toast = new Toast(builder.context);
        toast.setView(contentView);
        toast.setDuration(builder.duration);
        // Without setGravity the Toast keeps its default position; gravitySet tells an unset
        // position apart from gravity 0.
        if (builder.gravitySet) {
            toast.setGravity(builder.gravity, builder.xOffset, builder.yOffset);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, and
        // an id the layout lacks gives null.
        return (T) contentView.findViewById(id);
    }

    public <T extends View> T findView(int id) {
        return findViewById(id);
    }

    public <T extends View> T getView(int id) {
        return findViewById(id);
    }

    public void show() {
        toast.show();
    }

    /**
     * Puts the text into the layout's notice text view, then shows.
     */
    public void show(String text) {
        TextView noticeText = contentView.findViewById(R.id.tvVtn_NoticeText);
        // A layout set through setLayout may lack this id; then the text is dropped and the toast
        // still shows.
        if (noticeText != null) {
            noticeText.setText(text);
        }
        toast.show();
    }

    public static class Builder {

        private final Context context;
        private int layoutRes = R.layout.view_toast_notice;
        private int duration = Toast.LENGTH_SHORT;
        /**
         * Stays false unless setGravity is called, so the constructor leaves the Toast's position
         * alone.
         */
        private boolean gravitySet = false;
        private int gravity;
        private int xOffset;
        private int yOffset;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setGravity(int gravity, int xOffset, int yOffset) {
            this.gravitySet = true;
            this.gravity = gravity;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            return this;
        }

        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setContentView(int layoutRes) {
            return setLayout(layoutRes);
        }

        public Builder setView(int layoutRes) {
            return setLayout(layoutRes);
        }

        /**
         * Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
         */
        public Builder setDuration(int duration) {
            // Passed straight to Toast.setDuration, with no check of the value.
            this.duration = duration;
            return this;
        }

        public NoticeToast build() {
            return new NoticeToast(this);
        }
    }
}
