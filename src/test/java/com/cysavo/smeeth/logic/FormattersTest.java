/*
 * Checks TimeAgoFormatter's relative-time buckets and DateConverter's pattern-to-pattern
 * conversion, using fixed dates and offsets.
 */
package com.cysavo.smeeth.logic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

    @Test
    public void timeAgoCountsWholeMinutesHoursAndDays() throws Exception {
        // The upload time is parsed with the same pattern and default locale as the input string,
        // so the offsets below are exact. 59 s stays in the first bucket, 5 min 30 s counts as 5
        // whole minutes, and 30 days falls back to the plain date.
        long upload = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .parse("2024-05-01 10:00:00").getTime();
        TimeAgoFormatter formatter = new TimeAgoFormatter();
        assertEquals("剛剛", formatter.formatRelativeTime("2024-05-01 10:00:00", upload + 59_000L).toString());
        assertEquals("5分鐘前", formatter.formatRelativeTime("2024-05-01 10:00:00", upload + 5 * 60_000L + 30_000L).toString());
        assertEquals("3小時前", formatter.formatRelativeTime("2024-05-01 10:00:00", upload + 3 * 3_600_000L).toString());
        assertEquals("2天前", formatter.formatRelativeTime("2024-05-01 10:00:00", upload + 2 * 86_400_000L).toString());
        assertEquals("2024-05-01", formatter.formatRelativeTime("2024-05-01 10:00:00", upload + 30 * 86_400_000L).toString());
    }

    @Test
    public void dateConverterReformatsAPostDate() {
        // The seconds are dropped, and the month and day keep their leading zeros.
        assertEquals("03月05日 08:07", DateConverter.getInstance()
                .convertDateFormat("2024-03-05 08:07:09", "yyyy-MM-dd HH:mm:ss", "MM月dd日 HH:mm"));
    }
}
