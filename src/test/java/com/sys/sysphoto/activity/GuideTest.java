/*
 * Runs the first-run guide under Robolectric, reaching it the way the app does: through the intent
 * that SplashActivity starts. The test pages through the ViewPager and, after each page change,
 * uses assertBigDot to check that only the current page's dot is drawn large.
 */
package com.sys.sysphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sys.sysphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /** Three pages, the big dot follows the page, and the last page's button opens the login chooser. */
    @Test
    public void dotsFollowThePagesAndTheLastPageOpensTheLoginChooser() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Built from the splash screen's started intent rather than a bare intent, so the test
        // also depends on the splash screen starting the guide.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.my_viewpager);
        // The guide has three pages, which matches the three dots that assertBigDot checks.
        assertEquals(3, pager.getAdapter().getCount());
        assertBigDot(guide, 0);
        pager.setCurrentItem(1);
        assertBigDot(guide, 1);
        pager.setCurrentItem(2);
        assertBigDot(guide, 2);
        guide.findViewById(R.id.btn_enter).performClick();
        assertEquals(LoginChooseActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    private static void assertBigDot(GuideActivity guide, int page) {
        // Page changes can post work to the main looper, so the looper is drained first; otherwise
        // the dots could still show the previous page.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout dots = (LinearLayout) guide.findViewById(R.id.ll);
        // The loop runs from 0 to 2; for page 1, dot 1 must be big_circle while dots 0 and 2 must
        // be small_circle.
        for (int i = 0; i < 3; i++) {
            ImageView dot = (ImageView) dots.getChildAt(i);
            // getCreatedFromResId gives the drawable resource each dot was inflated from, which is
            // how the test tells big from small.
            assertEquals("dot " + i, i == page ? R.drawable.big_circle : R.drawable.small_circle,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }
}
