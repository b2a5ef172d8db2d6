/*
 * Exercises the main screen's power switch, notification switch, floating button, seek bars,
 * colour presets and back handling, and the notification's actions, against what MainService
 * shows. Each test launches the activity and then runs the service it started, so it begins with
 * both overlays up and a notification that says it is running. Most checks read the static views
 * of MainActivity and MainService directly, which Launcher resets for each test. Where a toggle
 * posts its work, Launcher.idle runs it before the asserts.
 */
package com.example.boonh.nighrmode_eyescare;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's controls and the notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * runService takes the service intent that this launch recorded, so the launch must come
     * first.
     */
    private final MainActivity activity = Launcher.launch(true);
    private final MainService service = Launcher.runService(activity);
    /**
     * A second SharedMemory on the same application reads back the values that the activity
     * stores.
     */
    private final SharedMemory stored = new SharedMemory(RuntimeEnvironment.getApplication());

    /**
     * Takes the first notification NotificationManager holds, which here is the service's; callers
     * read it again after each change to see its new state.
     */
    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String notificationText() {
        CharSequence text = notification().extras.getCharSequence(Notification.EXTRA_TEXT);
        // The minimal notification has no text, so null is passed through instead of calling
        // toString on it.
        return text == null ? null : text.toString();
    }

    /**
     * getCreatedFromResId gives the resource id that the FAB's current drawable was created from.
     */
    private int fabImage() {
        return shadowOf(MainActivity.mFab.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void powerSwitchTogglesOverlaysFabAndNotification() {
        // The first FAB click only shows its icon (see floatingButtonShowsIconThenToggles), so the
        // switch click after it is what pauses.
        MainActivity.mFab.performClick();
        MainActivity.sw.performClick();
        Launcher.idle();
        assertEquals(0, Launcher.overlays());
        assertFalse(MainActivity.sw.isChecked());
        assertEquals(R.drawable.floating_play, fabImage());
        assertEquals("Paused, tap to resume.", notificationText());

        MainActivity.sw.performClick();
        Launcher.idle();
        assertEquals(2, Launcher.overlays());
        assertTrue(MainActivity.sw.isChecked());
        assertEquals(R.drawable.floating_pause, fabImage());
        assertEquals("Running, tap to pause.", notificationText());
    }

    @Test
    public void drawerPowerItemTogglesOverlaysAndNotification() {
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        // The drawer's power item must give the same pause and resume as the switch.
        navigation.getMenu().performIdentifierAction(R.id.nav_power, 0);
        Launcher.idle();
        assertEquals(0, Launcher.overlays());
        assertFalse(MainActivity.sw.isChecked());
        assertEquals("Paused, tap to resume.", notificationText());

        navigation.getMenu().performIdentifierAction(R.id.nav_power, 0);
        Launcher.idle();
        assertEquals(2, Launcher.overlays());
        assertEquals("Running, tap to pause.", notificationText());
    }

    @Test
    public void notificationSwitchChoosesMinimalOrFullNotification() {
        // Checked without idling, so the change is made at once: no text, no actions, and not
        // ongoing, so it can be swiped away.
        MainActivity.nSwitch.performClick();
        assertNull(notificationText());
        assertNull(notification().actions);
        assertFalse((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        MainActivity.nSwitch.performClick();
        assertEquals("Running, tap to pause.", notificationText());
        // Back to the full notification with its two actions.
        assertEquals(2, notification().actions.length);
    }

    @Test
    public void floatingButtonShowsIconThenToggles() {
        // First click: the icon appears as pause, since the filter is running, and the overlays
        // stay.
        MainActivity.mFab.performClick();
        assertEquals(R.drawable.floating_pause, fabImage());
        assertEquals(2, Launcher.overlays());

        MainActivity.mFab.performClick();
        Launcher.idle();
        assertEquals(0, Launcher.overlays());
        // Pausing through the FAB clears its icon to transparent, whereas pausing through the
        // switch after the icon is shown gives the play icon.
        assertEquals(android.R.color.transparent, fabImage());
        assertEquals("Paused, tap to resume.", notificationText());
    }

    @Test
    public void notificationActionsPauseResumeAndOpenSettings() throws Exception {
        // The first action is taken from the foreground notification recorded by the service
        // shadow; after that, NotificationManager's copy is read. Sending the intent only queues
        // it, so idle runs it.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        Launcher.idle();
        assertEquals(0, Launcher.overlays());
        assertEquals("Paused, tap to resume.", notificationText());
        assertEquals("Resume", notification().actions[0].title);

        notification().actions[0].actionIntent.send();
        Launcher.idle();
        assertEquals(2, Launcher.overlays());
        assertEquals("Running, tap to pause.", notificationText());

        // The second action opens MainActivity.
        notification().actions[1].actionIntent.send();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void intensityStoresAlphaAndRecoloursTemperatureOverlay() {
        ((SeekBar) activity.findViewById(R.id.iSeekBar)).setProgress(150);
        // Progress 150 is stored as the alpha of the temperature colour.
        assertEquals(150, stored.getAlpha_Color());
        // The label is a percentage of the bar's range: 150 shows as 75 % here and 180 as 75 % on
        // the dimmer, which fits maximums of 200 and 240.
        assertEquals("75 %", StartTest.text(activity, R.id.iTextView));
        // The new alpha keeps the RGB of the selected preset, here the 3200 K default (255, 108,
        // 0).
        assertEquals(Color.argb(150, 255, 108, 0), Launcher.color(MainService.mLayout2));
    }

    @Test
    public void dimmerStoresAlphaAndRecoloursDimOverlay() {
        ((SeekBar) activity.findViewById(R.id.dSeekBar)).setProgress(180);
        assertEquals(180, stored.getAlpha());
        assertEquals("75 %", StartTest.text(activity, R.id.dTextView));
        assertEquals(Color.argb(180, 0, 0, 0), Launcher.color(MainService.mLayout));
    }

    @Test
    public void presetMovesHighlightStoresColourAndIsRestored() {
        ((SeekBar) activity.findViewById(R.id.iSeekBar)).setProgress(100);
        // Picking the 1900 K preset moves the highlight (button_design_2) from the default 3200 K
        // button to this one.
        activity.findViewById(R.id.imageButton3).performClick();
        assertEquals(R.drawable.button_design_2, background(activity, R.id.imageButton3));
        assertEquals(R.drawable.button_design, background(activity, R.id.imageButton2));
        assertEquals("1900 K", StartTest.text(activity, R.id.cTextView));
        assertEquals(1900, stored.getSelectedButton());
        // The stored colour joins the alpha of 100 set above with the preset's RGB of 226, 56, 34.
        assertEquals(Color.argb(100, 226, 56, 34), stored.getTemperatureColor());
        assertEquals(Color.argb(100, 226, 56, 34), Launcher.color(MainService.mLayout2));

        // Destroying the service and relaunching with reset statics acts as a restart, so the
        // label, highlight and overlay colour below can only come from storage.
        service.onDestroy();
        MainActivity restarted = Launcher.launch(true);
        Launcher.runService(restarted);
        assertEquals("1900 K", StartTest.text(restarted, R.id.cTextView));
        assertEquals(R.drawable.button_design_2, background(restarted, R.id.imageButton3));
        assertEquals(Color.argb(100, 226, 56, 34), Launcher.color(MainService.mLayout2));
    }

    private static int background(MainActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void backClosesDrawerOrMovesTaskToBack() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // The first back closes the drawer and must not move the task to back.
        activity.onBackPressed();
        // The slide ends when a frame is drawn, which Robolectric does not do by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Steps the drawer's slide to the advanced clock.
        drawer.computeScroll();
        Launcher.idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With the drawer closed, back moves the task to back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
