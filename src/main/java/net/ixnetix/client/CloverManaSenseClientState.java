/*
 * Holds the client's copy of the mana-sense targets synced by the server and fades each one in or
 * out over client ticks. update replaces the set of wanted entity ids and stores each target's
 * magic type, mana and spell flag. tick moves each target's visibility one step toward shown or
 * hidden and drops it once fully hidden, so targets missing from a newer payload linger while they
 * fade out. tick also forces the glowing bit on BlackSlashEntity targets marked as spells,
 * remembering their prior state in PREVIOUS_GLOWING and putting it back once they stop qualifying
 * or clear runs.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ixnetix.entity.BlackSlashEntity;
import net.ixnetix.network.CloverManaSenseSyncPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.entity.Entity;

public final class CloverManaSenseClientState {
    /**
     * Sensed data per entity id; an entry stays here after leaving DESIRED_TARGETS until its fade
     * reaches zero in tick.
     */
    private static final Map<Integer, SensedMana> TARGETS = new HashMap<>();
    private static final Map<Integer, Float> VISIBILITY = new HashMap<>();
    /**
     * Ids present in the latest payload; rebuilt on every update, it decides whether tick fades a
     * target in or out.
     */
    private static final Set<Integer> DESIRED_TARGETS = new HashSet<>();
    /**
     * Visibility change per tick: from 0.0, ten ticks take a new target to fully shown, and
     * roughly ten take a dropped one back to zero.
     */
    private static final float FADE_STEP = 0.10F;

    private static final int GLOWING_FLAG = 6;
    private static final EntityDataAccessor<Byte> SHARED_FLAGS = new EntityDataAccessor<>(
        0,
        EntityDataSerializers.BYTE
    );
    /**
     * Glowing state each entity had before applyGlow first touched it, read back by restoreGlow.
     */
    private static final Map<Integer, Boolean> PREVIOUS_GLOWING = new HashMap<>();
    private static final Set<Integer> APPLIED_GLOW = new HashSet<>();

    private CloverManaSenseClientState() {
    }

    public static void update(CloverManaSenseSyncPayload payload) {
        // Cleared before the active check, so an inactive payload leaves no wanted targets and
        // every stored one fades out.
        DESIRED_TARGETS.clear();
        CloverSkillClientState.setActive(6, payload.active());
        if (!payload.active()) {
            return;
        }

        // Uses the shortest of the five parallel arrays, so a mismatched payload never indexes
        // past any of them; e.g. 3 ids but 2 spell flags yields 2 targets.
        int length = Math.min(
            payload.entityIds().length,
            Math.min(
                payload.magicTypes().length,
                Math.min(
                    payload.mana().length,
                    Math.min(payload.maxMana().length, payload.spells().length)
                )
            )
        );
        for (int i = 0; i < length; i++) {
            int entityId = payload.entityIds()[i];
            DESIRED_TARGETS.add(entityId);
            // Mana is floored at 0 and max mana at 1, so later mana / maxMana ratios never divide
            // by zero.
            TARGETS.put(
                entityId,
                new SensedMana(
                    payload.magicTypes()[i],
                    Math.max(0, payload.mana()[i]),
                    Math.max(1, payload.maxMana()[i]),
                    payload.spells()[i]
                )
            );
            // New targets start hidden and fade in; an existing target keeps its current
            // visibility instead of jumping back to 0.
            VISIBILITY.putIfAbsent(entityId, 0.0F);
        }
    }

    public static Map<Integer, SensedMana> targets() {
        // Returns an immutable snapshot, so callers iterating it are unaffected by later removals
        // in tick.
        return Map.copyOf(TARGETS);
    }

    public static SensedMana sensed(int entityId) {
        return TARGETS.get(entityId);
    }

    public static float visibility(int entityId) {
        // A target with no visibility entry reads as fully visible and an unknown id as 0; the
        // result is clamped to 0..1.
        return Math.max(0.0F, Math.min(1.0F, VISIBILITY.getOrDefault(
            entityId,
            TARGETS.containsKey(entityId) ? 1.0F : 0.0F
        )));
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            clear();
            return;
        }

        // Iterates a copy of the keys because faded-out targets are removed from TARGETS inside
        // the loop.
        for (Integer entityId : new HashSet<>(TARGETS.keySet())) {
            boolean desired = DESIRED_TARGETS.contains(entityId);
            float current = VISIBILITY.getOrDefault(entityId, desired ? 0.0F : 1.0F);
            float next = desired
                ? Math.min(1.0F, current + FADE_STEP)
                : Math.max(0.0F, current - FADE_STEP);
            if (!desired && next <= 0.0F) {
                TARGETS.remove(entityId);
                VISIBILITY.remove(entityId);
            } else {
                VISIBILITY.put(entityId, next);
            }
        }

        // Glow is applied after fading, so a target removed this tick is no longer in TARGETS and
        // falls to the restore loop below.
        Set<Integer> stillApplied = new HashSet<>();
        for (Map.Entry<Integer, SensedMana> entry : TARGETS.entrySet()) {
            Entity entity = minecraft.level.getEntity(entry.getKey());
            if (entity instanceof BlackSlashEntity && entry.getValue().spell()) {
                applyGlow(entity);
                stillApplied.add(entry.getKey());
            }
        }

        // Restores entities that were forced to glow last tick but no longer qualify; the id
        // leaves APPLIED_GLOW even when the entity is no longer in the level.
        for (Integer entityId : new HashSet<>(APPLIED_GLOW)) {
            if (stillApplied.contains(entityId)) {
                continue;
            }
            Entity entity = minecraft.level.getEntity(entityId);
            if (entity != null) {
                restoreGlow(entity);
            }
            APPLIED_GLOW.remove(entityId);
        }
    }

    public static void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        // Glow is restored before PREVIOUS_GLOWING is cleared below, since restoreGlow reads it.
        if (minecraft.level != null) {
            for (Integer entityId : new HashSet<>(APPLIED_GLOW)) {
                Entity entity = minecraft.level.getEntity(entityId);
                if (entity != null) {
                    restoreGlow(entity);
                }
            }
        }
        TARGETS.clear();
        VISIBILITY.clear();
        DESIRED_TARGETS.clear();
        APPLIED_GLOW.clear();
        PREVIOUS_GLOWING.clear();
        CloverSkillClientState.setActive(6, false);
    }

    private static void applyGlow(Entity entity) {
        // Records the prior state only on first application; otherwise a later tick would capture
        // the forced true and restore the entity to glowing.
        if (!APPLIED_GLOW.contains(entity.getId())) {
            PREVIOUS_GLOWING.put(entity.getId(), entity.isCurrentlyGlowing());
        }
        forceClientGlowing(entity, true);
        APPLIED_GLOW.add(entity.getId());
    }

    private static void restoreGlow(Entity entity) {
        // Ids with no record are restored to not glowing.
        forceClientGlowing(entity, PREVIOUS_GLOWING.getOrDefault(entity.getId(), false));
        PREVIOUS_GLOWING.remove(entity.getId());
    }

    private static void forceClientGlowing(Entity entity, boolean glowing) {
        // Sets or clears the GLOWING_FLAG bit of the shared flags byte, e.g. 0b0000_0001 becomes
        // 0b0100_0001 when forced on, and writes back only when the byte changed.
        byte flags = entity.getEntityData().get(SHARED_FLAGS);
        byte updated = glowing
            ? (byte) (flags | 1 << GLOWING_FLAG)
            : (byte) (flags & ~(1 << GLOWING_FLAG));
        if (flags != updated) {
            entity.getEntityData().set(SHARED_FLAGS, updated);
        }
    }

    public record SensedMana(int magicType, int mana, int maxMana, boolean spell) {
    }
}
