/*
 * Drives the auto timer: enabling it, picking on and off times in TimePickerDialog, and advancing
 * the main looper's clock until the alarms switch the overlays. The stored times are read back
 * through SharedMemory. A second test stores an enabled timer before launch and checks that it is
 * scheduled again.
 */
package com.example.boonh.nighrmode_eyescare;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The auto timer's on and off alarms. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private final SharedMemory stored = new SharedMemory(RuntimeEnvironment.getApplication());

    /** A picked time is at most a day away: the alarm has fired after 25 hours. */
    private static void waitForAlarms() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
    }

    private static void pick(MainActivity activity, int textView, int hour, int minute) {
        activity.findViewById(textView).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker as if dialled; OK passes the time to the app's listener.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pickedTimesTurnOverlaysOnAndOff() {
        MainActivity activity = Launcher.launch(true);
        Launcher.runService(activity);
        // Paused first, so that the ON alarm's effect shows.
        MainActivity.sw.performClick();
        Launcher.idle();
        assertEquals(0, Launcher.overlays());

        MainActivity.mTimerSwitch.performClick();
        // Status 1 means the timer is enabled.
        assertEquals(1, stored.getTimerStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onTextView).getVisibility());

        pick(activity, R.id.onTextView, 21, 5);
        // The label uses the 12-hour clock: 21:05 shows as 9:05 PM.
        assertEquals("ON 9:05 PM", StartTest.text(activity, R.id.onTextView));
        assertEquals(21, new Date(stored.getTimer_ON()).getHours());
        assertEquals(5, new Date(stored.getTimer_ON()).getMinutes());
        waitForAlarms();
        assertEquals(2, Launcher.overlays());
        assertTrue(MainActivity.sw.isChecked());

        pick(activity, R.id.offTextView, 7, 30);
        assertEquals("OFF 7:30 AM", StartTest.text(activity, R.id.offTextView));
        waitForAlarms();
        assertEquals(0, Launcher.overlays());
        assertFalse(MainActivity.sw.isChecked());
        // The OFF alarm also turns the timer off: switch unchecked, status 0 and the off label
        // hidden.
        assertFalse(MainActivity.mTimerSwitch.isChecked());
        assertEquals(0, stored.getTimerStatus());
        assertEquals(View.GONE, activity.findViewById(R.id.offTextView).getVisibility());
    }

    @Test
    public void enabledTimerIsScheduledAgainAtStart() {
        stored.setTimerStatus(1);
        // Picked the day before: each falls on its next hour and minute.
        stored.setTimer_ON(new Date(System.currentTimeMillis() + 7200000 - 86400000));
        stored.setTimer_OFF(new Date(System.currentTimeMillis() + 3600000 - 86400000));
        MainActivity activity = Launcher.launch(true);
        Launcher.runService(activity);
        assertTrue(MainActivity.mTimerSwitch.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offTextView).getVisibility());

        // ON is at now + 2 h and OFF at now + 1 h, so after 90 minutes only OFF has fired:
        // overlays gone and status cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
        assertEquals(0, Launcher.overlays());
        assertEquals(0, stored.getTimerStatus());
        waitForAlarms();
        // The ON alarm set at start still fires after OFF has cleared the status.
        assertEquals(2, Launcher.overlays());
    }
}
