package com.cysavo.smeeth.logic;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a post's upload time ("yyyy-MM-dd HH:mm:ss") into how long ago it was: just now,
 * minutes, hours or days; from 30 days on, the date itself.
 */
public class TimeAgoFormatter {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public CharSequence formatRelativeTime(String datetime) {
        return formatRelativeTime(datetime, System.currentTimeMillis());
    }

    CharSequence formatRelativeTime(String datetime, long now) {
        Date time;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(datetime);
        } catch (ParseException | NullPointerException e) {
            // Text that is not a time is shown as it came.
            return datetime == null ? "" : datetime;
        }
        // A time ahead of the clock counts as just now.
        long elapsed = Math.max(0, now - time.getTime());
        if (elapsed < MINUTE) {
            return HLApplication.getInstance().getString(R.string.timeAgoJustNow);
        } else if (elapsed < HOUR) {
            return HLApplication.getInstance().getString(R.string.timeAgoMinutes, (int) (elapsed / MINUTE));
        } else if (elapsed < DAY) {
            return HLApplication.getInstance().getString(R.string.timeAgoHours, (int) (elapsed / HOUR));
        } else if (elapsed < 30 * DAY) {
            return HLApplication.getInstance().getString(R.string.timeAgoDays, (int) (elapsed / DAY));
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(time);
    }
}
