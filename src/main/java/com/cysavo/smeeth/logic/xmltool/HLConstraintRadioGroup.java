/*
 * Tracks the checked button's id in checkedId and keeps it up to date by two routes. onViewAdded
 * registers each RadioButton child, giving it a generated id if it has none, and adopts a button
 * that arrives checked. The shared childListener handles later checks made by the user or by code.
 * The previous button is unchecked through setCheckedStateForView, which raises
 * protectFromCheckedChange so that the listener ignores the callback this causes. Only changes
 * that pass through childListener reach the external listener; adopting a button when it is added
 * does not notify anyone.
 */
package com.cysavo.smeeth.logic.xmltool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A radio group laid out as a ConstraintLayout: of its RadioButton children one at most is
 * checked. Checking one unchecks the one checked before and tells the listener the new id
 * (View.NO_ID when the checked one is unchecked).
 */
public class HLConstraintRadioGroup extends ConstraintLayout {

    private int checkedId = View.NO_ID;
    /**
     * This is true only while setCheckedStateForView changes a button, so that the button's
     * callback is not taken as a new choice.
     */
    private boolean protectFromCheckedChange;
    private OnCheckedChangeListener onCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (protectFromCheckedChange) return;
            int id = button.getId();
            if (isChecked) {
                // The previous button is unchecked first. Without the guard, its own unchecked
                // callback would report NO_ID to the listener before the new id.
                if (checkedId != View.NO_ID && checkedId != id) {
                    setCheckedStateForView(checkedId, false);
                }
                setCheckedId(id);
            } else if (id == checkedId) {
                setCheckedId(View.NO_ID);
            }
        }
    };

    public HLConstraintRadioGroup(Context context) {
        super(context);
    }

    public HLConstraintRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HLConstraintRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    @Override
    public void onViewAdded(View view) {
        super.onViewAdded(view);
        if (!(view instanceof RadioButton)) return;
        RadioButton button = (RadioButton) view;
        // A generated id is needed because checkedId and findViewById both work by id.
        if (button.getId() == View.NO_ID) {
            button.setId(View.generateViewId());
        }
        // A button added checked (as in a layout) becomes the checked one.
        if (button.isChecked()) {
            if (checkedId != View.NO_ID && checkedId != button.getId()) {
                setCheckedStateForView(checkedId, false);
            }
            checkedId = button.getId();
        }
        button.setOnCheckedChangeListener(childListener);
    }

    @Override
    public void onViewRemoved(View view) {
        super.onViewRemoved(view);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setOnCheckedChangeListener(null);
            // Removing the checked button leaves none checked, and the listener is not told.
            if (view.getId() == checkedId) {
                checkedId = View.NO_ID;
            }
        }
    }

    private void setCheckedId(int id) {
        checkedId = id;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checkedId);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        // The id is looked up in this group's subtree; if it is missing or is not a
        // CompoundButton, nothing changes.
        View view = findViewById(viewId);
        if (view instanceof CompoundButton) {
            protectFromCheckedChange = true;
            ((CompoundButton) view).setChecked(checked);
            protectFromCheckedChange = false;
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(HLConstraintRadioGroup group, int checkedId);
    }
}
