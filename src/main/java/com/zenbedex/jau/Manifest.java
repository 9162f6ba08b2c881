/*
 * Holds one permission name string as a constant.
 */
package com.zenbedex.jau;

public final class Manifest
{
    public final static class permission
    {
        public static final String C2D_MESSAGE = "com.zenbedex.workoutplayer.permission.C2D_MESSAGE";
    }
}
