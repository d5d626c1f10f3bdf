/*
 * Adds no behaviour of its own: each constructor passes its arguments to AppCompatEditText, so the
 * field behaves as that widget while giving layouts one class to name.
 */
package com.cysavo.smeeth.logic.xmltool;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's text field in layouts (search, nickname, introduction, password, messages).
 */
public class HLEditText extends AppCompatEditText {

    public HLEditText(Context context) {
        super(context);
    }

    public HLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HLEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
