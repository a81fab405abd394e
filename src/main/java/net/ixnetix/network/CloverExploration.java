/*
 * Records which Clover structures each player has found and sends them to that player's client as
 * map markers. visit tests the player's position against the Gravito Rock entrance and the
 * entrance exam and grimoire tower structures, storing each find through discover in the player's
 * persistent data. action applies client requests and then calls sync, which sends the markers,
 * the filter and the scale flag in one payload. teleport picks a standable block near a structure,
 * moves the player there, then runs visit and sync.
 */
package net.ixnetix.network;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.ixnetix.dungeon.GravitoRock;
import net.ixnetix.social.CloverSocialData;
import net.ixnetix.worldgen.CloverKingdomData;
import net.ixnetix.worldgen.CloverPlacedStructures;
import net.ixnetix.worldgen.CloverYultimVolcanoServerHandler;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverExploration {
    public record Marker(String id, String kind, int x, int z, boolean hidden, boolean removed) {
        /**
         * Any kind other than gravito_rock or entrance_exam is named Grimoire Tower.
         */
        public String name() { return kind.equals("gravito_rock") ? "Gravito Rock" : kind.equals("entrance_exam") ? "Entrance Exam" : "Grimoire Tower"; }
    }
    public static final String KEY = "ixnetix_exploration";

    /**
     * Kind strings double as tag paths, so "entrance_exam" becomes the tag ixnetix:entrance_exam.
     */
    public static TagKey<Structure> tag(String kind) { return TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("ixnetix", kind)); }

    /**
     * The compound is created on first use, so later reads return the stored tag and writes to it
     * persist.
     */
    public static CompoundTag data(ServerPlayer p) { if (!p.getPersistentData().contains(KEY)) p.getPersistentData().put(KEY, new CompoundTag()); return p.getPersistentData().getCompound(KEY); }

    /**
     * Sorting by id keeps the marker order stable between syncs.
     */
    public static List<Marker> markers(ServerPlayer p) { List<Marker> out = new ArrayList<>(); CompoundTag m = data(p).getCompound("markers"); for (String id : m.getAllKeys()) { CompoundTag t = m.getCompound(id); out.add(new Marker(id, t.getString("kind"), t.getInt("x"), t.getInt("z"), t.getBoolean("hidden"), t.getBoolean("removed"))); } out.sort(Comparator.comparing(Marker::id)); return out; }

    /**
     * The id ignores Y, so entrance_exam at (120, 64, -40) becomes "entrance_exam:120:-40" and is
     * recorded once. Duplicates and anything past 256 entries are dropped. The put back is needed
     * because getCompound returns a detached new tag while "markers" is absent.
     */
    public static void discover(ServerPlayer p, String kind, BlockPos pos) { CompoundTag d = data(p), m = d.getCompound("markers"); String id = kind + ":" + pos.getX() + ":" + pos.getZ(); if (m.contains(id) || m.size() >= 256) return; CompoundTag t = new CompoundTag(); t.putString("kind", kind); t.putInt("x", pos.getX()); t.putInt("z", pos.getZ()); m.put(id, t); d.put("markers", m); }

    public static void visit(ServerPlayer p) {
        if (p.level() != p.server.overworld()) return;
        BlockPos rock = GravitoRock.entrance(p.serverLevel());
        // Gravito Rock counts when the player is within 20 blocks of its entrance.
        if (rock != null && rock.closerToCenterThan(p.position(), 20)) visitGravito(p, rock);
        for (String kind : List.of("entrance_exam", "grimoire_tower")) {
            StructureStart start = p.serverLevel().structureManager().getStructureWithPieceAt(p.blockPosition(), tag(kind));
            // CloverPlacedStructures is the fallback when the structure manager finds no piece of
            // this tag at the player's block.
            if (!start.isValid()) start = CloverPlacedStructures.at(p.serverLevel(), p.blockPosition(), holder -> holder.is(tag(kind)));
            // A grimoire tower also needs insideTower, and the marker goes at the bounding-box
            // centre rather than at the player.
            if (start.isValid() && (!kind.equals("grimoire_tower") || CloverYunoAwakening.insideTower(p))) { BlockPos center = start.getBoundingBox().getCenter(); CloverYunoAwakening.visit(p, kind, center); discover(p, kind, center); }
        }
    }

    /**
     * The server-wide CloverKingdomData flag gates this, so the message appears once per player.
     */
    public static void visitGravito(ServerPlayer p, BlockPos pos) { CloverKingdomData kd = CloverKingdomData.get(p.server); if (kd.discovered(p.getUUID(), "gravito_rock")) return; kd.discover(p.getUUID(), "gravito_rock"); discover(p, "gravito_rock", pos); p.displayClientMessage(Component.literal("Discovered Gravito Rock"), true); }

    /**
     * A true per-player scale_done flag is copied into the social profile, which is marked dirty;
     * the answer then comes from the profile alone.
     */
    public static boolean scaleDone(ServerPlayer p) { CloverSocialData sd = CloverSocialData.get(p.server); CompoundTag save = sd.profile(p.getUUID()); if (data(p).getBoolean("scale_done") && !save.getBoolean("grimoire_scale_done")) { save.putBoolean("grimoire_scale_done", true); sd.setDirty(); } return save.getBoolean("grimoire_scale_done"); }
    public static void sync(ServerPlayer p) { PacketDistributor.sendToPlayer(p, new CloverExplorationPayload(markers(p), data(p).getInt("filter"), !scaleDone(p))); }

    /**
     * Codes: 0 sets scale done in both stores, 1 toggles hidden, 2 sets removed, 4 cycles filter 0
     * to 3, 5 clears removed on every marker. An unknown id or any other code returns before sync.
     */
    public static void action(ServerPlayer p, int action, String id) {
        CompoundTag d = data(p);
        if (action == 0) { d.putBoolean("scale_done", true); CloverSocialData sd = CloverSocialData.get(p.server); sd.profile(p.getUUID()).putBoolean("grimoire_scale_done", true); sd.setDirty(); }
        else if (action == 4) d.putInt("filter", (d.getInt("filter") + 1) % 4);
        else if (action == 5) { CompoundTag m = d.getCompound("markers"); for (String key : m.getAllKeys()) m.getCompound(key).putBoolean("removed", false); }
        else { CompoundTag m = d.getCompound("markers"); if (!m.contains(id)) return; CompoundTag t = m.getCompound(id); if (action == 1) t.putBoolean("hidden", !t.getBoolean("hidden")); else if (action == 2) t.putBoolean("removed", true); else return; }
        sync(p);
    }

    /**
     * Filter 0 passes every kind, 1 only grimoire_tower, 2 only entrance_exam and 3 none.
     */
    public static boolean visible(Marker m, int f) { return !m.hidden && !m.removed && (f == 0 || f == 1 && m.kind.equals("grimoire_tower") || f == 2 && m.kind.equals("entrance_exam")); }

    public static int teleport(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException(); ServerLevel level = p.server.overworld();
        BlockPos pos;
        // An "_outside" suffix shifts the trial destination 1800 blocks along +X. Other ids search
        // 256 chunks out, which is the 4,096 blocks in the failure text.
        if (id.startsWith("yultimvolcanotrial")) { pos = CloverYultimVolcanoServerHandler.trackingDestination(p); if (id.endsWith("_outside")) pos = pos.offset(1800, 0, 0); }
        else pos = level.findNearestMapStructure(tag(id.equals("entranceexam") ? "entrance_exam" : "grimoire_tower"), p.blockPosition(), 256, false);
        if (pos == null) { source.sendFailure(Component.literal("No " + id + " found within 4,096 blocks.")); return 0; }
        // Rings are at Chebyshev distance r, so r=0 tests one column and r=1 the eight around it;
        // cells inside the ring are looped but skipped.
        BlockPos safe = null;
        // Search outward in square rings for a surface spot that is safe to stand on
        ring: for (int r = 0; r <= 32; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) if (Math.max(Math.abs(dx), Math.abs(dz)) == r) {
            // The chunk is loaded first so the heightmap reads generated terrain.
            level.getChunkAt(pos.offset(dx, 0, dz));
            BlockPos b = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.offset(dx, 0, dz));
            BlockPos below = b.below();
            if (level.getWorldBorder().isWithinBounds(b) && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP) && !level.getBlockState(below).is(Blocks.MAGMA_BLOCK) && level.getFluidState(b).isEmpty() && level.getFluidState(below).isEmpty() && level.getBlockState(b).getCollisionShape(level, b).isEmpty() && level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty()) { safe = b; break ring; }
        }
        // Otherwise scan downward from the build limit for any spot the player fits in
        if (safe == null) column: for (int y = level.getMaxBuildHeight() - 3; y > level.getMinBuildHeight(); y--)
            for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) { BlockPos b = new BlockPos(pos.getX() + dx, y, pos.getZ() + dz); BlockPos below = b.below(); AABB box = p.getBoundingBox().move(b.getX() + .5 - p.getX(), y - p.getY(), b.getZ() + .5 - p.getZ()); if (level.getWorldBorder().isWithinBounds(b) && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP) && !level.getBlockState(below).is(Blocks.MAGMA_BLOCK) && level.noCollision(p, box) && !level.containsAnyLiquid(box)) { safe = b; break column; } }
        // The fallback scans a 25 by 25 area top-down, so the highest spot where the player's own
        // box fits wins.
        if (safe == null) { source.sendFailure(Component.literal("Found the destination, but no safe landing spot nearby.")); return 0; }
        // Fall distance is cleared so the landing does no damage.
        p.stopRiding(); p.teleportTo(level, safe.getX() + .5, safe.getY(), safe.getZ() + .5, p.getYRot(), p.getXRot()); p.fallDistance = 0; visit(p); sync(p); source.sendSuccess(() -> Component.literal("Teleported to " + id + "."), false); return 1;
    }
}
