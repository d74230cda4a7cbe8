package xyz.sysaro.roadtolaughtale.world.features;

import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * Where the cake islets stand around the Whole Cake island, in the normal and the grand layout.
 */
public final class WholeCakeLayout {
    /**
     * Not meant to be instantiated; all members are static.
     */
    private WholeCakeLayout() {
    }

    /** Whether the grand layout is in use. */
    private static boolean grand() {
        return OceanWorldgen.grandTotto();
    }

    /** Six cake islets around the ring in the normal world, sixteen in the grand one. */
    public static int islets() {
        return grand() ? 16 : 6;
    }

    /** Direction of islet {@code k}, as<ul> <li> grand: two rings of eight;</li> <li> normal: six spread around the compass.</li> </ul> */
    public static double isletAngle(int k) {
        // Normal layout: 30°, 90°, ..., 330°, so no islet sits on an axis.
        if (!grand()) return Math.toRadians(30 + 60.0 * k);
        // Inner ring (k < 8) is offset half a step from the outer ring, so outer islets fall
        // between inner ones (k = 0 at 22.5°, k = 8 at 0°).
        return Math.toRadians(k < 8 ? 22.5 + 45.0 * k : 45.0 * (k - 8));
    }

    /** Distance of islet {@code k} as a fraction of the radius, inner ring then outer. */
    public static double isletAt(int k) {
        // The grand inner ring sits at 0.70 of the radius and the outer at 0.89.
        return grand() ? (k < 8 ? 0.70 : 0.89) : 0.76;
    }

    /** Cap size of islet {@code k} as a fraction of the radius, inner ring larger. */
    public static double isletSize(int k) {
        return grand() ? (k < 8 ? 0.085 : 0.05) : 0.17;
    }
}
