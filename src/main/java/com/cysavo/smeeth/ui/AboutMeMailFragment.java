/*
 * Shows a two-tab mail screen: a ViewPager holds a notice page and an official page, and a
 * MagicIndicator tab strip is bound to it so taps and swipes stay in sync. onViewCreated runs
 * initViews, then initIndicator, then refreshRedDot, in that order because the indicator binds to
 * the viewPager field and the red-dot check uses officeRedDot, and initViews fills both. The red
 * dot on the official tab appears when the session tier is "2" and is hidden once page 1 is
 * selected. The back button removes the fragment tagged "mail", and the host window is marked
 * secure when the view is inflated.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseFragment;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.pager.LineIndicator;
import com.cysavo.smeeth.logic.pager.LineIndicatorBase;
import com.cysavo.smeeth.logic.pager.MailPagerAdapter;

import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class AboutMeMailFragment extends BaseFragment {

    /**
     * Titles are in page order: index 0 labels the first page added in initViews and index 1 the
     * second.
     */
    private static final String[] tabTitles = new String[]{"通知", "官方"};

    /**
     * Host activity, assigned in onAttach(Context); onCreateView, Glide and both page views all
     * use it, so it must be set before the view is built.
     */
    private Activity activity;
    private View rootView;
    private MagicIndicator indicator;
    private ViewPager viewPager;
    private ImageView backButton;
    private ImageView officeRedDot;
    private MailPagerAdapter pagerAdapter;
    private MailSystemView noticePage;
    private MailOfficeView officePage;
    /**
     * Fixed-size list over tabTitles; getCount still treats a null list as zero tabs.
     */
    private List<String> titles = Arrays.asList(tabTitles);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = this.activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_aboutme_mail, container, false);
        // FLAG_SECURE goes on the host activity's window, so it covers the whole activity and not
        // only this fragment's views, keeping them out of screenshots and non-secure displays.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must come first, because initIndicator binds to viewPager and refreshRedDot
        // touches officeRedDot, and both are assigned there.
        initViews();
        initIndicator();
        refreshRedDot();
    }

    private void refreshRedDot() {
        // Only tier "2" shows the dot; any other tier leaves it as the layout defines it. Calling
        // equals on the literal means a null tier simply counts as no match.
        if ("2".equals(SessionStore.getTier())) {
            officeRedDot.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        indicator = (MagicIndicator) rootView.findViewById(R.id.miFam_Mailtabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.vpFam_AboutMeMailGroup);

        backButton = (ImageView) rootView.findViewById(R.id.ivFam_MailBack);
        officeRedDot = (ImageView) rootView.findViewById(R.id.ivFam_OfficeMailRedDot);
        Glide.with(activity).load(R.drawable.toolbar_back).into(backButton);
        backButton.setOnClickListener(backClickListener);

        pagerAdapter = new MailPagerAdapter();
        noticePage = new MailSystemView(activity);
        officePage = new MailOfficeView(activity);
        // Adding order fixes the page indices: 0 is the notice page and 1 the official page, which
        // onPageSelected and the titles list both rely on.
        pagerAdapter.addPage(noticePage);
        pagerAdapter.addPage(officePage);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Fires for both tab taps and swipes. Index 1 is the official page; INVISIBLE keeps
            // the dot's layout space, and nothing in this listener shows it again after the user
            // returns to page 0.
            @Override
            public void onPageSelected(int position) {
                // Hide red dot
                if (position == 1) {
                    officeRedDot.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This is where the activity field gets its value; the cast assumes the host context is an
        // Activity.
        this.activity = (Activity) context;
    }

    /**
     * Nothing is deferred; all setup happens in onViewCreated.
     */
    @Override
    public void onLazyLoad() {
    }

    /**
     * Removes the fragment registered under the tag "mail" rather than popping a back stack, so
     * this works only when the fragment was added with that tag.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            Fragment mail = fm.findFragmentByTag("mail");
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mail);
            ft.commit();
        }
    };

    private void initIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(activity);
        // Adjust mode spreads the two titles evenly across the strip instead of letting it scroll.
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles == null ? 0 : titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView colorTransitionPagerTitleView = new net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setText(titles.get(index));
                colorTransitionPagerTitleView.setTextSize(15);
                // Normal and selected colours are both white, so the line indicator alone marks
                // the selected tab.
                colorTransitionPagerTitleView.setNormalColor(getResources().getColor(android.R.color.white));
                colorTransitionPagerTitleView.setSelectedColor(getResources().getColor(android.R.color.white));
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a title only moves the pager; the indicator follows through the
                        // ViewPagerHelper binding.
                        viewPager.setCurrentItem(index);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LineIndicatorBase indicator = new LineIndicator(context);
                indicator.setMode(2);
                // Line sizes are given in dp and converted to pixels for the current screen
                // density: 2dp tall, 50dp wide, square corners.
                indicator.setLineHeight(UIUtil.dip2px(context, 2));
                indicator.setLineWidth(UIUtil.dip2px(context, 50));
                indicator.setRoundRadius(UIUtil.dip2px(context, 0));
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                return indicator;
            }
        });
        indicator.setNavigator(commonNavigator);
        // Forwards the pager's scroll and selection events to the indicator so the line follows
        // swipes.
        ViewPagerHelper.bind(indicator, viewPager);
    }
}
