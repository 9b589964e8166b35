/*
 * Robolectric tests of signing in and out against the server started by MinerixTestBase. They
 * cover email login, the login error toasts, registration with a picked birth date, the Facebook
 * login hand-off, and a restart with a saved session followed by logout. Each test launches a
 * fresh activity and drives views by id. It then waits for the expected fragment and checks the
 * drawer header, which menu items are shown, and the "MineRix" preferences that record the
 * session.
 */
package com.minerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.minerix.fragments.LandingFragment;
import com.minerix.fragments.PlaceSelectorFragment;
import com.minerix.fragments.RegisterFragment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends MinerixTestBase {

    /**
     * The id must name an EditText under root, or the cast fails.
     */
    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /**
     * Checks the shared end state of a successful login. It first waits for the place selector,
     * because login completes through a background request. It then checks the header name and
     * email, that tales and logout are visible and login is hidden, and that the preferences hold
     * logged=true and the same email.
     */
    private void assertLoggedIn(final MinerixActivity activity, String name, String email) throws Exception {
        waitFor(() -> current(activity) instanceof PlaceSelectorFragment);
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(name, text(header, R.id.nickname));
        assertEquals(email, text(header, R.id.email));
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.nav_tales).isVisible());
        assertTrue(menu.findItem(R.id.nav_logout).isVisible());
        assertFalse(menu.findItem(R.id.nav_login).isVisible());
        SharedPreferences prefs = activity.getSharedPreferences("MineRix", 0);
        assertTrue(prefs.getBoolean("logged", false));
        assertEquals(email, prefs.getString("email", ""));
    }

    @Test
    public void emailLoginOpensTheStoryList() throws Exception {
        MinerixActivity activity = launch();
        View landing = current(activity).getView();
        // Mixed case and surrounding spaces. The expected header email is lowercase and trimmed,
        // so login must normalise the address.
        type(landing, R.id.landing_email, " Demo@Minerix.example ");
        type(landing, R.id.landing_pwd, "demo");
        landing.findViewById(R.id.login_button).performClick();
        assertLoggedIn(activity, "Anna Rossi", "demo@minerix.example");
    }

    @Test
    public void loginFailuresShowTheirToasts() throws Exception {
        MinerixActivity activity = launch();
        View landing = current(activity).getView();
        // The first click, with empty fields, must give the missing-email toast. The second, with
        // a wrong password, must give the missing-user toast, and the landing screen must stay.
        landing.findViewById(R.id.login_button).performClick();
        waitFor(() -> activity.getString(R.string.missing_email_error).equals(ShadowToast.getTextOfLatestToast()));
        type(landing, R.id.landing_email, "demo@minerix.example");
        type(landing, R.id.landing_pwd, "wrong");
        landing.findViewById(R.id.login_button).performClick();
        waitFor(() -> activity.getString(R.string.missing_user_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current(activity) instanceof LandingFragment);
    }

    @Test
    public void registrationWithPickedDateLogsIn() throws Exception {
        MinerixActivity activity = launch();
        current(activity).getView().findViewById(R.id.create_button).performClick();
        idle();
        View form = current(activity).getView();
        assertTrue(current(activity) instanceof RegisterFragment);
        type(form, R.id.register_name, "Luca");
        type(form, R.id.register_surname, "Neri");
        type(form, R.id.register_email, "luca@minerix.example");
        type(form, R.id.register_pwd, "secret");
        form.findViewById(R.id.register_date_picker).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March and the field must read
        // day/month/year as 7/3/1985.
        picker.updateDate(1985, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("7/3/1985", text(form, R.id.register_birth));
        form.findViewById(R.id.create_button).performClick();
        // The expected header name is the typed first name and surname in lowercase.
        assertLoggedIn(activity, "luca neri", "luca@minerix.example");
        // The server record must hold the birth date exactly as shown and the language code "en".
        assertEquals("7/3/1985", sServer.users().get("luca@minerix.example").get("dob"));
        assertEquals("en", sServer.users().get("luca@minerix.example").get("lang"));
    }

    @Test
    public void facebookButtonStartsFacebookLogin() throws Exception {
        MinerixActivity activity = launch();
        current(activity).getView().findViewById(R.id.fb_button).performClick();
        // The button must start the SDK's activity for a result. Its request object is read
        // through reflection with setAccessible, and the permissions are compared as a set, so
        // order does not matter.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", intent.getComponent().getClassName());
        Object request = intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        assertEquals(new HashSet<>(Arrays.asList("user_photos", "email", "user_birthday", "user_friends")),
                permissions.invoke(request));
    }

    @Test
    public void restartLoggedInThenLogout() throws Exception {
        // The session is saved in preferences before launch, so start-up must restore it without
        // any login.
        saveLoggedIn("demo@minerix.example", "Anna", "Rossi");
        MinerixActivity activity = launch();
        assertLoggedIn(activity, "Anna Rossi", "demo@minerix.example");
        Menu menu = menu(activity);
        // Calls the drawer callback directly instead of tapping the menu item.
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_logout));
        idle();
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        // After logout the header fields are empty and logged is false. The true default in
        // getBoolean makes a missing key fail the check.
        assertEquals("", text(header, R.id.nickname));
        assertEquals("", text(header, R.id.email));
        assertFalse(activity.getSharedPreferences("MineRix", 0).getBoolean("logged", true));
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertTrue(current(activity) instanceof LandingFragment);
    }
}
