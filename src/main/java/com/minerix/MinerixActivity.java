/*
 * Hosts a navigation drawer with a profile header and language flags around a fragment container,
 * and implements Bridge so screens can be swapped, JSON HTTP requests run, progress dialogs shown
 * and files downloaded. onCreate configures the JSON mapper and the Facebook login callback, and
 * applies the stored locale before any layout is inflated. It then builds the header and the
 * drawer and picks the first fragment from the stored "logged" flag. Login state is kept both in
 * the SessionDataManager singleton and in the "MineRix" preferences; setLoggedIn and logout update
 * both, along with the header text and the drawer items. Network and file work run off the main
 * thread, and request results are handed back through runOnUiThread.
 */
package com.minerix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.minerix.beans.User;
import com.minerix.common.BaseFragment;
import com.minerix.fragments.CreditsFragment;
import com.minerix.fragments.FeedbackFragment;
import com.minerix.fragments.LandingFragment;
import com.minerix.fragments.PlaceSelectorFragment;
import com.minerix.fragments.SettingsFragment;
import com.minerix.interfaces.Bridge;
import com.minerix.interfaces.OnFailureListener;
import com.minerix.interfaces.OnSuccessListener;
import com.minerix.services.BaseResponse;
import com.minerix.utils.LoadImageTask;
import com.minerix.utils.SessionDataManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONObject;

public class MinerixActivity extends AppCompatActivity implements Bridge, NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = MinerixActivity.class.getSimpleName();
    private ImageView mFlagItalian;
    private ImageView mFlagEnglish;
    /**
     * Shared by doRequest, which uses it on AsyncTask background threads, and by the Facebook
     * profile callback in getFacebookInfo.
     */
    private ObjectMapper mObjectMapper;
    /**
     * Open dialogs are kept in the order they were shown, and hideProgress always dismisses the
     * oldest. Each showProgress therefore needs exactly one matching hideProgress.
     */
    private List<ProgressDialog> mProgressDialogs = new ArrayList<>();
    private NavigationView mNavigationView;

    /**
     * Receives login results forwarded from onActivityResult and passes them to the callback
     * registered in onCreate.
     */
    private CallbackManager mCallbackManager;
    private TextView mNickNameView;
    private TextView mEmailView;
    private ImageView mProfilePicture;
    private ViewGroup mFragmentContainer;
    /**
     * Backing store for the keys "language", "logged", "email", "user_name", "user_surname",
     * "password" and "profile_picture", all written with commit.
     */
    private SharedPreferences mPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mObjectMapper = new ObjectMapper();
        // NON_NULL leaves fields whose value is null out of any JSON this mapper writes.
        mObjectMapper.getSerializationConfig().setSerializationInclusion(
                JsonSerialize.Inclusion.NON_NULL);
        // With FAIL_ON_UNKNOWN_PROPERTIES off, JSON fields the target class has no property for
        // are skipped instead of throwing. That matters for server responses and for the Graph
        // fields requested in getFacebookInfo. This line and the next both turn off the same
        // feature.
        mObjectMapper.getDeserializationConfig().set(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mObjectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        /* INIT FACEBOOK */
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        // A successful login goes on to getFacebookInfo, which fetches the profile. Cancel and
        // error are only logged, so the screen stays where it was.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.v(TAG, "Login success!");
                getFacebookInfo(loginResult);
            }

            @Override
            public void onCancel() {
                Log.v(TAG, "Login cancel!");

            }

            @Override
            public void onError(FacebookException exception) {
                Log.v(TAG, "Login error! " + exception.toString());
            }
        });

        // The language is read here, before setContentView, so the layout and menu are inflated
        // with strings for the chosen locale.
        mPreferences = getSharedPreferences("MineRix", Context.MODE_PRIVATE);

        String language = mPreferences.getString("language", "en");
        // Only the first two characters are used. The values written by saveLanguage are "it" or
        // "en", and "en" is the default when nothing is stored.
        String locale = language.substring(0, 2);
        Log.v(TAG, "Custom locale: "+locale);

        Locale loca= new Locale(locale);
        Locale.setDefault(loca);
        Configuration config= new Configuration();
        config.locale = loca;
        // Updating the resources' configuration makes later getString and inflate calls in this
        // activity resolve against the new locale.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        setContentView(R.layout.activity_minerix);
        /** Non si mette più a sleep */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* INIT HEADER NAVIGATION */
        initNavigationHeader(language);

        /* INIT DRAWER NAVIGATION */
        initDrawer();

        /* retrieving user info from preferences */
        if (mPreferences.getBoolean("logged", false)) {
            // The user is rebuilt only from the fields setLoggedIn stored. The Facebook id is not
            // among them, so the saved picture URL is reused instead.
            User user = new User();
            user.email = mPreferences.getString("email", "");
            user.first_name = mPreferences.getString("user_name", "");
            user.last_name = mPreferences.getString("user_surname", "");

            retrieveProfilePicture(mPreferences.getString("profile_picture", ""));
            setLoggedIn(user);
            // Both branches clear the back stack, so the chosen screen becomes the bottom entry
            // that onBackPressed refuses to pop.
            switchTo(PlaceSelectorFragment.newInstance(), true);
        } else {
            switchTo(LandingFragment.newInstance(), true);
        }

    }


    private void initNavigationHeader(String language) {
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);

        // The header views are looked up inside the inflated header, not the activity layout,
        // because they belong to the header view.
        View headerNavigation = mNavigationView.inflateHeaderView(R.layout.nav_header_main);

        mFragmentContainer = (ViewGroup) findViewById(R.id.activity_fragment_container);
        mProfilePicture = (ImageView) headerNavigation.findViewById(R.id.profile_picture);
        mNickNameView = (TextView) headerNavigation.findViewById(R.id.nickname);
        mEmailView = (TextView) headerNavigation.findViewById(R.id.email);

        /********* changing app language **************/

        mFlagItalian = (ImageView) headerNavigation.findViewById(R.id.language_ita);
        mFlagEnglish = (ImageView) headerNavigation.findViewById(R.id.language_eng);

        // Any stored value other than "it" marks the English flag as selected.
        if (language.equals("it")) {
            setItalianFlagSelected();
        } else {
            setEnglishFlagSelected();
        }

        mFlagItalian.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setItalianFlagSelected();
                        // The flag's selected look is set first, then saveLanguage switches the
                        // locale and reloads the menu and the current fragment.
                        saveLanguage("it");

                    }
                }
        );

        mFlagEnglish.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEnglishFlagSelected();
                        saveLanguage("en");
                    }
                }
        );
    }

    @Override
    public void updateDrawer() {
        // Login shows only while logged out, and the tales and logout items only while logged in.
        // Every path that changes login state calls this afterwards.
        if (SessionDataManager.getInstance().isLogged()) {
            mNavigationView.getMenu().findItem(R.id.nav_login).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.nav_tales).setVisible(true);
            mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);
        } else {
            mNavigationView.getMenu().findItem(R.id.nav_login).setVisible(true);
            mNavigationView.getMenu().findItem(R.id.nav_tales).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
        }
    }

    private void initDrawer(){
        int menuResource = R.menu.activity_main_drawer;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        // The toggle listens to the drawer, so the toolbar icon follows open and close, and
        // syncState aligns the icon with the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        mNavigationView.setNavigationItemSelectedListener(this);
        // The menu is inflated here rather than in the layout, and updateDrawer runs after it
        // because findItem can only find items that have been inflated.
        mNavigationView.inflateMenu(menuResource);
        updateDrawer();

    }

    private void setItalianFlagSelected() {
        mFlagItalian.setSelected(true);
        mFlagEnglish.setSelected(false);
        // Both the selected state and the image are swapped, so the selected flag shows the
        // "_selected" drawable and the other flag shows the plain one.
        mFlagEnglish.setImageResource(R.drawable.lang_eng);
        mFlagItalian.setImageResource(R.drawable.lang_ita_selected);
    }

    private void setEnglishFlagSelected() {
        mFlagEnglish.setSelected(true);
        mFlagItalian.setSelected(false);
        mFlagItalian.setImageResource(R.drawable.lang_ita);
        mFlagEnglish.setImageResource(R.drawable.lang_eng_selected);
    }

    private void updateMenuLanguage(){
        int menuResource = R.menu.activity_main_drawer;
        // Clearing and inflating again rereads the item titles under the new locale. The fresh
        // items come back with the visibility set in the menu XML, so updateDrawer is run again.
        mNavigationView.getMenu().clear();
        mNavigationView.inflateMenu(menuResource);
        updateDrawer();
    }

    @Override
    public void setLoggedIn(User user) {
        // The in-memory session is updated first; the preferences written next are what onCreate
        // reads on the next launch.
        SessionDataManager.getInstance().setIsLogged(true);
        SessionDataManager.getInstance().setCurrentUser(user);
        SessionDataManager.getInstance().setEmail(user.email);

        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("email", user.email);
            editor.putString("user_name", user.first_name);
            editor.putString("user_surname", user.last_name);
            // The stored password is always overwritten with an empty string, whatever it held
            // before.
            editor.putString("password", "");
            editor.putBoolean("logged", true);
            // commit writes synchronously; any exception from the editor is only printed, and the
            // header and drawer are still updated.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNickNameView.setText(user.first_name + " " + user.last_name);
        mEmailView.setText(user.email);

        updateDrawer();
    }

    private void logout() {
        // Only email, password and the logged flag are reset. The stored names, picture URL and
        // language stay in preferences but are no longer read, because onCreate checks "logged"
        // first.
        SessionDataManager.getInstance().setIsLogged(false);
        SessionDataManager.getInstance().setEmail(null);
        SessionDataManager.getInstance().setPassword(null);

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("email", "");
        editor.putString("password", "");
        editor.putBoolean("logged", false);
        editor.commit();

        mNickNameView.setText("");
        mEmailView.setText("");
        // Resource id 0 clears the image view, removing the loaded profile picture.
        mProfilePicture.setImageResource(0);
        updateDrawer();
        switchTo(LandingFragment.newInstance(), true);
    }


    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Every switchTo adds its fragment to the back stack, so with one entry left back would
        // empty the container. The activity finishes instead.
        if (fm.getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives the toolbar no options menu.
        return true;
    }

    @Override
    public void switchTo(BaseFragment fragment, boolean cleanBackStack) {
        switchTo(fragment, cleanBackStack, true);
    }

    @Override
    public void switchTo(BaseFragment fragment, boolean cleanBackStack, boolean animations) {
        if (cleanBackStack) {
            // Clearing first makes the new fragment the only back-stack entry, so back from it
            // finishes the activity.
            cleanBackStack();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animations) {
            // The first pair animates the forward transaction. The second pair plays when this
            // entry is popped with back.
            transaction = transaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        transaction = transaction.replace(R.id.activity_fragment_container, fragment);
        // commitAllowingStateLoss does not throw when the activity's state has already been saved,
        // as can happen when this runs from an asynchronous callback. The cost is that the
        // transaction can be lost if the activity is recreated.
        transaction.addToBackStack(fragment.getFragmentTag()).commitAllowingStateLoss();

    }

    @Override
    public void cleanBackStack() {
        FragmentManager fm = getSupportFragmentManager();

        // popBackStack is asynchronous, so the entry count does not drop during the loop. One pop
        // is queued for each entry present when the loop started.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    @Override
    public void doPostRequest(final Class responseClass, final String url, final JSONObject parameters,
                              final OnSuccessListener successListener, final OnFailureListener failureListener) {
        // Both public entry points only fix the HTTP method and delegate to doRequest.
        doRequest("POST", responseClass, url, parameters, successListener, failureListener);
    }

    @Override
    public void doGetRequest(final Class responseClass, final String url, final JSONObject parameters,
                             final OnSuccessListener successListener, final OnFailureListener failureListener) {
        doRequest("GET", responseClass, url, parameters, successListener, failureListener);
    }

    public void doRequest(final String method, final Class responseClass, final String url, final JSONObject parameters,
                          final OnSuccessListener successListener, final OnFailureListener failureListener) {

        Log.d("Request", "Doing " + method + " request to " + url);
        if (parameters != null) {
            Log.d("Request", "Request json: " + parameters.toString());
        }

        // All network I/O runs in doInBackground, and every listener call is posted back with
        // runOnUiThread. Nothing uses onPostExecute, and null is always returned.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    URL requestUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                    connection.setRequestMethod(method);
                    // The body, when there is one, is the JSON text of parameters encoded as
                    // UTF-8.
                    connection.setRequestProperty("Content-Type", "application/json");
                    //add request header
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0");

                    if (parameters != null) {
                        // setDoOutput must be set before getOutputStream; it is set only when
                        // there is a body to send.
                        connection.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.write(parameters.toString().getBytes("UTF-8"));
                        wr.close();
                    }

                    // getResponseCode sends the request and blocks until the status line arrives.
                    int responseCode = connection.getResponseCode();
                    System.out.println(method + " Response Code :: " + responseCode);

                    // Only status 200 counts as a reply. Any other code, including other 2xx codes
                    // such as 201, reaches failureListener with null.
                    if (responseCode == HttpURLConnection.HTTP_OK) { //success
                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                connection.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();

                        // readLine drops line breaks, so a multi-line JSON body is joined into one
                        // string. That is still valid JSON, since JSON ignores whitespace between
                        // tokens.
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        //print result
                        Log.d(TAG, "Json Response: " + response.toString());
                        // responseClass must map to a BaseResponse subclass. A cast or parse error
                        // lands in the catch below and is reported as failure with null.
                        final BaseResponse parsedResponse = (BaseResponse) mObjectMapper.readValue(response.toString(), responseClass);
                        // A missing status counts as success. For example, a reply with no status
                        // field goes to successListener, while "status": false goes to
                        // failureListener with the parsed object.
                        if (parsedResponse.status == null || parsedResponse.status) {
                            if (successListener != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        successListener.onSuccess(parsedResponse);
                                    }
                                });
                            }
                        } else {
                            if (failureListener != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        failureListener.onFailure(parsedResponse);
                                    }
                                });
                            }
                        }

                    } else {
                        System.out.println("GET request not worked");
                        if (failureListener != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null argument here and in the catch below tells the
                                    // listener there was no parsed body, as opposed to a parsed
                                    // reply whose status was false.
                                    failureListener.onFailure(null);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (failureListener != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                failureListener.onFailure(null);
                            }
                        });
                    }
                }
                return null;
            }
        }.execute();
    }

    @Override
    public FragmentManager getMainSupportFragmentManager() {
        return getSupportFragmentManager();
    }

    @Override
    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Progress", "adding new progress! size:" + mProgressDialogs.size());
                // The dialog is created and added on the UI thread. The final true makes it
                // indeterminate, a spinner with no percentage.
                mProgressDialogs.add(ProgressDialog.show(MinerixActivity.this, "", getResources().getString(R.string.dialog_progress), true));
            }
        });
    }

    @Override
    public void hideProgress() {
        Log.d("Progress", "hiding new progress! size:" + mProgressDialogs.size());
        // The size check runs on the calling thread while the removal runs later on the UI thread.
        // Two hides in quick succession with one dialog open can therefore both pass the check.
        if (mProgressDialogs != null && mProgressDialogs.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing index 0 dismisses the oldest dialog. For example, after two
                    // showProgress calls and one hideProgress, the later dialog is still on
                    // screen.
                    mProgressDialogs.remove(0).dismiss();
                }
            });
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_login) {
            // Top-level destinations clear the back stack. Feedback and credits below pass false,
            // so back returns to the screen they were opened from.
            switchTo(LandingFragment.newInstance(), true);

        } else if (id == R.id.nav_tales) {
            switchTo(PlaceSelectorFragment.newInstance(), true);


        } else if (id == R.id.nav_logout) {
            logout();


        } else if (id == R.id.nav_share) {
            shareWithFriends();

        } else if (id == R.id.nav_send) {
            switchTo(FeedbackFragment.newInstance(), false);

        } else if (id == R.id.nav_settings) {
            switchTo(SettingsFragment.newInstance(), true);

        } else if (id == R.id.nav_credits) {
            switchTo(CreditsFragment.newInstance(), false);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after every selection. Returning true has NavigationView show the item
        // as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void shareWithFriends() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain"); //text/plain
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
        // The chooser lets the user pick the sharing app each time instead of using a saved
        // default.
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
    }

    /* FACEBOOK UTILS */
    private void getFacebookInfo(LoginResult loginResult) {

        // The "me" request uses the token from the login just completed, and the fields parameter
        // set below limits what the Graph API returns.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d("user", object.toString());

                        User user = null;
                        try {
                            // A parse failure leaves user null, which falls through to the error
                            // log below and leaves the current screen unchanged.
                            user = mObjectMapper.readValue(object.toString(), User.class);
                        } catch (IOException e) {
                            e.printStackTrace();

                        }

                        if (user != null) {
                            setLoggedIn(user);

                            // The picture URL is built from the Graph user id and saved, because
                            // the id itself is not stored. onCreate later reloads the picture from
                            // this saved URL.
                            String profilePictureUrl = "https://graph.facebook.com/" + user.id + "/picture?type=large";
                            SharedPreferences.Editor editor = mPreferences.edit();
                            editor.putString("profile_picture", profilePictureUrl);
                            editor.commit();


                            retrieveProfilePicture(profilePictureUrl);

                            Log.v(TAG, "Profile picture: " + profilePictureUrl);

                            // The place selector is opened only after the session, preferences and
                            // header are updated, so it starts in the logged-in state.
                            switchTo(PlaceSelectorFragment.newInstance(), true);

                        } else {
                            Log.e("Errore", "Errore login facebook");
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,languages,link,email");
        request.setParameters(parameters);
        request.executeAsync();

    }

    private void retrieveProfilePicture(String profilePictureUrl) {
        // Every path through the listener below calls hideProgress once, matching this
        // showProgress.
        showProgress();
        LoadImageTask imageTask = new LoadImageTask();
        imageTask.setListener(new LoadImageTask.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                Log.v(TAG, "onImageLoaded " + bitmap);
                // A null view only gets a printed stack trace. The progress dialog is still hidden
                // afterwards.
                if (mProfilePicture != null) {
                    mProfilePicture.setImageBitmap(bitmap);
                } else {
                    try {
                        throw new Exception("Profile picture view is null");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                hideProgress();
            }

            @Override
            public void onError() {
                Log.v(TAG, "onError ");
                hideProgress();
            }
        });
        imageTask.execute(profilePictureUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login screen returns through this method, and forwarding to
        // mCallbackManager is what triggers the callback registered in onCreate.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause so the Facebook SDK's app-event logging sees when
        // the activity is in the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    private void saveLanguage(String lang){
        // Any value other than "it" is stored and applied as "en".
        String locale="en";
        if(lang.equals("it")){
            locale="it";
        }
        Locale loca= new Locale(locale);
        Locale.setDefault(loca);
        Configuration config= new Configuration();
        config.locale = loca;
        // The same steps as in onCreate, applied at runtime. Strings already on screen do not
        // change until the menu and fragment are rebuilt below.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("language", locale);
        editor.commit();

        updateMenuLanguage();

        // The cached story list and story details kept in SessionDataManager are dropped when the
        // language changes.
        SessionDataManager.getInstance().setStoriesResponse(null);
        SessionDataManager.getInstance().getStoryDetailsResponses().clear();

        // reload the current fragment so it picks up the new language
        try {
            // The screen shown is rebuilt from its class, which needs a public no-argument
            // constructor, and keeps its arguments; if it cannot be built, the exception is only
            // printed and the current fragment stays in the old language.
            BaseFragment current = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container);
            BaseFragment toLoadFragment = current.getClass().newInstance();
            toLoadFragment.setArguments(current.getArguments());
            // Passing true, false clears the back stack and swaps in the rebuilt fragment without
            // a slide animation.
            switchTo(toLoadFragment, true, false);

        } catch (InstantiationException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void downloadFile(final String urlLink, final String fileName){

        // The download runs on a plain thread with no callback. Success leaves only the written
        // file, and any failure is only logged.
        Thread t = new Thread() {

            @Override
            public void run() {
                Log.i("FILE_NAME", "External storage state is "+ Environment.getExternalStorageState());
                try {
                    URL url = new URL(urlLink);

                    Log.i("FILE_NAME", "File name is "+ fileName);
                    Log.i("FILE_URLLINK", "File URL is "+ url);

                    File baseDir = getDataDir();
                    // The target is the given file name under the folder from getDataDir. For
                    // example, "guide.pdf" becomes <external storage>/Minerix/guide.pdf.
                    File outFile = new File(baseDir + "/" + fileName);
                    // A name that resolves outside the folder throws here, before any connection
                    // is opened, so nothing is written. The exception is caught and logged below.
                    if (!isInsideDir(new File(String.valueOf(baseDir)), outFile)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }

                    URLConnection conection = url.openConnection();
                    conection.connect();

                    int lenghtOfFile = conection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = new FileOutputStream(outFile);

                    // The body is copied in 1024-byte chunks until read returns -1, which marks
                    // the end of the stream.
                    byte data[] = new byte[1024];

                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("ERROR ON DOWNLOADING FILES", "ERROR IS"+e);
                }
            }
        };

        t.start();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. For example, a file name of
     * "../x.pdf" resolves to a path outside the Minerix folder, so the check returns false.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a sibling folder whose name only starts with the base name,
        // such as "Minerix2", from passing the prefix test.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // For example, with a base of /sdcard/Minerix/, a target of /sdcard/Minerix/docs/a.pdf
        // passes, while /sdcard/Minerix2/a.pdf does not.
        return target.getCanonicalPath().startsWith(basePath);
    }

    @Override
    public File getDataDir() {

        // Returns null when external storage is missing or the Minerix folder cannot be created.
        File sdcard = Environment.getExternalStorageDirectory();
        File folder = null;
        if (sdcard == null || !sdcard.isDirectory()) {
            Log.w(TAG, "Storage card not found " + sdcard);
        } else {
            // The folder is named Minerix and sits at the root of external storage; confirmDir
            // creates it when it is missing.
            folder = new File(sdcard.getAbsolutePath() + "/Minerix/");
            if (!confirmDir(folder)) {
                Log.e(TAG, "Unable to create " + folder);
                folder = null;
            }
        }

        return folder;
    }

    /**
     * Verifies that the given directory exists. If the directory does not exist, attempts to create it.
     *
     * @param dir the folder to confirm
     * @return true if the directory exists or was created
     */
    private boolean confirmDir(File dir) {

        // A folder that is already there is accepted without any write.
        if (dir.isDirectory()) {
            return true;
        } else if (dir.exists()) {
            //File should be a directory, not a file!
            Log.e(TAG, "folder already exists");
            // An ordinary file with the folder's name blocks creation, so false is returned and
            // getDataDir yields null.
            return false;
        }

        //else directory does not exist
        return dir.mkdirs() || dir.isDirectory();
    }
}
