// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/** The built-in skins; a player without a skin of their own gets one chosen by their UUID. */
public class DefaultPlayerSkin {
    private static final PlayerSkin[] DEFAULT_SKINS = {
        skin("textures/entity/player/wide/steve.png", PlayerSkin.Model.WIDE),
        skin("textures/entity/player/slim/alex.png", PlayerSkin.Model.SLIM)
    };

    private static PlayerSkin skin(String texture, PlayerSkin.Model model) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(texture), null, null, null, model, true);
    }

    public static PlayerSkin get(UUID uuid) {
        return DEFAULT_SKINS[Math.floorMod(uuid.hashCode(), DEFAULT_SKINS.length)];
    }
}
