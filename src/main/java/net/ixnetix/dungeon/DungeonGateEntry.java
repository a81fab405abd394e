/*
 * Runs the server side of the gate entry prompt: open latches the player at a gate, stores a
 * session with a random token, a one-minute deadline and the UUIDs of nearby players, and sends
 * the token and their names to the client. The client answers through action, which must present
 * the same token before DungeonGates.requestEntry is called alone or with the stored group. Once a
 * second, tick releases latches for players who left the gate frame and drops stale sessions. Both
 * tables are static, keyed by player UUID, and emptied by stop when the server stops.
 */
package net.ixnetix.dungeon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class DungeonGateEntry {
  public record Session(UUID token, BlockPos gate, long expires, List<UUID> nearby) {}

  private static final Map<UUID, Session> SESSIONS = new HashMap<>();
  private static final Set<UUID> LATCH = new HashSet<>();

  /**
   * Other living, non-spectator players in the same level within 10 blocks (squared distance 100).
   */
  public static List<ServerPlayer> nearby(ServerPlayer player) {
    return player.serverLevel().players().stream()
        .filter(
            other ->
                other != player
                    && other.isAlive()
                    && !other.isSpectator()
                    && other.distanceToSqr(player) <= 100)
        .toList();
  }

  public static UUID open(ServerPlayer player) {
    // LATCH.add fails for an already latched player, so each stay in the gate prompts once until
    // tick releases the latch.
    if (!DungeonGates.nearGate(player) || !LATCH.add(player.getUUID())) return null;
    DungeonGates.Data data = DungeonGates.nearbyGate(player);
    List<ServerPlayer> people = nearby(player);
    UUID token = UUID.randomUUID();
    // Replaces any earlier session for this player; the deadline is 1200 ticks, one minute at 20
    // ticks per second.
    SESSIONS.put(
        player.getUUID(),
        new Session(
            token,
            data.origin,
            player.server.overworld().getGameTime() + 20 * 60,
            people.stream().map(Entity::getUUID).toList()));
    PacketDistributor.sendToPlayer(
        player,
        new DungeonGateEntryPayload(token, people.stream().map(p -> p.getGameProfile().getName()).toList()));
    return token;
  }

  public static void action(ServerPlayer player, UUID token, int action) {
    Session session = SESSIONS.get(player.getUUID());
    // A wrong token is ignored and leaves the session in place; a matching one consumes it even if
    // the checks below then fail.
    if (session == null || !session.token().equals(token)) return;
    SESSIONS.remove(player.getUUID());
    // Mode 0 enters alone and mode 1 brings the players recorded at open time; the player must
    // still be at the same gate before the deadline.
    if (action < 0 || action > 1 || !DungeonGates.nearGate(player)
        || player.server.overworld().getGameTime() > session.expires()
        || !session.gate().equals(DungeonGates.nearbyGate(player).origin)) return;
    DungeonGates.requestEntry(player, action == 0 ? List.of() : session.nearby());
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    if (event.getServer().getTickCount() % 20 != 0) return;
    LATCH.removeIf(
        id -> {
          ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
          if (player == null || !DungeonGates.nearGate(player)) return true;
          BlockPos gate = DungeonGates.nearbyGate(player).origin;
          // The latch stays only while the player's box overlaps a region 3 blocks wide on X, 1 on
          // Z, and from 1 to 6 blocks above the gate origin.
          return !player
              .getBoundingBox()
              .intersects(
                  new AABB(
                      gate.getX() - 1,
                      gate.getY() + 1,
                      gate.getZ(),
                      gate.getX() + 2,
                      gate.getY() + 6,
                      gate.getZ() + 1));
        });
    SESSIONS.entrySet().removeIf(
        entry -> {
          ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
          return player == null
              || !DungeonGates.nearGate(player)
              || player.server.overworld().getGameTime() > entry.getValue().expires();
        });
  }

  @SubscribeEvent
  public static void stop(ServerStoppedEvent event) {
    SESSIONS.clear();
    LATCH.clear();
  }
}
