/*
 * Robolectric tests that lay out a full-screen RecyclerView whose ColumnGridLayoutManager is asked
 * for three columns, under different screen qualifiers, and check the span count it settles on.
 */
package com.belnovo.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Shows a full-width grid of three columns and returns its span count once laid out. */
    private static int spanCountShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout pass, so the manager has seen its width
        // before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void sidewaysTabletGetsColumnsOfTheUprightWidth() {
        // Upright, this tablet is 800dp wide with three columns of about 267dp; sideways it is
        // 1280dp wide, and the expected 5 keeps columns close to that width.
        assertEquals(5, spanCountShown());
    }

    @Test
    public void uprightTabletAndPhoneKeepTheirSpanCount() {
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-mdpi");
        assertEquals(3, spanCountShown());
        // A landscape phone keeps three columns, as does the upright tablet.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
        assertEquals(3, spanCountShown());
    }
}
