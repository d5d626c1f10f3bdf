/*
 * Drives the coin store activity end to end under Robolectric against a stub HTTP server. Each
 * test logs a seeded phone number in, builds the store from a plain intent, and pumps the main
 * looper until network replies have landed. It then taps views and checks the store's contents,
 * which dialog fragment was added, or which intent was started next. The store is one
 * RecyclerView: position 0 is the balance header, 1 holds the advert carousel, 2 holds the
 * currency chips, and 3 onward are price rows, and the helpers read it by those positions.
 * startServer and stopServer bracket every test.
 */
package com.cysavo.smeeth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.PaymentMaintenanceDialog;
import com.cysavo.smeeth.ui.dialog.PaymentTypePrimaryDialog;
import com.cysavo.smeeth.ui.dialog.PaymentTypeSecondaryDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The coin store (HLPayStoreActivity), opened as its openers open it, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp") // room for every row of one currency
public class PayStoreJobsTest {

    /**
     * A fresh stub for each test; its base URL is also the prefix expected in every browser and
     * web-page URL asserted below.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Set before login and open, so every ApiClient call made during the test reaches the
        // stub's address through ApiConfig's property.
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared after stopping, so the next test's address comes only from its own startServer.
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void storeShowsBalanceAdvertsCurrenciesAndRowsAndRefreshesTheBalanceOnReturn() throws Exception {
        login("912000001"); // seed member 10001: VIP, 800 coins
        ActivityController<HLPayStoreActivity> store = open();
        HLPayStoreActivity activity = store.get();
        RecyclerView list = activity.findViewById(R.id.rvAps_StoreInfo);

        // The header reads 800 only once the store data has arrived, so the carousel, chip and row
        // checks that follow read holders that are already bound without waiting again.
        waitFor(() -> "800".equals(header(list)));
        assertEquals(5, carousel(list).getAdapter().getItemCount());
        assertEquals(List.of("TWD", "USD", "CNY"), chipTexts(list));
        assertEquals(List.of("TWD 150", "TWD 490", "TWD 3,290"), visibleRowPrices(list));
        // Bonus and support views are shown per row: visible on the 3,290 row and GONE on the 150
        // row.
        View big = row(list, "TWD 3,290");
        assertEquals("7000", text(big, R.id.tvRsi_RhinestoneNumber));
        assertEquals(View.VISIBLE, big.findViewById(R.id.tvRsi_RhinestoneBonus).getVisibility());
        assertTrue(text(big, R.id.tvRsi_RhinestoneBonus).endsWith("700"));
        assertEquals(View.VISIBLE, big.findViewById(R.id.tvRsi_SupportPipeline).getVisibility());
        View small = row(list, "TWD 150");
        assertEquals(View.GONE, small.findViewById(R.id.tvRsi_RhinestoneBonus).getVisibility());
        assertEquals(View.GONE, small.findViewById(R.id.tvRsi_SupportPipeline).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvAps_Line).getVisibility());
        // a VIP member gets the VIP art behind the store
        assertEquals(R.drawable.background_vip, glideModel(activity.findViewById(R.id.ivAps_StoreBackground)));

        // coins change elsewhere (the daily reward); coming back shows the new balance
        int reward = com.cysavo.smeeth.TestLogin.call(cb -> ApiClient.getInstance().fetchN(SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(), cb)).getInt("reward_value");
        // The reward is claimed through ApiClient while the store stays open, then the activity is
        // paused, stopped, restarted and resumed; with a reward of 50, for instance, the header
        // must end up reading 850.
        store.pause().stop();
        store.restart().start().resume();
        String balance = String.valueOf(800 + reward);
        // Requiring more than 3 items means price rows are back as well as the header before the
        // new balance is accepted.
        waitFor(() -> list.getAdapter().getItemCount() > 3 && balance.equals(header(list)));
    }

    @Test
    public void buyWithSeveralPaymentTypesGoesThroughBothDialogsToTheBrowser() throws Exception {
        // mid is kept because the pay URL carries it Base64-encoded as user_id.
        String mid = login("912000101");
        HLPayStoreActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.rvAps_StoreInfo);
        waitFor(() -> !visibleRowPrices(list).isEmpty());

        // Tapping the buy background of the TWD 150 row opens the primary payment-type dialog,
        // because this product has two types.
        click(row(list, "TWD 150").findViewById(R.id.ivRsi_RhinestoneBuyBackground));
        PaymentTypePrimaryDialog primary = fragment(activity, PaymentTypePrimaryDialog.class);
        RecyclerView types = primary.getDialog().findViewById(R.id.rvDptvPaymentTypeInfoItem);
        // Lists inside a dialog are not laid out by the activity's pass, so layout forces measure
        // and layout before holders are looked up; otherwise findViewHolderForAdapterPosition can
        // return null.
        layout(types);
        assertEquals(2, types.getAdapter().getItemCount());
        // the second type (convenience store) has two methods
        click(types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvRpiRadioButtonText));
        click(primary.getDialog().findViewById(R.id.tvDptvPaymentTypeInfoConfirm));

        PaymentTypeSecondaryDialog secondary = fragment(activity, PaymentTypeSecondaryDialog.class);
        RecyclerView methods = secondary.getDialog().findViewById(R.id.rvDptvPaymentTypeInfoItem);
        layout(methods);
        assertEquals(2, methods.getAdapter().getItemCount());
        click(methods.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvRpiRadioButtonText));
        click(secondary.getDialog().findViewById(R.id.tvDptvPaymentTypeInfoConfirm));

        // The secondary confirm starts a VIEW intent pinned to one browser package. Its URL names
        // product p1, type 2 and method 2 (the second entry of each list), plus the Base64 member
        // id and token.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.android.chrome", browser.getPackage());
        assertEquals(server.getBaseUrl() + "/page/pay?product=p1&type=2&method=2"
                + "&user_id=" + b64(mid) + "&token_id=" + b64(SessionStore.getDecodedPayload()),
                browser.getDataString());
    }

    @Test
    public void advertTapsActByTemplateAndAreReported() throws Exception {
        login("912000102");
        HLPayStoreActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.rvAps_StoreInfo);
        // The carousel is null until position 1 is bound, so the wait needs both the holder and
        // all five adverts in its adapter.
        waitFor(() -> carousel(list) != null && carousel(list).getAdapter().getItemCount() == 5);
        RecyclerView carousel = carousel(list);

        // advert 1, template 12: the browser
        tapAdvert(carousel, 0);
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // intent its own tap started.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", browser.getPackage());
        assertEquals(server.getBaseUrl() + "/page/faq", browser.getDataString());

        // advert 3, template 11: the in-app web page, whose JS bridge opens a profile
        tapAdvert(carousel, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(HLWebViewDialogActivity.class.getName(), web.getComponent().getClassName());
        // The started intent is replayed into a real HLWebViewDialogActivity to check the URL it
        // loaded and to call its About bridge method directly.
        HLWebViewDialogActivity page = Robolectric.buildActivity(HLWebViewDialogActivity.class, web).setup().get();
        assertEquals(server.getBaseUrl() + "/page/faq", shadowOf(findWebView(page)).getLastLoadedUrl());
        // About is called as the page's script would call it; idle lets the profile fragment
        // commit before it is looked up.
        page.About("10002");
        idle();
        assertNotNull(fragment(page, AboutItDialogFragment.class));
        // back on the first page leaves the web page
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // advert 4, template 13 / function 1: another member's profile
        tapAdvert(carousel, 2);
        AboutItDialogFragment profile = fragment(activity, AboutItDialogFragment.class);
        assertEquals("10002", profile.getArguments().getString("m_s_id"));

        // advert 5, template 13 / function 3: closes the store
        tapAdvert(carousel, 3);
        assertTrue(activity.isFinishing());

        // each tap reported once, by the advert's number
        waitFor(() -> server.bannerClicks("1") == 1 && server.bannerClicks("3") == 1
                && server.bannerClicks("4") == 1 && server.bannerClicks("5") == 1);
    }

    @Test
    public void lineSupportOpensTheNormalAccountAndBackCloses() throws Exception {
        login("912000103");
        // installLine must run before the tap, so the package manager already reports the chat
        // app's package when the store checks for it.
        installLine();
        HLPayStoreActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.rvAps_StoreInfo);
        waitFor(() -> !visibleRowPrices(list).isEmpty());

        click(activity.findViewById(R.id.tvAps_Line));
        // A member without VIP status gets the support account in the app-scheme URL;
        // vipLineGoesToTheVipAccount checks the VIP account for member 10001.
        assertEquals("line://ti/p/@examplesupport", shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity.findViewById(R.id.ivAps_ToolbarBack));
        assertTrue(activity.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void currencyChipShowsOnlyThatCurrencysRows() throws Exception {
        login("912000104");
        HLPayStoreActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.rvAps_StoreInfo);
        waitFor(() -> !visibleRowPrices(list).isEmpty());

        // Position 2 of the store list holds the chip row, and chip 1 is USD. Other rows are
        // hidden rather than removed, which is why visibleRowPrices filters on visibility and only
        // the one USD row remains.
        RecyclerView chips = (RecyclerView) list.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.rvVsc_StoreCurrency);
        click(chips.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvRsc_CurrencyName));
        assertEquals(List.of("USD 4.99"), visibleRowPrices(list));
    }

    @Test
    public void onePaymentTypeOpensTheBrowserAtOnce() throws Exception {
        String mid = login("912000105");
        HLPayStoreActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.rvAps_StoreInfo);
        waitFor(() -> !visibleRowPrices(list).isEmpty());
        RecyclerView chips = (RecyclerView) list.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.rvVsc_StoreCurrency);
        // Chip 2 is CNY, whose product p5 offers a single payment type, so no dialog opens and the
        // URL carries type=1 with no method parameter.
        click(chips.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tvRsc_CurrencyName));

        click(row(list, "CNY 30").findViewById(R.id.ivRsi_RhinestoneBuyBackground));
        assertNull(fragment(activity, PaymentTypePrimaryDialog.class));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", browser.getPackage());
        assertEquals(server.getBaseUrl() + "/page/pay?product=p5&type=1"
                + "&user_id=" + b64(mid) + "&token_id=" + b64(SessionStore.getDecodedPayload()),
                browser.getDataString());
    }

    @Test
    public void storeOffShowsMaintenanceInsteadOfPaying() throws Exception {
        login("912000106");
        // Set before open, so the store starts with payments off: rows still load, but a buy tap
        // yields only the maintenance dialog and no started intent.
        server.setStoreOn(false);
        HLPayStoreActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.rvAps_StoreInfo);
        waitFor(() -> !visibleRowPrices(list).isEmpty());

        click(row(list, "TWD 150").findViewById(R.id.ivRsi_RhinestoneBuyBackground));
        assertNotNull(fragment(activity, PaymentMaintenanceDialog.class));
        assertNull(fragment(activity, PaymentTypePrimaryDialog.class));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void vipLineGoesToTheVipAccount() throws Exception {
        login("912000001"); // seed member 10001: VIP
        installLine();
        HLPayStoreActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.rvAps_StoreInfo);
        waitFor(() -> !visibleRowPrices(list).isEmpty());

        click(activity.findViewById(R.id.tvAps_Line));
        assertEquals("line://ti/p/@examplevip", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // ---------------------------------------------------------------- helpers

    /** The version check and the phone login, as HLAnyLoginActivity does them. */
    private String login(String phone) throws Exception {
        // TestLogin returns the login response and only m_id is kept; the tests afterwards read
        // the member id and token from SessionStore.
        return com.cysavo.smeeth.TestLogin.login(server, phone).getString("m_id");
    }

    /**
     * setup runs create, start, post-create, resume and visible, so the activity is already on
     * screen. The controller itself is returned for the test that cycles the lifecycle.
     */
    private static ActivityController<HLPayStoreActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HLPayStoreActivity.class);
        return Robolectric.buildActivity(HLPayStoreActivity.class, intent).setup();
    }

    /**
     * Polls for up to 10 seconds of wall time, running queued main-looper work on each pass, since
     * replies come from other threads and are posted back. After the deadline it idles once more
     * and checks one last time, failing with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The short sleep gives background threads time to post their replies between idles.
            Thread.sleep(10);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        // performClick returns false when no click listener is set, so a view that ignores taps
        // fails here; idle then runs whatever the listener posted.
        assertTrue(v.performClick());
        idle();
    }

    private static void layout(RecyclerView rv) {
        // Measures at exactly 1080 wide and at most 1920 high, then lays out at the measured
        // height, so holders get bound in views that no screen pass has laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String header(RecyclerView list) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(0);
        // Null while position 0 is not yet bound, which waitFor treats as not done.
        return h == null ? null : text(h.itemView, R.id.tvVsr_RhinestoneNumber);
    }

    private static RecyclerView carousel(RecyclerView list) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(1);
        return h == null ? null : h.itemView.findViewById(R.id.rvVsa_StoreAdvertisement);
    }

    private static List<String> chipTexts(RecyclerView list) {
        // Walks every chip position in adapter order and reads each name, giving for example TWD,
        // USD, CNY.
        RecyclerView chips = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rvVsc_StoreCurrency);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < chips.getAdapter().getItemCount(); i++) {
            out.add(text(chips.findViewHolderForAdapterPosition(i).itemView, R.id.tvRsc_CurrencyName));
        }
        return out;
    }

    private static List<String> visibleRowPrices(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Starts at 3 to skip the header, carousel and chips; rows that are unbound or not VISIBLE
        // are left out, so the result is what the selected currency shows.
        for (int i = 3; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && h.itemView.getVisibility() == View.VISIBLE) {
                out.add(text(h.itemView, R.id.tvRsi_RhinestoneBuy));
            }
        }
        return out;
    }

    private static View row(RecyclerView list, String price) {
        for (int i = 3; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && h.itemView.getVisibility() == View.VISIBLE
                    && price.equals(text(h.itemView, R.id.tvRsi_RhinestoneBuy))) {
                return h.itemView;
            }
        }
        // The message lists the visible prices, so a failed lookup shows what was there instead.
        throw new AssertionError("no row " + price + " in " + visibleRowPrices(list));
    }

    private static void tapAdvert(RecyclerView carousel, int position) {
        // Scrolling first and then forcing layout binds the target advert's holder, which may lie
        // off screen in the horizontal carousel.
        carousel.scrollToPosition(position);
        layout(carousel);
        click(carousel.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivRsa_AdvertisementPicture));
    }

    private static <T extends Fragment> T fragment(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Checking isAdded and not isRemoving skips dialogs already dismissed; null means no
            // live fragment of that type.
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static android.webkit.WebView findWebView(HLWebViewDialogActivity page) {
        // The web view is taken as child 0 of the frame with id xwalk_view.
        android.view.ViewGroup frame = page.findViewById(R.id.xwalk_view);
        return (android.webkit.WebView) frame.getChildAt(0);
    }

    /** What Glide was last asked to draw into this view. */
    private static Object glideModel(View v) throws Exception {
        // Takes the Glide request stored in the view's tag and reads its private model field by
        // reflection; for a resource load this is the drawable id that the first test compares.
        Object request = v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    private static void installLine() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Only the package name is set, which is enough for a package-manager lookup of that
        // package to find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
    }

    private static String b64(String s) {
        // NO_WRAP keeps the Base64 text on one line, matching the query parameters asserted in the
        // pay URLs.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }
}
