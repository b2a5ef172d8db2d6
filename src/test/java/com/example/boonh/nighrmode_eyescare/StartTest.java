/*
 * Checks the first screen built from stored settings and the service it starts. Values written to
 * SharedMemory before the launch appear on the seek bars and labels, and running MainService adds
 * both overlays and a foreground notification with two actions. Destroying the service removes the
 * overlays, and a restart by the system, with no activity and reset statics, brings them back.
 */
package com.example.boonh.nighrmode_eyescare;

import android.app.Notification;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen (with the ad check after 3 s) and the screen filter service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenOpensWithStoredSettingsAndStartsTheService() {
        SharedMemory stored = new SharedMemory(RuntimeEnvironment.getApplication());
        stored.setAlpha_Color(150);
        stored.setAlpha(120);

        MainActivity activity = Launcher.launch(true);
        // Four seconds of main looper time let the ad check due at 3 s run; the stub ad never
        // loads, so nothing covers the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        TextView title = (TextView) activity.getSupportActionBar().getCustomView();
        // The title is a custom view inside the toolbar.
        assertEquals(activity.findViewById(R.id.toolbar), title.getParent());
        assertEquals("Night Mode: Eyes Care", title.getText().toString());
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.iSeekBar)).getProgress());
        assertEquals("75 %", text(activity, R.id.iTextView));
        assertEquals(120, ((SeekBar) activity.findViewById(R.id.dSeekBar)).getProgress());
        assertEquals("50 %", text(activity, R.id.dTextView));
        // With no preset stored, 3200 K is selected and its button highlighted.
        assertEquals("3200 K", text(activity, R.id.cTextView));
        assertEquals(R.drawable.button_design_2,
                shadowOf(activity.findViewById(R.id.imageButton2).getBackground()).getCreatedFromResId());
        assertEquals("Set Auto Timer", text(activity, R.id.splitterTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.onTextView).getVisibility());
        assertEquals("Share", text(activity, R.id.mShareButton));
        // The service is only recorded here, not run.
        assertEquals(MainService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceDrawsBothOverlaysWithItsNotificationUntilDestroyed() {
        SharedMemory stored = new SharedMemory(RuntimeEnvironment.getApplication());
        // Only the dim alpha is set; the temperature overlay keeps alpha 0 with RGB 255, 108, 0,
        // transparent but still added.
        stored.setAlpha(200);
        MainActivity activity = Launcher.launch(true);
        MainService service = Launcher.runService(activity);

        assertEquals(2, Launcher.overlays());
        assertEquals(Color.argb(200, 0, 0, 0), Launcher.color(MainService.mLayout));
        assertEquals(Color.argb(0, 255, 108, 0), Launcher.color(MainService.mLayout2));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Night Mode:Eyes Care", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Running, tap to pause.", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Settings", notification.actions[1].title);
        assertTrue(MainActivity.sw.isChecked());

        service.onDestroy();
        assertEquals(0, Launcher.overlays());

        // Restarted by the system in a new process, with no activity.
        Launcher.newProcess();
        // Built with no intent and start id 2, the service must work from stored settings alone.
        Robolectric.buildService(MainService.class).create().startCommand(0, 2);
        assertEquals(2, Launcher.overlays());
    }

    /**
     * Reads a TextView's text; the other tests use it too.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
