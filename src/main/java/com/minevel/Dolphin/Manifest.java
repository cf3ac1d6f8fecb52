/*
 * Holds one custom permission name as a string constant.
 */
package com.minevel.Dolphin;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.minevel.banskovacationguide.permission.C2D_MESSAGE";
    }
}
