/*
 * Stores the app's settings in a private preferences file named "Testing", with each setter and
 * getter sharing one key. Two four-part ARGB color sets are kept, a plain one and a "_Color" one;
 * getColor and getTemperatureColor pack them into color ints for MainService. Timer on and off
 * times are stored as epoch milliseconds from Date.getTime. Each setter commits at once, so a
 * value is written before the next read.
 */
package com.example.boonh.nighrmode_eyescare;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class SharedMemory {
    SharedPreferences sPreference;

    SharedMemory(Context context) {
        sPreference = context.getSharedPreferences("Testing", Context.MODE_PRIVATE);
    }

    void setAlpha(int value) {
        // commit writes synchronously before returning, unlike apply; each setter follows this
        // pattern with its own key.
        sPreference.edit().putInt("Alpha", value).commit();
    }

    void setBlue(int value) {
        sPreference.edit().putInt("Blue", value).commit();
    }

    void setRed(int value) {
        sPreference.edit().putInt("Red", value).commit();
    }

    void setGreen(int value) {
        sPreference.edit().putInt("Green", value).commit();
    }

    void setAlpha_Color(int value) {
        sPreference.edit().putInt("Alpha_Color", value).commit();
    }

    void setBlue_Color(int value) {
        sPreference.edit().putInt("Blue_Color", value).commit();
    }

    void setRed_Color(int value) {
        sPreference.edit().putInt("Red_Color", value).commit();
    }

    void setGreen_Color(int value) {
        sPreference.edit().putInt("Green_Color", value).commit();
    }

    void setSelectedButton(int value) {
        sPreference.edit().putInt("SelectedButton", value).commit();
    }

    void setTimerStatus(int value){
        sPreference.edit().putInt("Timer_OnOFF", value).commit();
    }

    void setTimer_ON(Date date){
        // The date must be non-null; only its millisecond value is kept, and getTimer_ON returns
        // that long.
        sPreference.edit().putLong("Timer_On", date.getTime()).commit();
    }

    void setTimer_OFF(Date date){
        sPreference.edit().putLong("Timer_OFF", date.getTime()).commit();
    }

    long getTimer_OFF(){
        return sPreference.getLong("Timer_OFF", 10000);
    }

    long getTimer_ON(){
        return sPreference.getLong("Timer_On", 10000);
    }

    int getTimerStatus(){
        return sPreference.getInt("Timer_OnOFF", 0);
    }

    int getSelectedButton(){
        return sPreference.getInt("SelectedButton", 3200);
    }

    int getAlpha() {
        return sPreference.getInt("Alpha", 0);
    }

    int getBlue() {
        return sPreference.getInt("Blue", 0);
    }

    int getRed() {
        return sPreference.getInt("Red", 0);
    }

    int getGreen() {
        return sPreference.getInt("Green", 0);
    }

    int getAlpha_Color() {
        return sPreference.getInt("Alpha_Color", 0);
    }

    int getBlue_Color() {
        return sPreference.getInt("Blue_Color", 0);
    }

    int getRed_Color() {
        return sPreference.getInt("Red_Color", 0);
    }

    int getGreen_Color() {
        return sPreference.getInt("Green_Color", 0);
    }

    // Packs the stored components into an ARGB int
    public int getTemperatureColor() {
        // parseLong is used because a hex string with alpha of 0x80 or more exceeds int range and
        // would make Integer.parseInt throw; the cast then wraps it. For example, alpha 128, red
        // 255, green 100 and blue 0 give "80ff6400", which becomes 2164220928 as a long and
        // -2130746368 as an int. Each component must be in 0 to 255 for the four %02x fields to
        // stay two digits.
        return (int) Long.parseLong(String.format("%02x%02x%02x%02x", getAlpha_Color(), getRed_Color(), getGreen_Color(), getBlue_Color()), 16);
    }

    public int getColor() {
        // With nothing stored, every component defaults to 0, giving "00000000" and the color 0,
        // which is fully transparent.
        return (int) Long.parseLong(String.format("%02x%02x%02x%02x", getAlpha(), getRed(), getGreen(), getBlue()), 16);
    }

}
