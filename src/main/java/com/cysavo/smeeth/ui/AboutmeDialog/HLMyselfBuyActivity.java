/*
 * Shows the media items passed in the launching intent as full-screen pages you swipe through.
 * Each page plays a looping video or shows an image, both fetched from server URLs built with the
 * current user id and token. One page view is built per item up front, and the pager adapter adds
 * and removes those same views. The activity's position field tracks the live page. On every page
 * change the old page is released before that field moves, and then the new page is bound, because
 * bind reads the field to pick its item. Activity pause and resume go to the current page's
 * player.
 */
package com.cysavo.smeeth.ui.AboutmeDialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.ApiUrls;
import com.cysavo.smeeth.base.BaseItemView;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.base.HLVideoPlayerGLSurfaceView;
import com.cysavo.smeeth.data.buy.media.BuyMediaItem;
import com.cysavo.smeeth.logic.UserSession;

import java.util.ArrayList;

import org.wysaid.view.VideoPlayerGLSurfaceView;

public class HLMyselfBuyActivity extends AppCompatActivity {
    private ViewPager viewPager;
    /**
     * Replaced by the intent's list in LoadExtras; this empty default exists only until onCreate
     * runs.
     */
    private ArrayList<BuyMediaItem> items = new ArrayList<>();
    /**
     * One page per item and index-aligned with items, so a pager position indexes both lists.
     */
    private ArrayList<BuyPage> pages = new ArrayList<>();
    /**
     * Index of the page now bound. bind on any page reads this field, not the page's own slot, to
     * choose its item.
     */
    private int position = 0;


    /**
     * Avatar image URL from the intent, loaded into each bound page's face view with a circle
     * crop.
     */
    private String faceUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // 부모클래스의 Oncreate함수를 처리한다.(현재 화면에 대한 초기설정작업)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);  //화면 캡쳐 제한 기능 예) printscreen
        setContentView(R.layout.activity_hlaboutme_buy); //어떤 화면을 액티비티 화면으로 보여줄지 레이아웃을 설정
        // Extras must load before the pager is set up, since the adapter count and the first bind
        // both come from the list filled here.
        LoadExtras();
        SetupViewPager();
    }

    private void LoadExtras() {
        items = (ArrayList<BuyMediaItem>)getIntent().getSerializableExtra("arrayList");
        faceUrl = getIntent().getStringExtra("faceurl");
        // Falls back to page 0 when the caller passes no start index.
        position = getIntent().getIntExtra("position", 0);
        // Pages are built eagerly before any adapter exists, so getCount equals items.size() from
        // the start.
        for(int i = 0; i < items.size(); i++) {
            pages.add(new BuyPage(this));
        }
    }

    private void SetupViewPager() {
        viewPager = findViewById(R.id.vp_buy);
        viewPager.setAdapter(new BuyPagerAdapter());
        // The start page is selected before the listener is attached, so onPageSelected does not
        // run for it. The explicit bind at the end of this method covers that first page.
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Order matters: the outgoing page is released while the field still holds its
                // index, then the field moves, and only then does bind run. Example: moving from
                // page 1 to 2 releases pages[1], sets position to 2 and binds pages[2].
                pages.get(HLMyselfBuyActivity.this.position).release();
                HLMyselfBuyActivity.this.position = position;
                pages.get(position).bind();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Binds the start page by hand, since the listener above missed its selection.
        pages.get(position).bind();
    }

    /**
     * Hands out the prebuilt pages directly. Each page is both the view added to the pager and the
     * key object returned, so isViewFromObject is an identity check.
     */
    private class BuyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Adds the prebuilt page instead of inflating a new one, so the page keeps its views
            // while off screen.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only detaches the view. The page object stays in pages and is re-added when the
            // pager returns to it.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return object == view;
        }
    }

    /**
     * A single pager page that holds the item layout and shows a video or a picture, plus the
     * avatar, name, "n/total" counter and title of the current item.
     */
    class BuyPage extends BaseItemView {
        private HLVideoPlayerGLSurfaceView videoView;
        private ImageView picView;
        private ImageView faceView;
        private TextView nameView;
        private TextView pageView;
        private TextView titleView;
        private RelativeLayout backdropView;
        private View rootView;
        public BuyPage(Context context) {
            super(context);
            // With a null parent the root's layout attributes are not applied. The view is
            // attached to this page by addView at the end of the constructor.
            rootView = LayoutInflater.from(context).inflate(R.layout.page_aboutme_buy_item, null);
            videoView = rootView.findViewById(R.id.vv_video);
            picView = rootView.findViewById(R.id.iv_pic);
            faceView = rootView.findViewById(R.id.iv_face);
            nameView = rootView.findViewById(R.id.tv_name);
            pageView = rootView.findViewById(R.id.tv_page);
            titleView = rootView.findViewById(R.id.tv_title);
            backdropView = rootView.findViewById(R.id.rl_backdrop);
            // Swiping down more than 150px closes the screen, a tap toggles the title
            backdropView.setOnTouchListener(new View.OnTouchListener() {
                // Press and release y coordinates of one gesture, in pixels relative to the
                // backdrop.
                int upY = 0;
                int downY = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downY = (int) event.getY();
                        // Consuming the press is what lets this listener receive the matching
                        // ACTION_UP.
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        upY = (int) event.getY();
                        // getY grows downward. A press at y=100 released at y=300 gives 200 and
                        // closes the screen. Released at y=200 it gives 100 and toggles the title
                        // instead.
                        if (upY-downY > 150) {
                            HLMyselfBuyActivity.this.onBackPressed();
                        }else {
                            if(titleView.getVisibility() == View.VISIBLE){
                                titleView.setVisibility(View.INVISIBLE);
                            }else{
                                // A hidden title is shown again only when it has text, so an empty
                                // title stays hidden on every tap.
                                if(titleView.getText().length() == 0) {
                                    titleView.setVisibility(View.INVISIBLE);
                                }else {
                                    titleView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        return true;
                    }
                    // Moves and other actions are not consumed.
                    return false;
                }
            });
            addView(rootView);
        }

        @Override
        public void bind() {
            // Uses the item at the activity's position field. Type "1" is a video and "2" an
            // image; any other value leaves both media views unchanged.
            switch(items.get(position).getType()){
                case "1":
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setZOrderMediaOverlay(true);
                    videoView.setFitFullView(true);
                    videoView.onResume();
                    // Example: file name "a1" gives a URL ending "&filename=a1.mp4", with the
                    // session's user id and token as query values.
                    String videoUrl = ApiUrls.VIDEO_BASE_URL + "id=" + UserSession.getUserId() + "&token=" + UserSession.getToken()
                            + "&filename=" + items.get(position).getFileName() + ".mp4";
                    // Placeholder background until the prepared callback clears it and starts the player.
                    videoView.setBackgroundResource(R.drawable.bg_1x);
                    // Playback starts only in the prepared callback. On completion the same player
                    // is started again, so the video loops.
                    videoView.playVideo(Uri.parse(videoUrl), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                        @Override
                        public void playPrepared(MediaPlayer mediaPlayer) {
                            videoView.setBackground(null);
                            mediaPlayer.start();
                        }
                    }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                        @Override
                        public void playComplete(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }

                        @Override
                        public boolean playFailed(MediaPlayer mediaPlayer, int what, int extra) {
                            return true;
                        }
                    });
                    break;
                case "2":
                    picView.setVisibility(View.VISIBLE);
                    // Carries the user id and token like the video URL, with ".png&type=2"
                    // appended after the file name.
                    Glide.with(rootView).load(ApiUrls.IMAGE_BASE_URL + "m_id=" + UserSession.getUserId() + "&token=" + UserSession.getToken()
                            + "&filename=" + items.get(position).getFileName() + ".png&type=2").into(picView);
                    // With the video view hidden, release, pause and resume skip the player for
                    // image pages.
                    videoView.setVisibility(View.GONE);
                    break;

            }
            nameView.setText(items.get(position).getName());
            // position+1 is added as ints before the string join, so position 2 of 5 items shows
            // "3/5".
            pageView.setText(position+1 + "/" + items.size());

            // An empty title is collapsed to GONE. A non-empty one is not made visible here, so it
            // keeps the visibility the view last had.
            if (items.get(position).getTitle().equals("")){
                titleView.setVisibility(View.GONE);
            }
            titleView.setText(items.get(position).getTitle());
            // Loads through the application context rather than this view. Both listener methods
            // return false, so Glide still applies the result or its own error handling.
            Glide.with(HLApplication.getContext()).load(faceUrl).apply(RequestOptions.circleCropTransform()).listener(glideListener).into(faceView);
        }

        /**
         * Runs on the page being left and acts only on media views marked visible. It stops
         * playback and pauses the GL view for a video, and clears the Glide load for an image.
         */
        public void release(){
            if(videoView.getVisibility() == View.VISIBLE){
                videoView.stopPlayback();
                videoView.onPause();
            }
            if(picView.getVisibility() == View.VISIBLE){
                Glide.with(rootView).clear(picView);
            }
        }
        /**
         * Pauses the player without releasing it. The null check covers a video whose player does
         * not exist yet.
         */
        public void pause(){
            if(videoView.getVisibility() == View.VISIBLE){
                if(videoView.getPlayer() != null) videoView.getPlayer().pause();
            }
        }
        /**
         * Restarts a player stopped by pause. It does nothing for image pages or before a player
         * exists.
         */
        public void resume(){
            if(videoView.getVisibility() == View.VISIBLE){
                if(videoView.getPlayer() != null) videoView.getPlayer().start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the current page is paused; pages left earlier were already released on page
        // change.
        if(pages != null){
            pages.get(HLMyselfBuyActivity.this.position).pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(pages != null){
            pages.get(HLMyselfBuyActivity.this.position).resume();
        }
    }

    /**
     * Used for the avatar loads. Returning false from both methods leaves Glide's default handling
     * in place.
     */
    private RequestListener<Drawable> glideListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };
}
