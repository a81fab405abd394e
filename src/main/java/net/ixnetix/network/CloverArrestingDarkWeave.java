/*
 * Runs a server-side thread-web spell: a caster places a disc-shaped web, and every server tick
 * checks which living entities cross its plane. Hostile ones are pinned in place for a limited
 * time, and friendly fallers are caught and spared fall damage. The three static maps hold all
 * live state (webs by id, binds by target UUID, fall-damage grace by entity UUID) and are pruned
 * by the tick, leave and stop handlers. Every change goes to nearby clients as a
 * CloverThreadWebPayload whose last field is a state code: 0 web shown or refreshed, 1 bind
 * active, 2 ally caught, 3 removed. Removing a web always releases its binds before its own
 * removal packet is sent.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.VanessaEnotecaEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverArrestingDarkWeave {

    /**
     * Base lifetime in ticks (20 seconds at 20 ticks per second), passed through
     * CloverRuneSpell.duration, which can change it per caster.
     */
    public static final int DURATION = 20 * 20;
    /**
     * Maximum aim distance in blocks; the failure message in prepare also says 18, so keep the two
     * in step.
     */
    public static final double RANGE = 18.0;
    /**
     * Keyed by the web's random id; insertion order decides which web activePlacement finds first.
     */
    private static final Map<UUID, Web> WEBS = new LinkedHashMap<>();
    /**
     * Keyed by target UUID, so a target has at most one bind, and a newer put replaces the older
     * one.
     */
    private static final Map<UUID, Bind> BINDS = new HashMap<>();
    /**
     * Short fall-damage immunity for allies a web has caught; fall reads it, and tick prunes it
     * once the deadline has passed.
     */
    private static final Map<UUID, Grace> RESCUED = new HashMap<>();

    private CloverArrestingDarkWeave() {
    }

    /**
     * Thread magic, spell slot 0.
     */
    public static boolean matches(int magicIndex, int spellIndex) {
        return "thread".equals(CloverMagicData.magicId(magicIndex)) && spellIndex == 0;
    }

    public static int activeCount() {
        return WEBS.size();
    }

    public static int bindingCount() {
        return BINDS.size();
    }

    /**
     * Checks the deadline itself, so a bind that has expired but not yet been released by the next
     * tick already counts as unbound.
     */
    public static boolean bound(Entity entity) {
        Bind bind = entity == null ? null : BINDS.get(entity.getUUID());
        return bind != null && entity.isAlive() && entity.level() == bind.web.level
                && entity.level().getGameTime() < bind.end;
    }

    /**
     * Goes through release, so the removal packet and binding XP still happen.
     */
    static void unseal(LivingEntity entity) {
        Bind bind = BINDS.get(entity.getUUID());
        if (bind != null) release(bind);
    }

    /**
     * Compares owners by identity; cast and stop keep one web per owner, so the first match is the
     * player's web.
     */
    public static Placement activePlacement(ServerPlayer player) {
        for (Web web : WEBS.values()) {
            if (web.owner == player) return web.placement;
        }
        return null;
    }

    /**
     * normal is the unit normal of the web's plane, and radius is in blocks.
     */
    public record Placement(Vec3 center, Vec3 normal, float radius, boolean horizontal) {
    }

    private static final class Web {

        final UUID id = UUID.randomUUID();
        final LivingEntity owner;
        final ServerLevel level;
        final Placement placement;
        final long start;
        final long end;
        final float output;
        /**
         * UUIDs this web has already bound; touch skips them, so each entity is bound at most once
         * per web.
         */
        final Set<UUID> touched = new HashSet<>();
        /**
         * Last bounding-box centre per entity, used to detect a crossing of the plane between two
         * ticks.
         */
        final Map<UUID, Vec3> previous = new HashMap<>();

        Web(LivingEntity owner, Placement placement, float output) {
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.placement = placement;
            this.output = output;
            start = this.level.getGameTime();
            end = start + new CloverRuneSpell(owner).duration(DURATION);
        }
    }

    /**
     * anchor is the feet position the target is held at; start feeds the binding XP in release.
     */
    private record Bind(Web web, LivingEntity target, Vec3 anchor, long start, long end) {
    }

    /**
     * until is the last game tick that still has protection (fall compares with <=).
     */
    private record Grace(ServerLevel level, long until) {
    }

    /**
     * Crossing the normal with world up gives a vector lying in the web's plane. For normal
     * (0,0,1) this is (-1,0,0). A vertical normal gives a zero vector, so +X is used instead.
     */
    public static Vec3 right(Vec3 normal) {
        Vec3 right = normal.cross(new Vec3(0, 1, 0));
        return right.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : right.normalize();
    }

    /**
     * Completes the in-plane basis; for normal (0,0,1) with right (-1,0,0) this is (0,1,0), so
     * upright webs have world-up as their "up".
     */
    public static Vec3 up(Vec3 normal) {
        return right(normal).cross(normal).normalize();
    }

    /**
     * True only when no collider block lies between the points; fluids do not block.
     */
    private static boolean clear(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner))
                .getType() == HitResult.Type.MISS;
    }

    /**
     * Works out where a web would go without creating one. Returns null if no radius down to about
     * 0.37 fits.
     */
    public static Placement placement(ServerPlayer owner, boolean horizontal, float output) {
        ServerLevel level = owner.serverLevel();
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();
        BlockHitResult block = level.clip(new ClipContext(
                eye, eye.add(look.scale(RANGE)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        Vec3 farWall = block.getType() == HitResult.Type.MISS ? eye.add(look.scale(RANGE)) : block.getLocation();
        EntityHitResult direct = ProjectileUtil.getEntityHitResult(
                owner, eye, farWall, owner.getBoundingBox().expandTowards(farWall.subtract(eye)).inflate(1.0),
                entity -> entity instanceof LivingEntity && entity.isAlive() && !entity.isSpectator()
                        && !(entity instanceof ArmorStand),
                eye.distanceToSqr(farWall));
        // Centre is the body centre of an aimed-at entity; else 8 blocks ahead in open air; else
        // the block hit point pushed 0.12 off the face so it is not inside the block.
        Vec3 at = direct != null ? direct.getEntity().getBoundingBox().getCenter()
                : block.getType() == HitResult.Type.MISS ? eye.add(look.scale(8.0))
                : farWall.add(Vec3.atLowerCornerOf(block.getDirection().getNormal()).scale(0.12));
        // A horizontal web lies flat; an upright one faces the caster's yaw, ignoring pitch.
        Vec3 normal = horizontal ? new Vec3(0, 1, 0) : Vec3.directionFromRotation(0, owner.getYRot());
        // Output is clamped to 1..4, and its square root is capped at 1.5, so the base radius runs
        // from 3.5 to 5.25. Output 2 gives 3.5 x 1.414 = about 4.95.
        float base = 3.5F * (float) Math.min(1.5, Math.sqrt(Math.clamp(output, 1.0F, 4.0F)));
        float radius = base * new CloverRuneSpell(owner).scale();
        Vec3 right = right(normal);
        Vec3 up = up(normal);
        // Aiming at the top face of a block with no entity hit.
        boolean floor = direct == null && block.getType() == HitResult.Type.BLOCK
                && block.getDirection() == Direction.UP;
        // An upright web aimed at a block's side face takes that face's normal, so it lies
        // parallel to the wall.
        if (!horizontal && direct == null && block.getType() == HitResult.Type.BLOCK
                && block.getDirection().getAxis().isHorizontal()) {
            normal = Vec3.atLowerCornerOf(block.getDirection().getNormal());
            right = right(normal);
            up = up(normal);
        }
        // Shrink the web until its rim fits in open, loaded space.
        for (float size = radius; size >= 0.37F; size -= 0.125F) {
            // Lift raises an upright web so its lower rim clears the ground: the full size on a
            // floor, size minus 1.4 in open air, and size minus 45% of the entity's height when
            // centred on an entity. Size 4 in open air lifts 2.6.
            double lift = horizontal ? 0 : floor ? size
                    : Math.max(0, size - (direct == null ? 1.4
                    : direct.getEntity().getBbHeight() * 0.45));
            // A lifted web off the floor gets a second try at the unlifted centre if the raised
            // one is blocked.
            int attempts = lift > 0 && !floor ? 2 : 1;
            for (int attempt = 0; attempt < attempts; attempt++) {
                Vec3 center = at.add(0, attempt == 0 ? lift : 0, 0);
                if (!clear(level, owner, eye, center)) continue;
                boolean fits = true;
                // Tests 16 rim points every 22.5 degrees; each must be inside build height, in a
                // loaded chunk, inside the world border and visible from the centre.
                for (int i = 0; i < 16 && fits; i++) {
                    double angle = i * Math.PI / 8.0;
                    Vec3 edge = center.add(right.scale(Math.cos(angle) * size))
                            .add(up.scale(Math.sin(angle) * size));
                    BlockPos pos = BlockPos.containing(edge);
                    fits = !level.isOutsideBuildHeight(pos) && level.hasChunkAt(pos)
                            && level.getWorldBorder().isWithinBounds(pos) && clear(level, owner, center, edge);
                }
                // Sizes are tried largest first, so this is the biggest web that fits.
                if (fits) return new Placement(center, normal, size, horizontal);
            }
        }
        return null;
    }

    /**
     * Only checks that a placement exists; the message goes to the action bar.
     */
    public static boolean prepare(ServerPlayer owner, boolean horizontal, float output, boolean message) {
        if (placement(owner, horizontal, output) != null) return true;
        if (message) owner.displayClientMessage(Component.literal(
                "Aim at open space within 18 blocks for your thread web"), true);
        return false;
    }

    private static void send(Web web, CloverThreadWebPayload payload) {
        // A null excluded player means everyone within 144 blocks of the payload position receives
        // it.
        PacketDistributor.sendToPlayersNear(web.level, null, payload.position().x, payload.position().y,
                payload.position().z, 144.0, payload);
    }

    private static CloverThreadWebPayload webPacket(Web web, int state) {
        // For the web itself, position and anchor are both the centre, the height is fixed at 0.1
        // and the remaining ticks never go below 0.
        return new CloverThreadWebPayload(web.id, web.owner.getUUID(), web.placement.center, web.placement.center,
                web.placement.normal, web.placement.radius, 0.1F,
                (int) Math.max(0, web.end - web.level.getGameTime()), state);
    }

    private static CloverThreadWebPayload bindPacket(Bind bind, int state) {
        // Uses the target's UUID as the packet id, so clients track a bind apart from its web;
        // width is 60% of the target's width, at least 0.3.
        return new CloverThreadWebPayload(bind.target.getUUID(), bind.web.owner.getUUID(),
                bind.web.placement.center, bind.anchor, bind.web.placement.normal,
                Math.max(0.3F, bind.target.getBbWidth() * 0.6F), bind.target.getBbHeight(),
                (int) Math.max(0, bind.end - bind.web.level.getGameTime()), state);
    }

    public static boolean cast(ServerPlayer owner, boolean horizontal, float output) {
        Placement placed = placement(owner, horizontal, output);
        // Fails before stop, so an existing web survives a bad aim.
        if (placed == null) return false;
        stop(owner);
        Web web = new Web(owner, placed, output);
        WEBS.put(web.id, web);
        send(web, webPacket(web, 0));
        web.level.playSound(null, BlockPos.containing(placed.center), SoundEvents.WOOL_PLACE,
                SoundSource.PLAYERS, 1.4f, 1.4f);
        return true;
    }

    private static void release(Bind bind) {
        // Two-argument remove only succeeds if this exact bind is still mapped, so a released or
        // replaced bind sends no second packet and earns no second XP.
        if (!BINDS.remove(bind.target.getUUID(), bind)) return;
        send(bind.web, bindPacket(bind, 3));
        if (bind.target instanceof ServerPlayer player) CloverRestraintCorrection.clear(player);
        if (bind.web.owner instanceof ServerPlayer player) {
            // XP is the number of ticks the target was held.
            CloverSpellProgressionData.addBindingXp(player, "Arresting Dark Weave",
                    Math.max(0, bind.web.level.getGameTime() - bind.start));
        }
    }

    private static void erase(Web web) {
        // A web already removed returns here, so repeated erase calls do nothing.
        if (WEBS.remove(web.id) == null) return;
        // The copy is needed because release removes from BINDS during the loop.
        for (Bind bind : List.copyOf(BINDS.values())) if (bind.web == web) release(bind);
        send(web, webPacket(web, 3));
    }

    /** Casts an upright web centred on the given enemy, facing away from the caster. */
    public static void cast(VanessaEnotecaEntity owner, LivingEntity target) {
        // Unlike the player cast, there is no fit test: the web is placed straight on the target
        // with a fixed radius of 3.5 and output 1.
        stop(owner);
        Vec3 flat = target.position().subtract(owner.position()).multiply(1, 0, 1);
        Vec3 normal = flat.normalize();
        // When owner and target are almost stacked vertically, the flat offset is too short to
        // normalize usefully, so the owner's yaw gives the facing.
        if (normal.lengthSqr() < 0.1) normal = Vec3.directionFromRotation(0, owner.getYRot());
        Placement placement = new Placement(target.getBoundingBox().getCenter(), normal, 3.5F, false);
        Web web = new Web(owner, placement, 1.0F);
        WEBS.put(web.id, web);
        send(web, webPacket(web, 0));
    }

    public static void stop(LivingEntity owner) {
        // The copy avoids changing WEBS while iterating, since erase removes from it.
        for (Web web : List.copyOf(WEBS.values())) if (web.owner == owner) erase(web);
    }


    private static boolean friendly(Web web, LivingEntity entity) {
        // For Vanessa everything except her current target is friendly, so only that target can be
        // bound.
        if (web.owner instanceof VanessaEnotecaEntity vanessa) return entity != vanessa.getTarget();
        return entity == web.owner || CloverBlackCrescentHandler.friendly(web.owner, entity);
    }

    /**
     * Called on capture and again each tick to hold the target still.
     */
    private static void pin(Bind bind) {
        LivingEntity target = bind.target;
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0;
        // Flags the velocity change to be sent to the client.
        target.hurtMarked = true;
        if (target instanceof Mob mob) mob.getNavigation().stop();
        // Teleports only after drifting more than 0.01 blocks, avoiding a teleport every tick.
        if (target.position().distanceToSqr(bind.anchor) > 0.0001) {
            target.teleportTo(bind.anchor.x, bind.anchor.y, bind.anchor.z);
        }
        if (target instanceof ServerPlayer player) CloverRestraintCorrection.correct(player);
    }

    private static void capture(Web web, LivingEntity target, Vec3 anchor) {
        // If the target's box would collide at the anchor, nothing happens and the entity is not
        // marked touched, so a later crossing can still bind it.
        if (!web.level.noCollision(target,
                target.getBoundingBox().move(anchor.subtract(target.position())))) return;
        web.touched.add(target.getUUID());
        // Players get 40 ticks. Others get 80 / sqrt(max(1, maxHealth / 40)), clamped to 20..80:
        // max health 20 gives 80, and max health 160 gives 80 / 2 = 40.
        int cap = target instanceof ServerPlayer ? 40
                : (int) Math.clamp(80.0 / Math.sqrt(Math.max(1.0, target.getMaxHealth() / 40.0)), 20, 80);
        int level = web.owner instanceof ServerPlayer attacker
                ? CloverSpellProgressionData.level(attacker, CloverMagicData.findMagicType("thread"), 0) : 1;
        // Each thread level above 1 adds 3%, and output counts up to 1.5. A player cap of 40 at
        // level 11 with output 1 gives 40 x 1.3 = 52 ticks, within the 20..100 clamp.
        int duration = (int) Math.clamp(cap * (1.0 + 0.03 * (level - 1)) * Math.min(web.output, 1.5F), 20, 100);
        Bind bind = new Bind(web, target, anchor, web.level.getGameTime(),
                Math.min(web.end, web.level.getGameTime() + duration));
        BINDS.put(target.getUUID(), bind);
        target.stopRiding();
        if (target instanceof ServerPlayer player) {
            // A bound player loses any pending cast and an active spirit storm.
            CloverMagicServerHandler.cancelPendingCastForBinding(player);
            CloverSpiritStormServerHandler.stop(player);
        }
        pin(bind);
        send(web, bindPacket(bind, 1));
        web.level.playSound(null, target.blockPosition(), SoundEvents.LEASH_KNOT_PLACE,
                SoundSource.PLAYERS, 0.9f, 1.6f);
    }

    private static void catchAlly(Web web, LivingEntity target, Vec3 previous, Vec3 current) {
        // Only acts on allies that are falling: vertical speed below -0.08, or already at least 1
        // block of fall distance.
        if (target.getDeltaMovement().y >= -0.08 && target.fallDistance < 1) return;
        if (web.placement.horizontal) {
            // Finds what fraction of this tick's drop had the feet reach the web plane. Feet going
            // from 70.5 to 69.5 past a web at 70.0 give step 1 and fraction 0.5, so the ally is
            // set down on the web at that point, 0.08 above it.
            double step = previous.y - target.getBbHeight() * 0.5 - target.position().y;
            double fall = step > 0.001
                    ? Math.clamp((previous.y - target.getBbHeight() * 0.5 - web.placement.center.y) / step, 0, 1)
                    : 1;
            Vec3 feet = new Vec3(previous.x, previous.y - target.getBbHeight() * 0.5, previous.z)
                    .lerp(target.position(), fall);
            Vec3 support = new Vec3(feet.x, web.placement.center.y + 0.08, feet.z);
            if (!web.level.noCollision(target,
                    target.getBoundingBox().move(support.subtract(target.position())))) return;
            target.teleportTo(support.x, support.y, support.z);
        }
        // Keeps 70% of horizontal speed and replaces vertical speed with a small upward bounce.
        target.setDeltaMovement(target.getDeltaMovement().multiply(0.7, 0, 0.7).add(0, 0.18, 0));
        target.fallDistance = 0;
        target.hurtMarked = true;
        // Five ticks of fall-damage grace, checked in fall.
        RESCUED.put(target.getUUID(), new Grace(web.level, web.level.getGameTime() + 5));
        send(web, new CloverThreadWebPayload(target.getUUID(), web.owner.getUUID(), web.placement.center,
                target.position(), web.placement.normal, Math.max(0.3F, target.getBbWidth() * 0.6F),
                target.getBbHeight(), 12, 2));
    }

    private static void touch(Web web) {
        Vec3 center = web.placement.center;
        Vec3 normal = web.placement.normal;
        // The search box reaches 8 blocks past the rim so entities approaching the web get a
        // previous position; Vanessa's webs only consider her target and entities she protects.
        List<LivingEntity> nearby = web.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(web.placement.radius + 8),
                entity -> entity.isAlive() && !entity.isSpectator() && !(entity instanceof ArmorStand)
                        && (!(web.owner instanceof VanessaEnotecaEntity vanessa)
                        || entity == vanessa.getTarget() || vanessa.protects(entity)));
        for (LivingEntity entity : nearby) {
            Vec3 current = entity.getBoundingBox().getCenter();
            Vec3 previous = web.previous.put(entity.getUUID(), current);
            // A missing position or a jump of more than 8 blocks (squared 64) counts as no
            // movement, so a teleport does not register as a crossing.
            if (previous == null || previous.distanceToSqr(current) > 64.0) previous = current;
            // Signed distances from the plane before and after the tick; opposite signs mean the
            // entity passed through it.
            double oldSide = previous.subtract(center).dot(normal);
            double newSide = current.subtract(center).dot(normal);
            // Half the box's extent along the normal plus 0.16: half the height for a flat web,
            // half the width for an upright one.
            double half = (Math.abs(normal.y) * entity.getBbHeight()
                    + (Math.abs(normal.x) + Math.abs(normal.z)) * entity.getBbWidth()) * 0.5 + 0.16;
            boolean crossed = oldSide * newSide < 0;
            if (Math.abs(newSide) > half && !crossed) continue;
            // The crossing point between the two positions: old 0.6 and new -0.2 give 0.6 / 0.8 =
            // 0.75.
            double fraction = crossed ? oldSide / (oldSide - newSide) : 1;
            Vec3 contact = previous.lerp(current, fraction);
            // Removes the part along the normal, leaving the in-plane distance from the centre,
            // which must be within the radius plus 35% of the entity's width.
            Vec3 radial = contact.subtract(center)
                    .subtract(normal.scale(contact.subtract(center).dot(normal)));
            if (radial.length() > web.placement.radius + entity.getBbWidth() * 0.35) continue;
            // A contact point behind blocks as seen from the centre does not count.
            if (!clear(web.level, web.owner, center, contact)) continue;
            if (friendly(web, entity)) {
                catchAlly(web, entity, previous, current);
                continue;
            }
            if (web.touched.contains(entity.getUUID()) || CloverDarkBindingServerHandler.isBound(entity)
                    || CloverRestraintGate.blocked(entity)
                    || !CloverBlackCocoonServerHandler.canSpellHit(entity, web.owner.getUUID())) continue;
            if (!CloverScutumServerHandler.antiMagicBarriers(web.owner, center, current).isEmpty()) continue;
            // Moves the feet by the same offset as the body centre, so the centre is held at the
            // contact point.
            Vec3 anchor = entity.position().add(contact.subtract(current));
            capture(web, entity, anchor);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Web web : List.copyOf(WEBS.values())) {
            // The maps are static and shared, so each server only handles the webs and binds in
            // its own levels.
            if (web.level.getServer() != event.getServer()) continue;
            long now = web.level.getGameTime();
            // A web ends on expiry, owner death, disconnect or dimension change, spectator mode,
            // or when its centre's chunk is no longer loaded.
            if (now >= web.end || !web.owner.isAlive() || web.owner instanceof ServerPlayer player
                    && player.hasDisconnected() || web.owner.level() != web.level || web.owner.isSpectator()
                    || !web.level.hasChunkAt(BlockPos.containing(web.placement.center))) {
                erase(web);
                continue;
            }
            touch(web);
            // Resends the web every 20 ticks so clients keep the remaining time in step.
            if (now % 20L == 0) send(web, webPacket(web, 0));
        }
        for (Bind bind : List.copyOf(BINDS.values())) {
            if (bind.web.level.getServer() != event.getServer()) continue;
            long now = bind.web.level.getGameTime();
            if (!bind.target.isAlive() || bind.target.isRemoved() || bind.target.isSpectator()
                    || bind.target.level() != bind.web.level || now >= bind.end
                    || !WEBS.containsKey(bind.web.id) || friendly(bind.web, bind.target)) {
                release(bind);
                continue;
            }
            pin(bind);
            // Pinning happens every tick, but the bind packet is only refreshed every 5 ticks.
            if (now % 5L == 0) send(bind.web, bindPacket(bind, 1));
        }
        // Grace entries are kept through their until tick and dropped on the tick after.
        RESCUED.entrySet().removeIf(entry -> entry.getValue().level.getServer() == event.getServer()
                && entry.getValue().until < entry.getValue().level.getGameTime());
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        Grace grace = RESCUED.get(event.getEntity().getUUID());
        if (bound(event.getEntity()) || grace != null && event.getEntity().level() == grace.level
                && grace.level.getGameTime() <= grace.until) {
            event.setCanceled(true);
            event.getEntity().fallDistance = 0;
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        for (Web web : List.copyOf(WEBS.values())) if (web.owner == event.getEntity()) erase(web);
        Bind bind = BINDS.get(event.getEntity().getUUID());
        if (bind != null) release(bind);
        RESCUED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        for (Web web : WEBS.values()) if (web.owner == event.getTarget()) {
            PacketDistributor.sendToPlayer(viewer, webPacket(web, 0));
            for (Bind bind : BINDS.values()) if (bind.web == web) {
                PacketDistributor.sendToPlayer(viewer, bindPacket(bind, 1));
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        WEBS.clear();
        BINDS.clear();
        RESCUED.clear();
    }
}
