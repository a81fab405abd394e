// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;

/** The options a client reports about itself. */
public record ClientInformation(String language, int viewDistance, boolean chatColors, int modelCustomisation, HumanoidArm mainHand,
                                boolean textFilteringEnabled, boolean allowsListing) {
    public static final int MAX_LANGUAGE_LENGTH = 16;

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, true, 0, HumanoidArm.RIGHT, false, false);
    }
}
