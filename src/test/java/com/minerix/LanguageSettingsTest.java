/*
 * Robolectric tests of language switching and the settings screen. The drawer header's flag
 * buttons must relabel the menu and the current screen and store the choice. A switch during a
 * tour must rebuild the tour fragment with the same story argument. Settings must load the user's
 * fields from the server and save an edited age. The stored language is read back from the
 * "MineRix" preferences.
 */
package com.minerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.minerix.fragments.LocatorFragment;
import com.minerix.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingsTest extends MinerixTestBase {

    private static final String EMAIL = "demo@minerix.example";

    @Test
    public void headerFlagsSwitchMenuAndScreen() {
        MinerixActivity activity = launch();
        current(activity).getView().findViewById(R.id.create_button).performClick();
        idle();
        activity.onBackPressed();
        tapFlag(activity, R.id.language_ita);
        // Italian labels must appear on the menu and the landing login button, with "it" stored.
        // Switching back must restore the English labels and "en".
        assertEquals("Accedi", menu(activity).findItem(R.id.nav_login).getTitle().toString());
        assertEquals("Impostazioni", menu(activity).findItem(R.id.nav_settings).getTitle().toString());
        assertEquals("Accedi", text(current(activity).getView(), R.id.login_button));
        assertEquals("it", language());

        tapFlag(activity, R.id.language_eng);
        assertEquals("Login", menu(activity).findItem(R.id.nav_login).getTitle().toString());
        assertEquals("Log in", text(current(activity).getView(), R.id.login_button));
        assertEquals("en", language());
    }

    @Test
    public void switchOnTourKeepsItsStory() throws Exception {
        saveLoggedIn(EMAIL, "Anna", "Rossi");
        final MinerixActivity activity = launch();
        // Opens the first story. Its fragment holds the story as the serializable argument
        // "story".
        firstRow(activity).performClick();
        idle();
        Fragment tour = current(activity);
        Object story = tour.getArguments().getSerializable("story");
        assertNotNull(story);

        tapFlag(activity, R.id.language_ita);
        assertTrue(current(activity) instanceof LocatorFragment);
        // The switch must replace the tour fragment with a new instance that receives the very
        // same story object.
        assertNotSame(tour, current(activity));
        assertSame(story, current(activity).getArguments().getSerializable("story"));
    }

    @Test
    public void settingsLoadsAndSavesExtras() throws Exception {
        saveLoggedIn(EMAIL, "Anna", "Rossi");
        // Italian is stored before launch, so the settings screen must select the Italian flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("MineRix", 0).edit()
                .putString("language", "it").commit();
        final MinerixActivity activity = launch();
        pick(activity, R.id.nav_settings);
        final View root = current(activity).getView();
        assertTrue(current(activity) instanceof SettingsFragment);
        // The fields are filled from a background request, so wait for the first name before
        // checking the rest.
        waitFor(() -> text(root, R.id.edit_first_name).equals("Anna"));
        assertEquals("Rossi", text(root, R.id.edit_last_name));
        assertEquals("34", text(root, R.id.edit_age));
        assertTrue(root.findViewById(R.id.flag_italy).isSelected());
        assertFalse(root.findViewById(R.id.flag_english).isSelected());

        ((EditText) root.findViewById(R.id.edit_age)).setText("35");
        root.findViewById(R.id.save_button).performClick();
        // Saving must update the server's user record and leave the stored language unchanged.
        waitFor(() -> "35".equals(sServer.users().get(EMAIL).get("age")));
        assertEquals("it", language());
        // Waits until no shown dialog is still open, so the save flow's dialogs have closed before
        // the test ends.
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        // Restores the age on the server record, which other tests share because sServer is
        // static.
        sServer.users().get(EMAIL).put("age", "34");
    }

    /**
     * The flags live in the navigation header view, not in the menu. idle then runs the fragment
     * work the tap posted.
     */
    private static void tapFlag(MinerixActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id).performClick();
        idle();
    }

    private static String language() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MineRix", 0).getString("language", "");
    }
}
