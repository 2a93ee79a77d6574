/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.lanrelin.econet_yomix;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.lanrelin.econet_yomix.permission.C2D_MESSAGE";
    }
}
