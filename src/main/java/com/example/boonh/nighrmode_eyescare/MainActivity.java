/*
 * Main screen of a screen-filter app. Once the overlay permission is confirmed, it loads stored
 * settings from SharedMemory and binds the dimmer and intensity seek bars, five colour-temperature
 * presets, a navigation drawer with power and notification switches, a floating button and an
 * on/off timer, then starts MainService. Each control writes its value into SharedMemory, and
 * colour changes call updateScreen, which repaints the two overlay views MainService holds in
 * static fields. Several views and flags are static so the static methods switchTimerText and
 * SwitchState can reach them; they refer to the views from the latest startApplication run. The
 * timer posts delayed broadcasts named AlarmOnService and AlarmOffService, and an interstitial ad
 * loaded at start is shown after three seconds if it is ready.
 */
package com.example.boonh.nighrmode_eyescare;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.multidex.MultiDex;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    static final boolean FAB_HIDE = false;
    static final boolean FAB_SHOW = true;
    /**
     * Request code for the overlay settings page opened by checkPermission; onActivityResult
     * matches on it to restart the app.
     */
    final int REQUEST_SYSTEM_ALERT_WINDOW = 0;
    NavigationView navigationView;
    /**
     * Created in initMemory, which startApplication runs before anything that reads or writes
     * settings; it stays null while the overlay permission is missing.
     */
    SharedMemory mShared = null;

    // Button
    private SeekBar dSeekBar;
    /**
     * Shows dSeekBar's position as a whole percent of its 0–240 range; iTextView does the same for
     * iSeekBar's 0–200 range, and cTextView shows the preset colour-temperature label.
     */
    private TextView dTextView;
    private SeekBar iSeekBar;
    private TextView iTextView;
    private TextView cTextView;
    /**
     * Preset drawn with the highlighted button_design_2 background; initButton sets it from the
     * stored preset and ButtonOnClickListener swaps it, which needs it non-null so the old one can
     * be unhighlighted.
     */
    private ImageButton selectedButton = null;
    /**
     * Static, like the switches and timer views below, so the static methods SwitchState and
     * switchTimerText can reach the views created by the latest startApplication.
     */
    static FloatingActionButton mFab;

    // Switch
    static Switch sw;
    /**
     * Notification switch; it is reset to checked on every start, and its state picks the code
     * passed to MainService.updateNotification.
     */
    static Switch nSwitch;

    // Timer
    public static Switch mTimerSwitch;
    /**
     * The ON and OFF labels show the stored times in dateFormat; splitterTextView shows either a
     * prompt or a separator, as chosen by switchTimerText.
     */
    private static TextView onTextView;
    /**
     * Twelve-hour clock with a marker: 22:30 formats as 10:30 PM in an English locale after the
     * callers uppercase it.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
    private static TextView offTextView;
    private static TextView splitterTextView;

    // Service Intent
    static Intent sIntent;

    // Button Value
    private int mAlpha_Color;

    //General Value Parameter
    static boolean FAB_State = false;

    // Google Ads
    private InterstitialAd mInterstitialAd;
    /**
     * Tag shared by the ad code and the lifecycle and layout logs.
     */
    private static String LOG_TAG = "Advertisement";

    /************************** Android System Override Function **************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // From API 23 the overlay permission is granted at runtime. Without it no layout is set
        // and only the permission dialog shows, and startApplication runs only after the restart
        // that onActivityResult triggers. Below API 23 the app starts straight away.
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                checkPermission();
            } else {
                setContentView(R.layout.activity_main);
                startApplication();
            }
        } else {
            setContentView(R.layout.activity_main);
            startApplication();
        }
    }

    /**
     * MultiDex.install lets the app load classes from secondary dex files on platforms older than
     * API 21, so it runs here before those classes are needed.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    /**
     * The lifecycle overrides from here through onStop only log and defer to the superclass.
     */
    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "System On Pause.");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "System On Resume.");
        super.onResume();
    }

    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "System On Restart.");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "System On Stop.");
        super.onStop();
    }

    /**
     * Destroying the activity asks MainService to stop; onBackPressed moves the task to the back
     * instead of finishing, which keeps both running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "System On Destroy.");

        // sIntent is static and is assigned in startApplication, which does not run without the
        // overlay permission.
        if (sIntent != null) {
            stopService(sIntent);
        }
    }
    /**************************               End                **************************/

    private void startApplication() {
        // Order matters. The ad starts loading first so it may be ready at the three-second check.
        // initMemory must precede everything that reads mShared, and initObject finds the seek
        // bars and cTextView that initButton, createIntensity and createDimmer use. Seek bar
        // progress is restored in initObject before the listeners are attached, so restoring it
        // does not call updateScreen.
        initInterstitialAd();
        initMemory();
        initObject();
        initButton();
        createIntensity();
        createDimmer();
        createDrawer();
        createTimer();
        createBottomBar();
        // MainService is started after the UI is built; updateScreen paints the views it keeps in
        // MainService.mLayout and mLayout2.
        sIntent = new Intent(this, MainService.class);
        startService(sIntent);

        // The Handler posts to this thread's looper. After three seconds the ad is shown only if
        // it finished loading; otherwise this check is not repeated.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    showInterstitial();
                }
            }
        }, 3000);
    }

    /**
     * Wires the three bottom-bar buttons to share, donate-information and rate; the first two are
     * also reachable from the drawer.
     */
    private void createBottomBar() {
        Button mShareButton = (Button) findViewById(R.id.mShareButton);
        Button mRateButton = (Button) findViewById(R.id.mRateButton);
        Button mUpgradeButton = (Button) findViewById(R.id.mUpgradeButton);

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createShareApp();
            }
        });

        mUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDonateInformation();
            }
        });

        mRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createRateApp();
            }
        });
    }

    /**
     * Requires createTimer to have assigned the static views. Unchecked shows the prompt and hides
     * both times; checked shows ON | OFF.
     */
    public static void switchTimerText() {
        if (!mTimerSwitch.isChecked()) {
            splitterTextView.setText("Set Auto Timer");
            onTextView.setVisibility(View.GONE);
            offTextView.setVisibility(View.GONE);
        } else {
            splitterTextView.setText(" | ");
            onTextView.setVisibility(View.VISIBLE);
            offTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores and wires the auto timer. The labels show the stored ON and OFF times, tapping
     * either opens a picker whose choice is stored and scheduled, and the switch stores 1 or 0 as
     * the timer status.
     */
    private void createTimer() {
        mTimerSwitch          = (Switch) findViewById(R.id.timerSwitch);
        onTextView            = (TextView) findViewById(R.id.onTextView);
        offTextView           = (TextView) findViewById(R.id.offTextView);
        splitterTextView      = (TextView) findViewById(R.id.splitterTextView);

        Date dateON = new Date();
        Date dateOFF = new Date();
        // Stored times are epoch milliseconds; only their hour and minute appear in the labels.
        dateON.setTime(mShared.getTimer_ON());
        dateOFF.setTime(mShared.getTimer_OFF());

        onTextView.setText("ON " + dateFormat.format(dateON).toUpperCase());
        offTextView.setText("OFF " + dateFormat.format(dateOFF).toUpperCase());

        onTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current time in 12-hour mode, which the final false
                // argument selects.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int minute = Calendar.getInstance().get(Calendar.MINUTE);

                TimePickerDialog mTimePicker = new TimePickerDialog(MainActivity.this,
                    new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                            // Starts from now and replaces hour and minute, so date is today at
                            // the chosen time with the current seconds; getTimeDifference moves it
                            // to tomorrow if that time has passed.
                            Date date = new Date();
                            date.setHours(selectedHour);
                            date.setMinutes(selectedMinute);

                            onTextView.setText("ON " + dateFormat.format(date).toUpperCase());

                            // Set Shared Preference Memory
                            mShared.setTimer_ON(date);

                            // Timer Service Calling
                            createTimerService(getTimeDifference(date), "AlarmOnService");
                        }
                    }, hour, minute, false);
                mTimePicker.show();
            }
        });

        offTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int minute = Calendar.getInstance().get(Calendar.MINUTE);

                TimePickerDialog mTimePicker = new TimePickerDialog(MainActivity.this,
                    new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                            Date date = new Date();
                            date.setHours(selectedHour);
                            date.setMinutes(selectedMinute);

                            offTextView.setText("OFF " + dateFormat.format(date).toUpperCase());

                            // Set Shared Preference Memory
                            mShared.setTimer_OFF(date);

                            // Timer Service Calling
                            createTimerService(getTimeDifference(date), "AlarmOffService");
                        }
                    }, hour, minute, false);
                mTimePicker.show();
            }
        });

        // Toggling only records the status and updates the labels; alarms are posted by the
        // pickers and, at startup, by the block below.
        mTimerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTimerText();
                if (mTimerSwitch.isChecked()) {
                    mShared.setTimerStatus(1);
                } else {
                    mShared.setTimerStatus(0);
                }
            }
        });

        // With the timer on, both stored times are posted again at startup. getTimeDifference
        // rolls each one forward by whole days to its next occurrence, so an ON time of 22:30
        // saved a week ago fires at the next 22:30.
        if (mShared.getTimerStatus() == 0) {
            mTimerSwitch.setChecked(false);
        } else {
            mTimerSwitch.setChecked(true);

            Date onDate = new Date(mShared.getTimer_ON());
            Date offDate = new Date(mShared.getTimer_OFF());

            createTimerService(getTimeDifference(onDate), "AlarmOnService");
            createTimerService(getTimeDifference(offDate), "AlarmOffService");
        }
        // Runs after setChecked so the labels match the restored status; setChecked does not fire
        // the click listener, so the status is not rewritten.
        switchTimerText();
    }

    /**
     * Copies the current second into date, so the gap is whole minutes apart from a millisecond
     * offset. A time already gone, today or on an earlier day, moves on to its next day, and date
     * is modified in place. At 21:15:42 with 22:30 chosen, date becomes 22:30:42 and the result is
     * 4,500,000 ms. With 20:00 chosen, date becomes 20:00:42 the next day and the result is
     * 81,900,000 ms. The current minute counts as now.
     */
    private long getTimeDifference(Date date) {
        // Date's deprecated setters are lenient: setDate past the end of a month rolls into the
        // next one, so 31 January plus one day becomes 1 February.
        date.setSeconds(Calendar.getInstance().get(Calendar.SECOND));
        while (date.getTime() + 1000 < System.currentTimeMillis()) {
            date.setDate(date.getDate() + 1);
        }
        // The loop leaves date at most one second behind now, so the result can be as low as -1000
        // ms; postDelayed treats a negative delay as zero.
        return date.getTime() - System.currentTimeMillis();
    }

    /**
     * Sends a broadcast whose action is the given name after timeDifference ms. It uses a Handler
     * on the calling thread's looper, so delivery starts on that thread, and any receiver
     * registered for AlarmOnService or AlarmOffService acts on it.
     */
    private void createTimerService(long timeDifference, final String service) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Broadcast the timer action after the delay
                Intent intent = new Intent(service);
                sendBroadcast(intent);
                Log.i("Timer", "Service Called: " + service);
            }
        }, timeDifference);
    }

    /**
     * Grant opens the system overlay settings page and waits for a result. Cancel reopens this
     * same dialog, so Cancel never leads into the app.
     */
    private void checkPermission(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Request Permission for Night Mode");
        builder.setMessage("Please Grant Permission for Night Mode In Order to Create Screen Filter.");
        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The package URI opens the settings page directly on this app's entry.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW);
                Toast.makeText(getBaseContext(),
                        "Please Enable Permission:\n Drawing Over Other Apps",
                        Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                checkPermission();
            }
        });
        builder.show();
    }

    /**************************             Google Ads           **************************/
    private void initInterstitialAd() {
        // The ad unit id is fixed in code. The listener reloads after each close so the next ad is
        // ready, and the first load starts at the end of this method.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                createInterstitial();
            }
        });
        createInterstitial();
    }

    /**
     * Shows the ad if it is ready; otherwise asks for a load so a later call can succeed.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            createInterstitial();
        }
    }

    /**
     * Requests a load only when none is in flight and none is ready, so repeated calls never stack
     * requests.
     */
    private void createInterstitial() {
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }
    /**************************               End                **************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the overlay settings page restarts the app, whatever the result code. An
        // alarm relaunches the launch activity 100 ms after now, then System.exit ends this
        // process, so the new onCreate tests canDrawOverlays again. FLAG_CANCEL_CURRENT replaces
        // any earlier pending relaunch with the same id 0.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SYSTEM_ALERT_WINDOW) {
            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
            int mPendingIntentId = 0;
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
    }

    /**
     * Repaints the two overlay views that MainService keeps statically: mLayout takes getColor and
     * mLayout2 takes getTemperatureColor, both read from SharedMemory. Those views must already
     * exist.
     */
    private void updateScreen() {

        MainService.mLayout.setBackgroundColor(mShared.getColor());
        MainService.mLayout2.setBackgroundColor(mShared.getTemperatureColor());
    }

    /**
     * Each move stores the intensity, mirrors it in mAlpha_Color, shows the percent of the 0–200
     * range truncated toward zero, and repaints. Progress 150 shows 75 %; 137 shows 68 % (68.5
     * truncated).
     */
    private void createIntensity() {
        iSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Memory Storage
                mShared.setAlpha_Color(progress);
                // Kept so initButton and ButtonOnClickListener write the current intensity back
                // together with a new preset colour.
                mAlpha_Color = progress;

                int initPercentage_Intensity = (int) ((mAlpha_Color / 200.0) * 100);
                iTextView.setText(Integer.toString(initPercentage_Intensity) + " %");

                updateScreen();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Same pattern for the dimmer over 0–240, stored with setAlpha: progress 180 shows 75 %, and
     * 100 shows 41 % (41.67 truncated).
     */
    private void createDimmer() {
        dSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Memory Storage
                mShared.setAlpha(progress);

                int percentage = (int) ((progress / 240.0) * 100);
                dTextView.setText(Integer.toString(percentage) + " %");

                updateScreen();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Finds the main views, wires the drawer switches and floating button, styles the drawer group
     * titles and restores the seek bars from SharedMemory; it must run after initMemory.
     */
    private void initObject() {

        dSeekBar = (SeekBar) findViewById(R.id.dSeekBar);
        iSeekBar = (SeekBar) findViewById(R.id.iSeekBar);
        dTextView = (TextView) findViewById(R.id.dTextView);
        cTextView = (TextView) findViewById(R.id.cTextView);
        iTextView = (TextView) findViewById(R.id.iTextView);

        mFab = (FloatingActionButton) findViewById(R.id.floatingActionButton);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Service ON/OFF Switch
        sw = (Switch) navigationView.getMenu()
                .findItem(R.id.nav_power).getActionView().findViewById(R.id.power_switch);
        // The power switch toggles MainService, then redraws the FAB: play or pause follows the
        // switch only while FAB_State is set, otherwise the icon stays transparent. The
        // notification is then refreshed with code 1 when nSwitch is checked and 3 when not;
        // nSwitch is assigned below, before any click can arrive.
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch_ON_OFF();

                if (FAB_State) {
                    if (!sw.isChecked()) {
                        mFab.setImageResource(R.drawable.floating_play);
                    } else {
                        mFab.setImageResource(R.drawable.floating_pause);
                    }
                } else {
                    mFab.setImageResource(android.R.color.transparent);
                }

                if (!nSwitch.isChecked()) {
                    MainService.updateNotification(3);
                } else {
                    MainService.updateNotification(1);
                }
            }
        });

        // Notification Switch
        nSwitch = (Switch) navigationView.getMenu()
                .findItem(R.id.nav_notification).getActionView().findViewById(R.id.notification_switch);
        // Set checked before the listener is attached, so startup does not call
        // MainService.updateNotification; the choice is not read back from storage.
        nSwitch.setChecked(true);
        nSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    MainService.updateNotification(3);
                } else {
                    MainService.updateNotification(1);
                }
            }
        });

        // Text Appearance for Menu Group Titles
        SpannableString s1 = new SpannableString(navigationView.getMenu().findItem(R.id.menu_general).getTitle());
        // Group titles take their look from the MenuText style through a span that covers every
        // character of the title.
        s1.setSpan(new TextAppearanceSpan(this, R.style.MenuText), 0, s1.length(), 0);
        navigationView.getMenu().findItem(R.id.menu_general).setTitle(s1);

        SpannableString s2 = new SpannableString(navigationView.getMenu().findItem(R.id.menu_communication).getTitle());
        s2.setSpan(new TextAppearanceSpan(this, R.style.MenuText), 0, s2.length(), 0);
        navigationView.getMenu().findItem(R.id.menu_communication).setTitle(s2);

        // Intensity
        int initPercentage_Intensity = (int) ((mShared.getAlpha_Color() / 200.0) * 100);
        // setMax comes before setProgress so a stored value above the default maximum of 100 is
        // not clamped; the dimmer below follows the same order.
        iSeekBar.setMax(200);
        iSeekBar.setProgress(mShared.getAlpha_Color());
        iTextView.setText(Integer.toString(initPercentage_Intensity) + " %");

        // Shows the stored blue value first; initButton runs next and replaces it with the
        // preset's label when the stored preset matches one of its five cases.
        cTextView.setText(Integer.toString(mShared.getBlue()));

        // Dimmer
        int initPercentage_Dimmer = (int) ((mShared.getAlpha() / 240.0) * 100);
        dSeekBar.setMax(240);
        dSeekBar.setProgress(mShared.getAlpha());
        dTextView.setText(Integer.toString(initPercentage_Dimmer) + " %");

        /**************************      Floating Action Button      **************************/
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // FAB_State true means the FAB shows a play or pause icon; a tap then toggles the
                // service, refreshes the notification and returns to the transparent icon. When it
                // is false, a tap only shows the icon that matches sw and sets the flag, so the
                // first tap reveals the icon and the second acts.
                if (FAB_State) {
                    Switch_ON_OFF();
                    if (!nSwitch.isChecked()) {
                        MainService.updateNotification(3);
                    } else {
                        MainService.updateNotification(1);
                    }

                    FAB_State = false;

                    mFab.setImageResource(android.R.color.transparent);
                } else {
                    if (!sw.isChecked()) {
                        mFab.setImageResource(R.drawable.floating_play);
                    } else {
                        mFab.setImageResource(R.drawable.floating_pause);
                    }

                    FAB_State = true;
                }

                int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                int[] location = new int[2];
                mFab.getLocationOnScreen(location);

                // translationX is absolute, while getLocationOnScreen includes the current
                // translation, so taps alternate the FAB between its laid-out spot and 80 % of the
                // screen width. With width 1080 and a laid-out x of 1000, the first tap gives 864
                // - 1000 = -136, moving it to x 864; the next tap reads 864 and gives 0, moving it
                // back.
                mFab.animate().setDuration(300).translationX((float) ((screenWidth * 0.80) - location[0])).start();
            }
        });

        // These values are only logged; nothing reads them.
        int[] location = new int[2];
        mFab.getLocationOnScreen(location);

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        Log.d(LOG_TAG, "Screen:" + Integer.toString(screenWidth));
        Log.d(LOG_TAG, "FAB:" + Integer.toString(location[0]));



    }

    /**
     * Restores the highlighted preset from the stored key (1900, 2000, 2100, 3200 or 3500) and
     * rewrites its RGB and the current intensity into SharedMemory without repainting. The RGB
     * triples here match those in ButtonOnClickListener. Precondition: the key is one of these
     * five, since the highlight after the switch uses selectedButton.
     */
    private void initButton() {
        switch (mShared.getSelectedButton()) {
            case 1900:
                selectedButton = (ImageButton) findViewById(R.id.imageButton3);
                cTextView.setText("1900 K");

                // mAlpha_Color was loaded by initMemory, so this writes back the stored intensity
                // unchanged.
                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(226);
                mShared.setGreen_Color(56);
                mShared.setBlue_Color(34);
                break;

            case 2000:
                selectedButton = (ImageButton) findViewById(R.id.imageButton4);
                cTextView.setText("2000 K");

                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(255);
                mShared.setGreen_Color(108);
                mShared.setBlue_Color(30);
                break;

            case 2100:
                selectedButton = (ImageButton) findViewById(R.id.imageButton5);
                cTextView.setText("2100 K");

                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(255);
                mShared.setGreen_Color(142);
                mShared.setBlue_Color(27);
                break;

            case 3200:
                selectedButton = (ImageButton) findViewById(R.id.imageButton2);
                cTextView.setText("3200 K");

                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(255);
                mShared.setGreen_Color(108);
                mShared.setBlue_Color(0);
                break;

            case 3500:
                selectedButton = (ImageButton) findViewById(R.id.imageButton6);
                cTextView.setText("3500 K");

                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(255);
                mShared.setGreen_Color(159);
                mShared.setBlue_Color(70);
                break;
        }
        selectedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_design_2));
    }

    /**
     * Opens the settings store and caches the intensity for the preset handlers.
     */
    private void initMemory() {
        mShared = new SharedMemory(this);
        mAlpha_Color = mShared.getAlpha_Color();
    }

    /**
     * Click handler for the five preset buttons, matched by view id. It restores the plain
     * background on the old preset, stores the new one's RGB, the current intensity and the key
     * initButton reads, highlights it and repaints the overlay. An id outside these cases
     * re-highlights the old button and only repaints.
     */
    public void ButtonOnClickListener(View v) {
        selectedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_design));

        switch (v.getId()) {
            case R.id.imageButton2:
                selectedButton = (ImageButton) findViewById(R.id.imageButton2);
                cTextView.setText("3200 K");

                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(255);
                mShared.setGreen_Color(108);
                mShared.setBlue_Color(0);
                mShared.setSelectedButton(3200);
                break;

            case R.id.imageButton3:
                selectedButton = (ImageButton) findViewById(R.id.imageButton3);
                cTextView.setText("1900 K");

                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(226);
                mShared.setGreen_Color(56);
                mShared.setBlue_Color(34);
                mShared.setSelectedButton(1900);
                break;

            case R.id.imageButton4:
                selectedButton = (ImageButton) findViewById(R.id.imageButton4);
                cTextView.setText("2000 K");

                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(255);
                mShared.setGreen_Color(108);
                mShared.setBlue_Color(30);
                mShared.setSelectedButton(2000);
                break;

            case R.id.imageButton5:
                selectedButton = (ImageButton) findViewById(R.id.imageButton5);
                cTextView.setText("2100 K");

                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(255);
                mShared.setGreen_Color(142);
                mShared.setBlue_Color(27);
                mShared.setSelectedButton(2100);
                break;

            case R.id.imageButton6:
                selectedButton = (ImageButton) findViewById(R.id.imageButton6);
                cTextView.setText("3500 K");

                mShared.setAlpha_Color(mAlpha_Color);
                mShared.setRed_Color(255);
                mShared.setGreen_Color(159);
                mShared.setBlue_Color(70);
                mShared.setSelectedButton(3500);
                break;
        }
        selectedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_design_2));

        updateScreen();
    }

    /**
     * Makes the toolbar the action bar and links it to the drawer; syncState sets the toggle icon
     * to the drawer's current open or closed state.
     */
    private void createDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                                                                        R.string.navigation_drawer_open,
                                                                        R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // Custom View for Toolbar
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears the other options, so the
        // inflated title_main view, centred and full height, stands in for the title.
        getSupportActionBar().setCustomView(getLayoutInflater().inflate(R.layout.title_main, null),
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
    }

    /**
     * Back closes an open drawer; otherwise it sends the task to the background rather than
     * finishing, so the activity and MainService keep running.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Without the overlay permission no layout is set, so there is no drawer.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * The power row refreshes the notification with code 0 when nSwitch is checked and 3 when not,
     * calls SwitchState, then toggles the service. Returning true marks the tapped item as
     * selected; the drawer is left open.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_power) {
            if (!nSwitch.isChecked()) {
                MainService.updateNotification(3);
            } else {
                MainService.updateNotification(0);
            }
            SwitchState();
            Switch_ON_OFF();
        } else if (id == R.id.nav_notification) {
            // Handled by the notification switch itself
        } else if (id == R.id.nav_donate) {
            createDonateInformation();
        } else if (id == R.id.nav_share) {
            createShareApp();
        } else if (id == R.id.nav_report) {
            createReportDialog();
        }

        return true;
    }

    /**
     * Opens a chooser to send a fixed plain-text message with the store link; any exception thrown
     * here is dropped.
     */
    private void createShareApp() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Night Mode: Eyes Care");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Night Mode: Eyes Care is a great app for your eyes protection. You must try it! Let's check it out here:\n" +
                    "https://play.google.com/store/apps/details?id=com.example.nightmode_eyescare");
            startActivity(Intent.createChooser(shareIntent, "Choose to Share"));
        } catch(Exception e) {
        }
    }

    /**
     * Opens the store page through a market: URI; if no app handles it, the exception is caught
     * and nothing happens.
     */
    private void createRateApp() {
        Uri uri = Uri.parse("market://details?id=com.example.nightmode_eyescare");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(myAppLinkToMarket);
        } catch(Exception e) {

        }
    }

    /**
     * Shows dialog_info_main in a dialog that back and outside taps cannot dismiss; the OK button
     * has a null listener and just closes it.
     */
    private void createDonateInformation() {
        View mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_info_main, null);

        AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
        infoDialog.setView(mDialogView)
                .setCancelable(false)
                .setNegativeButton("OK", null);

        // Create
        AlertDialog mInfoDialog = infoDialog.create();

        mInfoDialog.show();
    }

    /**
     * The report view is final so the button handler can read its text later. On Report the text
     * is URL-encoded and posted as one form field through HttpRequest.sendPost on a new thread,
     * since Android rejects network calls on the main thread. The outcome is not shown to the
     * user.
     */
    private void createReportDialog() {
        final View mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_report_main, null);

        AlertDialog.Builder reportDialog = new AlertDialog.Builder(this);
            reportDialog.setView(mDialogView)
                .setCancelable(false)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HttpRequest mRequest = new HttpRequest();
                                    EditText reportText = (EditText) mDialogView.findViewById(R.id.reportText);

                                    // Report via Google Form
                                    String url = "https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/formResponse";
                                    String data = "entry.860401975=" + URLEncoder.encode(reportText.getText().toString());
                                    mRequest.sendPost(url, data);
                                }
                            }).start();
                        } catch (Exception e) {
                        }
                    }
                });

        // Create
        AlertDialog mAlertDialog = reportDialog.create();

        mAlertDialog.show();
    }

    /**
     * Only refreshes the FAB icon from FAB_State and sw; the service is not touched, and without
     * FAB_State the FAB stays transparent.
     */
    public static void SwitchState() {
        Log.i("Service", "Change State");

        if (FAB_State) {
            if (sw.isChecked()) {
                mFab.setImageResource(R.drawable.floating_play);
            } else {
                mFab.setImageResource(R.drawable.floating_pause);
            }
        } else {
            mFab.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Flips MainService by its current STATE: ACTIVE turns it off, and any other state turns it
     * on.
     */
    private void Switch_ON_OFF() {
        if (MainService.STATE == MainService.ACTIVE) {
            MainService.ServiceSwitch(false);
        } else {
            MainService.ServiceSwitch(true);
        }
    }
}
