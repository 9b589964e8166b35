/*
 * Base class for the Robolectric tests. Before each test it starts the shared server once and
 * clears the SessionDataManager singleton. It offers helpers to launch MinerixActivity, seed a
 * logged-in session in preferences, run the main looper, and poll for a condition. Other helpers
 * reach the current fragment, the drawer menu, list rows and view text. Seeding has to happen
 * before launch, because the activity restores the session at start-up.
 */
package com.minerix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.minerix.server.StandInServer;
import com.minerix.utils.SessionDataManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared helper: the stand-in server, a fresh session, launching and waiting for the looper. */
public abstract class MinerixTestBase {

    /**
     * Static, so one server, with the users and feedback it records, is shared by every test.
     */
    protected static StandInServer sServer;

    @Before
    public void freshSession() throws Exception {
        if (sServer == null) {
            // The port comes from the standin.port system property, or 18070 when that is unset.
            sServer = StandInServer.start(Integer.getInteger("standin.port", 18070));
        }
        // Nulls the private _instance field through reflection, so each test starts a new session
        // instead of keeping the previous test's state.
        Field instance = SessionDataManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected MinerixActivity launch() {
        // setup drives the activity through creation to a resumed, visible state; idle then runs
        // what those steps posted.
        MinerixActivity activity = Robolectric.buildActivity(MinerixActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void saveLoggedIn(String email, String name, String surname) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MineRix", 0).edit()
                .putBoolean("logged", true).putString("email", email)
                .putString("user_name", name).putString("user_surname", surname).commit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks post their results). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. Between tries it sleeps 20 ms so background threads can post, then
        // idles again to run those posts.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    protected static Fragment current(MinerixActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container);
    }

    protected static Menu menu(MinerixActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** Picks a drawer entry as a tap on it does. */
    protected static void pick(MinerixActivity activity, int id) {
        activity.onNavigationItemSelected(menu(activity).findItem(id));
        idle();
    }

    /** The story list's first row, once the stand-in's story has arrived and the list is laid out. */
    protected static View firstRow(MinerixActivity activity) throws Exception {
        return row(activity, 0);
    }

    protected static View row(MinerixActivity activity, final int position) throws Exception {
        final RecyclerView list = (RecyclerView) current(activity).getView().findViewById(R.id.stories_list);
        waitFor(() -> {
            // Measures and lays out on every try, because a position only gets a view holder after
            // the adapter has data and a layout pass has run.
            list.measure(480, 800);
            list.layout(0, 0, 480, 800);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
