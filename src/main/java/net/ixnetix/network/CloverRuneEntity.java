package net.ixnetix.network;

import java.util.Optional;

import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * The Mana Method runes carried by a spell entity. They are kept in the entity's persistent data,
 * so they survive a save and reach every handler that ticks the entity. An entity that joins the
 * world while a cast is running takes that cast's runes; a spell released later (an arrow, a hawk)
 * is given them with capture. An entity without runes behaves as with none.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverRuneEntity {
    private static final String KEY = "ixnetix_rune_state";

    private CloverRuneEntity() {
    }

    /**
     * Writes the runes onto the entity and starts its hit record afresh. NONE clears them.
     */
    public static void capture(Entity entity, CloverManaMethodProjectileModifiers modifiers) {
        CompoundTag data = entity.getPersistentData();
        if (modifiers == null || modifiers == CloverManaMethodProjectileModifiers.NONE) {
            data.remove(KEY);
            return;
        }
        CompoundTag rune = new CompoundTag();
        rune.putFloat("scale", modifiers.visualScale());
        rune.putFloat("duration", modifiers.durationMultiplier());
        rune.putBoolean("pierce", modifiers.infinitePierce());
        rune.putFloat("explosion", modifiers.explosionRadius());
        modifiers.targetUuid().ifPresent(target -> rune.putUUID("target", target));
        rune.putFloat("homing", modifiers.homingStrength());
        rune.putFloat("speed", modifiers.speedMultiplier());
        rune.putInt("pierce_limit", modifiers.pierceLimit());
        rune.put("hit", new CompoundTag());
        data.put(KEY, rune);
    }

    public static CloverManaMethodProjectileModifiers state(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(KEY)) return CloverManaMethodProjectileModifiers.NONE;
        CompoundTag rune = data.getCompound(KEY);
        return new CloverManaMethodProjectileModifiers(rune.getFloat("scale"), rune.getFloat("duration"),
                rune.getBoolean("pierce"), rune.getFloat("explosion"),
                rune.hasUUID("target") ? Optional.of(rune.getUUID("target")) : Optional.empty(),
                rune.getFloat("homing"), rune.getFloat("speed"), Math.max(1, rune.getInt("pierce_limit")));
    }

    /**
     * Turns the heading toward the rune target, from the entity's position. Without a target it
     * is only normalized.
     */
    public static Vec3 steer(Entity entity, Vec3 direction) {
        CloverManaMethodProjectileModifiers state = state(entity);
        if (!state.hasTarget() || !(entity.level() instanceof ServerLevel level)) {
            return direction.lengthSqr() < 1.0E-6D ? direction : direction.normalize();
        }
        return state.homingDirection(level, entity.position(), direction);
    }

    public static float speed(Entity entity, float base) {
        return base * Math.max(0.05F, state(entity).speedMultiplier());
    }

    public static double speed(Entity entity, double base) {
        return base * Math.max(0.05F, state(entity).speedMultiplier());
    }

    /**
     * The lifetime in ticks, lengthened by the Last Longer rune: 600 at 1.5 gives 900.
     */
    public static int duration(Entity entity, int baseTicks) {
        return Math.round(baseTicks * state(entity).durationMultiplier());
    }

    /** A hit radius or width grown by the Grow Bigger rune. */
    public static double size(Entity entity, double base) {
        return base * state(entity).visualScale();
    }

    /**
     * The Explode rune bursts once per entity, at the first hit or wall, on behalf of the
     * entity's owner.
     */
    public static void explode(Entity entity, Vec3 at) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(KEY)) return;
        CompoundTag rune = data.getCompound(KEY);
        if (rune.getFloat("explosion") <= 0.0F || rune.getBoolean("exploded")) return;
        rune.putBoolean("exploded", true);
        state(entity).explode(level, entity, CloverProjectileInteractions.owner(entity), at);
    }

    /**
     * Records the target and tells whether the entity flies on. Without the Pierce rune the first
     * target stops it.
     */
    public static boolean continueAfterHit(Entity entity, Entity target) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(KEY)) return false;
        CompoundTag rune = data.getCompound(KEY);
        CompoundTag hit = rune.getCompound("hit");
        hit.putBoolean(target.getUUID().toString(), true);
        rune.put("hit", hit);
        return hit.size() < Math.max(1, rune.getInt("pierce_limit"));
    }

    public static boolean hitBefore(Entity entity, Entity target) {
        CompoundTag data = entity.getPersistentData();
        return data.contains(KEY) && data.getCompound(KEY).getCompound("hit").contains(target.getUUID().toString());
    }

    /**
     * Spell entities created while a cast is running take its runes. Players, entities loaded
     * from disk and entities that already carry runes are left alone.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().isClientSide() || event.loadedFromDisk() || entity instanceof Player
                || entity.getPersistentData().contains(KEY)) return;
        CloverManaMethodProjectileModifiers current = CloverManaMethodProjectileModifiers.currentCast();
        if (current != CloverManaMethodProjectileModifiers.NONE) capture(entity, current);
    }
}
