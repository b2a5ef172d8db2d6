/*
 * Drives MainActivity's share, rate, upgrade, donate and report controls under Robolectric, and
 * checks the intents it starts, the dialogs it shows and the form post it sends. Each test gets a
 * fresh activity, with the overlay permission granted, from Launcher.launch. Drawer items are
 * fired through the NavigationView's menu by select. The report test sends the app's HTTPS post
 * through a local FormServer proxy whose port and trust store come from system properties.
 */
package com.example.boonh.nighrmode_eyescare;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import form.FormServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share, rate, upgrade information and report. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    /**
     * JUnit builds a new instance for every test method, so each test launches its own activity
     * after Launcher resets the statics.
     */
    private final MainActivity activity = Launcher.launch(true);
    /**
     * The shadow records started activities in order, and getNextStartedActivity pops them one at
     * a time.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * Performs the drawer menu item with flags 0, as a tap would, without opening the drawer
     * first.
     */
    private void select(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void shareButtonAndDrawerItemOpenTheChooser() {
        // Both clicks come before any read, so the loop pops two chooser intents, the button's
        // first and the drawer item's second, and both must match.
        activity.findViewById(R.id.mShareButton).performClick();
        select(R.id.nav_share);
        for (int i = 0; i < 2; i++) {
            Intent chooser = application.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Choose to Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("Night Mode: Eyes Care", send.getStringExtra(Intent.EXTRA_SUBJECT));
            // Only the end of the link is pinned, so the text before the package id may change.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.example.nightmode_eyescare"));
        }
    }

    @Test
    public void rateOpensTheStoreOrDoesNothingWithoutOne() {
        activity.findViewById(R.id.mRateButton).performClick();
        Intent market = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.nightmode_eyescare", market.getDataString());

        // With checking on, startActivity throws when no activity resolves the intent, and
        // Robolectric has no store app; the null below shows the click starts nothing and does not
        // crash.
        application.checkActivities(true);
        activity.findViewById(R.id.mRateButton).performClick();
        assertNull(application.getNextStartedActivity());
    }

    @Test
    public void upgradeAndDonateShowTheInformationDialog() {
        activity.findViewById(R.id.mUpgradeButton).performClick();
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // Not cancelable, so back or a touch outside leaves it open and only the button closes it.
        assertFalse(shadowOf(upgrade).isCancelable());
        assertEquals("OK", upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog dismisses through a message posted to the main looper, which must run before
        // isShowing turns false.
        Launcher.idle();
        assertFalse(upgrade.isShowing());

        select(R.id.nav_donate);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void reportPostsTheTypedTextToTheForm() throws Exception {
        try (FormServer form = new FormServer(Integer.getInteger("https.proxyPort"),
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"))) {
            // The cancelled report goes first: if Cancel sent anything, it would be the first post
            // in the queue and the asserts below would fail.
            report("Cancelled text", DialogInterface.BUTTON_NEGATIVE);
            // The ampersand and the ü check URL encoding and UTF-8: an unencoded & would split the
            // text into two fields, and the field count would not be 1.
            String text = "Filter stays red & dim on the lock screen, ü";
            report(text, DialogInterface.BUTTON_POSITIVE);

            // The post may be sent off the main thread, so this waits up to 20 s; null means no
            // post arrived.
            FormServer.Post post = form.nextPost(20, TimeUnit.SECONDS);
            assertNotNull(post);
            assertEquals("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/formResponse", post.url);
            assertEquals(text, post.fields.get("entry.860401975"));
            assertEquals(1, post.fields.size());
        }
    }

    /**
     * Opens the report dialog from the drawer, types text, presses the given button and runs what
     * the click posted.
     */
    private void report(String text, int button) {
        select(R.id.nav_report);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.reportText)).setText(text);
        dialog.getButton(button).performClick();
        Launcher.idle();
    }
}
