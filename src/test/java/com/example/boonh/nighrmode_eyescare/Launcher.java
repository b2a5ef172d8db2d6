package com.example.boonh.nighrmode_eyescare;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric, doing the system's part and no more: grants the overlay
 * permission, launches MainActivity and runs the MainService it started. Not named like a test;
 * run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    static MainActivity launch(boolean overlayPermission) {
        newProcess();
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A new process: the statics that MainActivity and MainService keep start over. */
    static void newProcess() {
        MainService.STATE = MainService.INACTIVE;
        MainActivity.FAB_State = false;
        MainActivity.sw = null;
        MainActivity.sIntent = null;
        try {
            Field builder = MainService.class.getDeclaredField("mBuilder");
            builder.setAccessible(true);
            builder.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the service that the activity started, as the system does; Robolectric only records it. */
    static MainService runService(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedService();
        MainService service = Robolectric.buildService(MainService.class, started).create()
                .startCommand(0, 1).get();
        idle();
        return service;
    }

    /** Runs what the main looper has due, as the system's main thread would. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many of the two overlays the WindowManager holds. */
    static int overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(
                MainService.mContext.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        return (views.contains(MainService.mLayout) ? 1 : 0) + (views.contains(MainService.mLayout2) ? 1 : 0);
    }

    static int color(View overlay) {
        return ((ColorDrawable) overlay.getBackground()).getColor();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(true);
        MainService service = runService(activity);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Main screen: target/main-screen.png");
        System.out.printf("Dim overlay: #%08X, temperature overlay: #%08X%n",
                color(MainService.mLayout), color(MainService.mLayout2));
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
