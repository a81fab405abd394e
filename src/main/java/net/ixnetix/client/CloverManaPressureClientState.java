/*
 * Keeps the client's view of mana pressure, filled by sync payloads and read by the renderer each
 * frame. Payloads go into one of two maps keyed by source entity id: the pressure sources to draw
 * in the world, and the pressures currently hitting the local player. tick() counts client ticks,
 * drops entries that have expired or whose entity is gone, and eases a smoothed intensity toward
 * the strongest affecting entry. Expiry times are absolute values of that local tick counter.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;

import net.ixnetix.network.CloverManaPressureSyncPayload;
import net.minecraft.client.Minecraft;

public final class CloverManaPressureClientState {
    private static final Map<Integer, PressureEffect> SOURCE_EFFECTS = new HashMap<>();
    private static final Map<Integer, PressureEffect> AFFECTED_EFFECTS = new HashMap<>();

    /**
     * Local tick counter that expiresAtTick values are measured against; clear() doesn't reset it,
     * so it keeps counting up.
     */
    private static int clientTick;
    private static float smoothedAffectedIntensity;
    /**
     * Last color received for an affecting pressure; used once no affected entry remains, so the
     * fading overlay keeps its hue.
     */
    private static int affectedColor = 0x7040C8;

    private CloverManaPressureClientState() {
    }

    public static void update(CloverManaPressureSyncPayload payload) {
        Map<Integer, PressureEffect> effects = payload.affected() ? AFFECTED_EFFECTS : SOURCE_EFFECTS;
        // A zero duration or intensity cancels the entry for that source instead of storing one.
        if (payload.durationTicks() <= 0 || payload.intensity() <= 0.0F) {
            effects.remove(payload.sourceEntityId());
            return;
        }
        // Color is cut to 24 bits and intensity clamped to 0..1. Example: at clientTick 100 with a
        // duration of 40 the entry expires at 140 and is dropped by the tick that reaches 140.
        PressureEffect effect = new PressureEffect(
            payload.sourceEntityId(), payload.color() & 0xFFFFFF,
            Math.max(0.0F, Math.min(1.0F, payload.intensity())), payload.sourceMana(),
            payload.affected(), clientTick + payload.durationTicks());
        effects.put(payload.sourceEntityId(), effect);
        if (payload.affected()) {
            affectedColor = payload.color() & 0xFFFFFF;
        }
    }

    public static void tick(Minecraft minecraft) {
        // The counter advances even while no level is loaded.
        clientTick++;
        if (minecraft.level == null || minecraft.player == null) {
            clear();
            return;
        }
        SOURCE_EFFECTS.values().removeIf(effect -> effect.expiresAtTick() <= clientTick
            || minecraft.level.getEntity(effect.sourceEntityId()) == null);
        AFFECTED_EFFECTS.values().removeIf(effect -> effect.expiresAtTick() <= clientTick
            || minecraft.level.getEntity(effect.sourceEntityId()) == null);
        PressureEffect strongest = strongestAffected();
        float target = strongest == null ? 0.0F : strongest.intensity();
        // It rises faster than it falls. Example: going from 0 toward 1 gives 0.18 after one tick
        // and 0.3276 after two.
        float smoothing = target > smoothedAffectedIntensity ? 0.18F : 0.075F;
        smoothedAffectedIntensity += (target - smoothedAffectedIntensity) * smoothing;
        // Snaps to exactly zero once it is tiny, so the overlay thresholds are reached instead of
        // being approached forever.
        if (smoothedAffectedIntensity < 0.002F && target <= 0.0F) {
            smoothedAffectedIntensity = 0.0F;
        }
    }

    public static Map<Integer, PressureEffect> effects() {
        // Returns an unmodifiable copy of the source entries only, so a renderer iterating it
        // isn't affected by later updates.
        return Map.copyOf(SOURCE_EFFECTS);
    }

    public static PressureEffect strongestAffected() {
        PressureEffect strongest = null;
        for (PressureEffect effect : AFFECTED_EFFECTS.values()) {
            // Strict comparison keeps the first entry found on ties, in the map's iteration order.
            if (strongest == null || effect.intensity() > strongest.intensity()) {
                strongest = effect;
            }
        }
        return strongest;
    }

    public static float smoothedAffectedIntensity() {
        return smoothedAffectedIntensity;
    }

    public static int affectedColor() {
        PressureEffect strongest = strongestAffected();
        return strongest == null ? affectedColor : strongest.color();
    }

    public static boolean ownPressureActive() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return false;
        }
        PressureEffect effect = SOURCE_EFFECTS.get(minecraft.player.getId());
        // The expiry check covers the time between ticks, before the next tick() has removed the
        // entry.
        return effect != null && !effect.affected() && effect.expiresAtTick() > clientTick;
    }

    public static void clear() {
        SOURCE_EFFECTS.clear();
        AFFECTED_EFFECTS.clear();
        smoothedAffectedIntensity = 0.0F;
    }

    /**
     * expiresAtTick is in units of this class's clientTick, not game time.
     */
    public record PressureEffect(int sourceEntityId, int color, float intensity, int sourceMana,
            boolean affected, int expiresAtTick) {
    }
}
