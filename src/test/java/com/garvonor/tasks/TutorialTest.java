/*
 * Checks the tutorial's pager and its final Get started button. openLastPage opens the activity,
 * checks for six pages and a circle indicator, jumps to the last page, taps Get started and
 * requires the activity to finish. The two tests then check which screen, if any, it starts,
 * depending on the "finishAfter" extra.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.garvonor.tasks.tutorial.TutorialActivity;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2: the tutorial's pages, and where Get started leads. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private static TutorialActivity openLastPage(Intent intent) {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertTrue(tutorial.findViewById(R.id.tutorial_pager_indicator) instanceof CirclePageIndicator);
        // The jump is made without a smooth scroll. Idling the main looper then runs the pending
        // work, so the last page is in place before its button is clicked.
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        tutorial.findViewById(R.id.tutorial_7_get_started).performClick();
        assertTrue(tutorial.isFinishing());
        return tutorial;
    }

    @Test
    public void getStartedGoesBackToTheStart() {
        TutorialActivity tutorial = openLastPage(new Intent());
        // Without extras, finishing also starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void replayedFromHelpItOnlyCloses() {
        TutorialActivity tutorial = openLastPage(new Intent().putExtra("finishAfter", true));
        // With finishAfter set, the tutorial starts nothing and only finishes.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }
}
