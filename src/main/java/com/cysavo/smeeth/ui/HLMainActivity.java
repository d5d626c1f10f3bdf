/*
 * Runs the app's main screen: a five-page pager kept in step with a bottom tab bar, plus the chain
 * of start-up popups and the chat socket connection. onCreate first shows a full-screen ad.
 * Closing the ad requests the daily check-in, and every outcome of that request ends at the share
 * dialog. After a 300 ms delay, initMainContent builds the page fragments, then the tabs, then
 * handles extras from the launching intent. Fragment callbacks and socket messages come back here
 * to switch pages or toggle the red dots on the chat and about-me tabs. onResume starts a loop
 * that retries the socket every 1.5 s until it is open, and onPause stops it.
 */
package com.cysavo.smeeth.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseFragment;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.PopupDialog;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.listener.CancelCallback;
import com.cysavo.smeeth.logic.listener.DismissListener;
import com.cysavo.smeeth.logic.listener.IntCallback;
import com.cysavo.smeeth.logic.listener.ProgressCallback;
import com.cysavo.smeeth.logic.xmltool.HLNoScrollViewPager;
import com.cysavo.smeeth.ui.activity.HLFileUploadActivity;
import com.cysavo.smeeth.ui.activity.HLLensUploadActivity;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.DailyCheckinDialog;
import com.cysavo.smeeth.ui.dialog.DynamicWallDialogFragment;
import com.cysavo.smeeth.ui.dynamic.DynamicListFragment;

import java.util.ArrayList;

import api.model.UserProfile;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HLMainActivity extends AppCompatActivity {

    /**
     * Every listener in touchListeners sees each touch event before normal dispatch; the boolean
     * it returns is ignored, so a listener can observe a touch but never consume it.
     */
    public interface TouchListener{
        boolean onTouch(MotionEvent ev);
    }
    /**
     * Public and unsynchronised, so add and remove entries on the main thread. Null entries are
     * skipped during dispatch, and the capacity of 10 is only the initial size, not a limit.
     */
    public ArrayList<TouchListener> touchListeners = new ArrayList<>(10);
    private TabLayout tabLayout;
    private HLNoScrollViewPager viewPager;
    private ArrayList<BaseFragment> fragments;
    /**
     * True only during the 2000 ms after a first back press; a second press inside that window
     * exits the process.
     */
    boolean exitPending = false;
    private NoticeToast toastDialog;
    private TextView toastText;
    private PopupDialog uploadSelectDialog;
    private TextView lensButton;
    private TextView fileButton;
    private TextView cancelButton;
    private DailyCheckinDialog dailyCheckInDialog;
    private View aboutMeTab;
    /**
     * Holds the chat client only to attach and detach the room-list listener; ensureConnected
     * calls ChatSocketClient.getInstance() directly instead.
     */
    private ChatSocketClient messageService = ChatSocketClient.getInstance();
    /**
     * Created on the thread that constructs the activity, so the reconnect loop's Runnables run
     * there. Its queue is cleared in onPause and onDestroy, which stops the loop.
     */
    private final Handler reconnectHandler = new Handler();

    /**
     * Registered with the posts page in setupFragments; its ad taps of types 12/1 and 4/3 land
     * here.
     */
    private IntCallback pageCallback;

    /**
     * The callback ignores the index it receives and always shows page 4. It reads viewPager,
     * which is only assigned in setupTabs, so it must not fire before initMainContent has run.
     */
    public HLMainActivity() {
        pageCallback = new IntCallback() {
            @Override
            public void onIndex(int index) {
                viewPager.setCurrentItem(4);
            }
        };
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners run in list order before the framework dispatch; because their results are
        // discarded, super.dispatchTouchEvent always receives the event.
        for (TouchListener listener :this.touchListeners){
            if (listener != null) {
                listener.onTouch(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Counts the comment, fans, follow and mail overlays removed on this press; any removal
        // consumes the press, so no exit prompt appears.
        int removedCount = 0;
        // Each matching fragment is removed in its own committed transaction. Finding an
        // "editMember" fragment returns at once, which ignores the press; overlays earlier in the
        // list have already been removed by then, and later ones are left in place.
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            FragmentManager supportFragmentManager = this.getSupportFragmentManager();
            if (supportFragmentManager.findFragmentByTag("comment") == fragment) {
                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
                removedCount++;
            } else if (supportFragmentManager.findFragmentByTag("fans") == fragment) {
                FragmentTransaction fragmentTransaction1 = supportFragmentManager.beginTransaction();
                fragmentTransaction1.remove(fragment);
                fragmentTransaction1.commit();
                removedCount++;
            } else if (supportFragmentManager.findFragmentByTag("follow") == fragment) {
                FragmentTransaction fragmentTransaction1 = supportFragmentManager.beginTransaction();
                fragmentTransaction1.remove(fragment);
                fragmentTransaction1.commit();
                removedCount++;
            } else if (supportFragmentManager.findFragmentByTag("mail") == fragment) {
                FragmentTransaction fragmentTransaction1 = supportFragmentManager.beginTransaction();
                fragmentTransaction1.remove(fragment);
                fragmentTransaction1.commit();
                removedCount++;
            } else if (supportFragmentManager.findFragmentByTag("editMember") == fragment) {
                return;
            }
        }
        if (removedCount != 0) {
            return;
        }
        // Double-press to exit, for example: a press at t=0 shows the toast; a press at t=1.5 s
        // calls System.exit(0); a press at t=2.5 s instead shows the toast again and restarts the
        // window.
        if (!exitPending) {
            exitPending = true;
            this.showToast("再按一次返回離開");
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            System.exit(0);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: the check-in dialog must exist before the ad is shown, because the
        // ad's dismissal calls requestDailyCheckIn, which fills and shows that dialog.
        this.setContentView(R.layout.activity_main);
        // Sets window flag bit 8192, passing the same value as both flags and mask. onTabSelected
        // for tab 0 and setupTabs apply it again.
        this.getWindow().setFlags(8192, 8192);
        this.initDailyCheckInDialog();
        this.showSelectUploadDialog();
        // Fragments, tabs and the pager are built 300 ms later, so anything that touches
        // viewPager, tabLayout or toastDialog before then finds them unset.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                HLMainActivity.this.initMainContent();
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts or resumes the socket connection loop each time the screen returns to the
        // foreground.
        this.ensureConnected();
        ((NotificationManager) this.getSystemService("notification")).cancel(0);
        try {
            LocalStorage.getInstance(HLApplication.getInstance()).putString("UNREAD_NUMBER", "0");
            ShortcutBadger.removeCount(HLApplication.getInstance());
        } catch (Exception e) {
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops pending reconnect attempts so the loop does not run in the background; onResume
        // restarts it through ensureConnected.
        reconnectHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // Stops the retry loop and detaches both listeners from the chat client, so later socket
        // events no longer call into this finished activity.
        reconnectHandler.removeCallbacksAndMessages(null);
        this.messageService.setRoomListListener(null);
        ChatSocketClient.getInstance().setConnectionListener(null);
        super.onDestroy();
    }

    private void registerMessageListener() {
        // Socket callbacks may arrive off the main thread, so view work is posted with
        // runOnUiThread. Room-type values other than the two handled here are ignored.
        this.messageService.setRoomListListener(new ChatSocketClient.RoomListListener() {
            @Override
            public void onRoomList(String roomType, String contents) {
                switch (roomType) {
                    case "roomListMsg":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Lights the dot on the chat tab, index 1; the chat page is
                                // refreshed right away only when it is the page on screen,
                                // otherwise onTabSelected refreshes it when the user opens it.
                                tabLayout.getTabAt(1).getCustomView().findViewById(R.id.ivIconPoint).setVisibility(View.VISIBLE);
                                if (viewPager.getCurrentItem() == 1) {
                                    fragments.get(1).refresh();
                                }
                            }
                        });
                        break;
                    case "disconnect":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A "disconnect" message restarts the connection loop from the
                                // main thread.
                                ensureConnected();
                            }
                        });
                        break;
                }
            }
        });
    }


    /**
     * Sends the member id and the decoded session payload. On success the response's returnData is
     * copied into arguments for the check-in dialog; its dismissal, or any failure, leads to the
     * share dialog.
     */
    private void requestDailyCheckIn() {
        ApiClient.getInstance()
                .fetchN(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), new ApiClient.ResponseCallback() {

                    @Override
                    public void onSuccess2(String response) {
                        try {
                            Bundle bundle = new Bundle();
                            JSONObject json = new JSONObject(response);
                            JSONArray listArray = json.getJSONObject("returnData").getJSONArray("list");


                            int index = 0;
                            // Keys are 1-based because index is incremented before use: a list of
                            // 3 entries produces iconRhinestone1..3, iconForeground1..3,
                            // iconBackground1..3 and iconFrame1..3.
                            while (index < listArray.length()) {
                                JSONObject json2 = listArray.getJSONObject(index);
                                ++index;
                                bundle.putString("iconRhinestone" + index, json2.getString("aw_value"));
                                bundle.putString("iconForeground" + index, json2.getString("tk_img_url_bef"));
                                bundle.putString("iconBackground" + index, json2.getString("tk_img_url_aft"));
                                bundle.putString("iconFrame" + index, json2.getString("tk_img_url_now"));
                            }

                            bundle.putString("todayReceiveRhinestoneDay", json.getJSONObject("returnData").getString("reward_num"));
                            bundle.putString("todayReceiveRhinestone", json.getJSONObject("returnData").getString("reward_value"));
                            // Reuses the single dialog created in onCreate. Any exception while
                            // parsing, such as a missing key, skips the dialog and shows the share
                            // dialog directly.
                            dailyCheckInDialog.setArguments(bundle);
                            dailyCheckInDialog.show(HLMainActivity.this.getSupportFragmentManager(),
                                    "hlDailyCheckInDialogFragment");
                        } catch (Exception e) {
                            showShareDialog();
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        // The four codes 2004, 2008, 2009 and 2010 map to 0–3, and all four take
                        // the same branch, which only shows the share dialog. Any other code first
                        // shows the API error dialog, then the share dialog.
                        int errorType = -1;
                        switch (errorCode) {
                            case "2004": {
                                errorType = 3;
                                break;
                            }
                            case "2008": {
                                errorType = 0;
                                break;
                            }
                            case "2009": {
                                errorType = 1;
                                break;
                            }
                            case "2010": {
                                errorType = 2;
                                break;
                            }
                        }

                        switch (errorType) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                showShareDialog();
                                break;
                            }
                            default: {
                                showApiError(errorCode, errorMessage);
                                showShareDialog();
                            }
                        }
                    }
                });
    }

    /**
     * dismissListener is declared further down but is a field initializer, so it is already set
     * when onCreate reaches here; closing the dialog therefore always opens the share dialog.
     */
    private void initDailyCheckInDialog() {
        this.dailyCheckInDialog = new DailyCheckinDialog();
        this.dailyCheckInDialog.setOnDismissListener(dismissListener);
        this.dailyCheckInDialog.setCancelable(false);
    }

    /**
     * Tabs are added in a fixed order: 0 posts, 1 chat, 2 camera/upload, 3 explore, 4 about me.
     * This order must match the fragments list, because onTabSelected indexes fragments by tab
     * position.
     */
    private void setupTabs() {
        NoticeToast.Builder builder = new NoticeToast.Builder(this);
        builder.setGravity(17, 0, 0);
        builder.setLayout(R.layout.view_toast_notice);
        toastDialog = builder.build();
        this.toastText = ((TextView) toastDialog.findViewById(R.id.tvVtn_NoticeText));
        tabLayout = ((TabLayout) this.findViewById(R.id.main_tab));
        // Colour 0 is fully transparent in ARGB, which hides the selected-tab indicator.
        tabLayout.setSelectedTabIndicatorColor(0);
        tabLayout.setBackgroundColor(Color.parseColor("#1c1421"));

        View dynamicView = this.getLayoutInflater().inflate(R.layout.view_tablayout_dynamic, null);
        dynamicView.findViewById(R.id.ivVtdDynamicIcon).setBackgroundResource(R.drawable.dynamic_selector);
        tabLayout.addTab(tabLayout.newTab().setCustomView(dynamicView));

        View chatView = this.getLayoutInflater().inflate(R.layout.view_tablayout_chat, null);
        chatView.findViewById(R.id.ivVtcChatIcon).setBackgroundResource(R.drawable.chat_selector);
        tabLayout.addTab(tabLayout.newTab().setCustomView(chatView));

        View cameraView = this.getLayoutInflater().inflate(R.layout.view_tablayout_camera, null);
        cameraView.findViewById(R.id.ivVtcCameraIcon).setBackgroundResource(R.drawable.lens_start_color_hollow);
        tabLayout.addTab(tabLayout.newTab().setCustomView(cameraView));

        View exploreView = this.getLayoutInflater().inflate(R.layout.view_tablayout_explore, null);
        exploreView.findViewById(R.id.ivVteExploreIcon).setBackgroundResource(R.drawable.explore_selector);
        tabLayout.addTab(tabLayout.newTab().setCustomView(exploreView));

        this.aboutMeTab = this.getLayoutInflater().inflate(R.layout.view_tablayout_about_me, null);
        aboutMeTab.findViewById(R.id.ivVtamAboutMeIcon).setBackgroundResource(R.drawable.smiley_face_selector);
        // Session tiers "1" and "2" show the about-me dot from the start; AboutMeFragment's mail
        // callback can change it later.
        if (SessionStore.getTier().equals("1") || SessionStore.getTier().equals("2")) {
            aboutMeTab.findViewById(R.id.ivIconPoint).setVisibility(View.VISIBLE);
        }
        tabLayout.addTab(tabLayout.newTab().setCustomView(aboutMeTab));


        viewPager = this.findViewById(R.id.main_viewpager);
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(this.getSupportFragmentManager());
        this.viewPager.setAdapter(mainPagerAdapter);
        // With five pages and a limit of 4, every page stays within range of any current page (the
        // largest distance is 4), so none of the fragments is torn down while switching.
        this.viewPager.setOffscreenPageLimit(4);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting any tab except 2 removes the comment, fans and follow overlays.
                // Reselecting tab 2 reopens the upload chooser, but only when the VIP level is
                // "1".
                if (tabLayout.getSelectedTabPosition() != 2) {
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        FragmentManager fragment_manager = getSupportFragmentManager();
                        if (fragment.getTag().equals("comment")) {
                            FragmentTransaction fragmentTransaction = fragment_manager.beginTransaction();
                            fragmentTransaction.remove(fragment);
                            fragmentTransaction.commit();
                        } else if (fragment.getTag().equals("fans")) {
                            FragmentTransaction fragmentTransaction = fragment_manager.beginTransaction();
                            fragmentTransaction.remove(fragment);
                            fragmentTransaction.commit();
                        } else if (fragment.getTag().equals("follow")) {
                            FragmentTransaction fragmentTransaction = fragment_manager.beginTransaction();
                            fragmentTransaction.remove(fragment);
                            fragmentTransaction.commit();
                        }
                    }
                } else {
                    if (SessionStore.getVipLevel().equals("1")) {
                        uploadSelectDialog.showAt(R.layout.fragment_hlabout_me, Gravity.BOTTOM, 0, 0);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving any tab removes the comment, fans and follow overlays; mail and
                // editMember overlays are not touched here, unlike in onBackPressed.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    FragmentManager fragment_manager = getSupportFragmentManager();
                    if (fragment.getTag().equals("comment")) {
                        FragmentTransaction fragmentTransaction = fragment_manager.beginTransaction();
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commit();
                    } else if (fragment.getTag().equals("fans")) {
                        FragmentTransaction fragmentTransaction = fragment_manager.beginTransaction();
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commit();
                    } else if (fragment.getTag().equals("follow")) {
                        FragmentTransaction fragmentTransaction = fragment_manager.beginTransaction();
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commit();
                    }
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The fragment behind the tab is refreshed before the pager moves. Tab 2 never
                // moves the pager; it only opens the upload chooser for VIP level "1". Every other
                // tab moves the pager to its own index.
                fragments.get(tab.getPosition()).refresh();
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0: {
                        getWindow().setFlags(8192, 8192);
                        viewPager.setCurrentItem(0);
                        break;
                    }
                    case 2: {
                        if (SessionStore.getVipLevel().equals("1")) {
                            uploadSelectDialog.showAt(R.layout.fragment_hlabout_me, Gravity.BOTTOM, 0, 0);
                        }
                        break;
                    }
                    default: {
                        viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
                        break;
                    }
                }

            }
        });
        // Page changes select the matching tab. This means the setCurrentItem calls below also
        // pass through onTabSelected and refresh the target fragment.
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout));

        // Chooses the first page from the session room label, for example: "1"→4, "2"→about-it
        // dialog with the pager left on 0, "3"→1, "4" and "5"→3. Any other label, including "6",
        // "7" and an empty one, falls to the default, page 3.
        int labelType = -1;
        String roomLabel = SessionStore.getRoomLabel();
        switch (roomLabel) {
            case "1": {
                labelType = 0;
                break;
            }
            case "2": {
                labelType = 1;
                break;
            }
            case "3": {
                labelType = 4;
                break;
            }
            case "4": {
                labelType = 2;
                break;
            }
            case "5": {
                labelType = 3;
                break;
            }
        }

        switch (labelType) {
            case 0: {
                this.viewPager.setCurrentItem(4);
                break;
            }
            case 1: {
                Bundle aboutItBundle = new Bundle();
                // The room name is passed to the about-it dialog under the key "m_s_id".
                aboutItBundle.putString("m_s_id", SessionStore.getRoomName());
                AboutItDialogFragment aboutItDialogFragment = new AboutItDialogFragment();
                aboutItDialogFragment.setArguments(aboutItBundle);
                aboutItDialogFragment.show(this.getSupportFragmentManager(), "HLAboutItDialogFragmentV2");
                break;
            }
            case 2:
            case 3: {
                this.viewPager.setCurrentItem(3);
                break;
            }
            case 4: {
                this.viewPager.setCurrentItem(1);
                break;
            }
            default: {
                this.viewPager.setCurrentItem(3);
                break;
            }
        }

        // The chat list is refreshed regardless of which page was chosen above.
        this.fragments.get(1).refresh();
        this.getWindow().setFlags(8192, 8192);
        // The upload chooser is built only after the initial page moves, none of which select page
        // 2, so onTabSelected never uses it while it is still null.
        PopupDialog.Builder dialog_builder = new PopupDialog.Builder();
        dialog_builder.setContext(this);
        dialog_builder.setLayoutRes(R.layout.view_select_upload);
        this.uploadSelectDialog = dialog_builder.build();
        this.lensButton = (TextView) this.uploadSelectDialog.findViewById(R.id.tvVsu_Lens);
        // Both upload buttons start their activity with fromWhere "2" and a tool tag ("use_lens"
        // or "use_file"), then close the chooser.
        this.lensButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle lest_lens_name_bundle = new Bundle();
                lest_lens_name_bundle.putString("fromWhere", "2");
                lest_lens_name_bundle.putString("uploadUseTool", "use_lens");
                Intent hl_lens_upload_intent = new Intent(HLMainActivity.this, HLLensUploadActivity.class);
                hl_lens_upload_intent.putExtras(lest_lens_name_bundle);
                HLMainActivity.this.startActivity(hl_lens_upload_intent);
                HLMainActivity.this.uploadSelectDialog.dismiss();
            }
        });
        this.fileButton = (TextView) this.uploadSelectDialog.findViewById(R.id.tvVsu_File);
        this.fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle lest_file_name_bundle = new Bundle();
                lest_file_name_bundle.putString("fromWhere", "2");
                lest_file_name_bundle.putString("uploadUseTool", "use_file");
                Intent hl_file_upload_intent = new Intent(HLMainActivity.this, HLFileUploadActivity.class);
                hl_file_upload_intent.putExtras(lest_file_name_bundle);
                HLMainActivity.this.startActivity(hl_file_upload_intent);
                HLMainActivity.this.uploadSelectDialog.dismiss();
            }
        });
        this.cancelButton = (TextView) this.uploadSelectDialog.findViewById(R.id.tvVsu_Cancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HLMainActivity.this.uploadSelectDialog.dismiss();
            }
        });
        // Registered last, because its callbacks read tabLayout and fragments, which now both
        // exist.
        this.registerMessageListener();
    }

    /**
     * setupFragments must run before setupTabs, because the pager adapter and the refresh of
     * fragments.get(1) read the list; the intent payload needs neither and is handled last.
     */
    private void initMainContent() {
        this.setupFragments();
        this.setupTabs();
        this.handleIntentPayload();
    }

    private void handleIntentPayload() {
        // Only room labels "6" and "7" with intent extras present lead to a request; an empty
        // label or missing extras returns without doing anything.
        if (TextUtils.isEmpty(SessionStore.getRoomLabel())) {
            return;
        }
        Bundle bundleExtras = this.getIntent().getExtras();
        if (bundleExtras == null) {
            return;
        }
        JSONArray dynamicIds = new JSONArray();
        int payloadType = -1;
        switch (SessionStore.getRoomLabel()) {
            case "6": {
                payloadType = 0;
                break;
            }
            case "7": {
                payloadType = 1;
                break;
            }
        }

        // Label "6" requests the single id in "dy_id". Label "7" treats "dy_id" as a
        // comma-separated list and takes its first "count" entries, for example "a,b,c" with count
        // "2" gives ["a","b"]. A non-numeric count is caught and no request is sent.
        switch (payloadType) {
            case 0: {
                dynamicIds.put(bundleExtras.getString("dy_id"));
                this.requestDynamicList(dynamicIds);
                break;
            }
            case 1: {
                String joinedIds = bundleExtras.getString("dy_id");
                try {
                    int count = Integer.parseInt(bundleExtras.getString("count"));
                    int position = 0;
                    while (position < count) {
                        // The pattern is a regular expression matching a literal comma. The string
                        // is split again on every pass, and only the element at position is used.
                        dynamicIds.put(TextUtils.split(joinedIds, "\\,")[position]);
                        ++position;
                    }

                    this.requestDynamicList(dynamicIds);
                } catch (NumberFormatException e) {

                }
                break;
            }
        }

    }

    /**
     * List indices are page numbers: 0 posts, 1 chat rooms, 2 file upload, 3 member posts, 4 about
     * me. The listeners set here touch tabLayout, aboutMeTab or viewPager, which exist only after
     * setupTabs, so they must not fire during this method.
     */
    private void setupFragments() {
        this.fragments = new ArrayList<>();
        DynamicListFragment dynamicListFragment = new DynamicListFragment();
        dynamicListFragment.setListener(chatTabListener);
        dynamicListFragment.setPageCallback(pageCallback);
        this.fragments.add(0, dynamicListFragment);
        ChatRoomListFragment chatRoomListFragment = new ChatRoomListFragment();
        chatRoomListFragment.setHeadListener(new ChatRoomListFragment.HeadListListener() {
            @Override
            public void onHeadEmpty() {
                // The chat fragment drives the chat-tab dot: hidden when its head list is empty,
                // shown otherwise.
                tabLayout.getTabAt(1).getCustomView().findViewById(R.id.ivIconPoint).setVisibility(View.GONE);
            }

            @Override
            public void onHeadNotEmpty() {
                tabLayout.getTabAt(1).getCustomView().findViewById(R.id.ivIconPoint).setVisibility(View.VISIBLE);
            }
        });
        chatRoomListFragment.setAddFriendsListener(new ChatRoomListFragment.AddFriendsListener() {
            @Override
            public void onAddFriendsClick() {
                viewPager.setCurrentItem(3);
            }
        });
        // Fully qualified because its simple name is the same as the imported
        // com.cysavo.smeeth.ui.dynamic.DynamicListFragment used for page 0.
        com.cysavo.smeeth.ui.DynamicListFragment memberDynamicListFragment = new com.cysavo.smeeth.ui.DynamicListFragment();
        memberDynamicListFragment.setCallback(exploreTabListener);
        this.fragments.add(1, chatRoomListFragment);
        this.fragments.add(2, new FileUploadFragment());
        this.fragments.add(3, memberDynamicListFragment);
        AboutMeFragment aboutMeFragment = new AboutMeFragment();
        aboutMeFragment.setCallback(new AboutMeFragment.MailReadListener() {
            @Override
            public void onMailRead(String state) {
                // State "0" hides the about-me dot and "1" shows it; any other value leaves the
                // dot as it is.
                if (state.equals("0")) {
                    HLMainActivity.this.aboutMeTab.findViewById(R.id.ivIconPoint).setVisibility(View.GONE);
                } else if (state.equals("1")) {
                    HLMainActivity.this.aboutMeTab.findViewById(R.id.ivIconPoint).setVisibility(View.VISIBLE);
                }
            }
        });
        aboutMeFragment.setRefreshListener(new AboutMeFragment.RefreshListener() {
            @Override
            public void onRefresh() {
                viewPager.setCurrentItem(1);
            }
        });
        this.fragments.add(4, aboutMeFragment);
    }

    /**
     * Links the check-in dialog to the share dialog, so closing the check-in always leads to the
     * share prompt.
     */
    private DismissListener dismissListener = new DismissListener() {
        @Override
        public void onDismiss() {
            showShareDialog();
        }
    };

    /**
     * Given to the page 3 fragment; its cancel event moves to page 4.
     */
    private CancelCallback exploreTabListener = new CancelCallback() {
        @Override
        public void onCancel() {
            viewPager.setCurrentItem(4);
        }
    };

    /**
     * Given to the page 0 posts fragment; the progress value is ignored and the pager always moves
     * to page 3.
     */
    private ProgressCallback chatTabListener = new ProgressCallback() {
        @Override
        public void onProgress(int progress) {
            viewPager.setCurrentItem(3);
        }
    };

    /**
     * Handles the reply to requestDynamicList: each entry in returnData.list becomes a
     * UserProfile, and the whole list opens in a dynamic-wall dialog. An empty list shows nothing,
     * and JSON errors are dropped without any dialog.
     */
    private ApiClient.ResponseCallback dynamicListCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject dataObject = jsonObject.getJSONObject("returnData");
                JSONArray jsonArray = dataObject.getJSONArray("list");
                if (jsonArray.length() == 0) {
                    return;
                }

                int index = 0;
                ArrayList<UserProfile> list = new ArrayList<>();
                while (index < jsonArray.length()) {

                    JSONObject item = jsonArray.getJSONObject(index);
                    // optString returns an empty string for missing keys, so a partial entry still
                    // produces a profile. The keys, including "fallow_check", must match the
                    // server's spelling exactly.
                    String identifier = item.optString("m_identifier");
                    String idName = item.optString("m_id_name");
                    String nickname = item.optString("m_nickname");
                    String faceUrl = item.optString("m_faceurl");
                    String dynamicId = item.optString("dy_id");
                    String title = item.optString("dy_title");
                    String fileName = item.optString("dy_file_name");
                    String fileType = item.optString("dy_file_type");
                    String likeCheck = item.optString("like_check");
                    String upTime = item.optString("dy_uptime");
                    String paidCoin = item.optString("dy_paidcoin");
                    String hour = item.optString("dy_hour");
                    String likeCount = item.optString("like_count");
                    String msgCoin = item.optString("m_msg_coin");
                    String followCheck = item.optString("fallow_check");

                    // Arguments are positional and must follow the UserProfile constructor order;
                    // the literal false, "" and "1" values fill the positions this response does
                    // not provide.
                    UserProfile userInfo = new UserProfile(false, "", "", dynamicId, nickname, faceUrl,
                            msgCoin, identifier, idName, title, fileName, upTime, hour, paidCoin, fileType, "1", likeCheck, followCheck, likeCount, "", "", "");
                    list.add(userInfo);
                    ++index;
                }

                Bundle bundle = new Bundle();
                bundle.putSerializable("dynamic_wall_array_list", list);
                bundle.putString("fromWherePage", "7");
                // The dialog receives only this fixed list, with loading of further data turned
                // off and "7" as the source page.
                bundle.putBoolean("canLoadDynamicData", false);
                DynamicWallDialogFragment dynamicWallDialogFragment = new DynamicWallDialogFragment();
                dynamicWallDialogFragment.setArguments(bundle);
                dynamicWallDialogFragment.show(HLMainActivity.this.getSupportFragmentManager()
                        , "HLDynamicWallDialogFragment");
            } catch (JSONException e) {

            }
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            // Errors only show the API error dialog; no retry is made.
            showApiError(errorCode, errorMessage);
        }
    };


    /**
     * Despite its name, this shows the full-screen ad that starts the popup chain: closing it
     * requests the daily check-in, and its jump action moves the pager to page 4. It uses the
     * platform fragment manager with an empty tag, not the support manager.
     */
    private void showSelectUploadDialog() {
        FullScreenAdDialog ad = new FullScreenAdDialog();
        ad.setDismissListener(new FullScreenAdDialog.DismissListener() {
            @Override
            public void onDismiss() {
                requestDailyCheckIn();
            }
        });
        ad.setJumpListener(new FullScreenAdDialog.JumpListener() {
            @Override
            public void onJump() {
                viewPager.setCurrentItem(4);
            }
        });
        ad.show(getFragmentManager(), "");
    }

    /**
     * Uses the platform fragment manager; the share action opens HLShareCodeActivity, and closing
     * the dialog does nothing further.
     */
    private void showShareDialog() {
        ShareDiamondDialogFragment dialog = new ShareDiamondDialogFragment();
        dialog.setShareListener(new ShareDiamondDialogFragment.OnShareListener() {
            @Override
            public void onShare() {
                startActivity(new Intent().setClass(HLMainActivity.this, HLShareCodeActivity.class));
            }
        });
        dialog.show(getFragmentManager(), "hlShareGetDiamondDialogFragment");
    }

    private void showApiError(String code, String msg) {
        // No dialog is shown once the activity is finishing, since showing a fragment then is not
        // allowed.
        if (this.isFinishing()) {
            return;
        }
        ApiErrorDialogFragment apiErrorDialogFragment = ApiErrorDialogFragment.getInstance();
        // If the shared instance reports it is showing, the new error is dropped, so only one API
        // error dialog appears at a time; otherwise a fresh instance is built with the code and
        // message.
        if (apiErrorDialogFragment.isShowing()) {
            return;
        }
        Bundle errorBundle = new Bundle();
        errorBundle.putString("api_error_number", code);
        errorBundle.putString("api_error_msg", msg);
        ApiErrorDialogFragment errorDialog = ApiErrorDialogFragment.newInstance(errorBundle);
        errorDialog.show(this.getSupportFragmentManager(), "hlApiErrorDialogFragment");
    }

    private void requestDynamicList(JSONArray dynamicArray) {
        // The answer arrives in dynamicListCallback, which opens the dynamic-wall dialog on
        // success.
        ApiClient.getInstance().fetchArray(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), dynamicArray, dynamicListCallback);
    }


    private void showToast(String message) {
        // Reuses the single toast built in setupTabs, so it only works after initMainContent has
        // run; a second call replaces the text of the same toast.
        this.toastText.setText(message);
        this.toastDialog.show();
    }

    /**
     * Reads the activity's fragments list live, so getCount is 5 once setupFragments has run. The
     * adapter must not be attached to the pager before that.
     */
    private class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        @Override
        public int getCount() {
            return HLMainActivity.this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return HLMainActivity.this.fragments.get(position);
        }

        public MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
    }

    /**
     * Does nothing while the socket is open. Otherwise it installs a listener that sends the login
     * once connected and removes itself after a successful login, then starts a retry loop on
     * reconnectHandler.
     */
    private void ensureConnected() {
        if (!ChatSocketClient.getInstance().isSocketOpen()) {
            ChatSocketClient.getInstance().setConnectionListener(new ChatSocketClient.ConnectionListener() {
                @Override
                public void onFailure() {
                    HLMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A connection failure is reported as error code "11" with an empty
                            // message, on the main thread because showApiError touches fragments.
                            showApiError("11","");
                        }
                    });
                }

                @Override
                public void onLoginSuccess() {
                    ChatSocketClient.getInstance().setConnectionListener(null);
                }

                @Override
                public void onConnected() {
                    ChatSocketClient.getInstance().sendLoginMessage();
                }

                @Override
                public void onServerError(String errorCode, String errorMessage) {
                    HLMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showApiError(errorCode, errorMessage);
                        }
                    });
                }
            });

            // Clearing the queue first keeps a single loop running even when onResume and a
            // "disconnect" message both call this method.
            reconnectHandler.removeCallbacksAndMessages(null);
            reconnectHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!ChatSocketClient.getInstance().isSocketOpen()) {
                        // The server URL lookup and the socket open run on a new thread to keep
                        // network work off the main thread. A new attempt starts every 1.5 s while
                        // the socket stays closed, whether or not earlier attempts have finished.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ChatSocketClient.getInstance().fetchServerUrl();
                                ChatSocketClient.getInstance().openSocket();
                            }
                        }).start();
                        // Example: the first attempt at t=0 and a second at t=1.5 s; if the socket
                        // is open by t=3 s, the check takes the else branch and the loop ends
                        // without rescheduling.
                        reconnectHandler.postDelayed(this, 1500);
                    } else {
                        reconnectHandler.removeCallbacks(this);
                    }
                }
            });
        }
    }
}
