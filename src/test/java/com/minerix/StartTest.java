/*
 * Two Robolectric checks on a freshly launched MinerixActivity: the logged-out start state
 * (landing fragment, which drawer items show, no stored email) and how the title view shows text
 * containing a "|".
 */
package com.minerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import com.minerix.fragments.LandingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends MinerixTestBase {

    @Test
    public void startsLoggedOutOnLanding() {
        MinerixActivity activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container)
                instanceof LandingFragment);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertFalse(menu.findItem(R.id.nav_tales).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
        // The empty default means this passes when no email is stored and also when an empty one
        // is.
        assertEquals("", activity.getSharedPreferences("MineRix", 0).getString("email", ""));
    }

    @Test
    public void customTextShowsNewTextInAsManySegmentsAsGiven() {
        TextView title = launch().findViewById(R.id.title);
        title.setText("Minerix|Firenze");
        // The "|" is not shown: "Minerix|Firenze" appears as the two segments joined,
        // "MinerixFirenze".
        assertEquals("MinerixFirenze", title.getText().toString());
    }
}
