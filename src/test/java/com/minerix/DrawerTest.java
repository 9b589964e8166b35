/*
 * Robolectric tests of the drawer entries and back navigation. They cover the credits list and its
 * link taps, downloading a served file, sending feedback, the share chooser, and back presses from
 * registration and landing. Screens are opened through pick, which calls the drawer callback.
 * Results are checked through the started-activity shadow, the latest toast, and the files written
 * to external storage.
 */
package com.minerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.minerix.fragments.LandingFragment;
import com.minerix.fragments.PlaceSelectorFragment;
import com.minerix.fragments.RegisterFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends MinerixTestBase {

    @Test
    public void creditsListRowsAndOpenLinks() {
        MinerixActivity activity = launch();
        pick(activity, R.id.nav_credits);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // An exact measure and layout make the RecyclerView create row views. With 10000 px of
        // height, all seven expected rows are laid out, so getChildCount counts them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        assertEquals(7, list.getChildCount());
        View paolo = list.getChildAt(1);
        assertEquals("Paolo Ferri", text(paolo, R.id.name));
        assertEquals("App Developer", text(paolo, R.id.role));
        assertEquals("Nicola Andrea Galli Santoro", text(list.getChildAt(6), R.id.name));

        // Tapping a row's link must fire ACTION_VIEW for its URL; tapping row 0's link must start
        // no activity.
        paolo.findViewById(R.id.link).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.developer.example", view.getDataString());
        list.getChildAt(0).findViewById(R.id.link).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsServedFileInsideMinerixOnly() throws Exception {
        MinerixActivity activity = launch();
        String url = sServer.base() + "files/guide.html";
        // The first name points outside the Minerix folder and must not appear there; the plain
        // name must be saved under Minerix.
        activity.downloadFile(url, "../escaped.html");
        activity.downloadFile(url, "guide.html");
        final byte[] expected = Files.readAllBytes(new File("stubs/server/files/guide.html").toPath());
        final File saved = new File(Environment.getExternalStorageDirectory(), "Minerix/guide.html");
        // Downloads finish in the background, so poll until the saved file reaches the source
        // length before comparing bytes.
        waitFor(() -> saved.length() == expected.length);
        assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.html").exists());
    }

    @Test
    public void feedbackIsSentThankedAndClosed() throws Exception {
        // Feedback carries the session email, so a logged-in session is saved first.
        saveLoggedIn("demo@minerix.example", "Anna", "Rossi");
        MinerixActivity activity = launch();
        pick(activity, R.id.nav_send);
        ((EditText) activity.findViewById(R.id.feedback_message)).setText("Bella passeggiata, città stupenda");
        activity.findViewById(R.id.feedback_send).performClick();
        // Success returns to the place selector. The last feedback recorded by the server must
        // carry the email and the non-ASCII message unchanged.
        waitFor(() -> current(activity) instanceof PlaceSelectorFragment);
        Map<String, Object> sent = sServer.feedback().get(sServer.feedback().size() - 1);
        assertEquals("demo@minerix.example", sent.get("email"));
        assertEquals("Bella passeggiata, città stupenda", sent.get("message"));
        assertEquals(activity.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersShareTextThroughChooser() {
        MinerixActivity activity = launch();
        pick(activity, R.id.nav_share);
        // Share must start a chooser that wraps a send intent carrying the share_text string.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backReturnsFromRegisterThenClosesFromLanding() {
        MinerixActivity activity = launch();
        activity.findViewById(R.id.create_button).performClick();
        idle();
        assertTrue(current(activity) instanceof RegisterFragment);
        // The first back press pops register to landing without finishing. The second, from
        // landing, finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof LandingFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
