/*
 * Casts the beast magic's Whale Passage spell by placing a whale passage entity one block above
 * the player, facing the player's yaw with zero pitch, and mounting the player on it.
 */
package net.ixnetix.network;

import net.ixnetix.entity.WhalePassageEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CloverWhalePassage {
    public static boolean matches(int magic, int spell) {
        return "beast".equals(CloverMagicData.magicId(magic)) && "Whale Passage".equals(CloverMagicData.spellName(magic, spell));
    }

    public static void cast(ServerPlayer player) {
        if (player.isPassenger()) {
            player.displayClientMessage(Component.literal("Dismount before summoning Whale Passage."), true);
            return;
        }
        WhalePassageEntity whale = IxnetixModEntities.WHALE_PASSAGE.get().create(player.serverLevel());
        // If the entity type cannot create an instance, the cast ends silently.
        if (whale == null) return;
        whale.moveTo(player.getX(), player.getY() + 1.0, player.getZ(), player.getYRot(), 0.0F);
        // The entity's box is tested for collisions before it is added, so a cramped spot ends the
        // cast with a message and spawns nothing.
        if (!player.serverLevel().noCollision(whale)) {
            player.displayClientMessage(Component.literal("Whale Passage needs more space."), true);
            return;
        }
        whale.initialize(player);
        player.serverLevel().addFreshEntity(whale);
        // The whale is already in the level here, so a failed mount removes it and no riderless
        // whale is left.
        if (!player.startRiding(whale, true)) whale.discard();
    }
}
