/*
 * Runs RenMaiBusinessActivity under Robolectric and checks its two ways out. Tapping a list row
 * finishes with RESULT_OK and that row's business string. The title's left button finishes as
 * cancelled, with a doNotFinish flag in the result.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RenMaiBusinessActivityTest {

    @Test
    public void tappingABusinessReturnsIt() {
        RenMaiBusinessActivity activity = Robolectric.buildActivity(RenMaiBusinessActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.group_list);
        // The list must hold one row per entry of the business_value resource, whose entries are
        // separated by the 、 character.
        String[] values = activity.getString(R.string.business_value).split("、");
        assertEquals(values.length, list.getAdapter().getCount());

        // Position 2 is the third row, so the returned B_VALUE has to equal values[2].
        shadowOf(list).performItemClick(2);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(values[2], shadow.getResultIntent().getStringExtra(RenMaiBusinessActivity.B_VALUE));
    }

    @Test
    public void backButtonLeavesCancelledWithDoNotFinish() {
        ActivityController<RenMaiBusinessActivity> controller = Robolectric.buildActivity(RenMaiBusinessActivity.class).setup();
        RenMaiBusinessActivity activity = controller.get();
        // Only a click on the title's left button is simulated here, not the system back key; it
        // must still finish the activity, with the flag set in the result intent.
        activity.findViewById(R.id.title_left_btn).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getBooleanExtra("doNotFinish", false));
    }
}
