/*
 * Checks that SharedMemory packs the stored alpha, red, green and blue into one ARGB int, for both
 * the temperature and the dim colour. With nothing stored, both come out transparent.
 */
package com.example.boonh.nighrmode_eyescare;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The stored components packed into ARGB. */
@RunWith(RobolectricTestRunner.class)
public class SharedMemoryTest {

    @Test
    public void packsStoredComponentsIntoArgbForEveryAlpha() {
        SharedMemory stored = new SharedMemory(RuntimeEnvironment.getApplication());
        assertEquals(Color.TRANSPARENT, stored.getColor());
        assertEquals(Color.TRANSPARENT, stored.getTemperatureColor());

        stored.setAlpha_Color(100);
        stored.setRed_Color(226);
        stored.setGreen_Color(56);
        stored.setBlue_Color(34);
        assertEquals(Color.argb(100, 226, 56, 34), stored.getTemperatureColor());

        // Alpha 200 sets the int's top bit, so the packed value is negative; it must still equal
        // Color.argb.
        stored.setAlpha_Color(200);
        assertEquals(Color.argb(200, 226, 56, 34), stored.getTemperatureColor());

        stored.setAlpha(240);
        stored.setRed(1);
        stored.setGreen(2);
        stored.setBlue(255);
        // Alpha 240 and blue 255 fill the highest and the lowest byte with the other components in
        // between.
        assertEquals(Color.argb(240, 1, 2, 255), stored.getColor());
    }
}
