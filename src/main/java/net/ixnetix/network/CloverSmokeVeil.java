/*
 * Tracks smoke veils that hide a caster, a few nearby allies and sometimes their vehicle, on both
 * server and client. cast builds a Veil and stores it by caster UUID. Each server tick then
 * rebuilds the member list of every veil that is still valid, and drops the rest. Membership
 * changes and a periodic heartbeat are broadcast as CloverSmokeVeilPayload. Clients store those
 * packets in CLIENT through receive, so covered can answer on either side. Attacking or taking
 * real damage reveals an entity: a revealed caster ends the veil, and a revealed ally is dropped
 * from it.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSmokeVeil {

    /**
     * Spell slot that, paired with the smoke magic, selects this veil in matches.
     */
    public static final int SPELL = 3;

    /**
     * Cap on extra members picked by range and line of sight when the caster is not driving a
     * smoke cart.
     */
    static final int MAX_ALLIES = 2;
    /**
     * Riders allowed when driving a smoke cart; the payload reader bounds member counts by this
     * plus two.
     */
    static final int MAX_CART_ALLIES = 4;

    private static final double BASE_RADIUS = 3.5D;
    private static final int BASE_DURATION = 160;

    /**
     * Server-side veils keyed by caster UUID, so a second cast by the same caster replaces the
     * first.
     */
    private static final Map<UUID, Veil> ACTIVE = new HashMap<>();
    /**
     * Client copy of the latest packet per caster, valid only for clientLevel; receive clears it
     * whenever the level changes.
     */
    private static final Map<UUID, CloverSmokeVeilPayload> CLIENT = new HashMap<>();
    private static Level clientLevel;

    /**
     * One live server veil; members is swapped for a new immutable list on every refresh and
     * starts empty.
     */
    private static final class Veil {

        final LivingEntity caster;
        final ServerLevel level;
        final float radius;
        final long end;
        final Set<UUID> revealed = new HashSet<>();
        List<UUID> members = List.of();

        Veil(
                LivingEntity caster,
                ServerLevel level,
                double output
        ) {
            this.caster = caster;
            this.level = level;

            // Output is square-rooted and held to 1.0–1.5: output 1.69 gives 1.3, output 0.25
            // gives 1.0, output 4 gives 1.5.
            double scale = Math.clamp(
                    Math.sqrt(output),
                    1.0D,
                    1.5D);

            CloverRuneSpell runes =
                    new CloverRuneSpell(caster);

            // With scale 1.3 the base radius is 3.5 × 1.3 = 4.55 before the rune factor is
            // applied.
            radius = (float) (BASE_RADIUS
                    * scale
                    * runes.scale());

            // Non-player casters get a shorter veil.
            end = level.getGameTime()
                    + runes.duration((int) Math.round(
                    (caster instanceof ServerPlayer
                            ? BASE_DURATION
                            : 80) * scale));
        }

        /**
         * A veil lasts until its end tick, and only while CloverBarrierCaster still reports the
         * caster as present in this level.
         */
        boolean valid() {
            return level.getGameTime() < end
                    && CloverBarrierCaster.present(
                    caster,
                    level);
        }

        /**
         * An inactive packet sends end 0 and an empty member list, which receive on the client
         * reads as a removal.
         */
        CloverSmokeVeilPayload packet(
                boolean active,
                boolean burst
        ) {
            return new CloverSmokeVeilPayload(
                    caster.getUUID(),
                    caster.position(),
                    radius,
                    active ? end : 0L,
                    burst,
                    active ? members : List.of());
        }

        void send(
                boolean active,
                boolean burst
        ) {
            PacketDistributor
                    .sendToPlayersTrackingEntityAndSelf(
                            caster,
                            packet(active, burst));
        }
    }

    private CloverSmokeVeil() {
    }

    /**
     * True only for the veil spell slot of the magic whose id is "smoke".
     */
    public static boolean matches(
            int magic,
            int spell
    ) {
        return spell == SPELL
                && "smoke".equals(
                CloverMagicData.magicId(magic));
    }

    public static void cast(
            LivingEntity caster,
            double output
    ) {
        // Veils exist only server-side; a client-side call does nothing.
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }

        Veil veil = new Veil(
                caster,
                level,
                output);

        ACTIVE.put(
                caster.getUUID(),
                veil);

        // The initial refresh always sends, with burst set, even if the computed member list is
        // unchanged.
        refresh(veil, true);
    }

    /**
     * Opponent status from CloverSocialServer overrides every other rule, so a same-party or team
     * member flagged as an opponent is never hidden.
     */
    private static boolean ally(
            LivingEntity caster,
            LivingEntity other
    ) {
        if (CloverSocialServer.opponents(
                caster,
                other)) {
            return false;
        }

        // Any of three grounds counts as allied: team alliance, two players in the same party, or
        // a tamed animal owned by the caster.
        return caster.isAlliedTo(other)
                || caster instanceof ServerPlayer owner
                && other instanceof ServerPlayer player
                && CloverSocialServer.sameParty(
                owner,
                player)
                || other instanceof TamableAnimal pet
                && caster.getUUID().equals(
                pet.getOwnerUUID());
    }

    private static void refresh(
            Veil veil,
            boolean initial
    ) {
        LivingEntity caster = veil.caster;
        ArrayList<UUID> next =
                new ArrayList<>();

        // The caster is always the first member, so a non-empty list means the caster is hidden.
        next.add(caster.getUUID());

        Entity vehicle =
                caster.getVehicle();

        // Cart mode applies only when the caster drives a smoke-variant ark; then riders are taken
        // in passenger order, without range or sight checks.
        boolean controlsCart =
                vehicle
                        instanceof HeavenlyWindArkEntity ark
                        && CloverHeavenlyWindArkServerHandler
                        .isSmokeCart(ark)
                        && CloverHeavenlyWindArkServerHandler
                        .isDriver(caster, ark);

        if (controlsCart) {
            for (Entity passenger :
                    vehicle.getPassengers()) {
                if (passenger
                        instanceof LivingEntity rider
                        && rider != caster
                        && rider.isAlive()
                        && !rider.isSpectator()
                        && !veil.revealed.contains(
                        rider.getUUID())
                        && ally(caster, rider)) {
                    next.add(rider.getUUID());
                    // The size check comes after the add, and the list starts with the caster, so
                    // the loop stops at caster plus four riders (size 5).
                    if (next.size()
                            > MAX_CART_ALLIES) {
                        break;
                    }
                }
            }
        } else {
            // Nearest allies in range that share the vehicle or have a clear line of sight.
            veil.level.getEntitiesOfClass(
                            LivingEntity.class,
                            caster.getBoundingBox()
                                    .inflate(veil.radius),
                            other ->
                                    other != caster
                                            && other.isAlive()
                                            && !other.isSpectator()
                                            && !CloverManaSenseServerHandler
                                            .isSpellEntity(other)
                                            && !veil.revealed.contains(
                                            other.getUUID())
                                            && ally(caster, other)
                                            && other.distanceToSqr(caster)
                                            <= veil.radius * veil.radius
                                            && (vehicle != null
                                            && other.getVehicle() == vehicle
                                            || CloverSmokeGarden.clear(
                                            caster,
                                            caster.getEyePosition(),
                                            other.getEyePosition())))
                    .stream()
                    .sorted(Comparator
                            .comparingDouble(
                                    (LivingEntity other) ->
                                            other.distanceToSqr(caster))
                            .thenComparing(
                                    Entity::getUUID))
                    .limit(MAX_ALLIES)
                    .forEach(other ->
                            next.add(other.getUUID()));
        }

        // The vehicle is hidden only when every passenger is.
        if (vehicle != null
                && (controlsCart
                || vehicle.getControllingPassenger()
                == caster)
                && vehicle.getPassengers().stream()
                .allMatch(passenger ->
                        next.contains(passenger.getUUID()))) {
            // Cart mode allows at most caster, four riders and the vehicle, six entries, which is
            // exactly the upper bound the payload reader accepts.
            next.add(vehicle.getUUID());
        }

        // List equality is order-sensitive, so a reordering of the same allies also counts as a
        // change and is resent.
        boolean changed =
                !next.equals(veil.members);

        veil.members =
                List.copyOf(next);

        // Besides changes, a heartbeat goes out every tenth game tick so that clients which missed
        // an update resync.
        if (initial
                || changed
                || veil.level
                .getGameTime() % 10L == 0L) {
            veil.send(true, initial);
        }
    }

    /**
     * Client side reads the stored packets and trusts their end tick; server side also re-checks
     * valid(), so an expired veil stops covering even before the tick removes it.
     */
    public static boolean covered(
            Entity entity
    ) {
        if (entity == null
                || entity.isRemoved()) {
            return false;
        }

        Level level =
                entity.level();
        UUID id =
                entity.getUUID();
        long now =
                level.getGameTime();

        if (level.isClientSide()) {
            // Packets stored for another level are stale, so nothing is covered until a packet for
            // the current level arrives.
            if (clientLevel != level) {
                return false;
            }

            for (CloverSmokeVeilPayload veil :
                    CLIENT.values()) {
                if (veil.end() > now
                        && veil.members()
                        .contains(id)) {
                    return true;
                }
            }

            return false;
        }

        for (Veil veil :
                ACTIVE.values()) {
            if (veil.level == level
                    && veil.members
                    .contains(id)
                    && veil.valid()) {
                return true;
            }
        }

        return false;
    }

    /**
     * An end of 0 removes the caster's entry; any other value replaces it. Entries whose end tick
     * has already passed are pruned on every call.
     */
    public static void receive(
            Level level,
            CloverSmokeVeilPayload payload
    ) {
        if (clientLevel != level) {
            CLIENT.clear();
            clientLevel = level;
        }

        // A null level still resets the cache above, which clears client state when there is no
        // level.
        if (level == null) {
            return;
        }

        CLIENT.values()
                .removeIf(veil ->
                        veil.end()
                                <= level.getGameTime());

        if (payload.end() == 0L) {
            CLIENT.remove(payload.caster());
        } else {
            CLIENT.put(
                    payload.caster(),
                    payload);
        }
    }

    /**
     * Client calls and null entities are ignored. A revealed caster ends the veil outright and
     * sends an inactive packet with burst; a revealed ally is remembered in revealed for the rest
     * of the veil's life.
     */
    public static void reveal(
            Entity entity
    ) {
        if (entity == null
                || entity.level().isClientSide()) {
            return;
        }

        UUID id =
                entity.getUUID();

        Iterator<Veil> iterator =
                ACTIVE.values()
                        .iterator();

        while (iterator.hasNext()) {
            Veil veil =
                    iterator.next();

            if (veil.level != entity.level()
                    || !veil.members
                    .contains(id)) {
                continue;
            }

            if (veil.caster == entity) {
                iterator.remove();
                veil.send(false, true);
                continue;
            }

            // refresh runs only the first time an ally is revealed, because the refresh filters
            // exclude revealed UUIDs.
            if (veil.revealed.add(id)) {
                refresh(veil, false);
            }
        }
    }

    /**
     * Lowest priority lets other listeners act on or cancel the attack first; reveal still runs
     * even if the attack was cancelled.
     */
    @SubscribeEvent(
            priority =
                    EventPriority.LOWEST)
    public static void attack(
            AttackEntityEvent event
    ) {
        reveal(event.getEntity());
    }

    @SubscribeEvent
    public static void damage(
            LivingDamageEvent.Post event
    ) {
        // Zero-damage hits reveal nothing. Both the victim and the entity behind the damage are
        // revealed; a source with no entity yields null, which reveal ignores.
        if (event.getNewDamage() <= 0.0F
                || ACTIVE.isEmpty()) {
            return;
        }

        reveal(event.getEntity());
        reveal(event.getSource()
                .getEntity());
    }

    @SubscribeEvent
    public static void tick(
            ServerTickEvent.Post event
    ) {
        Iterator<Veil> iterator =
                ACTIVE.values()
                        .iterator();

        while (iterator.hasNext()) {
            Veil veil =
                    iterator.next();

            // Valid veils refresh every tick. For invalid ones, burst is true only when the caster
            // is still present, so expiry by time bursts and losing the caster does not.
            if (veil.valid()) {
                refresh(veil, false);
            } else {
                iterator.remove();
                veil.send(
                        false,
                        CloverBarrierCaster
                                .present(
                                        veil.caster,
                                        veil.level));
            }
        }
    }

    /**
     * A player who starts tracking a hidden member receives the active packet at once, without
     * waiting for a change or the heartbeat.
     */
    @SubscribeEvent
    public static void track(
            PlayerEvent.StartTracking event
    ) {
        if (!(event.getEntity()
                instanceof ServerPlayer viewer)) {
            return;
        }

        UUID id =
                event.getTarget().getUUID();

        for (Veil veil : ACTIVE.values()) {
            if (veil.level == viewer.level()
                    && veil.members.contains(id)
                    && veil.valid()) {
                PacketDistributor
                        .sendToPlayer(
                                viewer,
                                veil.packet(
                                        true,
                                        false));
            }
        }
    }

    @SubscribeEvent
    public static void leave(
            EntityLeaveLevelEvent event
    ) {
        if (event.getLevel()
                .isClientSide()) {
            return;
        }

        // ACTIVE is keyed by caster, so only the caster leaving the level ends a veil here;
        // members leaving are dropped on the next refresh.
        Veil veil =
                ACTIVE.remove(
                        event.getEntity()
                                .getUUID());

        if (veil != null) {
            veil.send(false, false);
        }
    }

    @SubscribeEvent
    public static void stop(
            ServerStoppedEvent event
    ) {
        // Clears server veils so none survive a server restart; the client cache is reset
        // separately by receive.
        ACTIVE.clear();
    }
}
