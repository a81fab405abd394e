/*
 * Implements a spell that teleports living entities standing on marked entrance floors to a marked
 * exit floor. A player stores an exit and up to four entrances in persistent data through mark,
 * and prepare turns those marks into a Plan holding only the loaded entrances. cast, repel and
 * bringRaidCorpses each pass a Plan and a filter to activate. activate opens a portal visual at
 * each entrance at once, then after TRANSFER_TICK ticks moves every permitted entity inside a disc
 * around an entrance to a spot near the exit chosen by landing. No entity is moved twice in one
 * activation.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.ixnetix.IxnetixMod;
import net.ixnetix.dungeon.CloverDungeon;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.entity.OrdinaryCorpseEntity;
import net.ixnetix.entity.ValtosEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverBlackout {
    /**
     * Key of the persistent-data compound that holds the Dimension string, the Exit position and
     * the Entries array.
     */
    private static final String KEY = "ixnetix_valtos_blackout";
    /**
     * PORTAL_VISUAL is the visual type sent in each portal payload, and TRANSFER_TICK is the delay
     * in ticks between opening the entrances and teleporting.
     */
    public static final int PORTAL_VISUAL = 20, TRANSFER_TICK = 17, VISUAL_TICKS = 26;
    /**
     * Horizontal radius in blocks, used for both the portal visual and the pickup disc around each
     * entrance.
     */
    private static final int RADIUS = 5;

    /**
     * exit and every entry are floor blocks whose top faces are used; every caller shown builds
     * entries with List.copyOf or List.of.
     */
    record Plan(BlockPos exit, List<BlockPos> entries) {}

    /**
     * Only spell slot 0 of the spatial_valtos magic counts as Blackout.
     */
    public static boolean matches(int magic, int spell) {
        return spell == 0 && "spatial_valtos".equals(CloverMagicData.magicId(magic));
    }

    private static void message(ServerPlayer player, String text) {
        player.displayClientMessage(Component.literal(text), true);
    }

    /**
     * The first mark in a dimension sets the exit, and later marks in the same dimension toggle
     * entrances, up to four. Marking the exit again clears everything. Example: mark A sets the
     * exit, B and C become entrances 1/4 and 2/4, B again removes B, and A again clears all marks.
     */
    static void mark(ServerPlayer player) {
        if (player.level().dimension() == CloverDungeon.DIMENSION) {
            message(player, "Blackout cannot mark the dungeon."); return;
        }
        // The hit is kept only if it lands on the upward face of a block within 32 blocks and that
        // face is sturdy; otherwise it is null.
        BlockHitResult hit = player.pick(32, 1, false) instanceof BlockHitResult block
                && block.getType() == HitResult.Type.BLOCK && block.getDirection() == Direction.UP
                && player.level().getBlockState(block.getBlockPos())
                        .isFaceSturdy(player.level(), block.getBlockPos(), Direction.UP) ? block : null;
        if (hit == null) { message(player, "Aim at the top of solid ground to place a Blackout mark."); return; }
        BlockPos pos = hit.getBlockPos();
        CompoundTag data = player.getPersistentData(), marks = data.getCompound(KEY);
        String dimension = player.level().dimension().location().toString();
        // Marks stored for another dimension are replaced by a new compound whose exit is this
        // block, so any old entrances are dropped.
        if (!dimension.equals(marks.getString("Dimension"))) {
            marks = new CompoundTag(); marks.putString("Dimension", dimension); marks.putLong("Exit", pos.asLong());
            data.put(KEY, marks); message(player, "Destination marked. Shift-use on other ground to mark entrances.");
            return;
        }
        if (marks.getLong("Exit") == pos.asLong()) { data.remove(KEY); message(player, "Blackout marks cleared."); return; }
        ArrayList<Long> entries = new ArrayList<>();
        for (long value : marks.getLongArray("Entries")) entries.add(value);
        // Long.valueOf makes this remove by value rather than by index, so marking an existing
        // entrance toggles it off.
        if (entries.remove(Long.valueOf(pos.asLong())))
            message(player, "Entrance removed.");
        else {
            if (entries.size() >= 4) { message(player, "Four entrances marked. Shift-use an existing mark to remove it."); return; }
            entries.add(pos.asLong());
            message(player, "Entrance " + entries.size() + "/4 marked. Cast to open all entrances.");
        }
        // marks is the compound already stored under KEY, so writing the array here updates the
        // player's persistent data.
        marks.putLongArray("Entries", entries);
    }

    /**
     * Entrances from another dimension's marks, or in unloaded chunks, are skipped, and null is
     * returned after a hint if none remain. The exit is read as stored and is not checked for
     * being loaded.
     */
    static Plan prepare(ServerPlayer player) {
        CompoundTag marks = player.getPersistentData().getCompound(KEY);
        ArrayList<BlockPos> entries = new ArrayList<>();
        if (player.level().dimension().location().toString().equals(marks.getString("Dimension")))
            for (long value : marks.getLongArray("Entries")) {
                BlockPos pos = BlockPos.of(value);
                if (player.serverLevel().hasChunkAt(pos)) entries.add(pos);
            }
        if (entries.isEmpty()) {
            message(player, "Shift-use to mark a destination, then an entrance in a loaded area."); return null;
        }
        return new Plan(BlockPos.of(marks.getLong("Exit")), List.copyOf(entries));
    }

    static void cast(ServerPlayer caster, Plan plan) {
        activate(caster, plan, target -> eligible(caster, target));
    }

    /**
     * Tries five headings, rotated 0, ±0.65 and ±1.3 radians from the horizontal direction away
     * from the caster, each 16 blocks out. It uses the first one whose landing is at least 10
     * blocks from the caster (squared distance 100). Returns false in the dungeon, for riding or
     * ridden targets, or when no heading fits.
     */
    public static boolean repel(ValtosEntity caster, LivingEntity target) {
        ServerLevel level = (ServerLevel) caster.level();
        if (level.dimension() == CloverDungeon.DIMENSION || target.isPassenger() || target.isVehicle())
            return false;
        Vec3 away = target.position().subtract(caster.position()).multiply(1, 0, 1).normalize();
        // A target almost straight above the caster gives a near-zero horizontal vector, so the
        // caster's facing yaw is used instead.
        if (away.lengthSqr() < .01) away = Vec3.directionFromRotation(0, caster.getYRot());
        BlockPos entry = target.getOnPos();
        for (float spread : new float[] {0, .65F, -.65F, 1.3F, -1.3F}) {
            Vec3 guess = caster.position().add(away.yRot(spread).scale(16));
            Vec3 safe = landing(level, target, BlockPos.containing(guess).below());
            // The entrance sturdiness test does not depend on spread, so if the block under the
            // target fails it, all five headings are skipped.
            if (safe == null || safe.distanceToSqr(caster.position()) < 100
                    || !level.getBlockState(entry).isFaceSturdy(level, entry, Direction.UP)) continue;
            // The exit is the block under the chosen landing, so landing searches around the same
            // spot again at transfer time. Only the caster's current attack target can be moved.
            activate(caster, new Plan(BlockPos.containing(safe).below(), List.of(entry)),
                    victim -> victim == caster.getTarget() && caster.canAttack(victim) && !victim.isPassenger()
                            && !victim.isVehicle() && !victim.isInvulnerable());
            return true;
        }
        return false;
    }

    /**
     * corpses.getFirst() serves as the caster, so the list must not be empty. The exit portal
     * opens at cast time. On arrival each corpse loses its staging key, gets its AI back and is
     * restricted to within 20 blocks of the exit.
     */
    static void bringRaidCorpses(BlockPos entrance, BlockPos exit, List<OrdinaryCorpseEntity> corpses) {
        activate(corpses.getFirst(), new Plan(exit, List.of(entrance)), corpses::contains, true,
                corpse -> {
            corpse.getPersistentData().remove("ixnetix_blackout_staging_until");
            ((Mob) corpse).setNoAi(false);
            ((Mob) corpse).restrictTo(exit, 20); });
    }

    /**
     * By default the exit portal opens only when the first entity is moved, and arrival does
     * nothing extra.
     */
    private static void activate(LivingEntity caster, Plan plan, Predicate<LivingEntity> permitted) {
        activate(caster, plan, permitted, false, target -> { });
    }

    private static void activate(LivingEntity caster, Plan plan, Predicate<LivingEntity> permitted,
            boolean openExitAtCast, Consumer<LivingEntity> onArrival) {
        ServerLevel level = (ServerLevel) caster.level();
        if (openExitAtCast) pool(level, plan.exit(), RADIUS);
        for (BlockPos floor: plan.entries()) pool(level, floor, RADIUS);
        // The transfer runs TRANSFER_TICK ticks later and is dropped if the caster has died, been
        // removed, disconnected, or changed level by then.
        IxnetixMod.queueServerWork(TRANSFER_TICK, () -> {
            if (!caster.isAlive() || caster.isRemoved()
                    || caster instanceof ServerPlayer player && player.hasDisconnected()
                    || caster.level() != level)
                return;
            // Stops an entity that stands where two entrance discs overlap from being moved twice;
            // its size is the count reported to the caster.
            HashSet<UUID> moved = new HashSet<>();
            for (BlockPos floor : plan.entries()) {
                if (!level.hasChunkAt(floor)) continue;
                // center sits on the top face of the floor block. The 2.5-high box is then trimmed
                // to feet within 1.2 blocks vertically and a circle of RADIUS horizontally.
                Vec3 center = floor.getCenter().add(0, .5, 0);
                AABB box = AABB.ofSize(center, RADIUS * 2, 2.5, RADIUS * 2);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
                    if (!permitted.test(target) || moved.contains(target.getUUID())
                            || Math.abs(target.getY() - center.y) > 1.2
                            || Math.hypot(target.getX() - center.x, target.getZ() - center.z) > RADIUS)
                        continue;
                    // Makes sure the exit chunk is loaded before landing inspects blocks there.
                    if (!level.hasChunkAt(plan.exit())) level.getChunkAt(plan.exit());
                    Vec3 landing = landing(level, target, plan.exit());
                    if (landing == null) continue;
                    // Without openExitAtCast, the exit visual plays once, just before the first
                    // entity is moved.
                    if (!openExitAtCast && moved.isEmpty()) pool(level, plan.exit(), RADIUS);
                    target.teleportTo(landing.x, landing.y, landing.z);
                    // Clearing velocity and fall distance means the target arrives without its old
                    // momentum or pending fall damage.
                    target.setDeltaMovement(Vec3.ZERO);
                    target.fallDistance = 0;
                    moved.add(target.getUUID());
                    onArrival.accept(target);
                }
            }
            if (caster instanceof ServerPlayer player)
                message(player, moved.isEmpty()
                        ? "Blackout caught nobody with a safe landing."
                        : "Blackout transported " + moved.size() + ".");
        });
    }

    /**
     * Excludes the caster, dead, spectating, invulnerable, riding or ridden entities, armor
     * stands, allies, socially blocked targets and the caster's own pets. Players are eligible
     * only outside creative mode, when PvP is on, when the caster may harm them and when they are
     * not in the caster's squad.
     */
    private static boolean eligible(ServerPlayer caster, LivingEntity target) {
        return target != caster && target.isAlive() && !target.isSpectator() && !target.isInvulnerable()
                && !target.isPassenger() && !target.isVehicle() && !(target instanceof ArmorStand)
                && !caster.isAlliedTo(target) && !CloverSocialServer.blocked(caster, target)
                && (!(target instanceof TamableAnimal pet) || !caster.getUUID().equals(pet.getOwnerUUID()))
                && !CloverEntranceExamServerHandler.blocksExamInteraction(caster, target)
                && !LiebeEntity.blocksRitualInteraction(caster, target)
                && (!(target instanceof ServerPlayer other) || !other.isCreative()
                        && caster.server.isPvpAllowed() && caster.canHarmPlayer(other)
                        && !CloverSquadData.get(caster.server).sameSquad(caster, other));
    }

    /**
     * Spirals out up to 4 columns from the exit and tests heights 0, +1 and -1 in each. It accepts
     * the first sturdy floor that is not cactus or a campfire where the target's box fits inside
     * the world border, touches no liquid, passes safeEntity and overlaps no other living entity.
     * Returns the feet position, or null if nothing fits.
     */
    static Vec3 landing(ServerLevel level, LivingEntity target, BlockPos exit) {
        for (BlockPos column : BlockPos.spiralAround(exit, 4, Direction.EAST, Direction.SOUTH))
            for (int height : new int[] {0, 1, -1}) {
                BlockPos foot = column.offset(0, height, 0);
                if (!level.hasChunkAt(foot)) continue;
                BlockState floor = level.getBlockState(foot);
                if (!floor.isFaceSturdy(level, foot, Direction.UP) || floor.is(Blocks.CACTUS)
                        || floor.is(Blocks.CAMPFIRE) || floor.is(Blocks.SOUL_CAMPFIRE)) continue;
                Vec3 feet = Vec3.atBottomCenterOf(foot.above());
                // Shifting the target's current box keeps its real size, so the space test matches
                // the body being moved.
                AABB body = target.getBoundingBox().move(feet.subtract(target.position()));
                if (level.getWorldBorder().isWithinBounds(body) && !level.containsAnyLiquid(body)
                        && CloverFinralGateHandler.safeEntity(target, feet)
                        && level.getEntitiesOfClass(LivingEntity.class, body, candidate ->
                                candidate != target && candidate.isAlive()).isEmpty())
                    return feet;
            }
        return null;
    }

    /**
     * Sends the portal visual to players within 96 blocks, just above the floor's top face, and
     * plays the teleport sound there.
     */
    static void pool(ServerLevel level, BlockPos floor, float radius) {
        Vec3 at = floor.getCenter().add(0, .53, 0);
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 96,
                new CloverFinralGatePayload(java.util.UUID.randomUUID(),
                        PORTAL_VISUAL, at, radius, 0));
        level.playSound(null, floor, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, .65F, .55F);
    }
}
