/*
 * Checks that HLConstraintRadioGroup keeps exactly one RadioButton checked and reports each change
 * to its listener.
 */
package com.cysavo.smeeth.logic.xmltool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RadioButton;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HLConstraintRadioGroupTest {

    /** The gender choice: tapping "female" after "male" leaves only "female" checked. */
    @Test
    public void checkingOneButtonUnchecksTheOtherAndTellsTheListener() {
        Context context = ApplicationProvider.getApplicationContext();
        HLConstraintRadioGroup group = new HLConstraintRadioGroup(context);
        RadioButton male = new RadioButton(context);
        RadioButton female = new RadioButton(context);
        group.addView(male);
        group.addView(female);
        // The list collects every id the listener receives, in order.
        final List<Integer> checkedIds = new ArrayList<>();
        group.setOnCheckedChangeListener(new HLConstraintRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(HLConstraintRadioGroup g, int checkedId) {
                checkedIds.add(checkedId);
            }
        });

        // Each click reports the newly checked id once. The listener therefore sees two ids in
        // click order, and the first button ends up unchecked.
        male.performClick();
        female.performClick();

        assertFalse(male.isChecked());
        assertTrue(female.isChecked());
        assertEquals(Arrays.asList(male.getId(), female.getId()), checkedIds);
    }
}
