/*
 * Robolectric tests of the guided tour. Each test logs in, stores a saved chapter index, opens the
 * first story and waits for its map, then feeds GPS fixes and clicks. It checks the markers and
 * rows, the route drawn to the next checkpoint, which audio assets are playing, the icons and the
 * markerIndex preference. Every MediaPlayer made is recorded in players, and every source lasts
 * one second of looper time, so finishAudio ends whatever is playing.
 */
package com.minerix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.minerix.customviews.CustomDialog;
import com.minerix.fragments.LocatorFragment;
import com.minerix.fragments.PlaceSelectorFragment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TourTest extends MinerixTestBase {

    /**
     * Every MediaPlayer created during a test, in creation order, added by the create listener set
     * in media; playing searches this list.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The same preferences file the app reads; markerIndex holds the chapter the tour resumes
     * from.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MineRix", 0);
    private MinerixActivity activity;
    private GoogleMap map;
    private ListView list;
    private ImageView play;

    @Before
    public void media() {
        // A player's source is named by the asset's offset, so it can be told which asset it plays.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each source reports a 1000 ms duration, so finishAudio's 1500 ms always runs a track to
        // its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // ASSERT makes a player call in the wrong state fail the test instead of being
            // ignored.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(player);
        });
    }

    /**
     * savedIndex is written before launch so the tour opens as if that chapter had been reached
     * before. map is filled by a callback that arrives later on the main thread, hence waitFor;
     * map must be null beforehand or the wait ends at once.
     */
    private void openTour(int savedIndex) throws Exception {
        saveLoggedIn("demo@minerix.example", "Anna", "Rossi");
        prefs.edit().putInt("markerIndex", savedIndex).commit();
        activity = launch();
        firstRow(activity).performClick();
        idle();
        LocatorFragment tour = (LocatorFragment) current(activity);
        ((SupportMapFragment) tour.getChildFragmentManager().getFragments().get(0)).getMapAsync(m -> map = m);
        waitFor(() -> map != null);
        list = activity.findViewById(R.id.list);
        play = activity.findViewById(R.id.play);
    }

    /**
     * Enables the GPS provider and hands one fix to LocationManager; GoogleMap's GPS listener
     * passes it to the map's location listener, and idle runs what the app does in reply.
     */
    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The current time is set so the fix carries a real timestamp instead of zero.
        l.setTime(System.currentTimeMillis());
        LocationManager lm = activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** Waits for the route ending at the given latitude, the checkpoint's, and returns its points. */
    private List<LatLng> routeTo(double lat) throws Exception {
        // Waits for exactly one polyline whose last point lies within 1e-6 degrees of the
        // checkpoint's latitude; for example routeTo(43.7731) is met once the route to the first
        // checkpoint is drawn.
        waitFor(() -> map.getPolylines().size() == 1
                && Math.abs(last(map.getPolylines().get(0).getPoints()).latitude - lat) < 1e-6);
        return map.getPolylines().get(0).getPoints();
    }

    private static LatLng last(List<LatLng> points) {
        return points.get(points.size() - 1);
    }

    /** Whether a started player plays one of the assets. */
    private boolean playing(String... assets) throws Exception {
        for (String asset : assets) {
            AssetFileDescriptor fd = activity.getAssets().openFd(asset);
            // The DataSource is built from the asset's descriptor the same way as the app's
            // player's, so equals compares two names made by the same transform.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            for (MediaPlayer p : players) {
                // Only players in the STARTED state count; paused, stopped or finished ones do
                // not.
                if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED && source.equals(shadowOf(p).getDataSource())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int res(View v) {
        // Icons are compared by the drawable resource id that Robolectric records when a drawable
        // is made from a resource.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private View row(int position, int id) {
        // A fresh row is built from the adapter, so it reflects the adapter's current data even if
        // the list has not been laid out.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private void finishAudio() {
        // 1500 ms of main-looper time is more than the 1000 ms every source lasts, so the track
        // completes and its completion handling runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void opensWithMarkersRowsAndRouteToFirstCheckpoint() throws Exception {
        openTour(0);
        assertEquals(3, map.getMarkers().size());
        assertEquals(3, list.getAdapter().getCount());
        // A fix away from the checkpoint: the route must start at this fix (43.7770) and end at
        // the first checkpoint (43.7731, 11.2558), with points between them.
        fix(43.7770, 11.2600);
        List<LatLng> points = routeTo(43.7731);
        assertEquals(11.2558, last(points).longitude, 1e-6);
        assertEquals(43.7770, points.get(0).latitude, 1e-6);
        assertTrue(points.size() > 2);
    }

    @Test
    public void enteringPlaysTheChapterAndItsEndLeadsOn() throws Exception {
        openTour(0);
        fix(43.7770, 11.2600);
        routeTo(43.7731);
        // About 8 m from the first checkpoint, well inside the entry distance, so the play button
        // turns green.
        fix(43.7731, 11.2559);
        assertEquals(R.drawable.play_voice_green, res(play));
        play.performClick();
        assertEquals(R.drawable.pause_white, res(play));
        assertTrue(playing("en/chapter_1.m4a"));
        assertEquals(R.drawable.listening, res(row(0, R.id.icon)));
        finishAudio();
        // Once chapter 1 ends, markerIndex moves to 1, the background track starts and the route
        // now leads to the second checkpoint at 43.7714.
        assertEquals(1, prefs.getInt("markerIndex", 0));
        assertTrue(playing("background_long.m4a"));
        routeTo(43.7714);
        // A fix on the way, then one a few metres from the second checkpoint, which must enable
        // play and start chapter 2.
        fix(43.7720, 11.2550);
        fix(43.7714, 11.2541);
        assertEquals(R.drawable.play_voice_green, res(play));
        assertTrue(play.isEnabled());
        play.performClick();
        assertTrue(playing("en/chapter_2.m4a"));
    }

    @Test
    public void movingAwayFromTheCheckpointPlaysAReminder() throws Exception {
        openTour(0);
        fix(43.7770, 11.2600);
        routeTo(43.7731);
        // Closer to the checkpoint, then back out to the starting fix, which counts as moving
        // away.
        fix(43.7740, 11.2570);
        fix(43.7770, 11.2600);
        // Any of the ten reminder assets passes, so the test does not depend on which one is
        // chosen.
        String[] reminders = new String[10];
        for (int i = 0; i < 10; i++) {
            reminders[i] = "en/orientamento_" + (i + 1) + ".m4a";
        }
        assertTrue(playing(reminders));
    }

    @Test
    public void listInfoMuteAndShare() throws Exception {
        openTour(0);
        fix(43.7770, 11.2600);
        routeTo(43.7731);
        // Tapping row 1 plays chapter 2 with no fix at its checkpoint; that row shows the
        // listening icon and row 0 the arrow.
        list.performItemClick(null, 1, 1);
        assertTrue(playing("en/chapter_2.m4a"));
        assertEquals(R.drawable.listening, res(row(1, R.id.icon)));
        assertEquals(R.drawable.arrow_right, res(row(0, R.id.icon)));
        finishAudio();
        // After the tapped chapter ends, markerIndex is the index after it, 2 here, not one past
        // the chapter heard before.
        assertEquals(2, prefs.getInt("markerIndex", 0));
        list.performItemClick(null, 0, 0);
        assertTrue(playing("en/chapter_1.m4a"));

        // The info button opens a CustomDialog whose "title" argument is the first checkpoint's
        // name; every fragment is searched since the dialog is not the current one.
        row(0, R.id.info).performClick();
        idle();
        boolean shown = false;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            shown |= f instanceof CustomDialog && "Piazza del Duomo".equals(f.getArguments().getString("title"));
        }
        assertTrue(shown);

        // Chapter 1 is finished first so that the background track is what mute stops and starts
        // again.
        finishAudio();
        ImageView mute = activity.findViewById(R.id.mute);
        mute.performClick();
        assertEquals(R.drawable.unmute_white, res(mute));
        assertFalse(playing("background_long.m4a"));
        mute.performClick();
        assertEquals(R.drawable.mute_white, res(mute));
        assertTrue(playing("background_long.m4a"));

        // Share starts a chooser whose wrapped intent carries the share_default string as its
        // text.
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_default), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listTapBeforeAnyFixRoutesOnFromTheFirstFix() throws Exception {
        openTour(0);
        // A row tapped before any fix still plays its chapter and moves markerIndex, so the first
        // fix routes to the second checkpoint at 43.7714.
        list.performItemClick(null, 0, 0);
        assertTrue(playing("en/chapter_1.m4a"));
        finishAudio();
        assertEquals(1, prefs.getInt("markerIndex", 0));
        fix(43.7770, 11.2600);
        routeTo(43.7714);
    }

    @Test
    public void chapterThatCannotPlayLeadsOn() throws Exception {
        // The IOException is tied to chapter 1's DataSource before the tour opens, so giving that
        // source to a player throws; the tour must still move markerIndex to 1, start the
        // background and route to the second checkpoint.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("en/chapter_1.m4a");
        ShadowMediaPlayer.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new IOException("unreadable"));
        openTour(0);
        fix(43.7770, 11.2600);
        routeTo(43.7731);
        fix(43.7731, 11.2559);
        play.performClick();
        assertEquals(1, prefs.getInt("markerIndex", 0));
        assertTrue(playing("background_long.m4a"));
        routeTo(43.7714);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void savedChapterAsksToContinueOrRestart() throws Exception {
        // With chapter 2 saved, the positive answer keeps it, so the route leads to the third
        // checkpoint at 43.7696.
        openTour(2);
        answer(DialogInterface.BUTTON_POSITIVE);
        fix(43.7770, 11.2600);
        routeTo(43.7696);

        freshSession();
        // map is cleared so openTour waits for the new tour's map instead of ending at once on the
        // old one.
        map = null;
        openTour(2);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer restarts: markerIndex is reset to 0 and the route leads to the first
        // checkpoint.
        assertEquals(0, prefs.getInt("markerIndex", -1));
        fix(43.7770, 11.2600);
        routeTo(43.7731);
    }

    @Test
    public void afterTheLastChapterTheStoryListComesBack() throws Exception {
        openTour(0);
        fix(43.7770, 11.2600);
        routeTo(43.7731);
        // Tapping the last of three rows plays chapter 3; when it ends markerIndex becomes 3, one
        // past the last row, and the story list is shown again.
        list.performItemClick(null, 2, 2);
        assertTrue(playing("en/chapter_3.m4a"));
        finishAudio();
        idle();
        assertTrue(current(activity) instanceof PlaceSelectorFragment);
        assertEquals(3, prefs.getInt("markerIndex", 0));
    }
}
