/*
 * Tints the screen with two full-screen translucent overlay windows and keeps the service in the
 * foreground with an ongoing notification. onCreate builds the two layouts and the preference
 * store. onStartCommand paints the layouts, builds their window params, posts the notification and
 * calls ServiceSwitch(true) to attach them. onDestroy detaches them and leaves the foreground. The
 * static fields are shared with NotificationService and MainActivity, whose code calls
 * ServiceSwitch and updateNotification directly, so those calls need onCreate to have set mContext
 * and the layouts, and onStartCommand to have set the params.
 */
package com.example.boonh.nighrmode_eyescare;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class MainService extends Service {

    /**
     * The same id goes to startForeground and to notify in updateNotification, so each update
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1231;

    /**
     * Holds ACTIVE or INACTIVE; NotificationService.updateState reads it to decide whether the
     * next toggle attaches or detaches the overlays.
     */
    public static int STATE = MainService.INACTIVE;
    public final static int ACTIVE = 0;
    public final static int   INACTIVE = 1;
    /**
     * Static so the static methods can reach system services; it stays null until onCreate runs.
     */
    public static Context mContext;
    /**
     * mLayout shows getColor and mLayout2 shows getTemperatureColor; both fill the screen, so
     * their translucent colors combine.
     */
    public static LinearLayout mLayout, mLayout2;

    private static NotificationManager mNotificationManager;
    private static NotificationCompat.Builder mBuilder;
    private static WindowManager wm;
    private static WindowManager.LayoutParams lParams, lParams2;

    private SharedMemory mShared;

    @Override
    public void onCreate() {
        super.onCreate();
        // The base context is kept rather than the service itself because the static methods use
        // it after onCreate returns.
        mContext = getBaseContext();
        mLayout = new LinearLayout(this);
        mLayout2 = new LinearLayout(this);
        mShared = new SharedMemory(this);
    }

    /**
     * The stored colors are read when a start command arrives, so changed preferences show on the
     * next start.
     */
    private void setColor(){
        mLayout.setBackgroundColor(mShared.getColor());
        mLayout2.setBackgroundColor(mShared.getTemperatureColor());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered, so the service is started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching first also sets STATE to INACTIVE and unchecks MainActivity.sw when it exists,
        // before the notification is removed.
        ServiceSwitch(false);
        stopForeground(true);
        Log.d("Service", "Service On Destroy.");

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set here as well because ServiceSwitch skips its own STATE update when both overlays are
        // already attached, as on a repeated start.
        STATE = ACTIVE;
        setColor();

        // Full-screen, non-interactive overlay window
        lParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR,
                PixelFormat.TRANSLUCENT);

        mLayout.setOrientation(LinearLayout.VERTICAL);
        // x and y of 0 with zero margins pin the window to the screen origin; MATCH_PARENT then
        // covers the whole screen.
        lParams.x = 0;
        lParams.y = 0;
        lParams.verticalWeight = 1.0f;
        lParams.verticalMargin = 0.0f;
        lParams.horizontalWeight = 1.0f;
        lParams.horizontalMargin = 0.0f;

        lParams2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR,
                PixelFormat.TRANSLUCENT);

        mLayout2.setOrientation(LinearLayout.VERTICAL);
        lParams2.x = 0;
        lParams2.y = 0;
        lParams2.verticalWeight = 1.0f;
        lParams2.verticalMargin = 0.0f;
        lParams2.horizontalWeight = 1.0f;
        lParams2.horizontalMargin = 0.0f;

        // mBuilder is only rebuilt while MainActivity.sw is non-null, or when none is stored yet,
        // as after a restart in a new process. Otherwise whatever builder was stored last is used.
        createNotification();

        // startForeground needs a builder; createNotification builds one whenever none is stored,
        // so mBuilder is not null here.
        startForeground(NOTIFICATION_ID, mBuilder.build());

        ServiceSwitch(true);

        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument isn't read, so a null intent on recreation doesn't matter here.
        return START_STICKY;
    }

    private static void createNotification() {
        if (MainActivity.sw != null || mBuilder == null) {
            Intent NightMode = new Intent("NightMode");
            // "NightMode" is the action NotificationService.onReceive matches to toggle the
            // overlays, so the Pause button flips the tint without opening the app.
            PendingIntent nButton1 = PendingIntent.getBroadcast(mContext, 0, NightMode, 0);
            Intent Settings = new Intent(Intent.ACTION_MAIN).setClass(mContext, MainActivity.class);
            PendingIntent nButton2 = PendingIntent.getActivity(mContext, 0, Settings, 0);
            mBuilder = new NotificationCompat.Builder(mContext).setContentTitle("Night Mode:Eyes Care")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .addAction(0, "Pause", nButton1)
                    .addAction(0, "Settings", nButton2)
                    .setContentText("Running, tap to pause.")
                    .setPriority(128)
                    .setOngoing(true);
        }
    }

    /**
     * For ACTIVE and INACTIVE the text comes from MainActivity.sw, with the test inverted between
     * the two: for ACTIVE, an unchecked switch means Running; for INACTIVE, a checked one does.
     * For example, updateState passes 1 (INACTIVE), so with sw checked the text reads "Running,
     * tap to pause." Any other value, such as the 3 from updateState, gives a bare, non-ongoing,
     * minimum-priority notification.
     */
    public static void updateNotification(int value) {
        if(value == ACTIVE || value == INACTIVE){
            Intent NightMode = new Intent("NightMode");
            PendingIntent nButton1 = PendingIntent.getBroadcast(mContext, 0, NightMode, 0);
            Intent Settings = new Intent(Intent.ACTION_MAIN).setClass(mContext, MainActivity.class);
            PendingIntent nButton2 = PendingIntent.getActivity(mContext, 0, Settings, 0);
            String mNotificationText, mActionText;
            if (value == ACTIVE) {
                // MainActivity.sw must be non-null here; unlike createNotification, this method
                // has no null check.
                if (!MainActivity.sw.isChecked()) {
                    mNotificationText = "Running, tap to pause.";
                    mActionText = "Pause";
                } else {
                    mNotificationText = "Paused, tap to resume.";
                    mActionText = "Resume";
                }
            } else {
                if (MainActivity.sw.isChecked()) {
                    mNotificationText = "Running, tap to pause.";
                    mActionText = "Pause";
                } else {
                    mNotificationText = "Paused, tap to resume.";
                    mActionText = "Resume";
                }
            }
            mBuilder = new NotificationCompat.Builder(mContext).setContentTitle("Night Mode:Eyes Care")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setOngoing(true)
                    .setContentText(mNotificationText)
                    .addAction(0, mActionText, nButton1)
                    .addAction(0, "Settings", nButton2)
                    .setPriority(128);
        }else{
            // On API 21 and lower the bare notification is built without a small icon; on later
            // versions it gets one and cancels itself when tapped.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
                mBuilder = new NotificationCompat.Builder(mContext)
                        .setOngoing(false)
                        .setPriority(NotificationCompat.PRIORITY_MIN);
            }else{
                mBuilder = new NotificationCompat.Builder(mContext)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setPriority(NotificationCompat.PRIORITY_MIN);
            }
        }

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // mContext must already be set by onCreate, or this lookup fails.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * true attaches both overlays and false detaches them, keeping STATE and MainActivity.sw in
     * step. The true case needs lParams from onStartCommand.
     */
    public static void ServiceSwitch(boolean value) {
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (value) {
            // The guard skips the add when both layouts already hold a window token. A layout is
            // added only if it has no parent yet, as it gets its token only when first laid out.
            if(mLayout.getWindowToken() == null || mLayout2.getWindowToken() == null) {
                if (mLayout.getParent() == null) {
                    wm.addView(mLayout, lParams);
                }
                if (mLayout2.getParent() == null) {
                    wm.addView(mLayout2, lParams2);
                }
                STATE = ACTIVE;
                if (MainActivity.sw != null) {
                    MainActivity.sw.setChecked(true);
                }
            }
        } else {
            // The guard skips the removal when neither layout is attached, so calling this twice
            // with false is harmless. Only a layout that is added is removed.
            if(mLayout.getWindowToken() != null || mLayout2.getWindowToken() != null){
                if (mLayout.getParent() != null) {
                    wm.removeView(mLayout);
                }
                if (mLayout2.getParent() != null) {
                    wm.removeView(mLayout2);
                }
                STATE = INACTIVE;
                if (MainActivity.sw != null) {
                    MainActivity.sw.setChecked(false);
                }
            }
        }
    }

    /**
     * Inner, not static, so it needs a MainService instance; each message drops foreground status
     * and removes the notification.
     */
    class NotificationHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            stopForeground(true);
        }
    }
}
