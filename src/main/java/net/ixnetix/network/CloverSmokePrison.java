/*
 * Runs one smoke dome per caster on the server. cast stores a Prison under the owner's UUID,
 * ending any earlier one, and broadcasts it to nearby players. tick ends domes on expiry, owner
 * absence or an unloaded chunk. After FORM_TICKS it fires PULSES pulses that damage enemies inside
 * the flattened dome and pull them inward. strikeShell lets a player with an anti-magic weapon cut
 * a gap in the nearest reachable shell, and pulse spares targets at the wall facing that gap until
 * closesAt.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSmokePrison {
    public static final int SPELL = 2;
    public static final int FORM_TICKS = 22;
    public static final int PULSES = 6;
    /**
     * Pulses fall at active ages 10, 26, 42, 58, 74 and 90, which is ages 32 to 112 counted from
     * the cast.
     */
    public static final int PULSE_INTERVAL = 16;
    public static final int DURATION = 132;
    /**
     * The dome's height is this fraction of its radius.
     */
    public static final double HEIGHT_RATIO = 0.82;
    private static final double BASE_RADIUS = 5.5;
    /**
     * Number of ticks a cut gap stays open.
     */
    private static final int GAP_TICKS = 24;
    /**
     * Holds at most one prison per caster UUID.
     */
    private static final Map<UUID, Prison> PRISONS = new HashMap<>();

    private CloverSmokePrison() {
    }

    /**
     * Only spell slot 2 of the "smoke" magic selects this spell.
     */
    public static boolean matches(int magic, int spell) {
        return spell == SPELL && "smoke".equals(CloverMagicData.magicId(magic));
    }

    public static void cast(LivingEntity owner, Vec3 center, double output, float power) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        Prison prison = new Prison(owner, level, center, output, power);
        Prison old = PRISONS.put(owner.getUUID(), prison);
        if (old != null) old.send(true);
        prison.send(false);
        prison.level.playSound(null, BlockPos.containing(center), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS, 0.85f, 0.68f);
    }

    public static boolean inOpening(Vec3 offset, Vec3 opening) {
        // Compares only the horizontal direction of the offset. A dot above 0.84 with the unit
        // opening means within about 33 degrees of it, and the default zero opening gives dot 0,
        // so nothing counts as in it.
        Vec3 direction = offset.multiply(1.0, 0.0, 1.0).normalize();
        return direction.dot(opening) > 0.84;
    }

    // Rescales the vertical axis so the flattened dome can be treated as a sphere.
    private static Vec3 ellipsoid(Vec3 offset) {
        // Example: a point 0.82 * radius above the centre maps to exactly radius, so it sits on
        // the shell.
        return new Vec3(offset.x, offset.y / HEIGHT_RATIO, offset.z);
    }

    /**
     * Pulses hit only enemies of the owner, skipping creative players and spell entities.
     */
    private static boolean canHit(Prison prison, LivingEntity target) {
        return CloverBarrierCaster.enemy(prison.owner, target)
                && !(target instanceof Player player && player.isCreative())
                && !CloverManaSenseServerHandler.isSpellEntity(target);
    }

    /**
     * The box spans 1.2 below the centre to the dome top. The damage source names the owner as
     * cause and origin as position, with no direct entity.
     */
    private static void pulse(Prison prison, long now) {
        Vec3 center = prison.center;
        double radius = prison.radius;
        AABB area = new AABB(center.x - radius, center.y - 1.2, center.z - radius,
                center.x + radius, center.y + radius * HEIGHT_RATIO, center.z + radius);
        Vec3 origin = center.add(0.0, 0.76, 0.0);
        DamageSource type = prison.owner.damageSources().indirectMagic(prison.owner, null);
        DamageSource source = new DamageSource(type.typeHolder(), null, prison.owner, origin);
        for (LivingEntity target : prison.level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> canHit(prison, entity))) {
            // Aim point is 42% of body height, capped at 1.35; a 1.8-tall body gives 0.756.
            Vec3 body = target.position().add(0.0, Math.min(1.35, target.getBbHeight() * 0.42), 0.0);
            Vec3 offset = body.subtract(center);
            if (offset.y < -1.2) continue;
            // Offsets below the centre count as height 0, so the part under the dome is tested as
            // a circle of full radius.
            if (ellipsoid(new Vec3(offset.x, Math.max(0.0, offset.y), offset.z)).lengthSqr() > radius * radius)
                continue;
            // Targets at the wall facing an open gap are spared while the gap lasts.
            if (now < prison.closesAt && offset.horizontalDistanceSqr() > radius * radius * 0.40
                    && inOpening(offset, prison.opening)) continue;
            // A pulse is skipped when blocks lie between its origin and the body. It is also
            // skipped when a black hole absorbs the ray or a scutum intercepts it, since both
            // calls return non-null when they stop it.
            if (!CloverSmokeGarden.clear(prison.owner, origin, body)) continue;
            if (CloverBlackHoleServerHandler.absorbVirtualRay(prison.level, prison.owner.getUUID(),
                    origin, body, prison.damage) != null) continue;
            if (CloverScutumServerHandler.interceptSpell(prison.level, origin, body,
                    prison.damage, prison.owner) != null) continue;
            // Health plus absorption is measured before and after so XP rewards only damage
            // actually dealt; a false return from the budget skips the target.
            float health = target.getHealth() + target.getAbsorptionAmount();
            if (!CloverSpellBudget.area(prison.budget, target, source, prison.damage, "smoke")) continue;
            float dealt = Math.max(0.0f, health - target.getHealth() - target.getAbsorptionAmount());
            if (prison.owner instanceof ServerPlayer player)
                CloverSpellProgressionData.addDamageXp(player, CloverMagicData.findMagicType("smoke"),
                        SPELL, dealt);
            // Pushes the target toward the centre. Any outward velocity is cancelled first: moving
            // outward at 0.1 gives along = -0.1, a push of 0.38 and a net inward speed of 0.28.
            Vec3 inward = offset.multiply(-1.0, 0.0, -1.0).normalize();
            Vec3 movement = target.getDeltaMovement();
            double along = movement.dot(inward);
            target.setDeltaMovement(movement.add(inward.scale(0.28 - Math.min(along, 0.0)))
                    .add(0.0, 0.018, 0.0));
            // Marks the velocity change so it is sent to the client.
            target.hurtMarked = true;
        }
        prison.level.playSound(null, BlockPos.containing(center), SoundEvents.TRIDENT_RIPTIDE_1.value(),
                SoundSource.PLAYERS, 0.42f, 0.52f);
    }

    /**
     * Returns true when the player cut a gap. It requires an anti-magic weapon in the main hand,
     * sword powers allowed and the player not frozen, bound or gated.
     */
    static boolean strikeShell(ServerPlayer player) {
        if (PRISONS.isEmpty() || player.isSpectator() || !player.isAlive()) return false;
        if (!CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(player.getMainHandItem())
                || !CloverAntiMagicSwordThrowHandler.canUseSwordPowers(player)
                || CloverBlackHoleServerHandler.isFrozen(player)
                || CloverDarkBindingServerHandler.isBound(player)
                || CloverRestraintGate.blocked(player)) return false;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        Vec3 eye = player.getEyePosition();
        Prison closest = null;
        Vec3 impact = null;
        double distance = Double.POSITIVE_INFINITY;
        for (Prison prison : PRISONS.values()) {
            long age = now - prison.start;
            // Skips prisons in another level, still forming, expired, already holding an open gap
            // or friendly to the player.
            if (prison.level != level || age < FORM_TICKS || age >= DURATION || now < prison.closesAt
                    || CloverBlackCrescentHandler.friendly(prison.owner, player)) continue;
            Vec3 contact = shellContact(prison, player);
            // Contacts within 0.1 blocks horizontally of the centre are ignored because they give
            // no usable direction.
            if (contact == null || contact.subtract(prison.center).horizontalDistanceSqr() < 0.01) continue;
            // Keeps the contact closest to the eye among all qualifying prisons.
            if (eye.distanceToSqr(contact) >= distance) continue;
            if (!CloverSmokeGarden.clear(player, eye, contact)) continue;
            closest = prison;
            impact = contact;
            distance = eye.distanceToSqr(contact);
        }
        if (closest == null) return false;
        // The gap points horizontally from the centre toward the impact and stays open for
        // GAP_TICKS.
        closest.opening = impact.subtract(closest.center).multiply(1.0, 0.0, 1.0).normalize();
        closest.closesAt = now + GAP_TICKS;
        closest.send(false);
        level.playSound(null, BlockPos.containing(impact), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.90f, 0.70f);
        return true;
    }

    // Intersects the player's look ray with the dome shell within reach; only the upper half counts.
    private static Vec3 shellContact(Prison prison, ServerPlayer player) {
        // In dome space the ray solves a*t^2 + 2*b*t + c = 0 with a = |direction|^2, b =
        // from·direction and c = |from|^2 - radius^2. Only y is rescaled, so t also measures
        // distance along the original look.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 from = ellipsoid(eye.subtract(prison.center));
        Vec3 direction = ellipsoid(look);
        double directionLengthSq = direction.lengthSqr();
        double dot = from.dot(direction);
        double offsetConstant = from.lengthSqr() - prison.radius * prison.radius;
        double discriminant = dot * dot - directionLengthSq * offsetConstant;
        if (discriminant < 0.0) return null;
        double root = Math.sqrt(discriminant);
        double distance = (-dot - root) / directionLengthSq;
        // If the nearer root is behind the eye, the eye is inside the dome and the far root is the
        // exit point.
        if (distance < 0.0) distance = (-dot + root) / directionLengthSq;
        // Reach is the interaction range plus 0.65, but never more than 5 blocks.
        if (distance < 0.0 || distance > Math.min(5.0, player.entityInteractionRange() + 0.65)) return null;
        Vec3 contact = eye.add(look.scale(distance));
        return contact.y >= prison.center.y ? contact : null;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs every tick, and each prison's age is taken from its own level clock.
        Iterator<Prison> it = PRISONS.values().iterator();
        while (it.hasNext()) {
            Prison prison = it.next();
            long now = prison.level.getGameTime();
            long age = now - prison.start;
            if (age >= DURATION || !CloverBarrierCaster.present(prison.owner, prison.level)
                    || !prison.level.hasChunkAt(BlockPos.containing(prison.center))) {
                prison.send(true);
                it.remove();
                continue;
            }
            if (age >= FORM_TICKS) {
                long activeAge = age - FORM_TICKS;
                // Example: age 32 gives active age 10, which passes both tests, so the first pulse
                // fires.
                if (activeAge < PULSES * PULSE_INTERVAL && activeAge % PULSE_INTERVAL == 10L)
                    pulse(prison, now);
            }
            // Resends state every 20 ticks so late-arriving players receive it.
            if (age > 0L && age % 20L == 0L) prison.send(false);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // A leaving owner ends its prison and clients are told.
        Prison prison = PRISONS.remove(event.getEntity().getUUID());
        if (prison != null) prison.send(true);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops entity references so they do not carry over into a later server start.
        PRISONS.clear();
    }

    private static final class Prison {
        /**
         * Captured once when the prison is created and reused for every pulse.
         */
        final CloverSpellBudget budget = CloverSpellBudget.current();

        final LivingEntity owner;
        final ServerLevel level;
        final Vec3 center;
        final float radius;
        final float damage;
        final long start;
        /**
         * opening stays zero and closesAt stays 0 until the first strike, so the gap checks are
         * false before then.
         */
        Vec3 opening = Vec3.ZERO;
        long closesAt;

        Prison(LivingEntity owner, ServerLevel level, Vec3 center, double output, float power) {
            this.owner = owner;
            this.level = level;
            this.center = center;
            // Same scaling as the garden: output clamped to factor 1 to 1.5, times the rune scale.
            radius = (float) (BASE_RADIUS * Math.clamp(Math.sqrt(output), 1.0, 1.5)
                    * new CloverRuneSpell(owner).scale());
            damage = 7.0f * power;
            start = level.getGameTime();
        }

        void send(boolean ended) {
            // Sends to players within 72 blocks, including the current opening and when it closes.
            PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, 72.0,
                    new CloverSmokePrisonPayload(owner.getUUID(), center, radius, start, opening,
                            closesAt, ended));
        }
    }
}
