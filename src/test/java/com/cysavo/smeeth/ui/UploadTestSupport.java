package com.cysavo.smeeth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cysavo.smeeth.R;

import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * What the capture and upload tests share: the stand-in server with a logged-in member, a test
 * clock for the app's Rx timers, and waiting for replies on the main looper.
 */
final class UploadTestSupport {

    /**
     * The clock behind Schedulers.computation(). A period of 0 ("as often as possible", used for
     * a one-off delay the app cuts with take(1)) ticks each millisecond here, so the clock can
     * move on.
     */
    static final class Clock extends Scheduler {
        private final TestScheduler time = new TestScheduler();

        @Override
        public Worker createWorker() {
            return time.createWorker();
        }

        @Override
        public long now(TimeUnit unit) {
            return time.now(unit);
        }

        @Override
        public Disposable schedulePeriodicallyDirect(Runnable run, long initialDelay, long period, TimeUnit unit) {
            if (period > 0) {
                return super.schedulePeriodicallyDirect(run, initialDelay, period, unit);
            }
            return super.schedulePeriodicallyDirect(run, unit.toMillis(initialDelay), 1, TimeUnit.MILLISECONDS);
        }

        /** Runs what is due now. */
        void tick() {
            time.triggerActions();
            idle();
        }

        /** Moves the clock on and lets the main thread run what it posted. */
        void pass(long seconds) {
            for (long i = 0; i < seconds * 10; i++) {
                time.advanceTimeBy(100, TimeUnit.MILLISECONDS);
                idle();
            }
        }
    }

    StubServer server;
    final Clock clock = new Clock();

    void start() throws Exception {
        server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    void stop() {
        RxJavaPlugins.reset();
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies come from other threads). */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** One call's reply body (or its error code after "!"). */
    static final class Reply implements ApiClient.ResponseCallback {
        volatile String body;

        @Override
        public void onSuccess(String body) {
            this.body = body;
        }

        @Override
        public void onError(String code, String msg) {
            this.body = "!" + code;
        }

        JSONObject data() throws Exception {
            until(() -> body != null);
            assertNotNull(body);
            assertTrue(body, !body.startsWith("!"));
            return new JSONObject(body).getJSONObject("returnData");
        }
    }

    /** The version check, then the phone login the way HLAnyLoginActivity does them. */
    String login(String phone) throws Exception {
        return com.cysavo.smeeth.TestLogin.login(server, phone).getString("m_id");
    }

    /** Runs the crop screen the activity started, hands its result back and says the asked ratio. */
    static float crop(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), started.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, started).setup().get();
        shadowOf(cropper).clickMenuItem(1);
        shadow.receiveResult(started, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        return started.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0) / started.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 1);
    }

    /** The text of the app's last notice toast. */
    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvVtn_NoticeText)).getText()
                .toString();
    }

    /** The messages of the logged-in member's room with another member, from the server. */
    static JSONArray roomMessages(String mid, String other) throws Exception {
        Reply history = new Reply();
        ApiClient.getInstance().fetchReplies(mid, other, "0", "10", SessionStore.getDecodedPayload(), history);
        JSONArray groups = history.data().getJSONArray("list");
        return groups.getJSONObject(groups.length() - 1).getJSONArray("msg_list");
    }
}
