/*
 * Robolectric tests that show DataSearchDialogFragment in a bare AppCompatActivity with a
 * search_type argument, "2" for members and "1" for posts, and drive its input, result list and
 * recent-search list. open shows the dialog and waits until the results list has recommended rows.
 * searchFor types a query and sends IME_ACTION_DONE, and tap moves the shared TestScheduler past
 * the one-second click throttle before clicking. Members are made by signing in through
 * ExploreSession, and the last sign-in is the member the search runs as. One host is built per
 * test and reused by each later open.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.ui.ExploreSession.await;
import static com.cysavo.smeeth.ui.ExploreSession.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.ui.dialog.DataSearchDialogFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The search dialog (ui/dialog/DataSearchDialogFragment), type "2" members and type "1" posts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchJobsTest {

    /** The clock of the one-second click throttles (RxBinding's throttleFirst). */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Signs members in; stop ends it after every test.
     */
    private ExploreSession session;
    /**
     * Built by the first open and reused by every later open in the same test.
     */
    private AppCompatActivity host;
    /**
     * Every host built, so stop can close each one.
     */
    private final java.util.List<ActivityController<AppCompatActivity>> hosts = new java.util.ArrayList<>();
    /**
     * The dialog last shown by open; view and the list helpers read from it.
     */
    private DataSearchDialogFragment search;

    @Before
    public void signIn() throws Exception {
        // Every computation scheduler the app asks for becomes the test clock, so throttles only
        // let time pass when tap advances it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        session = new ExploreSession();
    }

    @After
    public void stop() {
        for (ActivityController<AppCompatActivity> h : hosts) h.close();
        RxJavaPlugins.reset();
        session.stop();
    }

    /** Shows the search the way its openers do, and waits for the recommended groups. */
    private void open(String type) throws Exception {
        // Only the first open builds a host; a reopen after dismiss shows a new fragment in the
        // same activity.
        if (host == null) host = hostActivity();
        Bundle args = new Bundle();
        args.putString("search_type", type);
        search = new DataSearchDialogFragment();
        search.setArguments(args);
        search.show(host.getSupportFragmentManager(), "dataSearchDialogFragmentV2");
        // A non-empty results adapter means the recommended groups have arrived before the test
        // types anything.
        await(() -> search.getView() != null && results().getAdapter().getItemCount() > 0);
        settle();
    }

    private AppCompatActivity hostActivity() {
        ActivityController<AppCompatActivity> h = Robolectric.buildActivity(AppCompatActivity.class).setup();
        hosts.add(h);
        return h.get();
    }

    private View view(int id) {
        return search.requireView().findViewById(id);
    }

    private RecyclerView results() {
        return (RecyclerView) view(R.id.rvDdsDataSearch);
    }

    private RecyclerView recent() {
        return (RecyclerView) view(R.id.rvDdsRecentSearch);
    }

    /** Types the query and presses the keyboard's Done, then waits for the first page. */
    private void searchFor(String query) throws Exception {
        EditText input = (EditText) view(R.id.aetDdsDataSearchInput);
        input.setText(query);
        // onEditorAction with IME_ACTION_DONE reaches the field's editor action listener the way a
        // keyboard's Done key would, with no keyboard.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // settle lets the request start; tests still await the row count they expect.
        settle();
    }

    private void tap(View v) throws Exception {
        // 1100 ms is past the one-second throttleFirst window, so this click is not dropped as a
        // repeat of the last tap.
        clock.advanceTimeBy(1100, TimeUnit.MILLISECONDS);
        v.performClick();
        settle();
    }

    private String rowText(int position, int id) {
        // findViewHolderForAdapterPosition is null for a row not laid out, so callers scroll to a
        // row first when it may be off screen.
        return ((TextView) results().findViewHolderForAdapterPosition(position).itemView.findViewById(id))
                .getText().toString();
    }

    private void touchInput() {
        long now = SystemClock.uptimeMillis();
        View input = view(R.id.aetDdsDataSearchInput);
        // A DOWN and an UP at the same time and point inside the input make a tap; the tests use
        // it to bring up the recent list.
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Scrolls the results to their end, where the next page is asked for. */
    private void scrollToTheEnd() throws Exception {
        RecyclerView list = results();
        // Jumps to the last row, waits, then scrolls 100 px more so the list sees a scroll at its
        // end; the longer wait lets the page request go out.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ExploreSession.pass(100);
        list.smoothScrollBy(0, 100);
        ExploreSession.pass(500);
    }

    private ArrayList<String> recentTexts() {
        ArrayList<String> texts = new ArrayList<>();
        RecyclerView list = recent();
        // Row 0 is skipped; recent entries are read from row 1 on, each holding one
        // tvRrsRecentSearchText.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            texts.add(((TextView) row.findViewById(R.id.tvRrsRecentSearchText)).getText().toString());
        }
        return texts;
    }

    @Test
    public void memberSearchPagesWithoutMeAndAResultOpensThatProfile() throws Exception {
        // Signs in eleven members with ids ending 10 to 20, e.g. i = 0 gives 911300110, each with
        // a nickname starting with the query.
        for (int i = 0; i < 11; i++) {
            session.login("9113001" + (10 + i), "分頁" + i);
        }
        // The searcher's own nickname also matches, making twelve matches; it signs in last so the
        // searches run as it.
        session.login("911300001", "分頁我");
        open("2");
        // recommended groups: a title row per tag, then its members
        assertEquals("人氣", rowText(0, R.id.tvRstTitleText));

        searchFor("分頁");
        // twelve matches: a page of ten, then one of two of which mine is left out
        await(() -> results().getAdapter().getItemCount() == 10);
        // The first scroll loads a second page of two, one of them the searcher, so the count
        // reaches 11 and not 12.
        scrollToTheEnd();
        await(() -> results().getAdapter().getItemCount() == 11);
        // A further scroll must add no rows: the count stays 11 after settle.
        scrollToTheEnd();
        settle();
        assertEquals(11, results().getAdapter().getItemCount());
        for (int i = 0; i < 11; i++) {
            // Each row is scrolled into view before it is read, since only laid-out rows have view
            // holders.
            results().scrollToPosition(i);
            settle();
            assertFalse("my own row listed", rowText(i, R.id.tvRsdDataSearchNickname).equals("分頁我"));
        }

        String name = rowText(2, R.id.tvRsdDataSearchNickname);
        // A member row opens the profile with that member's m_s_id, and the name loaded there
        // matches the row.
        tap(results().findViewHolderForAdapterPosition(2).itemView);
        DialogFragment profile = (DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("HLAboutItDialogFragmentV2");
        assertNotNull("profile not opened", profile);
        String id = profile.requireArguments().getString("m_s_id");
        assertFalse(id.isEmpty());
        await(() -> name.equals(((TextView) profile.requireView().findViewById(R.id.tvDaiName)).getText().toString()));
    }

    @Test
    public void postResultOpensTheWallAndTheTutorialUntilItIsClosed() throws Exception {
        session.login("911300002", "找動態");
        // Type "1" searches posts.
        open("1");
        searchFor("海邊");
        await(() -> results().getAdapter().getItemCount() == 1);
        assertEquals("海邊的日落", rowText(0, R.id.tvRsdDataSearchText));

        // Opening a post shows the wall with fromWherePage "3" and the query, and also starts
        // HLTutorialActivity.
        tap(results().findViewHolderForAdapterPosition(0).itemView);
        DialogFragment wall = (DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("HLDynamicWallDialogFragment");
        assertNotNull("wall not opened", wall);
        assertEquals("3", wall.requireArguments().getString("fromWherePage"));
        assertEquals("海邊", wall.requireArguments().getString("dataSearchText"));
        Intent tutorial = shadowOf(host).getNextStartedActivity();
        assertEquals(HLTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        wall.dismiss();
        settle();

        // the tutorial's swipe-down close is stored; it is not shown again
        LocalStorage.getInstance(host).trackEvent("Finger_Slide_Close", "1");
        tap(results().findViewHolderForAdapterPosition(0).itemView);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void recentSearchesKeepTheirFirstPlaceOnceEachAcrossOpensAndCanBeDeleted() throws Exception {
        session.login("911300003", "常搜尋");
        open("2");
        searchFor("阿哲");
        searchFor("米米");
        // Searching 阿哲 again after 米米 keeps it in its first place and lists it once.
        searchFor("阿哲");
        touchInput();
        settle();
        assertEquals(View.VISIBLE, recent().getVisibility());
        // Touching the input shows the recent list and hides the results' refresh layout.
        assertEquals(View.GONE, view(R.id.srlDdsDataSearchRefresh).getVisibility());
        assertEquals(Arrays.asList("阿哲", "米米"), recentTexts());

        // Dismiss and reopen in the same host show the same recent list, so entries outlive one
        // dialog.
        search.dismiss();
        open("2");
        touchInput();
        settle();
        assertEquals(Arrays.asList("阿哲", "米米"), recentTexts());
        // Row 1 is the first entry; its delete group removes it now and from the list the next
        // open shows.
        tap(recent().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvRrsRecentSearchDeleteGroup));
        assertEquals(Arrays.asList("米米"), recentTexts());

        search.dismiss();
        open("2");
        touchInput();
        settle();
        assertEquals(Arrays.asList("米米"), recentTexts());
        // a recent entry searches again
        tap(recent().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvRrsRecentSearchText));
        // The entry's search runs, and the refresh layout with the results is shown again.
        await(() -> results().getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, view(R.id.srlDdsDataSearchRefresh).getVisibility());
        assertEquals("米米", rowText(0, R.id.tvRsdDataSearchNickname));
    }

    @Test
    public void blankDoneSearchesNothingCancelClearsAndBackCloses() throws Exception {
        session.login("911300004", "取消者");
        open("2");
        int recommended = results().getAdapter().getItemCount();
        // A blank query sent with Done leaves the recommended count as it was and adds no recent
        // entry.
        searchFor("   ");
        assertEquals(recommended, results().getAdapter().getItemCount());
        touchInput();
        settle();
        assertTrue(recentTexts().isEmpty());

        ((EditText) view(R.id.aetDdsDataSearchInput)).setText("阿");
        // Cancel clears the input and shows ivDdsDataSearchPicture again.
        tap(view(R.id.tvDdsDataSearchCancel));
        assertEquals("", ((EditText) view(R.id.aetDdsDataSearchInput)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.ivDdsDataSearchPicture).getVisibility());

        // The back icon dismisses the search, so it is no longer added.
        tap(view(R.id.ivDdsDataSearchBack));
        assertFalse(search.isAdded());
    }
}
