// Stand-in of the host: math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }
}
