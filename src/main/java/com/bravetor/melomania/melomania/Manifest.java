/*
 * Holds the app's C2D_MESSAGE permission name as a constant inside a nested permission class.
 */
package com.bravetor.melomania.melomania;

public final class Manifest {
    public Manifest() {}

    public static final class permission {
        public static final String C2D_MESSAGE = "com.bravetor.melomania.melomania.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
