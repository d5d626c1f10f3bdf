/*
 * Shows a dialog with a picture that the user closes by swiping down on its group layout.
 * onCreateDialog builds the dialog on the attached activity and marks its window secure. It then
 * finds the views and attaches the touch listener, which must come second because it uses the
 * layout found first. The listener keeps the down and up Y positions in fields and dismisses when
 * the finger ends more than 150 pixels lower.
 */
package com.cysavo.smeeth.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;

/**
 * 动态过期弹窗
 */
public class DynamicExpiredDialogFragment extends DialogFragment {

    private Activity           activity;
    private Dialog             dialog;

    private ConstraintLayout   touchLayout;
    private ImageView          expiredPicture;

    /**
     * Positions in the touched view's own coordinates, in pixels; only the gap between them is
     * used.
     */
    private float              touchDownY = 0.0f;
    private float              touchUpY   = 0.0f;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent == null)    { return false; }

            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    touchDownY = motionEvent.getY();
                    // Returning true on ACTION_DOWN claims the gesture; without it the view would
                    // not receive the matching ACTION_UP.
                    return true;
                case MotionEvent.ACTION_UP:
                    // Example: down at y 100 and up at y 300 gives 200, over 150, so the dialog
                    // closes. Up at 220 gives 120, and it stays open. An upward swipe gives a
                    // negative gap and never closes it.
                    touchUpY = motionEvent.getY();
                    // Swiping down far enough closes the dialog.
                    if (touchUpY - touchDownY > 150) {
                        DynamicExpiredDialogFragment.this.dismiss();
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    private void initViews() {
        touchLayout = dialog.findViewById(R.id.clDdeGroup);
        expiredPicture = dialog.findViewById(R.id.ivDdeExpiredPicture);
        Glide.with(activity).load(R.drawable.notice_white).into(expiredPicture);
    }

    private void bindTouchListener() {
        touchLayout.setOnTouchListener(touchListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity)context;
    }

    @Override
    public void dismiss() {

        // Exceptions from super.dismiss() are dropped.
        try {
            super.dismiss();
        } catch (Exception e){

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // activity comes from onAttach, which runs before onCreateDialog.
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_dynamic_expired);

        // The flag goes on the dialog's own window, so it goes away when the dialog closes.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        initViews();

        bindTouchListener();

        return dialog;
    }

    /**
     * Fragment.onAttach(Context) calls this overload when the host is an activity, so both assign
     * the same value.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Any exception from super.show is dropped, so the caller cannot tell whether the dialog
        // appeared.
        try {
            super.show(manager, tag);
        } catch (Exception e){

        }
    }
}
