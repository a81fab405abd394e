/*
 * Runs a server-side toggle that spends a player's reinforcement points, spread over four body
 * parts, on buffs while draining mana every second. Points, the active flag, the glow choice, the
 * stored magic type and the drain counter all live in the player's persistent NBT. handleUse and
 * handleAction change that data, then applyAttributeModifiers and sync push the result into
 * attributes and out to clients. While active, onPlayerTick refreshes mob effects, spawns glow
 * particles and charges mana every 20 ticks, and switches off when no magic is equipped or mana
 * runs out. Incoming damage and direct hits are scaled by body and arm points, and clone, login,
 * logout and tracking events reset or resend the state.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverReinforcementServerHandler {
    /**
     * Part indices double as positions in POINT_KEYS, so PART_COUNT must equal that array's
     * length.
     */
    public static final int HEAD = 0;
    public static final int BODY = 1;
    public static final int ARMS = 2;
    public static final int LEGS = 3;
    public static final int PART_COUNT = 4;
    /**
     * Caps each single part and also the sum over all parts, so five points are shared by the four
     * parts.
     */
    public static final int TOTAL_POINTS = 5;
    /**
     * Mana charged per assigned point on each one-second drain; five points give a base drain of 5
     * before progression scaling.
     */
    public static final int MANA_PER_POINT = 1;
    /**
     * Each head point widens sense range by 10%, so 3 head points give a multiplier of 1.3.
     */
    public static final double SENSE_RANGE_PER_POINT = 0.10D;

    private static final String ACTIVE_KEY = "ixnetix_reinforcement_active";
    private static final String MAGIC_KEY = "ixnetix_reinforcement_magic";
    private static final String DRAIN_TICK_KEY = "ixnetix_reinforcement_drain_tick";
    private static final String GLOW_KEY = "ixnetix_reinforcement_glow";
    private static final String GLOW_SET_KEY = "ixnetix_reinforcement_glow_set";
    /**
     * Read as a fallback by points and deleted by migrateLegacyArmPoints once folded into the arms
     * key.
     */
    private static final String LEGACY_LEFT_ARM_KEY = "ixnetix_reinforcement_left_arm";
    private static final String LEGACY_RIGHT_ARM_KEY = "ixnetix_reinforcement_right_arm";
    /**
     * Fixed ids let applyModifier find and replace its own modifier instead of stacking new ones.
     */
    private static final ResourceLocation ATTACK_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "reinforcement_attack_speed");
    private static final ResourceLocation BODY_STABILITY_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "reinforcement_stability");
    private static final ResourceLocation SWIM_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "reinforcement_swim_speed");

    private static final String[] POINT_KEYS = new String[] {
            "ixnetix_reinforcement_head",
            "ixnetix_reinforcement_body",
            "ixnetix_reinforcement_arms",
            "ixnetix_reinforcement_legs"
    };

    private CloverReinforcementServerHandler() {
    }

    /**
     * With configure set, only the editor opens. Otherwise the call toggles: an active skill is
     * switched off, and an inactive one is switched on only after the magic, point and mana checks
     * pass.
     */
    public static void handleUse(ServerPlayer player, boolean configure) {
        if (configure) {
            openEditor(player);
            return;
        }

        if (isActive(player)) {
            setActive(player, false, true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 1.35F);
            player.displayClientMessage(Component.literal("Reinforcement Magic Off"), true);
            return;
        }

        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        // Any index outside the magic type table, including a negative value for no magic, blocks
        // activation.
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            player.displayClientMessage(Component.literal("Equip your magic before using Reinforcement Magic"), true);
            return;
        }
        if (totalPoints(player) <= 0) {
            player.displayClientMessage(Component.literal("Assign reinforcement points first"), true);
            openEditor(player);
            return;
        }
        // The first second is paid up front; if the mana cannot be spent, activation stops here
        // with nothing changed.
        if (!CloverMagicServerHandler.trySpendManaDrain(player, totalPoints(player) * MANA_PER_POINT, "Reinforcement Magic")) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // Stores the magic type chosen at activation, so payload reports it while the skill stays
        // active.
        data.putInt(MAGIC_KEY, magicType);
        data.putInt(DRAIN_TICK_KEY, 0);
        setActive(player, true, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.25F);
        spawnReinforcementParticles(player, true);
        player.displayClientMessage(Component.literal("Reinforcement Magic On"), true);
    }

    public static void openEditor(ServerPlayer player) {
        // Current points are sent before the open packet, so the editor opens showing up-to-date
        // values.
        syncTo(player, player);
        PacketDistributor.sendToPlayer(player, new CloverReinforcementOpenPayload(), new CustomPacketPayload[0]);
    }

    /**
     * Action 0 adds a point to a part, 1 removes one, 2 clears all parts and 3 flips the glow. Any
     * other code returns before the active checks, modifiers or sync run.
     */
    public static void handleAction(ServerPlayer player, int action, int part) {
        if (player == null) {
            return;
        }
        // Legacy arm points are folded in first, so they count toward the total before any edit is
        // applied.
        migrateLegacyArmPoints(player);
        CompoundTag data = player.getPersistentData();

        switch (action) {
            case 0 -> {
                // A point is added only while the total is below 5. With head 2 and legs 3 the
                // total is 5, so a further add is ignored.
                if (validPart(part) && totalPoints(player) < TOTAL_POINTS) {
                    data.putInt(POINT_KEYS[part], Math.min(TOTAL_POINTS, points(player, part) + 1));
                }
            }
            case 1 -> {
                if (validPart(part) && points(player, part) > 0) {
                    data.putInt(POINT_KEYS[part], points(player, part) - 1);
                }
            }
            case 2 -> {
                for (String key : POINT_KEYS) {
                    data.remove(key);
                }
            }
            case 3 -> {
                // glowEnabled reads as true until GLOW_SET_KEY is written, so the first toggle
                // stores false and marks the choice as explicit.
                data.putBoolean(GLOW_KEY, !glowEnabled(player));
                data.putBoolean(GLOW_SET_KEY, true);
            }
            default -> {
                return;
            }
        }

        // Drops night vision at once when head falls below 2, instead of waiting for the next
        // tick's effect pass.
        if (isActive(player) && points(player, HEAD) < 2) {
            CloverSkillEffects.release(player, "reinforcement", MobEffects.NIGHT_VISION);
        }
        // Removing every point while active switches the skill off; setActive already recomputes
        // modifiers and syncs, so the method returns early.
        if (isActive(player) && totalPoints(player) <= 0) {
            setActive(player, false, true);
            player.displayClientMessage(Component.literal("Reinforcement Magic Off"), true);
            return;
        }
        applyAttributeModifiers(player);
        sync(player);
    }

    public static boolean isActive(Player player) {
        return player != null && player.getPersistentData().getBoolean(ACTIVE_KEY);
    }

    /**
     * Returns 0 for a null player or bad index and clamps the result to 0..5; for example, legacy
     * arm values 3 and 4 sum to 7 and are read as 5.
     */
    public static int points(Player player, int part) {
        if (player == null || !validPart(part)) {
            return 0;
        }
        CompoundTag data = player.getPersistentData();
        int value = data.getInt(POINT_KEYS[part]);
        // Older saves stored left and right arm points separately
        if (part == ARMS && !data.contains(POINT_KEYS[ARMS])) {
            value = data.getInt(LEGACY_LEFT_ARM_KEY) + data.getInt(LEGACY_RIGHT_ARM_KEY);
        }
        return Math.max(0, Math.min(TOTAL_POINTS, value));
    }

    /**
     * Each part is clamped by points and the sum is clamped again, so the result never exceeds 5.
     */
    public static int totalPoints(Player player) {
        int total = 0;
        for (int part = 0; part < PART_COUNT; part++) {
            total += points(player, part);
        }
        return Math.min(TOTAL_POINTS, total);
    }

    /**
     * Glow counts as on for a null player, and for anyone who has never toggled it.
     */
    public static boolean glowEnabled(Player player) {
        if (player == null) {
            return true;
        }
        CompoundTag data = player.getPersistentData();
        return !data.getBoolean(GLOW_SET_KEY) || data.getBoolean(GLOW_KEY);
    }

    public static int manaPerSecond(Player player) {
        int base = totalPoints(player) * MANA_PER_POINT;
        // A zero base skips the progression call and reports no drain.
        return base == 0 ? 0 : CloverProgressionData.spellManaCost(player, base);
    }

    /**
     * Stays 1.0 while inactive; while active, 4 head points give 1.4.
     */
    public static double senseRangeMultiplier(Player player) {
        return isActive(player) ? 1.0D + points(player, HEAD) * SENSE_RANGE_PER_POINT : 1.0D;
    }

    /**
     * The flag is written before applyAttributeModifiers because that method reads ACTIVE_KEY.
     * Switching off also releases every reinforcement effect and clears the drain counter and
     * stored magic type.
     */
    public static void setActive(ServerPlayer player, boolean active, boolean syncToOthers) {
        CompoundTag data = player.getPersistentData();
        if (active) {
            data.putBoolean(ACTIVE_KEY, true);
            data.putInt(DRAIN_TICK_KEY, 0);
        } else {
            data.remove(ACTIVE_KEY);
            CloverSkillEffects.release(player, "reinforcement");
            data.remove(DRAIN_TICK_KEY);
            data.remove(MAGIC_KEY);
        }
        applyAttributeModifiers(player);
        if (syncToOthers) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs only on the server for active players; everyone else is skipped before any NBT
        // access.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide() || !isActive(player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            setActive(player, false, true);
            player.displayClientMessage(Component.literal("Reinforcement Magic stopped: no magic equipped"), true);
            return;
        }
        // Following a change of equipped magic keeps the stored type current and resyncs clients
        // so the displayed magic updates.
        if (data.getInt(MAGIC_KEY) != magicType) {
            data.putInt(MAGIC_KEY, magicType);
            sync(player);
        }

        applyContinuousEffects(player);
        // When glow is on, a small puff is spawned every 6 ticks.
        if (glowEnabled(player) && player.tickCount % 6 == 0) {
            spawnReinforcementParticles(player, false);
        }
        // Mana is drained once per second (20 ticks)
        int drain = data.getInt(DRAIN_TICK_KEY) + 1;
        // The counter reaches 20 on the twentieth tick after activation, so the up-front charge in
        // handleUse covers the first second. A failed charge switches off before the counter is
        // written back.
        if (drain >= 20) {
            drain = 0;
            if (!CloverMagicServerHandler.trySpendManaDrain(player, totalPoints(player) * MANA_PER_POINT, "Reinforcement Magic")) {
                setActive(player, false, true);
                player.displayClientMessage(Component.literal("Reinforcement Magic Off"), true);
                return;
            }
        }
        data.putInt(DRAIN_TICK_KEY, drain);
    }

    /**
     * Releases effects for parts that no longer qualify, then refreshes the ones that do. Short
     * 12-tick durations mean speed and jump lapse soon after a refresh stops.
     */
    private static void applyContinuousEffects(ServerPlayer player) {
        int head = points(player, HEAD);
        int body = points(player, BODY);
        int arms = points(player, ARMS);
        int legs = points(player, LEGS);

        if (head < 2) {
            CloverSkillEffects.release(player, "reinforcement", MobEffects.NIGHT_VISION);
        }
        if (arms <= 0) {
            CloverSkillEffects.release(player, "reinforcement", MobEffects.DIG_SPEED);
        }
        if (legs <= 0) {
            CloverSkillEffects.release(player, "reinforcement", MobEffects.MOVEMENT_SPEED);
        }
        if (legs < 2) {
            CloverSkillEffects.release(player, "reinforcement", MobEffects.JUMP);
        }

        if (head >= 2) {
            CloverSkillEffects.refresh(player, "reinforcement", new MobEffectInstance(MobEffects.NIGHT_VISION, 220, 0, false, false, true));
        }
        // Restores one air every max(10, 20 - 2*head) ticks underwater: head 1 gives every 18
        // ticks, and head 5 gives every 10.
        if (head > 0 && player.isUnderWater() && player.tickCount % Math.max(10, 20 - head * 2) == 0) {
            player.setAirSupply(Math.min(player.getMaxAirSupply(), player.getAirSupply() + 1));
        }
        // Thaws one frozen tick every max(2, 7 - body) ticks: body 1 gives every 6 ticks, and body
        // 5 gives every 2.
        if (body > 0 && player.getTicksFrozen() > 0 && player.tickCount % Math.max(2, 7 - body) == 0) {
            player.setTicksFrozen(Math.max(0, player.getTicksFrozen() - 1));
        }
        if (arms > 0) {
            // Amplifier is (arms - 1) / 2 capped at 2: arms 1–2 give level 0, 3–4 give 1, and 5
            // gives 2. Legs use the same rule for speed.
            CloverSkillEffects.refresh(player, "reinforcement", new MobEffectInstance(MobEffects.DIG_SPEED, 12, Math.min(2, (arms - 1) / 2), false, false, true));
        }
        if (legs > 0) {
            CloverSkillEffects.refresh(player, "reinforcement", new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 12, Math.min(2, (legs - 1) / 2), false, false, true));
        }
        if (legs >= 2) {
            // Jump starts at 2 leg points with amplifier (legs - 2) / 2 capped at 1: legs 2–3 give
            // 0, and 4–5 give 1.
            CloverSkillEffects.refresh(player, "reinforcement", new MobEffectInstance(MobEffects.JUMP, 12, Math.min(1, (legs - 2) / 2), false, false, true));
        }
        // Called every active tick; applyModifier skips unchanged values, so this repeats no work
        // once the values settle.
        applyAttributeModifiers(player);
    }

    /**
     * While inactive every amount is zero, which makes applyModifier remove all three modifiers.
     * At 5 points: body adds 0.25 knockback resistance, arms add 20% attack speed as a total
     * multiplier, and legs add 0.1 water movement efficiency.
     */
    private static void applyAttributeModifiers(ServerPlayer player) {
        int body = isActive(player) ? points(player, BODY) : 0;
        double bodyStability = body * 0.05D;
        AttributeInstance knockback = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        applyModifier(knockback, BODY_STABILITY_ID, bodyStability, AttributeModifier.Operation.ADD_VALUE);
        int arms = isActive(player) ? points(player, ARMS) : 0;
        int legs = isActive(player) ? points(player, LEGS) : 0;
        applyModifier(player.getAttribute(Attributes.ATTACK_SPEED), ATTACK_SPEED_MODIFIER_ID, arms * 0.04D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyModifier(player.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY), SWIM_SPEED_MODIFIER_ID, legs * 0.02D, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void applyModifier(AttributeInstance instance, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        if (instance == null) {
            return;
        }
        // Near-zero amounts remove the modifier rather than leaving a no-op one attached.
        if (Math.abs(amount) < 0.0001D) {
            instance.removeModifier(id);
            return;
        }
        AttributeModifier current = instance.getModifier(id);
        // A matching amount and operation is left alone, so a per-tick call does not churn the
        // attribute.
        if (current != null && Math.abs(current.amount() - amount) < 0.0001D && current.operation() == operation) {
            return;
        }
        instance.removeModifier(id);
        instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }

    /**
     * A burst ignores the glow setting and is used on activation; the ambient puff respects it.
     */
    private static void spawnReinforcementParticles(ServerPlayer player, boolean burst) {
        if (!(player.level() instanceof ServerLevel level) || (!burst && !glowEnabled(player))) {
            return;
        }
        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        Integer rawColor = magicType >= 0 && magicType < CloverMagicData.magicTypeCount()
                ? CloverMagicData.magicGlowColor(magicType).getColor()
                : null;
        // Falls back to a fixed colour when no valid magic is equipped; the packed RGB is split
        // into 0..1 channels for the dust.
        int color = rawColor == null ? 0x55BCEB : rawColor;
        Vector3f dustColor = new Vector3f(
                ((color >> 16) & 255) / 255.0F,
                ((color >> 8) & 255) / 255.0F,
                (color & 255) / 255.0F
        );
        DustParticleOptions particle = new DustParticleOptions(dustColor, burst ? 1.0F : 0.65F);
        // Ambient count is 1 + min(2, total / 2), so 5 points give 3 particles; a burst always
        // gives 12.
        int count = burst ? 12 : 1 + Math.min(2, totalPoints(player) / 2);
        level.sendParticles(particle, player.getX(), player.getY() + player.getBbHeight() * 0.52D, player.getZ(),
                count,
                player.getBbWidth() * (burst ? 0.8D : 0.52D),
                player.getBbHeight() * (burst ? 0.44D : 0.44D),
                player.getBbWidth() * (burst ? 0.8D : 0.52D),
                burst ? 0.04D : 0.008D);
    }

    /**
     * Runs at HIGH priority, so this scaling applies before normal-priority listeners see the
     * amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        float amount = event.getAmount();
        if (event.getEntity() instanceof ServerPlayer target && isActive(target)) {
            // Each active body point cuts incoming damage by 4%, so 5 points multiply it by 0.8.
            amount *= 1.0F - points(target, BODY) * 0.04F;
        }

        Entity attackerEntity = event.getSource().getEntity();
        Entity directEntity = event.getSource().getDirectEntity();
        // Requiring the direct entity to be the attacker limits the arm bonus to direct hits, so
        // projectiles get none. 5 arm points multiply damage by 1.25.
        if (attackerEntity instanceof ServerPlayer attacker && directEntity == attacker && isActive(attacker)) {
            int arms = points(attacker, ARMS);
            amount *= 1.0F + arms * 0.05F;
        }

        event.setAmount(Math.max(0.0F, amount));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Points are read through points() from the original, so legacy arm values carry over
        // under the new arms key; zero parts are not written.
        CompoundTag oldData = event.getOriginal().getPersistentData();
        CompoundTag data = player.getPersistentData();
        for (int part = 0; part < PART_COUNT; part++) {
            int points = points(event.getOriginal(), part);
            if (points > 0) {
                data.putInt(POINT_KEYS[part], points);
            }
        }
        // Glow is copied only when it was set explicitly, so the new player keeps the default
        // otherwise.
        if (oldData.getBoolean(GLOW_SET_KEY)) {
            data.putBoolean(GLOW_SET_KEY, true);
            data.putBoolean(GLOW_KEY, oldData.getBoolean(GLOW_KEY));
        }
        // A cloned player always starts inactive, and the reset is synced.
        setActive(player, false, true);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Migrates legacy arm data, broadcasts this player's state, then sends every online
        // player's state to the new player, itself included.
        migrateLegacyArmPoints(player);
        sync(player);
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            syncTo(player, other);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Logging out always switches the skill off, which also strips modifiers and effects.
        setActive(player, false, true);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof ServerPlayer target)) {
            return;
        }
        syncTo(viewer, target);
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload(player), new CustomPacketPayload[0]);
    }

    private static void syncTo(ServerPlayer viewer, ServerPlayer target) {
        PacketDistributor.sendToPlayer(viewer, payload(target), new CustomPacketPayload[0]);
    }

    private static CloverReinforcementSyncPayload payload(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // While active, reports the type stored at activation or on change; otherwise it reports
        // whatever magic is currently equipped.
        int magicType = isActive(player) ? data.getInt(MAGIC_KEY) : CloverMagicServerHandler.getActiveMagicType(player);
        return new CloverReinforcementSyncPayload(
                player.getUUID(),
                isActive(player),
                magicType,
                points(player, HEAD),
                points(player, BODY),
                points(player, ARMS),
                points(player, LEGS),
                glowEnabled(player)
        );
    }

    /**
     * The arms key is written only when absent, with legacy values summed and clamped to 5. The
     * legacy keys are removed either way, so an existing arms value wins over them.
     */
    private static void migrateLegacyArmPoints(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(POINT_KEYS[ARMS]) && (data.contains(LEGACY_LEFT_ARM_KEY) || data.contains(LEGACY_RIGHT_ARM_KEY))) {
            data.putInt(POINT_KEYS[ARMS], Math.min(TOTAL_POINTS, data.getInt(LEGACY_LEFT_ARM_KEY) + data.getInt(LEGACY_RIGHT_ARM_KEY)));
        }
        data.remove(LEGACY_LEFT_ARM_KEY);
        data.remove(LEGACY_RIGHT_ARM_KEY);
    }

    private static boolean validPart(int part) {
        return part >= 0 && part < PART_COUNT;
    }
}
