/*
 * Handles the notification's "NightMode" broadcast and the alarm broadcasts, driving the overlay
 * through static members of MainActivity and MainService. "NightMode" toggles every time. The on
 * and off alarms act only when MainActivity.sw shows the opposite state. The off alarm also clears
 * the timer switch and stores timer status 0. updateState flips the overlays according to
 * MainService.STATE and then refreshes the notification. The MainActivity fields it reads must be
 * non-null when a broadcast arrives.
 */
package com.example.boonh.nighrmode_eyescare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationService extends BroadcastReceiver {

    private final static String NightMode = "NightMode";
    private final static String AlarmOnService = "AlarmOnService";
    private final static String AlarmOffService = "AlarmOffService";

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionName = intent.getAction();
        if (actionName.equals(NightMode)) {
            MainActivity.SwitchState();
            updateState();
        }else if(actionName.equals(AlarmOnService)){
            if(!MainActivity.sw.isChecked()){
                MainActivity.SwitchState();
                MainActivity.sw.setChecked(true);
                updateState();
            }
        }else if(actionName.equals(AlarmOffService)){
            if(MainActivity.sw.isChecked()){
                MainActivity.SwitchState();
                MainActivity.sw.setChecked(false);
                updateState();
            }
            // Runs whether or not the overlay was on, so the timer is reset even when the alarm
            // finds the tint already off.
            MainActivity.mTimerSwitch.setChecked(false);
            MainActivity.switchTimerText();
            SharedMemory mShared = new SharedMemory(context);
            mShared.setTimerStatus(0);
        }
    }

    /**
     * With STATE ACTIVE the overlays are removed; otherwise they are added. An unchecked nSwitch
     * sends 3, which matches neither state and yields the bare notification; a checked one sends
     * 1, the INACTIVE text branch.
     */
    private void updateState(){
        if (MainService.STATE == MainService.ACTIVE) {
            MainService.ServiceSwitch(false);
        } else {
            MainService.ServiceSwitch(true);
        }
        if(!MainActivity.nSwitch.isChecked()){
            MainService.updateNotification(3);
        }else{
            MainService.updateNotification(1);
        }
    }
}
