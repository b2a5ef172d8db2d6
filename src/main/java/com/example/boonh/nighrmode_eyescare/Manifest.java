/*
 * Holds one permission-name string constant in a nested class.
 */
package com.example.boonh.nighrmode_eyescare;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.nightmode_eyescare.permission.C2D_MESSAGE";
    }
}
