/*
 * Holds one spell's cost, cooldown, cast time and remaining value, and renders cost, cooldown and
 * cast as a status string.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;

public record CloverPuppetSpellInfo(int cost, int cooldown, int cast, int remaining) {
    public static final CloverPuppetSpellInfo NONE = new CloverPuppetSpellInfo(0, 0, 0, 0);

    public String details() {
        return "Cost: " + cost + "  Cooldown: " + CloverMagicData.format(cooldown) + "  Cast: " + CloverMagicData.format(cast);
    }
}
