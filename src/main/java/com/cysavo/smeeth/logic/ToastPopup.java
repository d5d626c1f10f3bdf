/*
 * Wraps a NoticeToast built with its defaults from the Builder's context, so context(...) must
 * come before build(); show(text) puts the text into the notice view.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;

/**
 * Another name for NoticeToast, used by the older login screen.
 */
public class ToastPopup {

    private final NoticeToast toast;

    private ToastPopup(NoticeToast toast) {
        this.toast = toast;
    }

    public void show(String text) {
        toast.show(text);
    }

    public static class Builder {

        private Context context;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public ToastPopup build() {
            return new ToastPopup(new NoticeToast.Builder(context).build());
        }
    }
}
