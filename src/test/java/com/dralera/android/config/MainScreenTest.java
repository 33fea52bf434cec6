/*
 * Robolectric tests that start MainActivity from the package's launch intent and check where each
 * row and menu action leads: a fragment in the container, a started intent, the about dialog, a
 * toast, or the upgrade button's visibility. Each start helper sets the activity up and then
 * drains the main looper, so work posted during creation has run before anything is asserted.
 * click() follows the same pattern for one tap and hands back whatever activity that tap started.
 * The only state shared between tests is the Robolectric application.
 */
package com.dralera.android.config;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.dralera.android.DeviceAdminSupActivity;
import com.dralera.android.MainActivity;
import com.dralera.android.R;
import com.dralera.android.TutorialActivity;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.cache.EncryptedPreferences;

import com.dralera.android.service.CsServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent the package manager reports for launching this package, so MainActivity
     * starts the way the launcher would start it.
     */
    private static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup() runs create, start and resume; idling afterwards runs what those steps posted to
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The app's own start, past the overlay-permission screen it opens */
    static MainActivity start() {
        MainActivity activity = start(launcher());
        // Pops the first started intent, which permissionScreensLeadToTheirSettings shows is the
        // overlay-permission request. Without this, the first click() would return that leftover
        // instead of what the click started.
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    private static Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the click started no activity, as with rows that only swap fragments;
        // callers that ignore the result rely on that.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String link(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Takes the first URLSpan over the whole text. The text must be Spanned and hold at least
        // one link, otherwise the cast or the array index fails.
        return ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    /**
     * Registers the activity with a VIEW/DEFAULT filter for the scheme, so that once activity
     * checking is on an intent with that scheme resolves instead of failing.
     */
    private void answer(String scheme, ComponentName activity) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void rowsOpenTheirScreens() {
        MainActivity activity = start();
        click(activity, R.id.gestureCmds);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GestureCmdsFragment);
        // Pops the fragment so the main list is showing again before the next row is tapped.
        activity.onBackPressed();
        click(activity, R.id.settings);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragmentUiPref").isResumed());
        activity.onBackPressed();
        click(activity, R.id.feedback);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragmentFeedbackPref").isResumed());
        activity.onBackPressed();
        // Help leaves MainActivity for another activity rather than swapping a fragment.
        assertEquals(TutorialActivity.class.getName(), click(activity, R.id.help).getComponent().getClassName());
    }

    @Test
    public void shareSendsTheLinkAndRateFallsBackToTheWebPage() {
        MainActivity activity = start();
        Intent share = click(activity, R.id.action_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.dralera.android",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, starting an intent that no activity resolves throws. The rate
        // action must therefore choose a scheme that has a handler: with only https registered it
        // falls back to the web page.
        shadowOf(app).checkActivities(true);
        answer("https", new ComponentName("org.browser", "org.browser.Main"));
        assertEquals("https://play.google.com/store/apps/details?id=com.dralera.android",
                click(activity, R.id.action_rate).getDataString());

        // Once a market handler is also registered, rate prefers the market URI over the web page.
        answer("market", new ComponentName("com.android.vending", "com.android.vending.Store"));
        assertEquals("market://details?id=com.dralera.android", click(activity, R.id.action_rate).getDataString());
    }

    @Test
    public void aboutShowsVersionCopyrightAndLinks() {
        MainActivity activity = start();
        click(activity, R.id.action_about);
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentAbout");
        View view = about.getDialog().findViewById(R.id.about);
        assertTrue(((TextView) view.findViewById(R.id.version_info)).getText().toString().contains(" v1.0"));
        assertTrue(((TextView) view.findViewById(R.id.copyright)).getText().toString().startsWith("\u00a9"));
        assertEquals(app.getString(R.string.privacy_policy_url), link(view, R.id.privacyPolicy));
        assertEquals("mailto:feedback@mail.example", link(view, R.id.feedback));
    }

    @Test
    public void upgradeStaysWhenTheStoreRefusesAndHidesOncePurchased() throws Exception {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_upgrade).getVisibility());
        click(activity, R.id.action_upgrade);
        // The store refuses under Robolectric, and the toast shows the fifth entry of
        // billing_responses; the button stays visible after that response.
        assertEquals(app.getResources().getStringArray(R.array.billing_responses)[4], ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_upgrade).getVisibility());

        // Stored as the service stores a verified purchase
        ActionUtils.savePrefViaService(app, 9, new EncryptedPreferences(app).encryptNullable("true"));
        // Drains the queued database requests so the purchase flag is stored before a fresh
        // start() builds a new MainActivity that reads it.
        CsServiceTest.runDb();
        assertEquals(View.GONE, start().findViewById(R.id.action_upgrade).getVisibility());
    }

    @Test
    public void permissionScreensLeadToTheirSettings() throws Exception {
        // The start asks for the overlay permission first
        MainActivity main = start(launcher());
        Intent overlay = shadowOf(main).getNextStartedActivity();
        // The extra that tells PermissionReqActivity which permission to request; 2 is the value
        // carried by the overlay request, and 0 as the default makes a missing extra fail.
        assertEquals(2, overlay.getIntExtra("permission_type", 0));
        PermissionReqActivity request = Robolectric.buildActivity(PermissionReqActivity.class, overlay).setup().get();
        request.findViewById(R.id.btn_positive).performClick();
        Intent settings = shadowOf(request).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The package: URI makes the settings screen open on this app's own entry.
        assertEquals("package:com.dralera.android", settings.getDataString());
        assertTrue(request.isFinishing());

        // Locking the screen without device admin asks for it
        ActionUtils.performAction(app, 5, "2", "01");
        // performAction starts the request from the application context, so it is read from the
        // application's shadow rather than from an activity's.
        Intent admin = shadowOf(app).getNextStartedActivity();
        request = Robolectric.buildActivity(PermissionReqActivity.class, admin).setup().get();
        request.findViewById(R.id.btn_positive).performClick();
        Intent supActivity = shadowOf(request).getNextStartedActivity();
        assertEquals(DeviceAdminSupActivity.class.getName(), supActivity.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from the expected 0.
        assertEquals(0, supActivity.getIntExtra("requestedType", -1));
    }

    @Test
    public void trialExpiredOffersTheUpgradeOrCloses() {
        TrialExpiredActivity expired = Robolectric.buildActivity(TrialExpiredActivity.class).setup().get();
        expired.findViewById(R.id.btn_positive).performClick();
        Intent main = shadowOf(expired).getNextStartedActivity();
        assertEquals("all_gesture_cmd_types", main.getStringExtra("sku"));
        // Tests the bit on its own, since other flags may also be set.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(expired.isFinishing());
        // Feeding the intent to MainActivity shows that it acts on the sku extra: it starts the
        // purchase and gets the same refusal toast as the upgrade button.
        start(main);
        assertEquals(app.getResources().getStringArray(R.array.billing_responses)[4], ShadowToast.getTextOfLatestToast());

        expired = Robolectric.buildActivity(TrialExpiredActivity.class).setup().get();
        expired.findViewById(R.id.btn_cancel).performClick();
        assertTrue(expired.isFinishing());
    }
}
