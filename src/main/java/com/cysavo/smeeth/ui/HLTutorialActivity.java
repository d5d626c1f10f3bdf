/*
 * Full-screen tutorial in a three-page pager: a swipe-to-close page on each side of an intro page,
 * with the intro page shown first. Swiping to either side page trims the list so only that closing
 * page remains, and the user cannot page back to the intro. On a closing page, a downward drag of
 * more than 150 pixels logs a tracking event and finishes the activity with a slide animation.
 * Back presses are ignored, so that drag is the only exit offered here.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.base.TutorialPage;
import com.cysavo.smeeth.logic.LocalStorage;

import java.util.ArrayList;

public class HLTutorialActivity extends Activity {

	private ViewPager viewPager;
	
	/**
	 * Backing list for the adapter, read by index in instantiateItem; every removal must be
	 * followed by notifyDataSetChanged so the pager's page count matches the list.
	 */
	private ArrayList<TutorialPage> pages = new ArrayList<TutorialPage>();
	
	/**
	 * Guards the trim so it runs once; it is set as soon as the trim is scheduled, before the
	 * delayed removal actually runs.
	 */
	private boolean pagesTrimmed = false;
	
	// Callback -----------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hltutorial);
		
		getWindow().setLayout(
			WindowManager.LayoutParams.MATCH_PARENT, 
			WindowManager.LayoutParams.MATCH_PARENT
		);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		addPages();
		setupViewPager();
	}
	
	// Private ------------------------------------------------------------------

	private void addPages() {
		pages.add(new SlideCloseTutorialPage(this));
		pages.add(new IntroTutorialPage(this));
		pages.add(new SlideCloseTutorialPage(this));
	}
	
	private void setupViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vp_tutorial);
		
		// Set adapter
		final TutorialPagerAdapter adapter = new TutorialPagerAdapter();
		// With the intro at index 1 and a limit of one, both side pages are built up front, so a
		// swipe either way lands on a page that is already built.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Reaching index 0 removes index 1 twice: [left, intro, right] becomes [left,
				// right], then [left], leaving only the page the user is on.
				if (position == 0) {
				    if (!pagesTrimmed) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                pages.remove(1);
                                pages.remove(1);
                                adapter.notifyDataSetChanged();
                            }
                        }, 100);
                        pagesTrimmed = true;
                    }
                }
                else if (position == 2) {
                    // Reaching index 2 removes index 0 twice: [left, intro, right] becomes [intro,
                    // right], then [right], which the pager then shows at index 0.
                    if (!pagesTrimmed) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                pages.remove(0);
                                pages.remove(0);
                                adapter.notifyDataSetChanged();
                            }
                        }, 100);
                        pagesTrimmed = true;
                    }
                }
			}
			
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override public void onPageScrollStateChanged(int state) { }
		});
		// Starts on the intro page so a closing page is one swipe away in either direction; any
		// selection callback for index 1 leaves the list untouched.
		viewPager.setCurrentItem(1);
	}
	
	// Override -----------------------------------------------------------------
	
	@Override
	public void onBackPressed() {
		
	}
	
	// Inner classes ------------------------------------------------------------
	
	private class TutorialPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all
			// pages, which is how the trimmed list takes effect.
			return POSITION_NONE;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is its own View, so instantiateItem returns the page object as both the
			// added view and its key.
			return object == view;
		}

		@Override
		public int getCount() {
			return pages.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			collection.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	private class IntroTutorialPage extends TutorialPage {
		
		private View pageView;

		public IntroTutorialPage(Context context) {
			super(context);
			pageView = LayoutInflater.from(context).inflate(R.layout.page_tutorial_p1, null);
			addView(
				pageView, 
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT
				)
			);
		}
	}
	
	private class SlideCloseTutorialPage extends TutorialPage {
		
		private View pageView;
		
		private RelativeLayout touchArea;
		
		public SlideCloseTutorialPage(Context context) {
			super(context);
			pageView = LayoutInflater.from(context).inflate(R.layout.page_tutorial_p2, null);
			touchArea = (RelativeLayout) pageView.findViewById(R.id.rl_rv_tutorial_p2_vp_parent);
			touchArea.setOnTouchListener(new View.OnTouchListener() {
				
				int downY;
				int upY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true on ACTION_DOWN is what makes this view receive the later
					// ACTION_UP.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						downY = (int) event.getY();
						return true;
					}
					else if (event.getAction() == MotionEvent.ACTION_UP) {
						upY = (int) event.getY();
						// Only vertical travel in raw pixels counts, so 150 is a shorter distance
						// on denser screens. For example, down at 200 and up at 400 gives 200 and
						// closes; an upward drag gives a negative value and never closes.
						if (upY - downY > 150) {
							LocalStorage.getInstance(HLApplication.getInstance()).trackEvent("Finger_Slide_Close", "1");
							HLTutorialActivity.this.finish();
							HLTutorialActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_in_up);
						}
						return true;
					}
					
					return false;
				}
			});
			addView(
				pageView,
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT
				)
			);
		}
	}
}
