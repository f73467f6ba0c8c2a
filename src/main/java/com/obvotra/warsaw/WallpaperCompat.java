/*
 * Two static checks on build properties: one matches the manufacturer or brand string, and the
 * other looks for a marker in the kernel version or the display build string.
 */
package com.obvotra.warsaw;

import android.os.Build;

/**
 * Tells the devices that set the wallpaper their own way.
 */
public final class WallpaperCompat {
    private WallpaperCompat() {
    }

    public static boolean isNook() {
        return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER)
            || "nook".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isCyanogenMod() {
        String osVersion = System.getProperty("os.version");
        return (osVersion != null && osVersion.toLowerCase().contains("cyanogenmod"))
            || (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("cyanogenmod"));
    }
}
