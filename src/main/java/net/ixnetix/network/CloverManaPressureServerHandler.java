/*
 * Runs a toggleable mana pressure aura for players, plus a one-shot pulse for mobs, that weakens
 * nearby living entities with a lower presence score. While the active flag sits in a player's
 * persistent data, the tick handler drains mana each second and calls emitPressure on a staggered
 * five-tick schedule. emitPressure compares presence scores and turns the power lead and distance
 * into feedback and suppression intensities. It then applies potion effects and a stored damage
 * reduction, and sends sync payloads and particles. Suppression state lives in the target's
 * persistent data, tagged with the source's entity id and power, so later emissions, activations
 * and outgoingDamageMultiplier can read or clear it.
 */
package net.ixnetix.network;

import java.util.Locale;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverManaPressureServerHandler {
    /**
     * Every entry is accepted by parseColor: the named ones through ChatFormatting names and the
     * last through the six-digit hex path.
     */
    public static final String[] DEBUG_COLORS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
            "yellow", "white", "0x7A22CC"
    };

    /**
     * Persistent-data keys: the suppression keys are written on targets, the rest on the
     * pressuring player.
     */
    private static final String ACTIVE_KEY = "ixnetix_mana_pressure_active";
    private static final String DEBUG_INTENSITY_KEY = "ixnetix_mana_pressure_debug_intensity";
    private static final String DEBUG_COLOR_KEY = "ixnetix_mana_pressure_debug_color";
    private static final String DEBUG_EXPIRES_KEY = "ixnetix_mana_pressure_debug_expires";
    private static final String DRAIN_TICK_KEY = "ixnetix_mana_pressure_drain_tick";
    private static final String SUPPRESSION_KEY = "ixnetix_mana_pressure_suppression";
    private static final String SUPPRESSION_EXPIRES_KEY = "ixnetix_mana_pressure_suppression_expires";
    private static final String SUPPRESSION_SOURCE_ENTITY_KEY = "ixnetix_mana_pressure_source_entity";
    private static final String SUPPRESSION_SOURCE_POWER_KEY = "ixnetix_mana_pressure_source_power";
    /**
     * EFFECT_DURATION_TICKS (16) outlasts the five-tick gap between emissions, so effects and
     * suppression refreshed by each emission stay continuous while the target remains affected.
     */
    private static final int UPDATE_INTERVAL_TICKS = 5;
    private static final int VISUAL_DURATION_TICKS = 12;
    private static final int EFFECT_DURATION_TICKS = 16;
    private static final int DEBUG_DURATION_TICKS = 300;
    private static final int MANA_PER_SECOND = 5;
    private static final double MIN_RANGE = 4.0;
    private static final double MAX_RANGE = 20.0;
    /**
     * Power at which pressureStrength reaches 0.5: power 900 gives 900 / 1800 = 0.5, and the range
     * then lerps to 12 blocks.
     */
    private static final double PRESSURE_POWER_HALF_STRENGTH = 900.0;
    /**
     * Below a MIN advantage an intensity is 0, and at the matching FULL advantage it reaches 1
     * before proximity scaling; suppression needs a larger lead than visual feedback.
     */
    private static final float MIN_FEEDBACK_ADVANTAGE = 0.035f;
    private static final float FEEDBACK_FULL_ADVANTAGE = 0.38f;
    private static final float MIN_SUPPRESSION_ADVANTAGE = 0.12f;
    private static final float FULL_SUPPRESSION_ADVANTAGE = 0.52f;
    private static final float MIN_FEEDBACK_INTENSITY = 0.025f;
    private static final float MIN_SUPPRESSION_INTENSITY = 0.10f;

    private CloverManaPressureServerHandler() {
    }

    /**
     * The active flag is checked first, so switching off never needs magic or mana. Switching on
     * charges the first second of drain up front and emits once at once rather than waiting for
     * the tick schedule.
     */
    public static void toggle(ServerPlayer player) {
        if (isActive(player)) {
            setActive(player, false, true);
            player.displayClientMessage(Component.literal("Mana Pressure Off"), true);
            return;
        }

        if (!CloverMagicServerHandler.hasUnlockedMagic(player)
                || CloverMagicServerHandler.getActiveMagicType(player) < 0) {
            player.displayClientMessage(Component.literal("Equip your magic before using Mana Pressure"), true);
            return;
        }

        if (!CloverMagicServerHandler.trySpendManaDrain(player, MANA_PER_SECOND, "Mana Pressure")) {
            return;
        }

        setActive(player, true, false);
        player.displayClientMessage(Component.literal("Mana Pressure On"), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6f, 0.48f);
        emitPressure(player);
    }

    /**
     * Forces pressure on for 300 ticks with a fixed intensity instead of one derived from power:
     * amount 50 gives 0.5, and 0 is clamped to 0.01. Only a null color name selects the magic
     * colour; a blank or unparseable name returns false with nothing changed, and the stored -1
     * makes pressureColor fall back.
     */
    public static boolean startDebug(ServerPlayer player, int amount, String colorName) {
        Integer color = colorName == null || colorName.isBlank() ? null : parseColor(colorName);
        if (colorName != null && color == null) {
            return false;
        }

        CompoundTag data = player.getPersistentData();
        data.putBoolean(ACTIVE_KEY, true);
        data.putFloat(DEBUG_INTENSITY_KEY, Mth.clamp(amount / 100.0f, 0.01f, 1.0f));
        data.putInt(DEBUG_COLOR_KEY, color == null ? -1 : color);
        // A non-zero expiry marks debug mode, which onPlayerTick uses both to skip the mana drain
        // and to end the run.
        data.putLong(DEBUG_EXPIRES_KEY, player.serverLevel().getGameTime() + DEBUG_DURATION_TICKS);
        // Drops any live suppression on the caster whose recorded source power does not exceed the
        // caster's own presence.
        clearResistedSuppression(player, manaPresence(player));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0f, 0.38f);
        emitPressure(player);
        return true;
    }

    public static boolean isActive(Player player) {
        return player != null && player.getPersistentData().getBoolean(ACTIVE_KEY);
    }

    /**
     * Activation resets the drain counter but leaves any debug keys in place; deactivation removes
     * every pressure key except the suppression ones. Only a deactivation with syncClient sends a
     * zero-intensity payload to the player and its trackers so their visuals stop.
     */
    public static void setActive(ServerPlayer player, boolean active, boolean syncClient) {
        CompoundTag data = player.getPersistentData();
        if (active) {
            data.putBoolean(ACTIVE_KEY, true);
            data.putInt(DRAIN_TICK_KEY, 0);
            clearResistedSuppression(player, manaPresence(player));
        } else {
            data.remove(ACTIVE_KEY);
            data.remove(DRAIN_TICK_KEY);
            data.remove(DEBUG_INTENSITY_KEY);
            data.remove(DEBUG_COLOR_KEY);
            data.remove(DEBUG_EXPIRES_KEY);
        }

        if (syncClient && !active) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new CloverManaPressureSyncPayload(player.getId(), pressureColor(player), 0.0f,
                            0, false));
        }
    }

    /**
     * Whether this player's pressure may bear on the target: never on itself, friends, allies,
     * owned pets or party members, and within a duel only on remaining opponents.
     */
    public static boolean canPressure(ServerPlayer player, LivingEntity target) {
        return CloverBarrierCaster.enemy(player, target);
    }

    /**
     * Returns 1 once the stored expiry has passed, including when no suppression was ever stored,
     * because the missing key reads as 0. Otherwise the reduction written by applySuppression
     * applies: intensity 0.6 stores 0.03 + 0.312 = 0.342, giving 0.658, kept within 0.35 to 1.
     */
    public static double outgoingDamageMultiplier(LivingEntity attacker) {
        CompoundTag data = attacker.getPersistentData();
        if (attacker.level().getGameTime() >= data.getLong(SUPPRESSION_EXPIRES_KEY)) {
            return 1.0;
        }

        return Mth.clamp(1.0 - data.getDouble(SUPPRESSION_KEY), 0.35, 1.0);
    }

    /**
     * Shorthand that sends 0 as the displayed mana.
     */
    public static void unleashMobPressure(Mob source, double sourcePower,
                                          int color, double range) {
        unleashMobPressure(source, sourcePower, color, range, 0);
    }

    /**
     * One-shot pulse for a mob whose power, colour and range the caller supplies. Unlike
     * emitPressure it has no canPressure filter, debug mode, heartbeat or tremble. It clears no
     * suppression, either on lost sight or below the threshold, and it skips targets with equal or
     * higher presence.
     */
    public static void unleashMobPressure(Mob source, double sourcePower,
                                          int color, double range, int displayedMana) {
        if (!(source.level() instanceof ServerLevel level) || !source.isAlive()) {
            return;
        }

        float sourceVisual = 0.92f;
        spawnPressureParticles(level, source, color, sourceVisual, false);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                source.getBoundingBox().inflate(range),
                entity -> entity != source && entity.isAlive() && !entity.isSpectator()
                        && !CloverManaSenseServerHandler.isSpellEntity(entity))) {
            if (!source.hasLineOfSight(target) || source.distanceTo(target) >= range) {
                continue;
            }

            double targetPower = manaPresence(target);
            if (sourcePower <= targetPower) {
                continue;
            }

            float proximity = smoothStep(Mth.clamp((float) (1.0 - (source.distanceTo(target) / range)), 0.0f, 1.0f));
            float dominanceAdvantage = (float) ((sourcePower - targetPower) / Math.max(1.0, sourcePower));
            dominanceAdvantage = Mth.clamp(dominanceAdvantage, 0.0f, 1.0f);
            float feedbackIntensity = smoothStep(Mth.clamp(
                    (dominanceAdvantage - MIN_FEEDBACK_ADVANTAGE)
                            / (FEEDBACK_FULL_ADVANTAGE - MIN_FEEDBACK_ADVANTAGE),
                    0.0f, 1.0f)) * proximity;
            float suppressionIntensity = smoothStep(Mth.clamp(
                    (dominanceAdvantage - MIN_SUPPRESSION_ADVANTAGE)
                            / (FULL_SUPPRESSION_ADVANTAGE - MIN_SUPPRESSION_ADVANTAGE),
                    0.0f, 1.0f)) * proximity;
            // Players scale both intensities by their progression multiplier before the thresholds
            // are tested, so resistance can drop a target below either cut-off.
            if (target instanceof Player targetPlayer) {
                float resistance = (float) CloverProgressionData.manaPressureReceivedMultiplier(targetPlayer);
                feedbackIntensity *= resistance;
                suppressionIntensity *= resistance;
            }
            if (feedbackIntensity < MIN_FEEDBACK_INTENSITY) {
                continue;
            }

            if (suppressionIntensity >= MIN_SUPPRESSION_INTENSITY) {
                applySuppression(target, suppressionIntensity, source.getId(), sourcePower);
            }
            // Only player targets receive feedback, through the payload form that carries the
            // displayed mana.
            if (target instanceof ServerPlayer targetPlayer) {
                PacketDistributor.sendToPlayer(targetPlayer,
                        new CloverManaPressureSyncPayload(source.getId(), color, feedbackIntensity,
                                VISUAL_DURATION_TICKS, displayedMana, true));
            }
            if (suppressionIntensity >= 0.18f) {
                spawnPressureParticles(level, target, color, suppressionIntensity, true);
            }
        }
    }

    /**
     * Debug runs end on expiry and never drain mana. Normal runs count ticks in persistent data
     * and charge MANA_PER_SECOND every 20th tick, switching off when the charge fails.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.level().isClientSide() || !isActive(player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        long debugExpires = data.getLong(DEBUG_EXPIRES_KEY);
        if (debugExpires > 0L && player.serverLevel().getGameTime() >= debugExpires) {
            setActive(player, false, true);
            player.displayClientMessage(Component.literal("Debug Mana Pressure ended"), true);
            return;
        }
        if (debugExpires <= 0L) {
            int ticks = data.getInt(DRAIN_TICK_KEY) + 1;
            if (ticks >= 20) {
                ticks = 0;
                if (!CloverMagicServerHandler.trySpendManaDrain(player, MANA_PER_SECOND, "Mana Pressure")) {
                    setActive(player, false, true);
                    player.displayClientMessage(Component.literal("Mana Pressure Off"), true);
                    return;
                }
            }
            data.putInt(DRAIN_TICK_KEY, ticks);
        }

        // Adding the player id staggers emissions: each active player emits once every five ticks
        // at a phase set by its id, e.g. id 7 emits at game times 3, 8, 13 and so on.
        if (Math.floorMod(player.serverLevel().getGameTime() + player.getId(), UPDATE_INTERVAL_TICKS) == 0) {
            emitPressure(player);
        }
    }

    /**
     * Turns pressure off with a client sync whenever the player entity is replaced by a clone.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            setActive(player, false, true);
        }
    }

    /**
     * Logout turns pressure off without sending a payload.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            setActive(player, false, false);
        }
    }

    /**
     * Broadcasts the source's own aura, then scans every living, non-spectator, non-spell entity
     * in range that canPressure accepts. Debug mode uses the stored intensity for strength and
     * visuals. Otherwise strength follows pressureStrength, e.g. power 900 gives strength 0.5,
     * visual 0.625 and range 12.
     */
    private static void emitPressure(ServerPlayer source) {
        ServerLevel level = source.serverLevel();
        // Any stored positive debug intensity switches to debug mode, so the key must be removed
        // when pressure ends, as setActive does.
        boolean debug = source.getPersistentData().getFloat(DEBUG_INTENSITY_KEY) > 0.0f;
        float debugIntensity = source.getPersistentData().getFloat(DEBUG_INTENSITY_KEY);
        double sourcePower = manaPresence(source);
        int color = pressureColor(source);
        float pressureStrength = debug ? debugIntensity : pressureStrength(sourcePower);
        float sourceVisual = debug ? debugIntensity : 0.25f + pressureStrength * 0.75f;
        double range = Mth.lerp(pressureStrength, MIN_RANGE, MAX_RANGE);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(source,
                new CloverManaPressureSyncPayload(source.getId(), color, sourceVisual,
                        VISUAL_DURATION_TICKS, false));
        spawnPressureParticles(level, source, color, sourceVisual, false);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                source.getBoundingBox().inflate(range),
                entity -> entity != source && entity.isAlive() && !entity.isSpectator()
                        && !CloverManaSenseServerHandler.isSpellEntity(entity)
                        && canPressure(source, entity))) {
            double distance = source.distanceTo(target);
            if (distance >= range) {
                continue;
            }

            // Lost line of sight clears only the suppression this source laid, and a
            // zero-intensity payload ends the target's feedback.
            if (!source.hasLineOfSight(target)) {
                clearSuppressionFromSource(target, source.getId());
                if (target instanceof ServerPlayer targetPlayer) {
                    PacketDistributor.sendToPlayer(targetPlayer,
                            new CloverManaPressureSyncPayload(source.getId(), color, 0.0f, 0, true));
                }
                continue;
            }

            double targetPower = manaPresence(target);
            // An active player whose presence is at least the source's resists outright, even in
            // debug mode; this is the only power check a debug emission makes.
            if (target instanceof ServerPlayer targetPlayer
                    && isActive(targetPlayer)
                    && sourcePower <= targetPower) {
                clearSuppressionFromSource(targetPlayer, source.getId());
                PacketDistributor.sendToPlayer(targetPlayer,
                        new CloverManaPressureSyncPayload(source.getId(), color, 0.0f, 0, true));
                continue;
            }

            float feedbackIntensity;
            float suppressionIntensity;
            // Proximity falls from 1 at the source to 0 at the range edge through smoothStep; at
            // distance 6 of range 12 it is 0.5.
            float proximity = smoothStep(Mth.clamp((float) (1.0 - (distance / range)), 0.0f, 1.0f));
            if (debug) {
                feedbackIntensity = debugIntensity * proximity;
                suppressionIntensity = feedbackIntensity;
            } else {
                if (sourcePower <= targetPower) {
                    continue;
                }
                // Advantage is the lead as a fraction of source power: 1000 against 600 gives 0.4.
                // Feedback then clamps to full, while suppression (0.4 - 0.12) / 0.4 = 0.7 smooths
                // to 0.784, or 0.392 after proximity 0.5.
                float dominanceAdvantage = (float) ((sourcePower - targetPower) / Math.max(1.0, sourcePower));
                dominanceAdvantage = Mth.clamp(dominanceAdvantage, 0.0f, 1.0f);
                feedbackIntensity = smoothStep(Mth.clamp(
                        (dominanceAdvantage - MIN_FEEDBACK_ADVANTAGE)
                                / (FEEDBACK_FULL_ADVANTAGE - MIN_FEEDBACK_ADVANTAGE),
                        0.0f, 1.0f)) * proximity;
                suppressionIntensity = smoothStep(Mth.clamp(
                        (dominanceAdvantage - MIN_SUPPRESSION_ADVANTAGE)
                                / (FULL_SUPPRESSION_ADVANTAGE - MIN_SUPPRESSION_ADVANTAGE),
                        0.0f, 1.0f)) * proximity;
            }

            if (target instanceof Player targetPlayer) {
                float resistance = (float) CloverProgressionData.manaPressureReceivedMultiplier(targetPlayer);
                feedbackIntensity *= resistance;
                suppressionIntensity *= resistance;
            }

            // Targets under the feedback floor are skipped and keep whatever suppression they had.
            if (feedbackIntensity < MIN_FEEDBACK_INTENSITY) {
                continue;
            }
            // Below the suppression floor, suppression from this source is removed so it stops at
            // once instead of waiting out its expiry.
            if (suppressionIntensity >= MIN_SUPPRESSION_INTENSITY) {
                applySuppression(target, suppressionIntensity, source.getId(), sourcePower);
            } else {
                clearSuppressionFromSource(target, source.getId());
            }
            // On the regular five-tick schedule emission times step by 5, so exactly one emission
            // in four falls in this modulo-20 window. That gives about one heartbeat per second
            // per target, louder and lower in pitch as intensity rises.
            if (suppressionIntensity >= 0.45f && Math.floorMod(level.getGameTime() + target.getId(), 20) < 5) {
                level.playSound(null, target.getX(), target.getEyeY(), target.getZ(),
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS,
                        0.35f + suppressionIntensity * 0.45f,
                        0.72f - suppressionIntensity * 0.22f);
            }
            // Above 0.82 the target is also shoved in a random horizontal direction.
            if (suppressionIntensity >= 0.82f) {
                applyEarthquakeTremble(target, suppressionIntensity);
            }

            if (target instanceof ServerPlayer targetPlayer) {
                PacketDistributor.sendToPlayer(targetPlayer,
                        new CloverManaPressureSyncPayload(source.getId(), color, feedbackIntensity,
                                VISUAL_DURATION_TICKS, true));
            }
            if (suppressionIntensity >= 0.18f) {
                spawnPressureParticles(level, target, color, suppressionIntensity, true);
            }
        }
    }

    /**
     * Maps power to power / (power + 900), which approaches 1 as power grows. The floor of 0.05
     * means even weak sources reach 4.8 blocks.
     */
    private static float pressureStrength(double power) {
        float normalized = (float) (power / (power + PRESSURE_POWER_HALF_STRENGTH));
        return Mth.clamp(normalized, 0.05f, 1.0f);
    }

    /**
     * Cubic ease 3v² - 2v³: 0 and 1 stay fixed, 0.5 maps to 0.5, and both ends are flat.
     */
    private static float smoothStep(float value) {
        value = Mth.clamp(value, 0.0f, 1.0f);
        return value * value * (3.0f - 2.0f * value);
    }

    /**
     * Presence score compared between source and target. Players use a weighted sum of progression
     * values. Mobs use max mana, health and armour, e.g. mana 100, health 20 and armour 2 give 200
     * + 80 + 10 = 290; any other living entity counts health times 5.
     */
    private static double manaPresence(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CloverProgressionData.maxMana(player) * 1.4
                    + CloverMagicServerHandler.getCurrentMana(player) * 0.6
                    + CloverProgressionData.level(player) * 6.0
                    + CloverProgressionData.statValue(player, 10) * 4.0
                    + CloverProgressionData.statValue(player, 7) * 3.0
                    + CloverProgressionData.statValue(player, 6) * 2.0
                    + CloverProgressionData.statValue(player, 8) * 2.0
                    + CloverProgressionData.statValue(player, 5) * 1.5
                    + CloverProgressionData.statValue(player, 11) * 1.5;
        }

        if (entity instanceof Mob mob) {
            return CloverMobManaData.maxMana(mob) * 2.0
                    + entity.getMaxHealth() * 4.0
                    + entity.getAttributeValue(Attributes.ARMOR) * 5.0;
        }

        return entity.getMaxHealth() * 5.0;
    }

    /**
     * Effects stack by threshold: intensity 0.6 gives Weakness amplifier floor(0.42 * 4) = 1,
     * Slowness 0 and Mining Fatigue 0, each non-ambient with no particles but with its icon. Each
     * call overwrites the stored reduction and expiry, so the latest source owns the record that
     * clearSuppressionFromSource checks.
     */
    private static void applySuppression(LivingEntity target, float intensity, int sourceEntityId,
                                         double sourcePower) {
        if (intensity >= 0.18f) {
            int level = Mth.clamp(Mth.floor((intensity - 0.18f) * 4.0f), 0, 3);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, EFFECT_DURATION_TICKS, level,
                    false, false, true));
        }
        if (intensity >= 0.36f) {
            int level = Mth.clamp(Mth.floor((intensity - 0.36f) * 3.2f), 0, 2);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, EFFECT_DURATION_TICKS,
                    level, false, false, true));
        }
        if (intensity >= FULL_SUPPRESSION_ADVANTAGE) {
            int level = Mth.clamp(Mth.floor((intensity - FULL_SUPPRESSION_ADVANTAGE) * 4.2f), 0, 2);
            target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, EFFECT_DURATION_TICKS, level,
                    false, false, true));
        }

        CompoundTag data = target.getPersistentData();
        data.putDouble(SUPPRESSION_KEY, 0.03 + intensity * 0.52);
        data.putLong(SUPPRESSION_EXPIRES_KEY,
                target.level().getGameTime() + EFFECT_DURATION_TICKS);
        data.putInt(SUPPRESSION_SOURCE_ENTITY_KEY, sourceEntityId);
        data.putDouble(SUPPRESSION_SOURCE_POWER_KEY, sourcePower);
    }

    /**
     * quake eases from 0 at intensity 0.82 to 1 at 1.0, so the horizontal push grows from 0.018 to
     * 0.073, with a small upward nudge only on the ground.
     */
    private static void applyEarthquakeTremble(LivingEntity target, float intensity) {
        float quake = smoothStep(Mth.clamp((intensity - 0.82f) / 0.18f, 0.0f, 1.0f));
        double angle = target.getRandom().nextDouble() * (float) (Math.PI * 2.0);
        double motion = 0.018 + quake * 0.055;
        target.push(Math.cos(angle) * motion,
                target.onGround() ? quake * 0.008 : 0.0,
                Math.sin(angle) * motion);
        // Flags the entity so the server sends its changed velocity to clients.
        target.hurtMarked = true;
    }

    /**
     * Leaves suppression alone when another source wrote the latest record.
     */
    private static void clearSuppressionFromSource(LivingEntity target, int sourceEntityId) {
        CompoundTag data = target.getPersistentData();
        if (data.getInt(SUPPRESSION_SOURCE_ENTITY_KEY) == sourceEntityId) {
            clearSuppression(target);
        }
    }

    /**
     * Clears a still-live suppression when its recorded source power is no greater than
     * resistancePower; expired records are left as they are.
     */
    private static void clearResistedSuppression(LivingEntity target, double resistancePower) {
        CompoundTag data = target.getPersistentData();
        if (target.level().getGameTime() < data.getLong(SUPPRESSION_EXPIRES_KEY)
                && data.getDouble(SUPPRESSION_SOURCE_POWER_KEY) <= resistancePower) {
            clearSuppression(target);
        }
    }

    /**
     * Removes the three effects outright, whatever applied them, together with the stored record.
     */
    private static void clearSuppression(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        data.remove(SUPPRESSION_KEY);
        data.remove(SUPPRESSION_EXPIRES_KEY);
        data.remove(SUPPRESSION_SOURCE_ENTITY_KEY);
        data.remove(SUPPRESSION_SOURCE_POWER_KEY);
        target.removeEffect(MobEffects.WEAKNESS);
        target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        target.removeEffect(MobEffects.DIG_SLOWDOWN);
    }

    /**
     * Splits the RGB colour into 0-1 dust components. Suppressed targets get small, tight dust
     * with 2 + floor(intensity * 3) particles. The source aura gets larger, wider dust with 4 +
     * floor(intensity * 7), e.g. 8 at visual 0.625.
     */
    private static void spawnPressureParticles(ServerLevel level, LivingEntity entity, int color,
                                               float intensity, boolean suppressed) {
        Vector3f vector = new Vector3f(
                ((color >> 16) & 0xFF) / 255.0f,
                ((color >> 8) & 0xFF) / 255.0f,
                (color & 0xFF) / 255.0f);
        DustParticleOptions dust = new DustParticleOptions(vector, suppressed ? 0.70f : 1.25f);
        int count = suppressed ? 2 + Mth.floor(intensity * 3.0f) : 4 + Mth.floor(intensity * 7.0f);
        level.sendParticles(dust,
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                count,
                entity.getBbWidth() * (suppressed ? 0.65 : 1.4),
                entity.getBbHeight() * 0.55,
                entity.getBbWidth() * (suppressed ? 0.65 : 1.4),
                suppressed ? 0.01 : 0.035);
    }

    /**
     * A stored debug colour of -1, or a missing key, falls back to the active magic's glow colour,
     * and to white when that has none. The mask keeps only the RGB bits.
     */
    private static int pressureColor(ServerPlayer player) {
        int debugColor = player.getPersistentData().getInt(DEBUG_COLOR_KEY);
        if (player.getPersistentData().contains(DEBUG_COLOR_KEY) && debugColor >= 0) {
            return debugColor & 0xFFFFFF;
        }

        Integer magicColor = CloverMagicData.magicGlowColor(
                CloverMagicServerHandler.getActiveMagicType(player)).getColor();
        return magicColor == null ? 0xFFFFFF : magicColor;
    }

    /**
     * Tries ChatFormatting colour names first, then exactly six hex digits with an optional 0x or
     * # prefix, e.g. "#FF8800" becomes 0xFF8800. Anything else yields null.
     */
    public static Integer parseColor(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);
        ChatFormatting formatting = ChatFormatting.getByName(normalized);
        if (formatting != null && formatting.isColor() && formatting.getColor() != null) {
            return formatting.getColor();
        }

        try {
            String hex = normalized.startsWith("0x") ? normalized.substring(2)
                    : normalized.startsWith("#") ? normalized.substring(1) : normalized;
            if (hex.length() != 6) {
                return null;
            }
            return Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
