/*
 * Shows a seven-day check-in strip in a dialog, lets the user claim today's reward, plays a timed
 * animation sequence, then swaps to a reward panel with looping shine effects. Bundle arguments
 * supply each day's image paths, each day's rhinestone text and the current day number.
 * onCreateDialog reads them, binds the views, starts Glide loads, builds the reusable animations
 * and marks today's slot. A receive click starts a chain of RxJava one-shot timers and animation
 * end listeners, each step starting the next, and the chain reads the highlight fields that
 * updateDayVisibility set. Confirm clears a stored preference key, notifies the optional dismiss
 * listener and closes the dialog.
 */
package com.cysavo.smeeth.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.Logger;
import com.cysavo.smeeth.logic.listener.DismissListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Per-day data lives in seven numbered fields of each kind, so a day-specific change must touch
 * the field, its binding, its Glide load, its listener and its case in updateDayVisibility.
 */
public class DailyCheckinDialog extends com.trello.rxlifecycle3.components.support.RxDialogFragment {
    /**
     * Per-day rhinestone amount text, written into the day's text view once that day's background
     * image load finishes or fails; these stay empty until readArguments replaces them.
     */
    private String rhinestoneIcon1="", rhinestoneIcon2="", rhinestoneIcon3="", rhinestoneIcon4="", rhinestoneIcon5="", rhinestoneIcon6="", rhinestoneIcon7="";
    /**
     * Paths for each day's background layer; loadImages appends ".png" before loading, and the
     * background request is the one whose listener fills in the day text.
     */
    private String backgroundIcon1="", backgroundIcon2="", backgroundIcon3="", backgroundIcon4="", backgroundIcon5="", backgroundIcon6="", backgroundIcon7="";
    /**
     * Foreground layer paths; the foreground is hidden for days before today, and for today it is
     * faded out during the claim animation.
     */
    private String foregroundIcon1="", foregroundIcon2="", foregroundIcon3="", foregroundIcon4="", foregroundIcon5="", foregroundIcon6="", foregroundIcon7="";
    /**
     * Frame layer paths; days 6 and 7 load with different placeholder options than days 1 to 5.
     */
    private String frameIcon1="", frameIcon2="", frameIcon3="", frameIcon4="", frameIcon5="", frameIcon6="", frameIcon7="";
    /**
     * Raw day string from the arguments, shown as the title and parsed into checkInDay.
     */
    private String checkInDayText="";
    /**
     * Holds a value from 1 to 7 once setCheckInDay runs with an input of at least 1; it stays 0 if
     * parsing fails, and 0 matches no case in updateDayVisibility.
     */
    private int checkInDay=0;
    /**
     * Amount text shown both on the strip panel and on the reward panel.
     */
    private String todayRhinestone="";

    /**
     * Host activity captured in onAttach, used as the context for the Dialog, the preferences and
     * every Glide request.
     */
    private Activity activity;
    private Dialog dialog;
    private SharedPreferences preferences;
    /**
     * Container of the seven-day strip; it is faded out and set to GONE at the end of the claim
     * sequence.
     */
    private ConstraintLayout checkInGroup;

    private ImageView dottedLine1, rightSemicircle, dottedLine2, leftSemicircle, dottedLine3, checkInEndIcon, day1BackgroundIcon, day2BackgroundIcon, day3BackgroundIcon, day4BackgroundIcon, day5BackgroundIcon, day6BackgroundIcon, day7BackgroundIcon;
    private ImageView day1ForegroundIcon , day2ForegroundIcon, day3ForegroundIcon, day4ForegroundIcon, day5ForegroundIcon, day6ForegroundIcon, day7ForegroundIcon;
    private TextView day1Text, day2Text, day3Text, day4Text, day5Text, day6Text, day7Text;
    private ImageView day1FrameIcon, day2FrameIcon, day3FrameIcon, day4FrameIcon, day5FrameIcon, day6FrameIcon, day7FrameIcon;
    private TextView rhinestoneText, titleText, receiveButton;
    private ConstraintLayout receiveRhinestoneGroup;
    private ImageView shineRhinestoneRightTop, shineRhinestoneRightBottom, shineRhinestoneLeftTop, shineRhinestoneLeftBottom, shineStarTop, shineStarRight;
    /**
     * The highlight fields point at today's views and are set by highlightDay; the claim chain
     * animates them, so updateDayVisibility must have run before the receive click.
     */
    private ImageView smeethRhinestone, highlightBackgroundIcon, highlightForegroundIcon, highlightFrameIcon;
    private TextView receiveRhinestoneText, confirmButton, highlightText;

    /**
     * Built once in initAnimations and reused by the looping shine effects; each keeps its end
     * state through fillAfter and carries a listener that starts the next phase of its loop.
     */
    private Animation fadeOutAnimation, fadeInAnimation, shrinkAnimation, growAnimation, pulseShrinkAnimation, pulseGrowAnimation;

    /**
     * Handles to the three one-shot timers; each is captured in onSubscribe and disposed in the
     * matching onComplete.
     */
    private Disposable receiveDisposable, scaleDisposable, fadeDisposable;

    //glide選項
    private RequestOptions highPriorityOptions, backgroundOptions, foregroundOptions, foregroundOptions2, frameOptions, frameOptions2;

    /**
     * Optional callback invoked from the confirm button before dismissal; it may stay null.
     */
    private DismissListener dismissListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity)context;
    }

    /**
     * Turns checkInDay into the string that updateDayVisibility switches on; only "1" to "7" have
     * cases, so the default 0 selects none.
     */
    private String getCheckInDayString(){
        return String.valueOf(checkInDay);
    }

    /**
     * Builds the six reusable animations for the reward panel. Each lasts 500 ms and scales about
     * the view centre: shrink and grow move the stars between full size and 20 percent, and the
     * pulse pair moves the main rhinestone between full size and 90 percent. Each listener starts
     * the opposite animation when one ends, so the pairs repeat for as long as the dialog lives.
     * They must exist before the claim chain reaches fadeInListener, which starts them.
     */
    private void initAnimations(){
        fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(500);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(fadeOutEndListener);

        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setAnimationListener(fadeInEndListener);

        shrinkAnimation = new ScaleAnimation(1f, 0.2f, 1f, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setDuration(500);
        shrinkAnimation.setFillAfter(true);
        shrinkAnimation.setAnimationListener(shrinkEndListener);

        growAnimation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        growAnimation.setDuration(500);
        growAnimation.setFillAfter(true);
        growAnimation.setAnimationListener(growEndListener);

        pulseShrinkAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseShrinkAnimation.setDuration(500);
        pulseShrinkAnimation.setFillAfter(true);
        pulseShrinkAnimation.setAnimationListener(pulseShrinkEndListener);

        pulseGrowAnimation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseGrowAnimation.setDuration(500);
        pulseGrowAnimation.setFillAfter(true);
        pulseGrowAnimation.setAnimationListener(pulseGrowEndListener);
    }

    /**
     * Looks up every view in the dialog's content, so it must follow setContentView. It also
     * writes todayRhinestone and checkInDayText into text views, so readArguments must run first.
     * It wires the receive and confirm clicks and builds the Glide option sets that loadImages
     * applies. Each day-layer option set uses one drawable both as the placeholder while loading
     * and as the error image, and caches on disk with DiskCacheStrategy.ALL.
     */
    private void bindViews(){
        // Private preferences file for the app; the confirm button removes one key from it.
        preferences = activity.getSharedPreferences("smeeth", Context.MODE_PRIVATE);
        checkInGroup = dialog.findViewById(R.id.clDdc_CheckInGroup);
        dottedLine1 = dialog.findViewById(R.id.ivDdc_HorizontalDottedLine1);
        rightSemicircle = dialog.findViewById(R.id.ivDdc_RightSemicircle);
        dottedLine2 = dialog.findViewById(R.id.ivDdc_HorizontalDottedLine2);
        leftSemicircle = dialog.findViewById(R.id.ivDdc_LeftSemicircle);
        dottedLine3 = dialog.findViewById(R.id.ivDdc_HorizontalDottedLine3);
        checkInEndIcon = dialog.findViewById(R.id.ivDdc_CheckInEnd);
        day1BackgroundIcon = dialog.findViewById(R.id.ivDdc_Day1IconBackground);
        day2BackgroundIcon = dialog.findViewById(R.id.ivDdc_Day2IconBackground);
        day3BackgroundIcon = dialog.findViewById(R.id.ivDdc_Day3IconBackground);
        day4BackgroundIcon = dialog.findViewById(R.id.ivDdc_Day4IconBackground);
        day5BackgroundIcon = dialog.findViewById(R.id.ivDdc_Day5IconBackground);
        day6BackgroundIcon = dialog.findViewById(R.id.ivDdc_Day6IconBackground);
        day7BackgroundIcon = dialog.findViewById(R.id.ivDdc_Day7IconBackground);
        day1ForegroundIcon = dialog.findViewById(R.id.ivDdc_Day1IconForeground);
        day2ForegroundIcon = dialog.findViewById(R.id.ivDdc_Day2IconForeground);
        day3ForegroundIcon = dialog.findViewById(R.id.ivDdc_Day3IconForeground);
        day4ForegroundIcon = dialog.findViewById(R.id.ivDdc_Day4IconForeground);
        day5ForegroundIcon = dialog.findViewById(R.id.ivDdc_Day5IconForeground);
        day6ForegroundIcon = dialog.findViewById(R.id.ivDdc_Day6IconForeground);
        day7ForegroundIcon = dialog.findViewById(R.id.ivDdc_Day7IconForeground);
        day1Text = dialog.findViewById(R.id.tvDdc_Day1IconText);
        day2Text = dialog.findViewById(R.id.tvDdc_Day2IconText);
        day3Text = dialog.findViewById(R.id.tvDdc_Day3IconText);
        day4Text = dialog.findViewById(R.id.tvDdc_Day4IconText);
        day5Text = dialog.findViewById(R.id.tvDdc_Day5IconText);
        day6Text = dialog.findViewById(R.id.tvDdc_Day6IconText);
        day7Text = dialog.findViewById(R.id.tvDdc_Day7IconText);
        day1FrameIcon = dialog.findViewById(R.id.ivDdc_Day1IconFrame);
        day2FrameIcon = dialog.findViewById(R.id.ivDdc_Day2IconFrame);
        day3FrameIcon = dialog.findViewById(R.id.ivDdc_Day3IconFrame);
        day4FrameIcon = dialog.findViewById(R.id.ivDdc_Day4IconFrame);
        day5FrameIcon = dialog.findViewById(R.id.ivDdc_Day5IconFrame);
        day6FrameIcon = dialog.findViewById(R.id.ivDdc_Day6IconFrame);
        day7FrameIcon = dialog.findViewById(R.id.ivDdc_Day7IconFrame);
        rhinestoneText = dialog.findViewById(R.id.tvDdc_Rhinestone);
        rhinestoneText.setText(todayRhinestone);
        titleText = dialog.findViewById(R.id.tvDdc_TitleCheckText);
        titleText.setText(checkInDayText);
        receiveButton = dialog.findViewById(R.id.tvDdc_Receive);
        receiveButton.setOnClickListener(receiveClickListener);

        receiveRhinestoneGroup = dialog.findViewById(R.id.clDdc_ReceiveRhinestoneGroup);
        shineRhinestoneRightTop = dialog.findViewById(R.id.ivDdc_ShineRhinestoneRightTop);
        shineRhinestoneRightBottom = dialog.findViewById(R.id.ivDdc_ShineRhinestoneRightBottom);
        shineRhinestoneLeftTop = dialog.findViewById(R.id.ivDdc_ShineRhinestoneLeftTop);
        shineRhinestoneLeftBottom = dialog.findViewById(R.id.ivDdc_ShineRhinestoneLeftBottom);
        shineStarTop = dialog.findViewById(R.id.ivDdc_ShineStarTop);
        shineStarRight = dialog.findViewById(R.id.ivDdc_ShineStarRight);
        smeethRhinestone = dialog.findViewById(R.id.ivDdc_SmeethRhinestone);
        receiveRhinestoneText = dialog.findViewById(R.id.tvDdc_ReceiveRhinestone);
        receiveRhinestoneText.setText(todayRhinestone);
        confirmButton = dialog.findViewById(R.id.tvDdc_Confirm);
        confirmButton.setOnClickListener(confirmClickListener);

        // HIGH priority is for the decorative strip lines and end marker, so Glide schedules them
        // ahead of the NORMAL-priority day images.
        highPriorityOptions = new RequestOptions().priority(Priority.HIGH);
        RequestOptions normal = new RequestOptions().priority(Priority.NORMAL);
        backgroundOptions = new RequestOptions()
                .error(R.drawable.rounded_ab5172_radius18)
                .placeholder(R.drawable.rounded_ab5172_radius18)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL);
        foregroundOptions = new RequestOptions()
                .error(R.drawable.rounded_gradient_ff83bf_ffb5d2_radius18_angle270)
                .placeholder(R.drawable.rounded_gradient_ff83bf_ffb5d2_radius18_angle270)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL);
        // Applied to days 6 and 7; it differs from the first foreground set only in its gradient
        // drawable.
        foregroundOptions2 = new RequestOptions()
                .error(R.drawable.rounded_gradient_fc6392_f9baac_radius18_angle270)
                .placeholder(R.drawable.rounded_gradient_fc6392_f9baac_radius18_angle270)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL);
        frameOptions = new RequestOptions()
                .error(R.drawable.daily_check_1to5_svg)
                .placeholder(R.drawable.daily_check_1to5_svg)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL);
        // Frame set for days 6 and 7, differing from the days 1 to 5 set only in its drawable.
        frameOptions2 = new RequestOptions()
                .error(R.drawable.daily_check_6to7_svg)
                .placeholder(R.drawable.daily_check_6to7_svg)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL);
    }

    /**
     * Starts every image load asynchronously; each view shows its placeholder until its request
     * completes. It relies on bindViews having set both the views and the option sets.
     */
    private void loadImages(){
        Glide.with(activity).load(R.drawable.stroke_horizontal_ffffff_width1_dashwidth2_dashgap5).apply(highPriorityOptions).into(dottedLine1);
        Glide.with(activity).load(R.drawable.fillet_bl_tl_ffffff_width1_dashwidth2_dashgap5_radius100).apply(highPriorityOptions).into(rightSemicircle);
        Glide.with(activity).load(R.drawable.stroke_horizontal_ffffff_width1_dashwidth2_dashgap5).apply(highPriorityOptions).into(dottedLine2);
        Glide.with(activity).load(R.drawable.fillet_br_tr_ffffff_width1_dashwidth2_dashgap5_radius100).apply(highPriorityOptions).into(leftSemicircle);
        Glide.with(activity).load(R.drawable.stroke_horizontal_ffffff_width1_dashwidth2_dashgap5).apply(highPriorityOptions).into(dottedLine3);
        Glide.with(activity).load(R.drawable.oval_hollow_oval_ffffff_width20).apply(highPriorityOptions).into(checkInEndIcon);

        // The background request carries a listener that sets the day's text on success and on
        // failure alike, so the amount appears once the image settles. The listener is attached
        // before into(), because into() starts the request.
        RequestBuilder<Drawable> request1 = Glide.with(activity).load(backgroundIcon1 + ".png").apply(backgroundOptions);
        request1.listener(day1RhinestoneListener);
        request1.into(day1BackgroundIcon);

        RequestBuilder<Drawable> request2 = Glide.with(activity).load(backgroundIcon2 + ".png").apply(backgroundOptions);
        request2.listener(day2RhinestoneListener);
        request2.into(day2BackgroundIcon);

        RequestBuilder<Drawable> request3 = Glide.with(activity).load(backgroundIcon3 + ".png").apply(backgroundOptions);
        request3.listener(day3RhinestoneListener);
        request3.into(day3BackgroundIcon);

        RequestBuilder<Drawable> request4 = Glide.with(activity).load(backgroundIcon4 + ".png").apply(backgroundOptions);
        request4.listener(day4RhinestoneListener);
        request4.into(day4BackgroundIcon);

        RequestBuilder<Drawable> request5 = Glide.with(activity).load(backgroundIcon5 + ".png").apply(backgroundOptions);
        request5.listener(day5RhinestoneListener);
        request5.into(day5BackgroundIcon);

        RequestBuilder<Drawable> request6 = Glide.with(activity).load(backgroundIcon6 + ".png").apply(backgroundOptions);
        request6.listener(day6RhinestoneListener);
        request6.into(day6BackgroundIcon);

        RequestBuilder<Drawable> request7 = Glide.with(activity).load(backgroundIcon7 + ".png").apply(backgroundOptions);
        request7.listener(day7RhinestoneListener);
        request7.into(day7BackgroundIcon);

        Glide.with(activity).load(foregroundIcon1 + ".png").apply(foregroundOptions).into(day1ForegroundIcon);
        Glide.with(activity).load(foregroundIcon2 + ".png").apply(foregroundOptions).into(day2ForegroundIcon);
        Glide.with(activity).load(foregroundIcon3 + ".png").apply(foregroundOptions).into(day3ForegroundIcon);
        Glide.with(activity).load(foregroundIcon4 + ".png").apply(foregroundOptions).into(day4ForegroundIcon);
        Glide.with(activity).load(foregroundIcon5 + ".png").apply(foregroundOptions).into(day5ForegroundIcon);
        // Days 6 and 7 switch to the second option set, so their placeholder differs from days 1
        // to 5.
        Glide.with(activity).load(foregroundIcon6 + ".png").apply(foregroundOptions2).into(day6ForegroundIcon);
        Glide.with(activity).load(foregroundIcon7 + ".png").apply(foregroundOptions2).into(day7ForegroundIcon);

        // Frames load now but are hidden or shown by the layout; highlightDay makes today's frame
        // visible afterwards.
        Glide.with(activity).load(frameIcon1 + ".png").apply(frameOptions).into(day1FrameIcon);
        Glide.with(activity).load(frameIcon2 + ".png").apply(frameOptions).into(day2FrameIcon);
        Glide.with(activity).load(frameIcon3 + ".png").apply(frameOptions).into(day3FrameIcon);
        Glide.with(activity).load(frameIcon4 + ".png").apply(frameOptions).into(day4FrameIcon);
        Glide.with(activity).load(frameIcon5 + ".png").apply(frameOptions).into(day5FrameIcon);
        Glide.with(activity).load(frameIcon6 + ".png").apply(frameOptions2).into(day6FrameIcon);
        Glide.with(activity).load(frameIcon7 + ".png").apply(frameOptions2).into(day7FrameIcon);

        // Reward panel images load here, even though that panel is shown only after the claim
        // sequence, so they are ready when it appears.
        Glide.with(activity).load(R.drawable.shine_rhinestone_pink).into(shineRhinestoneRightTop);
        Glide.with(activity).load(R.drawable.shine_rhinestone_pink).into(shineRhinestoneRightBottom);
        Glide.with(activity).load(R.drawable.shine_rhinestone_pink).into(shineRhinestoneLeftTop);
        Glide.with(activity).load(R.drawable.shine_rhinestone_pink).into(shineRhinestoneLeftBottom);
        Glide.with(activity).load(R.drawable.shine_star_white).into(shineStarTop);
        Glide.with(activity).load(R.drawable.shine_star_white).into(shineStarRight);
        Glide.with(activity).load(R.drawable.smeeth_rhinestone).into(smeethRhinestone);
    }

    /**
     * Marks today's slot and hides the foregrounds of earlier days. For day 4, highlightDay
     * receives the day 4 views and the foregrounds of days 1 to 3 become INVISIBLE, which keeps
     * their layout space so the strip does not shift. Days after today keep their loaded state,
     * and on day 1 nothing is hidden.
     */
    private void updateDayVisibility(){
        switch(getCheckInDayString()){
            case "1":
                highlightDay(day1FrameIcon, day1BackgroundIcon, day1ForegroundIcon, day1Text);
                break;
            case "2":
                highlightDay(day2FrameIcon, day2BackgroundIcon, day2ForegroundIcon, day2Text);
                day1ForegroundIcon.setVisibility(View.INVISIBLE);
                break;
            case "3":
                highlightDay(day3FrameIcon, day3BackgroundIcon, day3ForegroundIcon, day3Text);
                day1ForegroundIcon.setVisibility(View.INVISIBLE);
                day2ForegroundIcon.setVisibility(View.INVISIBLE);
                break;
            case "4":
                highlightDay(day4FrameIcon, day4BackgroundIcon, day4ForegroundIcon, day4Text);
                day1ForegroundIcon.setVisibility(View.INVISIBLE);
                day2ForegroundIcon.setVisibility(View.INVISIBLE);
                day3ForegroundIcon.setVisibility(View.INVISIBLE);
                break;
            case "5":
                highlightDay(day5FrameIcon, day5BackgroundIcon, day5ForegroundIcon, day5Text);
                day1ForegroundIcon.setVisibility(View.INVISIBLE);
                day2ForegroundIcon.setVisibility(View.INVISIBLE);
                day3ForegroundIcon.setVisibility(View.INVISIBLE);
                day4ForegroundIcon.setVisibility(View.INVISIBLE);
                break;
            case "6":
                highlightDay(day6FrameIcon, day6BackgroundIcon, day6ForegroundIcon, day6Text);
                day1ForegroundIcon.setVisibility(View.INVISIBLE);
                day2ForegroundIcon.setVisibility(View.INVISIBLE);
                day3ForegroundIcon.setVisibility(View.INVISIBLE);
                day4ForegroundIcon.setVisibility(View.INVISIBLE);
                day5ForegroundIcon.setVisibility(View.INVISIBLE);
                break;
            case "7":
                highlightDay(day7FrameIcon, day7BackgroundIcon, day7ForegroundIcon, day7Text);
                day1ForegroundIcon.setVisibility(View.INVISIBLE);
                day2ForegroundIcon.setVisibility(View.INVISIBLE);
                day3ForegroundIcon.setVisibility(View.INVISIBLE);
                day4ForegroundIcon.setVisibility(View.INVISIBLE);
                day5ForegroundIcon.setVisibility(View.INVISIBLE);
                day6ForegroundIcon.setVisibility(View.INVISIBLE);
                break;
        }
    }

    //讀取參數
    private void readArguments(){
        // Any exception here, such as a missing bundle or a day string that is not a number, is
        // caught and dropped. Fields read before the failure keep their new values and the rest
        // keep their defaults.
        try{
            Bundle bundle = getArguments();
            rhinestoneIcon1 = bundle.getString("iconRhinestone1");
            rhinestoneIcon2 = bundle.getString("iconRhinestone2");
            rhinestoneIcon3 = bundle.getString("iconRhinestone3");
            rhinestoneIcon4 = bundle.getString("iconRhinestone4");
            rhinestoneIcon5 = bundle.getString("iconRhinestone5");
            rhinestoneIcon6 = bundle.getString("iconRhinestone6");
            rhinestoneIcon7 = bundle.getString("iconRhinestone7");

            backgroundIcon1 = bundle.getString("iconBackground1");
            backgroundIcon2 = bundle.getString("iconBackground2");
            backgroundIcon3 = bundle.getString("iconBackground3");
            backgroundIcon4 = bundle.getString("iconBackground4");
            backgroundIcon5 = bundle.getString("iconBackground5");
            backgroundIcon6 = bundle.getString("iconBackground6");
            backgroundIcon7 = bundle.getString("iconBackground7");

            foregroundIcon1 = bundle.getString("iconForeground1");
            foregroundIcon2 = bundle.getString("iconForeground2");
            foregroundIcon3 = bundle.getString("iconForeground3");
            foregroundIcon4 = bundle.getString("iconForeground4");
            foregroundIcon5 = bundle.getString("iconForeground5");
            foregroundIcon6 = bundle.getString("iconForeground6");
            foregroundIcon7 = bundle.getString("iconForeground7");

            frameIcon1 = bundle.getString("iconFrame1");
            frameIcon2 = bundle.getString("iconFrame2");
            frameIcon3 = bundle.getString("iconFrame3");
            frameIcon4 = bundle.getString("iconFrame4");
            frameIcon5 = bundle.getString("iconFrame5");
            frameIcon6 = bundle.getString("iconFrame6");
            frameIcon7 = bundle.getString("iconFrame7");

            todayRhinestone = bundle.getString("todayReceiveRhinestone");
            checkInDayText = bundle.getString("todayReceiveRhinestoneDay");
            // A non-numeric string throws NumberFormatException before setCheckInDay runs, which
            // leaves checkInDay at 0.
            setCheckInDay(Integer.parseInt(checkInDayText));
        }catch (Exception e){}
    }

    //領取後開始播放動畫
    private void showCheckInPanel(){
        // Makes the strip visible and the reward panel gone, then hands over to a 300 ms one-shot
        // timer whose completion continues in receiveSubscriber.
        checkInGroup.setVisibility(View.VISIBLE);
        receiveRhinestoneGroup.setVisibility(View.GONE);
        // interval with take(1) emits a single tick after the 300 ms initial delay and then
        // completes. The work happens in onComplete, delivered on the main thread, so it may touch
        // views.
        Observable.interval(300, 300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .take(1)
                .subscribe(receiveSubscriber);
    }

    //設定今天的天數，超過7天時循環回1~7
    private void setCheckInDay(int day){
        // Wraps larger counts into a 7-day cycle: 8 becomes (8-1)%7+1 = 1, 14 becomes 13%7+1 = 7,
        // and 15 becomes 1 again. Values of 7 or less are stored unchanged.
        if(day>7)
            day = (day - 1) % 7 + 1;
        checkInDay = day;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * The steps run in a fixed order. The content view comes first so views exist. Arguments come
     * before binding so the texts are set. Binding comes before loading so views and options
     * exist. updateDayVisibility runs last and sets the highlight fields that the click chain
     * needs. Animations are built here too, before any click can occur.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_daily_checkin);
        readArguments();
        bindViews();
        loadImages();
        initAnimations();
        updateDayVisibility();
        return dialog;
    }

    /**
     * Drops any exception from the framework dismiss, so a call made when the fragment cannot be
     * removed does not reach the caller.
     */
    @Override
    public void dismiss() {
        try{ super.dismiss(); }catch(Exception e){}
    }

    /**
     * Stores the callback used by the confirm button; passing null clears it.
     */
    public void setOnDismissListener(DismissListener dismissListener){
        this.dismissListener = dismissListener;
    }

    /**
     * Writes the amount into whichever text view it is given; each day listener passes its own
     * text view and its own rhinestone string, despite the day-1 parameter names.
     */
    private void setTextSafely(TextView day1Text, String rhinestoneIcon1) {
        day1Text.setText(rhinestoneIcon1);
    }

    /**
     * Records today's four views in the highlight fields for the claim chain and shows the frame.
     * Only the frame's visibility changes here; the background, foreground and text keep their
     * loaded state.
     */
    private void highlightDay(ImageView frameIcon, ImageView backgroundIcon, ImageView foregroundIcon, TextView text) {
        highlightFrameIcon = frameIcon;
        highlightBackgroundIcon = backgroundIcon;
        highlightText = text;
        highlightForegroundIcon = foregroundIcon;
        frameIcon.setVisibility(View.VISIBLE); // 顯示當前日期對應的框
    }

    /**
     * Drops any exception from the framework show; if showing fails, the dialog does not appear
     * and no error reaches the caller.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try{ super.show(manager, tag); }catch(Exception e){}
    }

    /**
     * Day 1 background listener. Both callbacks set the amount text and return false, so Glide
     * still places the loaded image or the error drawable into the view itself.
     */
    private RequestListener<Drawable> day1RhinestoneListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            setTextSafely(day1Text, rhinestoneIcon1);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource,
                                       boolean isFirstResource) {
            setTextSafely(day1Text, rhinestoneIcon1);
            return false;
        }
    };
    /**
     * Day 2 counterpart, writing rhinestoneIcon2 into day2Text on success or failure.
     */
    private RequestListener<Drawable> day2RhinestoneListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            setTextSafely(day2Text, rhinestoneIcon2);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource,
                                       boolean isFirstResource) {
            setTextSafely(day2Text, rhinestoneIcon2);
            return false;
        }
    };
    /**
     * Day 3 counterpart, writing rhinestoneIcon3 into day3Text.
     */
    private RequestListener<Drawable> day3RhinestoneListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            setTextSafely(day3Text, rhinestoneIcon3);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource,
                                       boolean isFirstResource) {
            setTextSafely(day3Text, rhinestoneIcon3);
            return false;
        }
    };
    /**
     * Day 4 counterpart, writing rhinestoneIcon4 into day4Text.
     */
    private RequestListener<Drawable> day4RhinestoneListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            setTextSafely(day4Text, rhinestoneIcon4);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource,
                                       boolean isFirstResource) {
            setTextSafely(day4Text, rhinestoneIcon4);
            return false;
        }
    };
    /**
     * Day 5 counterpart, writing rhinestoneIcon5 into day5Text.
     */
    private RequestListener<Drawable> day5RhinestoneListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            setTextSafely(day5Text, rhinestoneIcon5);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource,
                                       boolean isFirstResource) {
            setTextSafely(day5Text, rhinestoneIcon5);
            return false;
        }
    };
    /**
     * Day 6 counterpart, writing rhinestoneIcon6 into day6Text.
     */
    private RequestListener<Drawable> day6RhinestoneListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            setTextSafely(day6Text, rhinestoneIcon6);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource,
                                       boolean isFirstResource) {
            setTextSafely(day6Text, rhinestoneIcon6);
            return false;
        }
    };
    /**
     * Day 7 counterpart, writing rhinestoneIcon7 into day7Text.
     */
    private RequestListener<Drawable> day7RhinestoneListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            setTextSafely(day7Text, rhinestoneIcon7);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource,
                                       boolean isFirstResource) {
            setTextSafely(day7Text, rhinestoneIcon7);
            return false;
        }
    };

    /**
     * First step of the claim flow. Disabling the button stops a second click from starting a
     * second animation chain over the same views.
     */
    private OnClickListener receiveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            receiveButton.setEnabled(false);
            Logger.log("第一頁的領取");
            showCheckInPanel();
        }
    };

    /**
     * Ends the dialog from the reward panel. The preference removal, the callback and dismiss run
     * in that order, so the listener runs after the key has been removed.
     */
    private OnClickListener confirmClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            receiveButton.setEnabled(false);
            // commit writes synchronously before the dialog goes away. Any exception is dropped,
            // so the listener call and dismiss() below still run.
            try{preferences.edit().remove("taskDailyLoginSaveData").commit();}catch(Exception e){}
            // The listener is optional, and dismiss() is reached whether or not one is set.
            if(dismissListener != null)
                dismissListener.onDismiss();
            // Goes through the dismiss override above, so a failure while dismissing is dropped.
            dismiss();
        }
    };

    /**
     * Handles the 300 ms pause after the receive click. onNext ignores the single tick. onComplete
     * disposes the subscription, hides today's frame and starts another 300 ms one-shot pause,
     * handled by fadeSubscriber.
     */
    private Observer<Object> receiveSubscriber = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {
            receiveDisposable = d;
        }

        @Override
        public void onNext(Object model) { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onComplete() {
            Logger.log("開始動畫訂閱，外框消失，無外框顯示0.3秒");
            receiveDisposable.dispose();
            // Only the frame disappears at this point; the background, foreground and text stay
            // visible for the scale step that follows.
            highlightFrameIcon.setVisibility(View.INVISIBLE);
            Observable.interval(300, 300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1)
                    .subscribe(fadeSubscriber);
        }
    };

    /**
     * After the frame has been hidden for 300 ms, shrinks today's background, foreground and text
     * to 60 percent over 200 ms about their centres. Background and text share textScaleToSmall,
     * which carries scaleShrinkListener, so that animation's end drives the next phase. The
     * foreground's animation has no listener and runs alongside.
     */
    private Observer<Long> fadeSubscriber = new Observer<Long>() {
        @Override
        public void onSubscribe(Disposable d) {
            // Disposed at the start of onComplete below.
            scaleDisposable = d;
        }

        @Override
        public void onNext(Long time) { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onComplete() {
            scaleDisposable.dispose();
            Logger.log("外框消失後監聽，0.2秒內執行文字、背景、前景縮小");
            Animation textScaleToSmall = new ScaleAnimation(1f, 0.6f, 1f, 0.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            textScaleToSmall.setAnimationListener(scaleShrinkListener);
            textScaleToSmall.setDuration(200);
            textScaleToSmall.setFillAfter(true);

            Animation imageScaleToSmall = new ScaleAnimation(1f, 0.6f, 1f, 0.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            imageScaleToSmall.setDuration(200);
            imageScaleToSmall.setFillAfter(true);

            highlightBackgroundIcon.startAnimation(textScaleToSmall);
            highlightForegroundIcon.startAnimation(imageScaleToSmall);
            highlightText.startAnimation(textScaleToSmall);
        }
    };

    /**
     * Scales the three views from 60 percent back to full size over 200 ms. There is no fillAfter
     * here, so each view returns to its untransformed size when the animation ends, which matches
     * the end scale. Only textScaleToBig carries the next listener.
     */
    private Animation.AnimationListener scaleShrinkListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            Logger.log("文字、背景、前景縮小後監聽，0.2秒內執行文字、背景、前景放大");
            Animation textScaleToBig = new ScaleAnimation(0.6f, 1f, 0.6f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            textScaleToBig.setDuration(200);
            textScaleToBig.setAnimationListener(scaleGrowListener);

            Animation imageScaleToBig = new ScaleAnimation(0.6f, 1f, 0.6f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            imageScaleToBig.setDuration(200);

            highlightBackgroundIcon.startAnimation(textScaleToBig);
            highlightForegroundIcon.startAnimation(imageScaleToBig);
            highlightText.startAnimation(textScaleToBig);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * After the grow, fades only the foreground to fully transparent over 300 ms. fillAfter keeps
     * it transparent, leaving the background and text visible in today's slot.
     */
    private AnimationListener scaleGrowListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            Logger.log("放大動畫後監聽，0.3秒內執行前景淡出到全透明");
            Animation foregroundFadeOut = new AlphaAnimation(1f, 0f);
            foregroundFadeOut.setFillAfter(true);
            foregroundFadeOut.setDuration(300);
            foregroundFadeOut.setAnimationListener(fadeOutListener);
            highlightForegroundIcon.startAnimation(foregroundFadeOut);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Waits 300 ms after the foreground fade before fading the whole panel, using another one-shot
     * timer handled by fadeInSubscriber.
     */
    private AnimationListener fadeOutListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            Logger.log("前景淡出到全透明後監聽，0.3秒後執行第一頁淡出");
            Observable.interval(300, 300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1)
                    .subscribe(fadeInSubscriber);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Fades the whole strip to transparent over 200 ms. The local animation shadows the field of
     * the same name, so the panel fade carries fadeInListener rather than the shine loop's
     * listener.
     */
    private Observer<Object> fadeInSubscriber = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {
            fadeDisposable = d;
        }

        @Override
        public void onNext(Object model) { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onComplete() {
            Logger.log("第一頁淡出後訂閱，0.2秒內淡出到全透明");
            fadeDisposable.dispose();
            Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
            fadeOutAnimation.setFillAfter(true);
            fadeOutAnimation.setDuration(200);
            fadeOutAnimation.setAnimationListener(fadeInListener);
            checkInGroup.startAnimation(fadeOutAnimation);
        }
    };

    /**
     * Ends the claim sequence: the strip becomes GONE, the reward panel appears and the looping
     * animations start. From the click to this point takes about 1.8 s: 300 + 300 + 200 + 200 +
     * 300 + 300 + 200 ms.
     */
    private AnimationListener fadeInListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            Logger.log("開始水鑽和星星閃爍循環動畫");
            checkInGroup.setVisibility(View.GONE);
            receiveRhinestoneGroup.setVisibility(View.VISIBLE);

            // The two diagonal pairs start in opposite phases, one pair fading out while the other
            // fades in.
            shineRhinestoneRightTop.startAnimation(fadeOutAnimation);
            shineRhinestoneLeftBottom.startAnimation(fadeOutAnimation);
            shineRhinestoneLeftTop.startAnimation(fadeInAnimation);
            shineRhinestoneRightBottom.startAnimation(fadeInAnimation);
            shineStarTop.startAnimation(shrinkAnimation);
            shineStarRight.startAnimation(shrinkAnimation);
            smeethRhinestone.startAnimation(pulseShrinkAnimation);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Together with pulseGrowEndListener, this forms an endless pulse: each end starts the other
     * animation on the main rhinestone, giving a 1 s cycle down to 90 percent and back.
     */
    private AnimationListener pulseShrinkEndListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            smeethRhinestone.startAnimation(pulseGrowAnimation);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Second half of the pulse loop; restarts the shrink when the grow ends.
     */
    private AnimationListener pulseGrowEndListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            smeethRhinestone.startAnimation(pulseShrinkAnimation);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Star loop: when a shrink ends, the top star grows back while the right star restarts its
     * shrink. growEndListener then swaps these roles, so the two stars keep alternating.
     */
    private AnimationListener shrinkEndListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            shineStarTop.startAnimation(growAnimation);
            shineStarRight.startAnimation(shrinkAnimation);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Counterpart to shrinkEndListener; after a grow, the top star shrinks and the right star
     * grows.
     */
    private AnimationListener growEndListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            shineStarTop.startAnimation(shrinkAnimation);
            shineStarRight.startAnimation(growAnimation);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Shine loop: when the fade-out ends, the pair that faded out fades in and the other pair
     * fades out. fadeInEndListener reverses this, so the diagonal pairs trade visibility every 500
     * ms.
     */
    private AnimationListener fadeOutEndListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            shineRhinestoneRightTop.startAnimation(fadeInAnimation);
            shineRhinestoneLeftBottom.startAnimation(fadeInAnimation);
            shineRhinestoneLeftTop.startAnimation(fadeOutAnimation);
            shineRhinestoneRightBottom.startAnimation(fadeOutAnimation);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Counterpart that returns the pairs to their starting phase: top-right and bottom-left fade
     * out while top-left and bottom-right fade in.
     */
    private AnimationListener fadeInEndListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            shineRhinestoneRightTop.startAnimation(fadeOutAnimation);
            shineRhinestoneLeftBottom.startAnimation(fadeOutAnimation);
            shineRhinestoneLeftTop.startAnimation(fadeInAnimation);
            shineRhinestoneRightBottom.startAnimation(fadeInAnimation);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };
}
