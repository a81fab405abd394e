/*
 * Runs server-side melee combat for players who switch on a combat mode. Client input reaches
 * handleAction, which either records a hold start, queues at most one PendingAttack per player for
 * the next tick, or applies a dodge right away. onPlayerTick runs each queued attack when it is
 * due: it finds a target along the view ray, may turn the attack into a clash with another
 * player's queued attack, and otherwise runs the hit while ACTIVE_ATTACKS and the authorized flag
 * are set, so that onAttackEntity lets it through and onIncomingDamage can record the struck
 * target. Cooldowns are stored as absolute game-tick deadlines in each player's persistent data,
 * and the three maps hold per-UUID state that exists only in memory. sync sends a snapshot to the
 * client after each change and at regular intervals, and login, respawn and logout reset
 * everything.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.item.LemielLightSwordItem;
import net.ixnetix.item.RegaliaSwordItem;
import net.ixnetix.ritual.LiebeOffhandCombat;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverCombatServerHandler {
    /**
     * State codes sent to the client in the sync payload; sync chooses one by priority, with clash
     * first, then dodging, then attacking.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_ATTACKING = 1;
    private static final int STATE_DODGING = 3;
    private static final int STATE_CLASH = 7;
    /**
     * The charge tick count at which chargeRatio reaches 1.0; a charge is clamped to at most this
     * value before it is queued.
     */
    private static final int FULL_CHARGE_TICKS = 6;
    /**
     * Upper bound for both the measured hold length and the client-reported hold length before
     * they are compared.
     */
    private static final int MAX_ATTACK_HOLD_TICKS = 30;
    /**
     * An accepted attack runs this many ticks after it is queued; it is also the smallest charge
     * value, which maps to a ratio of 0.
     */
    private static final int ATTACK_START_DELAY_TICKS = 1;
    /**
     * Ticks after a dodge during which onIncomingDamage cancels most damage to the dodging player.
     */
    private static final int DODGE_IFRAME_TICKS = 5;
    private static final int MAX_DODGE_CHARGES = 2;
    /**
     * The recharge starts only when the last charge is spent, and it then restores both charges at
     * once.
     */
    private static final int DODGE_RECHARGE_TICKS = 60;
    /**
     * Ticks after a dodge during which no new attack or dodge may start.
     */
    private static final int DODGE_INPUT_LOCK_TICKS = 2;
    private static final int ATTACK_RECOVERY_TICKS = 4;
    /**
     * Ticks during which a target struck by an accepted combat hit ignores further player-attack
     * damage from any source.
     */
    private static final int PUNCH_IFRAME_TICKS = 4;
    /**
     * A clash needs the opponent's queued attack to be due within this many ticks of now, either
     * earlier or later.
     */
    private static final int CLASH_WINDOW_TICKS = 2;
    private static final int CLASH_STATE_TICKS = 7;

    /**
     * Keys in the player's persistent data. Timer keys hold absolute game times, and an absent key
     * reads as 0, so a timer that was never set counts as already expired.
     */
    private static final String MODE_KEY = "ixnetix_combat_mode";
    /**
     * A value of 0 or an absent key means no attack hold is in progress, which is why
     * beginAttackHold and releaseAttack test for a value greater than zero.
     */
    private static final String ATTACK_HOLD_START_KEY = "ixnetix_combat_attack_hold_start";
    private static final String NEXT_ATTACK_KEY = "ixnetix_combat_next_attack";
    private static final String DODGE_UNTIL_KEY = "ixnetix_combat_dodge_until";
    private static final String DODGE_IFRAME_UNTIL_KEY = "ixnetix_combat_dodge_iframe_until";
    private static final String DODGE_CHARGES_KEY = "ixnetix_combat_dodge_charges";
    private static final String DODGE_RECHARGE_AT_KEY = "ixnetix_combat_dodge_recharge_at";
    private static final String PUNCH_IFRAME_UNTIL_KEY = "ixnetix_combat_punch_iframe_until";

    private static final String CLASH_UNTIL_KEY = "ixnetix_combat_clash_until";
    /**
     * Game time of the last periodic sync; onPlayerTick compares it with the interval for the
     * current mode.
     */
    private static final String SYNC_TICK_KEY = "ixnetix_combat_sync_tick";

    /**
     * True only while executeAttack is inside its hit call. onAttackEntity cancels combat-mode
     * attacks while it is unset, and onIncomingDamage records the struck target only while it is
     * set.
     */
    private static final String AUTHORIZED_ATTACK_KEY =
            "ixnetix_combat_authorized_attack";
    private static final ResourceLocation DIVIDER_REACH =
            ResourceLocation.fromNamespaceAndPath("ixnetix", "black_divider_reach");

    /**
     * Adds a main-hand interaction-range bonus, computed from the stack's target scale, to every
     * Black Divider stack; attackReach reads that attribute for main-hand attacks.
     */
    @SubscribeEvent
    public static void dividerReach(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.getItem() instanceof BlackDividerItem) {
            event.addModifier(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
                    DIVIDER_REACH, BlackDividerItem.reachBonus(BlackDividerItem.targetScale(stack)),
                    AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        }
    }
    /**
     * Keys that setMode and reset remove from player data each time they run; nothing else in this
     * class reads or writes them.
     */
    private static final String[] LEGACY_STATE_KEYS = {
            "ixnetix_combat_stamina",
            "ixnetix_combat_guard",
            "ixnetix_combat_poise",
            "ixnetix_combat_guarding",
            "ixnetix_combat_guard_start",
            "ixnetix_combat_combo",
            "ixnetix_combat_combo_expires",
            "ixnetix_combat_counter_until",
            "ixnetix_combat_stagger_until",
            "ixnetix_combat_guard_break_until",
            "ixnetix_combat_stamina_regen",
            "ixnetix_combat_guard_regen",
            "ixnetix_combat_poise_regen"
    };

    /**
     * At most one queued attack per player. A new attack is refused while one is waiting. The
     * entry is removed when it runs, or by a dodge, a clash, the power lock, a mode change or a
     * reset.
     */
    private static final Map<UUID, PendingAttack> PENDING_ATTACKS = new HashMap<>();

    /**
     * The hand and damage multiplier of the hit currently running; present only for the length of
     * the try block in executeAttack.
     */
    private record ActiveAttack(
            InteractionHand hand,
            double multiplier
    ) {
    }

    private static final Map<UUID, ActiveAttack> ACTIVE_ATTACKS = new HashMap<>();
    /**
     * Attacker UUID mapped to the target UUID that onIncomingDamage saw during the authorized hit;
     * executeAttack removes the entry afterwards to learn whether the hit got that far.
     */
    private static final Map<UUID, UUID> ACCEPTED_HIT_TARGETS = new HashMap<>();

    private CloverCombatServerHandler() {
    }

    /**
     * Dispatches a client action code: 0 sets the mode, 1 and 2 start and release a charged
     * attack, 5 dodges, 8 and 9 queue quick strikes, and 6 and 7 hand off to other handlers. Any
     * other code is ignored. value carries the mode flag or the reported charge ticks, and strafe
     * and forward are used only for dodges.
     */
    public static void handleAction(ServerPlayer player, int action, int value, float strafe, float forward) {
        if (player == null) {
            return;
        }
        // While the power lock is active, no queued attack survives and every code except 2 is
        // dropped; code 2 goes to LiebeOffhandCombat with the reported value.
        if (LiebePowerLock.active(player)) {
            PENDING_ATTACKS.remove(player.getUUID());
            if (action == 2) {
                LiebeOffhandCombat.attackLooking(player, value);
            }
            return;
        }
        switch (action) {
            case 0 -> setMode(player, value != 0);
            case 1 -> beginAttackHold(player);
            case 2 -> releaseAttack(player, value);
            case 5 -> dodge(player, strafe, forward);
            case 6 ->
                    CloverLightSpellServerHandler.triggerBrightJudgmentWhip(player);
            case 7 -> CloverBearClaw.swipe(player);
            case 8 ->
                    queueStrike(player, InteractionHand.OFF_HAND);
            case 9 -> queueStrike(
                    player, InteractionHand.MAIN_HAND);
            default -> {
            }
        }
    }

    /**
     * Returns 1.0 unless a hit is running. During a main-hand hit it returns the
     * cooldown-compensated value, and during an off-hand hit it returns the plain multiplier.
     */
    public static double outgoingDamageMultiplier(ServerPlayer player) {
        if (player == null) {
            return 1.0D;
        }
        ActiveAttack attack = ACTIVE_ATTACKS.get(player.getUUID());
        return attack == null ? 1.0D : attack.multiplier();
    }

    /**
     * Falls back to the main hand whenever no hit is running.
     */
    public static net.minecraft.world.InteractionHand attackHand(ServerPlayer player) {
        ActiveAttack attack = ACTIVE_ATTACKS.get(player.getUUID());
        return attack == null ? net.minecraft.world.InteractionHand.MAIN_HAND : attack.hand();
    }

    public static boolean isCombatMode(ServerPlayer player) {
        return player != null && player.getPersistentData().getBoolean(MODE_KEY);
    }

    /**
     * Turning the mode on or off clears holds, queued attacks, attack recovery, clash locks and
     * the player's own punch immunity, but leaves the dodge charges and dodge timers as they are.
     */
    private static void setMode(ServerPlayer player, boolean active) {
        CompoundTag data = player.getPersistentData();

        if (active) {
            // Dodge charges are set up before the mode flag is written, so the sync at the end
            // already reports them when the mode is first enabled.
            ensureDodgeState(player, player.serverLevel().getGameTime());
        }
        data.putBoolean(MODE_KEY, active);

        clearModeTransientState(player);
        clearLegacyState(data);

        sync(player);
    }

    /**
     * Only the first press is recorded; a repeated begin while a hold is active keeps the earlier
     * start time, so the measured charge cannot be restarted.
     */
    private static void beginAttackHold(ServerPlayer player) {
        if (!canStartAction(player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        if (data.getLong(ATTACK_HOLD_START_KEY) > 0L) {
            return;
        }

        data.putLong(ATTACK_HOLD_START_KEY, player.serverLevel().getGameTime());
    }

    /**
     * Works out the charge of a held attack and queues it to run one tick later.
     */
    private static void releaseAttack(ServerPlayer player, int reportedChargeTicks) {
        CompoundTag data = player.getPersistentData();
        long startedAt = data.getLong(ATTACK_HOLD_START_KEY);
        // The hold start is removed before any checks, so a refused release never leaves a stale
        // hold that would change the next measurement.
        data.remove(ATTACK_HOLD_START_KEY);

        if (startedAt <= 0L || !canStartAction(player)
                || PENDING_ATTACKS.containsKey(player.getUUID())) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        // Measured hold length includes the release tick. For example, a hold started at game time
        // 100 and released at 104 gives 5, clamped to the range 1 to 30.
        int measuredTicks = Mth.clamp(
                (int) (now - startedAt + 1L),
                ATTACK_START_DELAY_TICKS,
                MAX_ATTACK_HOLD_TICKS
        );
        int clientTicks = Mth.clamp(
                reportedChargeTicks,
                ATTACK_START_DELAY_TICKS,
                MAX_ATTACK_HOLD_TICKS
        );
        // The client value can only lower the charge, or raise it to at most the measured value.
        // For example, measured 5 and reported 2 give min(5, 4) = 4, while measured 20 and
        // reported 30 give 20, which is then clamped to 6.
        int chargeTicks = Math.min(measuredTicks, clientTicks + 2);
        chargeTicks = Mth.clamp(chargeTicks, ATTACK_START_DELAY_TICKS, FULL_CHARGE_TICKS);

        // Whether the player is airborne or sprinting is captured now, at release, and not when
        // the attack runs.
        PENDING_ATTACKS.put(
                player.getUUID(),
                new PendingAttack(
                        now + ATTACK_START_DELAY_TICKS,
                        chargeTicks,
                        !player.onGround(),
                        player.isSprinting(),
                        InteractionHand.MAIN_HAND,
                        false
                )
        );

        sync(player);
    }

    /**
     * An empty hand, a sword, an axe or a mace counts as a valid off-hand weapon.
     */
    public static boolean usesCombatOffhand(net.minecraft.world.item.ItemStack stack) {
        return stack.isEmpty() || stack.getItem() instanceof net.minecraft.world.item.SwordItem
                || stack.getItem() instanceof net.minecraft.world.item.AxeItem
                || stack.getItem() instanceof net.minecraft.world.item.MaceItem;
    }

    /**
     * Queues an uncharged quick strike. It uses charge 1, which maps to ratio 0 and so to the
     * profile's quick multiplier and lunge.
     */
    private static void queueStrike(ServerPlayer player, InteractionHand hand) {
        if (!canStartAction(player) || PENDING_ATTACKS.containsKey(player.getUUID())
                || CloverRestraintGate.blocked(player)) {
            return;
        }
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        // An off-hand strike needs a valid off-hand item, and a main-hand strike needs
        // CloverRegalia.armed to be true.
        if ((hand == InteractionHand.OFF_HAND
                ? !usesCombatOffhand(stack) : !CloverRegalia.armed(player))) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        PENDING_ATTACKS.put(player.getUUID(), new PendingAttack(
                now + ATTACK_START_DELAY_TICKS, 1, !player.onGround(), player.isSprinting(),
                hand, true));
        sync(player);
    }

    /**
     * Gate for starting any attack: combat mode, alive, not a spectator, past attack recovery,
     * past the dodge lock and past the clash lock, and neither frozen nor bound.
     */
    private static boolean canStartAction(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        CompoundTag data = player.getPersistentData();

        return isCombatMode(player)
                && player.isAlive()
                && !player.isSpectator()
                && now >= data.getLong(NEXT_ATTACK_KEY)
                && now >= data.getLong(DODGE_UNTIL_KEY)
                && now >= data.getLong(CLASH_UNTIL_KEY)
                && !CloverBlackHoleServerHandler.isFrozen(player)
                && !CloverDarkBindingServerHandler.isBound(player);
    }

    /**
     * Sets a horizontal dash velocity in the player's local gravity frame, spends a charge, and
     * starts the input lock and the invulnerability window.
     */
    private static void dodge(ServerPlayer player, float strafeInput, float forwardInput) {
        long now = player.serverLevel().getGameTime();
        // Refreshing first lets a recharge that has just expired restore charges before canDodge
        // checks them.
        refreshDodgeCharges(player, now);

        if (!canDodge(player, now)) {
            return;
        }

        float safeStrafe = Mth.clamp(strafeInput, -1.0F, 1.0F);
        float safeForward = Mth.clamp(forwardInput, -1.0F, 1.0F);
        // With almost no movement input, for example strafe 0.03 and forward 0.01, the dodge goes
        // straight backwards.
        if (Math.abs(safeStrafe) + Math.abs(safeForward) < 0.05F) {
            safeForward = -1.0F;
        }

        // The look vector is flattened in the frame given by SixSurfaceGravity. When the player
        // looks straight up or down it has no horizontal part, so the yaw angle provides the
        // forward direction instead.
        Vec3 localLook = SixSurfaceGravity.toLocal(player, player.getLookAngle());
        Vec3 forward = new Vec3(localLook.x, 0.0D, localLook.z);
        if (forward.lengthSqr() < 1.0E-6D) {
            forward = new Vec3(
                    -Math.sin(Math.toRadians(player.getYRot())),
                    0.0D,
                    Math.cos(Math.toRadians(player.getYRot()))
            );
        }

        forward = forward.normalize();
        // right is forward turned a quarter circle in the plane. With forward (0, 0, 1), right is
        // (-1, 0, 0), so a strafe of 1 gives the direction (1, 0, 0).
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);

        Vec3 direction = forward.scale(safeForward)
                .add(right.scale(-safeStrafe));

        if (direction.lengthSqr() < 1.0E-6D) {
            direction = forward.scale(-1.0D);
        }

        direction = direction.normalize();

        // A backward input stronger than 0.35 gives the longest dash, 1.20. Otherwise a sideways
        // input stronger than 0.35 gives 1.12, and anything else gives 1.08.
        double horizontalStrength = safeForward < -0.35F
                ? 1.20D
                : Math.abs(safeStrafe) > 0.35F
                ? 1.12D
                : 1.08D;

        boolean hasVoidDashMastery = false;

        if (hasVoidDashMastery) {
            horizontalStrength *= 1.10D;
        }

        // The horizontal motion is replaced, not added to. Vertical motion keeps any faster upward
        // speed and otherwise becomes at least 0.12 on the ground or -0.02 in the air.
        Vec3 currentMotion = SixSurfaceGravity.toLocal(player, player.getDeltaMovement());
        Vec3 nextMotion = new Vec3(
                direction.x * horizontalStrength,
                Math.max(currentMotion.y, player.onGround() ? 0.12D : -0.02D),
                direction.z * horizontalStrength
        );

        player.setDeltaMovement(SixSurfaceGravity.toWorld(player, nextMotion));
        // hurtMarked makes the server send the new velocity to the client, which is needed because
        // the motion was set on the server.
        player.hasImpulse = true;
        player.hurtMarked = true;

        CompoundTag data = player.getPersistentData();

        // Never drops below zero. Going from 2 to 1 starts no timer; going from 1 to 0 sets the
        // recharge for now plus 60 ticks.
        int charges = Math.max(0, data.getInt(DODGE_CHARGES_KEY) - 1);
        data.putInt(DODGE_CHARGES_KEY, charges);

        if (charges == 0) {
            data.putLong(DODGE_RECHARGE_AT_KEY, now + DODGE_RECHARGE_TICKS);
        }

        data.putLong(DODGE_UNTIL_KEY, now + DODGE_INPUT_LOCK_TICKS);
        data.putLong(DODGE_IFRAME_UNTIL_KEY, now + DODGE_IFRAME_TICKS);
        // A dodge cancels any charge in progress and any attack still waiting in the queue.
        data.remove(ATTACK_HOLD_START_KEY);
        PENDING_ATTACKS.remove(player.getUUID());

        ServerLevel level = player.serverLevel();
        // The cloud particles appear only when CloverSmokeDodge.showForPlayer returns false.
        if (!CloverSmokeDodge.showForPlayer(player, player.getDeltaMovement())) {
            level.sendParticles(
                    ParticleTypes.CLOUD,
                    player.getX(),
                    player.getY() + 0.20D,
                    player.getZ(),
                    9,
                    0.28D,
                    0.08D,
                    0.28D,
                    0.025D
            );
        }

        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS,
                0.85F,
                1.55F
        );

        sync(player);
    }

    /**
     * Unlike canStartAction, this needs a charge and does not check attack recovery, so a player
     * can dodge during the ticks after an attack.
     */
    private static boolean canDodge(ServerPlayer player, long now) {
        CompoundTag data = player.getPersistentData();

        return isCombatMode(player)
                && player.isAlive()
                && !player.isSpectator()
                && data.getInt(DODGE_CHARGES_KEY) > 0
                && now >= data.getLong(DODGE_UNTIL_KEY)
                && now >= data.getLong(CLASH_UNTIL_KEY)
                && !CloverBlackHoleServerHandler.isFrozen(player)
                && !CloverDarkBindingServerHandler.isBound(player);
    }

    /**
     * Restores both charges once they are at zero and the recharge deadline has passed, and then
     * removes the deadline.
     */
    private static void refreshDodgeCharges(ServerPlayer player, long now) {
        CompoundTag data = player.getPersistentData();
        ensureDodgeState(player, now);

        long rechargeAt = data.getLong(DODGE_RECHARGE_AT_KEY);

        if (data.getInt(DODGE_CHARGES_KEY) <= 0 && rechargeAt > 0L && now >= rechargeAt) {
            data.putInt(DODGE_CHARGES_KEY, MAX_DODGE_CHARGES);
            data.remove(DODGE_RECHARGE_AT_KEY);
        }
    }

    /**
     * Runs only when no charge count is stored. It starts at 0 if a recharge deadline still lies
     * in the future, and otherwise at full charges.
     */
    private static void ensureDodgeState(ServerPlayer player, long now) {
        CompoundTag data = player.getPersistentData();
        if (data.contains(DODGE_CHARGES_KEY)) {
            return;
        }

        int migratedCharges = data.getLong(DODGE_RECHARGE_AT_KEY) > now
                ? 0
                : MAX_DODGE_CHARGES;
        data.putInt(DODGE_CHARGES_KEY, migratedCharges);
    }

    /**
     * Runs a queued attack on the tick it becomes due. Recovery, dodge and clash deadlines are not
     * checked again here, because they were checked when the attack was queued.
     */
    private static void executeAttack(ServerPlayer player, PendingAttack pending) {
        if (!canExecutePending(player) || CloverRestraintGate.blocked(player)) {
            return;
        }

        net.minecraft.world.InteractionHand hand = pending.hand();
        net.minecraft.world.item.ItemStack handStack = player.getItemInHand(hand);
        boolean regalia = handStack.getItem() instanceof RegaliaSwordItem;
        // A Lemiel light sword in the attacking hand only works while CloverLemielLightSword
        // reports it as summoned.
        if (handStack.getItem() instanceof LemielLightSwordItem
                && !CloverLemielLightSword.isSummoned(player, handStack)) {
            return;
        }
        // The hand may have changed during the queue delay, so the conditions for a quick strike
        // are checked again against what the hand holds now.
        if (pending.quickStrike() && (hand == InteractionHand.OFF_HAND
                ? !usesCombatOffhand(handStack) : !regalia)) {
            return;
        }
        if (regalia && !CloverRegalia.readyStrike(player, hand)) {
            return;
        }
        net.minecraft.world.item.ItemStack stack = handStack;
        AttackProfile profile = profile(stack);
        float chargeRatio = chargeRatio(pending.chargeTicks());
        double reach = attackReach(player, profile, chargeRatio, hand);
        LivingEntity target = findTarget(player, reach);

        // A successful clash takes the place of this attack completely, including swing, damage
        // and recovery.
        if (target instanceof ServerPlayer opponent && tryClash(player, pending, opponent)) {
            return;
        }

        // A Regalia sword passes its target to CloverRegalia.strike, even when that target is
        // null, and skips the hit logic below, but still gets the normal recovery.
        if (regalia) {
            CloverRegalia.strike(player, target, hand);
            player.getPersistentData().putLong(
                    NEXT_ATTACK_KEY, player.serverLevel().getGameTime() + ATTACK_RECOVERY_TICKS);
            player.resetAttackStrengthTicker();
            sync(player);
            return;
        }

        player.swing(hand, true);

        if (target == null) {
            // A main-hand miss first tries CloverKingdom.strikeWall; the miss sound plays only if
            // that returns false or the attack was off-hand.
            if (hand != InteractionHand.MAIN_HAND
                    || !CloverKingdom.strikeWall(player)) {
                playMiss(player, chargeRatio);
            }
            player.getPersistentData().putLong(NEXT_ATTACK_KEY, player.serverLevel().getGameTime() + ATTACK_RECOVERY_TICKS);
            player.resetAttackStrengthTicker();
            sync(player);
            return;
        }

        // The multiplier is interpolated between the quick and charged values. For example, a
        // SWORD at ratio 1 gives 1.18; sprinting multiplies it by 1.10 to 1.298, and being
        // airborne by 1.08 more to about 1.402.
        double multiplier = Mth.lerp(
                chargeRatio,
                profile.quickDamageMultiplier(),
                profile.chargedDamageMultiplier()
        );

        if (pending.running()) {
            multiplier *= 1.10D;
        }

        if (pending.aerial()) {
            multiplier *= 1.08D;
        }

        // Cooldown factor 0.2 + 0.8·s². Dividing by it means that any code which multiplies by
        // this cooldown factor and by the value from outgoingDamageMultiplier ends at the plain
        // multiplier. For example, s = 0.5 gives a factor of 0.4, so a multiplier of 1.18 becomes
        // 2.95.
        float vanillaStrength = Mth.clamp(player.getAttackStrengthScale(0.5F), 0.0F, 1.0F);
        double vanillaDamageFactor = 0.20D + vanillaStrength * vanillaStrength * 0.80D;
        double scaleCompensation = multiplier / Math.max(0.20D, vanillaDamageFactor);

        CompoundTag data = player.getPersistentData();

        // The authorized flag and ActiveAttack are set just before the hit. The finally block
        // clears them and collects the accepted target even if the hit throws, so no attack stays
        // marked as authorized.
        data.putBoolean(AUTHORIZED_ATTACK_KEY, true);
        ACTIVE_ATTACKS.put(player.getUUID(),
                new ActiveAttack(hand, hand == InteractionHand.OFF_HAND ? multiplier : scaleCompensation));
        UUID acceptedTargetId;
        try {
            if (hand == InteractionHand.OFF_HAND) {
                offhandHit(player, target, stack);
            } else {
                // Resetting the target's hurt cooldown before the attack keeps it from swallowing
                // this hit, and resetting it after keeps the cooldown this hit sets from blocking
                // the next one.
                target.invulnerableTime = 0;
                player.attack(target);
                target.invulnerableTime = 0;
            }
        } finally {
            acceptedTargetId = ACCEPTED_HIT_TARGETS.remove(player.getUUID());
            ACTIVE_ATTACKS.remove(player.getUUID());
            data.remove(AUTHORIZED_ATTACK_KEY);
        }
        long now = player.serverLevel().getGameTime();

        // Punch immunity is set only when onIncomingDamage recorded this exact target during the
        // hit.
        if (target.getUUID().equals(acceptedTargetId)) {
            target.getPersistentData().putLong(
                    PUNCH_IFRAME_UNTIL_KEY,
                    now + PUNCH_IFRAME_TICKS
            );
        }

        // The lunge is added along the flattened look direction. For example, a SWORD at ratio 0
        // adds 0.10 and at ratio 1 adds 0.22. It is skipped when the player looks straight up or
        // down.
        double lunge = Mth.lerp(
                chargeRatio,
                profile.quickLunge(),
                profile.chargedLunge()
        );

        Vec3 look = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);

        if (horizontalLook.lengthSqr() > 1.0E-6D) {
            Vec3 motion = player.getDeltaMovement()
                    .add(horizontalLook.normalize().scale(lunge));
            player.setDeltaMovement(motion);
            player.hasImpulse = true;
            player.hurtMarked = true;
        }

        // A main-hand hit always plays its effects; an off-hand hit plays them only when it
        // reached the damage event.
        if (hand == InteractionHand.MAIN_HAND || target.getUUID().equals(acceptedTargetId)) {
            playHit(player, target, chargeRatio);
        }
        data.putLong(NEXT_ATTACK_KEY, now + ATTACK_RECOVERY_TICKS);
        player.resetAttackStrengthTicker();
        sync(player);
    }

    /**
     * Off-hand hit. It checks line of sight and PvP rules, then posts AttackEntityEvent, which
     * onAttackEntity lets through because the authorized flag is set. Knockback and durability
     * loss apply only if CloverAntiMagicDamage.offhandHit returns true.
     */
    private static void offhandHit(ServerPlayer player, LivingEntity target,
                                   net.minecraft.world.item.ItemStack stack) {
        if (!player.hasLineOfSight(target)) {
            return;
        }
        if (target instanceof ServerPlayer other && (!player.server.isPvpAllowed()
                || !player.canHarmPlayer(other))) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) {
            return;
        }
        target.invulnerableTime = 0;
        if (!CloverAntiMagicDamage.offhandHit(player, target,
                (float) offhandDamage(player))) {
            return;
        }
        player.setLastHurtMob(target);
        target.knockback(0.25D, player.getX() - target.getX(), player.getZ() - target.getZ());
        stack.hurtAndBreak(1, player, net.minecraft.world.entity.EquipmentSlot.OFFHAND);
    }

    /**
     * Works on a separate AttributeInstance copied from the player's attack damage. It removes the
     * attack damage modifiers of both held items and then adds the off-hand item's main-hand
     * modifiers, which gives the damage the off-hand item would deal from the main hand. The
     * result is at least 1.0.
     */
    public static double offhandDamage(ServerPlayer player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance damage =
                new net.minecraft.world.entity.ai.attributes.AttributeInstance(
                        Attributes.ATTACK_DAMAGE, instance -> {
                        });
        damage.replaceFrom(player.getAttribute(Attributes.ATTACK_DAMAGE));
        player.getMainHandItem().forEachModifier(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                (attribute, modifier) -> {
                    if (attribute.equals(Attributes.ATTACK_DAMAGE)) {
                        damage.removeModifier(modifier.id());
                    }
                });
        net.minecraft.world.item.ItemStack offhand = player.getOffhandItem();
        offhand.forEachModifier(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                (attribute, modifier) -> {
                    if (attribute.equals(Attributes.ATTACK_DAMAGE)) {
                        damage.removeModifier(modifier.id());
                    }
                });
        offhand.forEachModifier(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                (attribute, modifier) -> {
                    if (attribute.equals(Attributes.ATTACK_DAMAGE)) {
                        damage.addOrUpdateTransientModifier(modifier);
                    }
                });
        return Math.max(1.0D, damage.getValue());
    }

    /**
     * Checked when a queued attack runs: the player's condition only, without the timing deadlines
     * that canStartAction checks.
     */
    private static boolean canExecutePending(ServerPlayer player) {
        return isCombatMode(player)
                && player.isAlive()
                && !player.isSpectator()
                && !CloverBlackHoleServerHandler.isFrozen(player)
                && !CloverDarkBindingServerHandler.isBound(player);
    }

    /**
     * A clash needs the opponent to be in combat mode and alive, to have a queued attack due
     * within two ticks of now, and to be targeting this player at this moment. For example, an
     * opponent attack due at now+1 qualifies. The player's own queued attack has already been
     * removed by onPlayerTick.
     */
    private static boolean tryClash(ServerPlayer player, PendingAttack pending, ServerPlayer opponent) {
        if (!isCombatMode(opponent) || !opponent.isAlive()) {
            return false;
        }

        PendingAttack opponentPending = PENDING_ATTACKS.get(opponent.getUUID());
        if (opponentPending == null) {
            return false;
        }

        long now = player.serverLevel().getGameTime();
        if (Math.abs(opponentPending.executeAt() - now) > CLASH_WINDOW_TICKS) {
            return false;
        }

        AttackProfile opponentProfile = profile(opponent.getItemInHand(opponentPending.hand()));
        LivingEntity opponentTarget = findTarget(
                opponent,
                attackReach(
                        opponent,
                        opponentProfile,
                        chargeRatio(opponentPending.chargeTicks()),
                        opponentPending.hand()
                )
        );

        if (opponentTarget != player) {
            return false;
        }

        // The opponent's queued attack is used up, so both attacks cancel each other.
        PENDING_ATTACKS.remove(opponent.getUUID());

        player.swing(pending.hand(), true);
        opponent.swing(opponentPending.hand(), true);
        player.resetAttackStrengthTicker();
        opponent.resetAttackStrengthTicker();

        // Horizontal vector from the player to the opponent. If the two stand at the same spot,
        // the player's look is used instead, and if that is vertical, +Z is used.
        Vec3 awayFromOpponent = opponent.position().subtract(player.position());
        awayFromOpponent = new Vec3(awayFromOpponent.x, 0.0D, awayFromOpponent.z);

        if (awayFromOpponent.lengthSqr() < 1.0E-6D) {
            Vec3 look = player.getLookAngle();
            awayFromOpponent = new Vec3(look.x, 0.0D, look.z);
        }

        if (awayFromOpponent.lengthSqr() < 1.0E-6D) {
            awayFromOpponent = new Vec3(0.0D, 0.0D, 1.0D);
        }

        awayFromOpponent = awayFromOpponent.normalize();

        // The player is pushed away from the opponent and the opponent away from the player, each
        // with a horizontal speed of 0.62.
        pushFromClash(player, awayFromOpponent.scale(-0.62D));
        pushFromClash(opponent, awayFromOpponent.scale(0.62D));

        // Both players are then locked for seven ticks, during which canStartAction and canDodge
        // refuse, and sync reports the clash state.
        player.getPersistentData().putLong(CLASH_UNTIL_KEY, now + CLASH_STATE_TICKS);
        opponent.getPersistentData().putLong(CLASH_UNTIL_KEY, now + CLASH_STATE_TICKS);

        // Effects appear at the midpoint between the two players' eyes.
        Vec3 clashPoint = player.getEyePosition()
                .add(opponent.getEyePosition())
                .scale(0.5D);

        ServerLevel level = player.serverLevel();

        level.sendParticles(
                ParticleTypes.FLASH,
                clashPoint.x,
                clashPoint.y,
                clashPoint.z,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );

        level.sendParticles(
                ParticleTypes.CRIT,
                clashPoint.x,
                clashPoint.y,
                clashPoint.z,
                24,
                0.42D,
                0.42D,
                0.42D,
                0.24D
        );

        level.sendParticles(
                ParticleTypes.ENCHANTED_HIT,
                clashPoint.x,
                clashPoint.y,
                clashPoint.z,
                14,
                0.35D,
                0.35D,
                0.35D,
                0.18D
        );

        level.playSound(
                null,
                clashPoint.x,
                clashPoint.y,
                clashPoint.z,
                SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS,
                0.75F,
                1.65F
        );

        level.playSound(
                null,
                clashPoint.x,
                clashPoint.y,
                clashPoint.z,
                SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS,
                1.25F,
                0.72F
        );

        CloverMagicServerHandler.sendSpellScreenShake(
                level,
                clashPoint,
                24.0F,
                7,
                0.35F,
                0
        );

        sync(player);
        sync(opponent);

        return true;
    }

    /**
     * Keeps a quarter of the current velocity, then adds the horizontal push and an upward speed
     * of 0.14.
     */
    private static void pushFromClash(ServerPlayer player, Vec3 horizontalPush) {
        player.setDeltaMovement(
                player.getDeltaMovement()
                        .scale(0.25D)
                        .add(horizontalPush.x, 0.14D, horizontalPush.z)
        );

        player.hasImpulse = true;
        player.hurtMarked = true;
    }

    /**
     * Maps charge ticks onto the range 0 to 1 over ticks 1 to 6. For example, 1 gives 0, 3 gives
     * 0.4 and 6 gives 1.0.
     */
    private static float chargeRatio(int chargeTicks) {
        return Mth.clamp((chargeTicks - ATTACK_START_DELAY_TICKS)
                / (float) (FULL_CHARGE_TICKS - ATTACK_START_DELAY_TICKS), 0.0F, 1.0F);
    }

    /**
     * Main-hand reach is the larger of the profile reach and the interaction-range attribute,
     * which includes the dividerReach bonus; off-hand reach uses the profile alone. Full charge
     * adds 0.35. For example, a SWORD in the main hand with an attribute of 3.0 gives 3.45 + 0.35
     * = 3.8.
     */
    private static double attackReach(ServerPlayer player, AttackProfile profile, float chargeRatio,
                                      net.minecraft.world.InteractionHand hand) {
        double attributeReach = hand == net.minecraft.world.InteractionHand.MAIN_HAND
                ? player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) : 0.0D;
        double base = Math.max(profile.reach(), attributeReach);
        // A Black Divider in the attacking hand always reaches at least 3.0 plus its scale bonus,
        // and this also applies to the off hand.
        if (player.getItemInHand(hand).is(net.ixnetix.init.IxnetixModItems
                .BLACK_DIVIDER.get())) base = Math.max(base, 3.0D
                + net.ixnetix.item.BlackDividerItem.reachBonus(
                net.ixnetix.item.BlackDividerItem.targetScale(player.getItemInHand(hand))));
        return base + chargeRatio * 0.35D;
    }

    /**
     * The ray is cut short at the first block it hits, so entities behind walls are not found. The
     * entity search box covers the player's box swept along the ray and enlarged by 0.85.
     */
    private static LivingEntity findTarget(ServerPlayer player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        net.minecraft.world.phys.HitResult blockHit = player.pick(reach, 1.0F, false);
        double visibleReach = blockHit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? reach : Math.min(reach, eye.distanceTo(blockHit.getLocation()));
        Vec3 end = eye.add(look.scale(visibleReach));
        AABB search = player.getBoundingBox()
                .expandTowards(end.subtract(eye))
                .inflate(0.85D);
        // Candidates must be living, alive, pickable, not spectators and not the attacker; brooms
        // that the attacker owns or rides are skipped.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player.serverLevel(),
                player,
                eye,
                end,
                search,
                entity -> entity instanceof LivingEntity candidate
                        && candidate != player
                        && candidate.isAlive()
                        && !candidate.isSpectator()
                        && candidate.isPickable()
                        && (!(candidate instanceof BroomEntityEntity broom)
                        || (!broom.isOwnedBy(player) && !broom.hasPassenger(player)))
        );

        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * The named items are checked before the general SwordItem test. Any other item, including
     * axes and maces, falls back to UNARMED.
     */
    private static AttackProfile profile(net.minecraft.world.item.ItemStack stack) {
        if (stack.is(net.ixnetix.init.IxnetixModItems.KATANA.get())
                || stack.is(net.ixnetix.init.IxnetixModItems.DEMON_SLASHER.get())) {
            return AttackProfile.KATANA;
        }

        if (stack.is(net.ixnetix.init.IxnetixModItems.DEMON_SLAYER.get())
                || stack.is(net.ixnetix.init.IxnetixModItems.BLACK_DIVIDER.get())
                || stack.is(net.ixnetix.init.IxnetixModItems.DEMON_DWELLER.get())
                || stack.is(net.ixnetix.init.IxnetixModItems.DEMON_DESTROYER.get())) {
            return AttackProfile.HEAVY;
        }

        if (stack.getItem() instanceof net.minecraft.world.item.SwordItem) {
            return AttackProfile.SWORD;
        }

        return AttackProfile.UNARMED;
    }

    /**
     * A ratio of at least 0.999 counts as full charge for the choice of sound, volume and pitch.
     */
    private static void playMiss(ServerPlayer player, float chargeRatio) {
        ServerLevel level = player.serverLevel();

        level.playSound(
                null,
                player.blockPosition(),
                chargeRatio >= 0.999F
                        ? SoundEvents.PLAYER_ATTACK_STRONG
                        : SoundEvents.PLAYER_ATTACK_NODAMAGE,
                SoundSource.PLAYERS,
                chargeRatio >= 0.999F ? 1.0F : 0.7F,
                chargeRatio >= 0.999F ? 0.82F : 1.15F
        );
    }

    /**
     * Effects are placed at 55% of the target's height, with the particle spread scaled to its
     * hitbox. Full charge gives crits and a strong sound, anything less gives damage indicators
     * and a weak sound.
     */
    private static void playHit(ServerPlayer player, LivingEntity target, float chargeRatio) {
        ServerLevel level = player.serverLevel();
        Vec3 particlePos = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);

        if (chargeRatio >= 0.999F) {
            level.sendParticles(
                    ParticleTypes.CRIT,
                    particlePos.x,
                    particlePos.y,
                    particlePos.z,
                    12,
                    target.getBbWidth() * 0.45D,
                    target.getBbHeight() * 0.28D,
                    target.getBbWidth() * 0.45D,
                    0.16D
            );

            level.playSound(
                    null,
                    particlePos.x,
                    particlePos.y,
                    particlePos.z,
                    SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.PLAYERS,
                    1.15F,
                    0.78F
            );
        } else {
            level.sendParticles(
                    ParticleTypes.DAMAGE_INDICATOR,
                    particlePos.x,
                    particlePos.y,
                    particlePos.z,
                    3,
                    target.getBbWidth() * 0.25D,
                    target.getBbHeight() * 0.18D,
                    target.getBbWidth() * 0.25D,
                    0.06D
            );

            level.playSound(
                    null,
                    particlePos.x,
                    particlePos.y,
                    particlePos.z,
                    SoundEvents.PLAYER_ATTACK_WEAK,
                    SoundSource.PLAYERS,
                    0.75F,
                    1.12F
            );
        }
    }

    /**
     * Full clear used by reset. Because both the charge count and the recharge deadline are
     * removed, ensureDodgeState later starts the player again at full charges.
     */
    private static void clearTransientState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        data.remove(ATTACK_HOLD_START_KEY);
        data.remove(NEXT_ATTACK_KEY);
        data.remove(DODGE_UNTIL_KEY);
        data.remove(DODGE_IFRAME_UNTIL_KEY);
        data.remove(DODGE_CHARGES_KEY);
        data.remove(DODGE_RECHARGE_AT_KEY);
        data.remove(CLASH_UNTIL_KEY);
        data.remove(AUTHORIZED_ATTACK_KEY);

        PENDING_ATTACKS.remove(player.getUUID());
        ACTIVE_ATTACKS.remove(player.getUUID());
        ACCEPTED_HIT_TARGETS.remove(player.getUUID());
    }

    /**
     * Clear used on a mode change. Unlike clearTransientState it keeps the dodge charges, recharge
     * and dodge timers, and it also removes the player's own punch immunity.
     */
    private static void clearModeTransientState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        data.remove(ATTACK_HOLD_START_KEY);
        data.remove(NEXT_ATTACK_KEY);
        data.remove(PUNCH_IFRAME_UNTIL_KEY);
        data.remove(CLASH_UNTIL_KEY);
        data.remove(AUTHORIZED_ATTACK_KEY);

        PENDING_ATTACKS.remove(player.getUUID());
        ACTIVE_ATTACKS.remove(player.getUUID());
        ACCEPTED_HIT_TARGETS.remove(player.getUUID());
    }

    private static void clearLegacyState(CompoundTag data) {
        for (String key : LEGACY_STATE_KEYS) {
            data.remove(key);
        }
    }

    /**
     * On logout syncAfterReset is false, so no packet is sent to a player who is leaving.
     */
    private static void reset(ServerPlayer player, boolean syncAfterReset) {
        player.getPersistentData().putBoolean(MODE_KEY, false);
        clearTransientState(player);
        clearLegacyState(player.getPersistentData());

        if (syncAfterReset) {
            sync(player);
        }
    }

    /**
     * Charges are refreshed before reading so that a recharge which has just expired is reported.
     * A charge count is sent only in combat mode. The time left on the recharge is clamped to the
     * range 0 to 60, so an absent deadline reports 0.
     */
    private static void sync(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        refreshDodgeCharges(player, now);

        CompoundTag data = player.getPersistentData();
        int state = STATE_READY;
        int stateTicks = 0;

        long clashUntil = data.getLong(CLASH_UNTIL_KEY);
        long dodgeUntil = data.getLong(DODGE_UNTIL_KEY);

        // Priority of the reported state: clash, then dodging, then a queued attack. stateTicks is
        // the time left on the deadline that applies, or the fixed start delay for a queued
        // attack.
        if (clashUntil > now) {
            state = STATE_CLASH;
            stateTicks = (int) (clashUntil - now);
        } else if (dodgeUntil > now) {
            state = STATE_DODGING;
            stateTicks = (int) (dodgeUntil - now);
        } else if (PENDING_ATTACKS.containsKey(player.getUUID())) {
            state = STATE_ATTACKING;
            stateTicks = ATTACK_START_DELAY_TICKS;
        }

        int dodgeCharges = isCombatMode(player)
                ? Mth.clamp(data.getInt(DODGE_CHARGES_KEY), 0, MAX_DODGE_CHARGES)
                : 0;
        int dodgeRecharge = (int) Mth.clamp(
                data.getLong(DODGE_RECHARGE_AT_KEY) - now,
                0L,
                DODGE_RECHARGE_TICKS
        );

        PacketDistributor.sendToPlayer(player, new CloverCombatSyncPayload(
                isCombatMode(player),
                dodgeCharges,
                MAX_DODGE_CHARGES,
                dodgeRecharge,
                DODGE_RECHARGE_TICKS,
                0,
                1,
                0,
                state,
                stateTicks
        ));
    }

    /**
     * Runs only for server-side players. A due queued attack is removed before it runs, so
     * tryClash cannot find this player's own attack in the queue.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        refreshDodgeCharges(player, now);

        // Any attack queued before the power lock started is dropped without running.
        if (LiebePowerLock.active(player)) {
            PENDING_ATTACKS.remove(player.getUUID());
        }
        PendingAttack pending = PENDING_ATTACKS.get(player.getUUID());

        if (pending != null && pending.executeAt() <= now) {
            PENDING_ATTACKS.remove(player.getUUID());
            executeAttack(player, pending);
        }

        CompoundTag data = player.getPersistentData();
        long lastSync = data.getLong(SYNC_TICK_KEY);
        // A sync every 2 ticks in combat mode and every 40 ticks otherwise. For example, a last
        // sync at 100 in combat mode sends again at 102.
        long syncInterval = isCombatMode(player) ? 2L : 40L;

        if (now - lastSync >= syncInterval) {
            data.putLong(SYNC_TICK_KEY, now);
            sync(player);
        }
    }

    /**
     * Runs at the highest priority, and the order of checks matters. Punch immunity cancels
     * player-attack damage to any entity first. The dodge window then cancels everything except
     * explosions and damage that bypasses invulnerability. Only damage that gets past both is
     * recorded as an accepted authorized hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        long now = target.level().getGameTime();

        if (source.is(DamageTypeTags.IS_PLAYER_ATTACK)
                && target.getPersistentData().getLong(PUNCH_IFRAME_UNTIL_KEY) > now) {
            event.setCanceled(true);
            return;
        }

        if (target instanceof ServerPlayer player
                && isCombatMode(player)
                && player.getPersistentData().getLong(DODGE_IFRAME_UNTIL_KEY) > now
                && !source.is(DamageTypeTags.IS_EXPLOSION)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);

            ServerLevel level = player.serverLevel();
            level.sendParticles(
                    ParticleTypes.CLOUD,
                    player.getX(),
                    player.getY() + player.getBbHeight() * 0.5D,
                    player.getZ(),
                    7,
                    0.28D,
                    0.35D,
                    0.28D,
                    0.025D
            );

            level.playSound(
                    null,
                    player.blockPosition(),
                    SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS,
                    0.65F,
                    1.80F
            );

            return;
        }

        // The target is recorded for the attacker here, before handlers of lower priority run, so
        // a later cancellation would not remove the record.
        if (source.getEntity() instanceof ServerPlayer attacker
                && source.is(DamageTypeTags.IS_PLAYER_ATTACK)
                && attacker.getPersistentData().getBoolean(AUTHORIZED_ATTACK_KEY)) {
            ACCEPTED_HIT_TARGETS.put(attacker.getUUID(), target.getUUID());
        }
    }

    /**
     * Any attack on a broom the attacker owns or rides is cancelled. After that, a combat-mode
     * player without the power lock can damage entities only inside executeAttack's authorized
     * window, so plain attacks are cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getTarget() instanceof BroomEntityEntity broom
                && (broom.isOwnedBy(event.getEntity()) || broom.hasPassenger(event.getEntity()))) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || LiebePowerLock.active(player) || !isCombatMode(player)) {
            return;
        }

        if (!player.getPersistentData().getBoolean(AUTHORIZED_ATTACK_KEY)) {
            event.setCanceled(true);
        }
    }

    /**
     * Every login, respawn or logout turns the mode off and clears all combat state.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player, true);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player, false);
        }
    }

    /**
     * chargeTicks lies between 1 and 6, and executeAt is an absolute game time. aerial and running
     * record the player's state when the attack was queued, and quickStrike is true only for
     * attacks from queueStrike.
     */
    private record PendingAttack(
            long executeAt,
            int chargeTicks,
            boolean aerial,
            boolean running,
            net.minecraft.world.InteractionHand hand,
            boolean quickStrike
    ) {
    }

    /**
     * Base reach, damage multiplier range and lunge range, each interpolated by chargeRatio in
     * executeAttack.
     */
    private record AttackProfile(
            double reach,
            double quickDamageMultiplier,
            double chargedDamageMultiplier,
            double quickLunge,
            double chargedLunge
    ) {
        /**
         * For example, HEAVY has the longest base reach at 4.0 and the widest damage range, from
         * 0.72 at ratio 0 to 1.35 at full charge.
         */
        private static final AttackProfile UNARMED = new AttackProfile(3.0D, 0.55D, 1.05D, 0.08D, 0.18D);
        private static final AttackProfile SWORD = new AttackProfile(3.45D, 0.68D, 1.18D, 0.10D, 0.22D);
        private static final AttackProfile KATANA = new AttackProfile(3.65D, 0.62D, 1.14D, 0.12D, 0.24D);
        private static final AttackProfile HEAVY = new AttackProfile(4.00D, 0.72D, 1.35D, 0.10D, 0.28D);
    }
}
