/*
 * Builds a per-player snapshot of kingdom territory and known landmarks, records landmark
 * discoveries as the player stands in them, and sends the snapshot to that player's client. Player
 * events drive `sync`: every 20 ticks with announcements on, and on login, respawn and dimension
 * change with them off. Announcements run through one `Arrival` per player, kept in `ARRIVALS`,
 * which shows an "Entering …" title once a territory name has held steady. A player's entry is
 * dropped on logout, and the whole map is cleared when the server stops.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.dungeon.GravitoHideout;
import net.ixnetix.dungeon.GravitoRock;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.worldgen.CloverDemonSkull;
import net.ixnetix.worldgen.CloverKingdomData;
import net.ixnetix.worldgen.CloverRealms;
import net.ixnetix.worldgen.CloverWitchesForest;
import net.ixnetix.worldgen.CloverYultimBiomeSource;
import net.ixnetix.worldgen.CloverYultimVolcanoServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverKingdomServerHandler {

    // Announces a location once it has been sampled three times in a row, at most every 200 ticks.
    public static final class Arrival {
        private String candidate = "";
        private String announced = "";
        private String previous = "";
        private int samples;
        /**
         * Starting half-way down the long range keeps `tick - last` far above 200 without
         * overflowing, so the first announcement is never held back by the cooldown.
         */
        private long last = Long.MIN_VALUE / 2;

        /**
         * Since `sync` samples every 20 ticks, a new name seen at tick 100 is counted at 100, 120
         * and 140 and announced at 140. If the cooldown is still running, the count keeps rising
         * and the name is announced at the first sample after the cooldown ends. A name equal to
         * the one already announced is never shown again until another name has been announced in
         * between.
         */
        public boolean sample(String location, long tick) {
            if (!candidate.equals(location)) {
                candidate = location;
                samples = 0;
            }
            samples++;
            if (samples < 3 || candidate.equals(announced) || tick - last < 200) return false;
            // `previous` becomes the subtitle's "Leaving" text; it is empty before the first
            // announcement.
            previous = announced;
            announced = candidate;
            last = tick;
            return true;
        }
    }

    /**
     * Keyed by player UUID; entries are created lazily in `sync` and removed in `logout` and
     * `stop`.
     */
    private static final Map<UUID, Arrival> ARRIVALS = new HashMap<>();

    /**
     * The boundary radius is computed for the queried point itself, so the edge can sit at a
     * different distance in each direction; only horizontal distance is compared.
     */
    public static boolean insideYultim(double x, double z, int centerX, int centerZ) {
        double radius = CloverYultimBiomeSource.boundaryRadius(x, z, centerX, centerZ);
        return Math.hypot(x - centerX, z - centerZ) <= radius;
    }

    public static CloverKingdomPayload snapshot(ServerPlayer player) {
        CloverKingdomData data = CloverKingdomData.get(player.server);
        boolean overworld = player.level().dimension().equals(Level.OVERWORLD);
        CloverKingdomData.Territory territory = overworld
                ? data.territoryAt(player.getX(), player.getZ()) : null;
        BlockPos yultim = CloverYultimVolcanoServerHandler.trackingDestination(player);
        boolean inside = overworld && insideYultim(player.getX(), player.getZ(), yultim.getX(), yultim.getZ());
        // A player counts as having found Yultim by standing inside it, or through the
        // `ixnetix_strong_magic_region_visited` flag.
        if (inside || player.getPersistentData()
                .getBoolean("ixnetix_strong_magic_region_visited")) {
            data.discover(player.getUUID(), "yultim");
        }
        boolean known = data.discovered(player.getUUID(), "yultim");
        // The forest is always read from the overworld, so its marker can still be sent while the
        // player is in another dimension.
        CloverWitchesForest forest = CloverWitchesForest.get(player.server.overworld());
        boolean inForest = overworld && forest.contains(player.getX(), player.getZ());
        if (inForest) data.discover(player.getUUID(), "witches_forest");
        boolean forestKnown = forest.available
                && data.discovered(player.getUUID(), "witches_forest");
        ServerLevel skullLevel = player.server.overworld();
        // When the skull feature is disabled, `skull` and `skullCenter` stay null, and every skull
        // flag below comes out false.
        CloverDemonSkull skull = CloverDemonSkull.enabled(skullLevel)
                ? CloverDemonSkull.get(skullLevel) : null;
        BlockPos skullCenter = skull == null ? null : skull.mapCenter();
        boolean inSkull = overworld && skullCenter != null && skull.visiting(player.blockPosition());
        if (inSkull) data.discover(player.getUUID(), "demon_skull");
        // The skull is also shown as known once quest 9 is completed, even if the player never
        // entered it.
        boolean skullKnown = skullCenter != null
                && (data.discovered(player.getUUID(), "demon_skull")
                || CloverQuestData.completed(player, 9));
        BlockPos gate = GravitoRock.entrance(skullLevel);
        BlockPos field = gate == null ? null : GravitoRock.fieldCenter(gate);
        // The exact Gravito field test runs only within 512 blocks of the field center, and the
        // center is sent only while the player is that close.
        boolean near = overworld && field != null && field.closerToCenterThan(player.position(), 512.0);
        // Landmark labels take precedence in this order: Gravito Rock, Yultim, Witches' Forest,
        // Demon Skull, then empty. Coordinates of unknown landmarks are sent as 0. The raid wait
        // is sent only once `gravito_rock` is discovered, which this method never records itself.
        return new CloverKingdomPayload(data.territories(), overworld,
                player.getBlockX(), player.getBlockZ(),
                !overworld ? "Outside kingdom territory"
                        : territory == null ? "Neutral Territory"
                        : CloverRealms.locationName(territory, player.getX(), player.getZ()),
                (near && GravitoRock.insideField(gate, player.position())) ? "Gravito Rock"
                        : inside ? "Yultim Volcano"
                        : inForest ? "Witches' Forest"
                        : inSkull ? "Demon Skull" : "",
                known, known ? yultim.getX() : 0, known ? yultim.getZ() : 0,
                forestKnown, forestKnown ? forest.x : 0, forestKnown ? forest.z : 0,
                skullCenter != null, skullKnown,
                skullKnown ? skullCenter.getX() : 0, skullKnown ? skullCenter.getZ() : 0,
                near ? field : null,
                data.discovered(player.getUUID(), "gravito_rock")
                        ? GravitoHideout.raidWaitSeconds(player.server) : 0);
    }

    /**
     * Exploration is visited and synced before the snapshot is built and sent. The title is sent
     * only when `announce` is true and the player has the `ixnetix_origin_confirmed` flag.
     */
    public static void sync(ServerPlayer player, boolean announce) {
        CloverExploration.visit(player);
        CloverExploration.sync(player);
        CloverKingdomPayload payload = snapshot(player);
        PacketDistributor.sendToPlayer(player, payload);
        if (!announce || !player.getPersistentData().getBoolean("ixnetix_origin_confirmed")) return;
        String location = payload.territory();
        Arrival arrival = ARRIVALS.computeIfAbsent(player.getUUID(), id -> new Arrival());
        // Overworld game time is used so the 200-tick cooldown keeps counting across dimension
        // changes.
        if (arrival.sample(location, player.server.overworld().getGameTime())) {
            // Fade in 10 ticks, stay 50, fade out 15. The subtitle is sent before the title, so
            // the title packet shows the new subtitle; an empty subtitle clears the one left by an
            // earlier announcement.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 50, 15));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(
                    arrival.previous.isEmpty() ? "" : "Leaving " + arrival.previous)));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("Entering " + location)));
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // `tickCount` belongs to each player, so players are synced on different ticks rather than
        // all together.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            sync(player, true);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player, false);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player, false);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player, false);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ARRIVALS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        ARRIVALS.clear();
    }
}
