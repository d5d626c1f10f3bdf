/*
 * Static clicks entry points for a View that forward to DefaultClicks and ClickEvents without
 * adding logic of their own.
 */
package rx.view;

import android.view.View;

import e.a.h_2;

public final class ViewClicksKt {
    public static final h_2<kotlin.c_2> clicks(View view) {
        return DefaultClicks.create(view);
    }

    /**
     * Passes the handled callback straight to ClickEvents.create.
     */
    public static final h_2<kotlin.c_2> clicks(View view, kotlin.d.a.a_2<Boolean> handled) {
        return ClickEvents.create(view, handled);
    }

    public static h_2 clicks$default(View view, kotlin.d.a.a_2 handled, int mask, Object marker) {
        return ClickEvents.create$default(view, handled, mask, marker);
    }

    /**
     * Calls clicks$default with a null handled callback, mask 1 and a null marker, so
     * ClickEvents.create$default decides what the missing callback means.
     */
    public static final h_2<kotlin.c_2> clicksDefault(View view) {
        return clicks$default(view, null, 1, null);
    }
}
