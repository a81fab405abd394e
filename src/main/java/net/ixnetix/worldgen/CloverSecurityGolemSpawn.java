/*
 * Every 80 ticks, while the overworld is not on peaceful difficulty and mob spawning is on, tries
 * to add one security golem near each non-spectator player inside the Witches Forest area. A
 * player is skipped when 16 or more unowned golems are already within 96 blocks. Each attempt
 * picks a random spot within 40 blocks horizontally and 10 vertically, and at most 24 attempts are
 * made per player.
 */
package net.ixnetix.worldgen;

import net.ixnetix.entity.SecurityGolemEntity;
import net.ixnetix.init.CloverSecurityGolems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Periodically spawns security golems around players inside the Witches Forest. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSecurityGolemSpawn
{
    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event)
    {
        final ServerLevel level = event.getServer().overworld();
        if (level.getGameTime() % 80L != 0L
            || level.getDifficulty() == Difficulty.PEACEFUL
            || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING))
            return;
        for (final ServerPlayer player : level.players())
        {
            if (player.isSpectator() || !CloverWitchesForestRules.inside(level, player.blockPosition()))
                continue;
            // Only golems whose owned() is false count toward the limit of 16.
            if (level.getEntitiesOfClass(SecurityGolemEntity.class, player.getBoundingBox().inflate(96.0), golem -> !golem.owned()).size() >= 16)
                continue;
            for (int attempt = 0; attempt < 24; attempt++)
            {
                final int x = player.getBlockX() + level.random.nextInt(81) - 40;
                final int z = player.getBlockZ() + level.random.nextInt(81) - 40;
                // Positions in unloaded chunks are skipped rather than loaded.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                final int y = player.getBlockY() + level.random.nextInt(21) - 10;
                final BlockPos pos = new BlockPos(x, y, z);
                // The spot must be at least 16 blocks from the player (256 is 16 squared), inside
                // the forest, with air at it and in the blocks above and below.
                if (player.distanceToSqr(x, y, z) < 256.0
                    || !CloverWitchesForestRules.inside(level, pos)
                    || !level.isEmptyBlock(pos) || !level.isEmptyBlock(pos.above()) || !level.isEmptyBlock(pos.below()))
                    continue;
                final SecurityGolemEntity golem = (SecurityGolemEntity) ((EntityType<?>) CloverSecurityGolems.TYPE.get()).create(level);
                golem.moveTo(x + 0.5, y, z + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
                // Restricts the golem's home to a 64-block radius around its spawn position.
                golem.restrictTo(pos, 64);
                // A golem that collides or cannot be added is dropped and the next attempt runs; a
                // success ends this player's attempts.
                if (level.noCollision(golem) && level.addFreshEntity(golem)) break;
            }
        }
    }
}
