package com.cysavo.smeeth;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the app the way its host does: launches the manifest's launcher activity under Robolectric,
 * optionally types into and clicks views named by id, and prints the screen (view tree with texts).
 *
 * <pre>
 *   mvn -q test -Dtest=RunApp                                   # excluded from the normal test run
 *   mvn -q test -Dtest=RunApp -Dclick=tvVlsPhoneNumberLoginGroup,tvVplVerificationCodeSend,tvVplPhoneNumberLogin \
 *       -Dtype=aetVplPhoneNumberInput=912000001,aetVplVerificationCodeInput=sms
 * </pre>
 * -Dtype takes id=text pairs separated by commas; -Dclick takes ids, clicked in order. Each pair is
 * typed before the first click (or at the end) at which its view is on screen; the text "sms" is
 * the verification code the stand-in server last sent (as an SMS would bring it), typed once sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void launch() throws Exception {
        // The stand-in for the app's servers (stubs/server), on 127.0.0.1; the setting points the
        // app's first call at it.
        StubServer server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
        System.out.println("Stub server at " + server.getBaseUrl());
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Launching " + activityClass.getName());

        try (ActivityController<? extends Activity> controller =
                     Robolectric.buildActivity(activityClass, intent).setup()) {
            Activity activity = controller.get();
            idle();
            List<String> pending = new ArrayList<>();
            for (String pair : System.getProperty("type", "").split(",")) {
                if (pair.contains("=")) pending.add(pair);
            }
            boolean clicked = false;
            for (String idName : System.getProperty("click", "").split(",")) {
                if (idName.isBlank()) continue;
                type(activity, pending, server);
                System.out.println("click @id/" + idName.trim() + " -> " + find(activity, idName.trim()).performClick());
                clicked = true;
                idle();
            }
            type(activity, pending, server);
            idle();
            // Follow the screens the app opens itself (e.g. login -> main screen), as the host would,
            // handing a screen opened for a result its result when it finishes.
            Activity shown = activity;
            for (ShadowActivity.IntentForResult next = awaitStart(shown, clicked);
                 next != null && next.intent.getComponent() != null;
                 next = awaitStart(shown, clicked && shown == activity)) {
                System.out.println("-> " + next.intent.getComponent().getClassName());
                Activity opened = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), next.intent).setup().get();
                idle();
                if (next.requestCode >= 0 && opened.isFinishing()) {
                    System.out.println("<- result " + shadowOf(opened).getResultCode());
                    shadowOf(shown).receiveResult(next.intent, shadowOf(opened).getResultCode(),
                            shadowOf(opened).getResultIntent());
                    idle();
                    continue;
                }
                shown = opened;
            }
            dump(shown.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialog --");
                dump(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    /** Types the pending id=text pairs whose views are on screen ("sms": the code the server sent). */
    private static void type(Activity activity, List<String> pending, StubServer server) throws InterruptedException {
        for (Iterator<String> it = pending.iterator(); it.hasNext(); ) {
            String[] parts = it.next().split("=", 2);
            View view = find(activity, parts[0].trim());
            String text = "sms".equals(parts[1]) ? server.latestVerificationCode() : parts[1];
            if (!view.isShown() || text == null) continue;
            ((EditText) view).setText(text);
            System.out.println("type @id/" + parts[0].trim() + " <- " + text);
            it.remove();
            idle();
        }
    }

    /** The next screen the app started; after clicks, waits up to 10 s for the app's replies to start one. */
    private static ShadowActivity.IntentForResult awaitStart(Activity activity, boolean wait) throws InterruptedException {
        for (int i = 0; i < (wait ? 5 : 1); i++) {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) return next;
            idle();
        }
        return null;
    }

    /** Lets the main looper run, with time for the app's background requests to answer. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null) view = dialog.findViewById(id);
        assertNotNull("no view with id " + idName, view);
        return view;
    }

    private static void dump(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" @id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // id without a resource name
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" (hidden)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
