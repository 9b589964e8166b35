/*
 * Robolectric tests of the stories list for a logged-in user. The first checks the rows, their
 * image and data against what sServer serves, then taps a row; the second stops sServer and checks
 * the list opens again with the same content and a tap still opens the tour.
 */
package com.minerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.minerix.fragments.LocatorFragment;
import com.minerix.services.StoryDetailsResponse;
import com.minerix.utils.SessionDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoryListTest extends MinerixTestBase {

    /**
     * Shared check for a row tap: the newest dialog's title must be the start_title string, the
     * current fragment a LocatorFragment, and its "story" argument must hold the expected city and
     * number of checkpoints.
     */
    private static void tapOpensTheTour(MinerixActivity activity, View row, String city, int checkpoints) {
        row.performClick();
        idle();
        assertEquals(activity.getString(R.string.start_title), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title));
        StoryDetailsResponse story = (StoryDetailsResponse) current(activity).getArguments().getSerializable("story");
        assertTrue(current(activity) instanceof LocatorFragment);
        assertEquals(city, story.city);
        assertEquals(checkpoints, story.checkpoint_data.size());
    }

    @Test
    public void listsTheStoryAndOpensTheTour() throws Exception {
        saveLoggedIn("demo@minerix.example", "Anna", "Rossi");
        MinerixActivity activity = launch();
        View row = firstRow(activity);
        assertEquals("Florence", text(row, R.id.place_city));
        // The stored image field is the full URL on sServer, its base followed by
        // files/florence.png.
        assertEquals(sServer.base() + "files/florence.png", SessionDataManager.getInstance().getStoryDetailsResponses().get(0).image);
        assertNotNull(((ImageView) row.findViewById(R.id.place_image)).getDrawable());
        // The reply holds two stories, matching the two rows, Florence first and Siena second.
        assertEquals(2, SessionDataManager.getInstance().getStoriesResponse().stories.size());
        assertEquals("Siena", text(row(activity, 1), R.id.place_city));
        tapOpensTheTour(activity, row, "Florence", 3);
    }

    @Test
    public void secondVisitUsesTheCache() throws Exception {
        saveLoggedIn("demo@minerix.example", "Anna", "Rossi");
        MinerixActivity activity = launch();
        String description = text(firstRow(activity), R.id.place_description);
        // Row 1 is reached while sServer still runs; the later tap on it has to work with sServer
        // gone.
        row(activity, 1);
        // With sServer stopped and cleared, any further request to it fails, so the list and the
        // tour opened below must come from data kept since the first visit.
        sServer.stop();
        sServer = null;
        pick(activity, R.id.nav_tales);
        View row = firstRow(activity);
        assertEquals(description, text(row, R.id.place_description));
        tapOpensTheTour(activity, row(activity, 1), "Siena", 2);
    }
}
