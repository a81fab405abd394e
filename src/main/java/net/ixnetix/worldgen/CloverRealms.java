/*
 * Sorts horizontal positions into three realms by their distance from a fixed capital point, using
 * a boundary that wavers with direction.
 */
package net.ixnetix.worldgen;

public final class CloverRealms {
    public static final int CAPITAL_X = 0, CAPITAL_Z = 1500;

    public enum Realm {
        NOBLE("Noble Realm", 0xFFD7DBAE),
        COMMON("Common Realm", 0xFF96AF78),
        FORSAKEN("Forsaken Realm", 0xFF536D4D);
        public final String label;
        public final int color;
        Realm(String label, int color) { this.label = label; this.color = color; }
    }

    private CloverRealms() {}

    public static Realm at(double x, double z) {
        double dx = x - CAPITAL_X;
        double dz = z - CAPITAL_Z;
        double angle = Math.atan2(dz, dx);
        // This factor stays between 0.91 and 1.09. Due east (angle 0) it is about 1.048, so the
        // point (1000, 1500) has distance 1000 / 1.048 ≈ 954 and is COMMON.
        double irregularity = 1.0 + 0.055 * Math.sin(3.0 * angle + 0.4) + 0.035 * Math.cos(5.0 * angle - 0.7);
        double distance = Math.hypot(dx, dz) / irregularity;
        return distance <= 750 ? Realm.NOBLE : distance <= 1800 ? Realm.COMMON : Realm.FORSAKEN;
    }

    public static String locationName(CloverKingdomData.Territory territory, double x, double z) {
        // Adds the realm label only for the "clover" territory, and only for positions inside it.
        return territory.id().equals("clover") && territory.contains(x, z) ? territory.name() + " (" + at(x, z).label + ")" : territory.name();
    }
}
