/*
 * Static factories for TextView event streams, delegating change events to ChangeEventSource and
 * text changes to TextChangeSource.
 */
package rx.widget;

import android.widget.TextView;

import rx.EventStream;

public final class TextViewEventsKt {
    public static final EventStream<TextViewChangeEvent> changeEvents(TextView view) {
        return ChangeEventSource.create(view);
    }

    public static final EventStream<CharSequence> textChanges(TextView view) {
        return TextChangeSource.create(view);
    }
}
