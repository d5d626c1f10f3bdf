package com.cysavo.smeeth.base;

import android.content.Context;

import com.cysavo.smeeth.logic.PopupDialog;

/**
 * The older screens' name for PopupDialog, with their builder and show spellings.
 */
public class BottomPopup extends PopupDialog {

    private BottomPopup(PopupDialog.Builder builder) {
        super(builder);
    }

    /**
     * Same as showAt: the layout id is the anchor's layout, then gravity and pixel offsets.
     */
    public BottomPopup show(int layoutId, int gravity, int offsetX, int offsetY) {
        showAt(layoutId, gravity, offsetX, offsetY);
        return this;
    }

    public static class BottomPopupBuilder {

        private final PopupDialog.Builder builder = new PopupDialog.Builder();

        public BottomPopupBuilder setContext(Context context) {
            builder.setContext(context);
            return this;
        }

        public BottomPopupBuilder context(Context context) {
            return setContext(context);
        }

        public BottomPopupBuilder setLayout(int layoutRes) {
            builder.setLayoutRes(layoutRes);
            return this;
        }

        public BottomPopupBuilder setContentView(int layoutRes) {
            return setLayout(layoutRes);
        }

        public BottomPopupBuilder layout(int layoutRes) {
            return setLayout(layoutRes);
        }

        public BottomPopup build() {
            return new BottomPopup(builder);
        }
    }
}
