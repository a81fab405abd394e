/*
 * Runs a two-caster guard spell: the pair watches one ally, and the first heavy hit on that ally
 * from a qualifying enemy is cancelled, its amount stored, and the enemy held in place. The caster
 * in the spell's first role then has a short window to strike that enemy bare-handed, which
 * replaces the hit's damage with a payback based on the stored amount. start creates a counter,
 * intercept catches the hit, punch pays it back, and tick keeps each counter valid and steers mob
 * casters. All of these share the static counters map, and each stage is sent to nearby clients
 * through CloverSealedCounterView.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.SecreSwallowtailEntity;
import net.ixnetix.entity.ZoraSpadeRaidEntity;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSealedCounter {
    /**
     * Ticks a counter waits for a hit before it expires (100 ticks, five seconds).
     */
    static final int GUARD = 5 * 20;
    /**
     * Ticks the caught attacker stays frozen after interception.
     */
    static final int BIND = 30;
    /**
     * Ticks the caster has to land the punch once a hit is caught; replaces the guard deadline.
     */
    static final int RETURN = 4 * 20;
    /**
     * Smallest incoming damage that triggers interception; lighter hits pass through untouched.
     */
    static final float HEAVY = 6.0F;
    /**
     * Payback ceiling against bosses, used instead of the usual combo limit.
     */
    static final float BOSS_CAP = 40.0F;
    /**
     * Entity-type tag whose members are treated as bosses when the payback is sized.
     */
    private static final TagKey<EntityType<?>> BOSSES = TagKey.create(
            Registries.ENTITY_TYPE,
            ResourceLocation.parse("c:bosses")
    );

    /**
     * One counter per first-role caster, keyed by that caster's UUID, so starting again for the
     * same caster replaces the earlier counter.
     */
    private static final Map<UUID, Counter> counters = new HashMap<>();

    /**
     * Live state of one guard: fixed participants plus the timing fields that intercept and tick
     * update.
     */
    private static final class Counter {
        final CloverComboSpells.Pair pair;
        final LivingEntity ash;
        final LivingEntity seal;
        final LivingEntity ward;
        final ServerLevel level;
        /**
         * Null while guarding; set once a hit is caught, which switches the counter from guarding
         * to payback.
         */
        LivingEntity attacker;
        long expires;
        long boundUntil;
        long nextSwing;
        float stored;

        /**
         * Picks as ash whichever of caller or partner currently holds the spell's first role; seal
         * is the other one, and ward is the pair's target.
         */
        Counter(CloverComboSpells.Pair pair, long now) {
            this.pair = pair;
            ash = CloverComboSpells.role(pair.caller()) == pair.spell().first()
                    ? pair.caller()
                    : pair.partner();
            seal = ash == pair.caller() ? pair.partner() : pair.caller();
            ward = pair.target();
            level = (ServerLevel) ash.level();
            expires = now + GUARD;
        }

        /**
         * Fails on expiry, any participant leaving the level, either caster losing their role, the
         * trio no longer counting as allies, or a caught attacker leaving or stopping being
         * hostile; tick ends the counter as soon as this fails.
         */
        boolean valid() {
            return level.getGameTime() < expires
                    && CloverBarrierCaster.present(ash, level)
                    && CloverBarrierCaster.present(seal, level)
                    && CloverBarrierCaster.present(ward, level)
                    && CloverComboSpells.role(ash) == pair.spell().first()
                    && CloverComboSpells.role(seal) == pair.spell().second()
                    && allies(pair)
                    && (attacker == null
                    || CloverBarrierCaster.present(attacker, level)
                    && hostile(this, attacker));
        }

        /**
         * Stage 0 starts guarding, 1 marks a caught hit, 2 marks the punch, and -1 cancels the
         * client visual.
         */
        void send(int stage) {
            CloverSealedCounterView.send(level, ash, seal, ward, attacker, stage, expires, boundUntil);
        }
    }

    /**
     * Not symmetric: the pet and guardian clauses check only a protecting b, so argument order
     * matters to callers.
     */
    private static boolean friendly(LivingEntity a, LivingEntity b) {
        if (a == b) return true;
        // 既存AIの敵対が相手を向いている時は味方扱いしない。
        if (a instanceof Mob m && m.getTarget() == b
                || b instanceof Mob o && o.getTarget() == a) {
            return false;
        }
        // プレイヤー同士は同パーティーかチームの同盟で判定する。
        if (a instanceof ServerPlayer p && b instanceof ServerPlayer q) {
            return CloverSocialServer.sameParty(p, q)
                    || p.isAlliedTo(q);
        }
        // When both sides are on teams, the team alliance alone decides, skipping the pet and
        // guardian rules.
        if (a.getTeam() != null && b.getTeam() != null) {
            return a.isAlliedTo(b);
        }
        // For example, a player with a team and an unteamed tamed wolf they own still counts as
        // friendly here through the pet clause.
        return a.isAlliedTo(b)
                || b.isAlliedTo(a)
                || b instanceof TamableAnimal pet && pet.isOwnedBy(a)
                // プレイヤーと一部NPCは、保護対象の味方・NPC・プレイヤーを守る。
                || (a instanceof ServerPlayer
                || a instanceof SecreSwallowtailEntity
                || a instanceof ZoraSpadeRaidEntity)
                && (AstaEntity.isProtectedAlly(b)
                || b instanceof SecreSwallowtailEntity
                || b instanceof ServerPlayer);
    }

    /**
     * Checks that caller, partner and target can form a guard: target alive, visible, not an armor
     * stand or spell entity, and none of the three in the social-server active state.
     */
    static boolean allies(CloverComboSpells.Pair p) {
        LivingEntity a = p.caller();
        LivingEntity b = p.partner();
        LivingEntity home = p.target();
        if (!home.isAlive() || home.isSpectator()
                || home instanceof ArmorStand
                || CloverManaSenseServerHandler.isSpellEntity(home)
                || CloverSocialServer.active(a)
                || CloverSocialServer.active(b)
                || CloverSocialServer.active(home)) {
            return false;
        }
        // Two player casters must share a party; team alliance, which friendly would accept, is
        // not enough here.
        if (a instanceof ServerPlayer pa
                && b instanceof ServerPlayer pb
                && !CloverSocialServer.sameParty(pa, pb)) {
            return false;
        }
        return friendly(a, b)
                && friendly(a, home)
                && friendly(b, home);
    }

    /**
     * Finds an ally for a mob caster to guard, first among allies that hostile mobs within 16
     * blocks are targeting, then among allies a player has recently struck. Candidates already
     * under a waiting guard are skipped. Because friendly holds for the same entity, the mage
     * itself can be chosen when an enemy targets it.
     */
    static LivingEntity threatenedAlly(Mob mage) {
        LivingEntity threatened = mage.level().getEntitiesOfClass(
                        Mob.class,
                        mage.getBoundingBox().inflate(16.0),
                        m -> m.getTarget() != null
                                && CloverComboSpells.enemy(mage, m)
                                && friendly(mage, m.getTarget()))
                .stream()
                .map(Mob::getTarget)
                .filter(t -> t.isAlive()
                        && !t.isSpectator()
                        && !guarded(t)
                        && mage.distanceToSqr(t) <= 144.0
                        && mage.hasLineOfSight(t))
                .min(Comparator.comparingDouble(
                        t -> t.getHealth() / t.getMaxHealth()
                                + mage.distanceToSqr(t) * 0.0005))
                .orElse(null);
        // The score adds a small distance term to the health fraction: a half-health ally 10
        // blocks off scores 0.5 + 100 × 0.0005 = 0.55 and beats a full-health ally at 2 blocks
        // (1.002), so health dominates.
        if (threatened != null) return threatened;
        // 狙われている味方がいなければ、直前にプレイヤーから攻撃された近くの味方を選ぶ。
        return mage.level().getEntitiesOfClass(
                        LivingEntity.class,
                        mage.getBoundingBox().inflate(12.0),
                        t -> t.getLastHurtByMob() instanceof ServerPlayer attacker
                                && t.tickCount - t.getLastHurtByMobTimestamp() < 40
                                && friendly(mage, t)
                                && !guarded(t)
                                && CloverComboSpells.enemy(mage, attacker)
                                && !CloverBlackCrescentHandler.friendly(t, attacker)
                                && mage.hasLineOfSight(t))
                .stream()
                .min(Comparator.comparingDouble(mage::distanceToSqr))
                .orElse(null);
    }

    /**
     * True only for a counter still waiting; once its hit is caught, the ward can be picked for a
     * new guard.
     */
    static boolean guarded(LivingEntity ward) {
        return counters.values().stream()
                .anyMatch(c -> c.ward == ward && c.attacker == null);
    }

    /**
     * True while a caster is ash or seal of any counter, whether waiting or in payback.
     */
    public static boolean committed(LivingEntity mage) {
        return counters.values().stream()
                .anyMatch(c -> c.ash == mage || c.seal == mage);
    }

    /**
     * Checks the level as well, because game time is per level and boundUntil was set from the
     * counter's level.
     */
    public static boolean bound(LivingEntity target) {
        return counters.values().stream().anyMatch(c ->
                c.attacker == target
                        && target.level() == c.level
                        && c.level.getGameTime() < c.boundUntil);
    }

    /**
     * put overwrites any counter this ash already had without finishing it, so the old one sends
     * no cancel.
     */
    static void start(CloverComboSpells.Pair pair, long now) {
        Counter c = new Counter(pair, now);
        counters.put(c.ash.getUUID(), c);
        c.send(0);
        if (c.seal instanceof SecreSwallowtailEntity npc) {
            npc.poseForCast(SecreSwallowtailEntity.CastPose.PROTECT, 12);
        }
        c.level.playSound(
                null, c.ward.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS,
                0.8F, 1.25F);
        notice(c.ward, "Sealed Counter is guarding you");
    }

    private static void notice(LivingEntity who, String text) {
        if (who instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(text), true);
        }
    }

    /**
     * The foe must be none of the three participants and an enemy of all of them, and neither
     * caster may count it as friendly under the black crescent rules.
     */
    private static boolean hostile(Counter c, LivingEntity foe) {
        return foe != c.ward
                && foe != c.ash
                && foe != c.seal
                && CloverComboSpells.enemy(c.ash, foe)
                && CloverComboSpells.enemy(c.seal, foe)
                && CloverComboSpells.enemy(c.ward, foe)
                && !CloverBlackCrescentHandler.friendly(c.ash, foe)
                && !CloverBlackCrescentHandler.friendly(c.seal, foe);
    }

    /**
     * High priority lets the cancel happen before normal-priority handlers act on the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void intercept(LivingIncomingDamageEvent e) {
        // Non-finite, light, entity-less, invulnerability-bypassing or restraint-blocked hits are
        // never intercepted.
        if (!Float.isFinite(e.getAmount())
                || e.getAmount() < HEAVY
                || !(e.getSource().getEntity() instanceof LivingEntity attacker)
                || e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || CloverRestraintGate.blocked(attacker)) {
            return;
        }
        for (Counter c : counters.values()) {
            // Both casters need the ward within 12 blocks (144 squared) and in line of sight, and
            // only a counter still waiting can catch a hit.
            if (c.ward != e.getEntity()
                    || c.attacker != null
                    || !c.valid()
                    || !hostile(c, attacker)
                    || attacker.level() != c.level
                    || !CloverComboSpells.available(c.ash)
                    || !CloverComboSpells.available(c.seal)
                    || c.ash.distanceToSqr(c.ward) > 144.0
                    || c.seal.distanceToSqr(c.ward) > 144.0
                    || !c.ash.hasLineOfSight(c.ward)
                    || !c.seal.hasLineOfSight(c.ward)) {
                continue;
            }
            // The whole hit is cancelled; its amount becomes the stored value that punch doubles.
            e.setCanceled(true);
            c.stored = e.getAmount();
            c.attacker = attacker;
            long now = c.level.getGameTime();
            c.expires = now + RETURN;
            c.boundUntil = now + BIND;
            // A mob caster gets its first swing no sooner than 7 ticks after the catch; tick then
            // spaces swings 10 ticks apart.
            c.nextSwing = now + 7L;
            attacker.stopRiding();
            attacker.setDeltaMovement(Vec3.ZERO);
            if (attacker instanceof ServerPlayer p) {
                CloverMagicServerHandler.cancelPendingCastForBinding(p);
            }
            if (c.ash instanceof Mob m) m.setTarget(attacker);
            if (c.seal instanceof SecreSwallowtailEntity npc) {
                npc.poseForCast(SecreSwallowtailEntity.CastPose.BIND, 12);
            }
            c.send(1);
            c.level.playSound(
                    null, c.ward.blockPosition(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
                    1.0F, 0.72F);
            c.level.playSound(
                    null, attacker.blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                    1.2F, 1.4F);
            notice(c.ash, "Sealed Counter charged! Punch "
                    + attacker.getName().getString() + " with an empty hand.");
            // Only the first matching counter consumes the hit, even when several guard the same
            // ward.
            return;
        }
    }

    /**
     * Returns true when the hit was the payback and its damage was replaced. It accepts only a
     * direct player or mob melee hit with an empty main hand and positive damage.
     */
    static boolean punch(LivingDamageEvent.Pre e) {
        if (!(e.getSource().getEntity() instanceof LivingEntity mage)
                || e.getSource().getDirectEntity() != mage
                || !(e.getSource().is(DamageTypeTags.IS_PLAYER_ATTACK)
                || e.getSource().is(DamageTypes.MOB_ATTACK))
                || !mage.getMainHandItem().isEmpty()
                || e.getNewDamage() <= 0.0F) {
            return false;
        }
        // Counters are keyed by ash, so only the first-role caster can deliver the payback.
        Counter c = counters.get(mage.getUUID());
        if (c == null || c.attacker != e.getEntity() || !c.valid()) return false;
        LivingEntity target = c.attacker;
        // A mob with 150 or more max health counts as a boss even without the tag.
        boolean boss = target.getType().is(BOSSES)
                || target instanceof Mob && target.getMaxHealth() >= 150.0F;
        // Stored 10 gives 20; against a boss, stored 25 gives min(50, 40) = 40. Otherwise
        // CloverComboDamage.limit decides the cap.
        e.setNewDamage(Math.min(
                c.stored * 2.0F,
                boss
                        ? BOSS_CAP
                        : CloverComboDamage.limit(mage, target, 0.65F)));
        c.send(2);
        c.level.playSound(
                null, target.blockPosition(),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS,
                1.1F, 0.7F);
        CloverMagicServerHandler.sendSpellScreenShake(
                c.level, target.position(), 12.0F, 5, 0.22F, 0);
        // No cancel visual here, since stage 2 was just sent.
        finish(c, false);
        return true;
    }

    private static void finish(Counter c, boolean cancelVisual) {
        // Removes only if this exact counter is still mapped, so ending a replaced counter leaves
        // its successor alone.
        counters.remove(c.ash.getUUID(), c);
        if (c.attacker instanceof ServerPlayer player) {
            CloverRestraintCorrection.clear(player);
        }
        if (cancelVisual) c.send(-1);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because finish removes entries during the loop.
        for (Counter c : List.copyOf(counters.values())) {
            if (!c.valid()) {
                finish(c, true);
                continue;
            }
            long now = c.level.getGameTime();
            // Zeroing velocity and fall distance each tick holds the attacker in place and keeps
            // the freeze from turning into fall damage later.
            if (c.attacker != null && now < c.boundUntil) {
                c.attacker.setDeltaMovement(Vec3.ZERO);
                c.attacker.fallDistance = 0.0F;
                if (c.attacker instanceof ServerPlayer p) {
                    CloverRestraintCorrection.correct(p);
                }
            }
            // Correction is cleared on the exact tick the bind ends; finish also clears it if the
            // counter ends earlier.
            if (c.attacker instanceof ServerPlayer p && now == c.boundUntil) {
                CloverRestraintCorrection.clear(p);
            }
            // Only mob casters are steered; player casters act on their own.
            if (!(c.ash instanceof Mob mage)
                    || !CloverComboSpells.available(mage)) {
                continue;
            }
            if (c.attacker == null) {
                // Moves toward the ward when more than 2.5 blocks away (6.25 squared) and does
                // nothing when guarding itself.
                if (c.ward != mage && mage.distanceToSqr(c.ward) > 6.25) {
                    mage.getNavigation().moveTo(c.ward, 1.2);
                }
                continue;
            }
            mage.getLookControl().setLookAt(c.attacker, 90.0F, 90.0F);
            if (!mage.isWithinMeleeAttackRange(c.attacker)) {
                mage.getNavigation().moveTo(c.attacker, 1.4);
            } else if (now >= c.nextSwing && mage.hasLineOfSight(c.attacker)) {
                c.nextSwing = now + 10L;
                mage.swing(InteractionHand.MAIN_HAND, true);
                mage.doHurtTarget(c.attacker);
            }
        }
    }

    /**
     * Drops all counters when the server stops, so the entity references they hold do not carry
     * into a later server.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        counters.clear();
    }
}
