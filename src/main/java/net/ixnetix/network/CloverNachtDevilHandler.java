/*
 * Runs a per-player transformation on the server: four toggleable bits each grant combat effects,
 * and bit 8 also unlocks a timed flight and an area stun. toggle checks and charges mana, apply
 * stores the mask in the static UNIONS map and in persistent data, and clear undoes both and tells
 * clients the mask is 0. Each server tick drains mana once a second, places the four pack points
 * when bit 1 is set, and syncs state to tracking clients every 5 ticks. Event subscribers read the
 * mask through has to change damage, jumps, falls and mob targeting. Stuns and mob distractions
 * live in their own maps keyed by entity UUID and expire by game time.
 */
package net.ixnetix.network;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.ixnetix.entity.NachtFaustEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverNachtDevilHandler {
    /**
     * Active unions keyed by player UUID; apply hands a 0 mask to clear, which removes the entry,
     * so an entry exists only while the mask is nonzero.
     */
    private static final Map<UUID, Union> UNIONS = new HashMap<>();
    /**
     * Stunned entities keyed by their UUID, each holding its anchor, end tick and the UUID of the
     * entity that caused it.
     */
    private static final Map<UUID, Stun> STUNS = new HashMap<>();
    /**
     * Maps a mob UUID to the game tick until which the targeting handler stops that mob from
     * choosing a player with bit 1.
     */
    private static final Map<UUID, Long> DISTRACTED = new HashMap<>();
    private static final ResourceLocation SPEED = id("felis_speed"), STEP = id("felis_step"), KNOCKBACK = id("equus_knockback");

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("ixnetix", path); }

    /**
     * Live state for one player's union.
     */
    private static final class Union {
        /**
         * All timing fields are absolute game ticks; crowAt starts at -1000 so the
         * ticks-since-crow sent by sync is large before the first crow, and pack holds four orbit
         * points with null for a blocked slot.
         */
        final ServerPlayer player; int mask; long drainAt, nextDodge, nextCrow, crowAt = -1000, flightUntil; boolean wasFlying; final net.minecraft.world.phys.Vec3[] pack = new net.minecraft.world.phys.Vec3[4];
        /**
         * The first mana drain falls 20 ticks after creation, not on the creating tick.
         */
        Union(ServerPlayer player, int mask) { this.player = player; this.mask = mask; drainAt = player.level().getGameTime() + 20; }
    }

    /**
     * anchor is where the entity stood when stunned; freeze pulls it back there every tick until
     * the until tick.
     */
    private record Stun(LivingEntity entity, net.minecraft.world.phys.Vec3 anchor, long until, UUID owner) {}

    public static boolean ownsShadow(ServerPlayer player) { return CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), CloverMagicData.findMagicType("shadow")); }
    /**
     * True only while the union has bit 8, the player is alive and the current tick is before
     * flightUntil.
     */
    public static boolean flightActive(ServerPlayer player) { Union u = UNIONS.get(player.getUUID()); return u != null && (u.mask & 8) != 0 && player.isAlive() && player.level().getGameTime() < u.flightUntil; }

    /**
     * Costs no mana; the cooldown is kept in persistent data, so it outlives clear and a fresh
     * union. Flight lasts 200 ticks and the next start is allowed 400 ticks after this one.
     */
    public static void startFlight(ServerPlayer player) {
        Union u = UNIONS.get(player.getUUID());
        if (u == null || (u.mask & 8) == 0 || !canAct(player) || player.isSpectator()) return;
        long now = player.level().getGameTime();
        long ready = player.getPersistentData().getLong("ixnetix_gallus_flight_ready");
        // Remaining seconds round up: 21 ticks left gives (21 + 19) / 20 = 2s; inside the flight
        // window the message reports flight instead of cooldown.
        if (now < ready) { player.displayClientMessage(Component.literal(flightActive(player) ? "Gallus flight active" : "Gallus flight cooldown: " + ((ready - now + 19) / 20) + "s"), true); return; }
        u.flightUntil = now + 200; u.wasFlying = true; player.getPersistentData().putLong("ixnetix_gallus_flight_ready", now + 400);
        player.displayClientMessage(Component.literal("Gallus: 10 seconds of flight"), true);
    }

    /**
     * A NachtFaustEntity reports its own mask; for anything else a union counts only while its
     * player is alive and still owns shadow, otherwise 0, so has is false for every bit.
     */
    public static int mask(LivingEntity e) {
        if (e instanceof NachtFaustEntity nacht) return nacht.unionMask();
        Union u = UNIONS.get(e.getUUID());
        return u == null || !u.player.isAlive() || !ownsShadow(u.player) ? 0 : u.mask;
    }
    public static boolean has(LivingEntity e, int bit) { return (mask(e) & bit) != 0; }
    /**
     * Paralysis from the trap handler counts as well as an unexpired stun.
     */
    public static boolean paralyzed(Entity e) { if (CloverParalysisTrapHandler.paralyzed(e)) return true; Stun s = STUNS.get(e.getUUID()); return s != null && e.level().getGameTime() < s.until; }

    public static boolean ally(ServerPlayer player, LivingEntity entity) {
        // Self, team allies, shadow-corridor allies and pets owned by the player are all allies.
        return entity == player || player.isAlliedTo(entity) || entity instanceof ServerPlayer target && CloverShadowCorridorHandler.ally(player, target) || entity instanceof TamableAnimal pet && player.getUUID().equals(pet.getOwnerUUID());
    }
    public static boolean enemy(ServerPlayer player, LivingEntity entity) {
        // A living, non-spectator, non-armor-stand non-ally is an enemy if it is a hostile type, a
        // mob targeting the player, or either side last hurt the other.
        return entity != null && entity.isAlive() && !entity.isSpectator() && !(entity instanceof ArmorStand) && !ally(player, entity) && (entity instanceof Enemy || entity instanceof Mob mob && mob.getTarget() == player || player.getLastHurtMob() == entity || player.getLastHurtByMob() == entity || entity.getLastHurtMob() == player);
    }

    /**
     * Forms 0 to 3 flip bit 1 << form; 4 and 5 go to flight and crow without changing the mask.
     */
    public static void toggle(ServerPlayer player, int form) {
        if (CloverElfReincarnation.occupiesTransformationSlot(player, true)) return;
        if (form == 5) { crow(player); return; }
        if (form == 4) { startFlight(player); return; }
        if (form < 0 || form > 3) return;
        // old is the effective mask, so a union whose player lost shadow starts from 0.
        int old = mask(player), next = old ^ (1 << form);
        // Checks and mana apply only when a bit is added; dropping a bit is free. Cost scales with
        // the bits after the change: adding bit 4 to mask 1 gives next 5, two bits, base 600
        // before spellManaCost adjusts it.
        if ((next & ~old) != 0) {
            if (!player.isAlive() || player.isSpectator() || !ownsShadow(player) || paralyzed(player)) return;
            if (!player.isCreative() && (!CloverGrimoireSlotHandler.hasGrimoire(player) || (CloverMagicData.readMagicMask(player.getPersistentData()) & (1L << CloverMagicData.findMagicType("shadow"))) == 0)) { player.displayClientMessage(Component.literal("Devil Union requires your Shadow grimoire"), true); return; }
            if (!CloverMagicServerHandler.trySpendMana(player, CloverProgressionData.spellManaCost(player, 300 * Integer.bitCount(next)), "Devil Union")) return;
        }
        apply(player, next);
    }

    /**
     * Creates the union on first use, then records the mask in persistent data, reapplies
     * attribute modifiers and syncs clients.
     */
    private static void apply(ServerPlayer player, int next) {
        if (next == 0) { clear(player); return; }
        Union u = UNIONS.computeIfAbsent(player.getUUID(), id -> new Union(player, next));
        u.mask = next;
        player.getPersistentData().putInt("ixnetix_nacht_equipped_forms", next);
        attributes(player, next); sync(u);
    }

    /**
     * Removing by id first keeps repeated calls from stacking; an amount of 0 leaves the modifier
     * removed.
     */
    private static void modifier(ServerPlayer player, net.minecraft.core.Holder<Attribute> type, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance a = player.getAttribute(type); if (a == null) return;
        a.removeModifier(id);
        if (amount != 0) a.addTransientModifier(new AttributeModifier(id, amount, operation));
    }
    /**
     * Bit 4 adds 0.6 step height and bit 2 adds 1 knockback resistance; mask 0 removes all three.
     */
    private static void attributes(ServerPlayer player, int mask) {
        // The speed modifier is given amount 0, so it is only ever removed.
        modifier(player, Attributes.MOVEMENT_SPEED, SPEED, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.STEP_HEIGHT, STEP, (mask & 4) != 0 ? 0.6 : 0, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, (mask & 2) != 0 ? 1 : 0, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Grants 60 ticks of slow falling if the union had flown, zeroes the stored mask and
     * modifiers, and drops every stun this player caused. Trackers then get mask 0, crow age -1
     * and no pack points, and the player gets form sync 0.
     */
    public static void clear(ServerPlayer player) {
        Union old = UNIONS.remove(player.getUUID());
        if (old != null && old.wasFlying && player.isAlive()) player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
        player.getPersistentData().putInt("ixnetix_nacht_equipped_forms", 0);
        attributes(player, 0); STUNS.values().removeIf(s -> s.owner.equals(player.getUUID()));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CloverDevilStatePayload(player.getUUID(), player.getId(), 0, -1, List.of()));
        PacketDistributor.sendToPlayer(player, new CloverNachtFormSyncPayload(0));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Iterates a copy because tickPlayer may call clear, which removes from UNIONS.
        for (Union u : List.copyOf(UNIONS.values())) tickPlayer(u.player);
        // Distractions expire by overworld time; stuns expire by their own level's time or when
        // the entity dies or is removed.
        long now = e.getServer().overworld().getGameTime(); DISTRACTED.values().removeIf(v -> v <= now); STUNS.values().removeIf(s -> !s.entity.isAlive() || s.entity.isRemoved() || s.entity.level().getGameTime() >= s.until);
    }

    public static void tickPlayer(ServerPlayer player) {
        Union u = UNIONS.get(player.getUUID());
        if (u == null) return; long now = player.level().getGameTime();
        if (!player.isAlive() || player.isRemoved() || player.isSpectator() || !ownsShadow(player) || (!player.isCreative() && !CloverGrimoireSlotHandler.hasGrimoire(player))) { clear(player); return; }
        // Every 20 ticks n active bits drain 20n + 10(n - 1): one bit costs 20, three cost 60 + 20
        // = 80. Failing to pay ends the union.
        if (now >= u.drainAt) { u.drainAt = now + 20; int n = Integer.bitCount(u.mask); if (!CloverMagicServerHandler.trySpendManaDrain(player, 20 * n + 10 * (n - 1), "Nacht Devil Union")) { clear(player); player.displayClientMessage(Component.literal("Devil Union ended: exhausted mana"), true); return; } }
        // Slow falling for 60 ticks covers the drop once the flight window closes.
        if (u.wasFlying && !flightActive(player)) { u.wasFlying = false; player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false)); }
        // Pack points are recomputed every tick only with bit 1; state is sent every 5 ticks.
        if ((u.mask & 1) != 0) pack(u, now); if (now % 5 == 0) sync(u);
    }

    private static boolean canAct(ServerPlayer player) { return !CloverSecondSightHandler.active(player) && !paralyzed(player) && !CloverMonumentHandler.bound(player) && !CloverShadowServerHandler.active(player) && !CloverShadowCorridorHandler.casting(player) && !CloverDarkGardenHandler.captured(player) && !CloverShadowRestraintHandler.restrained(player); }

    private static void pack(Union u, long now) {
        ServerPlayer p = u.player; boolean hunt = CloverHuntingGroundHandler.active(p);
        // A hunt widens the search from 16 to 40 and limits it to entities inside the hunting
        // ground; line of sight is required.
        List<LivingEntity> targets = p.serverLevel().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(hunt ? 40 : 16), e -> enemy(p, e) && (!hunt || CloverHuntingGroundHandler.inside(p, e)) && p.hasLineOfSight(e));
        targets.sort(Comparator.comparingDouble(p::distanceToSqr));
        for (int i = 0; i < 4; i++) {
            // The four slots share the distance-sorted targets round robin: with 3 targets slot 3
            // goes back to the nearest. While the player cannot act, every slot orbits the player.
            LivingEntity target = canAct(p) && !targets.isEmpty() ? targets.get(i % targets.size()) : null;
            // Slots sit 90 degrees apart; the ring turns 0.025 rad per tick, or jumps 2.399 rad
            // once per 20 ticks during a hunt.
            double angle = i * Math.PI / 2 + (hunt ? Math.floor(now / 20.0) * 2.399 : now * .025);
            net.minecraft.world.phys.Vec3 desired = (target == null ? p.position() : target.position()).add(Math.cos(angle) * 1.6, 0, Math.sin(angle) * 1.6);
            AABB bounds = p.getBoundingBox().move(desired.subtract(p.position())); u.pack[i] = null;
            // A point is kept only if the player's box moved there clears the player by more than
            // 0.2, lies in a loaded chunk inside the border and collides with nothing. Otherwise
            // the slot stays null and neither shows nor attacks.
            if (bounds.intersects(p.getBoundingBox().inflate(.2)) || !p.level().hasChunkAt(net.minecraft.core.BlockPos.containing(desired)) || !p.level().getWorldBorder().isWithinBounds(bounds) || !p.level().noCollision(p, bounds)) continue;
            // Attack period in ticks: 60, or 40 with bit 4; during a hunt 30, or 20 with bit 4.
            u.pack[i] = desired; int p2 = hunt ? (u.mask & 4) != 0 ? 20 : 30 : ((u.mask & 4) != 0 ? 40 : 60);
            // Slots are staggered by 10 ticks (5 in a hunt): with period 60, slot 1 strikes when
            // (now + 10) % 60 == 0, at ticks 50, 110 and so on.
            if (target != null && (now + i * (hunt ? 5L : 10L)) % p2 == (hunt ? 8 : 0) && p.hasLineOfSight(target)) {
                // Bit 2 raises the hit from 3 to 5.
                target.hurt(p.damageSources().indirectMagic(p, p), (u.mask & 2) != 0 ? 5 : 3);
                // A mob aimed at the player loses that target and looks at the pack point;
                // DISTRACTED then blocks it from retargeting a bit-1 player for 15 ticks.
                if (target instanceof Mob mob && mob.getTarget() == p) { DISTRACTED.put(mob.getUUID(), now + 15); mob.setTarget(null); mob.getLookControl().setLookAt(u.pack[i].x, u.pack[i].y + 1, u.pack[i].z); }
            }
        }
    }

    /**
     * Lasts 30 ticks from the source's level time and replaces any earlier stun on the same
     * target.
     */
    public static void stun(LivingEntity source, LivingEntity target) { STUNS.put(target.getUUID(), new Stun(target, target.position(), source.level().getGameTime() + 30, source.getUUID())); }
    public static void crow(ServerPlayer player) {
        Union u = UNIONS.get(player.getUUID()); if (u == null || (u.mask & 8) == 0 || !canAct(player)) return; long now = player.level().getGameTime();
        // The cooldown takes the later of the union field and persistent data, so ending and
        // re-forming the union does not reset it.
        if (now < Math.max(u.nextCrow, player.getPersistentData().getLong("ixnetix_nacht_crow_until"))) { player.displayClientMessage(Component.literal("Crow is recovering"), true); return; }
        if (!CloverMagicServerHandler.trySpendMana(player, CloverProgressionData.spellManaCost(player, 80), "Crow")) return;
        u.nextCrow = now + 160; player.getPersistentData().putLong("ixnetix_nacht_crow_until", u.nextCrow); u.crowAt = now;
        // The box query is narrowed to a 12-block sphere, since 144 is 12 squared.
        for (LivingEntity entity : player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(12), e -> enemy(player, e) && e.distanceToSqr(player) <= 144)) stun(player, entity);
        player.level().playSound(null, player.blockPosition(), SoundEvents.PHANTOM_AMBIENT, SoundSource.PLAYERS, 2, .55f); sync(u);
    }

    /**
     * Each server tick of a stunned entity zeroes its motion and fall distance, halts mob pathing,
     * and snaps it back to the anchor once it drifts past about 0.03 blocks; players go through
     * the player teleport overload.
     */
    @SubscribeEvent public static void freeze(EntityTickEvent.Post e) { if (e.getEntity().level().isClientSide()) return; Stun s = STUNS.get(e.getEntity().getUUID()); if (s == null || !paralyzed(s.entity)) return; LivingEntity target = s.entity; target.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO); target.fallDistance = 0; if (target instanceof Mob mob) mob.getNavigation().stop(); if (target.position().distanceToSqr(s.anchor) > .001) { if (target instanceof ServerPlayer p) p.teleportTo(p.serverLevel(), s.anchor.x, s.anchor.y, s.anchor.z, p.getYRot(), p.getXRot()); else target.teleportTo(s.anchor.x, s.anchor.y, s.anchor.z); } }

    /**
     * Highest priority lets hits from a paralyzed attacker be cancelled before anything else, then
     * tries the bit-4 dodge.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void damage(LivingIncomingDamageEvent e) {
        if (e.getSource().getEntity() instanceof LivingEntity attacker && paralyzed(attacker)) { e.setCanceled(true); return; }
        // The dodge answers only a living or projectile direct source, never explosions or damage
        // that bypasses invulnerability.
        if (!(e.getEntity() instanceof ServerPlayer player) || !has(player, 4) || !canAct(player) || e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY) || e.getSource().is(DamageTypeTags.IS_EXPLOSION) || !(e.getSource().getDirectEntity() instanceof LivingEntity || e.getSource().getDirectEntity() instanceof Projectile)) return;
        // One dodge per 60 ticks.
        Union u = UNIONS.get(player.getUUID()); long now = player.level().getGameTime(); if (now < u.nextDodge) return;
        // side is horizontal and perpendicular to the look direction; sign 1 is tried before -1.
        net.minecraft.world.phys.Vec3 side = player.getLookAngle().cross(new net.minecraft.world.phys.Vec3(0, 1, 0)).normalize();
        for (int sign : new int[]{1, -1}) {
            net.minecraft.world.phys.Vec3 at = player.position().add(side.scale(sign * 1.8));
            // A side is used only if CloverShadowServerHandler.safe accepts it and the eye-level
            // ray to it hits no block.
            if (CloverShadowServerHandler.safe(player, at) && player.level().clip(new net.minecraft.world.level.ClipContext(player.getEyePosition(), at.add(0, player.getEyeHeight(), 0), net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, player)).getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
                // If mana runs short the dodge is abandoned without trying the other side, and the
                // damage goes through.
                if (!CloverMagicServerHandler.trySpendMana(player, CloverProgressionData.spellManaCost(player, 25), "Felis evasion")) return;
                u.nextDodge = now + 60; player.teleportTo(player.serverLevel(), at.x, at.y, at.z, player.getYRot(), player.getXRot()); e.setCanceled(true); player.serverLevel().sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 1, player.getZ(), 8, .3, .5, .3, 0); return;
            }
        }
    }

    /**
     * Only swaps in null when the new target is a player with bit 1 and the mob's distraction tick
     * is still ahead.
     */
    @SubscribeEvent public static void targeting(LivingChangeTargetEvent e) { if (DISTRACTED.getOrDefault(e.getEntity().getUUID(), 0L) > e.getEntity().level().getGameTime() && e.getNewAboutToBeSetTarget() instanceof ServerPlayer player && has(player, 1)) e.setNewAboutToBeSetTarget(null); }
    /**
     * Cuts damage to 40% for any entity with bit 2, including a NachtFaustEntity.
     */
    @SubscribeEvent public static void toughness(LivingDamageEvent.Pre e) { if (has(e.getEntity(), 2) && !e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) e.setNewDamage(e.getNewDamage() * .4f); }
    @SubscribeEvent public static void jump(LivingEvent.LivingJumpEvent e) { if (has(e.getEntity(), 4)) e.getEntity().setDeltaMovement(e.getEntity().getDeltaMovement().add(0, .18, 0)); }
    /**
     * Fall distance shrinks by 6 blocks, never below 0.
     */
    @SubscribeEvent public static void fall(LivingFallEvent e) { if (has(e.getEntity(), 4)) e.setDistance(Math.max(0, e.getDistance() - 6)); }
    /**
     * Logout and dimension change end the union and drop any stun on the player.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer player) clear(player); STUNS.remove(e.getEntity().getUUID()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer player) clear(player); STUNS.remove(e.getEntity().getUUID()); }
    /**
     * Login clears so the mask left in persistent data goes back to 0 and the client is told.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer player) clear(player); }
    /**
     * The maps are static and outlive a server, so they are emptied when it stops.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { UNIONS.clear(); STUNS.clear(); DISTRACTED.clear(); }

    /**
     * Sends the mask with bit 16 set during a hunt, the ticks since the last crow, and the
     * non-null pack points only when bit 1 is set.
     */
    private static void sync(Union u) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(u.player, new CloverDevilStatePayload(u.player.getUUID(), u.player.getId(), u.mask | (CloverHuntingGroundHandler.active(u.player) ? 16 : 0), (int) (u.player.level().getGameTime() - u.crowAt), (u.mask & 1) != 0 ? Arrays.stream(u.pack).filter(Objects::nonNull).toList() : List.of()));
    }
}
