/*
 * Defines the two custom packets of the entry prompt: DungeonGateEntryPayload carries the session
 * token and nearby player names to the client, and Action carries the token and chosen mode back.
 * Each record pairs a type id with a stream codec, and each handler queues its work with
 * enqueueWork. The client handler reaches the entry screen by class name at runtime, so this class
 * holds no direct reference to it; Action hands the reply to DungeonGateEntry.action.
 */
package net.ixnetix.dungeon;

import java.util.List;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DungeonGateEntryPayload(UUID token, List<String> names)
    implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<DungeonGateEntryPayload> TYPE =
      new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "dungeon_entry"));
  public static final StreamCodec<RegistryFriendlyByteBuf, DungeonGateEntryPayload> CODEC =
      StreamCodec.of(
          (buf, value) -> {
            buf.writeUUID(value.token);
            // Each name is written and read with a 64-character limit.
            buf.writeCollection(value.names, (output, name) -> output.writeUtf(name, 64));
          },
          buf -> new DungeonGateEntryPayload(buf.readUUID(), buf.readList(buffer -> buffer.readUtf(64))));

  @Override
  public CustomPacketPayload.Type<DungeonGateEntryPayload> type() {
    return TYPE;
  }

  public static void handle(DungeonGateEntryPayload payload, IPayloadContext context) {
    context.enqueueWork(
        () -> {
          try {
            // Looked up by name each time; any reflective failure is logged and the screen simply
            // does not open.
            Class.forName("net.ixnetix.client.DungeonEntryScreen")
                .getMethod("open", DungeonGateEntryPayload.class)
                .invoke(null, payload);
          } catch (ReflectiveOperationException exception) {
            IxnetixMod.LOGGER.error("Dungeon entry screen failed", exception);
          }
        });
  }

  public record Action(UUID token, int mode) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Action> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "dungeon_entry_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC =
        StreamCodec.of(
            (buf, value) -> {
              buf.writeUUID(value.token);
              // The mode is sent as a varint and range-checked only on the server, where values
              // other than 0 and 1 are dropped.
              buf.writeVarInt(value.mode);
            },
            buf -> new Action(buf.readUUID(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<Action> type() {
      return TYPE;
    }

    public static void handle(Action action, IPayloadContext context) {
      context.enqueueWork(
          () -> {
            // Only replies from server players are passed on; anything else is ignored.
            if (context.player() instanceof ServerPlayer player)
              DungeonGateEntry.action(player, action.token, action.mode);
          });
    }
  }
}
