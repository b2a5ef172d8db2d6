/*
 * Launches without the overlay permission and follows the request dialog. Neither the drawer
 * layout nor the service appears. Cancel shows a new dialog, OK starts the system's overlay
 * permission screen for a result with a toast, and back and recreation still work with no main
 * layout.
 */
package com.example.boonh.nighrmode_eyescare;

import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Without the overlay permission only the request dialog shows. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @Test
    public void requestDialogGrantsOrShowsAgainOnCancel() {
        MainActivity activity = Launcher.launch(false);
        // No drawer means the main layout was never set.
        assertNull(activity.findViewById(R.id.drawer_layout));
        assertNull(shadowOf(activity).getNextStartedService());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Request Permission for Night Mode",
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel builds a new dialog instead of showing the same one again.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        // Request code 0, for the app's own package URI.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.example.boonh.nighrmode_eyescare", request.intent.getDataString());
        assertEquals("Please Enable Permission:\n Drawing Over Other Apps", ShadowToast.getTextOfLatestToast());

        // No layout is set, so back has no drawer to close.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Rotating destroys the activity, which never started the service, and asks again.
        activity.recreate();
        Launcher.idle();
        assertNotSame(again, ShadowDialog.getLatestDialog());
    }
}
