/*
 * Checks LocalStorage's values that expire and its reading of objects that ACache wrote, both
 * under Robolectric's application context.
 */
package com.cysavo.smeeth.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The login screen keeps "don't show today" for 86400 s; here 1 s. */
    @Test
    public void valueWithExpiryReadsAsAbsentAfterItsTime() throws InterruptedException {
        LocalStorage storage = LocalStorage.getInstance(context);
        // The third argument is the lifetime in seconds, so a read after 1.1 s finds nothing.
        storage.put("todayNotShowUploadAlertDialogKey", "0", 1);
        assertEquals("0", storage.get("todayNotShowUploadAlertDialogKey"));
        Thread.sleep(1100);
        assertNull(storage.get("todayNotShowUploadAlertDialogKey"));
    }

    /** The recent-search list: RecentSearchAdapter saves with ACache, the search dialog reads it. */
    @Test
    public void readObjectReadsWhatACachePut() {
        // The whole list, including its empty first entry, must come back equal after the round
        // trip.
        ArrayList<String> recent = new ArrayList<>(Arrays.asList("", "cat", "dog"));
        ACache.get(context).put("searchRecentSave", recent);
        assertEquals(recent, LocalStorage.getInstance(context).readObject("searchRecentSave"));
    }
}
