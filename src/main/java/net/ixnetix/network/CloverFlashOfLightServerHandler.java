/*
 * Teleports a player to a safe spot along their line of sight and shows short-lived light markers
 * at both ends. findSafeDestination ray-traces up to the range and picks a base block, either next
 * to the face it struck or under the ray's end. It then tries fixed offsets around that base and
 * accepts the first inside the world border, free of collisions and visible from the eyes. cast
 * does nothing but send a message when no spot is found. Marker entities are tagged by custom name
 * and a persistent flag, and the tick handler discards them after twelve ticks.
 */
package net.ixnetix.network;

import java.util.Optional;

import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFlashOfLightServerHandler {
    /**
     * These strings are written as the marker entity's custom name and are how the handlers tell
     * flash markers apart from other entities of that type.
     */
    public static final String ORIGIN_MARKER = "ixnetix:flash_of_light_origin";
    public static final String DESTINATION_MARKER = "ixnetix:flash_of_light_destination";
    public static final double RANGE = 42.0;
    /**
     * Marker lifetime in ticks, checked against the entity's tickCount.
     */
    private static final int EFFECT_TICKS = 12;
    private static final String INITIALIZED_KEY = "ixnetix_flash_of_light_initialized";
    private static final DustParticleOptions GOLD_LIGHT = new DustParticleOptions(new Vector3f(1.0F, 0.91F, 0.36F), 1.45F);
    /**
     * Order decides the result, because the first passing offset wins: the base itself, then up to
     * two blocks above it, then the four sides, the raised diagonals, and finally three and four
     * blocks above.
     */
    private static final int[][] SEARCH_OFFSETS = {{0,0,0},{0,1,0},{0,2,0},{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},{1,1,0},{-1,1,0},{0,1,1},{0,1,-1},{0,3,0},{0,4,0}};

    private CloverFlashOfLightServerHandler() {
    }

    public static boolean cast(ServerPlayer caster) {
        // The destination is resolved before any effect, so a failed cast leaves only the
        // action-bar message.
        Optional<TeleportDestination> destinationResult = findSafeDestination(caster.level(), caster);
        if (destinationResult.isEmpty()) {
            caster.displayClientMessage(Component.literal("No safe place is available for Flash of Light"), true);
            return false;
        }

        ServerLevel level = caster.serverLevel();
        Vec3 destination = destinationResult.get().position();
        // Both effect points sit at half the caster's bounding-box height above the feet.
        Vec3 originEffect = caster.position().add(0.0, caster.getBbHeight() * 0.5, 0.0);
        Vec3 destinationEffect = destination.add(0.0, caster.getBbHeight() * 0.5, 0.0);

        spawnEffect(level, originEffect, ORIGIN_MARKER);
        spawnEffect(level, destinationEffect, DESTINATION_MARKER);
        CloverSharedCast.particles(caster, level, GOLD_LIGHT, originEffect.x, originEffect.y, originEffect.z, 38, 0.48, 0.82, 0.48, 0.2);
        CloverSharedCast.particles(caster, level, ParticleTypes.END_ROD, originEffect.x, originEffect.y, originEffect.z, 18, 0.35, 0.65, 0.35, 0.11);
        // This sound plays at the pre-teleport block; the one after the teleport plays at the
        // destination, since blockPosition is then the new one.
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, 1.8F);

        caster.teleportTo(destination.x, destination.y, destination.z);
        // Clearing velocity and fall distance stops momentum or a pending fall carrying through
        // the teleport; hurtMarked makes the server send the new motion to the client.
        caster.setDeltaMovement(Vec3.ZERO);
        caster.fallDistance = 0.0F;
        caster.hurtMarked = true;

        CloverSharedCast.particles(caster, level, GOLD_LIGHT, destinationEffect.x, destinationEffect.y, destinationEffect.z, 48, 0.58, 0.9, 0.58, 0.24);
        CloverSharedCast.particles(caster, level, ParticleTypes.END_ROD, destinationEffect.x, destinationEffect.y, destinationEffect.z, 24, 0.45, 0.72, 0.45, 0.13);
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.35F, 1.65F);
        return true;
    }

    public static Optional<TeleportDestination> findSafeDestination(Level level, Player player) {
        if (level == null || player == null)
            return Optional.empty();

        Vec3 start = player.getEyePosition();
        double range = RANGE;
        // Only a ServerPlayer gets the progression multiplier; any other player searches the base
        // 42 blocks.
        if (player instanceof ServerPlayer serverPlayer)
            range *= CloverSpellProgressionData.utilityDistanceMultiplier(serverPlayer, "Flash of Light");
        Vec3 end = start.add(player.getLookAngle().normalize().scale(range));
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a miss the base is the block containing the ray end lowered by half the eye height,
        // so with an eye height of 1.62 it is 0.81 below the end.
        BlockPos base = hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos().relative(hit.getDirection())
                : BlockPos.containing(end.subtract(0.0, player.getEyeHeight() * 0.5, 0.0));

        for (int[] offset : SEARCH_OFFSETS) {
            BlockPos candidateBlock = base.offset(offset[0], offset[1], offset[2]);
            // The candidate is the centre of the block's bottom face, which is where the player's
            // feet land.
            Vec3 candidate = Vec3.atBottomCenterOf(candidateBlock);
            if (!level.getWorldBorder().isWithinBounds(candidateBlock))
                continue;
            // The current box is shifted by the gap between the player's position and the
            // candidate to test the space the player would occupy there.
            AABB movedBounds = player.getBoundingBox().move(candidate.x - player.getX(), candidate.y - player.getY(), candidate.z - player.getZ());
            if (!level.noCollision(player, movedBounds))
                continue;
            // The sight check runs from the current eyes to the candidate's eye height, and any
            // block collider in between rejects the candidate.
            ClipContext pathCheck = new ClipContext(start, candidate.add(0.0, player.getEyeHeight(), 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
            if (level.clip(pathCheck).getType() == HitResult.Type.MISS)
                return Optional.of(new TeleportDestination(candidate, candidateBlock));
        }
        return Optional.empty();
    }

    public static boolean isFlashEffect(LightSwordOfJudgementEntity entity) {
        if (entity == null || entity.getCustomName() == null)
            return false;
        String marker = entity.getCustomName().getString();
        return ORIGIN_MARKER.equals(marker) || DESTINATION_MARKER.equals(marker);
    }

    public static boolean isDestinationEffect(LightSwordOfJudgementEntity entity) {
        return entity != null && entity.getCustomName() != null && DESTINATION_MARKER.equals(entity.getCustomName().getString());
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Only server-side entities carrying one of the two marker names are handled.
        if (!(event.getEntity() instanceof LightSwordOfJudgementEntity effect) || effect.level().isClientSide() || !isFlashEffect(effect))
            return;
        // An entity with a marker name but no flag is discarded on its next tick; a flagged one is
        // discarded once tickCount reaches 12.
        if (!effect.getPersistentData().getBoolean(INITIALIZED_KEY) || effect.tickCount >= EFFECT_TICKS)
            effect.discard();
    }

    private static void spawnEffect(ServerLevel level, Vec3 position, String marker) {
        LightSwordOfJudgementEntity effect = IxnetixModEntities.LIGHT_SWORD_OF_JUDGEMENT.get().create(level);
        // create can return null, in which case no marker appears at that point.
        if (effect == null)
            return;
        effect.setCustomName(Component.literal(marker));
        effect.setCustomNameVisible(false);
        effect.moveTo(position.x, position.y, position.z, 0.0F, 0.0F);
        effect.setNoAi(true);
        effect.setNoGravity(true);
        effect.setInvulnerable(true);
        effect.setSilent(true);
        // Persistence keeps the marker from despawning on its own; removal is left to the tick
        // handler.
        effect.setPersistenceRequired();
        effect.noPhysics = true;
        effect.getPersistentData().putBoolean(INITIALIZED_KEY, true);
        level.addFreshEntity(effect);
    }

    /**
     * highlightedBlock is the block whose bottom centre gave position.
     */
    public record TeleportDestination(Vec3 position, BlockPos highlightedBlock) {
    }
}
