/*
 * Builds NBT charts of dungeon layouts and sends them to a player for the atlas screen. Each chart
 * holds pieces (name, kind code, box whose max corner is exclusive), line segments taken from
 * corridor paths, and the offset and exit as packed longs. open routes hideout players to
 * hideoutChart. Other players get their instance's cached chart, or one generated in the
 * background and then cached on the instance. send records the last chart per player with a
 * 1200-tick expiry, and openChart returns it only while the player is still in that dimension and
 * instance.
 */
package net.ixnetix.dungeon;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Builds and sends dungeon charts for the dungeon atlas. A dungeon without a
 * stored chart is regenerated from its saved seed and checked against the
 * recorded rooms; if they differ, only the recorded rooms are charted.
 */
public final class DungeonMap {
    /**
     * Kind codes are 1 for the first piece, 3 for guardian_chamber, 4 for treasure_vault, 2 for
     * other rooms and 0 for non-room pieces. Boxes stay layout-local, and one is added to each max
     * so that x0=0, x1=10 becomes 0 to 11.
     */
    public static CompoundTag chart(DungeonLayout.Plan plan, BlockPos offset, BlockPos exit) {
        CompoundTag root = new CompoundTag();
        ListTag pieces = new ListTag();
        ListTag lines = new ListTag();
        for (DungeonLayout.Piece p : plan.pieces()) {
            DungeonLayout.Box b = p.box();
            CompoundTag n = new CompoundTag();
            n.putString("name", p.spec().id());
            n.putInt("kind", p.index() == 0 ? 1
                    : p.spec().id().equals("guardian_chamber") ? 3
                    : p.spec().id().equals("treasure_vault") ? 4
                    : p.spec().room() ? 2 : 0);
            n.putIntArray("box", new int[]{b.x0(), b.y0(), b.z0(), b.x1() + 1, b.y1() + 1, b.z1() + 1});
            pieces.add(n);
        }
        // A path of n points adds n-1 segments, so a path with fewer than two points adds none.
        for (DungeonLayout.Link link : plan.links()) {
            for (int i = 1; i < link.path().size(); i++) {
                BlockPos a = link.path().get(i - 1);
                BlockPos b = link.path().get(i);
                lines.add(new IntArrayTag(new int[]{
                        a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()}));
            }
        }
        root.put("pieces", pieces);
        root.put("lines", lines);
        root.putLong("offset", offset.asLong());
        root.putLong("exit", exit.asLong());
        return root;
    }

    /**
     * A negative instance id from the player's X/Z selects the original layout at the world
     * origin; otherwise the per-instance layout is placed at its origin. Labels keep the first
     * letter of the role or style name and lowercase the rest, so ENTRY becomes "Entry". A role
     * with an occupant gets "'s chamber" appended.
     */
    static CompoundTag hideoutChart(ServerPlayer player) {
        int id = GravitoLayout.instance(player.getBlockX(), player.getBlockZ());
        GravitoLayout plan = id < 0 ? GravitoLayout.ORIGINAL : GravitoHideout.layout(player.serverLevel(), id);
        BlockPos offset = id < 0 ? BlockPos.ZERO : GravitoLayout.origin(id);
        ListTag pieces = new ListTag();
        ListTag lines = new ListTag();
        for (GravitoLayout.Chamber r : plan.rooms) {
            CompoundTag n = new CompoundTag();
            String label = r.role == null ? r.style.name() : r.role.name();
            label = label.charAt(0) + label.substring(1).toLowerCase(Locale.ROOT);
            if (r.role != null && r.role.occupant != null) label += "'s chamber";
            n.putString("name", label);
            // Kind 5 marks LICHT rooms, 1 the entry, and 2 every other chamber.
            n.putInt("kind", r.role == GravitoHideout.Room.LICHT ? 5
                    : r.role == GravitoHideout.Room.ENTRY ? 1 : 2);
            n.putIntArray("box", new int[]{r.x - r.rx, r.y, r.z - r.rz,
                    r.x + r.rx + 1, r.y + r.height + 1, r.z + r.rz + 1});
            pieces.add(n);
        }
        for (GravitoLayout.Link passage : plan.passages) {
            List<BlockPos> route = passage.spine();
            for (int i = 1; i < route.size(); i++) {
                BlockPos a = route.get(i - 1), b = route.get(i);
                // Segment endpoints are raised one block in Y, unlike dungeon charts, which use
                // path points as they are.
                lines.add(new IntArrayTag(new int[]{a.getX(), a.getY() + 1, a.getZ(),
                        b.getX(), b.getY() + 1, b.getZ()}));
            }
        }
        CompoundTag chart = new CompoundTag();
        chart.putBoolean("gravito", true);
        // The floor fields are written only for instanced hideouts, and never for the original
        // layout.
        if (id >= 0) {
            chart.putInt("floorBase", 44);
            chart.putInt("floorStep", 22);
        }
        chart.put("pieces", pieces);
        chart.put("lines", lines);
        chart.putLong("offset", offset.asLong());
        // The original layout takes its gate from GravitoHideout and an instance takes it from
        // GravitoLayout, both shifted by the same offset.
        chart.putLong("exit", offset.offset(id < 0 ? GravitoHideout.GATE : GravitoLayout.GATE).asLong());
        return chart;
    }

    public static void open(ServerPlayer p) {
        if (p.serverLevel().dimension() == GravitoHideout.LEVEL) {
            send(p, hideoutChart(p));
            return;
        }
        ServerLevel level = p.serverLevel();
        DungeonCollapse.Instance run = DungeonCollapse.instanceAt(level, p.position());
        if (run == null) {
            p.displayClientMessage(Component.literal("Use the Dungeon Atlas inside a dungeon."), true);
            return;
        }
        // An empty tag means the instance has not been charted yet, and any stored chart is reused
        // without regeneration.
        if (!run.chart.isEmpty()) {
            send(p, run.chart);
            return;
        }
        DungeonLoot.Run loot = DungeonLoot.Data.get(level).runs.get(run.id);
        if (loot == null) {
            p.displayClientMessage(Component.literal("This dungeon has no saved map data."), true);
            return;
        }
        // Generation runs off the server thread, and whenComplete hands the result back through
        // server.execute, so run and the saved data are changed only on the server thread.
        p.displayClientMessage(Component.literal("Charting this dungeon..."), true);
        long seed = loot.seed;
        CompletableFuture.supplyAsync(() -> DungeonLayout.generate(seed))
                .whenComplete((plan, error) -> p.server.execute(() -> {
                        // The result is dropped if the player disconnected, changed level, or
                        // stands in a different instance (compared by identity) by the time
                        // generation finishes.
                        if (p.hasDisconnected() || p.serverLevel() != level
                                || DungeonCollapse.instanceAt(level, p.position()) != run) return;
                        // A failed generation counts as a mismatch. Otherwise every room except
                        // treasure_vault must have its world box (max plus one, moved by the
                        // offset) present among the recorded rooms. A plan with no such rooms
                        // passes, because allMatch on an empty stream is true.
                        boolean matches = error == null && plan.pieces().stream()
                                .filter(q -> q.spec().room() && !q.spec().id().equals("treasure_vault"))
                                .allMatch(q -> {
                                    DungeonLayout.Box b = q.box();
                                    return loot.rooms.contains(new AABB(b.x0(), b.y0(), b.z0(),
                                            b.x1() + 1, b.y1() + 1, b.z1() + 1).move(run.offset));
                                });
                        if (matches) run.chart = chart(plan, run.offset, run.exit);
                        else {
                            CompoundTag n = new CompoundTag();
                            ListTag pieces = new ListTag();
                            for (AABB b : loot.rooms) {
                                CompoundTag entry = new CompoundTag();
                                entry.putInt("kind", 2);
                                entry.putString("name", "recorded_room");
                                // X, Y and Z are shifted back to layout-local coordinates.
                                entry.putIntArray("box", new int[]{(int) b.minX - run.offset.getX(),
                                        (int) b.minY - run.offset.getY(), (int) b.minZ - run.offset.getZ(),
                                        (int) b.maxX - run.offset.getX(), (int) b.maxY - run.offset.getY(),
                                        (int) b.maxZ - run.offset.getZ()});
                                pieces.add(entry);
                            }
                            n.put("pieces", pieces);
                            n.putLong("offset", run.offset.asLong());
                            n.putLong("exit", run.exit.asLong());
                            n.putBoolean("partial", true);
                            run.chart = n;
                        }
                        // Both branches assign run.chart, so marking the data dirty saves the
                        // chart, and later opens take the cached path.
                        DungeonCollapse.Data.get(level).setDirty();
                        send(p, run.chart);
                }));
    }

    private static record OpenChart(ResourceKey<Level> dimension, CompoundTag chart) {}

    /** Charts are scoped to their visiting player rather than shared globally. */
    private static final Map<ServerPlayer, OpenChart> opened = new WeakHashMap<>();

    /**
     * Returns null once the expiry stamp has passed; a send at game time 5000 allows reads up to
     * 6200. In the hideout, the player's instance id is compared with the one computed from the
     * chart's offset. Elsewhere, the instance at the player's position must have the chart's
     * offset.
     */
    public static CompoundTag openChart(ServerPlayer p) {
        OpenChart record = opened.get(p);
        if (record == null || record.dimension() != p.level().dimension()
                || p.getPersistentData().getLong("adv_atlas_open_until") < p.level().getGameTime()) return null;
        BlockPos offset = BlockPos.of(record.chart().getLong("offset"));
        if (record.dimension() == GravitoHideout.LEVEL) {
            if (GravitoLayout.instance(p.getBlockX(), p.getBlockZ()) != GravitoLayout.instance(
                    offset.getX(), offset.getZ())) return null;
        } else {
            DungeonCollapse.Instance run = DungeonCollapse.instanceAt(p.serverLevel(), p.position());
            if (run == null || !run.offset.equals(offset)) return null;
        }
        return record.chart();
    }

    private static void send(ServerPlayer p, CompoundTag chart) {
        opened.put(p, new OpenChart(p.level().dimension(), chart));
        // The stamp goes into persistent player data, while the chart itself lives only in the
        // in-memory map.
        p.getPersistentData().putLong("adv_atlas_open_until", p.level().getGameTime() + 1200);
        // A copy is sent, so the cached tag and the outgoing payload share no state.
        PacketDistributor.sendToPlayer(p, new DungeonMapPayload(chart.copy()), new CustomPacketPayload[0]);
    }
}
